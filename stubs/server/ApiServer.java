// Stand-in for the app's own backend servers (share-api.*, api.service.example, the upload/media
// hosts, the version/plugin/payment-verify hosts), which cannot be had. It replaces them on this
// machine: the hosts file (stubs/hosts) maps their names to 127.0.0.1, and this server answers on
// ports 443 (HTTPS, tls/server.p12) and 80 (HTTP) from an in-memory state that starts from
// data.json beside it. Plain Java 17 (JDK HttpServer) + Gson, no Android classes.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One dispatcher for every host. JSON API paths (the same on share-api.service.example,
 * share-api.example, api.service.example...) answer {code, message, data} as request/bean/Result
 * parses it; a few hosts (files, version, plugins, payment) answer their own formats, the im-*
 * hosts those of the messaging part (ImServer).
 */
public class ApiServer {
	public static final int CODE_OK = 200;
	/** request/ResultCode.CODE_TOKEN_INFO_IS_INVALID: the token expired, the app refreshes it */
	public static final int CODE_TOKEN_EXPIRED = 205;
	/** request/ResultCode.CODE_TOKEN_INVAILD: the token is unknown, the app logs out */
	public static final int CODE_TOKEN_INVALID = 216;

	public interface Handler {
		/** a JsonObject (the data of a JSON API answer, or a whole JSON body on web routes), or a Raw */
		Object handle(Req r) throws Exception;
	}

	public static class ApiError extends RuntimeException {
		final int code;

		public ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** an answer with its own status, type and bytes */
	public static class Raw {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new HashMap<>();

		public Raw(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Raw header(String k, String v) {
			headers.put(k, v);
			return this;
		}
	}

	/** paths that answer without a valid session check (they make or end sessions) */
	private static final Set<String> OPEN = new HashSet<>(Arrays.asList("/common/login.php", "/common/register.php",
			"/common/send_code.php", "/common/reset.php", "/common/token.php", "/common/wx_reg.php", "/common/logout.php"));

	private static ApiServer instance;

	public final Store store;
	final Views views;
	final File dir;
	private final Map<String, Handler> api = new HashMap<>();
	/** {host, path prefix, HttpHandler} */
	private final List<Object[]> routes = new ArrayList<>();
	private HttpServer http, https;

	private ApiServer(File dir) throws Exception {
		this.dir = dir;
		store = new Store(new File(dir, "data.json"));
		views = new Views(store);
		AccountApi.register(this);
		ContentApi.register(this);
		SocialApi.register(this);
		MeetingApi.register(this);
		TradeApi.register(this);
		SquareApi.register(this);
		FileApi.register(this);
		new ImServer().register(this);
	}

	// ---- starting ----

	public static void main(String[] args) throws Exception {
		if (args.length > 0) System.setProperty("server.dir", args[0]);
		start();
	}

	/** Starts the server once per JVM (idempotent). */
	public static synchronized void start() throws Exception {
		if (instance != null) return;
		ApiServer s = new ApiServer(findDir());
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		((HttpsServer) s.https).setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(s.dir, "tls/server.p12"))));
		for (HttpServer h : new HttpServer[] {s.http, s.https}) {
			h.createContext("/", s::serve);
			h.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "api-server");
				t.setDaemon(true);
				return t;
			}));
			h.start();
		}
		instance = s;
		System.out.println("ApiServer: serving https on 127.0.0.1:443 and http on 127.0.0.1:80 (data " + s.dir + ")");
	}

	/** start() for tests: no checked exception */
	public static void ensureStarted() {
		try {
			start();
		} catch (Exception e) {
			throw new IllegalStateException("ApiServer could not start", e);
		}
	}

	/** Frees the ports (a test that is done with the server); the next start() begins from data.json again. */
	public static synchronized void stop() {
		if (instance != null) {
			instance.http.stop(0);
			instance.https.stop(0);
			instance = null;
		}
	}

	/** the running instance of this JVM */
	public static ApiServer get() {
		return instance;
	}

	static File findDir() {
		List<File> tries = new ArrayList<>();
		if (System.getProperty("server.dir") != null) tries.add(new File(System.getProperty("server.dir")));
		String hosts = System.getProperty("jdk.net.hosts.file");
		if (hosts != null) tries.add(new File(new File(hosts).getAbsoluteFile().getParentFile(), "server"));
		tries.add(new File("stubs/server"));
		try {
			File f = new File(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (; f != null; f = f.getParentFile()) tries.add(new File(f, "stubs/server"));
		} catch (Exception ignored) {
		}
		for (File f : tries) if (new File(f, "data.json").isFile()) return f.getAbsoluteFile();
		throw new IllegalStateException("stubs/server/data.json not found (set -Dserver.dir)");
	}

	static SSLContext sslContext(File p12) throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---- registering ----

	/** a JSON API path, answered on every host */
	void api(String path, Handler h) {
		api.put(path, h);
	}

	/** a path prefix of one host answered in its own format by h; the longest prefix wins */
	void web(String host, String prefix, Handler h) {
		routes.add(new Object[] {host, prefix, (HttpHandler) ex -> {
			try {
				Req r = new Req(ex);
				Object out;
				synchronized (store) {
					out = run(h, r);
				}
				reply(ex, out);
			} catch (java.io.IOException e) {
				throw e;
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
		}});
	}

	// ---- serving ----

	private void serve(HttpExchange ex) {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getRawPath();
			Object[] best = null;
			for (Object[] r : routes)
				if (r[0].equals(host) && path.startsWith((String) r[1]) && (best == null || ((String) r[1]).length() > ((String) best[1]).length()))
					best = r;
			if (best != null) {
				((HttpHandler) best[2]).handle(ex);
				return;
			}
			Handler h = api.get(path);
			if (h == null) {
				reply(ex, new Raw(404, "text/plain; charset=utf-8", ("no such page: " + path).getBytes(StandardCharsets.UTF_8)));
				return;
			}
			Req r = new Req(ex);
			reply(ex, envelope(r, h));
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				reply(ex, new Raw(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** runs a JSON API handler: session check, then {code, message, data} */
	private Object envelope(Req r, Handler h) throws Exception {
		JsonObject out = new JsonObject();
		synchronized (store) {
			String token = r.s("access_token");
			if (!token.isEmpty()) {
				JsonObject sess = store.sessions.get(token);
				boolean open = OPEN.contains(r.path);
				if (sess == null && !open) return error(CODE_TOKEN_INVALID, "登录信息无效，请重新登录");
				if (sess != null && Store.num(sess, "expire") < Store.now() && !open) return error(CODE_TOKEN_EXPIRED, "access_token已过期");
				if (sess != null) r.me = store.user(Store.s(sess, "user_id"));
			}
			Object data = run(h, r);
			if (data instanceof Raw) return data;
			JsonObject d = (JsonObject) data;
			if (!d.has("result")) d.addProperty("result", "1");
			if (!d.has("message")) d.addProperty("message", "");
			out.addProperty("code", CODE_OK);
			out.addProperty("message", "success");
			out.add("data", d);
		}
		return json(out);
	}

	private Object run(Handler h, Req r) throws Exception {
		try {
			return h.handle(r);
		} catch (ApiError e) {
			return error(e.code, e.getMessage());
		}
	}

	private static Raw error(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("message", message);
		return json(o);
	}

	static Raw json(JsonElement o) {
		return new Raw(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, Object answer) throws Exception {
		Raw raw = answer instanceof Raw ? (Raw) answer : json((JsonElement) answer);
		ex.getResponseHeaders().set("Content-Type", raw.type);
		for (Map.Entry<String, String> e : raw.headers.entrySet()) ex.getResponseHeaders().set(e.getKey(), e.getValue());
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(raw.status, head || raw.body.length == 0 ? -1 : raw.body.length);
		if (!head && raw.body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(raw.body);
			}
		}
	}

	// ---- for tests (and a person at the console: the codes are printed too) ----

	/** the last verification code send_code printed for this phone, or null */
	public static String lastCode(String phone) {
		if (instance == null) return null;
		synchronized (instance.store) {
			JsonObject c = instance.store.codes.get(phone);
			return c == null ? null : Store.s(c, "code");
		}
	}

	/**
	 * Marks an unpaid order (by order_id or order_sn) paid, as a payment notice from the payment
	 * provider would. Nothing in the server or the app calls this: only a test may.
	 */
	public static boolean markPaid(String order) {
		if (instance == null) return false;
		synchronized (instance.store) {
			return TradeApi.settle(instance, order);
		}
	}

	/** lets every session of the user run out, so its next request gets the expired-token code */
	public static void expireTokens(String uid) {
		if (instance == null) return;
		synchronized (instance.store) {
			for (JsonObject s : instance.store.sessions.values())
				if (uid.equals(Store.s(s, "user_id"))) s.addProperty("expire", Store.now() - 1);
		}
	}
}
