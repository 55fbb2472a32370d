package stubserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app server's image upload and its image host: {@code /cgi-bin/upload_pic} keeps the
 * multipart part "file" and answers its URL (http://img.example/upload/N.jpg); a GET of any path ending
 * .png/.jpg/.jpeg serves an uploaded file, or else a small placeholder PNG whose colour follows the path,
 * so that every seeded avatar, badge and ad picture loads.
 */
public class ImageRoutes implements Route {
	static final int SIZE = 96;

	public static void register(StubServer s) {
		ImageRoutes r = new ImageRoutes();
		s.cgi("upload_pic", r);
		s.suffix(".png", r);
		s.suffix(".jpg", r);
		s.suffix(".jpeg", r);
	}

	public Reply handle(Req r) throws Exception {
		if (r.path.startsWith("/cgi-bin/")) {
			return upload(r);
		}
		Req.Upload f = r.db.files.get(r.path);
		if (f != null) {
			return Reply.bytes(f.bytes, typeOf(f));
		}
		return Reply.bytes(placeholder(r.path), "image/png");
	}

	private Reply upload(Req r) throws Fail {
		Req.Upload f = r.files.get("file");
		if (f == null || f.bytes.length == 0) {
			throw new Fail("请选择图片");
		}
		String name = f.filename == null ? "" : f.filename.toLowerCase();
		String ext = name.endsWith(".png") ? ".png" : name.endsWith(".jpeg") ? ".jpeg" : ".jpg";
		String path = "/upload/" + r.db.nextId("upload") + ext;
		r.db.files.put(path, f);
		JsonObject data = new JsonObject();
		data.addProperty("url", "http://img.example" + path);
		return Reply.ok(data);
	}

	/** By the bytes: the app declares image/jpeg for PNG bytes it re-saved. */
	private static String typeOf(Req.Upload f) {
		byte[] b = f.bytes;
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return "image/png";
		}
		if (b.length > 1 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
			return "image/jpeg";
		}
		return f.contentType == null ? "application/octet-stream" : f.contentType;
	}

	/** A SIZE x SIZE RGB PNG: a colour from the path's hash with a lighter disc in the middle. */
	static byte[] placeholder(String path) throws IOException {
		int h = path.hashCode();
		int r = 64 + ((h >> 16) & 0x7f), g = 64 + ((h >> 8) & 0x7f), b = 64 + (h & 0x7f);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		int c = SIZE / 2, rad = SIZE / 3;
		for (int y = 0; y < SIZE; y++) {
			z.write(0); // filter: none
			for (int x = 0; x < SIZE; x++) {
				boolean in = (x - c) * (x - c) + (y - c) * (y - c) <= rad * rad;
				z.write(in ? (r + 255) / 2 : r);
				z.write(in ? (g + 255) / 2 : g);
				z.write(in ? (b + 255) / 2 : b);
			}
		}
		z.close();

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream ih = new DataOutputStream(ihdr);
		ih.writeInt(SIZE);
		ih.writeInt(SIZE);
		ih.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter method, no interlace
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
