package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the app server's live/video calls: categories, the live and forecast lists, a user's own
 * lists, details, private videos' passwords, deleting, publishing a forecast, a live's start and end,
 * and subscriptions to forecasts.
 *
 * Tables:
 * <ul>
 * <li>video: id, uid (the anchor), title, intro, label, cover (URL), images [URL], categoryId (video_type id,
 *     0 none), pub (boolean), pwd ("" when public), num (most subscribers), beginTime and pubDate
 *     ("yyyy-MM-dd HH:mm"), status ("forecast" published, "live" on air, "ended"; start_live_new puts a forecast or
 *     an ended live on air, its stream starting afresh), url (the recording, from
 *     stop_live, "" none; video_info gives the playlist while on air), upFeature (1 when a recording is up),
 *     admins [uid], lookNum, shareNum, marks [int 0-5].
 *     Rows as the app reads them: status 0 ended, 1 forecast or live; point and ulevel are the average mark
 *     of the video and of all the anchor's videos.</li>
 * <li>video_sub (subscriptions): id, vid, uid, pubDate</li>
 * <li>counted here, kept by the watching calls: video_zan (vid, uid), video_comment (vid, uid, ...),
 *     video_collection (vid, uid)</li>
 * </ul>
 * List filters: status (broad_cast_list "1" or absent: lives on air or ended, "under" on air, "end" ended;
 * member_broad_cast_list "1" forecasts, "3" lives on air or ended), categoryId, pub, time (beginTime within
 * week / week2 / month of now), orderBy (bf_ by lookNum, point_ by point; _desc / _asc; else newest first),
 * title, nicheng (the anchor's nickname), keyValue (either), upFeature; pages of pageSize (15).
 */
public class VideoRoutes implements Route {
	static final String VIDEO = "video", SUB = "video_sub";
	static final String[] NAMES = {"type_list", "broad_cast_list", "member_broad_cast_list", "fore_show_list",
			"video_index", "works", "video_info", "video_valid", "video_delete", "look_video_valid",
			"anchor_level_valid", "broad_cast_pub", "start_live_new", "stop_live_new", "sub_status", "sub",
			"sub_member_list"};

	public static void register(StubServer s) {
		VideoRoutes r = new VideoRoutes();
		for (String n : NAMES) {
			s.cgi(n, r);
		}
	}

	public Reply handle(Req r) throws Fail {
		String n = r.name;
		if (n.equals("type_list") || n.equals("works")) {
			JsonArray data = new JsonArray();
			if (n.equals("type_list")) {
				for (JsonObject t : r.db.table(Db.VIDEO_TYPE)) {
					data.add(t.deepCopy());
				}
			} else {
				for (JsonObject v : Db.newestFirst(r.db.where(VIDEO, "uid", r.need("uid")))) {
					if (!Db.s(v, "status").equals("forecast")) {
						data.add(item(r.db, v));
					}
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("ret", 1);
			o.addProperty("msg", "");
			o.add("data", data);
			return Reply.json(o);
		} else if (n.equals("broad_cast_list")) {
			String s = r.get("status");
			return list(r, all(r.db, s.equals("under") ? "live" : s.equals("end") ? "ended" : "live,ended", null),
					"dataList");
		} else if (n.equals("member_broad_cast_list")) {
			String uid = Db.s(r.user(), "uid");
			String s = r.get("status");
			return list(r, all(r.db, s.equals("1") ? "forecast" : s.equals("3") ? "live,ended" : "", uid), "dataList");
		} else if (n.equals("fore_show_list") || n.equals("video_index")) {
			return list(r, all(r.db, "forecast", null), n.equals("video_index") ? "dataList" : "videoList");
		} else if (n.equals("video_info")) {
			return Reply.ok(detail(r.db, video(r, "id")));
		} else if (n.equals("video_valid")) {
			JsonObject data = new JsonObject();
			data.addProperty("result", Db.s(video(r, "vid"), "pwd").equals(r.get("pwd")));
			return Reply.ok(data);
		} else if (n.equals("video_delete")) {
			JsonObject v = own(r, "id");
			r.db.remove(VIDEO, v);
			for (JsonObject s : r.db.where(SUB, "vid", Db.i(v, "id"))) {
				r.db.remove(SUB, s);
			}
			return Reply.okMsg("删除成功");
		} else if (n.equals("look_video_valid")) {
			r.user();
			String status = Db.s(video(r, "vid"), "status");
			if (!status.equals("live")) {
				throw new Fail(status.equals("ended") ? "直播已结束" : "直播还未开始");
			}
			return Reply.okMsg("");
		} else if (n.equals("anchor_level_valid")) {
			anchor(r);
			return Reply.okMsg("");
		} else if (n.equals("broad_cast_pub")) {
			return publish(r);
		} else if (n.equals("start_live_new") || n.equals("stop_live_new")) {
			JsonObject v = own(r, "vid");
			if (n.equals("stop_live_new") && Db.s(v, "status").equals("ended")) {
				throw new Fail("直播已结束");
			}
			if (n.equals("start_live_new")) {
				r.db.live.remove(BroadcastRoutes.stream(v));
				r.db.recorded.remove(BroadcastRoutes.stream(v));
			}
			v.addProperty("status", n.equals("start_live_new") ? "live" : "ended");
			return Reply.okMsg("");
		}
		return subs(r, n);
	}

	/** Videos whose status is one of statuses (comma list; "" any), of one anchor or (uid null) everyone's. */
	static List<JsonObject> all(Db db, String statuses, String uid) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject v : db.table(VIDEO)) {
			if ((statuses.isEmpty() || ("," + statuses + ",").contains("," + Db.s(v, "status") + ","))
					&& (uid == null || Db.s(v, "uid").equals(uid))) {
				out.add(v);
			}
		}
		return out;
	}

	static JsonObject video(Req r, String key) throws Fail {
		JsonObject v = r.db.byId(VIDEO, r.needInt(key));
		if (v == null) {
			throw new Fail("该视频已删除");
		}
		return v;
	}

	/** The video named by key, which must be the signed-in user's own. */
	private static JsonObject own(Req r, String key) throws Fail {
		String uid = Db.s(r.user(), "uid");
		JsonObject v = video(r, key);
		if (!Db.s(v, "uid").equals(uid)) {
			throw new Fail("只能操作自己的直播");
		}
		return v;
	}

	private static JsonObject anchor(Req r) throws Fail {
		JsonObject u = r.user();
		if (Db.i(u, "userType") != 2) {
			throw new Fail(Db.i(u, "userType") == 3 ? "主播审核中" : "您还不是主播");
		}
		return u;
	}

	private static long millis(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	private static double average(JsonArray marks) {
		double sum = 0;
		for (JsonElement m : marks) {
			sum += m.getAsInt();
		}
		return marks.size() == 0 ? 0 : sum / marks.size();
	}

	/** Filters, sorts and pages rows as the list screens ask; the page goes in data[key], with totalCount. */
	private Reply list(Req r, List<JsonObject> rows, String key) {
		final Db db = r.db;
		long days = r.get("time").equals("week") ? 7 : r.get("time").equals("week2") ? 14
				: r.get("time").equals("month") ? 30 : 0;
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject v : Db.newestFirst(rows)) {
			JsonObject u = db.user(Db.s(v, "uid"));
			String title = Db.s(v, "title"), nick = u == null ? "" : Db.s(u, "nickname");
			String kv = r.get("keyValue");
			if ((r.get("categoryId").isEmpty() || r.get("categoryId").equals(Db.s(v, "categoryId")))
					&& (r.get("pub").isEmpty() || r.get("pub").equals(Db.s(v, "pub")))
					&& (r.get("upFeature").isEmpty() || r.get("upFeature").equals(Db.s(v, "upFeature")))
					&& (days == 0 || Math.abs(System.currentTimeMillis() - millis(Db.s(v, "beginTime")))
							<= days * 86400000L)
					&& title.contains(r.get("title")) && nick.contains(r.get("nicheng"))
					&& (title.contains(kv) || nick.contains(kv))) {
				found.add(v);
			}
		}
		final String order = r.get("orderBy");
		if (order.startsWith("bf_") || order.startsWith("point_")) {
			final int sign = order.endsWith("_asc") ? 1 : -1;
			Collections.sort(found, new Comparator<JsonObject>() {
				public int compare(JsonObject a, JsonObject b) {
					return sign * Double.compare(order.startsWith("bf_") ? Db.i(a, "lookNum") : average(Db.arr(a, "marks")),
							order.startsWith("bf_") ? Db.i(b, "lookNum") : average(Db.arr(b, "marks")));
				}
			});
		}
		JsonArray out = new JsonArray();
		for (JsonObject v : r.page(found, 15)) {
			out.add(item(db, v));
		}
		JsonObject data = Reply.with(key, out);
		data.addProperty("totalCount", found.size());
		return Reply.ok(data);
	}

	/** "刚刚", "N分钟前", "N小时前" or "N天前" since a time. */
	static String ago(String time) {
		long m = (System.currentTimeMillis() - millis(time)) / 60000;
		return m < 1 ? "刚刚" : m < 60 ? m + "分钟前" : m < 1440 ? m / 60 + "小时前" : m / 1440 + "天前";
	}

	/** The anchor's fields of a row, and counts. */
	private static JsonObject base(Db db, JsonObject v) {
		JsonObject u = db.user(Db.s(v, "uid"));
		int id = Db.i(v, "id");
		JsonObject o = new JsonObject();
		o.addProperty("uid", Db.s(v, "uid"));
		AccountRoutes.person(o, u);
		for (String k : new String[] {"title", "intro", "cover", "beginTime"}) {
			o.addProperty(k, Db.s(v, k));
		}
		o.addProperty("ago", ago(Db.s(v, "pubDate")));
		o.addProperty("status", Db.s(v, "status").equals("ended") ? 0 : 1);
		o.addProperty("upFeature", Db.i(v, "upFeature"));
		o.addProperty("point", String.format(Locale.ROOT, "%.1f", average(Db.arr(v, "marks"))));
		o.addProperty("shareNum", Db.i(v, "shareNum"));
		o.addProperty("commentNum", db.where("video_comment", "vid", id).size());
		o.addProperty("zanNum", db.where("video_zan", "vid", id).size());
		return o;
	}

	/** A list row (DVideoInfo and VideoInfo). */
	static JsonObject item(Db db, JsonObject v) {
		JsonObject o = base(db, v);
		o.addProperty("id", Db.i(v, "id"));
		JsonArray marks = new JsonArray();
		for (JsonObject mine : db.where(VIDEO, "uid", Db.s(v, "uid"))) {
			marks.addAll(Db.arr(mine, "marks"));
		}
		o.addProperty("ulevel", average(marks));
		o.addProperty("label", Db.s(v, "label"));
		o.addProperty("pub", v.get("pub").getAsBoolean());
		o.addProperty("subNum", db.where(SUB, "vid", Db.i(v, "id")).size());
		o.addProperty("num", Db.i(v, "num"));
		o.add("imageList", Db.arr(v, "images"));
		return o;
	}

	/** video_info: a VideoDetail (type 1: a live; url its playlist while on air). */
	static JsonObject detail(Db db, JsonObject v) {
		JsonObject o = base(db, v);
		o.addProperty("vid", Db.i(v, "id"));
		o.addProperty("url", Db.s(v, "status").equals("live") ? BroadcastRoutes.playlist(v) : Db.s(v, "url"));
		o.addProperty("coverPic", Db.s(v, "cover"));
		o.addProperty("type", 1);
		o.addProperty("lookNum", Db.i(v, "lookNum"));
		o.addProperty("collNum", db.where("video_collection", "vid", Db.i(v, "id")).size());
		return o;
	}

	/** broad_cast_pub: an anchor publishes a forecast. */
	private Reply publish(Req r) throws Fail {
		JsonObject u = anchor(r);
		String title = r.need("title");
		boolean pub = !r.get("pub").equals("false");
		if (!pub && r.get("pwd").trim().isEmpty()) {
			throw new Fail("请输入密码");
		}
		if (millis(r.get("beginTime")) < 0) {
			throw new Fail("请选择开播时间");
		}
		JsonObject v = new JsonObject();
		v.addProperty("uid", Db.i(u, "uid"));
		v.addProperty("title", title);
		for (String k : new String[] {"intro", "label", "cover", "beginTime"}) {
			v.addProperty(k, r.get(k));
		}
		v.add("images", split(r.get("image"), false));
		v.addProperty("categoryId", r.getInt("categoryId", 0));
		v.addProperty("pub", pub);
		v.addProperty("pwd", pub ? "" : r.get("pwd").trim());
		v.addProperty("num", r.getInt("num", 0));
		v.addProperty("pubDate", r.db.now());
		v.addProperty("status", "forecast");
		v.addProperty("url", "");
		v.addProperty("upFeature", 0);
		v.add("admins", split(r.get("admins"), true));
		v.addProperty("lookNum", 0);
		v.addProperty("shareNum", 0);
		v.add("marks", new JsonArray());
		r.db.insert(VIDEO, v);
		LiveGroupRoutes.imGroup(r.db, v);
		JsonObject data = new JsonObject();
		data.addProperty("vid", String.valueOf(Db.i(v, "id")));
		return Reply.ok(data, "发布成功");
	}

	private static JsonArray split(String list, boolean numbers) {
		JsonArray a = new JsonArray();
		for (String s : list.split(",")) {
			if (!s.trim().isEmpty()) {
				a.add(numbers ? new JsonPrimitive(Integer.parseInt(s.trim())) : new JsonPrimitive(s.trim()));
			}
		}
		return a;
	}

	/** sub_status, sub (type 1 subscribe / 2 cancel) and sub_member_list. */
	private Reply subs(Req r, String n) throws Fail {
		JsonObject v = video(r, "vid");
		List<JsonObject> all = r.db.where(SUB, "vid", Db.i(v, "id"));
		if (n.equals("sub_member_list")) {
			JsonArray members = new JsonArray();
			for (JsonObject s : r.page(all, 15)) {
				members.add(WatchRoutes.member(r.db.user(Db.s(s, "uid"))));
			}
			JsonObject data = Reply.with("memberList", members);
			data.addProperty("totalCount", all.size());
			return Reply.ok(data);
		}
		String uid = Db.s(r.user(), "uid");
		JsonObject mine = null;
		for (JsonObject s : all) {
			if (Db.s(s, "uid").equals(uid)) {
				mine = s;
			}
		}
		if (n.equals("sub_status")) {
			JsonObject data = new JsonObject();
			data.addProperty("status", mine != null);
			return Reply.ok(data);
		}
		if (r.get("type").equals("2")) {
			if (mine == null) {
				throw new Fail("您还没有订阅");
			}
			r.db.remove(SUB, mine);
			return Reply.okMsg("已取消订阅");
		}
		if (mine != null) {
			throw new Fail("您已经订阅过了");
		}
		if (all.size() >= Db.i(v, "num")) {
			throw new Fail("订阅已满");
		}
		JsonObject s = new JsonObject();
		s.addProperty("vid", Db.i(v, "id"));
		s.addProperty("uid", Integer.parseInt(uid));
		s.addProperty("pubDate", r.db.now());
		r.db.insert(SUB, s);
		return Reply.okMsg("订阅成功");
	}
}
