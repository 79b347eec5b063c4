/*
 * Sends an HTTP or HTTPS request built from an Mbundle and returns the response body as a string.
 * openUrl first takes the optional file entries "pic" and "mp3", with their form field names
 * "formname" and "soundkey", out of the bundle. For GET it appends the remaining entries as a
 * query string. For POST it writes them either as a url-encoded body or, when a file path is
 * present, as a multipart body built by postTextParams and writeFilePart around the shared
 * BOUNDARY. The status of the last response is kept in mResponseCode, which is instance state
 * shared across calls.
 */
package com.gardenix.common.share;

import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class HttpRquestUtils {
	/**
	 * Multipart delimiter sent in the Content-Type header; each part starts with PRE_BOUNDARY and
	 * the body is closed by END_BOUNDARY, as multipart/form-data requires.
	 */
	public static final String BOUNDARY = "SN91M0T7FZM7SK";
	public static final String PRE_BOUNDARY = "--" + BOUNDARY;
	public static final String END_BOUNDARY = PRE_BOUNDARY + "--";
	/**
	 * Set by openUrl from the response status; it stays 0 until a status is read and keeps the
	 * last value between calls.
	 */
	public int mResponseCode = 0;

	/**
	 * 读取页面中的流数据
	 *
	 * @param in
	 * @return
	 * @throws IOException
	 */
	private String readStream(InputStream in) throws IOException {
		// A null stream, as getErrorStream can give when there is no error body, returns null.
		// Lines are joined without their line terminators, and the stream is closed only after a
		// full read.
		String result = null;
		if (in == null) {
			return result;
		}
		StringBuilder sb = new StringBuilder();
		String line = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(in), 1000);
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		in.close();
		return sb.toString();
	}

	/**
	 * Writes one file part: the boundary, headers naming the field and giving the full path as
	 * filename, a blank line, then the file bytes copied in 1 KB chunks. An IOException stops the
	 * copy and is not passed on; openUrl checks each path with requireReadable before connecting,
	 * so a missing file fails the call before any bytes are sent.
	 */
	private void writeFilePart(OutputStream dos, String key, String path) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(PRE_BOUNDARY).append("\r\n");
			sb.append("Content-Disposition: form-data; ");
			sb.append("name=\"").append(key).append("\"; ");
			sb.append("filename=\"").append(path);
			sb.append("\"\r\n");
			sb.append("Content-Type:").append("application/octet-stream").append("\r\n\r\n");
			dos.write(sb.toString().getBytes());
			File file = new File(path);
			InputStream fis = new FileInputStream(file);
			try {
				byte[] buffer = new byte[1024];
				int count = 0;
				while ((count = fis.read(buffer)) != -1) {
					dos.write(buffer, 0, count);
				}
			} finally {
				fis.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Throws FileNotFoundException, an IOException, when the path is not a readable regular file.
	 */
	private void requireReadable(String path) throws FileNotFoundException {
		File file = new File(path);
		if (!file.isFile() || !file.canRead()) {
			throw new FileNotFoundException(path);
		}
	}

	/**
	 * Joins entries in insertion order as key=value pairs, each side URL-encoded with the platform
	 * default charset; a null or empty bundle gives an empty string. Example: a=1 and b="x y" give
	 * a=1&b=x+y.
	 */
	public String encodeParams(Mbundle mbundle) {
		if(mbundle == null) return "";
		StringBuilder buf = new StringBuilder();
		int count = 0;
		for (int i = 0; i < mbundle.size(); i++) {
			// count only marks whether the first pair has been written, so & goes between pairs
			// and never in front.
			if (count == 0) {
				count++;
			} else {
				buf.append("&");
			}
			buf.append(URLEncoder.encode(mbundle.getKey(i))).append("=").append(URLEncoder.encode(mbundle.getValue(i)));
		}
		return buf.toString();
	}

	public String openUrl(String url, String method, Mbundle mbundle) throws IOException {
		HttpURLConnection conn = null;
		String fromkey = "";
		String picPath = null;

		String soundkey = "";
		String soundPath = null;

		// File entries are removed so they are not also sent as text fields or query parameters;
		// this changes the caller's Mbundle.
		if (mbundle.contains("pic")) {
			picPath = mbundle.getValue("pic");
			mbundle.remove("pic");
			// The field name is read only when "pic" is present; with no "formname" entry it is
			// null and is written into the header as the text null.
			fromkey = mbundle.getValue("formname");
			mbundle.remove("formname");
		}
		if (mbundle.contains("mp3")) {
			soundPath = mbundle.getValue("mp3");
			mbundle.remove("mp3");
			soundkey = mbundle.getValue("soundkey");
			mbundle.remove("soundkey");
		}
		// GET puts every remaining parameter in the query string; an empty bundle leaves the URL
		// ending in a bare ?.
		if (method.equals("GET")) {
			url = url + "?" + encodeParams(mbundle);
		}

		// Both branches open the connection the same way; the URL scheme decides which class
		// openConnection returns, and the https branch only adds a cast.
		if (url.startsWith("https")) {
			URL httpsurl = new URL(url);
			conn = (HttpsURLConnection) httpsurl.openConnection();
		} else {
			URL httpsurl = new URL(url);
			conn = (HttpURLConnection) httpsurl.openConnection();
		}

		// Any method other than POST sends no body and keeps the connection's default method, GET.
		if (method.equals("POST")) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			OutputStream dos = null;
			byte[] data = null;
			try {
				// A non-blank path in either file entry switches the body to multipart; otherwise
				// the parameters go url-encoded with an exact Content-Length.
				if ((picPath != null && picPath.trim().length() > 0) || (soundPath != null && soundPath.trim().length() > 0)) {
					if (picPath != null && picPath.trim().length() > 0) {
						requireReadable(picPath);
					}
					if (soundPath != null && soundPath.trim().length() > 0) {
						requireReadable(soundPath);
					}
					conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
					conn.connect();
					dos = new BufferedOutputStream(conn.getOutputStream());
					// Text fields come first, each as its own part, then each file part followed
					// by CRLF before the next boundary, then the closing boundary.
					postTextParams(dos, mbundle.mParameters);
					if (picPath != null && picPath.trim().length() > 0) {
						writeFilePart(dos, fromkey, picPath);
						String end = "\r\n";
						dos.write(end.getBytes());
					}
					if (soundPath != null && soundPath.trim().length() > 0) {
						writeFilePart(dos, soundkey, soundPath);
						String end = "\r\n";
						dos.write(end.getBytes());
					}
					StringBuilder sb = new StringBuilder();
					sb.append(END_BOUNDARY).append("\r\n");
					dos.write(sb.toString().getBytes());
					dos.flush();
					dos.close();
				} else {
					data = encodeParams(mbundle).getBytes();
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("Content-Length", String.valueOf(data.length));
					conn.connect();
					dos = new BufferedOutputStream(conn.getOutputStream());
					dos.write(data);
					dos.flush();
					dos.close();
				}
			} catch (IOException e) {
				// On a write failure the connection is closed and the exception rethrown, so no
				// response is read.
				conn.disconnect();
				throw e;
			}
		}

		// For GET this call is what connects. A status of 400 or more makes getInputStream throw
		// (FileNotFoundException for 404), and the catch blocks read the error body instead.
		try {
			mResponseCode = conn.getResponseCode();
			return readStream(conn.getInputStream());

		} catch (FileNotFoundException e) {
			return readStream(conn.getErrorStream());
		} catch (Exception e) {
			return readStream(conn.getErrorStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 生成参数
	 */
	public void postTextParams(OutputStream dos, Bundle mParameters) {
		// Builds every text part in memory in the Bundle's key order and writes them in one call;
		// each part is the boundary line, a header naming the key, a blank line, the value and
		// CRLF. A null Bundle writes nothing.
		if (mParameters != null) {
			StringBuilder sb = new StringBuilder();
			try {
				for (String key : mParameters.keySet()) {
					sb.append(PRE_BOUNDARY).append("\r\n");
					sb.append("content-disposition: form-data; ");
					sb.append("name=").append("\"").append(key).append("\"\r\n\r\n");
					sb.append(mParameters.getString(key)).append("\r\n");
				}
			} catch (Exception e) {
			}
			// getBytes uses the platform default charset, as the file part headers do.
			byte[] texts = sb.toString().getBytes();
			try {
				dos.write(texts);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}


	/**
	 * Reads a whole file into memory; returns null if it cannot be opened or read.
	 */
	public byte[] toBinaney(String filePath) {
		File file = new File(filePath);
		byte[] bytes = null;
		try {
			InputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = fis.read(buffer)) != -1) {
				bos.write(buffer, 0, count);
			}
			bos.close();
			bytes = bos.toByteArray();
			fis.close();
			return bytes;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
