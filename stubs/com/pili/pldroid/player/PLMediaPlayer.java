/*
 * Stand-in for the Pili PLDroid player's com.pili.pldroid.player.PLMediaPlayer (not served on Maven
 * Central). It hands every call on to an android.media.MediaPlayer and turns its callbacks into the
 * PLMediaPlayer listener types.
 */
package com.pili.pldroid.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;
import java.util.Map;

/**
 * Every call and callback goes straight to one android.media.MediaPlayer, so the rules on call
 * order and the errors raised are those of the Android player, not those of PLDroid's own engine.
 */
public class PLMediaPlayer {
	public interface OnPreparedListener {
		void onPrepared(PLMediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(PLMediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(PLMediaPlayer mp, int errorCode);
	}

	public interface OnInfoListener {
		boolean onInfo(PLMediaPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(PLMediaPlayer mp, int percent);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(PLMediaPlayer mp);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(PLMediaPlayer mp, int width, int height);
	}

	private final MediaPlayer mediaPlayer;

	public PLMediaPlayer() {
		this(new MediaPlayer());
	}

	/**
	 * Wraps a player made elsewhere (the one an android.widget.VideoView hands out).
	 */
	public PLMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}

	public void setDataSource(String path) throws IOException {
		mediaPlayer.setDataSource(path);
	}

	public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
		mediaPlayer.setDataSource(context, uri, headers);
	}

	public void setSurface(Surface surface) {
		mediaPlayer.setSurface(surface);
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		mediaPlayer.setScreenOnWhilePlaying(screenOn);
	}

	public void prepareAsync() {
		mediaPlayer.prepareAsync();
	}

	public void start() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public void stop() {
		mediaPlayer.stop();
	}

	public void reset() {
		mediaPlayer.reset();
	}

	public void release() {
		mediaPlayer.release();
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public long getDuration() {
		return mediaPlayer.getDuration();
	}

	public long getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	public void seekTo(long msec) {
		mediaPlayer.seekTo((int) msec);
	}

	public int getVideoWidth() {
		return mediaPlayer.getVideoWidth();
	}

	public int getVideoHeight() {
		return mediaPlayer.getVideoHeight();
	}

	public void setOnPreparedListener(final OnPreparedListener l) {
		mediaPlayer.setOnPreparedListener(l == null ? null : new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				l.onPrepared(PLMediaPlayer.this);
			}
		});
	}

	public void setOnCompletionListener(final OnCompletionListener l) {
		mediaPlayer.setOnCompletionListener(l == null ? null : new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				l.onCompletion(PLMediaPlayer.this);
			}
		});
	}

	public void setOnErrorListener(final OnErrorListener l) {
		mediaPlayer.setOnErrorListener(l == null ? null : new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The Android "what" code is passed on as errorCode and "extra" is dropped, so
				// listeners get android.media.MediaPlayer error values rather than PLDroid's own
				// error codes.
				return l.onError(PLMediaPlayer.this, what);
			}
		});
	}

	public void setOnInfoListener(final OnInfoListener l) {
		mediaPlayer.setOnInfoListener(l == null ? null : new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return l.onInfo(PLMediaPlayer.this, what, extra);
			}
		});
	}

	public void setOnBufferingUpdateListener(final OnBufferingUpdateListener l) {
		mediaPlayer.setOnBufferingUpdateListener(l == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				l.onBufferingUpdate(PLMediaPlayer.this, percent);
			}
		});
	}

	public void setOnSeekCompleteListener(final OnSeekCompleteListener l) {
		mediaPlayer.setOnSeekCompleteListener(l == null ? null : new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				l.onSeekComplete(PLMediaPlayer.this);
			}
		});
	}

	public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener l) {
		mediaPlayer.setOnVideoSizeChangedListener(l == null ? null : new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				l.onVideoSizeChanged(PLMediaPlayer.this, width, height);
			}
		});
	}
}
