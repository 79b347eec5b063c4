/*
 * Stand-in for the Pili PLDroid player's com.pili.pldroid.player.widget.PLVideoTextureView (not
 * served on Maven Central). A FrameLayout holding a TextureView on which a PLMediaPlayer (that is,
 * an android.media.MediaPlayer) renders. It shows the buffering indicator while preparing and
 * buffering, toggles the media controller on touch, and fits the video by the display aspect ratio.
 */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLMediaPlayer;

import java.io.IOException;

/**
 * Plays the path given to setVideoPath through a PLMediaPlayer that renders onto the TextureView's
 * SurfaceTexture. openVideo needs both the path and the texture, so playback opens from whichever
 * of setVideoPath or onSurfaceTextureAvailable comes second. currentState tracks the player and
 * targetState what the caller asked for, so a start or seekTo made while preparing is carried out
 * in onPrepared. onPrepared also starts playback when the "start-on-prepared" option is 1, its
 * default. onLayout sizes and centres the TextureView from the video size and the aspect constant,
 * and lays other children over the whole view. An error releases the player, and a later start
 * reopens the path.
 */
public class PLVideoTextureView extends FrameLayout implements IMediaController.MediaPlayerControl {
	public static final int ASPECT_RATIO_ORIGIN = 0;
	public static final int ASPECT_RATIO_FIT_PARENT = 1;
	public static final int ASPECT_RATIO_PAVED_PARENT = 2;
	public static final int ASPECT_RATIO_16_9 = 3;
	public static final int ASPECT_RATIO_4_3 = 4;

	private static final int MEDIA_INFO_BUFFERING_START = 701;
	private static final int MEDIA_INFO_BUFFERING_END = 702;

	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_COMPLETED = 5;

	private TextureView textureView;
	private SurfaceTexture surfaceTexture;
	private PLMediaPlayer mediaPlayer;
	private String videoPath;
	private AVOptions options = new AVOptions();
	private IMediaController mediaController;
	private View bufferingIndicator;
	private int aspectRatio = ASPECT_RATIO_FIT_PARENT;
	private int currentState = STATE_IDLE;
	private int targetState = STATE_IDLE;
	private long seekWhenPrepared = 0;
	private int bufferPercentage;
	private int videoWidth, videoHeight;

	private PLMediaPlayer.OnPreparedListener onPreparedListener;
	private PLMediaPlayer.OnCompletionListener onCompletionListener;
	private PLMediaPlayer.OnErrorListener onErrorListener;
	private PLMediaPlayer.OnInfoListener onInfoListener;
	private PLMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
	private PLMediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
	private PLMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;

	public PLVideoTextureView(Context context) {
		super(context);
		textureView = new TextureView(context);
		textureView.setSurfaceTextureListener(surfaceTextureListener);
		addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	public TextureView getTextureView() {
		return textureView;
	}

	public void setAVOptions(AVOptions options) {
		this.options = options;
	}

	public void setBufferingIndicator(View view) {
		bufferingIndicator = view;
	}

	public void setDisplayAspectRatio(int ratio) {
		aspectRatio = ratio;
		requestLayout();
	}

	public void setMediaController(IMediaController controller) {
		if (mediaController != null)
			mediaController.hide();
		mediaController = controller;
		if (mediaController != null) {
			mediaController.setAnchorView(this);
			mediaController.setMediaPlayer(this);
		}
	}

	public void setVideoPath(String path) {
		videoPath = path;
		seekWhenPrepared = 0;
		openVideo();
	}

	public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener l) {
		onPreparedListener = l;
	}

	public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener l) {
		onCompletionListener = l;
	}

	public void setOnErrorListener(PLMediaPlayer.OnErrorListener l) {
		onErrorListener = l;
	}

	public void setOnInfoListener(PLMediaPlayer.OnInfoListener l) {
		onInfoListener = l;
	}

	public void setOnBufferingUpdateListener(PLMediaPlayer.OnBufferingUpdateListener l) {
		onBufferingUpdateListener = l;
	}

	public void setOnSeekCompleteListener(PLMediaPlayer.OnSeekCompleteListener l) {
		onSeekCompleteListener = l;
	}

	public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener l) {
		onVideoSizeChangedListener = l;
	}

	public void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		currentState = STATE_IDLE;
		targetState = STATE_IDLE;
		showBuffering(false);
	}

	@Override
	public void start() {
		if (isInPlaybackState()) {
			mediaPlayer.start();
			currentState = STATE_PLAYING;
		} else if (mediaPlayer == null && videoPath != null && currentState != STATE_PREPARING) {
			// stopped or failed before: open the video again
			openVideo();
		}
		targetState = STATE_PLAYING;
	}

	@Override
	public void pause() {
		if (isInPlaybackState() && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			currentState = STATE_PAUSED;
		}
		targetState = STATE_PAUSED;
	}

	@Override
	public long getDuration() {
		return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
	}

	@Override
	public long getCurrentPosition() {
		return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(long pos) {
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(pos);
			seekWhenPrepared = 0;
		} else {
			seekWhenPrepared = pos;
		}
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return mediaPlayer != null ? bufferPercentage : 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && isInPlaybackState() && mediaController != null) {
			if (mediaController.isShowing())
				mediaController.hide();
			else
				mediaController.show();
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		int w = width, h = height;
		if (videoWidth > 0 && videoHeight > 0) {
			float ratio = (float) videoWidth / videoHeight;
			if (aspectRatio == ASPECT_RATIO_16_9)
				ratio = 16f / 9f;
			else if (aspectRatio == ASPECT_RATIO_4_3)
				ratio = 4f / 3f;
			if (aspectRatio == ASPECT_RATIO_ORIGIN) {
				w = Math.min(width, videoWidth);
				h = Math.min(height, videoHeight);
			} else if (aspectRatio == ASPECT_RATIO_PAVED_PARENT) {
				// fills the view, the overflow is cut off
				if (width > height * ratio) {
					h = (int) (width / ratio);
				} else {
					w = (int) (height * ratio);
				}
			} else {
				if (width > height * ratio) {
					w = (int) (height * ratio);
				} else {
					h = (int) (width / ratio);
				}
			}
		}
		textureView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		int l = (width - w) / 2;
		int t = (height - h) / 2;
		textureView.layout(l, t, l + w, t + h);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != textureView)
				child.layout(0, 0, width, height);
		}
	}

	private boolean isInPlaybackState() {
		return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING;
	}

	private void showBuffering(boolean show) {
		if (bufferingIndicator != null)
			bufferingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void openVideo() {
		if (videoPath == null || surfaceTexture == null)
			return;
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		try {
			mediaPlayer = new PLMediaPlayer();
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnInfoListener(infoListener);
			mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
			mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
			bufferPercentage = 0;
			mediaPlayer.setDataSource(getContext(), Uri.parse(videoPath), null);
			mediaPlayer.setSurface(new Surface(surfaceTexture));
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.prepareAsync();
			currentState = STATE_PREPARING;
			showBuffering(true);
		} catch (IOException e) {
			errorListener.onError(mediaPlayer, -1);
		} catch (IllegalArgumentException e) {
			errorListener.onError(mediaPlayer, -1);
		}
	}

	private PLMediaPlayer.OnPreparedListener preparedListener = new PLMediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(PLMediaPlayer mp) {
			currentState = STATE_PREPARED;
			showBuffering(false);
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			requestLayout();
			if (onPreparedListener != null)
				onPreparedListener.onPrepared(mp);
			if (mediaController != null)
				mediaController.setMediaPlayer(PLVideoTextureView.this);
			if (seekWhenPrepared != 0)
				seekTo(seekWhenPrepared);
			if (targetState == STATE_PLAYING || options.getInteger("start-on-prepared", 1) == 1)
				start();
		}
	};

	private PLMediaPlayer.OnCompletionListener completionListener = new PLMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(PLMediaPlayer mp) {
			currentState = STATE_COMPLETED;
			targetState = STATE_COMPLETED;
			if (mediaController != null)
				mediaController.show();
			if (onCompletionListener != null)
				onCompletionListener.onCompletion(mp);
		}
	};

	private PLMediaPlayer.OnErrorListener errorListener = new PLMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(PLMediaPlayer mp, int errorCode) {
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			showBuffering(false);
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (onErrorListener != null)
				onErrorListener.onError(mp, errorCode);
			return true;
		}
	};

	private PLMediaPlayer.OnInfoListener infoListener = new PLMediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
			if (what == MEDIA_INFO_BUFFERING_START)
				showBuffering(true);
			else if (what == MEDIA_INFO_BUFFERING_END)
				showBuffering(false);
			return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
		}
	};

	private PLMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new PLMediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(PLMediaPlayer mp, int percent) {
			bufferPercentage = percent;
			if (onBufferingUpdateListener != null)
				onBufferingUpdateListener.onBufferingUpdate(mp, percent);
		}
	};

	private PLMediaPlayer.OnSeekCompleteListener seekCompleteListener = new PLMediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(PLMediaPlayer mp) {
			if (onSeekCompleteListener != null)
				onSeekCompleteListener.onSeekComplete(mp);
		}
	};

	private PLMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new PLMediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(PLMediaPlayer mp, int width, int height) {
			videoWidth = width;
			videoHeight = height;
			requestLayout();
			if (onVideoSizeChangedListener != null)
				onVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
		}
	};

	private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			surfaceTexture = surface;
			if (mediaPlayer != null)
				mediaPlayer.setSurface(new Surface(surface));
			else
				openVideo();
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			surfaceTexture = null;
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	};
}
