// Part of the API server stand-in (see ApiServer): file uploads and downloads (the HTTP upload
// service of PocoYunUpload, the media host that serves what was uploaded, the OSS SDK stand-in's
// folder included), the app-version check, the plugin list and the app download link.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import static server.Store.obj;
import static server.Store.s;

class FileApi {
	static void register(ApiServer a) throws Exception {
		Store st = a.store;
		String media = host(s(st.config, "file_base"));

		a.web(media, "/files/", r -> range(r, file(st, r.path.substring("/files/".length()))));
		a.web("icon.example", "/", r -> file(st, r.path.substring(1)));

		ApiServer.Handler upload = r -> {
			JsonObject g = AccountApi.checkGrant(st, "upload", r.query.get("identify"), r.query.get("access_key"), r.query.get("access_token"));
			if (g == null) return obj("code", "401", "message", "上传凭证无效或已过期");
			if (r.parts.isEmpty()) return obj("code", "400", "message", "没有文件");
			String key = r.parts.keySet().iterator().next();
			if (!AccountApi.mayWrite(g, key)) return obj("code", "403", "message", "文件名与凭证不符");
			st.putFile(key, (byte[]) r.parts.get(key)[1]);
			return obj("code", "0", "message", "ok", "url", st.fileUrl(key));
		};
		a.web("upload.media-host.example", "/files/upload", upload);
		a.web("upload-wifi.media-host.example", "/files/upload", upload);

		// app update: {result:"0000", update, version, app_url, detail}; update only when data.json names a newer version
		a.web("share.gardenix.com", "/mobile_app/version/android.php", r -> {
			JsonObject app = st.config.getAsJsonObject("app");
			boolean newer = compare(s(app, "version"), r.query.getOrDefault("appver", "")) > 0;
			int update = newer ? (int) Store.num(app, "update") : 0;
			return obj("result", "0000", "update", update, "version", update != 0 ? s(app, "version") : "",
					"app_url", update != 0 ? s(app, "app_url") : "", "detail", update != 0 ? s(app, "detail") : "");
		});

		// plugin pages: <modules><module pid version class url force/></modules> (framework/module/ModuleLoader)
		a.web("updates.example", "/xkproplugins/", r -> {
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<modules>\n");
			String ver = r.path.substring("/xkproplugins/".length()).replaceAll("/.*", "");
			if (st.config.has("plugins")) {
				for (JsonElement e : st.config.getAsJsonArray("plugins")) {
					JsonObject p = e.getAsJsonObject();
					if (!s(p, "app_version").isEmpty() && !s(p, "app_version").equals(ver)) continue;
					x.append("  <module pid=\"").append(s(p, "pid")).append("\" version=\"").append(s(p, "version")).append("\" class=\"")
							.append(s(p, "class")).append("\" url=\"").append(s(p, "url")).append("\" force=\"").append(s(p, "force")).append("\"/>\n");
				}
			}
			return new ApiServer.Raw(200, "text/xml; charset=utf-8", x.append("</modules>\n").toString().getBytes(StandardCharsets.UTF_8));
		});

		// the download page sends the package link on (302) when there is one
		a.web("apps.example", "/download/download_android.php", r -> {
			String apk = s(st.config.getAsJsonObject("app"), "app_url");
			return apk.isEmpty() ? new ApiServer.Raw(404, "text/plain", "no package".getBytes(StandardCharsets.UTF_8))
					: new ApiServer.Raw(302, "text/plain", new byte[0]).header("Location", apk);
		});
	}

	static String host(String url) {
		return url.replaceAll("^[a-z]+://", "").replaceAll("[:/].*$", "");
	}

	/** a stored file; else an object the OSS SDK stand-in stored in its folder (oss.stub.dir/bucket/key) */
	static Object file(Store st, String key) throws Exception {
		key = java.net.URLDecoder.decode(key, "UTF-8");
		byte[] b = st.getFile(key);
		java.io.File oss = new java.io.File(System.getProperty("oss.stub.dir", new java.io.File(System.getProperty("java.io.tmpdir"), "oss-stub").getPath()),
				s(st.config, "oss_bucket") + "/" + key.replace("..", "_"));
		if (b == null && oss.isFile()) b = java.nio.file.Files.readAllBytes(oss.toPath());
		// an image style: "<key>_s260" / "<key>_l1280" is the image at key, its longer side at most that many pixels (the chat's thumbnails)
		java.util.regex.Matcher style = java.util.regex.Pattern.compile("(.+)_[sl](\\d+)").matcher(key);
		if (b == null && style.matches()) {
			Object base = file(st, style.group(1));
			if (!(base instanceof ApiServer.Raw) || ((ApiServer.Raw) base).status != 200) return base;
			return new ApiServer.Raw(200, type(style.group(1)), scaled(((ApiServer.Raw) base).body, Integer.parseInt(style.group(2)), style.group(1)));
		}
		if (b == null) return new ApiServer.Raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		return new ApiServer.Raw(200, type(key), b);
	}

	/** the image made smaller when its longer side is over max (other files as they are) */
	static byte[] scaled(byte[] image, int max, String key) throws Exception {
		java.awt.image.BufferedImage in = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(image));
		if (in == null || Math.max(in.getWidth(), in.getHeight()) <= max) return image;
		double f = (double) max / Math.max(in.getWidth(), in.getHeight());
		int w = Math.max(1, (int) Math.round(in.getWidth() * f)), h = Math.max(1, (int) Math.round(in.getHeight() * f));
		java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(in.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(out, key.toLowerCase().endsWith(".png") ? "png" : "jpg", bos);
		return bos.toByteArray();
	}

	/**
	 * "Range: bytes=N-" (DownloadEntry resumes a paused download so): 206 with the bytes from N on,
	 * or 416 when N is past the end.
	 */
	static Object range(Req r, Object answer) {
		String range = r.ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.matches("bytes=\\d+-") || !(answer instanceof ApiServer.Raw) || ((ApiServer.Raw) answer).status != 200) return answer;
		ApiServer.Raw whole = (ApiServer.Raw) answer;
		int from = (int) Math.min(Long.parseLong(range.substring(6, range.length() - 1)), Integer.MAX_VALUE);
		if (from >= whole.body.length) return new ApiServer.Raw(416, "text/plain", new byte[0]).header("Content-Range", "bytes */" + whole.body.length);
		return new ApiServer.Raw(206, whole.type, java.util.Arrays.copyOfRange(whole.body, from, whole.body.length))
				.header("Content-Range", "bytes " + from + "-" + (whole.body.length - 1) + "/" + whole.body.length);
	}

	static String type(String key) {
		String k = key.toLowerCase();
		if (k.endsWith(".png")) return "image/png";
		if (k.endsWith(".jpg") || k.endsWith(".jpeg")) return "image/jpeg";
		if (k.endsWith(".gif")) return "image/gif";
		if (k.endsWith(".mp3")) return "audio/mpeg";
		if (k.endsWith(".amr")) return "audio/amr";
		if (k.endsWith(".wav")) return "audio/wav";
		if (k.endsWith(".aac") || k.endsWith(".m4a")) return "audio/mp4";
		if (k.endsWith(".mp4")) return "video/mp4";
		if (k.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
		if (k.endsWith(".ts")) return "video/mp2t";
		return "application/octet-stream";
	}

	/** dotted version compare: "1.2.10" > "1.2.9" */
	static int compare(String x, String y) {
		String[] a = x.split("\\."), b = y.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long p = i < a.length ? (long) Store.money(a[i].replaceAll("\\D", "")) : 0, q = i < b.length ? (long) Store.money(b[i].replaceAll("\\D", "")) : 0;
			if (p != q) return Long.compare(p, q);
		}
		return 0;
	}
}
