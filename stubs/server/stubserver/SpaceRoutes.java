package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Stand-in for the app server's team space topic calls: one topic (topic_info, as SquareDetail), its likers
 * (topic_zan_list) and comments (topic_comment_list), commenting (topic_comment_pub) and marking the likes or
 * comments of a topic read for its author (topic_zan_read / topic_comment_read, id = topic id). The topic is
 * sent as id to topic_info and as tid to the others. Uses the tables topic (Db) and TeamRoutes' topic_zan and
 * topic_comment (id, bid, uid, content, pubDate, read); adds none.
 */
public class SpaceRoutes implements Route {
	static final String[] NAMES = {"topic_info", "topic_zan_list", "topic_comment_list", "topic_comment_pub",
			"topic_zan_read", "topic_comment_read"};

	public static void register(StubServer s) {
		SpaceRoutes r = new SpaceRoutes();
		for (String n : NAMES) {
			s.cgi(n, r);
		}
	}

	public Reply handle(Req r) throws Fail {
		String n = r.name;
		Db db = r.db;
		JsonObject p = db.byId(Db.TOPIC, r.needInt(n.equals("topic_info") || n.endsWith("_read") ? "id" : "tid"));
		if (p == null) {
			throw new Fail("该话题已删除");
		}
		int bid = Db.i(p, "id");
		if (n.equals("topic_info")) {
			String viewer = r.get("uid").trim().isEmpty() ? "" : Db.s(r.user(), "uid");
			return Reply.ok(SquareRoutes.item(db, p, TeamRoutes.TOPIC_ZAN, TeamRoutes.TOPIC_COMMENT, viewer, true));
		} else if (n.equals("topic_comment_pub")) {
			JsonObject u = r.user();
			if (r.get("content").trim().isEmpty()) {
				throw new Fail("评论内容不能为空");
			}
			JsonObject c = new JsonObject();
			c.addProperty("bid", bid);
			c.addProperty("uid", Db.i(u, "uid"));
			c.addProperty("content", r.get("content"));
			c.addProperty("pubDate", db.now());
			// one's own comment is no message to oneself
			c.addProperty("read", Db.s(p, "uid").equals(Db.s(u, "uid")));
			db.insert(TeamRoutes.TOPIC_COMMENT, c);
			return Reply.okMsg("评论成功");
		} else if (n.endsWith("_read")) {
			String table = n.equals("topic_zan_read") ? TeamRoutes.TOPIC_ZAN : TeamRoutes.TOPIC_COMMENT;
			for (JsonObject row : db.where(table, "bid", bid)) {
				row.addProperty("read", true);
			}
			return Reply.ok(new JsonObject());
		}
		// topic_zan_list (ZanUser) / topic_comment_list (Comment), newest first
		boolean comments = n.equals("topic_comment_list");
		JsonArray list = new JsonArray();
		for (JsonObject row : Db.newestFirst(db.where(comments ? TeamRoutes.TOPIC_COMMENT : TeamRoutes.TOPIC_ZAN,
				"bid", bid))) {
			JsonObject u = db.user(Db.s(row, "uid"));
			if (u == null) {
				continue;
			}
			JsonObject o = SquareRoutes.zanUser(u);
			if (comments) {
				o.addProperty("id", Db.i(row, "id"));
				o.addProperty("uid", Db.i(u, "uid"));
				o.addProperty("content", Db.s(row, "content"));
				o.addProperty("pubDate", Db.s(row, "pubDate"));
			}
			list.add(o);
		}
		return Reply.list(list);
	}
}
