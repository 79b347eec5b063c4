/*
 * Wires a player to a self-built bottom bar. setAnchorView places the controller over the player
 * view, and setMediaPlayer starts a position poll that keeps reposting itself until release. show
 * and hide toggle the bar with an optional auto-hide timer. The seek bar works in a 0–1000 scale
 * that is converted to and from milliseconds against the player's duration. Subclasses supply
 * onPlayClick and may override onProgress and onSeek. The shared dragging flag stops the poll from
 * moving the thumb while the user drags it.
 */
package com.gardenix.temp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;
import com.pili.pldroid.player.IMediaController;

import java.util.Locale;

/**
 * Bottom control bar shared by VideoPlayerController and VideoPlayerViewController: play/pause,
 * position, seek bar, duration and a full-screen switch. A poll every 200 ms updates the bar and
 * hands the position to onProgress, also while the bar is hidden.
 */
abstract class PlayerController extends FrameLayout implements IMediaController {
	/**
	 * Null until setMediaPlayer; the poll and show skip player work until then, and onSeek is only
	 * reached after a drag end that checks it.
	 */
	private MediaPlayerControl player;
	protected LinearLayout bottomBar;
	protected ImageButton playButton;
	protected SeekBar seekBar;
	private TextView positionText;
	private TextView durationText;
	private ImageButton fullScreenButton;
	/**
	 * Changed only by show and hide, so it mirrors the bar's visibility.
	 */
	private boolean showing = false;
	/**
	 * True from touch start to touch stop on the seek bar; the poll then skips updateProgress but
	 * still calls onProgress.
	 */
	private boolean dragging = false;
	/**
	 * Chooses which way the next tap on the switch goes; enterFullScreen and exitFullScreen also
	 * keep the icon in step when called from outside.
	 */
	private boolean fullScreen = false;
	/**
	 * Kept so that each updateProgress can reapply the buffered part of the bar.
	 */
	private int bufferPercent = 0;
	/**
	 * Both runnables run on the thread that created this Handler, normally the UI thread.
	 */
	protected Handler handler = new Handler();
	
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};
	
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Reposts before anything else, so the poll keeps running even while player is null;
			// only release or setMediaPlayer removes it.
			handler.postDelayed(progressRunnable, 200);
			if (player != null) {
				long pos = player.getCurrentPosition();
				long duration = player.getDuration();
				if (!dragging)
					updateProgress(pos, duration);
				onProgress(pos, duration);
			}
		}
	};
	
	PlayerController(Context context) {
		super(context);
		bottomBar = new LinearLayout(context);
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.setGravity(Gravity.CENTER_VERTICAL);
		// Black at alpha 0x99, so the video shows through the bar.
		bottomBar.setBackgroundColor(0x99000000);
		FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
		barParams.gravity = Gravity.BOTTOM;
		addView(bottomBar, barParams);
		
		playButton = new ImageButton(context);
		playButton.setButtonImage(R.drawable.player_pause, R.drawable.player_pause_touch);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayClick();
				// Calling show after the click restarts the 3 s hide timer and picks the icon for
				// the new play state.
				show();
			}
		});
		bottomBar.addView(playButton, new LinearLayout.LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(80)));
		
		positionText = new TextView(context);
		positionText.setTextColor(Color.WHITE);
		positionText.setTextSize(12);
		positionText.setText("00:00");
		bottomBar.addView(positionText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		seekBar = new SeekBar(context);
		// Progress is in thousandths of the duration: 30 s into a 120 s video gives 30000 * 1000 /
		// 120000 = 250.
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(seekListener);
		// Zero width with weight 1 lets the seek bar take all the space the fixed-size items
		// leave.
		bottomBar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		
		durationText = new TextView(context);
		durationText.setTextColor(Color.WHITE);
		durationText.setTextSize(12);
		durationText.setText("00:00");
		bottomBar.addView(durationText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		fullScreenButton = new ImageButton(context);
		fullScreenButton.setButtonImage(R.drawable.player_enlarge, R.drawable.player_enlarge);
		fullScreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The context must be an Activity, otherwise this cast throws.
				Activity activity = (Activity) getContext();
				if (fullScreen) {
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					exitFullScreen();
				} else {
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					enterFullScreen();
				}
			}
		});
		bottomBar.addView(fullScreenButton, new LinearLayout.LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(80)));
		
		// The bar starts hidden until the first show.
		bottomBar.setVisibility(View.GONE);
	}
	
	/**
	 * Play/pause button tapped.
	 */
	abstract void onPlayClick();
	
	/**
	 * Called with every poll of the player position (ms).
	 */
	void onProgress(long position, long duration) {
	}
	
	/**
	 * A drag of the seek bar ended at this position (ms).
	 */
	void onSeek(long position) {
		// Seeks directly; subclasses override this to adjust the position first.
		player.seekTo(position);
	}
	
	MediaPlayerControl getPlayer() {
		return player;
	}
	
	public void enterFullScreen() {
		fullScreen = true;
		fullScreenButton.setButtonImage(R.drawable.player_narrow, R.drawable.player_narrow);
	}
	
	public void exitFullScreen() {
		fullScreen = false;
		fullScreenButton.setButtonImage(R.drawable.player_enlarge, R.drawable.player_enlarge);
	}
	
	public void setBufferPercent(int percent) {
		bufferPercent = percent;
		// Scales 0–100 percent to the 0–1000 range of the seek bar, so 40% becomes 400.
		seekBar.setSecondaryProgress(percent * 10);
	}
	
	public void setChangeScreenEnable(boolean enable) {
		fullScreenButton.setVisibility(enable ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Stops the position poll and the pending hide.
	 */
	public void release() {
		// Needed because the poll reposts itself forever; a later setMediaPlayer starts it again.
		handler.removeCallbacks(progressRunnable);
		handler.removeCallbacks(hideRunnable);
	}
	
	/**
	 * Lays the controller over the player view it is anchored to.
	 */
	@Override
	public void setAnchorView(View view) {
		// Attaches only once, and only into a ViewGroup; any other anchor is ignored.
		if (getParent() == null && view instanceof ViewGroup)
			((ViewGroup) view).addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		// Removing before posting keeps a repeated setMediaPlayer from running two poll chains at
		// once.
		handler.removeCallbacks(progressRunnable);
		handler.post(progressRunnable);
	}
	
	@Override
	public void show() {
		show(3000);
	}
	
	/**
	 * A timeout of 0 keeps the bar shown until hide().
	 */
	@Override
	public void show(int timeout) {
		showing = true;
		bottomBar.setVisibility(View.VISIBLE);
		if (player != null) {
			updateProgress(player.getCurrentPosition(), player.getDuration());
			playButton.setButtonImage(player.isPlaying() ? R.drawable.player_pause : R.drawable.player_start,
					player.isPlaying() ? R.drawable.player_pause_touch : R.drawable.player_start_touch);
		}
		// Drops any earlier timer so it cannot hide the bar early; a timeout of 0 leaves no timer.
		handler.removeCallbacks(hideRunnable);
		if (timeout > 0)
			handler.postDelayed(hideRunnable, timeout);
	}
	
	@Override
	public void hide() {
		showing = false;
		handler.removeCallbacks(hideRunnable);
		bottomBar.setVisibility(View.GONE);
	}
	
	@Override
	public boolean isShowing() {
		return showing;
	}
	
	private void updateProgress(long position, long duration) {
		if (duration > 0) {
			// Multiplies before dividing in long arithmetic, and the duration > 0 guard avoids
			// dividing by zero before the duration is known.
			seekBar.setProgress((int) (position * 1000 / duration));
			durationText.setText(formatTime(duration));
		}
		seekBar.setSecondaryProgress(bufferPercent * 10);
		positionText.setText(formatTime(position));
	}
	
	/**
	 * Minutes are not capped at 59: 3725000 ms is 3725 s, which formats as "62:05".
	 */
	static String formatTime(long ms) {
		long seconds = ms / 1000;
		return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
	}
	
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// While dragging, shows the target time without seeking: progress 500 of a 120000 ms
			// video gives 60000, shown as "01:00".
			if (fromUser && player != null && player.getDuration() > 0)
				positionText.setText(formatTime(player.getDuration() * progress / 1000));
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			dragging = true;
			// A timeout of 0 keeps the bar up for the whole drag.
			show(0);
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			dragging = false;
			if (player != null && player.getDuration() > 0)
				onSeek(player.getDuration() * bar.getProgress() / 1000);
			// Restarts the normal 3 s auto-hide after the drag.
			show();
		}
	};
}
