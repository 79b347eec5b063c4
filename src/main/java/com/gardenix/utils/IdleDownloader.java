/*
 * Downloads one URL with HTTP GET into a ".tmp" file beside savePath, and renames it to savePath
 * only when the received byte count checks out. After each chunk it waits while
 * NetworkIdleStatusManager reports the network as busy. download() blocks the calling thread and
 * keeps the open request in the connection field, which cancelReq() disconnects; download() itself
 * calls cancelReq() before starting and again in its finally block. The listener gets progress per
 * chunk when the length is known, then onFinish, and is then cleared, so a second download()
 * reports nothing.
 */
package com.gardenix.utils;

import com.gardenix.utils.dn.DnReq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IdleDownloader {
	private HttpURLConnection connection;
	private String url;
	private String savePath;
	private DnReq.OnDnListener listener;
	
	public IdleDownloader(String url, String savePath, DnReq.OnDnListener listener) {
		this.url = url;
		this.savePath = savePath;
		this.listener = listener;
	}

	public void cancelReq()
	{
		if (connection != null)
		{
			connection.disconnect();
			connection = null;
		}
	}
	public boolean download() {
		
		boolean isDownloadOk = false;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			cancelReq();
			
			URL targetUrl = new URL(url);
			connection = (HttpURLConnection) targetUrl.openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");
		    connection.setConnectTimeout(20000);
		    connection.setReadTimeout(100000);
			connection.setDoInput(true);
			connection.setRequestProperty("Accept-Encoding", "identity");

			
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				int contentLen = connection.getContentLength();
				is = connection.getInputStream();

				byte[] buf = new byte[1024];
				boolean isComplete = true;
				
				// A zero Content-Length is handled like an unknown one (-1), so no progress is
				// reported and any non-empty body is accepted.
				if (contentLen == 0)
					contentLen = -1;

				
				// The temp name is savePath cut at the last '.' of its file name, e.g. "x/a.jpg" becomes
				// "x/a.tmp"; a file name without a '.' just gets ".tmp" appended.
				int dot = savePath.lastIndexOf('.');
				String tempPath = dot > Math.max(savePath.lastIndexOf('/'), savePath.lastIndexOf(File.separatorChar)) ? savePath.substring(0, dot) : savePath;
				tempPath += ".tmp";
				fos = new FileOutputStream(tempPath);
				int totalLen = 0;
				while (true) {
					int len = is.read(buf, 0, buf.length);
					if(len == -1) {
						break;
					}
					
					
					totalLen += len;
					fos.write(buf, 0, len);
					// Interruption is checked after each chunk has been written; it marks the
					// download incomplete, so the temp file is not renamed.
					if(Thread.interrupted()) {
						isComplete = false;
						break;
					}
					
					if(contentLen > 0 && listener != null) {
						listener.onProgress(url, totalLen, contentLen);
					}
					
					
					// wait until the network is idle before reading on
					boolean is_idle = NetworkIdleStatusManager.isIdle(); 
					while (!is_idle) {
						Thread.sleep(10);
						is_idle = NetworkIdleStatusManager.isIdle();
					}
					
				}
				
				
				fos.close();
				
				// Example: with Content-Length 5000 and 4096 bytes read, the download fails; with
				// an unknown length, only an empty body fails.
				if (!isComplete || (contentLen > 0 && totalLen != contentLen) || (contentLen <= 0 && totalLen <= 0)) {
					isDownloadOk = false;
				}else {
					File file = new File(tempPath);
					isDownloadOk = file.renameTo(new File(savePath));
				}

				is.close();
			} else {
				System.out.println("" + connection.getResponseMessage());
				isDownloadOk = false;
			}
		} catch (Exception e) {
			System.out.println("" + e.getMessage());
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (Exception ignored) { }
			}
			if (is != null) {
				try { is.close(); } catch (Exception ignored) { }
			}
			cancelReq();
		}
		
		
        if (listener != null) {   
        	listener.onFinish(url, isDownloadOk ? savePath : null);
        }
        
        listener = null;
		
		return isDownloadOk;
	}
}
