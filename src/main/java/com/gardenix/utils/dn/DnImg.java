/*
 * Loads images as Bitmaps. The static LruCache is checked first, with keys built from size, config
 * and url. On a miss, the file is fetched through the inherited dnFile (async) or dnFileNoThread
 * (sync) and then decoded. Async results and progress are posted to the main thread and dropped if
 * stopCount changed after the request, so stopAll also silences posts that are already queued.
 * Every successful decode is stored in the memory cache.
 */
package com.gardenix.utils.dn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

/**
 * 图片下载：经 DnFile 下载到磁盘缓存，按要求的尺寸解码缩放(最长边不超过 size)，再放进各实例共用
 * 的内存缓存。带监听的 dnImg 异步进行，回调都在主线程；不带监听的在调用线程里同步进行。
 * 解码和缩放用 common.imageloader.DnImg 的 decodeSampledFile。
 */
public class DnImg extends com.gardenix.common.imageloader.DnImg {

	public interface OnDnImgListener {
		/**
		 * 结束；失败时 filePath、bitmap 为 null。
		 */
		void onFinish(String url, String filePath, Bitmap bitmap);

		void onProgress(String url, int curSize, int totalSize);
	}

	/**
	 * 图片来自缓存(内存或已下载的文件)时回调 onCache 而不是 onFinish。
	 */
	public interface OnDnImgCacheListener extends OnDnImgListener {
		void onCache(String url, String filePath, Bitmap bitmap);
	}

	/**
	 * The budget is one eighth of the maximum heap, capped at Integer.MAX_VALUE. sizeOf returns
	 * each bitmap's byte count, so the limit is in bytes; a 256 MiB heap gives 32 MiB.
	 */
	private static LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private Handler handler = new Handler(Looper.getMainLooper());
	private volatile int stopCount = 0;

	private static String memoryKey(String url, int size, Bitmap.Config config) {
		// For example, size 200, a null config and url u give "200|null|u". Async calls always use
		// a null config, so they share entries only with sync calls that pass null.
		return size + "|" + config + "|" + url;
	}

	/**
	 * 异步取图；回调在主线程。stopAll() 之后没完成的请求不再回调。
	 */
	public void dnImg(final String url, final int size, final OnDnImgListener listener) {
		if (url == null) {
			deliver(stopCount, listener, false, url, null, null);
			return;
		}
		Bitmap bmp = sMemoryCache.get(memoryKey(url, size, null));
		if (bmp != null) {
			deliver(stopCount, listener, true, url, getCacheFile(url), bmp);
			return;
		}
		// Checked before the download starts, so a file that is already on disk is reported
		// through onCache for cache listeners.
		final boolean fromCache = isCached(url);
		// Captures the current stop count; a stopAll before delivery causes the result to be
		// dropped.
		final int stop = stopCount;
		dnFile(url, new DnReq.OnDnListener() {
			@Override
			public void onFinish(String u, String filePath) {
				Bitmap bitmap = null;
				if (filePath != null) {
					// Decoding runs on the download thread, not the main thread.
					bitmap = decode(url, filePath, size, null);
				}
				// A file that fails to decode is reported as a failure, with both the path and the
				// bitmap null.
				deliver(stop, listener, fromCache, url, bitmap != null ? filePath : null, bitmap);
			}

			@Override
			public void onProgress(String u, final int curSize, final int totalSize) {
				if (listener == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (stop == stopCount) {
							listener.onProgress(url, curSize, totalSize);
						}
					}
				});
			}
		});
	}

	/**
	 * 同步取图，失败返回 null。
	 */
	public Bitmap dnImg(String url, int size) {
		return dnImg(url, size, (Bitmap.Config) null);
	}

	/**
	 * 同步取图并按 config 解码；config 为 null 时 PNG 用 ARGB_8888，其它用 RGB_565。
	 */
	public Bitmap dnImg(String url, int size, Bitmap.Config config) {
		if (url == null) {
			return null;
		}
		Bitmap bmp = sMemoryCache.get(memoryKey(url, size, config));
		if (bmp != null) {
			return bmp;
		}
		String filePath = dnFileNoThread(url, null);
		if (filePath == null) {
			return null;
		}
		return decode(url, filePath, size, config);
	}

	@Override
	public void stopAll() {
		// Incremented before the downloads are stopped, so any callback posted afterwards sees the
		// mismatch.
		stopCount++;
		super.stopAll();
	}

	/**
	 * A size of zero or less decodes at full resolution. An OutOfMemoryError empties the memory
	 * cache and returns null.
	 */
	private Bitmap decode(String url, String filePath, int size, Bitmap.Config config) {
		Bitmap bitmap = null;
		try {
			if (size > 0) {
				bitmap = decodeSampledFile(filePath, size, size, config);
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				if (config != null) opts.inPreferredConfig = config;
				bitmap = BitmapFactory.decodeFile(filePath, opts);
			}
		} catch (OutOfMemoryError e) {
			sMemoryCache.evictAll();
		} catch (Exception e) {
		}
		if (bitmap != null) {
			sMemoryCache.put(memoryKey(url, size, config), bitmap);
		}
		return bitmap;
	}

	private void deliver(final int stop, final OnDnImgListener listener, final boolean fromCache, final String url, final String filePath, final Bitmap bitmap) {
		if (listener == null) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (stop != stopCount) {
					return;
				}
				if (fromCache && listener instanceof OnDnImgCacheListener) {
					((OnDnImgCacheListener) listener).onCache(url, filePath, bitmap);
				} else {
					listener.onFinish(url, filePath, bitmap);
				}
			}
		};
		// Runs at once when already on the main thread, for example a memory cache hit requested
		// from the UI; otherwise posts to the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}
}
