package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.Charset;

/**
 * Stand-in backend (replaces the app's server): one HTTP answer. The app's envelope is
 * {"ret":1,"msg":"","data":{...}}; lists go in data.dataList.
 */
public class Reply {
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

	public final int status;
	public final String type;
	public final byte[] body;

	public Reply(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	/** Any JSON as the whole body (no envelope). */
	public static Reply json(JsonElement any) {
		return new Reply(200, "application/json; charset=utf-8", GSON.toJson(any).getBytes(UTF8));
	}

	public static Reply bytes(byte[] body, String type) {
		return new Reply(200, type, body);
	}

	public static Reply notFound() {
		return new Reply(404, "text/plain; charset=utf-8", "404 Not Found".getBytes(UTF8));
	}

	/** ret 1 with data (data may be null: no data key). */
	public static Reply ok(JsonObject data, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("ret", 1);
		o.addProperty("msg", msg == null ? "" : msg);
		if (data != null) {
			o.add("data", data);
		}
		return json(o);
	}

	public static Reply ok(JsonObject data) {
		return ok(data, "");
	}

	/** ret 1 with a message and no data: screens show msg when data is absent. */
	public static Reply okMsg(String msg) {
		return ok(null, msg);
	}

	/** ret 1, data {"dataList":[...]} */
	public static Reply list(JsonArray list) {
		return ok(with("dataList", list));
	}

	public static Reply fail(int ret, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("ret", ret);
		o.addProperty("msg", msg == null ? "" : msg);
		return json(o);
	}

	/** {key: value} */
	public static JsonObject with(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}
}
