package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Stand-in for the app server's square (public feed) calls: ads, posts, likes and like messages, plus
 * topic_pub (a post in a team's space). Posts are in table square, likes in square_zan (a like of
 * someone else's post is also the author's unread like message until square_zan_read).
 */
public class SquareRoutes implements Route {
	static final String[] NAMES = {"square_index_ad", "square_ad_list", "square_index", "square_info", "square_zan",
			"square_zan_list", "message_zan_list", "square_zan_read", "member_square_list", "square_delete",
			"square_pub", "topic_pub", "is_tutor_manager"};

	public static void register(StubServer s) {
		SquareRoutes r = new SquareRoutes();
		for (String n : NAMES) {
			s.cgi(n, r);
		}
	}

	public Reply handle(Req r) throws Fail {
		String n = r.name;
		if (n.equals("square_index_ad") || n.equals("square_ad_list")) {
			JsonArray ads = new JsonArray();
			for (JsonObject ad : r.db.table(Db.AD)) {
				ads.add(ad.deepCopy());
			}
			return Reply.list(ads);
		} else if (n.equals("square_index")) {
			return index(r);
		} else if (n.equals("square_info")) {
			return info(r);
		} else if (n.equals("square_zan")) {
			return zan(r);
		} else if (n.equals("square_zan_list")) {
			return zanList(r);
		} else if (n.equals("message_zan_list")) {
			return messages(r);
		} else if (n.equals("square_zan_read")) {
			for (JsonObject z : r.db.where(Db.SQUARE_ZAN, "bid", r.needInt("id"))) {
				z.addProperty("read", true);
			}
			return Reply.ok(new JsonObject());
		} else if (n.equals("member_square_list")) {
			return memberList(r);
		} else if (n.equals("square_delete")) {
			return delete(r);
		} else if (n.equals("square_pub") || n.equals("topic_pub")) {
			return publish(r, n.equals("topic_pub"));
		} else {
			JsonObject data = new JsonObject();
			data.addProperty("result", isTutorManager(r.db, Db.s(r.user(), "uid")) ? 1 : 0);
			return Reply.ok(data);
		}
	}

	/** The viewer's uid ("" for a guest); a uid that names no user is a session problem. */
	private static String viewer(Req r, String key) throws Fail {
		return r.get(key).trim().isEmpty() ? "" : Db.s(r.user(key), "uid");
	}

	private static JsonObject post(Req r) throws Fail {
		JsonObject p = r.db.byId(Db.SQUARE, r.needInt("id"));
		if (p == null) {
			throw new Fail("该广场已删除");
		}
		return p;
	}

	/**
	 * A post as the list rows read it (Square): author, counts, isZan for the viewer, imageList always present,
	 * media 1 when it has a video. With detail (SquareDetail) media is the video URL or "", plus isCreate.
	 * zanTable holds the likes (columns bid, uid); a post type with no comments passes commentTable null.
	 */
	public static JsonObject item(Db db, JsonObject post, String zanTable, String commentTable, String viewer,
			boolean detail) {
		JsonObject author = db.user(Db.s(post, "uid"));
		JsonObject o = new JsonObject();
		o.addProperty("id", Db.i(post, "id"));
		o.addProperty("uid", Db.i(post, "uid"));
		AccountRoutes.person(o, author);
		o.addProperty("content", Db.s(post, "content"));
		o.addProperty("pubDate", Db.s(post, "pubDate"));
		o.add("imageList", Db.arr(post, "images"));
		List<JsonObject> zans = db.where(zanTable, "bid", Db.i(post, "id"));
		o.addProperty("zanNum", String.valueOf(zans.size()));
		o.addProperty("commentNum",
				String.valueOf(commentTable == null ? 0 : db.where(commentTable, "bid", Db.i(post, "id")).size()));
		int isZan = 0;
		for (JsonObject z : zans) {
			if (Db.s(z, "uid").equals(viewer)) {
				isZan = 1;
			}
		}
		o.addProperty("isZan", isZan);
		String video = Db.s(post, "video");
		if (detail) {
			o.addProperty("media", video);
			o.addProperty("isCreate", Db.s(post, "uid").equals(viewer) ? 1 : 0);
		} else {
			o.addProperty("media", video.isEmpty() ? 0 : 1);
		}
		return o;
	}

	private Reply index(Req r) throws Fail {
		String viewer = viewer(r, "uid");
		JsonArray list = new JsonArray();
		for (JsonObject p : r.page(Db.newestFirst(r.db.table(Db.SQUARE)), 10)) {
			list.add(item(r.db, p, Db.SQUARE_ZAN, null, viewer, false));
		}
		return Reply.list(list);
	}

	private Reply info(Req r) throws Fail {
		String viewer = viewer(r, "uid");
		return Reply.ok(item(r.db, post(r), Db.SQUARE_ZAN, null, viewer, true));
	}

	private Reply memberList(Req r) throws Fail {
		JsonObject owner = r.db.user(r.need("uid"));
		if (owner == null) {
			throw new Fail("用户不存在");
		}
		String viewer = viewer(r, "fuid");
		JsonArray list = new JsonArray();
		for (JsonObject p : Db.newestFirst(r.db.where(Db.SQUARE, "uid", Db.s(owner, "uid")))) {
			list.add(item(r.db, p, Db.SQUARE_ZAN, null, viewer, false));
		}
		return Reply.list(list);
	}

	private Reply zan(Req r) throws Fail {
		return like(r, Db.SQUARE_ZAN, post(r));
	}

	/** Type 1 likes post p (a row in table, keyed by bid), type 2 takes the like back: square posts and topics. */
	static Reply like(Req r, String table, JsonObject p) throws Fail {
		String uid = Db.s(r.user(), "uid");
		JsonObject mine = null;
		for (JsonObject z : r.db.where(table, "bid", Db.i(p, "id"))) {
			if (Db.s(z, "uid").equals(uid)) {
				mine = z;
			}
		}
		int type = r.needInt("type");
		if (type == 1) {
			if (mine != null) {
				throw new Fail("您已经赞过了");
			}
			JsonObject z = new JsonObject();
			z.addProperty("bid", Db.i(p, "id"));
			z.addProperty("uid", Integer.parseInt(uid));
			z.addProperty("pubDate", r.db.now());
			// one's own like is no message to oneself
			z.addProperty("read", Db.s(p, "uid").equals(uid));
			r.db.insert(table, z);
			return Reply.okMsg("点赞成功");
		} else if (type == 2) {
			if (mine == null) {
				throw new Fail("您还没有赞过");
			}
			r.db.remove(table, mine);
			return Reply.okMsg("已取消点赞");
		}
		throw new Fail("参数type错误");
	}

	/** Likers of a post: type 1 normal users (isLevelOne 0), type 2 agents (isLevelOne 1); newest first. */
	private Reply zanList(Req r) throws Fail {
		JsonObject p = post(r);
		int agent = r.needInt("type") == 2 ? 1 : 0;
		JsonArray list = new JsonArray();
		for (JsonObject z : Db.newestFirst(r.db.where(Db.SQUARE_ZAN, "bid", Db.i(p, "id")))) {
			JsonObject u = r.db.user(Db.s(z, "uid"));
			if (u != null && Db.i(u, "isLevelOne") == agent) {
				list.add(zanUser(u));
			}
		}
		return Reply.list(list);
	}

	/** A user as ZanUser rows read it. */
	public static JsonObject zanUser(JsonObject u) {
		JsonObject o = new JsonObject();
		o.addProperty("id", Db.i(u, "uid"));
		AccountRoutes.person(o, u);
		return o;
	}

	/** Unread likes of the user's posts by others, newest first (Zan rows). */
	private Reply messages(Req r) throws Fail {
		String uid = Db.s(r.user(), "uid");
		JsonArray list = new JsonArray();
		for (JsonObject z : Db.newestFirst(r.db.table(Db.SQUARE_ZAN))) {
			JsonObject p = r.db.byId(Db.SQUARE, Db.i(z, "bid"));
			if (p == null || !Db.s(p, "uid").equals(uid) || z.get("read").getAsBoolean()) {
				continue;
			}
			JsonObject liker = r.db.user(Db.s(z, "uid"));
			JsonObject o = new JsonObject();
			o.addProperty("id", Db.i(z, "id"));
			o.addProperty("bid", Db.i(p, "id"));
			o.addProperty("uid", Db.i(z, "uid"));
			o.addProperty("uname", liker == null ? "" : Db.s(liker, "nickname"));
			o.addProperty("upic", liker == null ? "" : Db.s(liker, "headimgurl"));
			o.addProperty("content", "");
			o.addProperty("pubDate", Db.s(z, "pubDate"));
			o.addProperty("pubcontent", Db.s(p, "content"));
			JsonArray images = Db.arr(p, "images");
			o.addProperty("cover", images.size() > 0 ? images.get(0).getAsString() : "");
			list.add(o);
		}
		return Reply.list(list);
	}

	private Reply delete(Req r) throws Fail {
		String uid = Db.s(r.user(), "uid");
		JsonObject p = post(r);
		if (!Db.s(p, "uid").equals(uid)) {
			throw new Fail("只能删除自己发布的广场");
		}
		r.db.remove(Db.SQUARE, p);
		for (JsonObject z : r.db.where(Db.SQUARE_ZAN, "bid", Db.i(p, "id"))) {
			r.db.remove(Db.SQUARE_ZAN, z);
		}
		return Reply.okMsg("删除成功");
	}

	/** square_pub (uid, content, image) or topic_pub (the same plus tid, into table topic). */
	private Reply publish(Req r, boolean topic) throws Fail {
		JsonObject user = r.user();
		String content = r.get("content");
		if (content.trim().isEmpty()) {
			throw new Fail("内容不能为空");
		}
		JsonObject row = new JsonObject();
		if (topic) {
			int tid = r.needInt("tid");
			if (r.db.byId(Db.TEAM, tid) == null) {
				throw new Fail("小组不存在");
			}
			row.addProperty("tid", tid);
		}
		row.addProperty("uid", Db.i(user, "uid"));
		row.addProperty("content", content);
		JsonArray images = new JsonArray();
		for (String url : r.get("image").split(",")) {
			if (!url.trim().isEmpty()) {
				images.add(url.trim());
			}
		}
		row.add("images", images);
		row.addProperty("video", "");
		row.addProperty("pubDate", r.db.now());
		r.db.insert(topic ? Db.TOPIC : Db.SQUARE, row);
		JsonObject data = new JsonObject();
		data.addProperty("id", Db.i(row, "id"));
		return Reply.ok(data, "发布成功");
	}

	/** A star tutor, or the leader or an admin of a team that a star tutor created, may invite. */
	static boolean isTutorManager(Db db, String uid) {
		if (db.first(Db.STAR_TUTOR, "id", uid) != null) {
			return true;
		}
		for (JsonObject m : db.where(Db.TEAM_MEMBER, "uid", uid)) {
			JsonObject team = db.byId(Db.TEAM, Db.i(m, "tid"));
			if (team != null && Db.i(m, "relation") <= 2 && db.first(Db.STAR_TUTOR, "id", Db.s(team, "cuid")) != null) {
				return true;
			}
		}
		return false;
	}
}
