/*
 * Downloads a resource's first URL into a temp file, resuming from any bytes that file already
 * holds, then decrypts or copies it to its final path. The manager's executor calls run(), which
 * records the temp path in resourceFiles and calls downloadUrl. A finished body, or a 416 reply
 * whose full length matches the local file, leads to completeDownload. A ProgressReporter thread
 * reads the volatile counters that the download loop writes and reports speed through the
 * DownloadManager singleton. Pausing or deleting only sets the stopped flag, and finish() then
 * tells the manager once, so it can start the next entry.
 */
package com.gardenix.mine.resource.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gardenix.ctrls.Toast;
import com.gardenix.encrypt.EncryptUtils;
import com.gardenix.utils.MD5Utils;
import com.gardenix.utils.MessageStateMonitor;
import com.gardenix.utils.MessageStateMonitor.ResourceMsgState;
import com.gardenix.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Each instance serves one ResourceInfo and runs once; its stopped and finished flags are only
 * ever set to true.
 */
public class DownloadEntry implements ResOperateActionListener, Runnable {
	  /**
	   * Set by onPause, onDelete, completeDownload and the end of run(); every loop polls it
	   * through isStopped(), which also triggers finish().
	   */
	  private volatile boolean stopped = false;
	  /**
	   * Guards finish() so the manager's running count is decremented only once per entry.
	   */
	  private volatile boolean finished = false;
	  /**
	   * Bytes read since the reporter last sampled; the download thread adds to it and the
	   * reporter reads and zeroes it, both under this object's lock.
	   */
	  private volatile int pendingBytes = 0;
	  /**
	   * downloadedBytes counts a resumed prefix too; totalLength is the full expected size, or -1
	   * when the server gives none.
	   */
	  private volatile long downloadedBytes = 0;
	  private volatile long totalLength = 0;
	  private ResourceInfo resourceInfo;
	  /**
	   * Held softly, so the 404 toast is skipped once the Context has been cleared.
	   */
	  private SoftReference<Context> contextRef;
	  
	  public DownloadEntry(Context context, ResourceInfo resourceInfo) {
		    this.resourceInfo = resourceInfo;
		    contextRef = new SoftReference<Context>(context);
	}
	
	/**
	 * Returns the HTTP status code. Returns 0 if either argument is empty, the URL is malformed or
	 * an IOException occurs. A file already at filePath is resumed by appending to it when the
	 * server honours the range.
	 */
	private int downloadUrl(String urlString, String filePath) {
		if (TextUtils.isEmpty(urlString) || TextUtils.isEmpty(filePath)) {
			return 0;
		}
		
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			// A malformed URL reports FAIL, while empty arguments return 0 with no state change.
			applyState(MessageStateMonitor.ResourceMsgState.FAIL);
			e.printStackTrace();
			return 0;
		}
		
		try {
			File saveFile = new File(filePath);
			long fileLength = 0;
			// The size of an existing temp file becomes the Range start; e.g. 1000 bytes on disk
			// asks for bytes=1000-.
			if(saveFile.exists()) {
				fileLength = saveFile.length();
			}
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Referer", urlString);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setInstanceFollowRedirects(true);
			
			// These replace the 5000 ms connect timeout set above, so connecting may take up to 20
			// s and each read up to 30 s.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(30000);
			connection.setDoInput(true);
			connection.setRequestProperty("Range", "bytes=" + fileLength + "-");
			// Asking for identity encoding keeps Content-Length and the range offsets in the same
			// bytes that are written to disk.
			connection.setRequestProperty("Accept-Encoding", "identity");
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
				// A 200 means the server ignored the Range and sends the whole body, so the offset
				// is dropped and the file is rewritten from the start; a 206 keeps the offset.
				if (code == HttpURLConnection.HTTP_OK) {
					fileLength = 0;
				}
				// One reporter thread per successful response; it loops until isStopped() is true.
				new Thread(new ProgressReporter()).start();
				int contentLength = connection.getContentLength();
				// Example: 1000 bytes on disk and a 206 with Content-Length 4000 give totalLength
				// 5000, and downloadedBytes starts at 1000.
				totalLength = contentLength < 0 ? -1 : contentLength + fileLength;
				resourceInfo.fileLength = totalLength;
				InputStream is = connection.getInputStream();
				int length = 0; 
				byte[] data = new byte[2048];
				downloadedBytes = fileLength;
				// A zero length is also treated as unknown, which turns off percentage progress
				// below.
				if (totalLength == 0) {
					totalLength = -1; 
				}
				// When resuming, append mode keeps the bytes already on disk, in front of the resumed range.
				FileOutputStream fos = null;
				try {
				fos = new FileOutputStream(filePath, fileLength > 0);
				while ((length = is.read(data, 0, data.length)) != -1) {
					downloadedBytes += length;  
					synchronized (this) {
						pendingBytes += length;
					}
					fos.write(data, 0, length);  
					// Integer percentage of the full size, e.g. 2500 of 5000 bytes gives 50; with
					// an unknown total the stored value is kept, and storage is written only when
					// the percentage changes.
					int progress = totalLength > 0 ? (int) (downloadedBytes * 100 / totalLength) : resourceInfo.progress;
					if (progress != resourceInfo.progress) {
						resourceInfo.progress = progress;
						updateResourceInfo(resourceInfo);
					}
					// Checked after the chunk is written, so a pause keeps every byte read so far.
					// If stopped, notifyState turns this FAIL into PAUSE; an interrupt alone stays
					// FAIL.
					if (Thread.interrupted() || isStopped()) {
						System.out.println("interrupted");
						notifyState(ResourceMsgState.FAIL);
						break;
					}

				}
				} finally {
					if (fos != null) {
						fos.close();
					}
					is.close();
					connection.disconnect();
				}
				// Completes only when the byte count reaches the expected total, or, with no
				// length given, when the body ends unstopped. A stopped
				// download leaves its partial file for a later resume.
				if (downloadedBytes > 0 && (totalLength > 0 ? downloadedBytes == totalLength : length == -1)){
					completeDownload();
				}
			} else if (code == 416) {
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setInstanceFollowRedirects(true);
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(30000);
				connection.setDoInput(true);
				connection.setRequestProperty("Accept-Encoding", "identity");
				int code2 = connection.getResponseCode();
				if (code2 == HttpURLConnection.HTTP_OK){
					if(connection.getContentLength() == fileLength){
						completeDownload();
					} else {
						applyState(ResourceMsgState.FAIL);
					}
				} else {
					applyState(ResourceMsgState.FAIL);
				}
			} else {
				applyState(ResourceMsgState.FAIL);
			}
			// The status code is returned even after a failure state was applied, so run() can
			// react to a 404.
			return code;
		} catch (IOException e) {
			applyState(ResourceMsgState.FAIL);
			e.printStackTrace();
		}
		
		return 0;
	}

	/**
	 * Samples pendingBytes and pushes downloaded, total and speed to the manager about once per
	 * interval; with interval 1, speed is the bytes counted since the last report.
	 */
	private class ProgressReporter implements Runnable {
	    int interval = 1;

	    @Override
	    public void run() {
	      // Because isStopped() calls finish(), this thread may be the one that releases the
	      // manager's slot.
	      while (!isStopped()) {
	        if (pendingBytes > 0) {
	          int speed;
	          // Reading and zeroing under the entry's lock keeps bytes that the download thread
	          // adds between the two steps from being lost.
	          synchronized (DownloadEntry.this) {
	            speed = pendingBytes / interval;
	            pendingBytes = 0;
	          }
	          DownloadManager.getInstance().onDownLoadStateChangeCallBack(resourceInfo, downloadedBytes, totalLength, speed);
	          try {
	            Thread.sleep(interval * 1000);
	          } catch (InterruptedException e) {
	            e.printStackTrace();
	          }
	        }
	      }
	    }
	}
	
	/**
	 * Turns the temp file at resourceFiles.get(0) into the file at the path from ResourceConfig,
	 * decrypting it with the resource key when one is set, then records FINISH and removes the
	 * resource through deleteDownloadResource.
	 */
	private void completeDownload() {
		String desFile = ResourceConfig.getDownloadFile(resourceInfo);
		String srcFile = "";
		if (resourceInfo.resourceFiles != null && resourceInfo.resourceFiles.size() > 0) {
			srcFile = resourceInfo.resourceFiles.get(0);
		}
		
		String retStr = "";
		if (!TextUtils.isEmpty(resourceInfo.key)) {
			try {
				if (!TextUtils.isEmpty(srcFile)) {
					// The path that decrypter returns, not desFile, becomes the resource's file.
					retStr = EncryptUtils.decrypter(srcFile, desFile, resourceInfo.key.getBytes());
					// The temp file is deleted and resourceFiles replaced only when decrypter
					// returns non-null. Otherwise resourceFiles still holds the temp path and the
					// download fails.
					if (null != retStr) {
						Utils.delFiles(new String[]{srcFile});
						if (resourceInfo.resourceFiles == null) {
							resourceInfo.resourceFiles = new ArrayList<String>();
						} else {
							resourceInfo.resourceFiles.clear();
						}
						resourceInfo.resourceFiles.add(retStr);
					} else {
						applyState(ResourceMsgState.FAIL);
						return;
					}
				} 
			} catch (IOException e) {
				e.printStackTrace();
				applyState(ResourceMsgState.FAIL);
				return;
			}
		} else {
			// Without a key the temp file is copied, then deleted; an exception here is only
			// logged, and resourceFiles still switches to desFile.
			try {
				if (!TextUtils.isEmpty(srcFile)) {
					// copyFileTo returns null on failure rather than throwing; the temp file is
					// then kept for a later retry.
					if (Utils.copyFileTo(srcFile, desFile) == null) {
						applyState(ResourceMsgState.FAIL);
						return;
					}
					Utils.delFiles(new String[]{srcFile});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (resourceInfo.resourceFiles == null) {
		resourceInfo.resourceFiles = new ArrayList<String>();
	} else {
		resourceInfo.resourceFiles.clear();
	}
	resourceInfo.resourceFiles.add(desFile);
		}

		// The monitor receives FINISH first; notifyState then tells the listeners, whose
		// onComplete also runs because the state is FINISH.
		DownloadManager.getInstance().setMessageStae(resourceInfo, ResourceMsgState.FINISH);
		notifyState(ResourceMsgState.FINISH);
		
		resourceInfo.messageState = ResourceMsgState.FINISH;
		// stopped is still false here, so updateResourceInfo saves the FINISH state instead of
		// returning early.
		updateResourceInfo(resourceInfo);
		ResourceConfig.getInstance().deleteDownloadResource(resourceInfo);
		// Ends the reporter thread and makes the next isStopped() call notify the manager.
		stopped = true;
	}
	
	/**
	 * 更新资源信息
	 * 
	 * @param resourceInfo
	 */
	private void updateResourceInfo(ResourceInfo resourceInfo) {
		// Once stopped, any state other than PAUSE or FINISH is rewritten to PAUSE and saved, and
		// PAUSE or FINISH are not saved again; a running entry saves its state as it is.
		if (isStopped()){
			if (resourceInfo.messageState == ResourceMsgState.PAUSE || resourceInfo.messageState == ResourceMsgState.FINISH) {
				return;
			}
			resourceInfo.messageState = ResourceMsgState.PAUSE;
			 ResourceConfig.getInstance().updateDownloadResource(resourceInfo);
		} else {
		    ResourceConfig.getInstance().updateDownloadResource(resourceInfo);
		}
	}
	
	/**
	 * A stopped entry reports PAUSE whatever state was asked for.
	 */
	private void notifyState(ResourceMsgState messageState) {
		resourceInfo.messageState = messageState;
		if(isStopped() && resourceInfo.messageState != ResourceMsgState.PAUSE){
			 resourceInfo.messageState = ResourceMsgState.PAUSE;
			 updateResourceInfo(resourceInfo);
		}
		DownloadManager.getInstance().onDownLoadStateChangeCallBack(resourceInfo);
	}
	
	/**
	 * Traced for a stopped entry and FAIL: listeners see PAUSE, the saved record becomes PAUSE,
	 * and the monitor receives FAIL.
	 */
	private void applyState(ResourceMsgState messageState) {
		notifyState(messageState);
		resourceInfo.messageState = messageState;
		updateResourceInfo(resourceInfo);
		DownloadManager.getInstance().setMessageStae(resourceInfo, messageState);
	}
	
	/**
	 * Has a side effect: the first call that sees stopped also runs finish().
	 */
	private boolean isStopped() {
		if(stopped) {
			finish();
		}
		return stopped;
	}

	  /**
	   * Synchronized with the finished flag, so the reporter and download threads cannot both
	   * release the slot.
	   */
	  public synchronized void finish() {
		    if (!finished) {
		      finished = true;
		      DownloadManager.getInstance().requestEntryFinish();
		    }
	 }
	  
	  public ResourceInfo getResourceInfo() {
		    return resourceInfo;
	  }

	  /**
	   * onDelete and onPause only raise the flag; the loop stops at its next chunk and leaves the
	   * temp file in place.
	   */
	  @Override
	  public void onDelete() {
		    stopped = true;
	  }

	  @Override
	  public void onPause() {
		    stopped = true;
	  }
	
	@Override
	public void run() {
		
		// Only the first URL is ever downloaded.
		if(null != resourceInfo && null != resourceInfo.resourceUrls && resourceInfo.resourceUrls.size() > 0) {
			notifyState(ResourceMsgState.LOADING);
			DownloadManager.getInstance().setMessageStae(resourceInfo, ResourceMsgState.LOADING);
			String saveDir = Utils.getSdcardPath() + "/Dowhat/" + "appdata/temp";
			File saveFile = new File(saveDir);
			if (!saveFile.exists()) {
				saveFile.mkdirs();
			}
			
			// The temp name depends only on the first URL, so a later run for the same URL finds
			// and resumes the same partial file.
			String localPath = saveDir + File.separator + MD5Utils.md5sum(resourceInfo.resourceUrls.get(0));
			if (resourceInfo.resourceFiles == null) {
				resourceInfo.resourceFiles = new ArrayList<String>();
			} else {
				resourceInfo.resourceFiles.clear();
			}
			// completeDownload reads the temp path back from resourceFiles.get(0).
			resourceInfo.resourceFiles.add(localPath);
			int code = downloadUrl(resourceInfo.resourceUrls.get(0), localPath);
			// Posted to the main looper because this runs on the executor thread.
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				if (null != contextRef.get()) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(contextRef.get(),"文件不存在", 0).show();
						}
					});
				}
			}
		} 
		
		// Always reached, so the reporter ends and the manager's slot is released even when
		// nothing was downloaded.
		stopped = true;
		finish();
	}

}
