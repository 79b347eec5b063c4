/*
 * Builds a single-file audio player view on the shared SpeexPlayer: a wave view above a bar
 * holding a play/pause button, elapsed and total time labels and a seek bar. setAudioFile loads a
 * path into the player and sets the seek bar maximum to the duration in milliseconds. Starting
 * playback pauses and clears AudioListPlayer, holds a wake lock, requests audio focus and starts a
 * 200 ms poll that moves the seek bar and time label. An optional limit in milliseconds blocks
 * seeking past it and pauses once playback reaches it. The player's completion callback resets the
 * view; release() unregisters it.
 */
package com.gardenix.common.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.audio.SpeexPlayer;
import com.gardenix.ctrls.HorizontalSeekBar;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.utils.AudioFocusUtils;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;
import com.yypay.sdk.PLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AudioPlayerViewNoCtrlBar extends RelativeLayout {

	private ImageButton playButton;
	private SpeexPlayer player;
	private Handler handler = new Handler();
	private AudioWaveView waveView;
	private HorizontalSeekBar seekBar;
	private PowerManager.WakeLock wakeLock;
	private TextView currentTimeView, durationView;
	/**
	 * Playback limit in milliseconds; zero or less means no limit.
	 */
	private int timeLimit;
	private OnLimitListener limitListener;
	/**
	 * Makes the limit listener fire once per play; play() clears it.
	 */
	private boolean limitReached = false;
	
	public interface OnLimitListener {
		public void onLimitReached();
	}
		
	/**
	 * Runs when the player finishes: fills the seek bar to the end, then resets the view.
	 */
	private Runnable resetRunnable = new Runnable() {
		
		@Override
		public void run() {
			seekBar.setProgress((int)player.getDuration());
			reset();
		}
	};
	
	private OnClickListener playClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == playButton) {
				if (player.isPlaying()) {
					pause();
				} else {
					play();
				}
			}
		}
	};
	
	/**
	 * Example: 125 gives "02:05"; minutes are not wrapped into hours, so 3725 gives "62:05".
	 */
	private String formatTime(int seconds) {
		int s = seconds % 60;
		int min = seconds / 60;
		return String.format(Locale.getDefault(), "%02d:%02d", min, s);
	}
	
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE); 
			// Created once and reused afterwards; the flags keep the screen on and wake it when
			// acquired.
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP  | PowerManager.ON_AFTER_RELEASE, "Recorder Lock");
		}
	
		if (wakeLock != null) {
			// Acquiring only when not held keeps a single hold, so one release frees it.
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
	}
	
	private void releaseWakeLock() {
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}
	
	
	public AudioPlayerViewNoCtrlBar(Context context) {
		super(context);
		initViews(context);
	}
	public AudioPlayerViewNoCtrlBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public AudioPlayerViewNoCtrlBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	private void initViews(Context context)
	{
		player = SpeexPlayer.getInstance();
		this.setBackgroundColor(0xffffffff);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(320));
		RelativeLayout listLayout = new RelativeLayout(context);
		this.addView(listLayout, rlp);
		listLayout.setBackgroundColor(0xffffffff);

		// Needs an id so that the divider and the control bar can be placed relative to it.
		listLayout.setId(Utils.generateViewId());
		
		// Registered per view instance; it stays registered until release() is called.
		player.addPlayCompleteCallback(resetRunnable);
		
		rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		waveView = new AudioWaveView(context);
		waveView.setBackgroundColor(0xffffffff);
		waveView.setMaskColor(0x60ffffff);
		waveView.setTopCircelStyle(true);
		listLayout.addView(waveView, rlp);
		
		rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		rlp.addRule(RelativeLayout.ALIGN_BOTTOM, listLayout.getId());
		View v = new View(context);
		v.setBackgroundColor(0xfff7f7f7);
		this.addView(v, rlp);
		
		rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		rlp.addRule(RelativeLayout.BELOW, listLayout.getId());
		LinearLayout controlBar = new LinearLayout(context);
		this.addView(controlBar, rlp);
		controlBar.setBackgroundColor(0xfffcfcfd);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.leftMargin = Utils.getRealPixel2(30);
		llp.gravity = Gravity.CENTER_VERTICAL;
		playButton = new ImageButton(context);
		controlBar.addView(playButton, llp);
		playButton.setButtonImage(R.drawable.audio_play_play, R.drawable.audio_play_play);
		playButton.setOnClickListener(playClickListener);

		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.leftMargin = Utils.getRealPixel2(20);
		llp.gravity = Gravity.CENTER_VERTICAL;
		currentTimeView = new TextView(context);
		controlBar.addView(currentTimeView, llp);
		currentTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		currentTimeView.setTextColor(0xff999999);
		currentTimeView.setText("00:00");
		
		llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(60), 1);
		llp.leftMargin = Utils.getRealPixel2(24);
		llp.gravity = Gravity.CENTER_VERTICAL;
		seekBar = new HorizontalSeekBar(context, Utils.getRealPixel2(14));
		controlBar.addView(seekBar, llp);
		// A placeholder maximum until setAudioFile sets it to the duration in milliseconds.
		seekBar.setMax(100);
		seekBar.setThumbSize(Utils.getRealPixel2(44), Utils.getRealPixel2(44));
		InputStream thumbStream = getResources().openRawResource(R.drawable.player_audioslider_thumb);
		try {
			seekBar.setThumb(Drawable.createFromStream(thumbStream, null));
		} finally {
			try {
				thumbStream.close();
			} catch (IOException e) {
			}
		}
		
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(0xfffebf27);
		gd.setCornerRadius(Utils.getRealPixel2(10));
		seekBar.setProgressDrawable(gd);
		
		gd = new GradientDrawable();
		gd.setColor(0x99dddddd);
		gd.setCornerRadius(Utils.getRealPixel2(10));
		seekBar.setSecondaryProgressDrawable(gd);
		
		gd = new GradientDrawable();
		gd.setColor(0xffe9e9ea);
		gd.setCornerRadius(Utils.getRealPixel2(10));
		seekBar.setProgressBackground(gd);
		
		seekBar.setOnSeekBarChangeListener(new HorizontalSeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(HorizontalSeekBar hSeekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(HorizontalSeekBar hSeekBar) {
			}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onProgressChanged(HorizontalSeekBar hSeekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Seeking is allowed only below the limit: with a 30000 ms limit, dragging to
					// 45000 shows a long toast in the centre and does not seek.
					if (timeLimit <= 0 || progress < timeLimit) {
						player.seekTo(progress);
						waveView.setCurrentPosition(progress);
						// Progress is in milliseconds; the label shows whole seconds.
						currentTimeView.setText(formatTime(progress / 1000));
					} else {
						Toast toast = Toast.makeText(getContext(), "拖拽进度超过时长限制,购买后可取消限制", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}
		});
		
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		llp.leftMargin = Utils.getRealPixel2(24);
		llp.rightMargin = Utils.getRealPixel2(30);

		durationView = new TextView(context);
		controlBar.addView(durationView, llp);
		durationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		durationView.setTextColor(0xff999999);
		durationView.setText("00:00");
		
		controlBar.setId(Utils.generateViewId());
		
		rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(30));
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		View shadow = new View(context);
		shadow.setBackgroundResource(R.drawable.audio_play_shadow);
		this.addView(shadow, rlp);
	}
	
	private void reset() {
		PLog.out("audio", "reset");
		releaseWakeLock();
		// Pausing only when playing avoids calling pause on an idle player; the wave view is
		// rewound and polling stops.
		if (player.isPlaying())
			player.pause();
		waveView.reset();
		playButton.setButtonImage(R.drawable.audio_play_play, R.drawable.audio_play_play);
		stopProgressUpdates();
	}
	
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			int progress = player.getCurrentPosition() / 1000;
			// Reposted before the work, so polling continues every 200 ms until
			// stopProgressUpdates.
			handler.postDelayed(progressUpdater, 200);
			seekBar.setProgress(player.getCurrentPosition());
			currentTimeView.setText(formatTime(progress));
			// Example: with a 30000 ms limit, a poll at 30150 pauses, sets the flag and notifies
			// the listener once.
			if (timeLimit > 0 && !limitReached && player.getCurrentPosition() >= timeLimit) {
				pause();
				limitReached = true;
				if (limitListener != null) {
					limitListener.onLimitReached();
				}
			}
		}
	};
	
	private void startProgressUpdates() { 
		handler.removeCallbacks(progressUpdater);
		handler.postDelayed(progressUpdater, 200);
	}
	
	private void stopProgressUpdates() {
		handler.removeCallbacks(progressUpdater);
	}
	
	public boolean isPlaying() {
		return player.isPlaying();
	}
	public void pause() {
		if (player.isPlaying())
			player.pause();
		waveView.stop();
		releaseWakeLock();
		playButton.setButtonImage(R.drawable.audio_play_play, R.drawable.audio_play_play);
		stopProgressUpdates();
	}
	
	public void play() {
		play(false);
	}
	public void play(boolean force) {
		if (limitReached) {
			limitReached = false;
		}
		// Stops and empties the shared list player so the two never play at once.
		AudioListPlayer.getInstance().pause();
		AudioListPlayer.getInstance().clear();
		waveView.start();
		// The wave view is synced to the player's current position before playback resumes.
		waveView.setCurrentPosition(player.getCurrentPosition());
		player.play();
		// force rewinds to the start after play begins.
		if (force) {
			player.seekTo(0);
		}
		
		acquireWakeLock();
		playButton.setButtonImage(R.drawable.audio_play_pause, R.drawable.audio_play_pause);
		startProgressUpdates();
		AudioFocusUtils.getInstanse().requestAudioFocus();
	}
	
	public void release() {
		player.removePlayCompleteCallback(resetRunnable);
	}
	
	public void setAudioFile(String path) {
		setAudioFile(path, true);
	}
	
	public void setAudioFile(String path, boolean force) {
		// The list player is only paused here; it is cleared only when playback actually starts.
		AudioListPlayer.getInstance().pause();
		player.setSpxFile(path);
		waveView.setAudioFile(path);
		if (force) {
			play();
		}

		// The maximum is in milliseconds, matching the values the poll and seek handler use.
		seekBar.setMax((int)player.getDuration());
		durationView.setText(formatTime((int)(player.getDuration() / 1000)));
	}
	
	public void setTimeLimit(int millis, OnLimitListener l) {
		this.limitListener = l;
		this.timeLimit = millis;
		// Limits from 1 to 999 ms are raised to one second; for example, 500 becomes 1000.
		if (timeLimit > 0 && timeLimit < 1000) {
			timeLimit = 1000;
		}
	}
	public void stop() {
		releaseWakeLock();
		waveView.stop();
		// Unlike pause(), this calls stop on the player and does not reset the seek bar or the
		// time label.
		player.stop();
		stopProgressUpdates();
		playButton.setButtonImage(R.drawable.audio_play_play, R.drawable.audio_play_play);
	}
}
