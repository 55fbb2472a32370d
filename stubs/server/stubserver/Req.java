package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in backend (replaces the app's server): one request. Form parameters come from the query string,
 * from an application/x-www-form-urlencoded body (decoded as UTF-8) and from a multipart/form-data body
 * (text parts as UTF-8, file parts kept as bytes in {@link #files}).
 */
public class Req {
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final Charset ISO = Charset.forName("ISO-8859-1");
	private static final Pattern DISPOSITION_PARAM = Pattern.compile(";\\s*([\\w*-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))");

	/** An uploaded file part. */
	public static class Upload {
		public final String filename;
		public final String contentType;
		public final byte[] bytes;

		public Upload(String filename, String contentType, byte[] bytes) {
			this.filename = filename;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	public final String method;
	/** decoded path, e.g. /cgi-bin/square_index */
	public final String path;
	/** last path segment: the route name of /cgi-bin/<name> and /im/<op> */
	public final String name;
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	public final Map<String, Upload> files = new HashMap<String, Upload>();
	public final Db db;

	Req(String method, String path, Db db) {
		this.method = method;
		this.path = path;
		this.name = path.substring(path.lastIndexOf('/') + 1);
		this.db = db;
	}

	static Req read(HttpExchange ex, Db db) throws IOException {
		Req r = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), db);
		r.parseForm(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) {
			String boundary = null;
			Matcher m = DISPOSITION_PARAM.matcher(ct);
			while (m.find()) {
				if (m.group(1).equalsIgnoreCase("boundary")) {
					boundary = m.group(2) != null ? m.group(2) : m.group(3).trim();
				}
			}
			if (boundary != null) {
				r.parseMultipart(body, boundary);
			}
		} else if (body.length > 0) {
			r.parseForm(new String(body, UTF8));
		}
		return r;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private void parseForm(String form) throws UnsupportedEncodingException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	/** RFC 7578 body: --boundary CRLF headers CRLF CRLF content CRLF --boundary ... --boundary-- */
	private void parseMultipart(byte[] body, String boundary) {
		byte[] first = ("--" + boundary).getBytes(ISO);
		byte[] next = ("\r\n--" + boundary).getBytes(ISO);
		byte[] headEnd = "\r\n\r\n".getBytes(ISO);
		int pos = indexOf(body, first, 0);
		if (pos < 0) {
			return;
		}
		pos += first.length;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			if (body[pos] == '\r') {
				pos++;
			}
			if (pos < body.length && body[pos] == '\n') {
				pos++;
			}
			int hEnd = indexOf(body, headEnd, pos);
			if (hEnd < 0) {
				return;
			}
			String fieldName = null, filename = null, type = null;
			for (String line : new String(body, pos, hEnd - pos, UTF8).split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String h = line.substring(0, colon).trim().toLowerCase();
				String v = line.substring(colon + 1).trim();
				if (h.equals("content-disposition")) {
					Matcher m = DISPOSITION_PARAM.matcher(v);
					while (m.find()) {
						String pv = m.group(2) != null ? m.group(2) : m.group(3).trim();
						if (m.group(1).equalsIgnoreCase("name")) {
							fieldName = pv;
						} else if (m.group(1).equalsIgnoreCase("filename")) {
							filename = pv;
						}
					}
				} else if (h.equals("content-type")) {
					type = v;
				}
			}
			int start = hEnd + headEnd.length;
			int end = indexOf(body, next, start);
			if (end < 0) {
				return;
			}
			byte[] content = Arrays.copyOfRange(body, start, end);
			if (fieldName != null) {
				if (filename != null) {
					files.put(fieldName, new Upload(filename, type, content));
				} else {
					params.put(fieldName, new String(content, UTF8));
				}
			}
			pos = end + next.length;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The parameter, or "" when absent. */
	public String get(String key) {
		String v = params.get(key);
		return v == null ? "" : v;
	}

	/** A required parameter: absent or empty answers ret 0. */
	public String need(String key) throws Fail {
		String v = get(key).trim();
		if (v.isEmpty()) {
			throw new Fail("缺少参数" + key);
		}
		return v;
	}

	/** A required integer parameter. */
	public int needInt(String key) throws Fail {
		String v = need(key);
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new Fail("参数" + key + "错误");
		}
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(get(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The rows of the page that pageNumber (from 1, default 1) and pageSize (default defaultSize) ask for. */
	public <T> List<T> page(List<T> rows, int defaultSize) {
		int size = Math.max(1, getInt("pageSize", defaultSize));
		int from = Math.min(rows.size(), (Math.max(1, getInt("pageNumber", 1)) - 1) * size);
		return rows.subList(from, Math.min(rows.size(), from + size));
	}

	/** The signed-in user named by parameter {@code key}; a missing or unknown uid is a session problem (ret 99). */
	public JsonObject user(String key) throws Fail {
		JsonObject u = db.user(get(key).trim());
		if (u == null) {
			throw new Fail(99, "请先登录");
		}
		return u;
	}

	public JsonObject user() throws Fail {
		return user("uid");
	}
}
