package cn.evnerex.com.midan;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubserver.Db;
import stubserver.Req;
import stubserver.StubServer;

/**
 * For tests of the players: starts the stand-in server (stubserver.StubServer) with three videos of the anchor
 * (user 1) that have a play address, as the broadcasting side would leave them: 1 "录播甲", an ended live whose
 * recording is on the video cloud; 2 "网页乙", an ended one whose address is a web page; 3 "直播丙", a live on
 * air whose stream does not answer, with user 3 as its admin.
 */
public class WatchFixture {
	public static void main(String[] args) throws Exception {
		StubServer.start();
		Db db = StubServer.db();
		synchronized (db) {
			db.files.put("/vod/demo.mp4", new Req.Upload("demo.mp4", "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}));
			video(db, "录播甲", "ended", "http://openapi.youku.com/vod/demo.mp4");
			video(db, "网页乙", "ended", "http://sns.example/m/video_info/view.htm?id=2");
			video(db, "直播丙", "live", "http://live.example/live/1/1/hls.m3u8").getAsJsonArray("admins").add(3);
		}
		System.out.println("stub server listening on 127.0.0.1:80, :443, :8080 (with videos)");
		Thread.currentThread().join();
	}

	static JsonObject video(Db db, String title, String status, String url) {
		JsonObject v = new JsonObject();
		v.addProperty("uid", 1);
		v.addProperty("title", title);
		v.addProperty("intro", title + "的简介");
		v.addProperty("label", "");
		v.addProperty("cover", "http://img.example/cover/" + title + ".png");
		v.add("images", new JsonArray());
		v.addProperty("categoryId", 1);
		v.addProperty("pub", true);
		v.addProperty("pwd", "");
		v.addProperty("num", 100);
		v.addProperty("beginTime", db.now());
		v.addProperty("pubDate", db.now());
		v.addProperty("status", status);
		v.addProperty("url", url);
		v.addProperty("upFeature", status.equals("ended") ? 1 : 0);
		v.add("admins", new JsonArray());
		v.addProperty("lookNum", 0);
		v.addProperty("shareNum", 0);
		v.add("marks", new JsonArray());
		return db.insert("video", v);
	}
}
