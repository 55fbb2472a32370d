package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;

/**
 * Stand-in for the IM cloud behind the chat SDK stand-ins: POST http://im.example/im/<op>, envelope as the
 * app server's. User ids are the users' hxid (lower case). Messages get a global seq.
 * send(from, to, chatType single|group, type txt|cmd, text, attrs JSON object text, msgId, time) -> {seq};
 * fetch(user, since) -> dataList of messages with seq > since that the user sent or received;
 * groups(user) -> dataList of the user's groups {groupId, name, owner, members}.
 */
public class ImRoutes implements Route {
	public static void register(StubServer s) {
		ImRoutes r = new ImRoutes();
		for (String op : Arrays.asList("send", "fetch", "groups")) {
			s.path("/im/" + op, r);
		}
	}

	public Reply handle(Req r) throws Fail {
		String op = r.name;
		if (op.equals("send")) {
			return send(r);
		} else if (op.equals("fetch")) {
			return fetch(r);
		} else {
			String user = r.need("user").toLowerCase();
			JsonArray list = new JsonArray();
			for (JsonObject g : r.db.table(Db.IM_GROUP)) {
				if (g.getAsJsonArray("members").contains(new JsonPrimitive(user))) {
					list.add(g.deepCopy());
				}
			}
			return Reply.list(list);
		}
	}

	private Reply send(Req r) throws Fail {
		String chatType = r.need("chatType");
		String to = r.need("to").toLowerCase();
		if (chatType.equals("group") && r.db.imGroup(to) == null) {
			throw new Fail("群组不存在");
		}
		JsonObject attrs;
		try {
			JsonElement e = r.get("attrs").isEmpty() ? new JsonObject() : JsonParser.parseString(r.get("attrs"));
			attrs = e.getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Fail("参数attrs错误");
		}
		JsonObject m = new JsonObject();
		m.addProperty("seq", ++r.db.imSeq);
		m.addProperty("msgId", r.get("msgId"));
		m.addProperty("from", r.need("from").toLowerCase());
		m.addProperty("to", to);
		m.addProperty("chatType", chatType);
		m.addProperty("type", r.get("type").isEmpty() ? "txt" : r.get("type"));
		m.addProperty("text", r.get("text"));
		m.add("attrs", attrs);
		String time = r.get("time");
		m.addProperty("time", time.matches("\\d+") ? Long.parseLong(time) : System.currentTimeMillis());
		r.db.table(Db.IM_MESSAGE).add(m);
		JsonObject data = new JsonObject();
		data.addProperty("seq", m.get("seq").getAsLong());
		return Reply.ok(data);
	}

	private Reply fetch(Req r) throws Fail {
		String user = r.need("user").toLowerCase();
		long since = r.get("since").matches("\\d+") ? Long.parseLong(r.get("since")) : 0;
		JsonPrimitive me = new JsonPrimitive(user);
		JsonArray list = new JsonArray();
		for (JsonObject m : r.db.table(Db.IM_MESSAGE)) {
			if (m.get("seq").getAsLong() <= since) {
				continue;
			}
			boolean mine;
			if (Db.s(m, "chatType").equals("group")) {
				JsonObject g = r.db.imGroup(Db.s(m, "to"));
				mine = g != null && g.getAsJsonArray("members").contains(me);
			} else {
				mine = user.equals(Db.s(m, "to")) || user.equals(Db.s(m, "from"));
			}
			if (mine) {
				list.add(m.deepCopy());
			}
		}
		return Reply.list(list);
	}
}
