package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the live-stream receiver that the encoder's SyncClient pushes to: raw TCP on 127.0.0.1:8080,
 * one connection per file, a header line "clientId,streamName,fileName[,startTime]\n" and then the file's
 * bytes until the connection closes. The latest files of each stream (and its hls.m3u8) are kept in memory
 * and served over HTTP at /live/<clientId>/<streamName>/<fileName>; all its segments since its live started are
 * kept too (Db.recorded), and stop_live makes them the recording at its URL's path (/livevideo/..., served by VideoCloudRoutes).
 */
public class LiveRoutes implements Route {
	/** segments kept per stream (the playlist names at most the last 6) */
	static final int KEEP = 10;

	public static void register(StubServer s) {
		s.prefix("/live/", new LiveRoutes());
	}

	public Reply handle(Req r) {
		String[] p = r.path.substring("/live/".length()).split("/");
		if (p.length != 3) {
			return Reply.notFound();
		}
		LinkedHashMap<String, byte[]> stream = r.db.live.get(p[0] + "/" + p[1]);
		if (stream == null) {
			return Reply.notFound();
		}
		byte[] data = stream.get(p[2]);
		if (data == null && p[2].endsWith(".ts")) {
			// the playlist names the pushed .mp4 segments as .ts
			data = stream.get(p[2].substring(0, p[2].length() - 3) + ".mp4");
		}
		if (data == null) {
			return Reply.notFound();
		}
		String type = p[2].endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
				: p[2].endsWith(".ts") ? "video/mp2t" : "video/mp4";
		return Reply.bytes(data, type);
	}

	/** The TCP receiver. */
	static class Receiver {
		private final ServerSocket socket;

		Receiver(final Db db, int port, final ExecutorService executor) throws IOException {
			socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
			Thread t = new Thread(new Runnable() {
				public void run() {
					while (!socket.isClosed()) {
						try {
							final Socket c = socket.accept();
							executor.execute(new Runnable() {
								public void run() {
									receive(db, c);
								}
							});
						} catch (Exception e) {
							// closed
						}
					}
				}
			}, "stub-live-accept");
			t.setDaemon(true);
			t.start();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		private static void receive(Db db, Socket c) {
			try {
				c.setSoTimeout(30000);
				InputStream in = c.getInputStream();
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1 && b != '\n') {
					line.write(b);
				}
				String[] head = new String(line.toByteArray(), "UTF-8").trim().split(",");
				byte[] data = Req.readAll(in);
				if (head.length < 3) {
					return;
				}
				synchronized (db) {
					String key = head[0] + "/" + head[1];
					LinkedHashMap<String, byte[]> stream = db.live.get(key);
					if (stream == null) {
						stream = new LinkedHashMap<String, byte[]>();
						db.live.put(key, stream);
					}
					stream.remove(head[2]);
					stream.put(head[2], data);
					if (!head[2].equals("hls.m3u8")) {
						if (!db.recorded.containsKey(key)) {
							db.recorded.put(key, new ByteArrayOutputStream());
						}
						db.recorded.get(key).write(data, 0, data.length);
					}
					int segments = stream.containsKey("hls.m3u8") ? stream.size() - 1 : stream.size();
					for (Iterator<String> it = stream.keySet().iterator(); segments > KEEP && it.hasNext(); ) {
						if (!it.next().equals("hls.m3u8")) {
							it.remove();
							segments--;
						}
					}
				}
			} catch (IOException e) {
				// a broken push is dropped
			} finally {
				try {
					c.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
}
