package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app server's live group management (ZbQunFragment): the members of a live's group and
 * approving an application to it; it also keeps the live group's chat group on the IM service.
 *
 * Tables:
 * <ul>
 * <li>live_group (the live's group, as WatchRoutes keeps it): id, vid, uid, reason, status ("apply" waiting,
 *     "member"), pubDate. livegroup_agree turns an application into "member".</li>
 * <li>im_group (Db's IM groups): one a live, groupId = the video id, name its title, owner the anchor's hxid,
 *     members the hxids of the anchor, its admins and the approved members. Made when the live is published.</li>
 * </ul>
 */
public class LiveGroupRoutes implements Route {
	static final String GROUP = "live_group";

	public static void register(StubServer s) {
		LiveGroupRoutes r = new LiveGroupRoutes();
		s.cgi("livegroup_member_list", r);
		s.cgi("livegroup_agree", r);
	}

	public Reply handle(Req r) throws Fail {
		Db db = r.db;
		JsonObject v = VideoRoutes.video(r, "vid");
		if (r.name.equals("livegroup_member_list")) {
			List<JsonObject> members = new ArrayList<JsonObject>();
			for (JsonObject g : db.where(GROUP, "vid", Db.i(v, "id"))) {
				if (Db.s(g, "status").equals("member")) {
					members.add(g);
				}
			}
			return WatchRoutes.members(r, members);
		}
		JsonObject u = r.user();
		if (!Db.s(v, "uid").equals(Db.s(u, "uid")) && !Db.arr(v, "admins").contains(new JsonPrimitive(Db.i(u, "uid")))) {
			throw new Fail("只有主播和管理员可以操作");
		}
		JsonObject applicant = r.user("userId");
		JsonObject apply = null;
		for (JsonObject g : db.where(GROUP, "vid", Db.i(v, "id"))) {
			if (Db.s(g, "uid").equals(Db.s(applicant, "uid")) && Db.s(g, "status").equals("apply")) {
				apply = g;
			}
		}
		if (apply == null) {
			throw new Fail("该申请不存在");
		}
		apply.addProperty("status", "member");
		imGroup(db, v).getAsJsonArray("members").add(Db.s(applicant, "hxid").toLowerCase());
		return Reply.okMsg("已通过");
	}

	/** The live's IM group (groupId = the video id), made with the anchor and the admins when missing. */
	static JsonObject imGroup(Db db, JsonObject v) {
		String groupId = Db.s(v, "id");
		JsonObject g = db.imGroup(groupId);
		if (g == null) {
			g = new JsonObject();
			g.addProperty("groupId", groupId);
			g.addProperty("name", Db.s(v, "title"));
			g.addProperty("owner", Db.s(db.user(Db.s(v, "uid")), "hxid").toLowerCase());
			JsonArray members = new JsonArray();
			members.add(Db.s(g, "owner"));
			JsonArray admins = Db.arr(v, "admins");
			for (int i = 0; i < admins.size(); i++) {
				members.add(Db.s(db.user(admins.get(i).getAsInt()), "hxid").toLowerCase());
			}
			g.add("members", members);
			db.table(Db.IM_GROUP).add(g);
		}
		return g;
	}
}
