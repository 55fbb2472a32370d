package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the app server's team ("团") calls: the team tab's lists and search, create, edit, dissolve, leave,
 * invites, applications, the team detail (team_info, the team space's topics and their likes, the new likes and
 * comments of my topics), the member list and the notice list of the detail, and the star tutors.
 *
 * Tables (Db.TEAM and Db.TEAM_MEMBER as in Db, plus):
 * <ul>
 * <li>team: id, cuid, title, cover, intro, groupid (IM group id), pubDate, and added here: jinyan (boolean, the
 *     team chat is muted; false when created)</li>
 * <li>team_member: id, tid, uid, relation (1 leader / 2 admin / 3 ordinary), memo. team_info answers the viewer's
 *     relation as 1 leader / 2 member / 3 outsider, with manager 1 for an admin</li>
 * <li>team_invite: id, tid, uid (the invited user), fuid (who invited), pubDate</li>
 * <li>team_apply: id, tid, uid (the applicant), reason, pubDate</li>
 * <li>topic_zan: id, bid (topic id), uid, pubDate, read (the topic's author has seen it).
 *     topic_comment: id, bid (topic id), uid, content, pubDate, read</li>
 * <li>team_notice: id, tid, cuid, content, pubDate. team_notice_sign: id, nid (notice id), uid, pubDate</li>
 * </ul>
 * A member who joins (agree, invite accepted) is added to the team's IM group by hxid, one who leaves is removed;
 * dissolving a team removes its rows in every table above and its IM group.
 */
public class TeamRoutes implements Route {
	static final String TEAM_INVITE = "team_invite", TEAM_APPLY = "team_apply", TOPIC_ZAN = "topic_zan",
			TOPIC_COMMENT = "topic_comment", TEAM_NOTICE = "team_notice", TEAM_NOTICE_SIGN = "team_notice_sign";
	static final String[] NAMES = {"star_tutor_list", "member_group_join_list", "member_group_invite_list",
			"recommend_team_list", "team_list", "team_no_join_list", "team_pub", "team_update", "team_del",
			"team_group_out", "invite_del", "invite_agree", "member_invite", "team_group_apply", "team_apply_list",
			"team_group_agree", "team_info", "team_member_list", "team_notice_list", "topic_list", "topic_zan",
			"topic_message_zan_list", "topic_message_comment_list"};

	public static void register(StubServer s) {
		TeamRoutes r = new TeamRoutes();
		for (String n : NAMES) {
			s.cgi(n, r);
		}
	}

	public Reply handle(Req r) throws Fail {
		String n = r.name;
		Db db = r.db;
		if (n.equals("star_tutor_list")) {
			JsonArray list = new JsonArray();
			for (JsonObject t : db.table(Db.STAR_TUTOR)) {
				JsonObject u = db.user(Db.s(t, "id"));
				if (u != null) {
					JsonObject o = new JsonObject();
					o.addProperty("id", Db.i(u, "uid"));
					o.addProperty("uname", Db.s(u, "nickname"));
					o.addProperty("upic", Db.s(u, "headimgurl"));
					list.add(o);
				}
			}
			return Reply.list(list);
		} else if (n.equals("member_group_join_list")) {
			String uid = Db.s(r.user(), "uid");
			JsonArray list = new JsonArray();
			for (JsonObject m : db.where(Db.TEAM_MEMBER, "uid", uid)) {
				if (Db.i(m, "relation") != 1) {
					list.add(group(db, db.byId(Db.TEAM, Db.i(m, "tid")), uid));
				}
			}
			return Reply.list(list);
		} else if (n.equals("member_group_invite_list")) {
			String uid = Db.s(r.user(), "uid");
			JsonArray list = new JsonArray();
			for (JsonObject inv : db.where(TEAM_INVITE, "uid", uid)) {
				JsonObject o = group(db, db.byId(Db.TEAM, Db.i(inv, "tid")), uid);
				o.addProperty("id", Db.i(inv, "id"));
				list.add(o);
			}
			return Reply.list(list);
		} else if (n.equals("recommend_team_list")) {
			// teams the user is not in, star tutors' teams first, newest first
			String uid = Db.s(r.user(), "uid");
			List<JsonObject> teams = Db.newestFirst(db.table(Db.TEAM));
			JsonArray tutors = new JsonArray(), others = new JsonArray();
			for (JsonObject t : teams) {
				if (member(db, Db.i(t, "id"), uid) == null) {
					(db.first(Db.STAR_TUTOR, "id", Db.s(t, "cuid")) != null ? tutors : others).add(group(db, t, uid));
				}
			}
			tutors.addAll(others);
			return Reply.list(tutors);
		} else if (n.equals("team_list") || n.equals("team_no_join_list")) {
			return search(r, n.equals("team_no_join_list"));
		} else if (n.equals("team_pub")) {
			JsonObject u = r.user();
			JsonObject t = new JsonObject();
			t.addProperty("cuid", Db.i(u, "uid"));
			t.addProperty("title", r.need("title"));
			t.addProperty("cover", r.get("cover"));
			t.addProperty("intro", r.get("intro"));
			t.addProperty("groupid", db.createImGroup(Db.s(u, "hxid"), r.need("title"), new ArrayList<String>()));
			t.addProperty("pubDate", db.now());
			t.addProperty("jinyan", false);
			db.insert(Db.TEAM, t);
			addMember(db, t, u, 1);
			return Reply.okMsg("开团成功");
		} else if (n.equals("team_update")) {
			JsonObject t = team(r);
			if (Db.i(mine(r, t), "relation") > 2) {
				throw new Fail("只有团长和管理员可以修改");
			}
			t.addProperty("title", r.need("title"));
			t.addProperty("cover", r.get("cover"));
			t.addProperty("intro", r.get("intro"));
			JsonObject g = db.imGroup(Db.s(t, "groupid"));
			if (g != null) {
				g.addProperty("name", Db.s(t, "title"));
			}
			return Reply.okMsg("修改成功");
		} else if (n.equals("team_del")) {
			JsonObject t = team(r);
			if (Db.i(mine(r, t), "relation") != 1) {
				throw new Fail("只有团长可以解散该团");
			}
			for (String table : new String[] {Db.TEAM_MEMBER, TEAM_INVITE, TEAM_APPLY, Db.TOPIC, TEAM_NOTICE}) {
				for (JsonObject row : db.where(table, "tid", Db.i(t, "id"))) {
					db.remove(table, row);
				}
			}
			db.remove(Db.TEAM, t);
			JsonObject g = db.imGroup(Db.s(t, "groupid"));
			if (g != null) {
				db.remove(Db.IM_GROUP, g);
			}
			return Reply.okMsg("该团已解散");
		} else if (n.equals("team_group_out")) {
			JsonObject t = team(r);
			JsonObject m = mine(r, t);
			if (Db.i(m, "relation") == 1) {
				throw new Fail("团长不能退出，只能解散该团");
			}
			db.remove(Db.TEAM_MEMBER, m);
			JsonObject g = db.imGroup(Db.s(t, "groupid"));
			if (g != null) {
				g.getAsJsonArray("members").remove(new JsonPrimitive(Db.s(r.user(), "hxid").toLowerCase()));
			}
			return Reply.okMsg("已退出该团");
		} else if (n.equals("invite_del") || n.equals("invite_agree")) {
			JsonObject u = r.user();
			JsonObject inv = db.byId(TEAM_INVITE, r.needInt("id"));
			if (inv == null || !Db.s(inv, "uid").equals(Db.s(u, "uid"))) {
				throw new Fail("邀请不存在");
			}
			db.remove(TEAM_INVITE, inv);
			if (n.equals("invite_del")) {
				return Reply.okMsg("已删除邀请");
			}
			addMember(db, db.byId(Db.TEAM, Db.i(inv, "tid")), u, 3);
			return Reply.okMsg("已加入该团");
		} else if (n.equals("member_invite")) {
			JsonObject u = r.user();
			for (String tid : r.need("tids").split(",")) {
				JsonObject t = db.byId(Db.TEAM, Integer.parseInt(tid.trim()));
				if (t == null || !manages(db, t, u)) {
					throw new Fail("只有团长和管理员可以邀请");
				}
				for (String uid : r.need("uids").split(",")) {
					JsonObject invited = db.user(uid.trim());
					if (invited != null && member(db, Db.i(t, "id"), uid.trim()) == null && invite(db, t, uid.trim()) == null) {
						JsonObject inv = new JsonObject();
						inv.addProperty("tid", Db.i(t, "id"));
						inv.addProperty("uid", Db.i(invited, "uid"));
						inv.addProperty("fuid", Db.i(u, "uid"));
						inv.addProperty("pubDate", db.now());
						db.insert(TEAM_INVITE, inv);
					}
				}
			}
			return Reply.okMsg("邀请已发送");
		} else if (n.equals("team_group_apply")) {
			JsonObject u = r.user();
			JsonObject t = team(r);
			if (member(db, Db.i(t, "id"), Db.s(u, "uid")) != null) {
				throw new Fail("您已经是该团成员");
			}
			for (JsonObject a : db.where(TEAM_APPLY, "tid", Db.i(t, "id"))) {
				if (Db.s(a, "uid").equals(Db.s(u, "uid"))) {
					throw new Fail("您已申请过，请等待审核");
				}
			}
			JsonObject a = new JsonObject();
			a.addProperty("tid", Db.i(t, "id"));
			a.addProperty("uid", Db.i(u, "uid"));
			a.addProperty("reason", r.get("reason"));
			a.addProperty("pubDate", db.now());
			db.insert(TEAM_APPLY, a);
			return Reply.okMsg("申请已发送，请等待审核");
		} else if (n.equals("team_apply_list")) {
			r.user();
			JsonArray list = new JsonArray();
			for (JsonObject a : db.where(TEAM_APPLY, "tid", r.needInt("tid"))) {
				JsonObject u = db.user(Db.s(a, "uid"));
				if (u != null && Db.s(u, "nickname").contains(r.get("nicheng"))) {
					JsonObject o = SquareRoutes.zanUser(u);
					o.addProperty("id", Db.i(a, "id"));
					o.addProperty("reason", Db.s(a, "reason"));
					list.add(o);
				}
			}
			return Reply.list(list);
		} else if (n.equals("team_group_agree")) {
			JsonObject u = r.user();
			for (String gid : r.need("gids").split(",")) {
				JsonObject a = db.byId(TEAM_APPLY, Integer.parseInt(gid.trim()));
				if (a == null) {
					throw new Fail("申请不存在");
				}
				JsonObject t = db.byId(Db.TEAM, Db.i(a, "tid"));
				if (!manages(db, t, u)) {
					throw new Fail("只有团长和管理员可以审核");
				}
				db.remove(TEAM_APPLY, a);
				addMember(db, t, db.user(Db.s(a, "uid")), 3);
			}
			return Reply.okMsg("已同意");
		} else if (n.equals("team_info")) {
			return Reply.ok(info(r));
		} else if (n.equals("team_member_list")) {
			return members(r);
		} else if (n.equals("team_notice_list")) {
			return notices(r);
		} else if (n.equals("topic_list")) {
			String viewer = viewer(r);
			JsonArray list = new JsonArray();
			for (JsonObject p : Db.newestFirst(db.where(Db.TOPIC, "tid", r.needInt("tid")))) {
				list.add(SquareRoutes.item(db, p, TOPIC_ZAN, TOPIC_COMMENT, viewer, false));
			}
			return Reply.list(list);
		} else if (n.equals("topic_zan")) {
			return zan(r);
		} else {
			// topic_message_zan_list / topic_message_comment_list: unread ones by others on my topics in team tid
			String uid = Db.s(r.user(), "uid");
			int tid = r.needInt("tid");
			JsonArray list = new JsonArray();
			for (JsonObject z : Db.newestFirst(db.table(n.equals("topic_message_zan_list") ? TOPIC_ZAN : TOPIC_COMMENT))) {
				JsonObject p = db.byId(Db.TOPIC, Db.i(z, "bid"));
				if (p == null || Db.i(p, "tid") != tid || !Db.s(p, "uid").equals(uid) || z.get("read").getAsBoolean()) {
					continue;
				}
				JsonObject o = SquareRoutes.zanUser(db.user(Db.s(z, "uid")));
				o.addProperty("id", Db.i(z, "id"));
				o.addProperty("bid", Db.i(p, "id"));
				o.addProperty("uid", Db.i(z, "uid"));
				o.addProperty("content", Db.s(z, "content"));
				o.addProperty("pubDate", Db.s(z, "pubDate"));
				o.addProperty("pubcontent", Db.s(p, "content"));
				JsonArray images = Db.arr(p, "images");
				o.addProperty("cover", images.size() > 0 ? images.get(0).getAsString() : "");
				list.add(o);
			}
			return Reply.list(list);
		}
	}

	/** The viewer's uid ("" for a guest); a uid that names no user is a session problem. */
	private static String viewer(Req r) throws Fail {
		return r.get("uid").trim().isEmpty() ? "" : Db.s(r.user(), "uid");
	}

	private static JsonObject team(Req r) throws Fail {
		JsonObject t = r.db.byId(Db.TEAM, r.needInt("tid"));
		if (t == null) {
			throw new Fail("该团不存在或已解散");
		}
		return t;
	}

	/** The membership of user uid in team tid, or null. */
	static JsonObject member(Db db, int tid, String uid) {
		for (JsonObject m : db.where(Db.TEAM_MEMBER, "tid", tid)) {
			if (Db.s(m, "uid").equals(uid)) {
				return m;
			}
		}
		return null;
	}

	/** u is the leader or an admin of t. */
	static boolean manages(Db db, JsonObject t, JsonObject u) {
		JsonObject m = member(db, Db.i(t, "id"), Db.s(u, "uid"));
		return m != null && Db.i(m, "relation") <= 2;
	}

	/** The signed-in user's membership in t; not being a member is refused. */
	private static JsonObject mine(Req r, JsonObject t) throws Fail {
		JsonObject m = member(r.db, Db.i(t, "id"), Db.s(r.user(), "uid"));
		if (m == null) {
			throw new Fail("您不是该团成员");
		}
		return m;
	}

	private static JsonObject invite(Db db, JsonObject t, String uid) {
		for (JsonObject inv : db.where(TEAM_INVITE, "tid", Db.i(t, "id"))) {
			if (Db.s(inv, "uid").equals(uid)) {
				return inv;
			}
		}
		return null;
	}

	/** Makes u a member of t (unless already one) and of its IM group; drops u's invites and applications to t. */
	static void addMember(Db db, JsonObject t, JsonObject u, int relation) {
		String uid = Db.s(u, "uid");
		for (String table : new String[] {TEAM_INVITE, TEAM_APPLY}) {
			for (JsonObject row : db.where(table, "tid", Db.i(t, "id"))) {
				if (Db.s(row, "uid").equals(uid)) {
					db.remove(table, row);
				}
			}
		}
		if (member(db, Db.i(t, "id"), uid) != null) {
			return;
		}
		JsonObject m = new JsonObject();
		m.addProperty("tid", Db.i(t, "id"));
		m.addProperty("uid", Db.i(u, "uid"));
		m.addProperty("relation", relation);
		m.addProperty("memo", "");
		db.insert(Db.TEAM_MEMBER, m);
		JsonObject g = db.imGroup(Db.s(t, "groupid"));
		JsonPrimitive hxid = new JsonPrimitive(Db.s(u, "hxid").toLowerCase());
		if (g != null && !g.getAsJsonArray("members").contains(hxid)) {
			g.getAsJsonArray("members").add(hxid);
		}
	}

	/** 1 when the viewer has a notice of team tid not signed yet (the lists' "new" mark reads isSigned 0). */
	private static int signed(Db db, int tid, String viewer) {
		for (JsonObject nt : db.where(TEAM_NOTICE, "tid", tid)) {
			if (sign(db, nt, viewer) == null) {
				return 0;
			}
		}
		return 1;
	}

	private static JsonObject sign(Db db, JsonObject notice, String uid) {
		for (JsonObject s : db.where(TEAM_NOTICE_SIGN, "nid", Db.i(notice, "id"))) {
			if (Db.s(s, "uid").equals(uid)) {
				return s;
			}
		}
		return null;
	}

	/** A team as the list rows read it (Group and InviteGroup): id = tid = team id; the creator's name and badges. */
	static JsonObject group(Db db, JsonObject t, String viewer) {
		int tid = Db.i(t, "id");
		JsonObject owner = db.user(Db.s(t, "cuid"));
		JsonObject o = new JsonObject();
		o.addProperty("id", tid);
		o.addProperty("tid", tid);
		o.addProperty("cuid", Db.i(t, "cuid"));
		o.addProperty("title", Db.s(t, "title"));
		o.addProperty("cover", Db.s(t, "cover"));
		o.addProperty("content", Db.s(t, "intro"));
		AccountRoutes.person(o, owner);
		JsonObject m = member(db, tid, viewer);
		o.addProperty("isSigned", m == null ? 1 : signed(db, tid, viewer));
		o.addProperty("isNewMessage", m != null && Db.i(m, "relation") <= 2
				&& !db.where(TEAM_APPLY, "tid", tid).isEmpty() ? 1 : 0);
		o.addProperty("personNum", String.valueOf(db.where(Db.TEAM_MEMBER, "tid", tid).size()));
		return o;
	}

	/** team_list (all teams) or team_no_join_list (teams the user is not in, paged): key title|nicheng|id. */
	private Reply search(Req r, boolean notJoined) throws Fail {
		Db db = r.db;
		String uid = viewer(r);
		String key = r.get("key"), value = r.get("keyValue").trim();
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject t : Db.newestFirst(db.table(Db.TEAM))) {
			JsonObject owner = db.user(Db.s(t, "cuid"));
			boolean match = value.isEmpty()
					|| (key.equals("id") ? Db.s(t, "id").equals(value)
					: key.equals("nicheng") ? owner != null && Db.s(owner, "nickname").contains(value)
					: Db.s(t, "title").contains(value));
			if (match && !(notJoined && member(db, Db.i(t, "id"), uid) != null)) {
				found.add(t);
			}
		}
		JsonArray list = new JsonArray();
		for (JsonObject t : notJoined ? r.page(found, 10) : found) {
			list.add(group(db, t, uid));
		}
		return Reply.ok(Reply.with("teamList", list));
	}

	/** GroupInfo: relation 1 leader / 2 member / 3 outsider, manager 1 for an admin. */
	private JsonObject info(Req r) throws Fail {
		Db db = r.db;
		JsonObject t = team(r);
		String viewer = viewer(r);
		JsonObject owner = db.user(Db.s(t, "cuid"));
		JsonObject m = member(db, Db.i(t, "id"), viewer);
		JsonObject o = new JsonObject();
		o.addProperty("id", Db.i(t, "id"));
		o.addProperty("title", Db.s(t, "title"));
		o.addProperty("cover", Db.s(t, "cover"));
		o.addProperty("intro", Db.s(t, "intro"));
		o.addProperty("uid", Db.i(t, "cuid"));
		o.addProperty("uname", owner == null ? "" : Db.s(owner, "nickname"));
		o.addProperty("usign", owner == null ? "" : Db.s(owner, "sign"));
		o.add("levelList", owner == null ? new JsonArray() : Db.arr(owner, "levelList"));
		int relation = m == null ? 3 : Db.i(m, "relation") == 1 ? 1 : 2;
		o.addProperty("relation", relation);
		o.addProperty("manager", m != null && Db.i(m, "relation") == 2 ? 1 : 0);
		o.addProperty("isNewMessage", m != null && Db.i(m, "relation") <= 2
				&& !db.where(TEAM_APPLY, "tid", Db.i(t, "id")).isEmpty() ? 1 : 0);
		o.addProperty("groupid", Db.s(t, "groupid"));
		o.addProperty("jinyan", t.has("jinyan") && t.get("jinyan").getAsBoolean());
		o.addProperty("isTutorGroup", db.first(Db.STAR_TUTOR, "id", Db.s(t, "cuid")) != null);
		return o;
	}

	/** memberList (leader, admins, then the others; filtered by nicheng) and totalCount of the team. */
	private Reply members(Req r) throws Fail {
		Db db = r.db;
		List<JsonObject> all = new ArrayList<JsonObject>(db.where(Db.TEAM_MEMBER, "tid", Db.i(team(r), "id")));
		Collections.sort(all, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				int c = Db.i(a, "relation") - Db.i(b, "relation");
				return c != 0 ? c : Db.i(a, "id") - Db.i(b, "id");
			}
		});
		JsonArray list = new JsonArray();
		for (JsonObject m : all) {
			JsonObject u = db.user(Db.s(m, "uid"));
			if (u == null || !Db.s(u, "nickname").contains(r.get("nicheng"))) {
				continue;
			}
			JsonObject o = SquareRoutes.zanUser(u);
			o.addProperty("id", Db.i(m, "id"));
			o.addProperty("uid", Db.i(u, "uid"));
			o.addProperty("hxid", Db.s(u, "hxid").toLowerCase());
			o.addProperty("memo", Db.s(m, "memo"));
			o.addProperty("relation", Db.i(m, "relation"));
			// 0 a freshman (not an agent), 1 not
			o.addProperty("isFreshman", Db.i(u, "isLevelOne") == 1 ? 1 : 0);
			list.add(o);
		}
		JsonObject data = Reply.with("memberList", list);
		data.addProperty("totalCount", all.size());
		return Reply.ok(data);
	}

	/** Notices newest first (isSigned 1 signed by the viewer, unSignNum), isSigned 0 if any unsigned, memberNum. */
	private Reply notices(Req r) throws Fail {
		Db db = r.db;
		JsonObject t = team(r);
		String viewer = viewer(r);
		int memberNum = db.where(Db.TEAM_MEMBER, "tid", Db.i(t, "id")).size();
		JsonArray list = new JsonArray();
		for (JsonObject nt : Db.newestFirst(db.where(TEAM_NOTICE, "tid", Db.i(t, "id")))) {
			JsonObject o = new JsonObject();
			o.addProperty("id", Db.i(nt, "id"));
			o.addProperty("cuid", Db.s(nt, "cuid"));
			o.addProperty("content", Db.s(nt, "content"));
			o.addProperty("pubDate", Db.s(nt, "pubDate"));
			o.addProperty("isSigned", sign(db, nt, viewer) == null ? 0 : 1);
			int signedNum = 0;
			for (JsonObject s : db.where(TEAM_NOTICE_SIGN, "nid", Db.i(nt, "id"))) {
				signedNum += member(db, Db.i(t, "id"), Db.s(s, "uid")) != null ? 1 : 0;
			}
			o.addProperty("unSignNum", memberNum - signedNum);
			list.add(o);
		}
		JsonObject data = Reply.with("dataList", list);
		data.addProperty("isSigned", signed(db, Db.i(t, "id"), viewer));
		data.addProperty("memberNum", memberNum);
		return Reply.ok(data);
	}

	/** Like (type 1) or unlike (type 2) topic tid. */
	private Reply zan(Req r) throws Fail {
		JsonObject p = r.db.byId(Db.TOPIC, r.needInt("tid"));
		if (p == null) {
			throw new Fail("该话题已删除");
		}
		return SquareRoutes.like(r, TOPIC_ZAN, p);
	}
}
