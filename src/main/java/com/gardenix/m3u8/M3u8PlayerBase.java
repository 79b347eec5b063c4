package com.gardenix.m3u8;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.gardenix.utils.FETVirtualServer;
import com.gardenix.utils.MD5Utils;
import com.gardenix.utils.Utils;

import java.io.IOException;
import java.util.Locale;

/**
 * What M3u8VideoView and IjkM3u8VideoView share: the source (a local file, a url, an encrypted
 * file played through a FETVirtualServer, or an m3u8 playlist played through an M3u8Proxy that
 * decrypts FET pieces with the key), the play state, the listeners and the controller. The
 * subclass supplies the engine that renders the video and calls the onEngine* methods from its
 * callbacks.
 */
abstract class M3u8PlayerBase extends FrameLayout implements IM3u8Player, IM3u8Player.IM3u8MediaPlayer {
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_COMPLETED = 5;
	
	private int state = STATE_IDLE;
	private boolean startWhenPrepared = false;
	private int seekWhenPrepared = -1;
	private String source;
	private boolean m3u8 = false;
	private M3u8Proxy proxy;
	private FETVirtualServer fetServer;
	private IMediaController controller;
	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;
	private OnInfoListener infoListener;
	private OnSeekCompleteListener seekCompleteListener;
	private OnBufferingUpdateListener bufferingUpdateListener;
	
	M3u8PlayerBase(Context context) {
		super(context);
	}
	
	/** Opens uri and prepares it asynchronously; onEnginePrepared follows. */
	abstract void openEngine(String uri);
	abstract void startEngine();
	abstract void pauseEngine();
	abstract void seekEngine(int msec);
	/** Stops and releases whatever the engine has open. */
	abstract void closeEngine();
	abstract boolean isEnginePlaying();
	abstract int getEngineDuration();
	abstract int getEnginePosition();
	
	@Override
	public void setMediaController(IMediaController controller) {
		this.controller = controller;
	}
	
	@Override
	public void setOnPreparedListener(OnPreparedListener l) {
		preparedListener = l;
	}
	
	@Override
	public void setOnCompletionListener(OnCompletionListener l) {
		completionListener = l;
	}
	
	@Override
	public void setOnErrorListener(OnErrorListener l) {
		errorListener = l;
	}
	
	@Override
	public void setOnInfoListener(OnInfoListener l) {
		infoListener = l;
	}
	
	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
		seekCompleteListener = l;
	}
	
	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		bufferingUpdateListener = l;
	}
	
	@Override
	public void setVideoPath(String path) {
		closeProxy();
		m3u8 = path.toLowerCase(Locale.getDefault()).contains(".m3u8");
		source = path;
		open(false);
	}
	
	/**
	 * Playlists always go through the proxy (it also tells whether the list has ended). A whole
	 * file with a key goes through a FETVirtualServer, which keeps the download (encrypted) in the
	 * cache folder and serves it decrypted with ranges, as players seek in mp4 files.
	 */
	@Override
	public void setVideoUrl(String url, String key) {
		closeProxy();
		m3u8 = url.toLowerCase(Locale.getDefault()).contains(".m3u8");
		source = url;
		if (m3u8) {
			proxy = new M3u8Proxy(key != null ? key : "");
			try {
				source = proxy.start(url, true);
			} catch (IOException e) {
				Log.w("M3u8Player", "proxy failed", e);
				closeProxy();
			}
		} else if (key != null && key.length() > 0) {
			fetServer = new FETVirtualServer(key);
			String local = fetServer.getVUrl(url, Utils.getSdcardPath() + "/Dowhat/appdata/cache/" + MD5Utils.md5sum(url) + ".fet");
			if (local != null)
				source = local;
		}
		open(false);
	}
	
	private void open(boolean play) {
		closeEngine();
		startWhenPrepared = play;
		seekWhenPrepared = -1;
		state = STATE_PREPARING;
		openEngine(source);
	}
	
	private void closeProxy() {
		if (proxy != null) {
			proxy.stop();
			proxy = null;
		}
		if (fetServer != null) {
			fetServer.closeServer();
			fetServer = null;
		}
	}
	
	private boolean isInPlaybackState() {
		return state == STATE_PREPARED || state == STATE_PLAYING || state == STATE_PAUSED || state == STATE_COMPLETED;
	}
	
	@Override
	public void start() {
		if (isInPlaybackState()) {
			startEngine();
			state = STATE_PLAYING;
		} else if (state == STATE_PREPARING) {
			startWhenPrepared = true;
		} else {
			restart();
		}
	}
	
	@Override
	public void pause() {
		if (state == STATE_PLAYING) {
			pauseEngine();
			state = STATE_PAUSED;
		} else if (state == STATE_PREPARING) {
			startWhenPrepared = false;
		}
	}
	
	@Override
	public void restart() {
		if (source == null)
			return;
		seekWhenPrepared = -1;
		open(true);
	}
	
	@Override
	public void stopPlayback() {
		closeEngine();
		state = STATE_IDLE;
		startWhenPrepared = false;
		if (controller != null)
			controller.setMediaPlayer(null);
	}
	
	@Override
	public void release() {
		stopPlayback();
		closeProxy();
	}
	
	@Override
	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			seekEngine(msec);
			if (state == STATE_COMPLETED)
				state = STATE_PAUSED;
		} else {
			seekWhenPrepared = msec;
		}
	}
	
	@Override
	public boolean isPlaying() {
		return state == STATE_PLAYING && isEnginePlaying();
	}
	
	@Override
	public boolean isPausing() {
		return state == STATE_PREPARING || state == STATE_PREPARED || state == STATE_PAUSED;
	}
	
	@Override
	public boolean isLive() {
		return proxy != null && proxy.isLive();
	}
	
	@Override
	public boolean isM3u8() {
		return m3u8;
	}
	
	@Override
	public int getCurrentPosition() {
		return isInPlaybackState() ? getEnginePosition() : 0;
	}
	
	@Override
	public int getDuration() {
		return isInPlaybackState() ? getEngineDuration() : 0;
	}
	
	void onEnginePrepared() {
		state = STATE_PREPARED;
		if (seekWhenPrepared >= 0) {
			seekEngine(seekWhenPrepared);
			seekWhenPrepared = -1;
		}
		if (controller != null)
			controller.setMediaPlayer(this);
		if (preparedListener != null)
			preparedListener.onPrepared(this);
		if (startWhenPrepared) {
			startWhenPrepared = false;
			start();
		}
	}
	
	void onEngineCompletion() {
		state = STATE_COMPLETED;
		if (completionListener != null)
			completionListener.onCompletion(this);
	}
	
	void onEngineError(int what) {
		state = STATE_ERROR;
		startWhenPrepared = false;
		closeEngine();
		if (errorListener != null)
			errorListener.onError(this, what);
	}
	
	boolean onEngineInfo(int what, int extra) {
		return infoListener != null && infoListener.onInfo(this, what, extra);
	}
	
	void onEngineSeekComplete() {
		if (seekCompleteListener != null)
			seekCompleteListener.onSeekComplete(this);
	}
	
	void onEngineBufferingUpdate(int percent) {
		if (bufferingUpdateListener != null)
			bufferingUpdateListener.onBufferingUpdate(this, percent);
	}
}
