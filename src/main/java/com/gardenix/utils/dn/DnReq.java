/*
 * Fetches one URL with HttpURLConnection into filePath + ".dntmp". filePath is replaced by a
 * rename only when the body is complete and the request was not cancelled. Progress is reported
 * after each read when the length is known. onFinish is sent once at the end unless cancel() was
 * called, and cancel() also disconnects the live connection from another thread. Every path
 * through dnFile ends with the temporary file deleted.
 */
package com.gardenix.utils.dn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 一次下载：把 url 的内容存到 filePath。先写到旁边的临时文件，读完整了才改名为 filePath，所以
 * filePath 要么不存在，要么是完整的文件。dnFile() 在调用线程里同步下载。
 */
public class DnReq {

	public interface OnDnListener {
		/**
		 * 下载结束；失败时 filePath 为 null。
		 */
		void onFinish(String url, String filePath);

		/**
		 * curSize 为已下载字节数，totalSize 为总长度(服务器给出长度时才回调)。
		 */
		void onProgress(String url, int curSize, int totalSize);
	}

	private String url;
	private String filePath;
	private OnDnListener listener;
	private volatile boolean cancelled = false;
	/**
	 * Volatile so that cancel() on another thread sees the connection opened in dnFile.
	 */
	private volatile HttpURLConnection connection;

	public DnReq(String url, String filePath) {
		this.url = url;
		this.filePath = filePath;
	}

	public void setDnListener(OnDnListener listener) {
		this.listener = listener;
	}

	public String getUrl() {
		return url;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * 取消：正在进行的读取尽快结束，dnFile() 返回 false，且不再回调。
	 */
	public void cancel() {
		cancelled = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * 同步下载，成功返回 true。结束时(未取消)回调 onFinish。
	 */
	public boolean dnFile() {
		boolean success = false;
		File tmpFile = new File(filePath + ".dntmp");
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			File parent = tmpFile.getParentFile();
			// If the directory cannot be created, opening the temporary file throws and the
			// download fails.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			// 保持 Content-Length 与实际读到的字节数一致
			conn.setRequestProperty("Accept-Encoding", "identity");
			if (!cancelled) {
				int code = conn.getResponseCode();
				// Only 2xx responses count; redirects have already been followed by the
				// connection.
				if (code >= 200 && code < 300) {
					// Is -1 when the server gives no length; in that case no progress callbacks
					// are sent.
					int total = conn.getContentLength();
					is = conn.getInputStream();
					fos = new FileOutputStream(tmpFile);
					byte[] buf = new byte[8192];
					int len;
					int cur = 0;
					while (!cancelled && (len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
						cur += len;
						if (total > 0 && listener != null) {
							listener.onProgress(url, cur, total);
						}
					}
					fos.close();
					fos = null;
					// If the length is known, the bytes read must equal it. An unknown length
					// needs at least one byte, and a declared length of zero accepts an empty
					// body. For example, total 1000 with 800 read fails, and total -1 with 0 read
					// fails.
					if (!cancelled && (total <= 0 || cur == total) && (cur > 0 || total == 0)) {
						File dst = new File(filePath);
						if (dst.exists()) {
							// Removes any old copy so the rename can take its place.
							dst.delete();
						}
						success = tmpFile.renameTo(dst);
					}
				}
			}
		} catch (Exception e) {
			success = false;
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {
			}
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {
			}
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			// Removes the leftover temporary file after a failure; after a successful rename it no
			// longer exists.
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
		}
		if (!cancelled && listener != null) {
			listener.onFinish(url, success ? filePath : null);
		}
		// A cancel that arrives after the rename still returns false, even though the file is
		// kept.
		return success && !cancelled;
	}
}
