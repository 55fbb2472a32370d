package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.MessageDigest;

/**
 * Stand-in for the video cloud that the app's uploader (com.belnelia...clouduploader) sends to, and for the
 * app server's call that links an uploaded video to a post:
 * <ul>
 * <li>{@code /router/rest.json} (openapi.youku.com), action youku.api.vod.upload.video: checks the signed
 *     opensysparams {action, timestamp, client_id, version, sign} against the app's client secret, registers
 *     the video (title, md5, file_size, file_formate) and answers
 *     {"e":{"code":0,"desc":""},"data":{fid, vid, token, upload_url, file_uploaded}}; failures carry a code
 *     below 0 and a desc.</li>
 * <li>{@code /vcloud_uploader/post.json} (the upload_url): multipart sign (= token), id (= fid), fmd5 and the
 *     file part "file"; keeps the file when its MD5 and size match what was registered, and serves it at
 *     {@code http://openapi.youku.com/vod/<vid>.<format>} (GET /vod/...).</li>
 * <li>{@code /cgi-bin/square_video} (app server): uid, id (the post), vid: puts the uploaded video's URL in the
 *     post's video column. The app sends the same call for a square post and for a team topic, so the post is
 *     the user's square post or topic with that id that has no video yet (the later published if both).</li>
 * </ul>
 * Table cloud_video: id, vid, fid, token, title, md5, file_size, format, uploaded (boolean), url (play URL once
 * uploaded). The uploaded bytes are in Db.files under /vod/&lt;vid&gt;.&lt;format&gt;; GET /livevideo/... serves a
 * stopped live's recording from Db.files the same way (BroadcastRoutes' stop_live puts it there).
 */
public class VideoCloudRoutes implements Route {
	static final String CLOUD_VIDEO = "cloud_video";
	/** the app's client id and secret at the cloud (its placeholders) */
	static final String CLIENT_ID = "CLOUD_CLIENT_ID_PLACEHOLDER";
	static final String CLIENT_SECRET = "CLOUD_CLIENT_SECRET_PLACEHOLDER";
	static final String HOST = "openapi.youku.com";

	/** the router's other actions (LibraryRoutes: app authorization) */
	private Route other;

	public static void register(StubServer s) {
		VideoCloudRoutes r = new VideoCloudRoutes();
		r.other = s.route("/router/rest.json");
		s.path("/router/rest.json", r);
		s.path("/vcloud_uploader/post.json", r);
		s.prefix("/vod/", r);
		s.prefix("/livevideo/", r);
		s.cgi("square_video", r);
	}

	public Reply handle(Req r) throws Exception {
		if (r.path.startsWith("/cgi-bin/")) {
			return link(r);
		} else if (r.path.startsWith("/vod/") || r.path.startsWith("/livevideo/")) {
			Req.Upload f = r.db.files.get(r.path);
			return f == null ? Reply.notFound() : Reply.bytes(f.bytes, "video/" + r.path.substring(r.path.lastIndexOf('.') + 1));
		} else if (r.path.equals("/router/rest.json")) {
			return create(r);
		}
		return upload(r);
	}

	private Reply create(Req r) throws Exception {
		JsonObject sys;
		try {
			sys = JsonParser.parseString(r.get("opensysparams")).getAsJsonObject();
		} catch (RuntimeException e) {
			return LibraryRoutes.cloud(-101, "missing opensysparams", null);
		}
		if (!"youku.api.vod.upload.video".equals(Db.s(sys, "action"))) {
			return other.handle(r);
		}
		if (!CLIENT_ID.equals(Db.s(sys, "client_id"))) {
			return LibraryRoutes.cloud(-110, "invalid client_id", null);
		}
		if (!LibraryRoutes.sign(r, sys, CLIENT_SECRET).equals(Db.s(sys, "sign"))) {
			return LibraryRoutes.cloud(-107, "invalid sign", null);
		}
		for (String k : new String[] {"title", "md5", "file_size", "file_formate"}) {
			if (r.get(k).isEmpty()) {
				return LibraryRoutes.cloud(-103, "missing " + k, null);
			}
		}
		JsonObject v = new JsonObject();
		v.addProperty("title", r.get("title"));
		v.addProperty("md5", r.get("md5"));
		v.addProperty("file_size", Long.parseLong(r.get("file_size")));
		v.addProperty("format", r.get("file_formate"));
		v.addProperty("uploaded", false);
		r.db.insert(CLOUD_VIDEO, v);
		int id = Db.i(v, "id");
		v.addProperty("vid", "XV" + (1000 + id));
		v.addProperty("fid", "F" + (5000 + id));
		v.addProperty("token", md5((id + ":" + r.get("md5") + ":" + System.nanoTime()).getBytes("UTF-8")));

		JsonObject data = new JsonObject();
		data.addProperty("fid", Db.s(v, "fid"));
		data.addProperty("vid", Db.s(v, "vid"));
		data.addProperty("token", Db.s(v, "token"));
		data.addProperty("upload_url", "https://" + HOST + "/vcloud_uploader/post.json");
		data.addProperty("file_uploaded", false);
		return LibraryRoutes.cloud(0, "", data);
	}

	private Reply upload(Req r) throws Exception {
		JsonObject v = r.db.first(CLOUD_VIDEO, "fid", r.get("id"));
		if (v == null || !Db.s(v, "token").equals(r.get("sign"))) {
			return LibraryRoutes.cloud(-201, "invalid upload token", null);
		}
		Req.Upload f = r.files.get("file");
		if (f == null || f.bytes.length != v.get("file_size").getAsLong()) {
			return LibraryRoutes.cloud(-202, "file size mismatch", null);
		}
		String md5 = md5(f.bytes);
		if (!md5.equals(Db.s(v, "md5")) || !md5.equals(r.get("fmd5"))) {
			return LibraryRoutes.cloud(-203, "file md5 mismatch", null);
		}
		String path = "/vod/" + Db.s(v, "vid") + "." + Db.s(v, "format");
		r.db.files.put(path, f);
		v.addProperty("uploaded", true);
		v.addProperty("url", "http://" + HOST + path);
		JsonObject data = new JsonObject();
		data.addProperty("vid", Db.s(v, "vid"));
		data.addProperty("fid", Db.s(v, "fid"));
		return LibraryRoutes.cloud(0, "", data);
	}

	private Reply link(Req r) throws Fail {
		JsonObject user = r.user();
		JsonObject v = r.db.first(CLOUD_VIDEO, "vid", r.need("vid"));
		if (v == null || !v.get("uploaded").getAsBoolean()) {
			throw new Fail("视频不存在");
		}
		int id = r.needInt("id");
		JsonObject post = null;
		for (String table : new String[] {Db.SQUARE, Db.TOPIC}) {
			JsonObject p = r.db.byId(table, id);
			if (p != null && Db.i(p, "uid") == Db.i(user, "uid") && Db.s(p, "video").isEmpty()
					&& (post == null || Db.s(p, "pubDate").compareTo(Db.s(post, "pubDate")) > 0)) {
				post = p;
			}
		}
		if (post == null) {
			throw new Fail("该广场已删除");
		}
		post.addProperty("video", Db.s(v, "url"));
		return Reply.okMsg("视频已关联");
	}

	static String md5(byte[] bytes) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
