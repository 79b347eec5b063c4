/*
 * Runs in the background to handle client calls that install an update package or download one.
 * Install work goes through PluginManager, and each download runs on its own worker thread. The
 * downloading and installing flags are shared by onCall, the download thread and the install
 * callbacks, and clients can poll both through the query actions. Progress and results are
 * reported according to the update type, through AppUpdateNotify notifications, client callbacks,
 * or both. After a successful silent download with no client connected, the service starts the
 * install itself.
 */
package com.gardenix.services.xiakeappupdate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.gardenix.framework.PluginManager;
import com.gardenix.framework.service.BaseService;
import com.gardenix.utils.dn.DnReq;

import java.io.File;

public class AppUpdateService extends BaseService {
	/**
	 * Set when a download thread starts and cleared at the very end of its run; while it is true,
	 * further downloadApk calls are ignored.
	 */
	private boolean downloading = false;
	/**
	 * True from the moment an install is requested until its completion callback runs; the
	 * isInstalling action reads it.
	 */
	private boolean installing = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onClientConnected() {
		
	}

	@Override
	public void onStart(Intent intent, int flags, int startId) {
	}
	
	/**
	 * Returns a Bundle only for the two query actions; install, download, unknown and null actions
	 * all return null, and install and download report their outcomes later through callClient.
	 */
	@Override
	public Bundle onCall(String action, final Bundle args) {
		if (action != null && action.equals("installPlugin")) {
			final String apkFile = args.getString("apkFile");
			final boolean updateShow = args.getBoolean("updateShow");
			// Set before the call, so an isInstalling query made while the install runs returns
			// true.
			installing = true;
			PluginManager.installPlugin(this, apkFile, updateShow, new PluginManager.PluginInstallStatusListener() {
				
				@Override
				public void onInstallComplete(PluginManager.ErrorInfo errorInfo) {
					installing = false;
					// A connected client receives the raw error code and presents it itself;
					// otherwise the service falls back to a toast.
					if (isClientConnected()) {
						Bundle b = new Bundle();
						b.putString("apkFile", apkFile);
						b.putBoolean("updateShow", updateShow);
						b.putInt("errorCode", errorInfo.errorCode);
						callClient("onInstallComplete", b);
					} else {
						showErrorToast(errorInfo.errorCode);
					}
				}
				
			});
		} else if (action != null && action.equals("isInstalling")) {
			Bundle b = new Bundle();
			b.putBoolean("isInstalling", installing);
			return b;
		} else if (action != null && action.equals("isDownloading")) {
			Bundle b = new Bundle();
			b.putBoolean("isDownloading", downloading);
			return b;
		} else if (action != null && action.equals("downloadApk")) {
			String url = args.getString("apkUrl");
			String filePath = args.getString("apkFile");
			int type = args.getInt("type");
			boolean updateWithWifi = args.getBoolean("updateWithWifi");
			
			// A missing URL or path, or a download already running, drops the request without any
			// reply, so only one ApkDownloadTask runs at a time.
			if (url != null && filePath != null && !downloading) {
				downloading = true;
				ApkDownloadTask downloadTask = new ApkDownloadTask(filePath, url, type, updateWithWifi);
				new Thread(downloadTask).start();
			}
		}
		return null;
	}
	
	/**
	 * Zero means success and shows nothing; codes 1, 3, 5, 6 and 7 each get their own long toast,
	 * and any other non-zero code gets a generic failure message.
	 */
	private void showErrorToast(int errorCode) {
		if (errorCode != 0) {
			if (errorCode == 1) {
				Toast.makeText(this, "更新安装失败，手机内部存储空间不足，请清理手机内部存储空间！", Toast.LENGTH_LONG).show();
			} else if (errorCode == 3) {
				Toast.makeText(this, "更新安装失败，无效的安装文件！", Toast.LENGTH_LONG).show();
			} else if (errorCode == 6) {
				Toast.makeText(this, "更新安装失败，未安装SD卡！", Toast.LENGTH_LONG).show();
			} else if (errorCode == 5) {
				Toast.makeText(this, "更新安装失败，SD卡存储空间不足！", Toast.LENGTH_LONG).show();
			} else if (errorCode == 7) {
				Toast.makeText(this, "更新安装失败，已经是最新版了", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "更新安装失败！", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Runs on its own thread, downloads one file to filePath, and reports progress and the result
	 * according to type.
	 */
	private class ApkDownloadTask implements Runnable {

		private String url = null;
		private String filePath = null;
		private int type = 0;
		private boolean updateWithWifi = false;
		/**
		 * Holds the last reported percentage, so notifications and client calls fire only when the
		 * whole-number percent changes.
		 */
		private int lastProgress = 0;
		
		public ApkDownloadTask(String filePath, String url, int type, boolean updateWithWifi) {
			this.url = url;
			this.filePath = filePath;
			this.type = type;
			this.updateWithWifi = updateWithWifi;
		}
		
		/**
		 * run executes on the worker thread, so the install is posted to the main looper; the
		 * progress notification is cleared first. Failures are only toasted because every caller
		 * reaches here with no client connected.
		 */
		private void installApk(final String apkFile) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					AppUpdateNotify.clearNotify(AppUpdateService.this);
					installing = true;
					PluginManager.installPlugin(AppUpdateService.this, apkFile, false, new PluginManager.PluginInstallStatusListener() {
						
						@Override
						public void onInstallComplete(PluginManager.ErrorInfo errorInfo) {
							installing = false;
							showErrorToast(errorInfo.errorCode);
						}
						
					});
				}
			});
		}
		
		@Override
		public void run() {
			// Creates the parent directories of filePath before downloading; a path with no '/'
			// gets no directory step.
			int index = filePath.lastIndexOf('/');
			if (index != -1) {
				String path = filePath.substring(0, index);
				File file = new File(path);
				file.mkdirs();
			}
			
			DnReq downloadFileReq = new DnReq(url, filePath);
			downloadFileReq.setDnListener(new DnReq.OnDnListener() {
				
				@Override
				public void onProgress(String url, int currentLen, int totalSize) {
					// The 100L makes the product a long, so large sizes don't overflow int; for
					// example, 52,428,800 of 104,857,600 bytes gives 50.
					int progress = (int) (currentLen * 100L / totalSize);
					if (progress != lastProgress) {
						lastProgress = progress;
						// ADVISE only updates the notification; FORCE and SILENTFORCE also push
						// setProgress to the client; SILENTADVISE notifies only when
						// updateWithWifi is false; all other types report no progress.
						switch (type) {
						case AppUpdateClient.ADVISE:
						{
							AppUpdateNotify.notifyProgress(AppUpdateService.this, progress);
							break;
						}
						case AppUpdateClient.FORCE: 
						{
							Bundle b = new Bundle();
							b.putInt("progress", progress);
							callClient("setProgress", b);
							
							AppUpdateNotify.notifyProgress(AppUpdateService.this, progress);
							break;
						}
						case AppUpdateClient.SILENTADVISE: 
						{
							if (!updateWithWifi) {
								AppUpdateNotify.notifyProgress(AppUpdateService.this, progress);
							}
							break;
						}
						case AppUpdateClient.SILENTFORCE:
						{
							Bundle b = new Bundle();
							b.putInt("progress", progress);
							callClient("setProgress", b);
							
							AppUpdateNotify.notifyProgress(AppUpdateService.this, progress);
							break;
						}
						default: ;
						}
					}
				}
				
				@Override
				public void onFinish(String url, String filePath) {}
			});
			// The returned flag picks the success or failure branch below and is also sent to the
			// client.
			boolean success = downloadFileReq.dnFile();
			
			if (success) {
				// For the silent types, the service installs the file itself only when no client
				// is connected; a connected client gets onFinishDownload instead.
				switch (type) {
				case AppUpdateClient.ADVISE:
				{
					AppUpdateNotify.notifyComplete(AppUpdateService.this, filePath);
					break;
				}
				case AppUpdateClient.FORCE: 
				{
					AppUpdateNotify.notifyComplete(AppUpdateService.this, filePath);
					break;
				}
				case AppUpdateClient.SILENTADVISE: 
				{
					if (!updateWithWifi) {
						AppUpdateNotify.notifyComplete(AppUpdateService.this);
					}
					
					if (!isClientConnected()) {
						installApk(filePath);
					}
					break;
				}
				case AppUpdateClient.SILENTFORCE:
				{
					if (!isClientConnected()) {
						AppUpdateNotify.notifyComplete(AppUpdateService.this);
						installApk(filePath);
					} else {
						// With a client connected, the notification is cleared instead of showing
						// completion, and no install starts here.
						AppUpdateNotify.clearNotify(AppUpdateService.this);
					}
					
					break;
				}
				case AppUpdateClient.SILENTWIFI:
				case AppUpdateClient.SILENT:
				{
					if (!isClientConnected()) {
						installApk(filePath);
					}
					break;
				}
				default: ;
				}
			} else {
				// Only the visible types post a failure notification; SILENTWIFI, SILENT and
				// unknown types fail without one.
				switch (type) {
				case AppUpdateClient.ADVISE:
				{
					AppUpdateNotify.notifyError(AppUpdateService.this, "更新下载失败!");
					break;
				}
				case AppUpdateClient.FORCE: 
				{
					AppUpdateNotify.notifyError(AppUpdateService.this, "更新下载失败!");
					break;
				}
				case AppUpdateClient.SILENTADVISE: 
				{
					if (!updateWithWifi) {
						AppUpdateNotify.notifyError(AppUpdateService.this, "更新下载失败!");
					}
					break;
				}
				case AppUpdateClient.SILENTFORCE:
				{
					AppUpdateNotify.notifyError(AppUpdateService.this, "更新下载失败!");
					break;
				}
				default: ;
				}
			}
			
			// Sent on both success and failure; downloading is reset only after this call, so a
			// downloadApk that arrives in between is still refused.
			Bundle b = new Bundle();
			b.putBoolean("success", success);
			b.putBoolean("updateWithWifi", updateWithWifi);
			b.putString("apkFile", filePath);
			callClient("onFinishDownload", b);
			downloading = false;
		}
		
	}
}
