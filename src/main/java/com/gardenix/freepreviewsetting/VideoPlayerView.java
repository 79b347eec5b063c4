/*
 * Wraps an M3u8VideoView in a full-size overlay of touch controls that give a play/pause button,
 * horizontal-drag seeking and an optional playback time limit. The outer view's public methods
 * pass straight to the video view, and setTimeLimit stores the limit that the inner ControlsView
 * reads. While attached, ControlsView polls every 100 ms and pauses playback once the position
 * reaches timeLimit, setting limitReached. The next play tap then starts again from zero, or
 * restarts a live stream. The error and completion callbacks only switch the button back to the
 * play image.
 */
package com.gardenix.freepreviewsetting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.LoadingBar;
import com.gardenix.m3u8.IM3u8Player;
import com.gardenix.m3u8.IM3u8Player.IM3u8MediaPlayer;
import com.gardenix.m3u8.IM3u8Player.IMediaController;
import com.gardenix.m3u8.IM3u8Player.OnCompletionListener;
import com.gardenix.m3u8.IM3u8Player.OnSeekCompleteListener;
import com.gardenix.m3u8.M3u8VideoView;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * The video view and the controls are both stacked full-size inside container, with the controls
 * added last so they draw above the video and receive touches first.
 */
public class VideoPlayerView extends RelativeLayout {
	private M3u8VideoView videoView;
	private RelativeLayout container;
	private ControlsView controls;
	/**
	 * Target position in milliseconds, computed during a drag and applied on release; it lives on
	 * the outer class but only ControlsView writes it.
	 */
	private int seekPosition = 0;
	/**
	 * Limit in milliseconds; zero or a negative value means no limit, because every check requires
	 * it to be greater than zero.
	 */
	private int timeLimit;
	public interface OnLimitListener{
		public void onLimitReached();
	}
	public VideoPlayerView(Context context) {
		super(context);
		setupViews(context);
	}
	
	private void setupViews(Context context) {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		container = new RelativeLayout(context);
		addView(container, layoutParams);
		
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoView = new M3u8VideoView(context);
		container.addView(videoView, layoutParams);
		videoView.setBackgroundColor(Color.BLACK);
		
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		controls = new ControlsView(context);
		container.addView(controls, layoutParams);
		// Touch seeking and limit polling in ControlsView stay idle until setMediaPlayer supplies
		// a non-null player.
		videoView.setMediaController(controls);
		videoView.setOnPreparedListener(new IM3u8Player.OnPreparedListener() {
			
			@Override
			public void onPrepared(IM3u8MediaPlayer mp) {
			}
		});
		videoView.setOnErrorListener(new IM3u8Player.OnErrorListener() {
			
			@Override
			public boolean onError(IM3u8MediaPlayer mp, int what) {
				controls.updatePlayButton(false);
				return false;
			}
        });
        videoView.setOnSeekCompleteListener(new OnSeekCompleteListener() {
			@Override
            public void onSeekComplete(IM3u8Player.IM3u8MediaPlayer mp) {
			}
		});
        videoView.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(IM3u8MediaPlayer mp) {
				controls.updatePlayButton(false);
			}
		});
    }
	
	public int getCurrentPosition() {
		return videoView.getCurrentPosition();
    }
	
	public int getDuration() {
		return videoView.getDuration();
    }
	
	public boolean isPlaying() {
		return videoView.isPlaying();
    }
	
    public void play() {
    	videoView.start();
    }
	
	public void release() {
		videoView.release();
	}
	
	public void seekTo(int msec) {
		videoView.seekTo(msec);
    }
	
	/**
	 * If playback is running it is paused, then the view jumps to the limit. For example, a limit
	 * of 30000 seeks to 30 s, so a play tap there finds position >= limit and restarts from 0.
	 */
	public void setTimeLimit(int milliseconds) {
		timeLimit = milliseconds;
		if (timeLimit > 0) {
			if (videoView.isPlaying()) {
				controls.pausePlayback();
			}
			videoView.seekTo(timeLimit);
		}
	}
	
	public void setVideoPath(String path) {
		videoView.setVideoPath(path);
		videoView.seekTo(1);
	}
	
	public void setVideoUrl(String m3u8, String id) {
		videoView.setVideoUrl(m3u8, id);
	}
	
	public void stop() {
		videoView.stopPlayback();
	}
	
	/**
	 * Acts as the video view's media controller; its show and hide callbacks do nothing, so the
	 * overlay stays visible at all times.
	 */
	private class ControlsView extends FrameLayout implements IMediaController {
    	private RelativeLayout seekInfoLayout;
    	private ImageView seekArrow;
    	private TextView positionText, durationText;
    	private FrameLayout rootLayer;
    	private IM3u8Player.IM3u8MediaPlayer mediaPlayer;
    	private boolean seekForward;
		private int seekStartPosition;
    	public ControlsView(Context context) {
			super(context);
			setupViews(context);
		}
    	
    	@SuppressLint("DefaultLocale")
		private String formatTime(int seconds) {
    		int sec = seconds % 60;
    		int min = seconds / 60;
    		return String.format("%02d:%02d", min, sec);
    	}

    	private void setupViews(Context context) {
			// A clickable view consumes ACTION_DOWN through super.onTouchEvent, which is what lets
			// the later MOVE and UP events of a drag reach onTouchEvent.
			setClickable(true);
			
			((Activity)context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rootLayer = new FrameLayout(context);
			addView(rootLayer, layoutParams);
			
			layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.BOTTOM;
			LinearLayout bottomBar = new LinearLayout(context);
			bottomBar.setOrientation(LinearLayout.HORIZONTAL);
			rootLayer.addView(bottomBar, layoutParams);
			
			layoutParams = new LayoutParams(Utils.getRealPixel2(130), Utils.getRealPixel2(130));
			layoutParams.gravity = Gravity.CENTER;
			playButton = new ImageButton(context);
			playButton.setButtonImage(R.drawable.video_play_btn_normal, R.drawable.video_play_btn_press);
			rootLayer.addView(playButton, layoutParams);
			playButton.setOnClickListener(playClickListener);
			
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			loadingBar = new LoadingBar(context);
			// Added to ControlsView itself rather than to rootLayer, so it sits above the whole
			// layer; it starts hidden.
			addView(loadingBar, layoutParams);
			loadingBar.setVisibility(View.GONE);
			
			layoutParams = new LayoutParams(Utils.getRealPixel2(80), LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			layoutParams.leftMargin = Utils.getRealPixel2(20);
			
			infoPanel = new LinearLayout(context);
			infoPanel.setOrientation(LinearLayout.VERTICAL);
			GradientDrawable d = new GradientDrawable();
			d.setColor(0xc8000000);
			d.setCornerRadius(Utils.getRealPixel2(10));
			infoPanel.setBackgroundDrawable(d);
			
			rootLayer.addView(infoPanel, layoutParams);
			infoPanel.setVisibility(GONE);
			
			// Seek overlay: an arrow above "position/duration" text, hidden until a drag crosses
			// the threshold.
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(150));
			layoutParams.gravity = Gravity.CENTER;
			seekInfoLayout = new RelativeLayout(context);
			rootLayer.addView(seekInfoLayout, layoutParams);
			d = new GradientDrawable();
			d.setColor(0xbc000000);
			d.setCornerRadius(Utils.getRealPixel2(10));
			seekInfoLayout.setBackgroundDrawable(d);
			seekInfoLayout.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			relativeParams.topMargin = Utils.getRealPixel2(30);
			seekArrow = new ImageView(context);
			seekArrow.setImageResource(R.drawable.video_seekinfo_forward);
			seekInfoLayout.addView(seekArrow, relativeParams);
			// The id is needed so timeContainer can be placed BELOW the arrow by the rule that
			// follows.
			seekArrow.setId(Utils.generateViewId());
			
			relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeParams.topMargin = Utils.getRealPixel2(12);
			relativeParams.leftMargin = Utils.getRealPixel2(30);
			relativeParams.rightMargin = Utils.getRealPixel2(30);
			relativeParams.addRule(RelativeLayout.BELOW, seekArrow.getId());
			relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			LinearLayout timeContainer = new LinearLayout(context);
			seekInfoLayout.addView(timeContainer, relativeParams);
			
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			positionText = new TextView(context);
			positionText.setTextColor(0xfffebf27);
			positionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			timeContainer.addView(positionText, linearParams);
			positionText.setText("00:00");
			
			linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			durationText = new TextView(context);
			durationText.setTextColor(0xffffffff);
			durationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			timeContainer.addView(durationText, linearParams);
			durationText.setText("/00:00");
		}
    	
    	/**
    	 * Reschedules itself before checking, so polling keeps going even when the position check
    	 * throws. It also keeps going after the limit pause, and it re-pauses on each tick while
    	 * the position stays at or past the limit.
    	 */
    	private Runnable progressUpdater = new Runnable() {
			@Override
			public void run() {
				handler.postDelayed(progressUpdater, 100);
				if (mediaPlayer != null && timeLimit > 0) {
					try {
						if (videoView.getCurrentPosition() >= timeLimit) {
							videoView.pause();
							updatePlayButton(false);
							limitReached = true;
						}
					} catch (Exception e) {
					}
				}
			}
		};
		
		private void startProgressUpdates() {
			// Removing any pending run before posting ensures repeated attaches never start two
			// polling loops.
			this.handler.removeCallbacks(this.progressUpdater);
			this.handler.postDelayed(this.progressUpdater, 100);
		}
		
		private void stopProgressUpdates() {
			this.handler.removeCallbacks(this.progressUpdater);
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			float x = event.getX();
			float y = event.getY();
			if (action == MotionEvent.ACTION_DOWN) {
				touchDown.x = x;
				touchDown.y = y;
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (mediaPlayer != null) {
					if (seeking) {
						int duration = mediaPlayer.getDuration();
						// Scale: a drag across the full width covers one fifth of the duration, or
						// the whole duration when that fifth is under 20 s. For a 600000 ms video,
						// coef is 120000, so half a width to the right from 60000 reaches 120000.
						// For a 60000 ms video, one fifth is 12000, which is under 20000, so coef
						// becomes 60000 and a quarter width adds 15000.
						int coef = duration/5;
						coef = coef < 20 * 1000 ? duration : coef;
						seekPosition = coef * (int)(x - touchDown.x) / ControlsView.this.getWidth() + seekStartPosition;
						// On clamping, the drag origin and start point are reset to the boundary,
						// so reversing direction moves away from it at once instead of first
						// undoing the overshoot.
						if (seekPosition < 0) {
                            touchDown.x = x;
                            seekPosition = 0;
							seekStartPosition = seekPosition;
						}
						if (seekPosition > duration) {
                            touchDown.x = x;
                            seekPosition = duration;
							seekStartPosition = seekPosition;
						}
						// Direction is measured against the start point, and the arrow image is
						// swapped only when the direction changes.
						boolean forward = seekPosition > seekStartPosition;
						if (seekForward != forward) {
							if (!forward) {
								seekArrow.setImageResource(R.drawable.video_seekinfo_back);
							} else {
								seekArrow.setImageResource(R.drawable.video_seekinfo_forward);
							}
							seekForward = forward;
						}
						positionText.setText(formatTime(seekPosition/1000));
					} else if (Math.abs(x - touchDown.x) > Utils.getRealPixel2(20) && !seeking && mediaPlayer != null && !videoView.isLive()) {
						seeking = true;
						showSeekInfo(mediaPlayer.getCurrentPosition());
					}
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// The seek is applied only on release or cancel; during the drag only the text
				// changes.
				if (seeking) {
					hideSeekInfo(seekPosition);
					seeking = false;
				}
			}
			return super.onTouchEvent(event);
		}

		@Override
		protected void onAttachedToWindow() {
			// Polling is tied to attachment, so a detached view leaves no callbacks queued on the
			// handler.
			startProgressUpdates();
			super.onAttachedToWindow();
		}

		@Override
		protected void onDetachedFromWindow() {
			stopProgressUpdates();
			super.onDetachedFromWindow();
		}

		@Override
		public void hide() {
		}

		/**
		 * The duration text is read once here; live streams show "--:--" because there is no fixed
		 * length.
		 */
		@Override
		public void setMediaPlayer(IM3u8Player.IM3u8MediaPlayer mediaPlayer) {
			this.mediaPlayer = mediaPlayer;
			if (mediaPlayer != null) {
				if (videoView.isLive()) {
					durationText.setText("/--:--");
				} else {
					durationText.setText("/" + formatTime(mediaPlayer.getDuration()/1000));
				}
			}
		}

		@Override
		public void show() {
		}

		@Override
		public void show(int timeout) {
		}
		
		public void updatePlayButton(boolean isPlaying) {
	    	if (isPlaying) {
	    		playButton.setButtonImage(R.drawable.video_pause_btn_normal, R.drawable.video_pause_btn_press);
			} else {
				playButton.setButtonImage(R.drawable.video_play_btn_normal, R.drawable.video_play_btn_press);
			}
	    }
		
		/**
		 * Shares the button reset with updatePlayButton(false) but also pauses, so setTimeLimit
		 * and the button tap both route through it.
		 */
		public void pausePlayback() {
			videoView.pause();
			playButton.setButtonImage(R.drawable.video_play_btn_normal, R.drawable.video_play_btn_press);
		}
		
		private ImageButton playButton;
		private LinearLayout infoPanel;
		private LoadingBar loadingBar;
		private Handler handler = new Handler();
		/**
		 * If playback is not limited, it resumes when the view is pausing and restarts otherwise.
		 * If the limit was hit, it clears the flag and replays from 0, or restarts a live stream.
		 * Exceptions are swallowed, and the pause image is set either way.
		 */
		private View.OnClickListener playClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == playButton) {
					if (videoView.isPlaying()) {
						pausePlayback();
					} else {
						// Catches the case where the position already sits at or past the limit,
						// such as just after setTimeLimit, even before the poller has flagged it.
						if (timeLimit > 0 && videoView.getCurrentPosition() >= timeLimit) {
							limitReached = true;
						}
						try {
							if (!limitReached) {
								if(videoView.isPausing()) {
									videoView.start();
								} else {
									videoView.restart();
								}
							} else {
								limitReached = false;
								if(!videoView.isLive()) {
									videoView.seekTo(0);
									videoView.start();
								} else {
									videoView.restart();
								}
							}
						} catch (Exception e) {

						}
						
						playButton.setButtonImage(R.drawable.video_pause_btn_normal, R.drawable.video_pause_btn_press);
					}
				}
			}
		};

		/**
		 * Hiding the play button keeps it out of the way while the centred seek overlay is shown;
		 * the arrow resets to forward for each new drag.
		 */
		private void showSeekInfo(int currentPosition) {
			seekInfoLayout.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			seekStartPosition = currentPosition;
			seekArrow.setImageResource(R.drawable.video_seekinfo_forward);
			seekForward = true;
		}
		
		/**
		 * Seeks through the attached player rather than the video view; with no player the
		 * position is dropped.
		 */
		private void hideSeekInfo(final int position) {
			seekInfoLayout.setVisibility(View.GONE);
			playButton.setVisibility(View.VISIBLE);
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(position);
			}
		}
		
		/**
		 * seeking is true from the moment the threshold is crossed until up or cancel;
		 * limitReached is set by the poller or a play tap and cleared by the next play tap.
		 */
		private boolean seeking, limitReached;
		/**
		 * Origin of the current drag; it is moved when seeking clamps at either end.
		 */
		private PointF touchDown = new PointF();
	}
    
    
}
