/*
 * Downloads URLs to files on a thread pool, so that concurrent requests for the same target path
 * share one transfer through the tasks map. startTask and dnFileNoThread register a Task under its
 * path; later callers for that path only add their listener or wait on the task's latch.
 * Task.download does the transfer through DnReq, removes itself from the map, releases waiters,
 * and then notifies listeners unless the task was cancelled or stopAll changed the generation.
 * Downloads into the cache run trimCache, which deletes the least recently modified files, and a
 * cache hit refreshes the file's mtime so the file counts as recent.
 */
package com.gardenix.utils.dn;

import com.gardenix.utils.MD5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * 带磁盘缓存的文件下载。下载在线程池里进行，回调(OnDnListener)在下载线程里。缓存文件以 url 的
 * md5 命名，放在缓存目录下；目录总大小超过上限时删掉最久未用的文件。同一目标文件同时只下载一次，
 * 后来的请求等同一次下载的结果。
 */
public class DnFile {

	private static String sDefaultCachePath = null;
	/**
	 * 100 MiB, which is 104,857,600 bytes. A limit of zero or less turns trimming off.
	 */
	private static long sDefaultCacheSize = 100L * 1024 * 1024;
	private static int sDefaultThreadPool = 3;
	private static ExecutorService sDefaultExecutor = null;

	/**
	 * 不带参数构造的 DnFile 用这个缓存目录。
	 */
	public static void setDefaultCachePath(String path) {
		sDefaultCachePath = path;
	}

	public static void setDefaultCacheSize(long size) {
		sDefaultCacheSize = size;
	}

	/**
	 * 不带参数构造的 DnFile 共用的下载线程数；在第一次下载之前设置才有效。
	 */
	public static void setDefaultThreadPool(int count) {
		if (count > 0) {
			sDefaultThreadPool = count;
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one shared pool. Changes to
	 * sDefaultThreadPool have no effect once the pool exists.
	 */
	private static synchronized ExecutorService getDefaultExecutor() {
		if (sDefaultExecutor == null) {
			sDefaultExecutor = newExecutor(sDefaultThreadPool);
		}
		return sDefaultExecutor;
	}

	private static ExecutorService newExecutor(int count) {
		// Daemon threads do not keep the JVM alive while downloads are still pending.
		return Executors.newFixedThreadPool(count, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "DnFile");
				t.setDaemon(true);
				return t;
			}
		});
	}

	private final String cachePath;
	private final long cacheSize;
	private ExecutorService executor;
	/**
	 * Maps each target path to its in-flight Task. It is guarded by synchronized(tasks), and the
	 * same lock also guards every Task's listeners list.
	 */
	private final HashMap<String, Task> tasks = new HashMap<String, Task>();
	/**
	 * stopAll increments this value. A Task records the value when it is created and stops calling
	 * back once the two no longer match.
	 */
	private volatile int generation = 0;
	/**
	 * Static, so trims from all instances run one at a time, even when instances use different
	 * directories.
	 */
	private static final Object trimLock = new Object();

	public DnFile() {
		// The static defaults are read at each use, so setDefault calls made after construction
		// still apply to the path and the size limit.
		cachePath = null;
		cacheSize = -1;
		executor = null;
	}

	/**
	 * 自己的缓存目录、大小上限(字节)和下载线程数。
	 */
	public DnFile(String cachePath, long cacheSize, int threadPool) {
		this.cachePath = cachePath;
		this.cacheSize = cacheSize;
		// A thread count of zero or less falls back to a single thread.
		this.executor = newExecutor(threadPool > 0 ? threadPool : 1);
	}

	public String getCachePath() {
		// Falls back to the static default path, then to a dncache folder under java.io.tmpdir.
		String path = cachePath != null ? cachePath : sDefaultCachePath;
		if (path == null) {
			path = System.getProperty("java.io.tmpdir") + "/dncache";
		}
		return path;
	}

	private long getCacheLimit() {
		// An instance with its own path uses its own size limit. Otherwise the static default is
		// read at each trim.
		return cachePath != null ? cacheSize : sDefaultCacheSize;
	}

	private ExecutorService getExecutor() {
		return executor != null ? executor : getDefaultExecutor();
	}

	/**
	 * 本地路径(不含"://"的或 file:// 开头的)不用下载。
	 */
	protected static boolean isLocalPath(String url) {
		return url != null && (url.startsWith("file://") || !url.contains("://"));
	}

	protected static String localPath(String url) {
		return url.startsWith("file://") ? url.substring("file://".length()) : url;
	}

	/**
	 * url 在缓存中的文件路径(文件不一定存在)；本地路径原样返回。
	 */
	public String getCacheFile(String url) {
		if (url == null) {
			return null;
		}
		if (isLocalPath(url)) {
			return localPath(url);
		}
		return getCachePath() + File.separator + MD5Utils.md5sum(url) + getExtension(url);
	}

	/**
	 * 取 url 路径最后一段的扩展名(带点)，便于播放器和解码器识别文件类型；没有合适的返回""。
	 */
	private static String getExtension(String url) {
		String path = url;
		// The query and fragment are cut off before the search, so "a.png?v=2" still yields
		// ".png".
		int q = path.indexOf('?');
		if (q >= 0) path = path.substring(0, q);
		int h = path.indexOf('#');
		if (h >= 0) path = path.substring(0, h);
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		if (dot > slash && dot < path.length() - 1) {
			String ext = path.substring(dot + 1);
			// Extensions longer than five characters, or with characters other than letters and
			// digits (for example "tar-gz"), give "".
			if (ext.length() <= 5 && ext.matches("[A-Za-z0-9]+")) {
				return "." + ext.toLowerCase();
			}
		}
		return "";
	}

	public boolean isCached(String url) {
		String file = getCacheFile(url);
		return file != null && new File(file).exists();
	}

	/**
	 * 下载到缓存，在线程池里进行；已缓存的直接回调。
	 */
	public void dnFile(String url, DnReq.OnDnListener listener) {
		// For a local url, getCacheFile returns the local path itself. The task then reports that
		// path if the file exists and never downloads.
		startTask(url, getCacheFile(url), true, listener);
	}

	/**
	 * 下载到指定目录下的 name，不进缓存；文件已存在时直接回调。
	 */
	public void dnFile(String url, String dir, String name, DnReq.OnDnListener listener) {
		startTask(url, dir + File.separator + name, false, listener);
	}

	/**
	 * 在调用线程里下载到缓存，返回文件路径，失败返回 null。
	 */
	public String dnFileNoThread(String url, DnReq.OnDnListener listener) {
		if (url == null) {
			if (listener != null) listener.onFinish(url, null);
			return null;
		}
		String path = getCacheFile(url);
		Task task;
		// own marks that this caller created the task and runs it on its own thread; other callers
		// block on the task's latch.
		boolean own = false;
		synchronized (tasks) {
			task = tasks.get(path);
			if (task == null) {
				task = new Task(url, path, true, generation);
				tasks.put(path, task);
				own = true;
			}
			if (listener != null) task.listeners.add(listener);
		}
		if (own) {
			// The task stays in the map during the download, so concurrent async calls for the
			// same path join it instead of starting another.
			return task.download();
		}
		try {
			// Released when download finishes or when stopAll cancels the task. After a cancel,
			// outcome is still null.
			task.done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		return task.outcome;
	}

	/**
	 * 停止所有没完成的下载；它们不再回调。
	 */
	public void stopAll() {
		synchronized (tasks) {
			// Incrementing the generation first makes even tasks that are already past their
			// network step skip their callbacks through alive().
			generation++;
			for (Task task : tasks.values()) {
				task.cancel();
			}
			// Clearing the map lets a new request for the same path start a fresh task while the
			// old one is still winding down.
			tasks.clear();
		}
	}

	private void startTask(String url, String path, boolean toCache, DnReq.OnDnListener listener) {
		if (url == null || path == null) {
			if (listener != null) listener.onFinish(url, null);
			return;
		}
		synchronized (tasks) {
			Task task = tasks.get(path);
			// For a duplicate request, only the listener is added; it receives the running task's
			// result.
			if (task != null) {
				if (listener != null) task.listeners.add(listener);
				return;
			}
			task = new Task(url, path, toCache, generation);
			if (listener != null) task.listeners.add(listener);
			tasks.put(path, task);
			// future is assigned while the lock is held, so stopAll, which iterates under the same
			// lock, sees it for every task in the map.
			task.future = getExecutor().submit(task);
		}
	}

	/**
	 * 缓存目录超过上限时，按最后使用时间从旧到新删除，直到不超过上限。
	 */
	private void trimCache() {
		long limit = getCacheLimit();
		if (limit <= 0) {
			return;
		}
		synchronized (trimLock) {
			File[] files = new File(getCachePath()).listFiles();
			if (files == null) {
				return;
			}
			long total = 0;
			for (File f : files) {
				// Sums the lengths of all entries in the directory listing.
				total += f.length();
			}
			if (total <= limit) {
				return;
			}
			// Sorts oldest lastModified first. The comparison uses the sign of the difference
			// rather than casting the long to int.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					long d = a.lastModified() - b.lastModified();
					return d < 0 ? -1 : (d > 0 ? 1 : 0);
				}
			});
			// Example: with a limit of 100 and files of 40 (oldest), 50 and 30 (total 120),
			// deleting the 40 leaves 80 and the loop stops. A failed delete does not lower the
			// total, so the loop moves on to the next file.
			for (int i = 0; i < files.length && total > limit; i++) {
				long len = files[i].length();
				if (files[i].isFile() && files[i].delete()) {
					total -= len;
				}
			}
		}
	}

	/**
	 * Task is both the pool's Runnable and the DnReq listener. It forwards progress events and
	 * reports the finish itself once cleanup is done.
	 */
	private class Task implements Runnable, DnReq.OnDnListener {
		final String url;
		final String path;
		final boolean toCache;
		final int gen;
		final ArrayList<DnReq.OnDnListener> listeners = new ArrayList<DnReq.OnDnListener>();
		volatile DnReq req;
		volatile boolean cancelled;
		Future<?> future;
		final CountDownLatch done = new CountDownLatch(1);
		volatile String outcome;

		Task(String url, String path, boolean toCache, int gen) {
			this.url = url;
			this.path = path;
			this.toCache = toCache;
			this.gen = gen;
		}

		/**
		 * Works for a queued task, which is cancelled without an interrupt, and for a running one,
		 * where DnReq.cancel disconnects. Counting down the latch releases any dnFileNoThread
		 * waiter.
		 */
		void cancel() {
			cancelled = true;
			if (future != null) future.cancel(false);
			DnReq r = req;
			if (r != null) r.cancel();
			done.countDown();
		}

		private boolean alive() {
			return !cancelled && gen == generation;
		}

		/**
		 * The copy is made under the tasks lock because other threads may add listeners while
		 * callbacks are running.
		 */
		private DnReq.OnDnListener[] snapshot() {
			synchronized (tasks) {
				return listeners.toArray(new DnReq.OnDnListener[listeners.size()]);
			}
		}

		@Override
		public void run() {
			download();
		}

		/**
		 * 返回文件路径，失败或取消返回 null。
		 */
		String download() {
			String result = null;
			File file = new File(path);
			// Local urls and files that already exist skip the network. A local file that does not
			// exist yields null.
			if (isLocalPath(url) || file.exists()) {
				if (file.exists()) {
					// 记下最近使用，清理缓存时最后删
					file.setLastModified(System.currentTimeMillis());
					result = path;
				}
			} else if (alive()) {
				DnReq r = new DnReq(url, path);
				r.setDnListener(this);
				req = r;
				if (r.dnFile()) {
					result = path;
					if (toCache) {
						trimCache();
					}
				}
			}
			synchronized (tasks) {
				// Removes the entry only if it still belongs to this task; after stopAll, another
				// task may own the path.
				if (tasks.get(path) == this) {
					tasks.remove(path);
				}
			}
			// outcome is written before the latch is released, so waiters read the final value.
			outcome = result;
			done.countDown();
			if (alive()) {
				for (DnReq.OnDnListener l : snapshot()) {
					l.onFinish(url, result);
				}
			}
			return result;
		}

		@Override
		public void onFinish(String url, String filePath) {
			// 结束由 download() 统一回调
		}

		@Override
		public void onProgress(String url, int curSize, int totalSize) {
			if (alive()) {
				for (DnReq.OnDnListener l : snapshot()) {
					l.onProgress(url, curSize, totalSize);
				}
			}
		}
	}
}
