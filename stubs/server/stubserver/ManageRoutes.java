package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app server's batch member management of a team: removing members (team_member_del, gids =
 * comma list of team_member ids: the leader removes anyone but himself, an admin ordinary members), the tutor
 * teams a user leads or manages (my_tutor_group, member_tutor_group_list: teams whose creator is a star tutor), and
 * moving members to other such teams (team_member_transfer, gids = team_member ids, tids = target teams, tuid = who
 * moves them: they join each target as ordinary members and leave their team). The removed leave the team's IM
 * group. Uses the tables team, team_member and star_tutor (Db); adds none.
 */
public class ManageRoutes implements Route {
	static final String[] NAMES = {"team_member_del", "my_tutor_group", "member_tutor_group_list",
			"team_member_transfer"};

	public static void register(StubServer s) {
		ManageRoutes r = new ManageRoutes();
		for (String n : NAMES) {
			s.cgi(n, r);
		}
	}

	public Reply handle(Req r) throws Fail {
		String n = r.name;
		Db db = r.db;
		if (n.equals("my_tutor_group") || n.equals("member_tutor_group_list")) {
			String uid = Db.s(r.user(), "uid");
			JsonArray list = new JsonArray();
			for (JsonObject m : db.where(Db.TEAM_MEMBER, "uid", uid)) {
				JsonObject t = db.byId(Db.TEAM, Db.i(m, "tid"));
				if (t != null && Db.i(m, "relation") <= 2 && db.first(Db.STAR_TUTOR, "id", Db.s(t, "cuid")) != null) {
					list.add(TeamRoutes.group(db, t, uid));
				}
			}
			return Reply.list(list);
		}
		boolean del = n.equals("team_member_del");
		JsonObject me = r.user(del ? "uid" : "tuid");
		List<JsonObject> moved = new ArrayList<JsonObject>();
		for (String gid : r.need("gids").split(",")) {
			JsonObject m = db.byId(Db.TEAM_MEMBER, Integer.parseInt(gid.trim()));
			if (m == null || (del && Db.i(m, "tid") != r.needInt("tid"))) {
				throw new Fail("该用户不是小组成员");
			}
			JsonObject mine = TeamRoutes.member(db, Db.i(m, "tid"), Db.s(me, "uid"));
			if (mine == null || Db.i(mine, "relation") > 2 || Db.i(m, "relation") <= Db.i(mine, "relation")) {
				throw new Fail(del ? "没有权限移出该成员" : "没有权限转让该成员");
			}
			moved.add(m);
		}
		List<JsonObject> targets = new ArrayList<JsonObject>();
		if (!del) {
			for (String tid : r.need("tids").split(",")) {
				JsonObject t = db.byId(Db.TEAM, Integer.parseInt(tid.trim()));
				if (t == null || !TeamRoutes.manages(db, t, me)) {
					throw new Fail("只能转让到您管理的小组");
				}
				targets.add(t);
			}
		}
		for (JsonObject m : moved) {
			JsonObject u = db.user(Db.s(m, "uid"));
			boolean leaves = del;
			for (JsonObject t : targets) {
				if (Db.i(t, "id") != Db.i(m, "tid") && u != null) {
					TeamRoutes.addMember(db, t, u, 3);
					leaves = true;
				}
			}
			if (leaves) {
				db.remove(Db.TEAM_MEMBER, m);
				JsonObject team = db.byId(Db.TEAM, Db.i(m, "tid"));
				JsonObject g = team == null ? null : db.imGroup(Db.s(team, "groupid"));
				if (g != null && u != null) {
					g.getAsJsonArray("members").remove(new JsonPrimitive(Db.s(u, "hxid").toLowerCase()));
				}
			}
		}
		return Reply.okMsg(del ? "已移出小组" : "转让成功");
	}
}
