package cn.evnerex.com.midan;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.Db;
import stubserver.StubServer;

/**
 * For tests of the screens that show teams: starts the stand-in server (stubserver.StubServer) with two teams in
 * its state, as the team screens would have made them. Team 1 "好物分享群" of user 1: members 1 (row 1, leader),
 * 2 (row 2, ordinary), 4 (row 3, ordinary), 3 (row 4, admin). Team 2 "护肤研习社" of star tutor 3 (row 5, leader).
 */
public class TeamFixture {
	public static void main(String[] args) throws Exception {
		StubServer.start();
		Db db = StubServer.db();
		synchronized (db) {
			team(db, 1, "好物分享群", new int[][] { { 1, 1 }, { 2, 3 }, { 4, 3 }, { 3, 2 } });
			team(db, 3, "护肤研习社", new int[][] { { 3, 1 } });
		}
		System.out.println("stub server listening on 127.0.0.1:80, :443, :8080 (with teams)");
		Thread.currentThread().join();
	}

	/** A team of user cuid with members {uid, relation}. */
	static void team(Db db, int cuid, String title, int[][] members) {
		JsonObject t = new JsonObject();
		t.addProperty("cuid", cuid);
		t.addProperty("title", title);
		t.addProperty("cover", "");
		t.addProperty("intro", title + "的小组介绍");
		List<String> hxids = new ArrayList<String>();
		for (int[] m : members) {
			hxids.add("md" + m[0]);
		}
		t.addProperty("groupid", db.createImGroup("md" + cuid, title, hxids));
		t.addProperty("pubDate", db.now());
		db.insert(Db.TEAM, t);
		for (int[] m : members) {
			JsonObject row = new JsonObject();
			row.addProperty("tid", t.get("id").getAsInt());
			row.addProperty("uid", m[0]);
			row.addProperty("relation", m[1]);
			row.addProperty("memo", "");
			db.insert(Db.TEAM_MEMBER, row);
		}
	}
}
