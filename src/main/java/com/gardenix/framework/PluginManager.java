/*
 * Installs an update package on a background thread. install checks that the apk exists and
 * carries this program's package name, compares its versionCode with the highest one already
 * present and checks free space. It then copies the apk through a temporary file into the private
 * plugin directory. The ErrorInfo it returns goes to the listener on the main thread.
 */
package com.gardenix.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 安装程序的更新包(插件)：检查下载的apk，比已装的版本(程序本身和插件目录里的)新时复制到程序私有的插件目录(app_plugin/plugin.apk)。
 * 结果的错误码：0成功，1手机内部存储空间不足，2复制失败，3无效的安装文件，7已经是最新版。
 */
public class PluginManager {
	private static final int ERROR_NONE = 0;
	private static final int ERROR_NO_SPACE = 1;
	private static final int ERROR_COPY_FAILED = 2;
	private static final int ERROR_INVALID_FILE = 3;
	private static final int ERROR_NOT_NEWER = 7;

	private static final String PLUGIN_DIR = "plugin";
	private static final String PLUGIN_FILE = "plugin.apk";

	public static class ErrorInfo {
		public int errorCode;
		public String errorMsg;

		public ErrorInfo(int errorCode, String errorMsg) {
			this.errorCode = errorCode;
			this.errorMsg = errorMsg;
		}
	}

	public interface PluginInstallStatusListener {
		void onInstallComplete(ErrorInfo errorInfo);
	}

	/**
	 * 在后台线程安装，结束后在主线程回调listener。show只影响调用者是否提示，安装本身相同。
	 */
	public static void installPlugin(final Context context, final String apkFile, final boolean show, final PluginInstallStatusListener listener) {
		// The application context is used so the worker thread holds no reference to an Activity.
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ErrorInfo info = install(appContext, apkFile);
				// A handler on the main looper makes the listener run on the UI thread, whichever
				// thread started the install.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onInstallComplete(info);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 已安装的插件文件，没有时为null
	 */
	private static File getInstalledPlugin(Context context) {
		File file = new File(context.getDir(PLUGIN_DIR, Context.MODE_PRIVATE), PLUGIN_FILE);
		return file.exists() ? file : null;
	}

	@SuppressWarnings("deprecation")
	private static ErrorInfo install(Context context, String apkFile) {
		File src = apkFile == null ? null : new File(apkFile);
		if (src == null || !src.isFile()) {
			return new ErrorInfo(ERROR_INVALID_FILE, "file not found");
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile, 0);
		// Only an apk with this program's own package name is accepted; an unreadable archive
		// yields null and is rejected too.
		if (archive == null || !context.getPackageName().equals(archive.packageName)) {
			return new ErrorInfo(ERROR_INVALID_FILE, "invalid package");
		}
		// This stays 0 if the program's own package info cannot be read, so any readable apk then
		// counts as newer.
		int current = 0;
		try {
			current = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		File installed = getInstalledPlugin(context);
		if (installed != null) {
			PackageInfo plugin = pm.getPackageArchiveInfo(installed.getAbsolutePath(), 0);
			// The baseline is the higher of the app's and the installed plugin's versionCode. With
			// the app at 10 and the plugin at 12, a package of 12 gets ERROR_NOT_NEWER and one of
			// 13 is installed.
			if (plugin != null && plugin.versionCode > current) {
				current = plugin.versionCode;
			}
		}
		if (archive.versionCode <= current) {
			return new ErrorInfo(ERROR_NOT_NEWER, "already the latest version");
		}
		File dir = context.getDir(PLUGIN_DIR, Context.MODE_PRIVATE);
		// The target directory needs room for one full copy of the source.
		if (dir.getUsableSpace() < src.length()) {
			return new ErrorInfo(ERROR_NO_SPACE, "no space left");
		}
		// The copy goes to a temporary name first, so a failed copy never leaves a partial
		// plugin.apk; the temporary file is deleted on either kind of failure.
		File tmp = new File(dir, PLUGIN_FILE + ".tmp");
		try {
			copy(src, tmp);
		} catch (IOException e) {
			tmp.delete();
			return new ErrorInfo(ERROR_COPY_FAILED, e.getMessage());
		}
		File dst = new File(dir, PLUGIN_FILE);
		// The old file is deleted first because File.renameTo is not guaranteed to replace an
		// existing file.
		dst.delete();
		if (!tmp.renameTo(dst)) {
			tmp.delete();
			return new ErrorInfo(ERROR_COPY_FAILED, "rename failed");
		}
		return new ErrorInfo(ERROR_NONE, null);
	}

	private static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Copies in 8 KB blocks; both streams are closed even when a read or write fails.
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
