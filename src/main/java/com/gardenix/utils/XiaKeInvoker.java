/*
 * Makes sure a companion app package is present: if it is installed it may be launched, otherwise
 * its APK is fetched on a background thread and the installer may be opened. The listener, the
 * download flag and the auto-launch flag are static, so every instance shares them. An instance's
 * open() turns auto-launch on and publishes its listener, and stop() clears both. check() takes
 * the same path only on Wi-Fi and leaves auto-launch unchanged. Progress and finish callbacks are
 * posted to the main looper.
 */
package com.gardenix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.gardenix.utils.dn.DnReq;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class XiaKeInvoker {
	private static final String xiakePackage = "com.gardenix.xiake";
	/**
	 * Receives all callbacks; it is set only through an opened instance and cleared by stop().
	 */
	private static OnStatusListener sharedListener = null;
	/**
	 * Set while a download thread runs, so a repeated call only re-reports the start instead of
	 * spawning a second thread.
	 */
	private static boolean downloading = false;
	/**
	 * When false, a finished download or an installed package is reported but nothing is launched.
	 */
	private static boolean autoLaunch = false;

	public interface OnStatusListener {
		void onDownloadBegin(String msg);

		void onDownloadFinish(boolean success, String msg);

		void onProgress(String msg);
	}

	private OnStatusListener statusListener;
	private boolean opened = false;


	private static void installOrDownload(final Context context) {
		if (isExisted(context)) {
			if (autoLaunch) {
				context.startActivity(context.getPackageManager().getLaunchIntentForPackage("com.gardenix.xiake"));
			}
		} else if (downloading) {
			if (sharedListener != null) {
				sharedListener.onDownloadBegin("下载中...");
			}
		} else {
			if (sharedListener != null) {
				sharedListener.onDownloadBegin("下载中...");
			}
			downloading = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String saveDir = Utils.getSdcardPath() + "/Dowhat/local/xiakeapksave";
					String link_apk = null;
					String downloadUrl = "https://apps.example/download/download_android.php";
					// Direct package links skip the network lookup below.
					if (downloadUrl.endsWith(".apk") || downloadUrl.endsWith(".APK")) {
						link_apk = downloadUrl;
					} else {
						// Resolve the real package link behind the download page
						try {
							URL url = new URL(downloadUrl);
							HttpURLConnection client = (HttpURLConnection) url.openConnection();
							// With redirects followed, a 200 response's getURL() is the final
							// address; a 302 can still surface when the redirect is not followed
							// automatically, such as across protocols.
							client.setInstanceFollowRedirects(true);
							client.setRequestMethod("GET");
							client.setConnectTimeout(20000);
							client.setReadTimeout(30000);
							int code = client.getResponseCode();
							if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
								link_apk = client.getHeaderField("Location");
							}
							if (code == HttpURLConnection.HTTP_OK) {
								URL realUrl = client.getURL();
								link_apk = realUrl.toString();
							}
							client.disconnect();
						} catch (Exception e) {
						}
					}
					if (link_apk != null && (link_apk.endsWith(".apk") || link_apk.endsWith(".APK"))) {
						String fileName;
						int index = link_apk.lastIndexOf('/');
						if (index == -1) {
							fileName = link_apk;
						} else {
							fileName = link_apk.substring(index + 1);
						}
						// Query text is cut off, for example "get?name=app.apk" becomes "get".
						index = fileName.lastIndexOf('?');
						if (index != -1) {
							fileName = fileName.substring(0, index);
						}
						String savePath = saveDir + "/" + fileName;

						File tempFile = new File(savePath);
						// A file already saved under this name is reused without downloading
						// again.
						if (tempFile.exists()) {
							if (autoLaunch) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(tempFile), "application/vnd.android.package-archive");
								context.startActivity(intent);
							}
							postFinish(true, "下载完毕，正在安装应用");
						} else {
							tempFile = new File(saveDir);
							if (!tempFile.exists()) {
								tempFile.mkdirs();
							}
							IdleDownloader idleDownloader = new IdleDownloader(link_apk, savePath, new DnReq.OnDnListener() {
								@Override
								public void onProgress(String url, int have, int total) {
									// A non-positive total means the length is unknown, so no
									// progress is shown; 5242880 bytes would show as 5.00M.
									if (total > 0) {
										postProgress(String.format(Locale.getDefault(), "下载中...%.02f/%.02fM", (float) have / 1024.0f / 1024, (float) total / 1024.0f / 1024));
									}
								}

								@Override
								public void onFinish(String url, String filePath) {

								}
							});
							// Blocks this worker thread until the transfer ends.
							boolean ret = idleDownloader.download();
							if (ret) {
								if (autoLaunch) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(new File(savePath)), "application/vnd.android.package-archive");
									context.startActivity(intent);
								}
								postFinish(true, "下载完毕，正在安装应用");
							} else {
								postFinish(false, "下载失败，请检查网络设置");
							}
						}
					} else {
						if (link_apk == null) {
							postFinish(false, "下载失败，请检查网络设置");
						} else {
							postFinish(false, "下载失败，安装包链接错误");
						}
					}
					// postFinish has already cleared the flag on every path that reaches here.
					downloading = false;
				}
			}).start();
		}
	}

	private static void postProgress(final String msg) {
		// Callbacks must run on the UI thread, not the download thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sharedListener != null) {
					sharedListener.onProgress(msg);
				}
			}
		});
	}

	private static void postFinish(final boolean success, final String msg) {
		// Cleared before posting, so a finish callback may start a new download.
		downloading = false;
		if (sharedListener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Checked again because stop() may clear the listener before the posted task
					// runs.
					if (sharedListener != null) {
						sharedListener.onDownloadFinish(success, msg);
					}
				}
			});
		}
	}

	public static void check(Context context) {
		if (Utils.isWifi(context)) {
			installOrDownload(context);
		}
	}

	public static boolean isExisted(Context context) {
		try {
			// This flag also matches a package removed while its data was kept.
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("com.gardenix.xiake", PackageManager.GET_UNINSTALLED_PACKAGES);
			if (applicationInfo != null) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	public void open(Context context) {
		autoLaunch = true;
		opened = true;
		sharedListener = statusListener;
		installOrDownload(context);
	}

	public void setOnStatusListener(OnStatusListener l) {
		statusListener = l;
		// An instance that has not been opened does not replace the shared listener.
		if (opened) {
			sharedListener = statusListener;
		}
	}

	/**
	 * A running download is not cancelled; it finishes silently and without launching.
	 */
	public void stop() {
		autoLaunch = false;
		opened = false;
		sharedListener = null;
	}
}
