package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in backend (replaces the app's server's database): all state in memory, started from stubs/seed.json.
 * Tables are lists of JsonObject rows; each row's key is "id" (users: "uid"), numbered by a per-table counter.
 * Every route runs while holding this object's lock (see StubServer), so routes need no locking of their own.
 *
 * Tables (columns):
 * <ul>
 * <li>user: uid, unionid, nickname, headimgurl, hxid, isLevelOne (1 agent / 0 normal), userType (2 anchor), sign,
 *     levelList [badge image URL], anchorAcc, anchorPwd</li>
 * <li>wechat (sign-in service accounts): openid, nickname, headimgurl, unionid</li>
 * <li>ad: id, title, pic, link. video_type: id, name. level (brand classes): id, name, type (1-3), flag, pic.
 *     star_tutor: id (= the tutor's uid)</li>
 * <li>square: id, uid, content, images [url], video (url or ""), pubDate</li>
 * <li>square_zan: id, bid (square id), uid (liker), pubDate, read (the post author has seen it)</li>
 * <li>topic (group space post): id, tid (team id), uid, content, images, video, pubDate</li>
 * <li>team: id, cuid (creator uid), title, cover, intro, groupid (IM group), pubDate.
 *     team_member: id, tid, uid, relation (1 leader / 2 admin / 3 ordinary), memo</li>
 * <li>report: id, kind (report / topic_report / team_report), uid, target, reason, pubDate</li>
 * <li>im_group: groupId, name, owner, members [hxid]. im_message: seq, msgId, from, to, chatType, type, text,
 *     attrs {}, time</li>
 * </ul>
 */
public class Db {
	public static final String USER = "user", WECHAT = "wechat", AD = "ad", VIDEO_TYPE = "video_type",
			LEVEL = "level", STAR_TUTOR = "star_tutor", SQUARE = "square", SQUARE_ZAN = "square_zan",
			TOPIC = "topic", TEAM = "team", TEAM_MEMBER = "team_member", REPORT = "report",
			IM_GROUP = "im_group", IM_MESSAGE = "im_message";

	private final Map<String, List<JsonObject>> tables = new HashMap<String, List<JsonObject>>();
	private final Map<String, Integer> lastIds = new HashMap<String, Integer>();

	/** seed "system": version, andriodUrl */
	public JsonObject system = new JsonObject();
	/** uploaded files by URL path (e.g. /upload/3.jpg) */
	public final Map<String, Req.Upload> files = new HashMap<String, Req.Upload>();
	/** live segments: "clientId/streamName" -> fileName -> bytes (the latest few, and hls.m3u8) */
	public final Map<String, LinkedHashMap<String, byte[]>> live = new HashMap<String, LinkedHashMap<String, byte[]>>();
	/** a stream's segments, in order, since its anchor's live started (the recording): "clientId/streamName" -> bytes */
	public final Map<String, ByteArrayOutputStream> recorded = new HashMap<String, ByteArrayOutputStream>();
	/** sign-in service access tokens -> openid */
	public final Map<String, String> wechatTokens = new HashMap<String, String>();
	/** last IM message seq and IM group number */
	long imSeq = 0;
	long imGroupNo = 100000000L;

	/** Loads the seed file: {"table": [rows], ..., "system": {...}}; keys starting with "_" are notes. */
	public static Db load(File seed) throws IOException {
		Db db = new Db();
		Reader in = new InputStreamReader(new FileInputStream(seed), "UTF-8");
		try {
			JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : root.entrySet()) {
				if (e.getKey().startsWith("_")) {
					continue;
				} else if (e.getKey().equals("system")) {
					db.system = e.getValue().getAsJsonObject();
				} else {
					String key = e.getKey().equals(USER) ? "uid" : "id";
					int max = 0;
					for (JsonElement row : e.getValue().getAsJsonArray()) {
						JsonObject o = row.getAsJsonObject();
						db.table(e.getKey()).add(o);
						if (o.has(key)) {
							max = Math.max(max, o.get(key).getAsInt());
						}
					}
					db.lastIds.put(e.getKey(), max);
				}
			}
		} finally {
			in.close();
		}
		return db;
	}

	/** The rows of a table (created empty on first use). */
	public List<JsonObject> table(String name) {
		List<JsonObject> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<JsonObject>();
			tables.put(name, t);
		}
		return t;
	}

	public int nextId(String table) {
		Integer last = lastIds.get(table);
		int id = (last == null ? 0 : last) + 1;
		lastIds.put(table, id);
		return id;
	}

	/** Adds a row, numbering it in "id" (users: "uid"). */
	public JsonObject insert(String table, JsonObject row) {
		row.addProperty(table.equals(USER) ? "uid" : "id", nextId(table));
		table(table).add(row);
		return row;
	}

	public void remove(String table, JsonObject row) {
		table(table).remove(row);
	}

	/** Rows whose column equals value (compared as text, so 3 matches "3"). */
	public List<JsonObject> where(String table, String column, Object value) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		String v = String.valueOf(value);
		for (JsonObject o : table(table)) {
			if (o.has(column) && !o.get(column).isJsonNull() && o.get(column).isJsonPrimitive()
					&& o.get(column).getAsString().equals(v)) {
				out.add(o);
			}
		}
		return out;
	}

	public JsonObject first(String table, String column, Object value) {
		List<JsonObject> l = where(table, column, value);
		return l.isEmpty() ? null : l.get(0);
	}

	public JsonObject byId(String table, int id) {
		return first(table, table.equals(USER) ? "uid" : "id", id);
	}

	/** The user with this uid (text), or null. */
	public JsonObject user(String uid) {
		if (uid == null || uid.isEmpty()) {
			return null;
		}
		return first(USER, "uid", uid);
	}

	public JsonObject user(int uid) {
		return byId(USER, uid);
	}

	/** The time as the app shows it. */
	public String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/** Creates an IM group (owner is a member too) and answers its id; teams call this when they are created. */
	public String createImGroup(String owner, String name, Collection<String> members) {
		JsonObject g = new JsonObject();
		String groupId = String.valueOf(++imGroupNo);
		g.addProperty("groupId", groupId);
		g.addProperty("name", name);
		g.addProperty("owner", owner.toLowerCase());
		JsonArray m = new JsonArray();
		m.add(owner.toLowerCase());
		for (String s : members) {
			String id = s.trim().toLowerCase();
			if (!id.isEmpty() && !m.contains(new JsonPrimitive(id))) {
				m.add(id);
			}
		}
		g.add("members", m);
		table(IM_GROUP).add(g);
		return groupId;
	}

	public JsonObject imGroup(String groupId) {
		return first(IM_GROUP, "groupId", groupId);
	}

	/** Rows newest first (highest id first). */
	public static List<JsonObject> newestFirst(List<JsonObject> rows) {
		List<JsonObject> l = new ArrayList<JsonObject>(rows);
		Collections.sort(l, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return i(b, "id") - i(a, "id");
			}
		});
		return l;
	}

	/** Text of a column ("" when absent or null). */
	public static String s(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	/** Integer of a column (0 when absent). */
	public static int i(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
	}

	/** A JSON array column as a copy (empty when absent). */
	public static JsonArray arr(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonArray() ? o.get(key).getAsJsonArray().deepCopy() : new JsonArray();
	}
}
