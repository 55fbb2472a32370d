package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in backend: replaces the app's server (which cannot be had), the sign-in service's OAuth endpoints,
 * the IM service and the live-segment receiver, all answered from the in-memory {@link Db}.
 * Listens on 127.0.0.1:80 (HTTP), 127.0.0.1:443 (HTTPS, certificate stubs/server.jks) and 127.0.0.1:8080
 * (raw TCP live segments, see {@link LiveRoutes}). Host names are ignored; requests are routed by path.
 * The files are found in the stubs directory: system property midan.stubs (the stubs directory, or the
 * directory holding it), else ./stubs.
 *
 * The certificate was made with:
 * keytool -genkeypair -keystore stubs/server.jks -storetype JKS -storepass midanstub -keypass midanstub
 *   -alias midan -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=localhost, O=MiDan stub"
 *   -ext "SAN=dns:localhost,ip:127.0.0.1,dns:api.example,dns:api.service.example,dns:service.example,
 *   dns:sns.example,dns:sns.app.example,dns:sns.app-server.example,dns:sns.live.example,
 *   dns:sns.service.example,dns:sns.shout.example,dns:sns.videohost.example,dns:live.example,
 *   dns:live.videohost.example,dns:vod.live.example,dns:im.example,dns:img.example,
 *   dns:api.weixin.qq.com,dns:openapi.youku.com"
 *   (the SAN list on one line, without spaces)
 */
public class StubServer {
	static final String STORE_PASSWORD = "midanstub";
	/** the app's constant tic: upper-case hex MD5 of its placeholder secret */
	static final String TIC = md5Upper("TIC_SECRET_PLACEHOLDER");

	private static StubServer current;

	private final Db db;
	private final Map<String, Route> cgi = new HashMap<String, Route>();
	private final Map<String, Route> paths = new HashMap<String, Route>();
	private final Map<String, Route> prefixes = new LinkedHashMap<String, Route>();
	private final Map<String, Route> suffixes = new LinkedHashMap<String, Route>();
	private HttpServer http;
	private HttpsServer https;
	private LiveRoutes.Receiver liveReceiver;
	private ExecutorService executor;

	private StubServer(Db db) {
		this.db = db;
	}

	/** Loads the seed into a fresh Db, registers every *Routes class and binds the three ports. */
	public static StubServer start() throws Exception {
		File dir = stubsDir();
		StubServer s = new StubServer(Db.load(new File(dir, "seed.json")));
		s.registerAll();
		try {
			s.bind(new File(dir, "server.jks"));
		} catch (Exception e) {
			s.stop();
			throw e;
		}
		current = s;
		return s;
	}

	/** The state of the running server (for tests). */
	public static Db db() {
		return current == null ? null : current.db;
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
		if (liveReceiver != null) {
			liveReceiver.close();
		}
		if (executor != null) {
			executor.shutdownNow();
		}
		if (current == this) {
			current = null;
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server listening on 127.0.0.1:80, :443, :8080");
		Thread.currentThread().join();
	}

	/** /cgi-bin/<name> (tic checked) */
	public void cgi(String name, Route r) {
		cgi.put(name, r);
	}

	/** an exact path, e.g. /sns/userinfo */
	public void path(String path, Route r) {
		paths.put(path, r);
	}

	/** the route registered for an exact path, or null */
	public Route route(String path) {
		return paths.get(path);
	}

	/** every path starting with prefix, e.g. /live/ */
	public void prefix(String prefix, Route r) {
		prefixes.put(prefix, r);
	}

	/** every path ending with suffix, e.g. .png */
	public void suffix(String suffix, Route r) {
		suffixes.put(suffix, r);
	}

	static File stubsDir() {
		String p = System.getProperty("midan.stubs");
		File dir = new File(p == null ? "stubs" : p);
		if (!new File(dir, "seed.json").exists() && new File(dir, "stubs/seed.json").exists()) {
			dir = new File(dir, "stubs");
		}
		return dir;
	}

	/** Calls the static register(StubServer) of every class named *Routes in this package. */
	private void registerAll() throws Exception {
		List<String> names = new ArrayList<String>();
		URL self = StubServer.class.getResource("StubServer.class");
		if ("jar".equals(self.getProtocol())) {
			JarFile jar = ((JarURLConnection) self.openConnection()).getJarFile();
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
				String n = e.nextElement().getName();
				if (n.startsWith("stubserver/") && n.lastIndexOf('/') == 10) {
					names.add(n.substring(11));
				}
			}
		} else {
			String[] list = new File(self.toURI()).getParentFile().list();
			Collections.addAll(names, list);
		}
		Collections.sort(names);
		for (String n : names) {
			if (n.endsWith("Routes.class") && n.indexOf('$') < 0) {
				Class<?> c = Class.forName("stubserver." + n.substring(0, n.length() - 6), true,
						StubServer.class.getClassLoader());
				c.getMethod("register", StubServer.class).invoke(null, this);
			}
		}
	}

	private void bind(File keyStore) throws Exception {
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}
		});
		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange ex) {
				serve(ex);
			}
		};

		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(keyStore);
		try {
			ks.load(in, STORE_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", handler);
		http.setExecutor(executor);
		http.start();
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		https.setExecutor(executor);
		https.start();
		liveReceiver = new LiveRoutes.Receiver(db, 8080, executor);
	}

	private void serve(HttpExchange ex) {
		Reply reply;
		try {
			reply = dispatch(Req.read(ex, db));
		} catch (Throwable t) {
			t.printStackTrace();
			reply = new Reply(500, "text/plain", String.valueOf(t).getBytes(Reply.UTF8));
		}
		try {
			ex.getResponseHeaders().set("Content-Type", reply.type);
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
			if (!head) {
				OutputStream out = ex.getResponseBody();
				out.write(reply.body);
				out.close();
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private Reply dispatch(Req req) throws Exception {
		String p = req.path;
		Route route = null;
		boolean isCgi = p.startsWith("/cgi-bin/");
		if (isCgi) {
			route = cgi.get(p.substring("/cgi-bin/".length()));
		}
		if (route == null) {
			route = paths.get(p);
		}
		for (Map.Entry<String, Route> e : prefixes.entrySet()) {
			if (route == null && p.startsWith(e.getKey())) {
				route = e.getValue();
			}
		}
		for (Map.Entry<String, Route> e : suffixes.entrySet()) {
			if (route == null && p.toLowerCase().endsWith(e.getKey())) {
				route = e.getValue();
			}
		}
		if (route == null) {
			System.err.println("stub server: no route for " + req.method + " " + p);
			return Reply.notFound();
		}
		if (isCgi && !TIC.equals(req.get("tic"))) {
			return Reply.fail(0, "tic错误");
		}
		synchronized (db) {
			try {
				return route.handle(req);
			} catch (Fail f) {
				return Reply.fail(f.ret, f.getMessage());
			}
		}
	}

	static String md5Upper(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
