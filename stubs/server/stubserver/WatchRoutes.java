package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app server's calls made while watching a video or a live: likes, collections, marks,
 * comments and gifts, views, shares, the online list, points, danmaku, the notice board, muting everyone,
 * one's identity in the live's group and applying to it.
 *
 * Tables (videos are VideoRoutes' video table; this adds its column allGag, true while everyone is muted):
 * <ul>
 * <li>video_zan, video_collection: id, vid, uid, pubDate</li>
 * <li>video_comment: id, vid, uid, content, point (0 a comment, else a gift of that many 蜜值), pubDate</li>
 * <li>video_online (who is watching a live): id, vid, uid</li>
 * <li>video_barrage (danmaku): id, vid, content, pubDate</li>
 * <li>video_kanban (notice board): id, vid, uid (the writer), content, pubDate.
 *     kanban_member (who has read a board): id, kanbanid, uid</li>
 * <li>live_group (the live's group): id, vid, uid, reason, status ("apply" waiting, "member"), pubDate</li>
 * <li>member_point (points awarded): id, uid, type, pubDate</li>
 * </ul>
 * Identity in a live (member_identity): 1 the anchor, 2 an admin of the live, 3 a member of its group,
 * 4 neither, 5 applied and waiting.
 */
public class WatchRoutes implements Route {
	static final String ZAN = "video_zan", COLLECTION = "video_collection", COMMENT = "video_comment",
			ONLINE = "video_online", BARRAGE = "video_barrage", KANBAN = "video_kanban",
			KANBAN_MEMBER = "kanban_member", GROUP = "live_group", POINT = "member_point";
	static final String[] NAMES = {"zan", "zan_status", "collection", "collection_status", "mark_point",
			"comment_video_list", "comment_video_pub", "mizhi_send", "broad_cast_online", "add_look", "add_online",
			"del_online", "add_share", "point", "barrage", "barrage_pub", "first_kanban", "add_kanban",
			"add_kanban_member", "group_add_all_gag", "group_cancel_all_gag", "member_identity", "livegroup_apply",
			"livegroup_check"};

	public static void register(StubServer s) {
		WatchRoutes r = new WatchRoutes();
		for (String n : NAMES) {
			s.cgi(n, r);
		}
	}

	public Reply handle(Req r) throws Fail {
		String n = r.name;
		Db db = r.db;
		if (n.equals("zan") || n.equals("collection")) {
			return toggle(r, n.equals("zan") ? ZAN : COLLECTION, n.equals("zan") ? "赞" : "收藏");
		} else if (n.equals("zan_status") || n.equals("collection_status")) {
			JsonObject v = VideoRoutes.video(r, "vid");
			JsonObject u = db.user(r.get("uid"));
			JsonObject data = new JsonObject();
			data.addProperty("status", u != null && mine(db, n.startsWith("zan") ? ZAN : COLLECTION, v, u) != null);
			return Reply.ok(data);
		} else if (n.equals("mark_point")) {
			JsonObject v = VideoRoutes.video(r, "vid");
			int point = r.needInt("point");
			if (point < 0 || point > 5) {
				throw new Fail("评分错误");
			}
			JsonArray marks = Db.arr(v, "marks");
			marks.add(point);
			v.add("marks", marks);
			return Reply.okMsg("评分成功");
		} else if (n.equals("comment_video_list")) {
			return comments(r);
		} else if (n.equals("comment_video_pub") || n.equals("mizhi_send")) {
			JsonObject u = r.user();
			JsonObject v = VideoRoutes.video(r, "vid");
			JsonObject c = row(db, v, u);
			if (n.equals("mizhi_send")) {
				int point = r.needInt("point");
				if (point <= 0) {
					throw new Fail("请选择蜜值");
				}
				c.addProperty("content", "");
				c.addProperty("point", point);
			} else {
				c.addProperty("content", r.need("content"));
				c.addProperty("point", 0);
			}
			db.insert(COMMENT, c);
			return Reply.okMsg(n.equals("mizhi_send") ? "赠送成功" : "评论成功");
		} else if (n.equals("broad_cast_online")) {
			return online(r);
		} else if (n.equals("add_look") || n.equals("add_share")) {
			JsonObject v = VideoRoutes.video(r, n.equals("add_look") ? "vid" : "id");
			String col = n.equals("add_look") ? "lookNum" : "shareNum";
			v.addProperty(col, Db.i(v, col) + 1);
			return Reply.okMsg("");
		} else if (n.equals("add_online") || n.equals("del_online")) {
			JsonObject u = r.user();
			JsonObject v = VideoRoutes.video(r, "vid");
			JsonObject o = mine(db, ONLINE, v, u);
			if (n.equals("add_online") && o == null) {
				db.insert(ONLINE, row(db, v, u));
			} else if (n.equals("del_online") && o != null) {
				db.remove(ONLINE, o);
			}
			return Reply.okMsg("");
		} else if (n.equals("point")) {
			JsonObject p = new JsonObject();
			p.addProperty("uid", Db.i(r.user(), "uid"));
			p.addProperty("type", r.needInt("type"));
			p.addProperty("pubDate", db.now());
			db.insert(POINT, p);
			return Reply.okMsg("");
		} else if (n.equals("barrage") || n.equals("first_kanban")) {
			JsonObject v = VideoRoutes.video(r, "vid");
			List<JsonObject> all = db.where(n.equals("barrage") ? BARRAGE : KANBAN, "vid", Db.i(v, "id"));
			if (all.isEmpty()) {
				throw new Fail(n.equals("barrage") ? "暂无弹幕" : "暂无看板");
			}
			JsonObject last = all.get(all.size() - 1);
			JsonObject data = new JsonObject();
			data.addProperty("content", Db.s(last, "content"));
			if (n.equals("first_kanban")) {
				data.addProperty("kanbanid", Db.s(last, "id"));
				data.addProperty("createnicheng", Db.s(db.user(Db.s(last, "uid")), "nickname"));
			}
			return Reply.ok(data);
		} else if (n.equals("barrage_pub")) {
			JsonObject v = VideoRoutes.video(r, "vid");
			JsonObject b = new JsonObject();
			b.addProperty("vid", Db.i(v, "id"));
			b.addProperty("content", r.need("content"));
			b.addProperty("pubDate", db.now());
			db.insert(BARRAGE, b);
			return Reply.okMsg("发送成功");
		} else if (n.equals("add_kanban")) {
			JsonObject u = r.user();
			JsonObject v = manager(r, u);
			JsonObject k = row(db, v, u);
			k.addProperty("content", r.need("content"));
			db.insert(KANBAN, k);
			return Reply.okMsg("发布成功");
		} else if (n.equals("add_kanban_member")) {
			JsonObject u = r.user();
			JsonObject k = db.byId(KANBAN, r.needInt("kanbanid"));
			if (k == null) {
				throw new Fail("看板不存在");
			}
			boolean read = false;
			for (JsonObject m : db.where(KANBAN_MEMBER, "kanbanid", Db.i(k, "id"))) {
				read |= Db.s(m, "uid").equals(Db.s(u, "uid"));
			}
			if (!read) {
				JsonObject m = new JsonObject();
				m.addProperty("kanbanid", Db.i(k, "id"));
				m.addProperty("uid", Db.i(u, "uid"));
				db.insert(KANBAN_MEMBER, m);
			}
			return Reply.okMsg("");
		} else if (n.equals("group_add_all_gag") || n.equals("group_cancel_all_gag")) {
			JsonObject v = manager(r, r.user());
			boolean gag = n.equals("group_add_all_gag");
			if (v.has("allGag") && v.get("allGag").getAsBoolean() == gag) {
				throw new Fail(gag ? "已经全员禁言" : "没有全员禁言");
			}
			v.addProperty("allGag", gag);
			return Reply.okMsg(gag ? "已全员禁言" : "已取消全员禁言");
		} else if (n.equals("member_identity")) {
			JsonObject data = new JsonObject();
			data.addProperty("identity_sign", identity(db, VideoRoutes.video(r, "vid"), r.user()));
			return Reply.ok(data);
		} else if (n.equals("livegroup_apply")) {
			JsonObject u = r.user("userId");
			JsonObject v = VideoRoutes.video(r, "vid");
			int id = identity(db, v, u);
			if (id != 4) {
				throw new Fail(id == 5 ? "您已申请，请等待审核" : "您已在群中");
			}
			JsonObject g = row(db, v, u);
			g.addProperty("reason", r.need("reason"));
			g.addProperty("status", "apply");
			db.insert(GROUP, g);
			return Reply.okMsg("申请已提交");
		}
		return applications(r);
	}

	/** A row of video v by user u: vid, uid, pubDate. */
	private static JsonObject row(Db db, JsonObject v, JsonObject u) {
		JsonObject o = new JsonObject();
		o.addProperty("vid", Db.i(v, "id"));
		o.addProperty("uid", Db.i(u, "uid"));
		o.addProperty("pubDate", db.now());
		return o;
	}

	/** User u's row of video v in a table, or null. */
	private static JsonObject mine(Db db, String table, JsonObject v, JsonObject u) {
		for (JsonObject o : db.where(table, "vid", Db.i(v, "id"))) {
			if (Db.s(o, "uid").equals(Db.s(u, "uid"))) {
				return o;
			}
		}
		return null;
	}

	/** zan / collection: type 1 adds the user's row, 2 removes it. */
	private Reply toggle(Req r, String table, String what) throws Fail {
		JsonObject u = r.user();
		JsonObject v = VideoRoutes.video(r, "vid");
		JsonObject o = mine(r.db, table, v, u);
		if (r.get("type").equals("2")) {
			if (o == null) {
				throw new Fail("您还没有" + what);
			}
			r.db.remove(table, o);
			return Reply.okMsg("已取消" + what);
		}
		if (o != null) {
			throw new Fail("您已经" + what + "过了");
		}
		r.db.insert(table, row(r.db, v, u));
		return Reply.okMsg(what + "成功");
	}

	static int identity(Db db, JsonObject v, JsonObject u) {
		String uid = Db.s(u, "uid");
		if (Db.s(v, "uid").equals(uid)) {
			return 1;
		}
		if (Db.arr(v, "admins").contains(new JsonPrimitive(Db.i(u, "uid")))) {
			return 2;
		}
		JsonObject g = mine(db, GROUP, v, u);
		return g == null ? 4 : Db.s(g, "status").equals("member") ? 3 : 5;
	}

	/** The video named by vid, where u must be its anchor or an admin. */
	private static JsonObject manager(Req r, JsonObject u) throws Fail {
		JsonObject v = VideoRoutes.video(r, "vid");
		if (identity(r.db, v, u) > 2) {
			throw new Fail("只有主播和管理员可以操作");
		}
		return v;
	}

	/** A user as the member lists read one (LiveGroup.MemberInfo, the live's workers and members). */
	static JsonObject member(JsonObject u) {
		JsonObject m = new JsonObject();
		m.addProperty("userid", Db.s(u, "uid"));
		AccountRoutes.person(m, u);
		return m;
	}

	/** data {memberList: the page of rows whose user's nickname holds nicheng, totalCount}. */
	static Reply members(Req r, List<JsonObject> rows) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject o : rows) {
			if (Db.s(r.db.user(Db.s(o, "uid")), "nickname").contains(r.get("nicheng"))) {
				found.add(o);
			}
		}
		JsonArray list = new JsonArray();
		for (JsonObject o : r.page(found, 15)) {
			list.add(member(r.db.user(Db.s(o, "uid"))));
		}
		JsonObject data = Reply.with("memberList", list);
		data.addProperty("totalCount", found.size());
		return Reply.ok(data);
	}

	private static Reply online(Req r) throws Fail {
		JsonObject v = VideoRoutes.video(r, "vid");
		return members(r, r.db.where(ONLINE, "vid", Db.i(v, "id")));
	}

	/** livegroup_check: the applications waiting in the live's group, which only its anchor and admins see. */
	private static Reply applications(Req r) throws Fail {
		JsonObject u = r.user("userId");
		JsonObject v = VideoRoutes.video(r, "vid");
		List<JsonObject> waiting = new ArrayList<JsonObject>();
		if (identity(r.db, v, u) <= 2) {
			waiting = r.db.where(GROUP, "vid", Db.i(v, "id"));
			for (int i = waiting.size() - 1; i >= 0; i--) {
				if (!Db.s(waiting.get(i), "status").equals("apply")) {
					waiting.remove(i);
				}
			}
		}
		return members(r, waiting);
	}

	/** comment_video_list: comments and gifts, newest first, pages of 15; onlineNum is how many watch. */
	private static Reply comments(Req r) throws Fail {
		JsonObject v = VideoRoutes.video(r, "vid");
		List<JsonObject> all = r.db.where(COMMENT, "vid", Db.i(v, "id"));
		Collections.reverse(all);
		int page = Math.max(1, r.getInt("pageNumber", 1));
		JsonArray list = new JsonArray();
		for (int i = (page - 1) * 15; i < all.size() && i < page * 15; i++) {
			JsonObject c = all.get(i);
			JsonObject u = r.db.user(Db.s(c, "uid"));
			JsonObject o = new JsonObject();
			o.addProperty("uid", Db.i(c, "uid"));
			AccountRoutes.person(o, u);
			o.addProperty("content", Db.s(c, "content"));
			o.addProperty("ago", VideoRoutes.ago(Db.s(c, "pubDate")));
			o.addProperty("point", Db.i(c, "point"));
			list.add(o);
		}
		JsonObject data = Reply.with("commentList", list);
		data.addProperty("totalCount", all.size());
		data.addProperty("onlineNum", r.db.where(ONLINE, "vid", Db.i(v, "id")).size());
		return Reply.ok(data);
	}
}
