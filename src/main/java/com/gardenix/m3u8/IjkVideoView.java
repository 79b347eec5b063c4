/*
 * Plays a video through a PLMediaPlayer on a TextureView and implements the media-controller
 * control interface. Playback opens only once both a URI (from setVideoURI or setVideoPath) and a
 * SurfaceTexture (from the texture listener) exist; openVideo is called from both places, so
 * whichever arrives last builds a fresh player, wires the internal listeners and prepares it
 * asynchronously. currentState records what the player has reached, while targetState records what
 * callers asked for, so a start() or seekTo() issued before preparation is applied in onPrepared.
 * The internal listeners update this state first, then forward to the optional callbacks set
 * through the setOn...Listener methods. onMeasure fits the view to the video's aspect ratio,
 * swapping axes when the view is rotated by 90 or 270 degrees.
 */
package com.gardenix.m3u8;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLMediaPlayer;

import java.io.IOException;
import java.util.Map;

public class IjkVideoView extends TextureView implements
		IMediaController.MediaPlayerControl {
	private String TAG = "VideoView";

	/**
	 * State codes shared by currentState and targetState; isInPlaybackState treats ERROR, IDLE and
	 * PREPARING as not ready for player calls.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_COMPLETED = 5;

	// All the stuff we need for playing and showing a video
	private Uri videoUri;
	/**
	 * targetState survives releaseMediaPlayer(false), so a start requested before or during a
	 * reopen still takes effect once the new player is prepared.
	 */
	private int currentState = STATE_IDLE;
	private int targetState = STATE_IDLE;

	private SurfaceTexture surfaceTexture = null;
	private Surface surface = null;
	private PLMediaPlayer mediaPlayer = null;

	/**
	 * Optional caller callbacks, invoked by the internal listeners after this view's state is
	 * updated. seekCompleteCallback is passed to the player directly when openVideo runs, so a
	 * value set later only applies on the next open.
	 */
	private PLMediaPlayer.OnPreparedListener preparedCallback;
	private PLMediaPlayer.OnCompletionListener completionCallback;
	private PLMediaPlayer.OnErrorListener errorCallback;
	private PLMediaPlayer.OnInfoListener infoCallback;
	private PLMediaPlayer.OnSeekCompleteListener seekCompleteCallback;
	private PLMediaPlayer.OnBufferingUpdateListener bufferingCallback;

	/**
	 * Position in milliseconds requested by seekTo while no prepared player existed; 0 means no
	 * pending seek. It is applied in onPrepared or on a matching surface size change.
	 */
	private long seekWhenPrepared;
	private int bufferPercentage;
	/**
	 * Cached duration; -1 means unknown, and getDuration fills it lazily from the player.
	 */
	private long duration;
	private Map<String, String> headers;
	/**
	 * Video size reported by the player, 0 until known; onMeasure uses it for the aspect ratio.
	 */
	private int videoWidth;
	private int videoHeight;

	/**
	 * All three become true in onPrepared and are returned by canPause and canSeek*; they stay
	 * false before the first prepare.
	 */
	private boolean pausable;
	private boolean seekForwardable;
	private boolean seekBackwardable;

	public IjkVideoView(Context context) {
		super(context);
		initVideoView();
	}

	public IjkVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initVideoView();
	}

	public IjkVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView();
	}

	/**
	 * Wraps the current SurfaceTexture in a new Surface and hands it to the player before
	 * releasing the previous Surface, so the player never holds a released one. Needs both
	 * mediaPlayer and surfaceTexture to be non-null.
	 */
	private void attachSurface() {
		Surface old = surface;
		surface = new Surface(surfaceTexture);
		mediaPlayer.setSurface(surface);
		if (old != null) {
			old.release();
		}
	}

	/**
	 * Registers the texture listener so surface availability can trigger openVideo, and takes
	 * focus so onKeyDown receives media keys.
	 */
	private void initVideoView() {
		videoWidth = 0;
		videoHeight = 0;
		setSurfaceTextureListener(surfaceTextureListener);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		currentState = STATE_IDLE;
		targetState = STATE_IDLE;
	}

	/**
	 * Passing false keeps targetState, so suspend() and openVideo() keep a pending start request;
	 * only currentState drops to IDLE.
	 */
	private void releaseMediaPlayer(boolean cleartargetstate) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = STATE_IDLE;
			if (cleartargetstate) {
				targetState = STATE_IDLE;
			}
		}
	}

	private void openVideo() {
		// Both inputs are required; the missing one's arrival (setVideoURI or
		// onSurfaceTextureAvailable) calls this again.
		if (videoUri == null || surfaceTexture == null) {
			// not ready for playback just yet, will try again later
			return;
		}

		// Tell the music playback service to pause
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		getContext().sendBroadcast(i);

		// we shouldn't clear the target state, because somebody might have
		// called start() previously
		releaseMediaPlayer(false);
		try {
			mediaPlayer = new PLMediaPlayer();
			mediaPlayer.setOnPreparedListener(internalPreparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
			// Reset so getDuration queries the new player instead of returning the previous
			// video's length.
			duration = -1;
			mediaPlayer.setOnCompletionListener(internalCompletionListener);
			mediaPlayer.setOnErrorListener(internalErrorListener);
			mediaPlayer.setOnInfoListener(internalInfoListener);
			mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
			mediaPlayer.setOnSeekCompleteListener(seekCompleteCallback);
			bufferPercentage = 0;
			mediaPlayer
					.setDataSource(getContext(), videoUri,
							headers);

			// The surface is attached after the data source and before prepareAsync; onPrepared
			// fires later and moves the state to PREPARED.
			attachSurface();
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.prepareAsync();
			// PREPARING is set only once prepareAsync returned without throwing.
			currentState = STATE_PREPARING;
		} catch (IOException ex) {
			// On failure both states become ERROR and the internal error path runs with what = -1,
			// so a caller's errorCallback still hears about it.
			Log.w(TAG, "Unable to open content: " + videoUri, ex);
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			internalErrorListener.onError(mediaPlayer, -1);
			return;
		} catch (IllegalArgumentException ex) {
			Log.w(TAG, "Unable to open content: " + videoUri, ex);
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			internalErrorListener.onError(mediaPlayer, -1);
			return;
		}
	}

	PLMediaPlayer.OnVideoSizeChangedListener videoSizeListener = new PLMediaPlayer.OnVideoSizeChangedListener() {
		// Remeasures only when both dimensions are nonzero, since onMeasure cannot derive an
		// aspect ratio from a zero side.
		public void onVideoSizeChanged(PLMediaPlayer mp, int width, int height) {
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			if (videoWidth != 0 && videoHeight != 0) {
				requestLayout();
			}
		}
	};

	PLMediaPlayer.OnPreparedListener internalPreparedListener = new PLMediaPlayer.OnPreparedListener() {
		public void onPrepared(PLMediaPlayer mp) {
			// Setting PREPARED first makes isInPlaybackState true, so the seekTo and start calls
			// below go straight to the player.
			currentState = STATE_PREPARED;

			pausable = seekBackwardable = seekForwardable = true;

			if (preparedCallback != null) {
				preparedCallback.onPrepared(mediaPlayer);
			}
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();

			long seekToPosition = seekWhenPrepared; // mSeekWhenPrepared may be
													// changed after seekTo()
			// call
			if (seekToPosition != 0) {
				// seekTo sends the seek to the player and clears seekWhenPrepared.
				seekTo(seekToPosition);
			}
			if (videoWidth != 0 && videoHeight != 0) {
				requestLayout();
				// A start() requested while preparing only set targetState; this is where playback
				// actually begins.
				if (targetState == STATE_PLAYING) {
					start();
				} else if (!isPlaying()
						&& seekToPosition == 0 && getCurrentPosition() > 0) {
				}
			} else {
				if (targetState == STATE_PLAYING) {
					start();
				}
			}
		}
	};

	private PLMediaPlayer.OnCompletionListener internalCompletionListener = new PLMediaPlayer.OnCompletionListener() {
		public void onCompletion(PLMediaPlayer mp) {
			// COMPLETED still counts as a playback state, so a later start() is passed to the
			// player again.
			currentState = STATE_COMPLETED;
			targetState = STATE_COMPLETED;
			if (completionCallback != null) {
				completionCallback.onCompletion(mediaPlayer);
			}
		}
	};

	private PLMediaPlayer.OnInfoListener internalInfoListener = new PLMediaPlayer.OnInfoListener() {

		@Override
		public boolean onInfo(PLMediaPlayer plMediaPlayer, int what, int extra) {
			// 10001: video rotation changed, extra holds the angle
			if (what == 10001
					&& extra > 0) {
				// onMeasure swaps axes when rotation % 180 is 90, e.g. an angle of 90 makes a
				// 1280x720 video measure as 720 wide by 1280 high.
				setRotation(extra);
			}
			// True only when a caller callback exists and itself reports the info as handled.
			return infoCallback != null
					&& infoCallback.onInfo(mediaPlayer, what, extra);
		}
	};

	private PLMediaPlayer.OnErrorListener internalErrorListener = new PLMediaPlayer.OnErrorListener() {
		public boolean onError(PLMediaPlayer mp, int what) {
			Log.d(TAG, "Error: " + what);
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;

			/* If an error handler has been supplied, pass the error on. */
			if (errorCallback != null && errorCallback.onError(mediaPlayer, what)) {
			}
			// Reports the error as handled to the player whatever the caller's callback returns.
			return true;
		}
	};

	private PLMediaPlayer.OnBufferingUpdateListener internalBufferingListener = new PLMediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(PLMediaPlayer mp, int percent) {
			// Kept for getBufferPercentage.
			bufferPercentage = percent;
			if (bufferingCallback != null) {
				bufferingCallback.onBufferingUpdate(mp, percent);
			}
		}
	};

	TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture st, int width,
				int height) {

			surfaceTexture = st;
			// A player that already exists is only pointed at the new texture; otherwise the video
			// is opened now that a surface is available.
			if (mediaPlayer != null) {
				attachSurface();
			} else {
				openVideo();
			}
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {

			// Returning true lets the TextureView release the texture; the player's old Surface is
			// released only by the next attachSurface.
			surfaceTexture = null;
			return true;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width,
				int height) {

			// Starts only when a start was requested and the new view size exactly equals the
			// video size, e.g. a 1280x720 texture for a 1280x720 video; any pending seek is
			// applied first.
			boolean shouldStart = (targetState == STATE_PLAYING);
			boolean isValidState = (videoWidth == width && videoHeight == height);
			if (mediaPlayer != null && shouldStart && isValidState) {
				if (seekWhenPrepared != 0) {
					seekTo(seekWhenPrepared);
				}
				start();
			}
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}
	};

	/*
	 * release the media player in any state
	 */
	public void stopPlayback() {
		// Unlike releaseMediaPlayer, this stops instead of resetting and clears targetState, so
		// nothing restarts on its own.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = STATE_IDLE;
			targetState = STATE_IDLE;
		}
	}

	public void suspend() {
		// Keeps targetState, so resume() reopens the same URI and starts again if playback was
		// requested; no position is saved here.
		releaseMediaPlayer(false);
	}

	public void resume() {
		openVideo();
	}

	/*
	 * true when a player exists and has been prepared without error
	 */
	private boolean isInPlaybackState() {

		// True for PREPARED, PLAYING, PAUSED and COMPLETED with a live player.
		return (mediaPlayer != null && currentState != STATE_ERROR
				&& currentState != STATE_IDLE && currentState != STATE_PREPARING);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false leaves touch handling to parents.
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, volume, menu and call keys always fall through to super so the system handles
		// them.
		boolean isKeyCodeSupported = (keyCode != KeyEvent.KEYCODE_BACK
				&& keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
				&& keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
				&& keyCode != KeyEvent.KEYCODE_MENU
				&& keyCode != KeyEvent.KEYCODE_CALL && keyCode != KeyEvent.KEYCODE_ENDCALL);
		if (isInPlaybackState() && isKeyCodeSupported) {

			// Toggles according to the player's actual playing status, not currentState.
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {

				if (mediaPlayer.isPlaying()) {
					pause();
				} else {
					start();
				}

				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {

				if (!mediaPlayer.isPlaying()) {
					start();
				}

				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {

				// STOP is handled like pause; the player is not released.
				if (mediaPlayer.isPlaying()) {
					pause();
				}

				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * call the player to play.
	 */
	@Override
	public void start() {
		// When not ready, only targetState is recorded; onPrepared or a matching surface size
		// change performs the start.
		if (isInPlaybackState()) {
			mediaPlayer.start();
			currentState = STATE_PLAYING;
		}
		targetState = STATE_PLAYING;
	}

	/*
	 * call the player to pause.
	 */
	@Override
	public void pause() {
		// Pausing while not ready only records the request, so onPrepared will not auto-start.
		if (isInPlaybackState()) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				currentState = STATE_PAUSED;
			}
		}
		targetState = STATE_PAUSED;
	}

	@Override
	public long getDuration() {

		if (isInPlaybackState()) {
			// The first positive value is cached; 0 or negative results are queried again on the
			// next call. Outside playback states this returns -1.
			if (duration > 0) {
				return duration;
			}
			duration = mediaPlayer.getDuration();
			return duration;
		}
		duration = -1;
		return duration;
	}

	@Override
	public long getCurrentPosition() {
		if (isInPlaybackState()) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public void seekTo(long msec) {
		// Outside playback states the position is remembered and applied after preparation; a
		// direct seek clears any pending one.
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(msec);
			seekWhenPrepared = 0;
		} else {
			seekWhenPrepared = msec;
		}
	}

	@Override
	public boolean isPlaying() {

		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// Last percentage from the buffering listener; 0 when there is no player.
		if (mediaPlayer != null) {
			return bufferPercentage;
		}
		return 0;
	}

	@Override
	public boolean canPause() {
		return pausable;
	}

	@Override
	public boolean canSeekBackward() {
		return seekBackwardable;
	}

	@Override
	public boolean canSeekForward() {
		return seekForwardable;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width;
		int height;
		// getRotation is a float in degrees; 90 and 270 both give 90 here, so the video's axes are
		// swapped against the measure specs.
		if (getRotation() % 180 != 90) {
			width = getDefaultSize(videoWidth, widthMeasureSpec);
			height = getDefaultSize(videoHeight, heightMeasureSpec);
		} else {
			width = getDefaultSize(videoHeight, heightMeasureSpec);
			height = getDefaultSize(videoWidth, widthMeasureSpec);
		}
		if (videoWidth > 0 && videoHeight > 0) {
			// Shrinks one side to keep the video's ratio, e.g. video 1280x720 in 1080x1920:
			// 1280*1920 > 720*1080, so height = 720*1080/1280 = 607 and width stays 1080.
			if (videoWidth * height > videoHeight * width) {
				height = videoHeight * width / videoWidth;
			} else if (videoWidth * height < videoHeight * width) {
				width = videoWidth * height / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	public int resolveAdjustedSize(int desiredSize, int measureSpec) {

		// UNSPECIFIED keeps the desired size, AT_MOST caps it, EXACTLY forces the spec; e.g.
		// desired 800 with AT_MOST 600 gives 600.
		int result = desiredSize;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:

			result = desiredSize;
			break;
		case MeasureSpec.AT_MOST:

			result = Math.min(desiredSize, specSize);
			break;
		case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		}
		return result;
	}

	public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener l) {
		preparedCallback = l;
	}

	public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener l) {
		completionCallback = l;
	}

	public void setOnErrorListener(PLMediaPlayer.OnErrorListener l) {
		errorCallback = l;
	}

	public void setOnInfoListener(PLMediaPlayer.OnInfoListener listener) {
		infoCallback = listener;
	}

	public void setOnSeekCompleteListener(PLMediaPlayer.OnSeekCompleteListener listener) {
		seekCompleteCallback = listener;
	}

	public void setOnBufferingUpdateListener(PLMediaPlayer.OnBufferingUpdateListener listener) {
		bufferingCallback = listener;
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		// Reports this class name to accessibility services instead of TextureView's.
		event.setClassName(IjkVideoView.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(IjkVideoView.class.getName());
	}

	/*
	 * 设置视频url,因为初始化时该控件可能还没有得到宽度、高度，所以设置setVideoPath时该url会一直保存起来，
	 * 直到得到宽度，再进行播放
	 */
	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	public void setVideoURI(Uri uri) {
		setVideoURI(uri, null);
	}

	public void setVideoURI(Uri uri, Map<String, String> headers) {
		// Clears any pending seek and tries to open; without a surface yet openVideo returns and
		// the surface listener opens it later. requestLayout lets measurement pick up the new
		// video size.
		videoUri = uri;
		this.headers = headers;
		seekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}
}
