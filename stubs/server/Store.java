// Part of the API server stand-in (see ApiServer), which replaces the app's own backend: the
// in-memory state (users, sessions, resources, meetings, orders...) loaded from data.json beside it.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Every table is a list of JSON records (the sample file gives their first rows). All access goes
 * through the ApiServer lock, so nothing here synchronizes on its own.
 */
public class Store {
	public final JsonObject config;
	private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
	/** token -> {user_id, token, refresh_token, expire} */
	final Map<String, JsonObject> sessions = new LinkedHashMap<>();
	/** phone -> {code, purpose, expire} */
	final Map<String, JsonObject> codes = new LinkedHashMap<>();
	/** uploaded and sample files live under this temp folder, by key */
	final File fileDir;
	/** upload / chat / OSS grants: access token -> {user_id, kind, expire, ...} */
	final Map<String, JsonObject> grants = new LinkedHashMap<>();
	/** chat messages the server itself sends (resources, customizations, consults); the messaging part may listen */
	public final List<Consumer<JsonObject>> messageListeners = new CopyOnWriteArrayList<>();
	private long nextId = 500000;
	private final SecureRandom random = new SecureRandom();

	Store(File dataFile) throws Exception {
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		fileDir = Files.createTempDirectory("xiake-server-files").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(fileDir)));
		config = data.has("config") ? data.getAsJsonObject("config") : new JsonObject();
		for (Map.Entry<String, JsonElement> e : data.entrySet()) {
			if (!e.getValue().isJsonArray() || e.getKey().equals("images")) continue;
			List<JsonObject> rows = t(e.getKey());
			for (JsonElement r : e.getValue().getAsJsonArray()) rows.add(r.getAsJsonObject());
		}
		if (data.has("images")) {
			for (JsonElement e : data.getAsJsonArray("images")) {
				JsonObject img = e.getAsJsonObject();
				if (s(img, "key").endsWith(".wav")) putFile(s(img, "key"), wav((int) num(img, "seconds"), (int) num(img, "hz")));
				else if (!img.has("w")) putFile(s(img, "key"), Files.readAllBytes(new File(dataFile.getParentFile(), s(img, "key")).toPath()));
				else putFile(s(img, "key"), png(img.get("w").getAsInt(), img.get("h").getAsInt(), Integer.parseInt(s(img, "color").substring(1), 16), (int) num(img, "holes"), s(img, "square")));
			}
		}
	}

	/**
	 * a plain one-colour PNG for the sample records' pictures; with holes, that many fully
	 * transparent squares down its middle (a notebook's task map page: one task tile in each); with
	 * a square colour, a square of it in the middle, half the shorter side (an AR target: a picture
	 * of one colour is told from nothing)
	 */
	static byte[] png(int w, int h, int rgb, int holes, String square) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, holes > 0 ? java.awt.image.BufferedImage.TYPE_INT_ARGB : java.awt.image.BufferedImage.TYPE_INT_RGB);
		int mid = square.isEmpty() ? rgb : Integer.parseInt(square.substring(1), 16), half = Math.min(w, h) / 4;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, 0xff000000 | (Math.abs(2 * x - w + 1) < 2 * half && Math.abs(2 * y - h + 1) < 2 * half ? mid : rgb));
		int side = holes > 0 ? Math.min(w / 2, h / (2 * holes)) : 0;
		for (int i = 0; i < holes; i++)
			for (int y = h * (2 * i + 1) / (2 * holes) - side / 2, n = 0; n < side; y++, n++)
				for (int x = (w - side) / 2; x < (w + side) / 2; x++) img.setRGB(x, y, 0);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	/** a plain sine tone (8 kHz, 16 bit, mono) for the sample voice works */
	static byte[] wav(int seconds, int hz) {
		int n = 8000 * seconds;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
		for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
		return b.array();
	}

	// ---- files ----

	void putFile(String key, byte[] bytes) throws Exception {
		File f = new File(fileDir, key.replace("..", "_"));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	private static void delete(File f) {
		File[] l = f.listFiles();
		if (l != null) for (File c : l) delete(c);
		f.delete();
	}

	byte[] getFile(String key) throws Exception {
		File f = new File(fileDir, key.replace("..", "_"));
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** the public url of a stored file */
	String fileUrl(String key) {
		return s(config, "file_base") + key;
	}

	// ---- tables ----

	public List<JsonObject> t(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	public JsonObject find(String table, String key, String value) {
		if (value == null || value.isEmpty()) return null;
		for (JsonObject o : t(table)) if (value.equals(s(o, key))) return o;
		return null;
	}

	public List<JsonObject> where(String table, Predicate<JsonObject> p) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : t(table)) if (p.test(o)) out.add(o);
		return out;
	}

	/** newest first (by add_ts, then insertion) */
	static List<JsonObject> newest(List<JsonObject> l) {
		List<JsonObject> out = new ArrayList<>(l);
		java.util.Collections.reverse(out);
		out.sort((a, b) -> Long.compare(num(b, "add_ts"), num(a, "add_ts")));
		return out;
	}

	public String newId() {
		return String.valueOf(++nextId);
	}

	public String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	String code6() {
		return String.format("%06d", random.nextInt(1000000));
	}

	public JsonObject user(String id) {
		return find("users", "user_id", id);
	}

	/** a new record stamped with its id and creation time */
	JsonObject add(String table, String idKey, JsonObject o) {
		if (!o.has(idKey)) o.addProperty(idKey, newId());
		long now = now();
		o.addProperty("add_ts", now);
		if (!o.has("add_time")) o.addProperty("add_time", time(now));
		t(table).add(o);
		return o;
	}

	// ---- sessions ----

	long tokenTtl() {
		return config.has("token_ttl") ? config.get("token_ttl").getAsLong() : 7 * 24 * 3600;
	}

	JsonObject newSession(String uid) {
		JsonObject s = new JsonObject();
		s.addProperty("user_id", uid);
		s.addProperty("token", token());
		s.addProperty("refresh_token", token());
		s.addProperty("expire", now() + tokenTtl());
		sessions.put(s(s, "token"), s);
		return s;
	}

	void endSessions(String uid) {
		sessions.values().removeIf(s -> uid.equals(s(s, "user_id")));
	}

	// ---- chat messages the server sends ----

	/**
	 * Records a message in the message protocol of the app's MQTTChat (e.g. type "custom" with
	 * items.type "resource") and hands it to the listeners. peer is the receiving user, or the group
	 * id when group is true.
	 */
	public JsonObject pushMessage(String sender, String peer, boolean group, String type, JsonObject items) {
		JsonObject m = new JsonObject();
		m.addProperty("msg_id", newId());
		m.addProperty("peer_seq", String.valueOf(where("messages", o -> peer.equals(s(o, "peer"))).size() + 1));
		m.addProperty("time", now());
		m.addProperty("from", "server");
		m.addProperty("sender", sender);
		m.addProperty("peer", peer);
		m.addProperty("to", group ? "group" : "client");
		m.addProperty("type", type);
		m.add("items", items);
		addMessage(m);
		return m;
	}

	/** Stores one chat message (the messaging part calls this for what the app sends) and tells the listeners. */
	public void addMessage(JsonObject m) {
		t("messages").add(m);
		for (Consumer<JsonObject> l : messageListeners) l.accept(m);
	}

	// ---- helpers ----

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String time(long sec) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(sec * 1000));
	}

	public static String s(JsonObject o, String k) {
		if (o == null) return "";
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long num(JsonObject o, String k) {
		try {
			return (long) Double.parseDouble(s(o, k));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double money(String v) {
		try {
			return Double.parseDouble(v);
		} catch (Exception e) {
			return 0;
		}
	}

	static String money(double v) {
		return String.format("%.2f", v);
	}

	static JsonArray arr(JsonObject o, String k) {
		if (o.has(k) && o.get(k).isJsonArray()) return o.getAsJsonArray(k);
		JsonArray a = new JsonArray();
		o.add(k, a);
		return a;
	}

	static boolean has(JsonArray a, String v) {
		for (JsonElement e : a) if (e.getAsString().equals(v)) return true;
		return false;
	}

	static void remove(JsonArray a, String v) {
		for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).getAsString().equals(v)) a.remove(i);
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v == null) continue;
			if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
			else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
			else o.addProperty((String) kv[i], String.valueOf(v));
		}
		return o;
	}

	static JsonArray list(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		for (JsonObject o : l) a.add(o);
		return a;
	}

	static final Gson GSON = new Gson();
}
