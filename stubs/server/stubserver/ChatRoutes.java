package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Stand-in for the app server's chat calls: the chat tab's list of my team chats (member_team_chat_list), the
 * members of a team to start a one-to-one chat with (member_team_chat_s) and the leader's or an admin's mute of a
 * team chat (team_add_gag / team_cancel_gag). No tables of its own: teams, their members and team.jinyan are
 * TeamRoutes'; the messages are the IM service's (ImRoutes).
 */
public class ChatRoutes implements Route {
	static final String[] NAMES = {"member_team_chat_list", "member_team_chat_s", "team_add_gag", "team_cancel_gag"};

	public static void register(StubServer s) {
		ChatRoutes r = new ChatRoutes();
		for (String n : NAMES) {
			s.cgi(n, r);
		}
	}

	public Reply handle(Req r) throws Fail {
		Db db = r.db;
		String n = r.name;
		JsonObject u = r.user();
		String uid = Db.s(u, "uid");
		if (n.equals("member_team_chat_list")) {
			JsonArray list = new JsonArray();
			for (JsonObject m : db.where(Db.TEAM_MEMBER, "uid", uid)) {
				JsonObject t = db.byId(Db.TEAM, Db.i(m, "tid"));
				if (t == null || Db.s(t, "groupid").isEmpty()) {
					continue;
				}
				JsonObject o = new JsonObject();
				o.addProperty("id", Db.i(t, "id"));
				o.addProperty("title", Db.s(t, "title"));
				o.addProperty("cover", Db.s(t, "cover"));
				o.addProperty("intro", Db.s(t, "intro"));
				o.addProperty("groupid", Db.s(t, "groupid"));
				o.addProperty("jinyan", t.has("jinyan") && t.get("jinyan").getAsBoolean());
				o.addProperty("isNewMessage", Db.i(m, "relation") <= 2
						&& !db.where(TeamRoutes.TEAM_APPLY, "tid", Db.i(t, "id")).isEmpty() ? 1 : 0);
				o.add("dataList", members(db, t, ""));
				list.add(o);
			}
			JsonObject data = Reply.with("dataList", list);
			data.addProperty("totalCount", list.size());
			return Reply.ok(data);
		}
		JsonObject t = db.byId(Db.TEAM, r.needInt("tid"));
		JsonObject mine = t == null ? null : TeamRoutes.member(db, Db.i(t, "id"), uid);
		if (mine == null) {
			throw new Fail("您不是该团成员");
		}
		if (n.equals("member_team_chat_s")) {
			return Reply.list(members(db, t, uid));
		}
		if (Db.i(mine, "relation") > 2) {
			throw new Fail("只有团长和管理员可以禁言");
		}
		t.addProperty("jinyan", n.equals("team_add_gag"));
		return Reply.okMsg(n.equals("team_add_gag") ? "已开启禁言" : "已取消禁言");
	}

	/** The team's members as ChatMember rows (relation 1 leader / 2 admin / 3 ordinary), but the user except. */
	private static JsonArray members(Db db, JsonObject t, String except) {
		JsonArray list = new JsonArray();
		for (JsonObject m : db.where(Db.TEAM_MEMBER, "tid", Db.i(t, "id"))) {
			JsonObject u = db.user(Db.s(m, "uid"));
			if (u == null || Db.s(u, "uid").equals(except)) {
				continue;
			}
			JsonObject o = SquareRoutes.zanUser(u);
			o.addProperty("uid", Db.s(u, "uid"));
			o.addProperty("hxid", Db.s(u, "hxid").toLowerCase());
			o.addProperty("memo", Db.s(m, "memo"));
			o.addProperty("relation", Db.i(m, "relation"));
			list.add(o);
		}
		return list;
	}
}
