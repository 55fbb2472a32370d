package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app server's team notice calls: publish (team_notice_add, the leader or an admin; the publisher
 * counts as signed), one notice (team_notice_info), its members not signed yet (team_unsign_member) and signing it
 * (team_sign_in, members only, once). Uses TeamRoutes' tables team_notice (id, tid, cuid, content, pubDate) and
 * team_notice_sign (id, nid, uid, pubDate); adds none. Only the team's current members count as signed or not.
 */
public class NoticeRoutes implements Route {
	static final String[] NAMES = {"team_notice_add", "team_notice_info", "team_unsign_member", "team_sign_in"};

	public static void register(StubServer s) {
		NoticeRoutes r = new NoticeRoutes();
		for (String n : NAMES) {
			s.cgi(n, r);
		}
	}

	public Reply handle(Req r) throws Fail {
		String n = r.name;
		Db db = r.db;
		if (n.equals("team_notice_add")) {
			JsonObject u = r.user();
			JsonObject t = db.byId(Db.TEAM, r.needInt("tid"));
			if (t == null) {
				throw new Fail("该团不存在或已解散");
			}
			if (!TeamRoutes.manages(db, t, u)) {
				throw new Fail("只有团长和管理员可以发布公告");
			}
			if (r.get("content").trim().isEmpty()) {
				throw new Fail("公告内容不能为空");
			}
			JsonObject nt = new JsonObject();
			nt.addProperty("tid", Db.i(t, "id"));
			nt.addProperty("cuid", Db.s(u, "uid"));
			nt.addProperty("content", r.get("content"));
			nt.addProperty("pubDate", db.now());
			db.insert(TeamRoutes.TEAM_NOTICE, nt);
			sign(db, nt, u);
			return Reply.okMsg("公告发布成功");
		}
		JsonObject nt = db.byId(TeamRoutes.TEAM_NOTICE, r.needInt("id"));
		if (nt == null) {
			throw new Fail("该公告不存在");
		}
		if (n.equals("team_unsign_member")) {
			JsonArray list = new JsonArray();
			for (JsonObject u : unsigned(db, nt)) {
				JsonObject o = SquareRoutes.zanUser(u);
				o.remove("id");
				o.addProperty("uid", Db.i(u, "uid"));
				list.add(o);
			}
			return Reply.list(list);
		}
		JsonObject u = r.user();
		boolean signed = !unsigned(db, nt).contains(u);
		if (n.equals("team_sign_in")) {
			if (TeamRoutes.member(db, Db.i(nt, "tid"), Db.s(u, "uid")) == null) {
				throw new Fail("您不是该团成员");
			}
			if (signed) {
				throw new Fail("您已签到");
			}
			sign(db, nt, u);
			return Reply.okMsg("签到成功");
		}
		// team_notice_info: NoticeDetail (isSigned 1 signed by the viewer)
		JsonObject publisher = db.user(Db.s(nt, "cuid"));
		int memberNum = db.where(Db.TEAM_MEMBER, "tid", Db.i(nt, "tid")).size();
		JsonObject o = new JsonObject();
		o.addProperty("id", Db.i(nt, "id"));
		o.addProperty("sign", 1);
		o.addProperty("cuid", Db.s(nt, "cuid"));
		AccountRoutes.person(o, publisher);
		o.addProperty("content", Db.s(nt, "content"));
		o.addProperty("pubDate", Db.s(nt, "pubDate"));
		o.addProperty("isSigned", signed ? 1 : 0);
		o.addProperty("unSignNum", unsigned(db, nt).size());
		o.addProperty("memberNum", memberNum);
		return Reply.ok(o);
	}

	private static void sign(Db db, JsonObject notice, JsonObject u) {
		JsonObject s = new JsonObject();
		s.addProperty("nid", Db.i(notice, "id"));
		s.addProperty("uid", Db.i(u, "uid"));
		s.addProperty("pubDate", db.now());
		db.insert(TeamRoutes.TEAM_NOTICE_SIGN, s);
	}

	/** The team's members (users) who have not signed the notice, in the order they joined. */
	static List<JsonObject> unsigned(Db db, JsonObject notice) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject m : db.where(Db.TEAM_MEMBER, "tid", Db.i(notice, "tid"))) {
			if (!signedBy(db, notice, Db.s(m, "uid"))) {
				JsonObject u = db.user(Db.s(m, "uid"));
				if (u != null) {
					list.add(u);
				}
			}
		}
		return list;
	}

	private static boolean signedBy(Db db, JsonObject notice, String uid) {
		for (JsonObject s : db.where(TeamRoutes.TEAM_NOTICE_SIGN, "nid", Db.i(notice, "id"))) {
			if (Db.s(s, "uid").equals(uid)) {
				return true;
			}
		}
		return false;
	}
}
