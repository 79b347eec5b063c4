// Part of the API server stand-in (see ApiServer): accounts, sessions and access grants
// (common/send_code, register, login, wx_reg, reset, token, logout, get_chat_access,
// get_upload_access) plus the ad and AR lists.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static server.Store.obj;
import static server.Store.s;

class AccountApi {
	static final long CODE_TTL = 600;

	static void register(ApiServer a) {
		Store st = a.store;

		a.api("/common/send_code.php", r -> {
			String phone = r.s("phone");
			boolean reset = "reset".equals(r.s("operate"));
			if (!phone.matches("1\\d{10}")) return fail("请输入正确的手机号码");
			JsonObject user = st.find("users", "phone", phone);
			if (reset && user == null) return fail("该手机号尚未注册");
			if (!reset && user != null) return fail("该手机号已注册");
			String code = st.code6();
			st.codes.put(phone, obj("code", code, "purpose", reset ? "reset" : "register", "expire", Store.now() + CODE_TTL));
			System.out.println("ApiServer: verification code for " + phone + " (" + (reset ? "reset" : "register") + "): " + code);
			return obj("message", "验证码已发送");
		});

		a.api("/common/register.php", r -> {
			String phone = r.s("identity"), pw = r.s("password");
			if (!phone.matches("1\\d{10}")) return fail("请输入正确的手机号码");
			if (st.find("users", "phone", phone) != null) return fail("该手机号已注册");
			if (pw.length() < 6) return fail("密码至少6位");
			if (!useCode(st, phone, "register", r.s("code"))) return fail("验证码错误或已过期");
			JsonObject u = st.add("users", "user_id", obj("phone", phone, "password", pw, "nickname", "用户" + phone.substring(7),
					"user_icon", "", "introduce", "", "is_lecturer", "0", "point", "0", "balance", "0.00", "coins", "0"));
			return login(st, u, "注册成功");
		});

		a.api("/common/login.php", r -> {
			String id = r.s("identity");
			JsonObject u = st.find("users", "phone", id);
			if (u == null) u = st.user(id);
			if (u == null || !s(u, "password").equals(r.s("password"))) return fail("账号或密码错误");
			return login(st, u, "登录成功");
		});

		// WeChat sign-in: no WeChat service exists here to trade the code for an account, so only
		// codes the sample data binds to a user (wx_code) sign in; any other code is refused.
		a.api("/common/wx_reg.php", r -> {
			JsonObject u = st.find("users", "wx_code", r.s("code"));
			return u == null ? fail("微信授权失败") : login(st, u, "登录成功");
		});

		// both forms: request/bean/LoginData (share-api) and ServiceUtils.decodeLoginResult (api.service.example)
		a.api("/common/reset.php", r -> {
			String phone = r.s("identity"), pw = r.s("password");
			JsonObject u = st.find("users", "phone", phone);
			if (u == null) return fail("该手机号尚未注册");
			if (pw.length() < 6) return fail("密码至少6位");
			if (!useCode(st, phone, "reset", r.s("code"))) return fail("验证码错误或已过期");
			u.addProperty("password", pw);
			st.endSessions(s(u, "user_id"));
			return login(st, u, "密码已重置");
		});

		a.api("/common/token.php", r -> {
			String uid = r.s("user_id"), refresh = r.s("refresh_token");
			JsonObject old = null;
			for (JsonObject sess : st.sessions.values())
				if (!refresh.isEmpty() && refresh.equals(s(sess, "refresh_token")) && uid.equals(s(sess, "user_id"))) old = sess;
			if (old == null) throw new ApiServer.ApiError(ApiServer.CODE_TOKEN_INVALID, "refresh_token无效，请重新登录");
			st.sessions.remove(s(old, "token"));
			JsonObject sess = st.newSession(uid);
			return obj("access_token", s(sess, "token"), "refresh_token", s(sess, "refresh_token"), "expire_time", s(sess, "expire"));
		});

		a.api("/common/logout.php", r -> {
			st.sessions.remove(r.s("access_token"));
			return obj("code", "1", "msg", "已退出");
		});

		// chat access for the messaging hosts: identify is the user id (MQTTChat asks with it)
		a.api("/common/get_chat_access.php", r -> {
			JsonObject me = r.needLogin();
			JsonObject g = grant(st, "im", s(me, "user_id"));
			return obj("access", obj("access_token", s(g, "access_token"), "access_key", s(g, "access_key"), "identify", s(g, "identify"),
					"expire_in", Store.num(g, "expire")));
		});

		// one grant for count files: the HTTP upload service takes file_name/file_url, the OSS upload
		// file_base_name_arr[i] (+ extension) as object key and file_base_name_url_arr[i] as its url
		a.api("/common/get_upload_access.php", r -> {
			JsonObject me = r.needLogin();
			String uid = s(me, "user_id");
			int count = Math.max(1, (int) Store.money(r.s("count")));
			String ext = r.s("file_ext").replaceAll("[^A-Za-z0-9]", "");
			String kind = r.s("type").isEmpty() ? "file" : r.s("type").replaceAll("[^A-Za-z0-9_]", "");
			JsonObject g = grant(st, "upload", uid);
			String fileName = kind + "/" + uid + "/" + st.newId() + (ext.isEmpty() ? "" : "." + ext);
			JsonArray bases = new JsonArray(), urls = new JsonArray(), keys = new JsonArray();
			keys.add(fileName);
			for (int i = 0; i < count; i++) {
				String base = "upload/" + uid + "/" + st.newId();
				bases.add(base);
				urls.add(st.fileUrl(base));
				keys.add(base);
			}
			g.add("keys", keys);
			JsonObject access = obj("access_key", s(g, "access_key"), "access_token", s(g, "access_token"), "identify", uid,
					"expire_in", s(g, "expire"), "file_name", fileName, "file_url", st.fileUrl(fileName),
					"access_key_id", s(g, "access_key"), "access_key_secret", s(g, "secret"), "security_token", s(g, "access_token"),
					"endpoint", s(st.config, "oss_endpoint"), "img_endpoint", s(st.config, "file_base"), "bucket_name", s(st.config, "oss_bucket"),
					"file_base_name_arr", bases, "file_base_name_url_arr", urls);
			return obj("access", access);
		});

		a.api("/common/spread.php", r -> {
			JsonArray ads = new JsonArray();
			String loc = r.s("location_id");
			for (JsonObject ad : st.t("ads"))
				if (s(ad, "location_id").isEmpty() || s(ad, "location_id").equals(loc)) ads.add(Links.target(st, ad));
			return obj("ads", ads);
		});

		a.api("/common/ar_list.php", r -> obj("list", Store.list(st.t("ar"))));
	}

	static JsonObject fail(String message) {
		return obj("result", "0", "message", message, "code", "0", "msg", message);
	}

	private static boolean useCode(Store st, String phone, String purpose, String code) {
		JsonObject c = st.codes.get(phone);
		if (c == null || !purpose.equals(s(c, "purpose")) || Store.num(c, "expire") < Store.now() || !s(c, "code").equals(code)) return false;
		st.codes.remove(phone);
		return true;
	}

	/** a new session, answered as request/bean/LoginData and as ServiceUtils' login form */
	private static JsonObject login(Store st, JsonObject u, String message) {
		JsonObject sess = st.newSession(s(u, "user_id"));
		return obj("result", "1", "message", message, "code", "1", "msg", message, "user_id", s(u, "user_id"),
				"access_token", s(sess, "token"), "app_access_token", s(sess, "token"), "refresh_token", s(sess, "refresh_token"),
				"expire_time", s(sess, "expire"), "app_expire_time", s(sess, "expire"), "nickname", s(u, "nickname"),
				"user_icon", s(u, "user_icon"), "is_lecturer", s(u, "is_lecturer").isEmpty() ? "0" : s(u, "is_lecturer"),
				"role", "1".equals(s(u, "is_lecturer")) ? "lecturer" : "user", "location_id", s(u, "location_id"),
				"add_time", s(u, "add_time"), "update_time", Store.time(Store.now()));
	}

	/** an access grant (chat or upload) of the user, valid for token_ttl */
	static JsonObject grant(Store st, String kind, String uid) {
		JsonObject g = obj("kind", kind, "user_id", uid, "identify", uid, "access_token", st.token(), "access_key", st.token().substring(0, 16),
				"secret", st.token(), "expire", Store.now() + st.tokenTtl());
		st.grants.put(s(g, "access_token"), g);
		return g;
	}

	/**
	 * The live grant of that kind matching the credentials, or null. The messaging part checks the
	 * identify/access_key/access_token its hosts get with this.
	 */
	public static JsonObject checkGrant(Store st, String kind, String identify, String accessKey, String accessToken) {
		JsonObject g = accessToken == null ? null : st.grants.get(accessToken);
		if (g == null || !kind.equals(s(g, "kind")) || Store.num(g, "expire") < Store.now()) return null;
		if (identify != null && !identify.equals(s(g, "identify"))) return null;
		if (accessKey != null && !accessKey.equals(s(g, "access_key"))) return null;
		return g;
	}

	static boolean mayWrite(JsonObject g, String key) {
		for (JsonElement e : Store.arr(g, "keys")) {
			String k = e.getAsString();
			if (key.equals(k) || key.startsWith(k + ".")) return true;
		}
		return false;
	}
}
