package com.gardenix.msgs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the files of chat messages: voice files to a local copy (getLocalPath maps a sound URL
 * to it) and message thumbnails as bitmaps. Work runs on a small thread pool; every listener call
 * is made on the main thread. isOnload tells, by message id, whether a fetch is still running.
 */
public class FileLoader {
	private static final String SOUND_DIR = "/Dowhat/appdata/voice";
	private static final String IMAGE_DIR = "/Dowhat/appdata/chatrec";
	// Thumbnails are decoded to at most this many pixels on the longer side.
	private static final int THUMB_MAX_SIDE = 640;

	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// message id -> true while its file is being fetched
	private final Map<String, Boolean> onloadIds = new ConcurrentHashMap<String, Boolean>();
	// message ids whose image fetch reports its progress
	private final Map<String, Boolean> progressIds = new ConcurrentHashMap<String, Boolean>();
	// remote address -> local copy
	private final Map<String, String> localPaths = new ConcurrentHashMap<String, String>();
	private volatile LoadSoundFinishListener soundListener;

	public interface LoadSoundFinishListener {
		/**
		 * A sound asked for by displaySound is ready (or failed).
		 */
		void onCurrentLoadSoundFinish(MQTTChatMsg msg, boolean success);

		/**
		 * A sound queued by loadSound is ready (or failed).
		 */
		void onDelayLoadSoundFinish(MQTTChatMsg msg, boolean success);
	}

	public interface ImageLoadListener {
		/**
		 * bitmap is null when the image could not be loaded.
		 */
		void onLoadFinish(MQTTChatMsg msg, Bitmap bitmap);

		void onProgress(MQTTChatMsg msg, int loaded, int total);

		void onProgressFinish(MQTTChatMsg msg);
	}

	public void setOnLoadSoundFinishListener(LoadSoundFinishListener listener) {
		soundListener = listener;
	}

	public boolean isOnload(String msgId) {
		return msgId != null && onloadIds.containsKey(msgId);
	}

	/**
	 * The local copy of a remote file, or null while there is none. A local path is returned as
	 * it is when the file exists.
	 */
	public String getLocalPath(String src) {
		if (TextUtils.isEmpty(src)) {
			return null;
		}
		if (!src.startsWith("http")) {
			return new File(src).exists() ? src : null;
		}
		String path = localPaths.get(src);
		if (path != null && new File(path).exists()) {
			return path;
		}
		File cached = new File(Utils.getSdcardPath() + SOUND_DIR, cacheName(src));
		if (cached.exists() && cached.length() > 0) {
			localPaths.put(src, cached.getAbsolutePath());
			return cached.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Makes sure the message's sound at url is local, then calls onCurrentLoadSoundFinish. A copy
	 * already there is reported at once; a fetch already running for the message is not started
	 * twice.
	 */
	public void displaySound(final MQTTChatMsg msg, final String url, boolean playNow) {
		if (msg == null) {
			return;
		}
		if (getLocalPath(url) != null) {
			notifySound(msg, true, false);
			return;
		}
		if (TextUtils.isEmpty(url) || !url.startsWith("http") || !startLoad(msg)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean ok = fetchSound(url, Utils.getSdcardPath() + SOUND_DIR);
				onloadIds.remove(msg.id);
				notifySound(msg, ok, false);
			}
		});
	}

	/**
	 * Fetches the sound of a message that is shown only once its sound is local, into dir, then
	 * calls onDelayLoadSoundFinish.
	 */
	public void loadSound(final MQTTChatMsg msg, final String dir) {
		if (msg == null) {
			return;
		}
		final String url = !TextUtils.isEmpty(msg.soundUrl) ? msg.soundUrl : msg.sound;
		if (getLocalPath(url) != null || TextUtils.isEmpty(url) || !url.startsWith("http")) {
			notifySound(msg, getLocalPath(url) != null, true);
			return;
		}
		if (!startLoad(msg)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String soundDir = TextUtils.isEmpty(dir) ? Utils.getSdcardPath() + SOUND_DIR : dir + File.separator + "voice";
				boolean ok = fetchSound(url, soundDir);
				onloadIds.remove(msg.id);
				notifySound(msg, ok, true);
			}
		});
	}

	/**
	 * Loads the message's thumbnail (msg.thumb, a local file or a remote address) and reports it
	 * through listener.onLoadFinish. showProgress makes a remote fetch report onProgress and
	 * onProgressFinish; asking again with true while the fetch runs turns that on for it.
	 */
	public void displayImage(final boolean showProgress, final MQTTChatMsg msg, final ImageLoadListener listener) {
		if (msg == null || listener == null) {
			return;
		}
		if (showProgress && msg.id != null) {
			progressIds.put(msg.id, Boolean.TRUE);
		}
		if (!startLoad(msg)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				String src = msg.thumb;
				try {
					if (!TextUtils.isEmpty(src) && src.startsWith("http")) {
						File dest = new File(Utils.getSdcardPath() + IMAGE_DIR, cacheName(src));
						if (!dest.exists() || dest.length() == 0) {
							download(src, dest, msg, listener);
						}
						src = dest.getAbsolutePath();
					}
					if (!TextUtils.isEmpty(src) && new File(src).exists()) {
						bitmap = decode(src);
					}
				} catch (Exception e) {
					PLog.out("FileLoader image " + msg.thumb + " failed: " + e.getMessage());
				}
				onloadIds.remove(msg.id);
				final boolean reported = progressIds.remove(msg.id) != null;
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (reported) {
							listener.onProgressFinish(msg);
						}
						listener.onLoadFinish(msg, result);
					}
				});
			}
		});
	}

	/**
	 * Stops all running and queued fetches; the loader is not used again afterwards.
	 */
	public void shutdown() {
		executor.shutdownNow();
		onloadIds.clear();
		progressIds.clear();
		soundListener = null;
	}

	private boolean startLoad(MQTTChatMsg msg) {
		if (msg.id == null || executor.isShutdown()) {
			return false;
		}
		return onloadIds.put(msg.id, Boolean.TRUE) == null;
	}

	private void notifySound(final MQTTChatMsg msg, final boolean success, final boolean delayed) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				LoadSoundFinishListener l = soundListener;
				if (l == null) {
					return;
				}
				if (delayed) {
					l.onDelayLoadSoundFinish(msg, success);
				} else {
					l.onCurrentLoadSoundFinish(msg, success);
				}
			}
		});
	}

	private boolean fetchSound(String url, String dir) {
		File dest = new File(dir, cacheName(url));
		try {
			download(url, dest, null, null);
			localPaths.put(url, dest.getAbsolutePath());
			return true;
		} catch (Exception e) {
			PLog.out("FileLoader sound " + url + " failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Writes url to dest through a temporary file, so a broken transfer never leaves a partial
	 * dest behind.
	 */
	private void download(String url, File dest, final MQTTChatMsg msg, final ImageLoadListener listener) throws Exception {
		File dir = dest.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		File tmp = new File(dest.getAbsolutePath() + "." + Thread.currentThread().getId() + ".tmp");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		InputStream in = null;
		OutputStream out = null;
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("http " + conn.getResponseCode());
			}
			final int total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int len;
			int loaded = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				loaded += len;
				if (listener != null && total > 0 && progressIds.containsKey(msg.id)) {
					final int now = loaded;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onProgress(msg, now, total);
						}
					});
				}
			}
			out.close();
			out = null;
			if (!tmp.renameTo(dest)) {
				throw new Exception("cannot write " + dest);
			}
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
			conn.disconnect();
			tmp.delete();
		}
	}

	private Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > THUMB_MAX_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * A file name made from the address: its MD5 plus the address's extension, if it has one.
	 */
	private static String cacheName(String url) {
		String ext = "";
		String last = url;
		int q = last.indexOf('?');
		if (q >= 0) {
			last = last.substring(0, q);
		}
		last = last.substring(last.lastIndexOf('/') + 1);
		int dot = last.lastIndexOf('.');
		if (dot >= 0 && last.length() - dot <= 5) {
			ext = last.substring(dot);
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb + ext;
		} catch (Exception e) {
			return Integer.toHexString(url.hashCode()) + ext;
		}
	}
}
