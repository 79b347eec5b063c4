package com.gardenix.msgs;

import android.content.Context;

import com.gardenix.common.mqttchat.GroupManager;
import com.gardenix.common.mqttchat.IMTokenHelper;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.common.mqttchat.MQTTConnection;
import com.gardenix.common.mqttchat.PushMsgClient;
import com.gardenix.common.mqttchat.PushService;
import com.gardenix.common.mqttchat.UserDb;
import com.gardenix.request.RequestContoller;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support for the chat. Each test is a new app process, but the chat's singletons are static
 * and Robolectric keeps statics between tests: newProcess() closes the last process's broker
 * connection and lets them start over. PushService, which has a process of its own on a device, runs
 * only when a test plays that process (AppHost.startPushProcess). The other user of a chat is a
 * Peer, which posts to the IM stand-in and listens on the broker as the app's MQTTChat does.
 */
final class ChatHost {
	private ChatHost() {
	}

	/** The chat's process state of a new process (the connection of the last one closed). */
	static void newProcess() throws Exception {
		closeChat();
		setStat(GroupManager.class, "sInstance", null);
		setStat(RequestContoller.class, "mRequestContoller", null);
		setStat(IMTokenHelper.class, "sIMToken", null);
		setStat(MQTTChatMsgDb.class, "sMQTTChatMsgDb", null);
		setStat(PushMsgClient.class, "instance", null);
		setStat(UserDb.class, "sDatabase", null);
		setStat(UserDb.class, "sCurrentDir", null);
		setStat(UserDb.class, "sLastUser", null);
		setStat(UserDb.class, "sUsers", null);
		setStat(MsgListCache.class, "instance", null);
		setStat(MessageListPage.class, "historyUpdated", false);
		setStat(MQTTConnection.class, "sTimestamp", System.currentTimeMillis());
		RuntimeEnvironment.getApplication().getSharedPreferences("supepush", Context.MODE_MULTI_PROCESS).edit().putBoolean("isStarted", false).commit();
	}

	/**
	 * Before a test: a new process, and this JVM serving the stand-ins (another JVM on the machine
	 * may hold the ports for a while; its server would not be this build's).
	 */
	static void begin() throws Exception {
		newProcess();
		long end = System.currentTimeMillis() + 120000;
		while (ApiServer.get() == null && System.currentTimeMillis() < end) {
			ApiServer.stop();
			try {
				ApiServer.start();
			} catch (Exception e) {
				// the other JVM is starting or stopping
			}
			if (ApiServer.get() == null) {
				Thread.sleep(500);
			}
		}
	}

	/** After a test: its process ends and the servers' state starts again from their sample data. */
	static void end(Peer... peers) throws Exception {
		for (Peer p : peers) {
			if (p != null) {
				p.close();
			}
		}
		newProcess();
		ApiServer.stop();
	}

	/** Closes this process's MQTTChat (as the app closes it) and drops it: the next getInstance() is a new one. */
	static void closeChat() throws Exception {
		final MQTTChat chat = (MQTTChat) stat(MQTTChat.class, "mMQTTChat");
		if (chat != null) {
			chat.close();
			AppHost.idleUntil(() -> !chat.isConnected(), 10000);
		}
		setStat(MQTTChat.class, "mMQTTChat", null);
	}

	/** Starts the app, which may already be logged in, and waits for its chat connection. */
	static void start() {
		AppHost.start();
		uiProcess();
	}

	/** Logs in through LoginPage and waits for the chat connection. */
	static void login(String phone, String password) {
		AppHost.login(phone, password);
		uiProcess();
	}

	/** Waits until the app's chat connection is up. */
	static void uiProcess() {
		if (!AppHost.idleUntil(() -> MQTTChat.getInstance().isConnected(), 20000)) {
			throw new AssertionError("chat did not connect");
		}
		AppHost.idle(300);
	}

	static Object stat(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void setStat(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** POSTs a share-api request as the app does (form field req = {param:{...}}); returns the answer's data. */
	static JsonObject api(String path, JsonObject param) throws Exception {
		JsonObject req = new JsonObject();
		req.add("param", param);
		JsonObject answer = post("https://share-api.service.example" + path, "req=" + URLEncoder.encode(req.toString(), "UTF-8"),
				"application/x-www-form-urlencoded");
		return answer.getAsJsonObject("data");
	}

	static JsonObject post(String url, String body, String type) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type + "; charset=UTF-8");
		try (OutputStream os = c.getOutputStream()) {
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	static JsonObject obj(String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.addProperty(kv[i], kv[i + 1]);
		}
		return o;
	}

	/** The other user of a chat: logged in over share-api, sending through the IM stand-in, receiving on the broker. */
	static final class Peer implements MqttCallback {
		final String uid;
		final String token;
		final JsonObject grant;
		final List<JsonObject> received = new CopyOnWriteArrayList<JsonObject>();
		private final MqttClient mqtt;

		Peer(String phone, String password) throws Exception {
			JsonObject login = api("/common/login.php", obj("identity", phone, "password", password));
			uid = login.get("user_id").getAsString();
			token = login.get("access_token").getAsString();
			grant = api("/common/get_chat_access.php", obj("user_id", uid, "access_token", token)).getAsJsonObject("access");
			mqtt = new MqttClient("ssl://im-on.messaging.example:3883", "client/" + uid + "/app/peer", null);
			MqttConnectOptions o = new MqttConnectOptions();
			o.setUserName("client/" + uid);
			o.setPassword(grant.toString().toCharArray());
			mqtt.setCallback(this);
			mqtt.connect(o);
			mqtt.subscribe(new String[] {"client/" + uid, "client/" + uid + "/app/peer"});
		}

		void subscribe(String topic) throws Exception {
			mqtt.subscribe(topic);
		}

		/** Sends as MQTTChat.executeSendMsg does; returns the IM stand-in's answer. */
		JsonObject send(String peer, boolean group, String type, JsonObject items) throws Exception {
			JsonObject params = new JsonObject();
			params.addProperty("from", "client");
			params.add("items", items);
			params.addProperty("peer", peer);
			params.addProperty("sender", uid);
			params.addProperty("to", group ? "group" : "client");
			params.addProperty("type", type);
			JsonObject data = new JsonObject();
			data.addProperty("time", System.currentTimeMillis() / 1000);
			data.add("params", params);
			String url = "https://im-send.messaging.example/imcore/sender?identify=" + uid + "&expire=" + grant.get("expire_in").getAsString()
					+ "&access_key=" + grant.get("access_key").getAsString() + "&access_token=" + grant.get("access_token").getAsString();
			return post(url, "data=" + URLEncoder.encode(data.toString(), "UTF-8"), "application/x-www-form-urlencoded");
		}

		JsonObject sendText(String to, String text) throws Exception {
			return send(to, false, "text", obj("txt_content", text));
		}

		void close() throws Exception {
			if (mqtt.isConnected()) {
				mqtt.disconnect();
			}
			mqtt.close();
		}

		@Override
		public void connectionLost(Throwable cause) {
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) {
			received.add(JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject());
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	}
}
