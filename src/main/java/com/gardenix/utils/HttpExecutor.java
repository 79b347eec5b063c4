/*
 * Sends a single HTTP request and returns its body as a string. openUrl2 builds the URL or the
 * form body, sets timeouts and the caller's headers, and for POST writes either a url-encoded form
 * or, when files are given, a multipart body whose exact length is worked out first.
 * writeWithProgress does every write except file contents and keeps a running byte count for the
 * listener. Non-2xx codes and any exception give null, and an opened connection is disconnected in
 * every case.
 */
package com.gardenix.utils;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

/**
 * HTTP 请求(HttpURLConnection)。GET 的参数原样接在 url 后面(调用方自己编码)；POST 的参数按表单
 * 编码发送，带文件时用 multipart/form-data，写出过程中回调 HttpProgressListener。返回 2xx 响应的
 * 正文(UTF-8)，其它响应或出错返回 null。
 */
public class HttpExecutor {

	public interface HttpProgressListener {
		/**
		 * 已写出 writeSize 字节，共 totalSize 字节。
		 */
		void onWriteProgress(int totalSize, int writeSize);
	}

	/**
	 * multipart 上传的一个文件：name 为表单字段名，file 为本地路径，fileName 为上传的文件名，
	 * fileContentType 为这一段的 Content-Type。
	 */
	public static class PostFile {
		public String name;
		public String file;
		public String fileName;
		public String fileContentType;
	}

	private static final String CHARSET = "UTF-8";
	/**
	 * Both are in milliseconds: 15 s to connect and 30 s between reads.
	 */
	private int connectTimeout = 15000;
	private int readTimeout = 30000;

	public String openUrl(String url, String method, ArrayList<Pair<String, String>> params, ArrayList<PostFile> files, ArrayList<Pair<String, String>> headers) {
		return openUrl2(url, method, params, files, headers, null);
	}

	/**
	 * @param method "GET" 或 "POST"
	 * @param params 参数，可为 null
	 * @param files 上传的文件，非空时以 multipart 方式 POST
	 * @param headers 另加的请求头，可为 null
	 * @param listener 写出进度，可为 null
	 */
	public String openUrl2(String url, String method, ArrayList<Pair<String, String>> params, ArrayList<PostFile> files, ArrayList<Pair<String, String>> headers, HttpProgressListener listener) {
		HttpURLConnection conn = null;
		try {
			boolean post = "POST".equalsIgnoreCase(method);
			if (!post && params != null && params.size() > 0) {
				StringBuilder sb = new StringBuilder(url);
				sb.append(url.contains("?") ? '&' : '?');
				for (int i = 0; i < params.size(); i++) {
					if (i > 0) sb.append('&');
					sb.append(params.get(i).first).append('=').append(params.get(i).second == null ? "" : params.get(i).second);
				}
				url = sb.toString();
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setInstanceFollowRedirects(true);
			conn.setUseCaches(false);
			conn.setRequestMethod(post ? "POST" : "GET");
			if (headers != null) {
				for (Pair<String, String> h : headers) {
					conn.setRequestProperty(h.first, h.second);
				}
			}
			if (post) {
				conn.setDoOutput(true);
				if (files != null && files.size() > 0) {
					writeMultipart(conn, params, files, listener);
				} else {
					// For example, ("a b", "x&y") is encoded as "a+b=x%26y".
					byte[] body = encodeForm(params).getBytes(CHARSET);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
					// Fixed-length mode sends the body as it is written, with a Content-Length
					// header, instead of buffering all of it in the connection.
					conn.setFixedLengthStreamingMode(body.length);
					OutputStream os = conn.getOutputStream();
					writeWithProgress(os, body, body.length, 0, listener);
					os.close();
				}
			}
			// Reading the response code completes the request, and any redirect has been followed
			// by then.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			// A 2xx body is read to the end and decoded as UTF-8, whatever charset the server
			// declares.
			return new String(bos.toByteArray(), CHARSET);
		} catch (Exception e) {
			PLog.out("HttpExecutor " + url + " : " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String encodeForm(ArrayList<Pair<String, String>> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				if (i > 0) sb.append('&');
				Pair<String, String> p = params.get(i);
				sb.append(URLEncoder.encode(p.first, CHARSET)).append('=');
				sb.append(URLEncoder.encode(p.second == null ? "" : p.second, CHARSET));
			}
		}
		return sb.toString();
	}

	private void writeMultipart(HttpURLConnection conn, ArrayList<Pair<String, String>> params, ArrayList<PostFile> files, HttpProgressListener listener) throws Exception {
		// A random boundary is unlikely to appear inside the uploaded data.
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		// 先算出总长度，按固定长度流式写出，进度即实际写到网络的字节数
		ArrayList<byte[]> heads = new ArrayList<byte[]>();
		StringBuilder fields = new StringBuilder();
		if (params != null) {
			for (Pair<String, String> p : params) {
				fields.append("--").append(boundary).append("\r\n");
				fields.append("Content-Disposition: form-data; name=\"").append(p.first).append("\"\r\n\r\n");
				fields.append(p.second == null ? "" : p.second).append("\r\n");
			}
		}
		byte[] fieldBytes = fields.toString().getBytes(CHARSET);
		long total = fieldBytes.length;
		for (PostFile f : files) {
			// Without a given name the local file's name is used, and the part type falls back to
			// application/octet-stream.
			String fileName = f.fileName != null ? f.fileName : new File(f.file).getName();
			String type = f.fileContentType != null ? f.fileContentType : "application/octet-stream";
			String head = "--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + f.name + "\"; filename=\"" + fileName + "\"\r\n"
					+ "Content-Type: " + type + "\r\n\r\n";
			byte[] h = head.getBytes(CHARSET);
			heads.add(h);
			// Each file adds its part header, its size on disk and 2 bytes for the CRLF that
			// closes the part.
			total += h.length + new File(f.file).length() + 2;
		}
		byte[] tail = ("--" + boundary + "--\r\n").getBytes(CHARSET);
		total += tail.length;
		// The bytes written below must add up to exactly this total, so the order of field,
		// header, file and closing-line writes must stay in step with the sums above.
		conn.setFixedLengthStreamingMode(total);

		OutputStream os = conn.getOutputStream();
		int written = writeWithProgress(os, fieldBytes, (int) total, 0, listener);
		byte[] buf = new byte[8192];
		for (int i = 0; i < files.size(); i++) {
			written = writeWithProgress(os, heads.get(i), (int) total, written, listener);
			InputStream in = new FileInputStream(files.get(i).file);
			try {
				int len;
				while ((len = in.read(buf)) != -1) {
					os.write(buf, 0, len);
					written += len;
					// File bytes are reported after each read of up to 8,192 bytes.
					if (listener != null) listener.onWriteProgress((int) total, written);
				}
			} finally {
				in.close();
			}
			written = writeWithProgress(os, "\r\n".getBytes(CHARSET), (int) total, written, listener);
		}
		writeWithProgress(os, tail, (int) total, written, listener);
		os.flush();
		os.close();
	}

	private static int writeWithProgress(OutputStream os, byte[] data, int total, int written, HttpProgressListener listener) throws Exception {
		int pos = 0;
		while (pos < data.length) {
			// Large parts are written in slices of up to 8,192 bytes, so the listener is called
			// several times per part rather than once.
			int len = Math.min(8192, data.length - pos);
			os.write(data, pos, len);
			pos += len;
			written += len;
			if (listener != null) listener.onWriteProgress(total, written);
		}
		// The returned count is passed into the next call, so progress keeps rising across parts.
		return written;
	}
}
