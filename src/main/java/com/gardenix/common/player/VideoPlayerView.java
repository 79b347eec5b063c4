/*
 * A video player widget that puts a player view, a thin bottom progress strip and an overlay
 * controller into one layout. The player view is an IjkM3u8VideoView when the constructor flag is
 * true and an M3u8VideoView otherwise. Player callbacks and a 100 ms polling loop in the
 * controller update shared state: prepared, limitReached, savedPosition, lastPosition and
 * resumePending. play, retry and restart read that state to choose between start, restart and
 * seek. The controller also enforces an optional preview time limit, handles taps, drag-to-seek
 * and drag-to-volume, and pauses on detach so it can resume when reattached.
 */
package com.gardenix.common.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.widget.Toast;

import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.HorizontalSeekBar;
import com.gardenix.ctrls.HorizontalSeekBar.OnSeekBarChangeListener;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.LoadingBar;
import com.gardenix.ctrls.VerticalSeekBar;
import com.gardenix.m3u8.IM3u8Player;
import com.gardenix.m3u8.IM3u8Player.IM3u8MediaPlayer;
import com.gardenix.m3u8.IM3u8Player.IMediaController;
import com.gardenix.m3u8.IM3u8Player.OnBufferingUpdateListener;
import com.gardenix.m3u8.IM3u8Player.OnCompletionListener;
import com.gardenix.m3u8.IM3u8Player.OnErrorListener;
import com.gardenix.m3u8.IM3u8Player.OnInfoListener;
import com.gardenix.m3u8.IM3u8Player.OnPreparedListener;
import com.gardenix.m3u8.IM3u8Player.OnSeekCompleteListener;
import com.gardenix.m3u8.IjkM3u8VideoView;
import com.gardenix.m3u8.M3u8VideoView;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class VideoPlayerView extends RelativeLayout {
	/**
	 * Called once, from the polling loop, when playback position first reaches the value given to
	 * setTimeLimit.
	 */
	public interface OnLimitListener {
		void onLimitReached();
	}
	
	/**
	 * Either player implementation, added to the view tree as a View and also used through the
	 * IM3u8Player interface.
	 */
	private IM3u8Player player;
	private MediaControlView controller;
	/**
	 * Thin strip along the bottom edge, shown only while the overlay is hidden and playback is on.
	 * Its max and progress are kept equal to the controller's seek bar, in whole seconds.
	 */
	private HorizontalSeekBar progressBar;
	private RelativeLayout container;
	private Handler handler = new Handler();
	
	private OnLimitListener limitListener;
	/**
	 * Stored exactly as passed to setTimeLimit. It is compared directly with
	 * player.getCurrentPosition() and with seek positions computed in finishSeek. Zero or less
	 * disables the limit.
	 */
	private int timeLimit;			// ms
	/**
	 * Position that retry() and play() after a limit seek back to. It is set from the controller's
	 * cached position on error and from the live position when the limit is hit.
	 */
	private int savedPosition;		// ms
	private boolean prepared = false;
	/**
	 * Target of a horizontal drag, in seek-bar units (seconds). It is passed to finishSeek when
	 * the finger lifts.
	 */
	private int seekTarget = 0;
	/**
	 * Once cleared, by accepting the dialog or by any play tap that skips it, the mobile-network
	 * dialog is not shown again for this view.
	 */
	private boolean showMobileWarning = true;
	private boolean limitReached = false;
	/**
	 * True after setVideoUrl and false after setVideoPath. It decides whether the mobile warning
	 * can appear and which error text showError uses.
	 */
	private boolean urlMode = false;
	private OnErrorListener errorListener;
	private float rotation;
	
	/**
	 * Last positive position read by updateProgress. It is what play() seeks to when a pending
	 * resume is consumed.
	 */
	private int lastPosition;
	/**
	 * Set by savePosition() when the view is detached while playing. While true, updateProgress
	 * displays lastPosition instead of the live position, until play() clears it.
	 */
	private boolean resumePending = false;
	
	/**
	 * Builds the whole view tree immediately. The controller casts the context to Activity, so the
	 * context must be an Activity.
	 */
	public VideoPlayerView(Context context, boolean ijk) {
		super(context);
		initViews(context, ijk);
	}
	
	/**
	 * Used by play() when the time limit was hit. Otherwise it starts a paused player or restarts
	 * a stopped one. After a limit, it clears the flag and rewinds a non-live stream to 0, but
	 * restarts a live one and shows buffering. Any exception from these calls is swallowed, and
	 * the controller is still marked as playing afterwards.
	 */
	private void resumePlayback()
	{
		try{
		if(!limitReached){
			if(player.isPausing()){
				player.start();
			}
			else{
				player.restart();
				controller.setBuffering(true);
			}
		}else{
			limitReached = false;
			if(!player.isLive()){
				player.seekTo(0);
				player.start();
			}
			else{
				player.restart();
				controller.setBuffering(true);
			}
		}
		controller.show(3000);
		}catch(Exception e){
			
		}
		controller.setPlaying(true);
	}
	
	/**
	 * Stacks the player, the progress strip and the controller in one container, in that order, so
	 * the controller draws on top. It then wires the player callbacks that keep prepared and the
	 * buffering indicator in step with playback.
	 */
	private void initViews(Context context, boolean ijk) {
		this.setBackgroundColor(0xff111111);
		
		LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		container = new RelativeLayout(context);
		addView(container, containerParams);
		
		LayoutParams playerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if(ijk)
			player = new IjkM3u8VideoView(context);
		else
			player = new M3u8VideoView(context);
		
		// The player is added as a View, so both implementations must be View subclasses.
		container.addView((View)player, playerParams);
		
		LayoutParams progresLP = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(6));
		progresLP.addRule(ALIGN_PARENT_BOTTOM);
		progressBar = new HorizontalSeekBar(context);
		container.addView(progressBar, progresLP);
		// Set to 100 here, but replaced with the duration in seconds once setMediaPlayer runs.
		progressBar.setMax(100);
		progressBar.setThumb(null);
		{
			GradientDrawable d = new GradientDrawable();
			d.setColor(0xFFFEBF27);
			d.setCornerRadius(Utils.getRealPixel2(10));
			progressBar.setProgressDrawable(d);
		}
		{
			GradientDrawable d = new GradientDrawable();
			d.setColor(0x99DDDDDD);
			d.setCornerRadius(Utils.getRealPixel2(10));
			progressBar.setSecondaryProgressDrawable(d);
		}
		{
			GradientDrawable d = new GradientDrawable();
			d.setColor(0x4CDDDDDD);
			d.setCornerRadius(Utils.getRealPixel2(10));
			progressBar.setProgressBackground(d);
		}		
		
		LayoutParams controllerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		controller = new MediaControlView(context);
		container.addView(controller, controllerParams);
		// The controller starts hidden and is registered with the player. The player is expected
		// to hand it a media player through setMediaPlayer, which starts the polling loop.
		controller.hide();
		player.setMediaController(controller);
				
		player.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(IM3u8MediaPlayer mp) {
				PLog.out("hwq", "onPrepared");
				prepared = true;
				controller.setBuffering(false);
				controller.show(3000);
			}
		});
		player.setOnInfoListener(new OnInfoListener() {
			@Override
			public boolean onInfo(IM3u8MediaPlayer mp, int what, int extra) {
				// Only buffering start and end change the UI. Returning false leaves other info
				// codes unhandled.
				PLog.out("hwq", "onInfo:" + what + ",extra:" + extra);
				switch (what) {
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					controller.setBuffering(true);
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					controller.setBuffering(false);
					break;
				default:
					break;
				}
				return false;
			}
		});
		player.setOnErrorListener(new OnErrorListener() {
		
			@Override
			public boolean onError(IM3u8MediaPlayer mp, int what) {
				PLog.out("hwq", "onError:" + what);

				prepared = false;
				controller.setPlaying(false);
				controller.setBuffering(false);
				if (errorListener == null || !errorListener.onError(mp, what)) {
					controller.showError();
				}
				savedPosition = controller.getCurrentPosition();
				return true;
			}
		});
		player.setOnSeekCompleteListener(new OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(IM3u8MediaPlayer mp) {
				// Clears the buffering indicator that finishSeek turned on before seeking.
				PLog.out("hwq", "onSeekComplete");
				controller.setBuffering(false);
			}
		});
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(IM3u8MediaPlayer mp) {
				// Clearing prepared makes the next show() hide the bottom bar, and the overlay
				// stays up with the play icon.
				PLog.out("hwq", "onCompletion");
				prepared = false;
				controller.setPlaying(false);
				controller.show();
			}
		});
		// Buffering percentages are received but ignored; the secondary progress drawables are
		// never fed from here.
		player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(IM3u8MediaPlayer mp, int percent) {
			}
		});
	}

	public int getVideoHeight() {
		return player.getVideoHeight();
	}

	public int getVideoWidth() {
		return player.getVideoWidth();
	}

	/**
	 * setPlaying(false) also shows the overlay with a dim background.
	 */
	public void pause() {
		player.pause();
		controller.setPlaying(false);
	}
	public void play() {
		play(false);
	}
	
	/**
	 * When the limit was hit, it resumes through resumePlayback and, unless reset is true or the
	 * stream is live, seeks to savedPosition. Otherwise it starts or restarts. reset then rewinds
	 * to 0. A pending resume instead seeks to lastPosition, but only on an M3u8VideoView;
	 * lastPosition is cleared either way. The loading bar shows until onPrepared fires.
	 */
	public void play(boolean reset) {
		if (limitReached) {
			PLog.out("hwq", "limit reached");
			resumePlayback();
			if(!reset && !player.isLive())
				player.seekTo(savedPosition);
			return;
		}
		
		if (player.isPausing()) {
			player.start();
		} else {
			player.restart();
		}
		controller.setPlaying(true);
		
		// reset takes priority and clears resumePending.
		if (reset){
			resumePending = false;
			player.seekTo(0);
		}
		else if(resumePending){
			resumePending = false;
			if(player instanceof M3u8VideoView){
				player.seekTo(lastPosition);
			}
			lastPosition = 0;
		}
		
		if (!prepared){
			controller.setBuffering(true);
		}
	}

	public void release() {
		player.release();
	}
	
	/**
	 * Restarts playback and sets the loading bar from prepared, so an already prepared player
	 * shows the overlay instead of a spinner.
	 */
	public void restart() {
		PLog.out("hwq", "restart");
		player.restart();
		controller.setPlaying(true);
		if (!prepared) {
			controller.setBuffering(true);
		} else {
			controller.setBuffering(false);
		}
		
	}
	
	/**
	 * Called by the error view's retry button. It restarts and then seeks to the position captured
	 * in onError.
	 */
	public void retry() {
		PLog.out("hwq", "retry");
		restart();
		player.seekTo(savedPosition);
	}
	
	/**
	 * Only raises the flag. The position itself is whatever updateProgress last stored in
	 * lastPosition.
	 */
	public void savePosition(){
		resumePending = true;
	}
	
	public void seekTo(int pos) {
		player.seekTo(pos);
	}

	public void setFullScreen(boolean fullScreen) {
		controller.setFullScreen2(fullScreen);
	}

	public void setOnErrorListener(OnErrorListener l) {
		errorListener = l;
	}

	public void setOnFullScreenClickListener(OnFullScreenClickListener l) {
		controller.setOnFullScreenClickListener2(l);
	}

	/**
	 * The listener and value replace any earlier ones. The value is stored without unit
	 * conversion.
	 */
	public void setTimeLimit(int seconds, OnLimitListener l) {
		limitListener = l;
		this.timeLimit = seconds;
	}

	public void setVideoPath(String path) {
		setVideoPath(path, false);
	}
	
	/**
	 * Resets prepared and urlMode before loading. With nofiy true it starts playback immediately.
	 * Otherwise it only seeks to 1 and shows the paused state.
	 */
	public void setVideoPath(String path, boolean nofiy) {
		prepared = false;
		urlMode = false;
		player.setVideoPath(path);
		if (nofiy) {
			play();
			controller.setBuffering(true);
		} else{
			player.seekTo(1);
			controller.setPlaying(false);
		}
	}

	/**
	 * The stored angle is also used by the full-screen click handler to decide whether to swap the
	 * reported width and height.
	 */
	public void setVideoRotation(float degree) {
		rotation = degree;
		player.setVideoRotation(degree);
	}

	/**
	 * Unlike setVideoPath, this never auto-plays. It shows the paused overlay so the user's tap
	 * goes through the mobile-network check.
	 */
	public void setVideoUrl(String videoUrl, String fileName) {
		prepared = false;
		urlMode = true;
		player.setVideoUrl(videoUrl, fileName);
		controller.setPlaying(false);
		controller.show();
	}

	public void stop() {
		player.stopPlayback();
		controller.setPlaying(false);
		prepared = false;
	}
	
	/**
	 * Overlay UI and gesture handler driven by the player through IMediaController. It owns the
	 * 100 ms progress/limit polling loop, the auto-hide timer and the volume broadcast receiver.
	 * The seek bar, the outer progress strip and seekTarget all count in whole seconds.
	 */
	private class MediaControlView extends FrameLayout implements IMediaController {
		private TextView currentTimeView;
		private TextView durationView;
		private HorizontalSeekBar seekBar;
		/**
		 * Set by the player. While null, the polling loop stops, drags do nothing, and the seek
		 * panel cannot open.
		 */
		private IM3u8MediaPlayer mediaPlayer;
		private boolean playing;
		private boolean seeking;
		private boolean buffering;
		private ImageButton fullScreenButton;
		private ImageButton playPauseButton;
		private FrameLayout overlay;
		private LoadingBar loadingBar;
		private LinearLayout volumePanel;
		private VerticalSeekBar volumeSeekBar;
		private AudioManager audioManager;
		
		private RelativeLayout seekInfoPanel;
		private ImageView seekDirectionIcon;
		private TextView seekPositionText, durationText;
		/**
		 * Seek-bar value when the current seek began. Later values are compared with it to pick
		 * the forward or back icon.
		 */
		private int seekStartProgress;
		private boolean seekForward;
		
		private RetryOrBuyView errorView;
		
		private PointF touchStart = new PointF();
		private boolean horizontalSeeking;
		/**
		 * resumeOnAttach records whether the player was playing at detach, so onAttachedToWindow
		 * can call play() again.
		 */
		private boolean verticalSeeking, resumeOnAttach;
		/**
		 * startVolume is the stream volume when a vertical drag began. currentPos is the last
		 * position read by updateProgress and is returned by getCurrentPosition.
		 */
		private int startVolume, currentPos;
		private LinearLayout bottomBar;
		
		// play/pause button; on mobile network asks once before playing a url
		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the play/pause button is handled here. The full-screen button starts with
				// this listener but it does nothing for that button until
				// setOnFullScreenClickListener2 replaces it.
				if (v == playPauseButton) {
					if (player.isPlaying()) {
						player.pause();
						setPlaying(false);
						show();
					} else if (showMobileWarning && urlMode && Utils.isMobile(getContext())) {
						final AlertDialog dialog = new AlertDialog(getContext());
						dialog.setMessage("当前处于移动网络，继续播放可能消耗你的流量");
						dialog.setPositiveButton("继续播放", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								showMobileWarning = false;
								VideoPlayerView.this.play();
							}
						});
						dialog.setNegativeButton("取消", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});
						dialog.show();
					} else {
						showMobileWarning = false;
						show(2000);
						VideoPlayerView.this.play();
					}
				}
			}
		};
		
		public MediaControlView(Context context) {
			super(context);
			initViews(context);
		}
		
		@SuppressLint("DefaultLocale")
		private String formatTime(int seconds) {
			int m = seconds / 60;
			int s = seconds % 60;
			return String.format("%02d:%02d", m, s);
		}
		
		private void initViews(Context context) {
			// Consuming clicks keeps taps on the overlay from reaching views behind it.
			setClickable(true);
			((Activity)context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			LayoutParams overlayParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			overlay = new FrameLayout(context);
			this.addView(overlay, overlayParams);			
			
			LayoutParams bbLP = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
			bbLP.gravity = Gravity.BOTTOM;
			bottomBar = new LinearLayout(context);
			bottomBar.setOrientation(LinearLayout.HORIZONTAL);
			overlay.addView(bottomBar, bbLP);
			bottomBar.setBackgroundResource(R.drawable.video_btmbar_mask);
			
			// current time
			LinearLayout.LayoutParams currentTimeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			currentTimeParams.leftMargin = Utils.getRealPixel2(30);
			currentTimeParams.gravity = Gravity.CENTER_VERTICAL;
			currentTimeView = new TextView(context);
			currentTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
			currentTimeView.setTextColor(Color.WHITE);
			currentTimeView.setText("00:00");
			bottomBar.addView(currentTimeView, currentTimeParams);
			
			// seekbar
			{
				LinearLayout.LayoutParams seekLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(28));
				seekLP.weight = 1;
				seekLP.leftMargin = Utils.getRealPixel2(24);
				seekLP.gravity = Gravity.CENTER_VERTICAL;
				seekBar = new HorizontalSeekBar(context);
				bottomBar.addView(seekBar, seekLP);
				// 100 is a placeholder. setMediaPlayer replaces it with the duration in seconds,
				// or 7200 for live or unknown duration.
				seekBar.setMax(100);
				seekBar.setThumbSize(Utils.getRealPixel2(28), Utils.getRealPixel2(28));
				GradientDrawable dt = new GradientDrawable();
				dt.setColor(0xFFFFFFFF);
				dt.setShape(GradientDrawable.OVAL);
				seekBar.setThumb(dt);
				{
					GradientDrawable d = new GradientDrawable();
					d.setColor(0xFFFEBF27);
					d.setCornerRadius(Utils.getRealPixel2(10));
					seekBar.setProgressDrawable(d);
				}
				{
					GradientDrawable d = new GradientDrawable();
					d.setColor(0x99DDDDDD);
					d.setCornerRadius(Utils.getRealPixel2(10));
					seekBar.setSecondaryProgressDrawable(d);
				}
				{
					GradientDrawable d = new GradientDrawable();
					d.setColor(0x4CDDDDDD);
					d.setCornerRadius(Utils.getRealPixel2(10));
					seekBar.setProgressBackground(d);
				}
				seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							// The direction icon is swapped only when the drag crosses
							// seekStartProgress. Each user move also pushes auto-hide back to 3 s
							// from now.
							boolean f = progress > seekStartProgress;
							if (seekForward != f) {
								if (!f) {
									seekDirectionIcon.setImageResource(R.drawable.video_seekinfo_back);
								} else {
									seekDirectionIcon.setImageResource(R.drawable.video_seekinfo_forward);
								}
								seekForward = f;
							}
							seekPositionText.setText(formatTime(progress));
							handler.removeCallbacks(hideRunnable);
							handler.postDelayed(hideRunnable, 3 * 1000);
						}
						
					}

					@Override
					public void onStartTrackingTouch(HorizontalSeekBar seekBar) {
						// Without a media player, the seek panel and the seeking flag are not set,
						// but finishSeek still runs on release.
						if (mediaPlayer != null){
							showSeeking(seekBar.getProgress());
						}
					}

					@Override
					public void onStopTrackingTouch(HorizontalSeekBar seekBar) {
						// finishSeek does not seek on a live stream, so this toast only explains
						// why the drag had no effect.
						finishSeek(seekBar.getProgress());
						if(player.isLive()){
							Toast.makeText(getContext(), "当前为直播模式，不可拖动", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

			// duration
			LinearLayout.LayoutParams durationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			durationParams.gravity = Gravity.CENTER_VERTICAL;
			durationParams.leftMargin = Utils.getRealPixel2(30);
			durationParams.rightMargin = Utils.getRealPixel2(30);
			durationView = new TextView(context);
			durationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
			durationView.setTextColor(Color.WHITE);
			durationView.setText("00:00");
			bottomBar.addView(durationView, durationParams);
			
			// fullScreen button
			{
				LinearLayout.LayoutParams fullScreenButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				fullScreenButtonParams.leftMargin = Utils.getRealPixel2(-10);
				fullScreenButton = new ImageButton(context);
				bottomBar.addView(fullScreenButton, fullScreenButtonParams);
				fullScreenButton.setButtonImage(R.drawable.screen_btn_full, R.drawable.screen_btn_full);
				fullScreenButton.setOnClickListener(clickListener);
				// Stays hidden until a full-screen listener is supplied.
				fullScreenButton.setVisibility(View.GONE);
			}
			
			// play button
			{
				LayoutParams pauseBtnLP = new LayoutParams(Utils.getRealPixel2(130), Utils.getRealPixel2(130));
				pauseBtnLP.gravity = Gravity.CENTER;
				playPauseButton = new ImageButton(context);
				// Starts with the pause image. setPlaying swaps it whenever the playing state
				// changes.
				playPauseButton.setButtonImage(R.drawable.video_pause_btn_normal, R.drawable.video_pause_btn_press);
				overlay.addView(playPauseButton, pauseBtnLP);
				playPauseButton.setOnClickListener(clickListener);
			}
			
			// loading bar
			{
				LayoutParams loadingLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				loadingLP.gravity = Gravity.CENTER;
				loadingBar = new LoadingBar(context);
				// Added to this view rather than the overlay, so the spinner can stay visible
				// while hide() removes the overlay.
				this.addView(loadingBar, loadingLP);
				loadingBar.setTextColor(Color.WHITE);
				loadingBar.setVisibility(View.GONE);
			}
			
			// volume panel
			{
				LayoutParams layoutParams = new LayoutParams(Utils.getRealPixel2(80), LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER_VERTICAL;
				layoutParams.leftMargin = Utils.getRealPixel2(20);
				volumePanel = new LinearLayout(context);
				volumePanel.setOrientation(LinearLayout.VERTICAL);
				GradientDrawable d = new GradientDrawable();
				d.setColor(0xC8000000);
				d.setCornerRadius(Utils.getRealPixel2(10));
				volumePanel.setBackgroundDrawable(d);
				overlay.addView(volumePanel, layoutParams);
				volumePanel.setVisibility(GONE);
				
				{
					LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(28), Utils.getRealPixel2(200));
					seekBarParams.gravity = Gravity.CENTER_HORIZONTAL;
					seekBarParams.topMargin = Utils.getRealPixel2(20);
					volumeSeekBar = new VerticalSeekBar(context);
					volumeSeekBar.setThumb(null);
					{
						GradientDrawable pd = new GradientDrawable();
						pd.setColor(0xFFFEBF27);
						pd.setCornerRadius(Utils.getRealPixel2(10));
						volumeSeekBar.setProgressDrawable(pd);
					}
					{
						GradientDrawable d1 = new GradientDrawable();
						d1.setColor(0x99DDDDDD);
						d1.setCornerRadius(Utils.getRealPixel2(10));
						volumeSeekBar.setSecondaryProgressDrawable(d1);
					}
					{
						GradientDrawable d1 = new GradientDrawable();
						d1.setColor(0x4CDDDDDD);
						d1.setCornerRadius(Utils.getRealPixel2(10));
						volumeSeekBar.setProgressBackground(d1);
					}
					volumePanel.addView(volumeSeekBar, seekBarParams);
				}
				
				{
					LinearLayout.LayoutParams volumeIconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					volumeIconParams.gravity = Gravity.CENTER_HORIZONTAL;
					volumeIconParams.topMargin = Utils.getRealPixel2(15);
					volumeIconParams.bottomMargin = Utils.getRealPixel2(20);
					ImageView v = new ImageView(context);
					v.setImageResource(R.drawable.volume_icon);
					volumePanel.addView(v, volumeIconParams);
				}
				
				audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// Volume panel units equal the device's music-stream steps, so seek-bar progress
				// is used directly as the volume index.
				volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			}
			
			// seek info panel
			{
				LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(150));
				layoutParams.gravity = Gravity.CENTER;
				seekInfoPanel = new RelativeLayout(context);
				overlay.addView(seekInfoPanel, layoutParams);
				GradientDrawable d = new GradientDrawable();
				d.setColor(0xBC000000);
				d.setCornerRadius(Utils.getRealPixel2(10));
				seekInfoPanel.setBackgroundDrawable(d);
				seekInfoPanel.setVisibility(GONE);
				{
					RelativeLayout.LayoutParams seekDirectionIconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					seekDirectionIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					seekDirectionIconParams.topMargin = Utils.getRealPixel2(30);
					seekDirectionIcon = new ImageView(context);
					seekDirectionIcon.setImageResource(R.drawable.video_seekinfo_forward);
					seekInfoPanel.addView(seekDirectionIcon, seekDirectionIconParams);
					// An id is needed so the position row can be laid out BELOW the icon.
					seekDirectionIcon.setId(Utils.generateViewId());
				}
				
				{
					RelativeLayout.LayoutParams seekPositionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					seekPositionParams.topMargin = Utils.getRealPixel2(12);
					seekPositionParams.leftMargin = Utils.getRealPixel2(30);
					seekPositionParams.rightMargin = Utils.getRealPixel2(30);
					seekPositionParams.addRule(RelativeLayout.BELOW, seekDirectionIcon.getId());
					seekPositionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					LinearLayout posL = new LinearLayout(context);
					seekInfoPanel.addView(posL, seekPositionParams);
					
					LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					seekPositionText = new TextView(context);
					seekPositionText.setTextColor(0xFFFEBF27);
					seekPositionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
					posL.addView(seekPositionText, txtParams);
					seekPositionText.setText("00:00");
					
					txtParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
					durationText = new TextView(context);
					durationText.setTextColor(0xFFFFFFFF);
					durationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
					posL.addView(durationText, txtParams);
					durationText.setText("/00:00");
				}
			}

			{
				LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				errorView = new RetryOrBuyView(context);
				this.addView(errorView, layoutParams);
				errorView.setText("网络连接异常，请检查设置");
				errorView.setVisibility(View.GONE);
				errorView.setStyle(2);
				// Hides itself and calls the outer retry(), which restarts and seeks to
				// savedPosition.
				errorView.setRetryButton("重试", new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						errorView.setVisibility(View.GONE);
						retry();
					}
				});
			}
		}
		
		/**
		 * Reschedules itself every 100 ms while a media player is set; returning early on null
		 * ends the loop. Progress is not redrawn while seeking, so the bar does not fight the
		 * user's drag. When the position reaches timeLimit, it pauses, records savedPosition and
		 * notifies the listener once. limitReached blocks repeat notifications until
		 * resumePlayback clears it.
		 */
		private Runnable progressRunnable = new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer == null) {
					return;
				}
				if (!seeking)
					updateProgress();
				handler.postDelayed(progressRunnable, 100);
				
				if (timeLimit > 0 && !limitReached) {
					try{
						int curr = player.getCurrentPosition();
						if (curr >= timeLimit) {
							player.pause();
							setPlaying(false);
							limitReached = true;
							savedPosition = curr;
							if (limitListener != null) {
								limitListener.onLimitReached();
							}
						}
					}catch(Exception e){
						
					}
				}
			}
		};
		
		/**
		 * Keeps the panel's slider in step with hardware key changes, but only while the panel is
		 * on screen; show() resyncs it otherwise.
		 */
		private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!isOverlayShown() || volumePanel.getVisibility() != VISIBLE) {
					return;
				}
				
				int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				volumeSeekBar.setProgress(volume);
			}
		};
		
		private Runnable hideRunnable = new Runnable() {

			@Override
			public void run() {
				hide();
			}
			
		};
		
		/**
		 * Marks seeking so the polling loop stops overwriting the bar. It hides the play button
		 * behind the seek panel and resets the direction to forward from the given starting
		 * second.
		 */
		private void showSeeking(int progress) {
			seeking = true;
			seekInfoPanel.setVisibility(View.VISIBLE);
			playPauseButton.setVisibility(View.GONE);
			seekStartProgress = progress;

			seekDirectionIcon.setImageResource(R.drawable.video_seekinfo_forward);
			seekForward = true;
			show(3000);
		}
		
		/**
		 * Converts seconds on the bar back to milliseconds of the duration. For example, a
		 * duration of 120000 with max 120 and progress 30 gives 30000. Seeks at or beyond
		 * timeLimit are refused with a toast instead. Live streams never seek. The overlay is
		 * hidden in every case.
		 */
		private void finishSeek(int progress) {
			seeking = false;
			seekInfoPanel.setVisibility(View.GONE);
			playPauseButton.setVisibility(View.VISIBLE);
			
			if(mediaPlayer != null && !player.isLive()){
				int position = (int)(mediaPlayer.getDuration() * ((double)progress/(double)seekBar.getMax()));
				if (timeLimit > 0 && position >= timeLimit) {
					Toast toast = Toast.makeText(getContext(), "拖拽进度超过时长限制,购买后可取消限制", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					mediaPlayer.seekTo(position);
					setBuffering(true);
				}
			}
			
			hide();
		}
		
		private void showVolumePanel() {
			// The slider value is taken as the baseline that vertical drag offsets are added to.
			startVolume = volumeSeekBar.getProgress();
			playPauseButton.setVisibility(View.GONE);
			volumePanel.setVisibility(View.VISIBLE);
			show(3000);
		}
		
		private void hideVolumePanel() {
			playPauseButton.setVisibility(View.VISIBLE);
			volumePanel.setVisibility(View.GONE);
			hide();
		}
		
		/**
		 * Without a media player, and only when the player is not M3u8, it zeroes the display
		 * while stopped and returns. Otherwise it writes the position, rounded to seconds, to both
		 * bars and the label. For example, 61499 ms shows 01:01 and progress 61. Only positive
		 * readings update lastPosition, so a zero from a restart does not erase the resume point.
		 * Player exceptions leave the display unchanged.
		 */
		private void updateProgress() {
			if (mediaPlayer == null && !player.isM3u8()) {
				if(!player.isPlaying()){
					currentTimeView.setText(formatTime(0));
					seekBar.setProgress(0);
					progressBar.setProgress(0);
				}
				return;
			}
			
			try {
				int position;
				if(resumePending)
					position = lastPosition;
				else
					position = player.getCurrentPosition();
				currentTimeView.setText(formatTime(Math.round(position / 1000.0f)));
				int p = Math.round(position / 1000.0f);
				seekBar.setProgress(p);
				progressBar.setProgress(p);
				currentPos = position;

				if(position > 0)
					lastPosition = position;
			} catch (Exception ex) {
				return;
			}
		}
		
		/**
		 * Removing first ensures at most one polling chain is queued, even when called repeatedly.
		 */
		private void startProgressUpdates() {
			handler.removeCallbacks(progressRunnable);
			handler.postDelayed(progressRunnable, 100);
		}
		
		private void stopProgressUpdates() {
			handler.removeCallbacks(progressRunnable);
		}
		
		/**
		 * Returns the value cached by the last updateProgress, not a fresh query, so it may lag by
		 * up to one poll.
		 */
		public int getCurrentPosition() {
			return currentPos;
		}

		public void setOnFullScreenClickListener2(final OnFullScreenClickListener l) {
			fullScreenButton.setVisibility(l == null ? View.GONE : View.VISIBLE);
			fullScreenButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (l != null) {
						// With a rotation of 90 or 270 (remainder 90), an M3u8VideoView reports
						// height and width swapped to the listener, so the caller gets the
						// displayed shape.
						if (rotation % 180 == 90 && player instanceof M3u8VideoView) {
							l.onClick(player.getVideoHeight(), player.getVideoWidth());
						} else {
							l.onClick(player.getVideoWidth(), player.getVideoHeight());
						}
						
					}
					
				}
			});

		}
		
		public void setFullScreen2(boolean fullScreen) {
			if (fullScreen) {
				fullScreenButton.setButtonImage(R.drawable.screen_btn_restore, R.drawable.screen_btn_restore);
			} else {
				fullScreenButton.setButtonImage(R.drawable.screen_btn_full, R.drawable.screen_btn_full);
			}
		}
		
		/**
		 * Chooses the message by urlMode: network wording for URL playback and a cannot-play
		 * message for file paths.
		 */
		public void showError() {
			if (urlMode) {
				errorView.setText("网络连接异常，请检查设置");
			} else {
				errorView.setText("无法播放该视频");
			}
			errorView.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Turning buffering on hides the overlay; hide() keeps the spinner shown. Turning it off
		 * shows the overlay for 3 s, which auto-hides only if the player is playing.
		 */
		public void setBuffering(boolean buffering) {
			this.buffering = buffering;
			if (this.buffering) {
				loadingBar.setProgress(-1);
				loadingBar.setVisibility(View.VISIBLE);
				hide();
			} else {
				loadingBar.setVisibility(View.GONE);
				show(3000);
			}
		}
		
		/**
		 * Entering the paused state always reveals the overlay, with no auto-hide, dimmed behind
		 * the play image.
		 */
		public void setPlaying(boolean playing) {
			this.playing = playing;
			if (this.playing) {
				playPauseButton.setButtonImage(R.drawable.video_pause_btn_normal, R.drawable.video_pause_btn_press);
				overlay.setBackgroundColor(0x00000000);
			} else {
				playPauseButton.setButtonImage(R.drawable.video_play_btn_normal, R.drawable.video_play_btn_press);
				overlay.setBackgroundColor(0x20000000);
				show();
			}
		}
		
		public boolean isOverlayShown() {
			return overlay.getVisibility() == View.VISIBLE;
		}
		
		@Override
		public void hide() {
			handler.removeCallbacks(hideRunnable);
			overlay.setVisibility(View.GONE);
			if (buffering) {
				loadingBar.setVisibility(View.VISIBLE);
				overlay.setBackgroundColor(0x20000000);
			}
			if (playing) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onAttachedToWindow() {
			// Must stay paired with the unregister in onDetachedFromWindow, since each attach
			// registers the same receiver again.
			IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
			
			getContext().registerReceiver(volumeReceiver, filter);
			if (mediaPlayer != null) {
				startProgressUpdates();
			}
			
			// Resumes only when the last detach interrupted active playback; play() then consumes
			// the pending resume position.
			if(resumeOnAttach)
				VideoPlayerView.this.play();
			
			super.onAttachedToWindow();
		}
		
		@Override
		protected void onDetachedFromWindow() {
			getContext().unregisterReceiver(volumeReceiver);
			stopProgressUpdates();
			handler.removeCallbacks(hideRunnable);
			// Pausing here also sets resumePending through savePosition, so the position display
			// freezes at lastPosition until reattach.
			resumeOnAttach = player.isPlaying();
			if(resumeOnAttach){
				VideoPlayerView.this.pause();
				VideoPlayerView.this.savePosition();
			}
			
			super.onDetachedFromWindow();
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			float x = event.getX(), y = event.getY();
			// Records the touch-down point. Move events measure drags from it, and clamping moves
			// it so drags reverse without dead travel.
			if (action == MotionEvent.ACTION_DOWN) {
				touchStart.x = x;
				touchStart.y = y;
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (mediaPlayer == null) {
					return super.onTouchEvent(event);
				}
				
				if (horizontalSeeking) {
					// The drag sensitivity is a full view width equal to one fifth of the bar. For
					// example, a max of 600 gives 120 seconds per width. When that step would be
					// under 20, a full width covers the whole bar; for example, a max of 60 gives
					// 60 seconds per width.
					int d = seekBar.getMax()/5;
					if (d < 20) {
						d = seekBar.getMax();
					}

					seekTarget = seekStartProgress + ((int)(x - touchStart.x) * d) / getWidth();
					// When a clamp occurs at either end, it re-bases both the start point and the
					// start value. Reversing direction then moves away from the limit at once.
					if (seekTarget < 0) {
						touchStart.x = x;
						seekTarget = 0;
						seekStartProgress = seekTarget;
					}
					if (seekTarget > seekBar.getMax()) {
						touchStart.x = x;
						seekTarget = seekBar.getMax();
						seekStartProgress = seekTarget;
					}
					
					boolean f = seekTarget > seekStartProgress;
					if (seekForward != f) {
						if (!f) {
							seekDirectionIcon.setImageResource(R.drawable.video_seekinfo_back);
						} else {
							seekDirectionIcon.setImageResource(R.drawable.video_seekinfo_forward);
						}
						seekForward = f;
					}
					seekPositionText.setText(formatTime(seekTarget));
					handler.removeCallbacks(hideRunnable);
					handler.postDelayed(hideRunnable, 3 * 1000);
				} else if (verticalSeeking) {
					
					int max = volumeSeekBar.getMax();
					// Dragging upward raises the volume. For example, a max of 15 on a 600 px tall
					// view with a 200 px upward drag adds 5 steps.
					int volume = startVolume + ((int)(touchStart.y - y) * max) / getHeight();
					if (volume < 0) {
						touchStart.y = y;
						startVolume = 0;
						volume = 0;
					}
					
					if (volume > max) {
						touchStart.y = y;
						startVolume = max;
						volume = max;
					}
					
					volumeSeekBar.setProgress(volume);
					// The flag suppresses the system sound and vibration that the volume change
					// would otherwise play.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					handler.removeCallbacks(hideRunnable);
					handler.postDelayed(hideRunnable, 3 * 1000);
				} else {
					// check can begin horizontal slide or vertical slide

					if (Math.abs(x - touchStart.x) > Utils.getRealPixel2(20)) {
						if (!horizontalSeeking && mediaPlayer != null&& !player.isLive()) {
							horizontalSeeking = true;

							// seek begin
							try {
								// Player milliseconds are divided to whole seconds to match
								// seek-bar units; exceptions leave seeking unstarted but the flag
								// set.
								showSeeking(mediaPlayer.getCurrentPosition()/1000);
							} catch (Exception e) {
							}
							
						}
					}
					if (Math.abs(y - touchStart.y) > Utils.getRealPixel2(20)) {
						if (!verticalSeeking) {
							// show volume panel
							showVolumePanel();
							verticalSeeking = true;
						}
					}
				}
				
			} else if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				
				// A release without a drag counts as a tap and toggles the overlay; 3 s auto-hide
				// applies only while playing.
				if (!horizontalSeeking && !verticalSeeking) {
					if (isOverlayShown()) {
						hide();
					} else {
						show(3000);
					}
				}
				
				
				if (horizontalSeeking) {
					finishSeek(seekTarget);
					horizontalSeeking = false;
				}
				
				if (verticalSeeking) {
					hideVolumePanel();
					verticalSeeking = false;
				}
				
				
			}
			return super.onTouchEvent(event);
		}
		
		@Override
		public void setMediaPlayer(IM3u8MediaPlayer mediaPlayer) {
			this.mediaPlayer = mediaPlayer;
			if (this.mediaPlayer != null) {
				startProgressUpdates();
				if(player.isLive()){
					durationView.setText("--:--");
					durationText.setText("/--:--");
					seekBar.setMax(2 * 3600);
					progressBar.setMax(2 * 3600);
				}
				else{
					int dur = mediaPlayer.getDuration();
					if(dur > 1000){
						seekBar.setMax(dur/1000);
						progressBar.setMax(dur/1000);
					}
					else{
						seekBar.setMax(2 * 3600);
						progressBar.setMax(2 * 3600);
					}
					int seconds = Math.round(mediaPlayer.getDuration() / 1000.0f);
					durationView.setText(formatTime(seconds));
					durationText.setText("/" + formatTime(seconds));
				}
				
			} else {
				stopProgressUpdates();
			}
		}

		@Override
		public void show() {
			handler.removeCallbacks(hideRunnable);
			overlay.setVisibility(View.VISIBLE);
			updateProgress();
			loadingBar.setVisibility(View.GONE);
			if (!playing || buffering) {
				overlay.setBackgroundColor(0x20000000);
			} else {
				overlay.setBackgroundColor(0x00000000);
			}
			
			if (!prepared) {
				bottomBar.setVisibility(View.GONE);
			} else {
				bottomBar.setVisibility(View.VISIBLE);
			}
			
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeSeekBar.setProgress(volume);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void show(int timeout) {
			show();
			handler.removeCallbacks(hideRunnable);
			if (player.isPlaying()) {
				handler.postDelayed(hideRunnable, timeout);
			}
		}

	}
	
	/**
	 * Receives the video size, with width and height swapped for 90° or 270° rotation on
	 * M3u8VideoView.
	 */
	public interface OnFullScreenClickListener{
		void onClick(int videoWidth, int videoHeight);
	}
}
