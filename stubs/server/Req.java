// Part of the API server stand-in (see ApiServer): one HTTP request as the handlers see it.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app posts one form field "req" holding {version, os_type, ctime, app_name, is_enc, sign_code,
 * param:{user_id, access_token, location_id, limit, ...}}; GETs carry plain query fields; uploads
 * are multipart. The sign_code is not checked: the app's two builders sign with different keys
 * (ServiceUtils uses placeholders), so no server could check both.
 */
public class Req {
	public final String host, path, method;
	public final Map<String, String> query = new LinkedHashMap<>();
	public final Map<String, String> form = new LinkedHashMap<>();
	/** multipart parts: field name -> {filename, bytes} */
	public final Map<String, Object[]> parts = new LinkedHashMap<>();
	public final byte[] body;
	public final HttpExchange ex;
	public JsonObject param = new JsonObject();
	/** the logged-in user of the request's access_token (set by the dispatcher), or null */
	public JsonObject me;

	Req(HttpExchange ex) throws Exception {
		this.ex = ex;
		String h = ex.getRequestHeaders().getFirst("Host");
		host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
		path = ex.getRequestURI().getRawPath();
		method = ex.getRequestMethod();
		parseForm(ex.getRequestURI().getRawQuery(), query);
		body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(type.substring(type.indexOf("boundary=") + 9));
		} else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.UTF_8), form);
		}
		String req = form.containsKey("req") ? form.get("req") : query.get("req");
		if (req != null && req.trim().startsWith("{")) {
			JsonObject o = JsonParser.parseString(req).getAsJsonObject();
			if (o.has("param") && o.get("param").isJsonObject()) param = o.getAsJsonObject("param");
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	private static void parseForm(String s, Map<String, String> into) throws Exception {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private void parseMultipart(String boundary) {
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2; // CRLF
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int next = indexOf(body, sep, headEnd + 4);
			if (next < 0) break;
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attr(head, "name"), fileName = attr(head, "filename");
			if (fileName == null) form.put(name, new String(data, StandardCharsets.UTF_8));
			else parts.put(name, new Object[] {fileName, data});
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** A param as text: strings as they are, numbers as written, arrays/objects as JSON; null if absent. */
	public String str(String key) {
		JsonElement e = param.get(key);
		if (e == null || e.isJsonNull()) return null;
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** A param as text, "" when absent. */
	public String s(String key) {
		String v = str(key);
		return v == null ? "" : v.trim();
	}

	/** A param that the app sends as a JSON array or as one string (or as array text). */
	public JsonArray arr(String key) {
		JsonElement e = param.get(key);
		JsonArray a = new JsonArray();
		if (e == null || e.isJsonNull()) return a;
		if (e.isJsonArray()) return e.getAsJsonArray();
		String v = e.getAsString().trim();
		if (v.startsWith("[")) {
			try {
				return JsonParser.parseString(v).getAsJsonArray();
			} catch (Exception ignored) {
			}
		}
		if (!v.isEmpty()) a.add(v);
		return a;
	}

	/** Comma separated ids ("3,7,9"). */
	public List<String> ids(String key) {
		List<String> out = new ArrayList<>();
		for (String p : s(key).split(",")) if (!p.trim().isEmpty()) out.add(p.trim());
		return out;
	}

	/** The "offset,count" window of the request; 0,20 when absent. */
	public <T> List<T> page(List<T> all) {
		int off = 0, count = 20;
		String[] l = s("limit").split(",");
		try {
			if (l.length == 2) {
				off = Integer.parseInt(l[0].trim());
				count = Integer.parseInt(l[1].trim());
			} else if (l.length == 1 && !l[0].isEmpty()) {
				count = Integer.parseInt(l[0].trim());
			}
		} catch (NumberFormatException ignored) {
		}
		if (off < 0) off = 0;
		if (off >= all.size() || count <= 0) return new ArrayList<>();
		return new ArrayList<>(all.subList(off, Math.min(all.size(), off + count)));
	}

	public String myId() {
		return me == null ? "" : Store.s(me, "user_id");
	}

	/** The logged-in user; answers the token-invalid code when there is none. */
	public JsonObject needLogin() {
		if (me == null) throw new ApiServer.ApiError(ApiServer.CODE_TOKEN_INVALID, "请先登录");
		return me;
	}
}
