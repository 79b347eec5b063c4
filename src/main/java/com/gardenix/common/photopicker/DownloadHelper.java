/*
 * Turns an image URL into a local file path, keyed by the MD5 of the URL under cacheDir. A
 * non-empty cached file is returned with no network access. Otherwise the response body streams
 * into a .tmp sibling, which replaces the target only when the download produced bytes.
 */
package com.gardenix.common.photopicker;

import com.gardenix.utils.MD5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 把网络图片下载到缓存目录。同一地址只下载一次(文件名取地址的md5)。下载是阻塞的，不要在主线程调用。
 */
public class DownloadHelper {
	private String cacheDir;

	public DownloadHelper(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	/**
	 * 地址在缓存里对应的文件(不管是否已下载)
	 */
	private String getCacheFile(String url) {
		return cacheDir + File.separator + MD5Utils.md5sum(url) + ".img";
	}

	/**
	 * 返回下载好的本地文件路径，失败返回null
	 */
	public String downloadImageToCache(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		File file = new File(getCacheFile(url));
		// A zero-length file counts as missing and is downloaded again.
		if (file.exists() && file.length() > 0) {
			return file.getAbsolutePath();
		}
		File dir = new File(cacheDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// 先写临时文件，下载完整后再改名，中途失败不会留下半个文件
		File tmpFile = new File(file.getAbsolutePath() + ".tmp");
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		boolean ok = false;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			// Any status other than 200 leaves ok false, so the method returns null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = conn.getInputStream();
				out = new FileOutputStream(tmpFile);
				byte[] buf = new byte[8192];
				int len;
				long total = 0;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					total += len;
				}
				out.close();
				out = null;
				// An empty body or a failed rename counts as failure, and the finally block then
				// deletes the temp file.
				ok = total > 0 && tmpFile.renameTo(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
			if (!ok) {
				tmpFile.delete();
			}
		}
		return ok ? file.getAbsolutePath() : null;
	}
}
