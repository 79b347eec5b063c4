// Stand-in for the chat servers (IM core), which cannot be had. It replaces their HTTP side
// (im-send*.messaging.example /imcore/sender, im-api*.messaging.example /client/setUserInfo and
// /client/logout) and the delivery work their broker did. Debian's mosquitto carries the MQTT
// traffic (stubs/mosquitto/mosquitto.conf: TLS on 3883 for the online server, 4883 for the offline
// one); it is started here when nothing listens on 3883 yet and stopped when the JVM ends. This
// class publishes every chat message on its receiver's topic ("client/<uid>" or "group/<id>") in the
// format of the app's MQTTChat, hands a connection what it has not had yet when it subscribes (the
// original broker sent that with the subscription), keeps the read points the app reports with its
// "$READPOINT/<topic>:<seq>" subscriptions of online connections, and sends an "android_notify" push
// to a user reachable only on the offline port (PushService), keeping it until that user's offline
// connection has subscribed its own topic. The offline port's topics lie under "off/" (the listener's
// mount_point), apart from the online ones. It learns connections and subscriptions from mosquitto's
// own log topics. The broker lets anyone in (allow_anonymous); a connection is served (history,
// pushes) only when its user name is "client/<uid>" of its client id and that user holds a live chat
// grant; the HTTP side checks the grant's identify/access_key/access_token. Started by ApiServer.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static server.Store.obj;
import static server.Store.s;

public class ImServer {
	static final int ONLINE_PORT = 3883, OFFLINE_PORT = 4883;
	/** where the offline listener's topics lie on the broker (its mount_point in mosquitto.conf) */
	private static final String OFFLINE_TOPICS = "off/";
	private static final Pattern SOCKET = Pattern.compile("New connection from (\\S+) on port (\\d+)\\.");
	private static final Pattern CONNECTED = Pattern.compile("New client connected from (\\S+) as (\\S+) \\((.*)\\)\\.");
	private static final Pattern GONE = Pattern.compile("(?:Client (\\S+) (?:disconnected|closed its connection|has exceeded timeout)|Socket error on client (\\S+),)");
	private static final Pattern SUBSCRIBED = Pattern.compile("(\\S+) \\d+ (\\S+)");

	/** the serving instance; a restarted ApiServer registers a new one and this one is closed */
	private static ImServer current;

	private Store st;
	private File dir;
	private MqttClient mqtt;
	private final ExecutorService out = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "im-publish");
		t.setDaemon(true);
		return t;
	});
	/** "address:port" of a new connection -> the broker port it came in on */
	private final Map<String, Integer> sockets = new HashMap<>();
	/** client id -> connection */
	private final Map<String, Conn> conns = new HashMap<>();
	/** user id -> pushes waiting for the user's offline connection */
	private final Map<String, List<JsonObject>> pushes = new HashMap<>();

	private static class Conn {
		String uid;
		int port;
		/** the connection's own topic (its client id) is subscribed: history can go there */
		boolean ready;
		final List<String> waiting = new ArrayList<>();
	}

	public void register(ApiServer server) {
		st = server.store;
		dir = server.dir;
		for (String h : new String[] {"im-send.messaging.example", "im-send-wifi.messaging.example"}) server.web(h, "/imcore/", this::sender);
		for (String h : new String[] {"im-api.messaging.example", "im-api-wifi.messaging.example"}) server.web(h, "/client/", this::client);
		st.messageListeners.add(this::deliver);
		synchronized (ImServer.class) {
			if (current != null) current.close();
			current = this;
		}
		try {
			startBroker(new File(dir.getParentFile(), "mosquitto/mosquitto.conf"));
			connect();
		} catch (Exception e) {
			System.out.println("ImServer: no chat broker: " + e);
		}
	}

	/** only the instance of the running ApiServer acts (a restarted one has its own) */
	private boolean live() {
		ApiServer a = ApiServer.get();
		return a != null && a.store == st;
	}

	// ---- the broker ----

	private static void startBroker(File conf) throws Exception {
		synchronized (ImServer.class) {
			if (listening(ONLINE_PORT)) return;
			String bin = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
			Process p = new ProcessBuilder(bin, "-c", conf.getName()).directory(conf.getParentFile()).redirectErrorStream(true)
					.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "xiake-mosquitto.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			for (int i = 0; i < 200 && p.isAlive() && !listening(ONLINE_PORT); i++) Thread.sleep(25);
			if (!listening(ONLINE_PORT)) throw new IllegalStateException("mosquitto did not start (see xiake-mosquitto.log in the temp folder)");
			System.out.println("ImServer: mosquitto serving TLS on 127.0.0.1:" + ONLINE_PORT + " and " + OFFLINE_PORT);
		}
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void connect() throws Exception {
		mqtt = new MqttClient("ssl://127.0.0.1:" + ONLINE_PORT, "imcore/" + st.token().substring(0, 12), null);
		MqttConnectOptions o = new MqttConnectOptions();
		o.setCleanSession(true);
		o.setSocketFactory(trusting(new File(dir, "tls/trust.p12")).getSocketFactory());
		mqtt.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
				System.out.println("ImServer: broker connection lost: " + cause);
			}

			public void messageArrived(String topic, MqttMessage message) {
				String line = new String(message.getPayload(), StandardCharsets.UTF_8);
				int i = line.indexOf(": ");
				if (topic.equals(mqtt.getClientId())) offline(JsonParser.parseString(line).getAsJsonObject());
				else brokerLog(topic, i < 0 ? line : line.substring(i + 2));
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		mqtt.connect(o);
		mqtt.subscribe(new String[] {"$SYS/broker/log/N", "$SYS/broker/log/M/subscribe", mqtt.getClientId()}, new int[] {0, 0, 0});
	}

	private static SSLContext trusting(File p12) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			ks.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	private void close() {
		try {
			if (mqtt != null && mqtt.isConnected()) mqtt.disconnect();
		} catch (Exception ignored) {
		}
		out.shutdown();
	}

	private void publish(String topic, JsonObject m) {
		byte[] payload = m.toString().getBytes(StandardCharsets.UTF_8);
		out.execute(() -> {
			try {
				mqtt.publish(topic, payload, 1, false);
			} catch (Exception e) {
				System.out.println("ImServer: publish to " + topic + " failed: " + e);
			}
		});
	}

	// ---- what the broker tells ----

	private void brokerLog(String topic, String text) {
		synchronized (st) {
			if (!live()) return;
			Matcher m;
			if (topic.endsWith("/subscribe")) {
				if ((m = SUBSCRIBED.matcher(text)).matches()) subscribed(m.group(1), m.group(2));
			} else if ((m = SOCKET.matcher(text)).matches()) {
				sockets.put(m.group(1), Integer.valueOf(m.group(2)));
			} else if ((m = CONNECTED.matcher(text)).matches()) {
				Conn c = new Conn();
				Integer port = sockets.remove(m.group(1));
				c.port = port == null ? 0 : port;
				// the app logs in with its user's topic "client/<uid>" as user name and "client/<uid>/app/<n>" as client id
				Matcher u = Pattern.compile("u'(client/[^']+)'").matcher(m.group(3));
				if (u.find() && m.group(2).startsWith(u.group(1) + "/")) c.uid = u.group(1).substring("client/".length());
				// the broker takes any password; only a user holding a live chat grant is served
				if (c.uid != null && !hasChatGrant(c.uid)) c.uid = null;
				conns.put(m.group(2), c);
			} else if ((m = GONE.matcher(text)).lookingAt()) {
				conns.remove(m.group(1) != null ? m.group(1) : m.group(2));
			}
		}
	}

	private boolean hasChatGrant(String uid) {
		for (JsonObject g : st.grants.values())
			if ("im".equals(s(g, "kind")) && uid.equals(s(g, "identify")) && Store.num(g, "expire") >= Store.now()) return true;
		return false;
	}

	private void subscribed(String cid, String topic) {
		Conn c = conns.get(cid);
		if (c == null || c.uid == null) return;
		// the offline server only pushes, once the connection's own topic is there
		if (c.port != ONLINE_PORT) {
			if (topic.equals(OFFLINE_TOPICS + cid)) {
				c.ready = true;
				push(c.uid);
			}
			return;
		}
		if (topic.startsWith("$READPOINT/")) {
			String point = topic.substring("$READPOINT/".length());
			int i = point.lastIndexOf(':');
			if (i > 0) setReadPoint(c.uid, point.substring(0, i), (long) Store.money(point.substring(i + 1)));
			return;
		}
		if (topic.equals("client/" + c.uid) || topic.startsWith("group/")) c.waiting.add(topic);
		if (topic.equals(cid)) {
			c.ready = true;
			pushes.remove(c.uid); // online, the user has no need of them
		}
		if (c.ready) {
			for (String t : c.waiting) history(cid, c.uid, t);
			c.waiting.clear();
		}
	}

	private JsonObject readPointRow(String uid, String topic) {
		for (JsonObject p : st.t("im_readpoints")) if (uid.equals(s(p, "user_id")) && topic.equals(s(p, "topic"))) return p;
		return null;
	}

	private void setReadPoint(String uid, String topic, long seq) {
		if (!topic.equals("client/" + uid) && !topic.startsWith("group/")) return;
		JsonObject p = readPointRow(uid, topic);
		if (p == null) st.t("im_readpoints").add(p = obj("user_id", uid, "topic", topic, "seq", 0));
		if (seq > Store.num(p, "seq")) p.addProperty("seq", seq);
	}

	/** the messages of the topic after the user's read point, in order, to the connection's own topic */
	private void history(String cid, String uid, String topic) {
		boolean group = topic.startsWith("group/");
		String peer = topic.substring(topic.indexOf('/') + 1);
		if (group && (groupOf(peer) == null || Views.role(groupOf(peer), uid).equals("guest"))) return;
		JsonObject p = readPointRow(uid, topic);
		long read = p == null ? 0 : Store.num(p, "seq");
		List<JsonObject> l = st.where("messages", m -> peer.equals(s(m, "peer")) && (group ? "group" : "client").equals(s(m, "to"))
				&& Store.num(m, "peer_seq") > read && !"1".equals(s(m, "revoked")));
		l.sort((a, b) -> Long.compare(Store.num(a, "peer_seq"), Store.num(b, "peer_seq")));
		for (JsonObject m : l) publish(cid, m);
	}

	// ---- messages ----

	/** every stored message (the app's and the server's own) goes to its receiver or group */
	private void deliver(JsonObject m) {
		if (!live()) return;
		boolean group = "group".equals(s(m, "to"));
		publish((group ? "group/" : "client/") + s(m, "peer"), m);
		// whether its receiver is online is known once the broker's log up to now has been read: this comes back after it
		if (!group && mqtt != null) publish(mqtt.getClientId(), m);
	}

	/** a message to a user who is not online waits as a push for the user's offline connection */
	private void offline(JsonObject m) {
		synchronized (st) {
			if (!live()) return;
			String to = s(m, "peer");
			for (Conn c : conns.values()) if (to.equals(c.uid) && c.port == ONLINE_PORT) return;
			pushes.computeIfAbsent(to, k -> new ArrayList<>()).add(obj("msg_id", st.newId(), "time", Store.now(), "from", "server", "sender", s(m, "sender"),
					"peer", to, "to", "client", "type", "android_notify", "items", obj("andr_content", summary(m))));
			push(to);
		}
	}

	/** the user's waiting pushes, to the user's offline connections that have subscribed their own topic */
	private void push(String uid) {
		List<String> ready = new ArrayList<>();
		for (Map.Entry<String, Conn> e : conns.entrySet()) {
			if (uid.equals(e.getValue().uid) && e.getValue().port == OFFLINE_PORT && e.getValue().ready) ready.add(e.getKey());
		}
		if (ready.isEmpty() || !pushes.containsKey(uid)) return;
		for (JsonObject p : pushes.remove(uid)) for (String cid : ready) publish(OFFLINE_TOPICS + cid, p);
	}

	private static String summary(JsonObject m) {
		JsonObject items = m.has("items") && m.get("items").isJsonObject() ? m.getAsJsonObject("items") : new JsonObject();
		switch (s(m, "type")) {
			case "text":
				return s(items, "txt_content");
			case "image":
				return "[图片]";
			case "sound":
				return "[语音]";
			case "video":
				return "[视频]";
			case "location":
				return "[位置]";
		}
		return s(items, "title").isEmpty() ? "[消息]" : s(items, "title");
	}

	/** a group by its id or by the id of its barrage group */
	private JsonObject groupOf(String id) {
		JsonObject g = st.find("groups", "group_id", id);
		return g != null ? g : st.find("groups", "barrage_group_id", id);
	}

	private JsonObject grant(Req r) {
		return AccountApi.checkGrant(st, "im", r.query.get("identify"), r.query.get("access_key"), r.query.get("access_token"));
	}

	private static JsonObject answer(String code, String message) {
		return obj("code", code, "message", message);
	}

	/** /imcore/sender: form field data = {time, sign, params:{from, items, peer, sender, to, type}} */
	private Object sender(Req r) {
		if (!r.path.equals("/imcore/sender")) return answer("404", "no such api");
		JsonObject g = grant(r);
		if (g == null) return answer("401", "无效的访问凭证");
		JsonObject p = JsonParser.parseString(r.form.getOrDefault("data", "{}")).getAsJsonObject().getAsJsonObject("params");
		if (p == null) return answer("400", "缺少参数");
		String sender = s(p, "sender"), peer = s(p, "peer");
		boolean group = "group".equals(s(p, "to"));
		if (!sender.equals(s(g, "identify"))) return answer("403", "发送者与凭证不符");
		if (group) {
			JsonObject grp = groupOf(peer);
			String role = grp == null ? "guest" : Views.role(grp, sender);
			if (role.equals("guest")) return answer("403", "你不在该群组中");
			boolean manage = role.equals("admin") || role.equals("manager");
			boolean barrage = peer.equals(s(grp, "barrage_group_id"));
			if (!barrage && ("1".equals(s(grp, "closed")) || !manage && ("silence_on".equals(s(grp, "silence")) || Store.has(Store.arr(grp, "blocked"), sender))))
				return answer("33", "禁言中"); // MQTTChat.CODE_SEND_SILENCE
		} else if (st.user(peer) == null) {
			return answer("404", "接收人不存在");
		}
		JsonObject m = obj("msg_id", st.newId(), "peer_seq", String.valueOf(st.where("messages", o -> peer.equals(s(o, "peer"))).size() + 1),
				"time", Store.now(), "from", s(p, "from").isEmpty() ? "client" : s(p, "from"), "sender", sender, "peer", peer,
				"to", group ? "group" : "client", "type", s(p, "type"), "items", p.has("items") ? p.get("items") : new JsonObject());
		st.addMessage(m);
		return obj("code", "0", "time", s(m, "time"), "peer_seq", s(m, "peer_seq"), "msg_id", s(m, "msg_id"));
	}

	/** /client/setUserInfo and /client/logout: JSON body {time, sign, params:{user_id, app_type, device}} */
	private Object client(Req r) {
		JsonObject g = grant(r);
		if (g == null) return answer("401", "无效的访问凭证");
		JsonObject p = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("params");
		String uid = s(g, "identify");
		if (p == null || !uid.equals(s(p, "user_id"))) return answer("403", "用户与凭证不符");
		if (!r.path.equals("/client/setUserInfo") && !r.path.equals("/client/logout")) return answer("404", "no such api");
		return answer("0", "ok");
	}
}
