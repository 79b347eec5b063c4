package com.gardenix.m3u8;

import android.content.Context;
import android.view.Gravity;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * IM3u8Player over an IjkVideoView (a PLMediaPlayer on a TextureView), centred in this view.
 * setVideoRotation turns the IjkVideoView, and getVideoWidth/Height give the size as shown, that is
 * swapped for a quarter turn.
 */
public class IjkM3u8VideoView extends M3u8PlayerBase {
	private IjkVideoView videoView;
	private float rotation = 0;
	private int videoWidth, videoHeight;
	
	public IjkM3u8VideoView(Context context) {
		super(context);
		videoView = new IjkVideoView(context);
		addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		videoView.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(PLMediaPlayer mp) {
				videoWidth = mp.getVideoWidth();
				videoHeight = mp.getVideoHeight();
				onEnginePrepared();
			}
		});
		videoView.setOnCompletionListener(new PLMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(PLMediaPlayer mp) {
				onEngineCompletion();
			}
		});
		videoView.setOnErrorListener(new PLMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(PLMediaPlayer mp, int errorCode) {
				onEngineError(errorCode);
				return true;
			}
		});
		videoView.setOnInfoListener(new PLMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
				return onEngineInfo(what, extra);
			}
		});
		videoView.setOnSeekCompleteListener(new PLMediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(PLMediaPlayer mp) {
				onEngineSeekComplete();
			}
		});
		videoView.setOnBufferingUpdateListener(new PLMediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(PLMediaPlayer mp, int percent) {
				onEngineBufferingUpdate(percent);
			}
		});
	}
	
	@Override
	public void setVideoRotation(float degree) {
		rotation = degree;
		videoView.setRotation(degree);
		videoView.requestLayout();
	}
	
	@Override
	public int getVideoWidth() {
		return Math.abs((int) rotation) % 180 == 90 ? videoHeight : videoWidth;
	}
	
	@Override
	public int getVideoHeight() {
		return Math.abs((int) rotation) % 180 == 90 ? videoWidth : videoHeight;
	}
	
	@Override
	void openEngine(String uri) {
		videoView.setVideoPath(uri);
	}
	
	@Override
	void startEngine() {
		videoView.start();
	}
	
	@Override
	void pauseEngine() {
		videoView.pause();
	}
	
	@Override
	void seekEngine(int msec) {
		videoView.seekTo(msec);
	}
	
	@Override
	void closeEngine() {
		videoView.stopPlayback();
	}
	
	@Override
	boolean isEnginePlaying() {
		return videoView.isPlaying();
	}
	
	@Override
	int getEngineDuration() {
		return (int) videoView.getDuration();
	}
	
	@Override
	int getEnginePosition() {
		return (int) videoView.getCurrentPosition();
	}
}
