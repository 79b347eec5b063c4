// Part of the API server stand-in (see ApiServer): file uploads and downloads (the HTTP upload
// service of PocoYunUpload, an OSS-style object API for the OSS SDK stand-in, the media host that
// serves what was uploaded), the app-version check, the plugin list and the app download link.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.TreeMap;

import static server.Store.obj;
import static server.Store.s;

/**
 * Object API (path style, on the host of config oss_endpoint, "https://media.example/oss"):
 * <pre>
 * PUT  /oss/{bucket}/{key}                        put an object (body = bytes)
 * POST /oss/{bucket}/{key}?uploads                start a multipart upload: InitiateMultipartUploadResult/UploadId
 * PUT  /oss/{bucket}/{key}?partNumber=N&uploadId=U   one part: ETag header
 * GET  /oss/{bucket}/{key}?uploadId=U             the parts so far: ListPartsResult/Part(PartNumber, ETag, Size)
 * POST /oss/{bucket}/{key}?uploadId=U             complete (parts joined by number): CompleteMultipartUploadResult
 * GET  /oss/{bucket}/{key}                        the object
 * </pre>
 * Writes carry the upload grant's security_token (header x-oss-security-token or query
 * security-token) and may only write the keys the grant named (file_base_name_arr[i] + extension).
 * Objects are served at file_base + key ("https://media.example/files/{key}").
 */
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

		String ossPrefix = new java.net.URI(s(st.config, "oss_endpoint")).getPath() + "/";
		a.web(host(s(st.config, "oss_endpoint")), ossPrefix, r -> oss(st, r, r.path.substring(ossPrefix.length())));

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

	static String etag(byte[] b) throws Exception {
		StringBuilder sb = new StringBuilder("\"");
		for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02X", x));
		return sb.append('"').toString();
	}

	static ApiServer.Raw xml(int status, String body) {
		return new ApiServer.Raw(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
	}

	static ApiServer.Raw ossError(int status, String code, String message) {
		return xml(status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>");
	}

	static Object oss(Store st, Req r, String bucketAndKey) throws Exception {
		int slash = bucketAndKey.indexOf('/');
		if (slash < 0) return ossError(400, "InvalidObjectName", "no key");
		String bucket = bucketAndKey.substring(0, slash), key = java.net.URLDecoder.decode(bucketAndKey.substring(slash + 1), "UTF-8");
		String uploadId = r.query.get("uploadId");
		if (r.method.equals("GET") && uploadId == null) return file(st, key);
		String token = r.ex.getRequestHeaders().getFirst("x-oss-security-token");
		if (token == null) token = r.query.get("security-token");
		JsonObject g = AccountApi.checkGrant(st, "upload", null, null, token);
		if (g == null) return ossError(403, "InvalidAccessKeyId", "security token invalid or expired");
		if (!bucket.equals(s(st.config, "oss_bucket")) || !AccountApi.mayWrite(g, key)) return ossError(403, "AccessDenied", "key not granted");
		if (r.method.equals("PUT") && uploadId == null) {
			st.putFile(key, r.body);
			return new ApiServer.Raw(200, "application/xml", new byte[0]).header("ETag", etag(r.body));
		}
		if (r.method.equals("POST") && r.query.containsKey("uploads")) {
			JsonObject up = obj("kind", "multipart", "key", key, "user_id", s(g, "user_id"), "expire", s(g, "expire"));
			String id = st.token();
			st.grants.put(id, up);
			return xml(200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><UploadId>" + id
					+ "</UploadId></InitiateMultipartUploadResult>");
		}
		JsonObject up = uploadId == null ? null : st.grants.get(uploadId);
		if (up == null || !"multipart".equals(s(up, "kind")) || !key.equals(s(up, "key"))) return ossError(404, "NoSuchUpload", "no such upload");
		TreeMap<Integer, byte[]> parts = new TreeMap<>();
		for (String k : up.keySet()) if (k.startsWith("part.")) parts.put(Integer.parseInt(k.substring(5)), st.getFile("_parts/" + uploadId + "/" + k.substring(5)));
		if (r.method.equals("PUT")) {
			int n = Integer.parseInt(r.query.getOrDefault("partNumber", "0"));
			if (n < 1 || n > 10000) return ossError(400, "InvalidArgument", "partNumber");
			st.putFile("_parts/" + uploadId + "/" + n, r.body);
			up.addProperty("part." + n, etag(r.body));
			return new ApiServer.Raw(200, "application/xml", new byte[0]).header("ETag", etag(r.body));
		}
		if (r.method.equals("GET")) {
			StringBuilder x = new StringBuilder("<ListPartsResult><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><UploadId>" + uploadId + "</UploadId>");
			for (Integer n : parts.keySet())
				x.append("<Part><PartNumber>").append(n).append("</PartNumber><ETag>").append(s(up, "part." + n)).append("</ETag><Size>")
						.append(parts.get(n).length).append("</Size></Part>");
			return xml(200, x.append("</ListPartsResult>").toString());
		}
		if (r.method.equals("POST")) {
			java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
			for (byte[] p : parts.values()) all.write(p);
			st.putFile(key, all.toByteArray());
			st.grants.remove(uploadId);
			return xml(200, "<CompleteMultipartUploadResult><Location>" + st.fileUrl(key) + "</Location><Bucket>" + bucket + "</Bucket><Key>" + key
					+ "</Key><ETag>" + etag(all.toByteArray()) + "</ETag></CompleteMultipartUploadResult>");
		}
		return ossError(405, "MethodNotAllowed", r.method);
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
