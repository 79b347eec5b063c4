/*
 * Keeps per-category byte totals of the app's cache folders on external storage and tells
 * registered listeners when those totals change. A singleton holds a sizes array indexed in TYPES
 * order. computeSize fills it on a worker thread, while clearCache deletes files and refreshes one
 * entry on the calling thread. Both end by posting the registered callbacks to the main thread.
 * Readers take the sizes lock and see the last stored values, which can mix old and new categories
 * while a scan is running.
 */
package com.gardenix.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 统计和清理 SD 卡上应用的缓存。缓存分几类，各对应 Dowhat 下的一些目录：
 * 1 页面缓存(图片下载缓存、接口与网页缓存)，2 已下载文件，3 视频缓存(解密与上传用的临时文件)，
 * 4 聊天缓存(聊天图片与语音)，100 其它缓存(广告、更新包、AR 目标图)。
 * computeSize 在后台线程计算，算完在主线程依次执行登记的回调。
 */
public class StorageMgr {

	public static final int TYPE_PAGE = 1;
	public static final int TYPE_DOWNLOAD = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_CHAT = 4;
	public static final int TYPE_OTHER = 100;

	/**
	 * The order here fixes each type's index into sizes; indexOf maps a type constant to that
	 * index.
	 */
	private static final int[] TYPES = {TYPE_PAGE, TYPE_DOWNLOAD, TYPE_VIDEO, TYPE_CHAT, TYPE_OTHER};

	/**
	 * 缓存总量超过这个值时 isWarning 为真(500M)。
	 */
	private static final long WARNING_SIZE = 500L * 1024 * 1024;

	private static StorageMgr sInstance;

	private final long[] sizes = new long[TYPES.length];
	private final ArrayList<Runnable> callbacks = new ArrayList<Runnable>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean computing = false;
	/**
	 * computing and computeAgain are guarded by this object. A request that arrives mid-scan sets
	 * computeAgain, so the running worker loops once more instead of a second thread being
	 * started.
	 */
	private boolean computeAgain = false;

	public static synchronized StorageMgr getInstance() {
		if (sInstance == null) {
			sInstance = new StorageMgr();
		}
		return sInstance;
	}

	/**
	 * An unknown type yields no folders, so clearCache on it deletes nothing and only notifies.
	 */
	private static String[] getDirs(int type) {
		String base = Utils.getSdcardPath() + "/Dowhat";
		switch (type) {
			case TYPE_PAGE:
				return new String[]{base + "/local/pageimgcache", base + "/appdata/cache"};
			case TYPE_DOWNLOAD:
				return new String[]{base + "/download"};
			case TYPE_VIDEO:
				return new String[]{base + "/appdata/temp"};
			case TYPE_CHAT:
				return new String[]{base + "/appdata/chatrec", base + "/appdata/voice"};
			case TYPE_OTHER:
				return new String[]{base + "/appdata/adv", base + "/appdata/update", base + "/appdata/ar", base + "/local/xiakeapksave"};
		}
		return new String[0];
	}

	private static int indexOf(int type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == type) {
				return i;
			}
		}
		return -1;
	}

	public void addComputeCallback(Runnable callback) {
		synchronized (callbacks) {
			// Duplicate registrations are ignored, so each callback runs once per notification.
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void removeComputeCallback(Runnable callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	/**
	 * 在后台线程重新计算各类大小；正在计算时，算完再算一遍。
	 */
	public void computeSize() {
		synchronized (this) {
			if (computing) {
				computeAgain = true;
				return;
			}
			computing = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean again;
				do {
					for (int i = 0; i < TYPES.length; i++) {
						long size = 0;
						for (String dir : getDirs(TYPES[i])) {
							size += dirSize(new File(dir));
						}
						synchronized (sizes) {
							sizes[i] = size;
						}
					}
					// Reading and resetting computeAgain and clearing computing happen under one
					// lock. A computeSize call racing with the end of a pass therefore either gets
					// its extra pass or starts a new thread.
					synchronized (StorageMgr.this) {
						again = computeAgain;
						computeAgain = false;
						if (!again) {
							computing = false;
						}
					}
				} while (again);
				// Callbacks are notified once, after the last pass, not after every pass.
				notifyCallbacks();
			}
		}, "StorageMgr").start();
	}

	private void notifyCallbacks() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Runnable[] list;
				synchronized (callbacks) {
					// A copy is taken under the lock, so a callback may add or remove callbacks
					// while the list is being run.
					list = callbacks.toArray(new Runnable[callbacks.size()]);
				}
				for (Runnable r : list) {
					r.run();
				}
			}
		});
	}

	private static long dirSize(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for plain files and for missing or unreadable folders; only an
		// existing file adds its length, so a missing folder counts as 0.
		if (children == null) {
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File child : children) {
			size += dirSize(child);
		}
		return size;
	}

	/**
	 * 上次计算得到的某类大小(字节)。
	 */
	public long getCacheSize(int type) {
		int i = indexOf(type);
		if (i < 0) {
			return 0;
		}
		synchronized (sizes) {
			return sizes[i];
		}
	}

	/**
	 * 上次计算得到的总大小(字节)。
	 */
	public long getCacheSize() {
		long total = 0;
		synchronized (sizes) {
			for (long s : sizes) {
				total += s;
			}
		}
		return total;
	}

	public boolean isWarning() {
		return getCacheSize() > WARNING_SIZE;
	}

	/**
	 * 删除某类目录里的所有文件(目录本身保留)，然后通知回调。
	 */
	public void clearCache(int type) {
		for (String dir : getDirs(type)) {
			File[] children = new File(dir).listFiles();
			if (children != null) {
				for (File child : children) {
					try {
						// Deleting child by child keeps the category folder itself. A failure
						// inside one child is printed and the remaining children are still tried.
						Utils.delFiles(new String[]{child.getAbsolutePath()});
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The size is measured again rather than set to 0, so any files that survived deletion
		// stay counted.
		int i = indexOf(type);
		if (i >= 0) {
			long size = 0;
			for (String dir : getDirs(type)) {
				size += dirSize(new File(dir));
			}
			synchronized (sizes) {
				sizes[i] = size;
			}
		}
		notifyCallbacks();
	}

	/**
	 * 如 "0K"、"512K"、"1.5M"、"2.3G"。
	 */
	public String formatFileSize(long size) {
		if (size < 1024 * 1024) {
			// Rounds up to whole kilobytes: 0 gives 0K, 1 gives 1K, and 1048575 gives 1024K.
			return (size + 1023) / 1024 + "K";
		}
		double s = size / 1024.0 / 1024.0;
		String unit = "M";
		// For example, 1572864 bytes is 1.5 and prints as 1.5M. 2.5 GiB is 2560 in M, which
		// reaches 1024, so it is divided again to give 2.5G.
		if (s >= 1024) {
			s /= 1024;
			unit = "G";
		}
		return String.format(Locale.ENGLISH, "%.1f", s) + unit;
	}
}
