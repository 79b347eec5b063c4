/*
 * Keeps a table of downloadable modules keyed by page id and turns a downloaded jar into an
 * IModule. init must run first: it sets the private directories, loads the last saved list at once
 * and starts a thread that downloads and parses the server's list, swapping it in only on success.
 * loadModule finds the jar named after pid and version, loads its class through a DexClassLoader
 * and lets the subclass's instantiateModule build it. downloadModule fetches a jar in the
 * background. The shown code replaces the table whole under the object's lock and does not edit it
 * in place.
 */
package com.gardenix.framework.module;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;

import dalvik.system.DexClassLoader;

/**
 * 从服务器下载的模块包(jar)加载模块。服务器上的update.xml列出各模块：
 * <pre>
 * &lt;modules&gt;
 *   &lt;module pid="页面id" version="版本" class="模块类名" url="jar地址" force="1"/&gt;
 * &lt;/modules&gt;
 * </pre>
 * init时先读上次保存的列表，再在后台取服务器的新列表；已下载的jar放在程序私有目录，按pid和版本命名。
 */
public abstract class ModuleLoader {
	public static class JarInfo {
		public int pid;
		public String version;
		public String className;
		public String url;
		/**
		 * 模块没下载时也须用模块(先下载)，不用内置的页面
		 */
		public boolean canForceUpdate;
	}

	public interface OnDownloadListener {
		void onFinish(boolean successful);
	}

	private static final String LIST_FILE = "update.xml";

	private String serverUrl;
	private File moduleDir;
	private File optimizedDir;
	/**
	 * Empty until a list is read; lookups for unknown pids return null.
	 */
	private SparseArray<JarInfo> jarInfos = new SparseArray<JarInfo>();
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public ModuleLoader(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * The subclass builds the instance from the loaded class; any exception it throws makes
	 * loadModule return null.
	 */
	public abstract IModule instantiateModule(Class<?> moduleClass, Context context) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;

	public void init(Context context) {
		moduleDir = context.getDir("modules", Context.MODE_PRIVATE);
		optimizedDir = context.getDir("modules_odex", Context.MODE_PRIVATE);
		File list = new File(moduleDir, LIST_FILE);
		// A saved list that fails to parse is ignored, and the table stays as it was until the
		// server list arrives.
		if (list.exists()) {
			SparseArray<JarInfo> infos = parseList(list);
			if (infos != null) {
				setJarInfos(infos);
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateList();
			}
		}).start();
	}

	/**
	 * Synchronized with setJarInfos because the update thread swaps the table while callers read
	 * it.
	 */
	public synchronized JarInfo getJarInfo(int pid) {
		return jarInfos.get(pid);
	}

	private synchronized void setJarInfos(SparseArray<JarInfo> infos) {
		jarInfos = infos;
	}

	/**
	 * 用已下载的jar创建模块；模块不在列表里、没下载或加载失败时返回null
	 */
	public IModule loadModule(int pid, Context context) {
		JarInfo info = getJarInfo(pid);
		if (info == null || info.className == null) {
			return null;
		}
		File jar = getJarFile(info);
		if (!jar.exists()) {
			return null;
		}
		try {
			// Optimized dex output goes to a separate private directory. The context's class
			// loader is the parent, so the module can see the app's classes.
			DexClassLoader loader = new DexClassLoader(jar.getAbsolutePath(), optimizedDir.getAbsolutePath(), null, context.getClassLoader());
			Class<?> moduleClass = loader.loadClass(info.className);
			return instantiateModule(moduleClass, context);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 在后台下载模块的jar，结束后在主线程回调
	 */
	public void downloadModule(final int pid, Context context, final OnDownloadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				JarInfo info = getJarInfo(pid);
				// 只从https地址下载jar，途中不能被换掉
				if (info != null && info.url != null && info.url.startsWith("https://")) {
					File jar = getJarFile(info);
					// The jar is downloaded under a temporary name and renamed only when complete,
					// so loadModule never finds a partial jar.
					File tmp = new File(jar.getPath() + ".tmp");
					success = download(info.url, tmp) && tmp.renameTo(jar);
					if (!success) {
						tmp.delete();
					}
				}
				final boolean result = success;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onFinish(result);
						}
					}
				});
			}
		}).start();
	}

	private File getJarFile(JarInfo info) {
		// The name joins pid and version: pid 5 with version 2.1 gives 5_2.1.jar. A new version is
		// therefore a new file, and an older jar is not taken for it.
		return new File(moduleDir, info.pid + "_" + info.version + ".jar");
	}

	private void updateList() {
		File tmp = new File(moduleDir, LIST_FILE + ".tmp");
		if (!download(serverUrl, tmp)) {
			tmp.delete();
			return;
		}
		SparseArray<JarInfo> infos = parseList(tmp);
		if (infos == null) {
			tmp.delete();
			return;
		}
		File list = new File(moduleDir, LIST_FILE);
		list.delete();
		// The saved copy is replaced only after the new list has parsed, so a broken download
		// leaves the old list for the next init.
		tmp.renameTo(list);
		setJarInfos(infos);
	}

	private static SparseArray<JarInfo> parseList(File file) {
		SparseArray<JarInfo> infos = new SparseArray<JarInfo>();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// Each module element becomes one entry; when a pid repeats, the last entry is
				// kept.
				if (event == XmlPullParser.START_TAG && "module".equals(parser.getName())) {
					JarInfo info = new JarInfo();
					// A missing or non-numeric pid makes parseInt throw, which rejects the whole
					// list with null.
					info.pid = Integer.parseInt(parser.getAttributeValue(null, "pid"));
					info.version = parser.getAttributeValue(null, "version");
					info.className = parser.getAttributeValue(null, "class");
					info.url = parser.getAttributeValue(null, "url");
					info.canForceUpdate = "1".equals(parser.getAttributeValue(null, "force"));
					infos.put(info.pid, info);
				}
				event = parser.next();
			}
			return infos;
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static boolean download(String url, File dst) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The connection gets 10 s to connect and 30 s per read. Any status other than 200
			// counts as failure and leaves the destination unwritten.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				// The output is closed before the input so the file is complete; an IOException
				// here still reports failure.
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
