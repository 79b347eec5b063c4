/*
 * Stand-in for the Pili PLDroid player's com.pili.pldroid.player.widget.PLVideoView (not served on
 * Maven Central). A FrameLayout holding an android.widget.VideoView, which plays the video; the
 * VideoView's MediaPlayer is handed to the listeners wrapped as a PLMediaPlayer. VideoView always
 * fits the video inside the view keeping its aspect, so only ASPECT_RATIO_FIT_PARENT is honoured.
 */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLMediaPlayer;

/**
 * Hands playback to an android.widget.VideoView and passes its MediaPlayer callbacks on to the
 * PLMediaPlayer listeners. onPrepared builds one wrapper that the prepared, video-size, buffering
 * and seek callbacks share, while completion, error and info each wrap the MediaPlayer anew. The
 * video-size listener is called only once, at prepare. The prepared flag is set in onPrepared and
 * cleared by setVideoPath, stopPlayback and errors, and it gates getDuration (-1 until prepared)
 * and the media controller's touch toggle. onInterceptTouchEvent returns false, so touches still
 * reach the VideoView.
 */
public class PLVideoView extends FrameLayout implements IMediaController.MediaPlayerControl {
	private static final int MEDIA_INFO_BUFFERING_START = 701;
	private static final int MEDIA_INFO_BUFFERING_END = 702;

	private VideoView videoView;
	private AVOptions options = new AVOptions();
	private IMediaController mediaController;
	private View bufferingIndicator;
	private int bufferPercentage;
	private boolean prepared;

	private PLMediaPlayer.OnPreparedListener onPreparedListener;
	private PLMediaPlayer.OnCompletionListener onCompletionListener;
	private PLMediaPlayer.OnErrorListener onErrorListener;
	private PLMediaPlayer.OnInfoListener onInfoListener;
	private PLMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
	private PLMediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
	private PLMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;

	public PLVideoView(Context context) {
		super(context);
		videoView = new VideoView(context);
		addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				showBuffering(false);
				final PLMediaPlayer plmp = new PLMediaPlayer(mp);
				mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						bufferPercentage = percent;
						if (onBufferingUpdateListener != null)
							onBufferingUpdateListener.onBufferingUpdate(plmp, percent);
					}
				});
				mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						if (onSeekCompleteListener != null)
							onSeekCompleteListener.onSeekComplete(plmp);
					}
				});
				if (onVideoSizeChangedListener != null)
					onVideoSizeChangedListener.onVideoSizeChanged(plmp, mp.getVideoWidth(), mp.getVideoHeight());
				if (onPreparedListener != null)
					onPreparedListener.onPrepared(plmp);
				if (mediaController != null)
					mediaController.setMediaPlayer(PLVideoView.this);
				if (options.getInteger("start-on-prepared", 1) == 1)
					videoView.start();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mediaController != null)
					mediaController.show();
				if (onCompletionListener != null)
					onCompletionListener.onCompletion(new PLMediaPlayer(mp));
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				prepared = false;
				showBuffering(false);
				if (onErrorListener != null)
					onErrorListener.onError(new PLMediaPlayer(mp), what);
				return true;
			}
		});
		videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (what == MEDIA_INFO_BUFFERING_START)
					showBuffering(true);
				else if (what == MEDIA_INFO_BUFFERING_END)
					showBuffering(false);
				return onInfoListener != null && onInfoListener.onInfo(new PLMediaPlayer(mp), what, extra);
			}
		});
	}

	public void setAVOptions(AVOptions options) {
		this.options = options;
	}

	public void setBufferingIndicator(View view) {
		bufferingIndicator = view;
	}

	public void setDisplayAspectRatio(int ratio) {
		// VideoView itself fits the video keeping its aspect (ASPECT_RATIO_FIT_PARENT)
	}

	public void setMediaController(IMediaController controller) {
		mediaController = controller;
		if (mediaController != null) {
			mediaController.setAnchorView(this);
			mediaController.setMediaPlayer(this);
		}
	}

	public void setVideoPath(String path) {
		prepared = false;
		showBuffering(true);
		videoView.setVideoPath(path);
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
		prepared = false;
		showBuffering(false);
		videoView.stopPlayback();
	}

	@Override
	public void start() {
		videoView.start();
	}

	@Override
	public void pause() {
		videoView.pause();
	}

	@Override
	public long getDuration() {
		return prepared ? videoView.getDuration() : -1;
	}

	@Override
	public long getCurrentPosition() {
		return videoView.getCurrentPosition();
	}

	@Override
	public void seekTo(long pos) {
		videoView.seekTo((int) pos);
	}

	@Override
	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return bufferPercentage;
	}

	@Override
	public boolean canPause() {
		return videoView.canPause();
	}

	@Override
	public boolean canSeekBackward() {
		return videoView.canSeekBackward();
	}

	@Override
	public boolean canSeekForward() {
		return videoView.canSeekForward();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && prepared && mediaController != null) {
			if (mediaController.isShowing())
				mediaController.hide();
			else
				mediaController.show();
		}
		return false;
	}

	private void showBuffering(boolean show) {
		if (bufferingIndicator != null)
			bufferingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
