package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app server's calls around broadcasting: the end of a live with its recording's address
 * (stop_live), applying to be an anchor (anchor_apply) and the workers one may make admins of a live
 * (worker_list). While a live is on air, video_info gives its playlist (see {@link #playlist}).
 *
 * Tables (videos are VideoRoutes' video table: stop_live sets its url to the recording and upFeature to 1, and
 * the segments the receiver got since the live started are served at that url's path, see LiveRoutes):
 * <ul>
 * <li>anchor_apply: id, uid, name, sex ("1" / "2"), address, idCard, intro, cardPic, cardPic2 (URLs),
 *     images [URL], pubDate. Applying makes the user's userType 3 (under review).</li>
 * </ul>
 * The workers are all users (the brand's member directory, as for member_contacts; the call names no user).
 */
public class BroadcastRoutes implements Route {
	static final String APPLY = "anchor_apply";
	static final String[] NAMES = {"stop_live", "anchor_apply", "worker_list"};

	public static void register(StubServer s) {
		BroadcastRoutes r = new BroadcastRoutes();
		for (String n : NAMES) {
			s.cgi(n, r);
		}
	}

	/**
	 * The playlist of a live: the anchor's encoder pushes its segments to the receiver (LiveRoutes) as
	 * clientId and streamName both the anchor's uid.
	 */
	static String playlist(JsonObject video) {
		return "http://live.example/live/" + stream(video) + "/hls.m3u8";
	}

	/** The receiver's key of a live's stream, "clientId/streamName". */
	static String stream(JsonObject video) {
		String uid = Db.s(video, "uid");
		return uid + "/" + uid;
	}

	public Reply handle(Req r) throws Fail {
		String n = r.name;
		Db db = r.db;
		if (n.equals("stop_live")) {
			JsonObject v = VideoRoutes.video(r, "vid");
			v.addProperty("url", r.need("url"));
			v.addProperty("upFeature", 1);
			ByteArrayOutputStream recording = db.recorded.remove(stream(v));
			if (recording != null) {
				db.files.put(URI.create(r.need("url")).getPath(),
						new Req.Upload(Db.i(v, "id") + ".mp4", "video/mp4", recording.toByteArray()));
			}
			return Reply.okMsg("");
		} else if (n.equals("anchor_apply")) {
			JsonObject u = r.user();
			if (Db.i(u, "userType") == 2 || Db.i(u, "userType") == 3) {
				throw new Fail(Db.i(u, "userType") == 2 ? "您已经是主播了" : "主播审核中");
			}
			JsonObject a = new JsonObject();
			a.addProperty("uid", Db.i(u, "uid"));
			for (String k : new String[] {"name", "sex", "address", "idCard", "intro", "cardPic", "cardPic2"}) {
				a.addProperty(k, r.need(k));
			}
			JsonArray images = new JsonArray();
			for (String url : r.get("image").split(",")) {
				if (!url.trim().isEmpty()) {
					images.add(new JsonPrimitive(url.trim()));
				}
			}
			a.add("images", images);
			a.addProperty("pubDate", db.now());
			db.insert(APPLY, a);
			u.addProperty("userType", 3);
			return Reply.okMsg("申请已提交，请等待审核");
		}
		// worker_list: by nickname, paged when pageNumber is sent
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject u : db.table(Db.USER)) {
			if (Db.s(u, "nickname").contains(r.get("nicheng").trim())) {
				found.add(u);
			}
		}
		JsonArray list = new JsonArray();
		for (JsonObject u : r.page(found, found.size())) {
			list.add(WatchRoutes.member(u));
		}
		JsonObject data = Reply.with("dataList", list);
		data.addProperty("totalCount", found.size());
		return Reply.ok(data);
	}
}
