package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app server's team member management seen from a profile card: a star tutor's teams
 * (star_tutor_group_list), admins (team_add_manager / team_del_manager) and removing members (team_member_del,
 * gids = comma list of team_member ids; the removed leave the team's IM group too).
 * Uses the tables team and team_member (relation 1 leader / 2 admin / 3 ordinary, see Db); adds none.
 */
public class MemberRoutes implements Route {
	static final String[] NAMES = {"star_tutor_group_list", "team_add_manager", "team_del_manager",
			"team_member_del"};

	public static void register(StubServer s) {
		MemberRoutes r = new MemberRoutes();
		for (String n : NAMES) {
			s.cgi(n, r);
		}
	}

	public Reply handle(Req r) throws Fail {
		String n = r.name;
		if (n.equals("star_tutor_group_list")) {
			JsonObject tutor = r.db.user(r.need("id"));
			if (tutor == null || r.db.byId(Db.STAR_TUTOR, Db.i(tutor, "uid")) == null) {
				throw new Fail("该导师不存在");
			}
			JsonArray list = new JsonArray();
			for (JsonObject t : r.db.where(Db.TEAM, "cuid", Db.s(tutor, "uid"))) {
				JsonObject o = new JsonObject();
				o.addProperty("id", Db.i(t, "id"));
				o.addProperty("tid", Db.i(t, "id"));
				o.addProperty("cuid", Db.i(tutor, "uid"));
				o.addProperty("title", Db.s(t, "title"));
				o.addProperty("cover", Db.s(t, "cover"));
				o.addProperty("content", Db.s(t, "intro"));
				AccountRoutes.person(o, tutor);
				list.add(o);
			}
			return Reply.list(list);
		} else if (n.equals("team_add_manager")) {
			JsonObject m = member(r.db, r.needInt("tid"), r.need("uid"));
			if (Db.i(m, "relation") != 3) {
				throw new Fail(Db.i(m, "relation") == 1 ? "群主不能设为管理员" : "该成员已是管理员");
			}
			m.addProperty("relation", 2);
			return Reply.okMsg("已设为管理员");
		} else if (n.equals("team_del_manager")) {
			JsonObject m = member(r.db, r.needInt("tid"), r.need("uid"));
			if (Db.i(m, "relation") != 2) {
				throw new Fail("该成员不是管理员");
			}
			m.addProperty("relation", 3);
			return Reply.okMsg("已取消管理员");
		} else {
			return delete(r);
		}
	}

	/** The membership of user uid in team tid. */
	static JsonObject member(Db db, int tid, String uid) throws Fail {
		for (JsonObject m : db.where(Db.TEAM_MEMBER, "tid", tid)) {
			if (Db.s(m, "uid").equals(uid)) {
				return m;
			}
		}
		throw new Fail("该用户不是小组成员");
	}

	/** The leader removes anyone but himself, an admin removes ordinary members. */
	private Reply delete(Req r) throws Fail {
		int tid = r.needInt("tid");
		JsonObject team = r.db.byId(Db.TEAM, tid);
		if (team == null) {
			throw new Fail("小组不存在");
		}
		int mine = Db.i(member(r.db, tid, Db.s(r.user(), "uid")), "relation");
		List<JsonObject> gone = new ArrayList<JsonObject>();
		for (String gid : r.need("gids").split(",")) {
			JsonObject m = r.db.byId(Db.TEAM_MEMBER, Integer.parseInt(gid.trim()));
			if (m == null || Db.i(m, "tid") != tid) {
				throw new Fail("该用户不是小组成员");
			}
			if (mine == 3 || Db.i(m, "relation") <= mine) {
				throw new Fail("没有权限移出该成员");
			}
			gone.add(m);
		}
		JsonObject g = r.db.imGroup(Db.s(team, "groupid"));
		for (JsonObject m : gone) {
			r.db.remove(Db.TEAM_MEMBER, m);
			JsonObject u = r.db.user(Db.s(m, "uid"));
			if (g != null && u != null) {
				g.getAsJsonArray("members").remove(new JsonPrimitive(Db.s(u, "hxid").toLowerCase()));
			}
		}
		return Reply.okMsg("已移出小组");
	}
}
