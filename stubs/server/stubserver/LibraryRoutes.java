package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for two outside services the vendored libraries call:
 * <ul>
 * <li>the video cloud's open API router ({@code /router/rest.json}), action {@code youku.api.sdk.ability.list}
 *     (AppAuthorize): checks the caller's opensysparams signature (BelneLiaSign: md5 of the URL-encoded sorted
 *     key+value text of the params, action, timestamp, client_id and version, followed by the app's secret) and
 *     answers {"e":{"code":0,"desc":""},"data":{"groups":[{gid,status}]}}; an unknown client or a bad signature
 *     answers code -101 / -102, an app with no group -107, another action -103. VideoCloudRoutes, which serves the
 *     router's upload action, hands the other actions on to this route.</li>
 * <li>the sticker SDK's package server: GET {@code /sticker/<id>.zip} answers the package as a zip of its
 *     stickers (placeholder PNGs), 404 for an unknown package.</li>
 * </ul>
 * Tables (seeded, no screen creates them): cloud_app: id, client_id, client_secret, groups [{gid, status (1 open)}].
 * sticker_package: id, stickers [file names].
 */
public class LibraryRoutes implements Route {
	static final String ROUTER = "/router/rest.json";
	static final String CLOUD_APP = "cloud_app", STICKER_PACKAGE = "sticker_package";

	public static void register(StubServer s) {
		LibraryRoutes r = new LibraryRoutes();
		s.path(ROUTER, r);
		s.suffix(".zip", r);
	}

	public Reply handle(Req r) throws Exception {
		if (r.path.endsWith(".zip")) {
			return stickerPackage(r);
		}
		JsonObject sys = JsonParser.parseString(r.get("opensysparams")).getAsJsonObject();
		String action = Db.s(sys, "action");
		if (!action.equals("youku.api.sdk.ability.list")) {
			return cloud(-103, "不支持的接口" + action, null);
		}
		JsonObject app = r.db.first(CLOUD_APP, "client_id", Db.s(sys, "client_id"));
		if (app == null) {
			return cloud(-101, "client_id无效", null);
		}
		if (!sign(r, sys, Db.s(app, "client_secret")).equals(Db.s(sys, "sign"))) {
			return cloud(-102, "签名错误", null);
		}
		JsonArray groups = app.getAsJsonArray("groups");
		if (groups == null || groups.size() == 0) {
			return cloud(-107, "未开通分组权限", null);
		}
		JsonObject data = new JsonObject();
		data.add("groups", groups.deepCopy());
		return cloud(0, "", data);
	}

	/** The open API's envelope: {"e":{"code","desc"},"data"} */
	static Reply cloud(int code, String desc, JsonObject data) {
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("desc", desc);
		JsonObject o = new JsonObject();
		o.add("e", e);
		if (data != null) {
			o.add("data", data);
		}
		return Reply.json(o);
	}

	private static Reply stickerPackage(Req r) throws Exception {
		String id = r.path.substring(r.path.lastIndexOf('/') + 1, r.path.length() - ".zip".length());
		JsonObject pack = r.db.first(STICKER_PACKAGE, "id", id);
		if (pack == null) {
			return Reply.notFound();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (JsonElement name : pack.getAsJsonArray("stickers")) {
			zip.putNextEntry(new ZipEntry(name.getAsString()));
			zip.write(ImageRoutes.placeholder("/sticker/" + id + "/" + name.getAsString()));
			zip.closeEntry();
		}
		zip.close();
		return Reply.bytes(bytes.toByteArray(), "application/zip");
	}

	/**
	 * The router's signature of a call: md5 of the URL-encoded text of the sorted key+value pairs of its params and
	 * of action, timestamp, client_id and version (from opensysparams), followed by the app's secret.
	 */
	static String sign(Req r, JsonObject sys, String secret) throws Exception {
		Map<String, String> signed = new TreeMap<String, String>(r.params);
		signed.remove("opensysparams");
		for (String k : new String[] {"action", "timestamp", "client_id", "version"}) {
			signed.put(k, Db.s(sys, k));
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : signed.entrySet()) {
			text.append(e.getKey()).append(e.getValue());
		}
		return VideoCloudRoutes.md5(URLEncoder.encode(text + secret, "UTF-8").getBytes("UTF-8"));
	}
}
