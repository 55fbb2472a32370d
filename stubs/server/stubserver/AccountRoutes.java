package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Stand-in for the app server's sign-in, profile and account calls: member_login (an unknown unionid signs
 * up a new normal user), profiles (member_index, personal_index, member_type), the signature, the anchor
 * account, the teams a user created (member_group_list), member notes in a team, reports and system_info.
 */
public class AccountRoutes implements Route {
	static final String[] NAMES = {"member_login", "member_index", "personal_index", "member_type",
			"member_update_sign", "anchor_pwd", "member_group_list", "member_memo_modify", "report", "topic_report",
			"team_report", "system_info"};

	public static void register(StubServer s) {
		AccountRoutes r = new AccountRoutes();
		for (String n : NAMES) {
			s.cgi(n, r);
		}
	}

	public Reply handle(Req r) throws Fail {
		String n = r.name;
		if (n.equals("member_login")) {
			return login(r);
		} else if (n.equals("member_index")) {
			return Reply.ok(info(r.user()));
		} else if (n.equals("personal_index")) {
			JsonObject u = r.db.user(r.need("uid"));
			if (u == null) {
				throw new Fail("用户不存在");
			}
			return Reply.ok(info(u));
		} else if (n.equals("member_type")) {
			JsonObject data = new JsonObject();
			data.addProperty("userType", Db.i(r.user(), "userType"));
			return Reply.ok(data);
		} else if (n.equals("member_update_sign")) {
			r.user().addProperty("sign", r.get("sign"));
			return Reply.okMsg("修改成功");
		} else if (n.equals("anchor_pwd")) {
			return anchorPwd(r);
		} else if (n.equals("member_group_list")) {
			return groups(r);
		} else if (n.equals("member_memo_modify")) {
			JsonObject member = null;
			for (JsonObject m : r.db.where(Db.TEAM_MEMBER, "tid", r.needInt("tid"))) {
				if (Db.s(m, "uid").equals(r.need("uid"))) {
					member = m;
				}
			}
			if (member == null) {
				throw new Fail("该用户不是小组成员");
			}
			member.addProperty("memo", r.get("memo"));
			return Reply.okMsg("修改成功");
		} else if (n.equals("system_info")) {
			return Reply.ok(r.db.system.deepCopy());
		} else {
			// report (vid), topic_report (tid), team_report (tid), each with its reason
			JsonObject row = new JsonObject();
			row.addProperty("kind", n);
			row.addProperty("uid", Db.i(r.user(), "uid"));
			row.addProperty("target", r.need(n.equals("report") ? "vid" : "tid"));
			row.addProperty("reason", r.need("reason"));
			row.addProperty("pubDate", r.db.now());
			r.db.insert(Db.REPORT, row);
			return Reply.okMsg("举报成功");
		}
	}

	private Reply login(Req r) throws Fail {
		String unionid = r.need("unionid");
		JsonObject u = r.db.first(Db.USER, "unionid", unionid);
		if (u == null) {
			u = new JsonObject();
			u.addProperty("unionid", unionid);
			u.addProperty("nickname", r.get("nickname"));
			u.addProperty("headimgurl", r.get("headimgurl"));
			u.addProperty("isLevelOne", 0);
			u.addProperty("userType", 1);
			u.addProperty("sign", "");
			u.add("levelList", new JsonArray());
			r.db.insert(Db.USER, u);
			u.addProperty("hxid", "md" + Db.i(u, "uid"));
		}
		JsonObject data = new JsonObject();
		data.addProperty("uid", Db.s(u, "uid"));
		data.addProperty("hxid", Db.s(u, "hxid"));
		data.addProperty("isLevelOne", Db.i(u, "isLevelOne"));
		data.addProperty("userType", Db.i(u, "userType"));
		return Reply.ok(data);
	}

	/** A user as the Info bean reads it. */
	static JsonObject info(JsonObject u) {
		JsonObject o = new JsonObject();
		o.addProperty("uid", Db.i(u, "uid"));
		person(o, u);
		o.addProperty("sign", Db.s(u, "sign"));
		o.addProperty("utype", Db.i(u, "userType"));
		return o;
	}

	/** A user's name, picture and badges in a row, as the app's beans read them (empty for no user). */
	static void person(JsonObject o, JsonObject u) {
		o.addProperty("uname", u == null ? "" : Db.s(u, "nickname"));
		o.addProperty("upic", u == null ? "" : Db.s(u, "headimgurl"));
		o.add("levelList", u == null ? new JsonArray() : Db.arr(u, "levelList"));
	}

	private Reply anchorPwd(Req r) throws Fail {
		JsonObject u = r.user();
		String acc = r.need("acc");
		String pwd = r.need("pwd");
		for (JsonObject other : r.db.where(Db.USER, "anchorAcc", acc)) {
			if (other != u) {
				throw new Fail("该账号已被使用");
			}
		}
		u.addProperty("anchorAcc", acc);
		u.addProperty("anchorPwd", pwd);
		return Reply.okMsg("保存成功");
	}

	/** The teams user uid created (the rows of TeamRoutes.group); guid is the viewer. */
	private Reply groups(Req r) throws Fail {
		JsonObject owner = r.db.user(r.need("uid"));
		if (owner == null) {
			throw new Fail("用户不存在");
		}
		JsonArray list = new JsonArray();
		for (JsonObject t : r.db.where(Db.TEAM, "cuid", Db.s(owner, "uid"))) {
			list.add(TeamRoutes.group(r.db, t, r.get("guid")));
		}
		return Reply.list(list);
	}
}
