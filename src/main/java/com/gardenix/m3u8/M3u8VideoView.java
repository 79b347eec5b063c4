package com.gardenix.m3u8;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * IM3u8Player over android.media.MediaPlayer, drawing on a TextureView that is fitted into the view
 * and turned by setVideoRotation. getVideoWidth/Height give the size of the stream as decoded, not
 * turned.
 */
public class M3u8VideoView extends M3u8PlayerBase {
	private TextureView textureView;
	private Surface surface;
	private MediaPlayer mediaPlayer;
	private String pendingUri;
	private float rotation = 0;
	private int videoWidth, videoHeight;
	
	public M3u8VideoView(Context context) {
		super(context);
		textureView = new TextureView(context);
		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
				surface = new Surface(st);
				if (mediaPlayer != null)
					mediaPlayer.setSurface(surface);
				else if (pendingUri != null)
					openPending();
			}
			
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
			}
			
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
				if (mediaPlayer != null)
					mediaPlayer.setSurface(null);
				surface.release();
				surface = null;
				return true;
			}
			
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture st) {
			}
		});
		addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public void setVideoRotation(float degree) {
		rotation = degree;
		textureView.setRotation(degree);
		requestLayout();
	}
	
	@Override
	public int getVideoWidth() {
		return videoWidth;
	}
	
	@Override
	public int getVideoHeight() {
		return videoHeight;
	}
	
	@Override
	void openEngine(String uri) {
		pendingUri = uri;
		if (surface != null)
			openPending();
	}
	
	private void openPending() {
		String uri = pendingUri;
		pendingUri = null;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoWidth = mp.getVideoWidth();
				videoHeight = mp.getVideoHeight();
				requestLayout();
				onEnginePrepared();
			}
		});
		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				videoWidth = width;
				videoHeight = height;
				requestLayout();
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onEngineCompletion();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				onEngineError(what);
				return true;
			}
		});
		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return onEngineInfo(what, extra);
			}
		});
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				onEngineSeekComplete();
			}
		});
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				onEngineBufferingUpdate(percent);
			}
		});
		try {
			mediaPlayer.setDataSource(uri);
			mediaPlayer.setSurface(surface);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			onEngineError(MediaPlayer.MEDIA_ERROR_IO);
		} catch (IllegalArgumentException e) {
			onEngineError(MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		}
	}
	
	@Override
	void startEngine() {
		mediaPlayer.start();
	}
	
	@Override
	void pauseEngine() {
		mediaPlayer.pause();
	}
	
	@Override
	void seekEngine(int msec) {
		mediaPlayer.seekTo(msec);
	}
	
	@Override
	void closeEngine() {
		pendingUri = null;
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	@Override
	boolean isEnginePlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}
	
	@Override
	int getEngineDuration() {
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}
	
	@Override
	int getEnginePosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}
	
	/**
	 * Fits the (turned) video into the view keeping its aspect; the TextureView keeps the unturned
	 * size and is turned about its centre.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		int tw = width, th = height;
		if (videoWidth > 0 && videoHeight > 0) {
			boolean turned = Math.abs((int) rotation) % 180 == 90;
			int dw = turned ? videoHeight : videoWidth;
			int dh = turned ? videoWidth : videoHeight;
			int fw = width, fh = height;
			if (dw * height > dh * width)
				fh = width * dh / dw;
			else
				fw = height * dw / dh;
			tw = turned ? fh : fw;
			th = turned ? fw : fh;
		}
		textureView.measure(MeasureSpec.makeMeasureSpec(tw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(th, MeasureSpec.EXACTLY));
		int l = (width - tw) / 2;
		int t = (height - th) / 2;
		textureView.layout(l, t, l + tw, t + th);
	}
}
