package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The API stand-in over HTTPS through the hosts file, sent as the app sends it (form field "req").
 */
public class ApiServerTest {
	private static final String API = "https://share-api.service.example";

	@BeforeClass
	public static void start() {
		ApiServer.ensureStarted();
	}

	@AfterClass
	public static void stop() {
		ApiServer.stop();
	}

	private static JsonObject post(String path, JsonObject param) throws Exception {
		JsonObject req = new JsonObject();
		req.addProperty("version", "1.0.0");
		req.addProperty("sign_code", "x");
		req.add("param", param);
		byte[] body = ("req=" + URLEncoder.encode(req.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8);
		HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream os = c.getOutputStream()) {
			os.write(body);
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	private static JsonObject param(String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
		return o;
	}

	private static String data(JsonObject answer, String key) {
		assertEquals(200, answer.get("code").getAsInt());
		return answer.getAsJsonObject("data").get(key).getAsString();
	}

	@Test
	public void registerLoginReadAndComment() throws Exception {
		String phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
		assertEquals("1", data(post("/common/send_code.php", param("phone", phone, "operate", "")), "result"));
		String code = ApiServer.lastCode(phone);
		assertNotNull(code);
		String wrong = code.equals("000000") ? "111111" : "000000";
		assertEquals("0", data(post("/common/register.php", param("identity", phone, "password", "secret1", "code", wrong)), "result"));
		assertEquals("1", data(post("/common/register.php", param("identity", phone, "password", "secret1", "code", code)), "result"));

		assertEquals("0", data(post("/common/login.php", param("identity", phone, "password", "nope12")), "result"));
		JsonObject login = post("/common/login.php", param("identity", phone, "password", "secret1"));
		String uid = data(login, "user_id"), token = data(login, "access_token");

		// the sample lecturer's free work and its sample comment
		JsonObject list = post("/albums/creations_list.php", param("user_id", uid, "access_token", token, "album_id", "1101", "limit", "0,10"));
		JsonArray works = list.getAsJsonObject("data").getAsJsonArray("list");
		assertEquals("第一课板书", works.get(0).getAsJsonObject().get("title").getAsString());
		assertEquals("1", works.get(0).getAsJsonObject().get("is_buy").getAsString());

		int before = post("/albums/creations_appraise.php", param("user_id", uid, "access_token", token, "resource_id", "2001", "limit", "0,100"))
				.getAsJsonObject("data").getAsJsonArray("list").size();
		assertTrue(before >= 1);
		JsonObject ok = post("/albums/creations_appraise_add.php", param("user_id", uid, "access_token", token, "resource_id", "2001", "content", "很有用"));
		assertEquals("1", data(ok, "result"));
		JsonArray comments = post("/albums/creations_appraise.php", param("user_id", uid, "access_token", token, "resource_id", "2001", "limit", "0,100"))
				.getAsJsonObject("data").getAsJsonArray("list");
		assertEquals(before + 1, comments.size());
		assertEquals("很有用", comments.get(0).getAsJsonObject().get("content").getAsString());
		assertEquals(uid, comments.get(0).getAsJsonObject().get("user_id").getAsString());
	}

	@Test
	public void expiredTokenIsRefreshedAndUnknownTokenRefused() throws Exception {
		JsonObject login = post("/common/login.php", param("identity", "13800000003", "password", "maker123"));
		String uid = data(login, "user_id"), token = data(login, "access_token"), refresh = data(login, "refresh_token");
		ApiServer.expireTokens(uid);
		assertEquals(205, post("/user/user_index.php", param("user_id", uid, "access_token", token)).get("code").getAsInt());

		JsonObject fresh = post("/common/token.php", param("user_id", uid, "access_token", token, "refresh_token", refresh));
		String newToken = data(fresh, "access_token");
		assertEquals("阿杰", data(post("/user/user_index.php", param("user_id", uid, "access_token", newToken)), "nickname"));
		assertEquals(216, post("/user/user_index.php", param("user_id", uid, "access_token", token)).get("code").getAsInt());
	}

	@Test
	public void purchaseStaysUnpaidUntilPaymentNotice() throws Exception {
		JsonObject login = post("/common/login.php", param("identity", "13800000002", "password", "student123"));
		String uid = data(login, "user_id"), token = data(login, "access_token");
		JsonObject buy = post("/trade/resource_purchasing.php", param("user_id", uid, "access_token", token, "resource_id", "2002"));
		assertEquals("2", data(buy, "result"));
		JsonObject detail = post("/albums/creations_info.php", param("user_id", uid, "access_token", token, "resource_id", "2002"));
		assertEquals("0", data(detail, "is_buy"));
		assertTrue(!detail.getAsJsonObject("data").has("resource_url"));

		assertTrue(ApiServer.markPaid(data(buy, "order_id")));
		detail = post("/albums/creations_info.php", param("user_id", uid, "access_token", token, "resource_id", "2002"));
		assertEquals("1", data(detail, "is_buy"));
		assertTrue(data(detail, "resource_url").endsWith("sample/story.wav"));
	}
}
