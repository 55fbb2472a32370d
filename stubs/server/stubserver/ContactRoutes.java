package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the app server's contact calls and the team calls around invitations: the brand classes (level),
 * the contacts (member_contacts), the tutor teams one may invite into (my_tutor_group) or move members into
 * (member_tutor_group_list, team_member_transfer), and the team dialogs' calls (team_add_kanban, team_valid).
 *
 * A user's contacts are all other users (the brand's member directory); relation 1 marks one who shares a team
 * with the user, 0 one who does not. A contact's id is the user's uid (there is no contact table).
 * A tutor team is a team created by a star tutor.
 *
 * Tables (besides those of Db and TeamRoutes):
 * <ul>
 * <li>team_kanban: id, tid, uid (who posted it), content, pubDate</li>
 * <li>team: pwd (the team's password, read by team_valid; no screen sets one, so a team without it never
 *     validates)</li>
 * </ul>
 */
public class ContactRoutes implements Route {
	static final String TEAM_KANBAN = "team_kanban";
	static final String[] NAMES = {"level", "member_contacts", "my_tutor_group", "member_tutor_group_list",
			"team_member_transfer", "team_add_kanban", "team_valid"};
	/** the class parameter of member_contacts for brand 1, 2, 3 */
	static final String[] CLASS_KEYS = {"xmjibie", "fjsjibie", "mwjibie"};

	public static void register(StubServer s) {
		ContactRoutes r = new ContactRoutes();
		for (String n : NAMES) {
			s.cgi(n, r);
		}
	}

	public Reply handle(Req r) throws Fail {
		String n = r.name;
		Db db = r.db;
		if (n.equals("level")) {
			JsonArray list = new JsonArray();
			for (JsonObject l : db.where(Db.LEVEL, "type", r.needInt("type"))) {
				list.add(l.deepCopy());
			}
			return Reply.list(list);
		} else if (n.equals("member_contacts")) {
			return contacts(r);
		} else if (n.equals("my_tutor_group") || n.equals("member_tutor_group_list")) {
			String uid = Db.s(r.user(), "uid");
			JsonArray list = new JsonArray();
			for (JsonObject t : n.equals("my_tutor_group") ? managed(db, uid) : tutorTeams(db, uid)) {
				list.add(TeamRoutes.group(db, t, uid));
			}
			return Reply.list(list);
		} else if (n.equals("team_member_transfer")) {
			return transfer(r);
		} else if (n.equals("team_add_kanban")) {
			JsonObject u = r.user();
			JsonObject t = db.byId(Db.TEAM, r.needInt("tid"));
			if (t == null || TeamRoutes.member(db, Db.i(t, "id"), Db.s(u, "uid")) == null) {
				throw new Fail("您不是该团成员");
			}
			JsonObject k = new JsonObject();
			k.addProperty("tid", Db.i(t, "id"));
			k.addProperty("uid", Db.i(u, "uid"));
			k.addProperty("content", r.need("content"));
			k.addProperty("pubDate", db.now());
			db.insert(TEAM_KANBAN, k);
			return Reply.okMsg("发布成功");
		} else {
			// team_valid
			JsonObject t = db.byId(Db.TEAM, r.needInt("tid"));
			if (t == null) {
				throw new Fail("该团不存在或已解散");
			}
			JsonObject data = new JsonObject();
			data.addProperty("result", !Db.s(t, "pwd").isEmpty() && Db.s(t, "pwd").equals(r.get("pwd")));
			return Reply.ok(data);
		}
	}

	/** fansList: other users, by nickname (type 1) or by brand and class (type 3), paged when pageNumber is sent. */
	private Reply contacts(Req r) throws Fail {
		Db db = r.db;
		String uid = Db.s(r.user(), "uid");
		int type = r.getInt("type", 0);
		String pic = null;
		int brand = 0;
		if (type == 3) {
			brand = r.needInt("brand");
			if (brand < 1 || brand > 3) {
				throw new Fail("参数brand错误");
			}
			String flag = r.get(CLASS_KEYS[brand - 1]).trim();
			if (!flag.isEmpty()) {
				JsonObject level = null;
				for (JsonObject l : db.where(Db.LEVEL, "type", brand)) {
					level = Db.s(l, "flag").equals(flag) ? l : level;
				}
				pic = level == null ? "" : Db.s(level, "pic");
			}
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject u : db.table(Db.USER)) {
			if (Db.s(u, "uid").equals(uid) || type == 1 && !Db.s(u, "nickname").contains(r.get("nicheng").trim())
					|| type == 3 && !hasLevel(db, u, brand, pic)) {
				continue;
			}
			found.add(u);
		}
		JsonArray list = new JsonArray();
		for (JsonObject u : r.page(found, found.size())) {
			JsonObject o = SquareRoutes.zanUser(u);
			o.addProperty("userid", Db.i(u, "uid"));
			o.addProperty("memo", "");
			o.addProperty("relation", shareATeam(db, uid, Db.s(u, "uid")) ? 1 : 0);
			list.add(o);
		}
		JsonObject data = Reply.with("fansList", list);
		data.addProperty("totalCount", found.size());
		return Reply.ok(data);
	}

	/** u has the badge pic, or (pic null) any badge of the brand. */
	private static boolean hasLevel(Db db, JsonObject u, int brand, String pic) {
		JsonArray badges = Db.arr(u, "levelList");
		if (pic != null) {
			return badges.contains(new JsonPrimitive(pic));
		}
		for (JsonObject l : db.where(Db.LEVEL, "type", brand)) {
			if (badges.contains(new JsonPrimitive(Db.s(l, "pic")))) {
				return true;
			}
		}
		return false;
	}

	private static boolean shareATeam(Db db, String a, String b) {
		for (JsonObject m : db.where(Db.TEAM_MEMBER, "uid", a)) {
			if (TeamRoutes.member(db, Db.i(m, "tid"), b) != null) {
				return true;
			}
		}
		return false;
	}

	private static boolean tutorTeam(Db db, JsonObject t) {
		return t != null && db.first(Db.STAR_TUTOR, "id", Db.s(t, "cuid")) != null;
	}

	/** The tutor teams that uid leads or administers. */
	static List<JsonObject> managed(Db db, String uid) {
		List<JsonObject> teams = new ArrayList<JsonObject>();
		for (JsonObject m : db.where(Db.TEAM_MEMBER, "uid", uid)) {
			JsonObject t = db.byId(Db.TEAM, Db.i(m, "tid"));
			if (Db.i(m, "relation") <= 2 && tutorTeam(db, t)) {
				teams.add(t);
			}
		}
		return teams;
	}

	/** Every team of the tutors whose teams uid leads or administers: where uid may move members to. */
	static List<JsonObject> tutorTeams(Db db, String uid) {
		Set<String> tutors = new LinkedHashSet<String>();
		for (JsonObject t : managed(db, uid)) {
			tutors.add(Db.s(t, "cuid"));
		}
		List<JsonObject> teams = new ArrayList<JsonObject>();
		for (String tutor : tutors) {
			teams.addAll(db.where(Db.TEAM, "cuid", tutor));
		}
		return teams;
	}

	/** Moves the members gids (team_member ids) of teams tuid manages into the tutor teams tids. */
	private Reply transfer(Req r) throws Fail {
		Db db = r.db;
		JsonObject me = r.user("tuid");
		List<JsonObject> targets = new ArrayList<JsonObject>();
		List<JsonObject> allowed = tutorTeams(db, Db.s(me, "uid"));
		for (String tid : r.need("tids").split(",")) {
			JsonObject t = db.byId(Db.TEAM, Integer.parseInt(tid.trim()));
			if (!allowed.contains(t)) {
				throw new Fail("只能转到您导师的团");
			}
			targets.add(t);
		}
		List<JsonObject> moved = new ArrayList<JsonObject>();
		for (String gid : r.need("gids").split(",")) {
			JsonObject m = db.byId(Db.TEAM_MEMBER, Integer.parseInt(gid.trim()));
			if (m == null) {
				throw new Fail("成员不存在");
			}
			JsonObject from = db.byId(Db.TEAM, Db.i(m, "tid"));
			if (!TeamRoutes.manages(db, from, me) || Db.i(m, "relation") == 1) {
				throw new Fail("只有团长和管理员可以转让成员，团长不能被转让");
			}
			moved.add(m);
		}
		for (JsonObject m : moved) {
			JsonObject from = db.byId(Db.TEAM, Db.i(m, "tid"));
			JsonObject u = db.user(Db.s(m, "uid"));
			boolean stays = false;
			for (JsonObject t : targets) {
				stays |= t == from;
				TeamRoutes.addMember(db, t, u, 3);
			}
			if (!stays) {
				db.remove(Db.TEAM_MEMBER, m);
				JsonObject g = db.imGroup(Db.s(from, "groupid"));
				if (g != null) {
					g.getAsJsonArray("members").remove(new JsonPrimitive(Db.s(u, "hxid").toLowerCase()));
				}
			}
		}
		return Reply.okMsg("转让成功");
	}
}
