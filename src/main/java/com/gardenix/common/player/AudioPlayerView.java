/*
 * Builds an audio player panel: a play/pause button beside a scrolling waveform, then a row with
 * elapsed time, a seek bar and total time, over a thin bottom line. A SpeexPlayer does the
 * playback. progressRunnable polls it every 200 ms to move the seek bar and elapsed text. The
 * waveform advances its own clock and is resynced on play and on user seeks. An optional time
 * limit in milliseconds pauses playback when reached, notifies a listener and refuses seeks at or
 * past it, and a wake lock is held while playing.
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

public class AudioPlayerView extends RelativeLayout {
    private SpeexPlayer player;
    private AudioWaveView waveView;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView durationView;
    private HorizontalSeekBar seekBar;
    /**
     * Created without a looper argument, so it posts to the thread that builds the view, where
     * progressRunnable then touches the views.
     */
    private Handler handler = new Handler();
    private PowerManager.WakeLock wakeLock;
    /**
     * Set when playback crosses timeLimit so the limit handling runs once per run; play clears it
     * again.
     */
    private boolean limitReached = false;
    /**
     * Limit in milliseconds, the same unit as player positions and seek bar progress; zero or less
     * means no limit.
     */
    private int timeLimit;
    private OnLimitListener limitListener;
    public interface OnLimitListener {
        public void onLimitReached();
    }
    
    public AudioPlayerView(Context context) {
        super(context);
        initView(context);

    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
    
    private void initView(Context context) {
        player = new SpeexPlayer();
        
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(390));
        RelativeLayout playLayout = new RelativeLayout(context);
        addView(playLayout, params);
        playLayout.setId(Utils.generateViewId());
        
        LayoutParams paramsButton = new LayoutParams(Utils.getRealPixel2(70), Utils.getRealPixel2(70));
        paramsButton.topMargin = Utils.getRealPixel2(185);
        paramsButton.leftMargin = Utils.getRealPixel2(30);
        playButton = new ImageButton(context);
        playButton.setButtonImage(R.drawable.audio_play_normal, R.drawable.audio_play_normal);
        playLayout.addView(playButton, paramsButton);
        playButton.setId(Utils.generateViewId());
        
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the player's own state, not on the button image.
                if (player.isPlaying())
                    pause();
                else
                    play();
            }
        });
        
        player.setPlayCompleteCallback(new Runnable() {
            @Override
            public void run() {
                // The bar is pinned to the full duration before resetPlayer cancels polling, so no
                // later tick overwrites it and it stays at the end while the waveform returns to
                // 0.
                seekBar.setProgress((int) player.getDuration());
                resetPlayer();
            }
        });
        
        LayoutParams paramsWave = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        paramsWave.addRule(RelativeLayout.RIGHT_OF, playButton.getId());
        paramsWave.leftMargin = Utils.getRealPixel2(25);
        paramsWave.rightMargin = Utils.getRealPixel2(25);
        waveView = new AudioWaveView(context);
        playLayout.addView(waveView, paramsWave);
        
        LayoutParams paramsSeekRow = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(70));
        paramsSeekRow.addRule(RelativeLayout.BELOW, playLayout.getId());
        LinearLayout seekRow = new LinearLayout(context);
        addView(seekRow, paramsSeekRow);
        seekRow.setBackgroundColor(0xfffcfcfd);
        
        LinearLayout.LayoutParams paramsCurrent = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsCurrent.leftMargin = Utils.getRealPixel2(30);
        paramsCurrent.gravity = Gravity.CENTER_VERTICAL;
        currentTimeView = new TextView(context);
        currentTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        currentTimeView.setTextColor(0xff999999);
        currentTimeView.setText("00:00");
        seekRow.addView(currentTimeView, paramsCurrent);
        
        LinearLayout.LayoutParams paramsSeek = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(60), 1);
        paramsSeek.leftMargin = Utils.getRealPixel2(30);
        paramsSeek.gravity = Gravity.CENTER_VERTICAL;
        seekBar = new HorizontalSeekBar(context);
        seekRow.addView(seekBar, paramsSeek);
        // Placeholder range; setAudioFile replaces it with the duration in milliseconds, so
        // progress is a position in ms.
        seekBar.setMax(100);
        seekBar.setThumbSize(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
        // The thumb is decoded from the raw resource stream, which is closed right after; a close
        // failure is ignored since the drawable is already built.
        InputStream is = getResources().openRawResource(R.drawable.player_audioslider_thumb);
        Drawable thumb = Drawable.createFromStream(is, null);
        try {
            is.close();
        } catch (IOException e) {
        }
        seekBar.setThumb(thumb);
        
        GradientDrawable progressBack = new GradientDrawable();
        progressBack.setColor(0xfffebf27);
        progressBack.setCornerRadius(Utils.getRealPixel2(10));
        seekBar.setProgressDrawable(progressBack);
        
        GradientDrawable secondaryProgressBack = new GradientDrawable();
        secondaryProgressBack.setColor(0x99dddddd);
        secondaryProgressBack.setCornerRadius(Utils.getRealPixel2(10));
        seekBar.setSecondaryProgressDrawable(secondaryProgressBack);
        
        GradientDrawable seekBarBackground = new GradientDrawable();
        seekBarBackground.setColor(0xffe9e9ea);
        seekBarBackground.setCornerRadius(Utils.getRealPixel2(10));
        seekBar.setProgressBackground(seekBarBackground);
        
        seekBar.setOnSeekBarChangeListener(new HorizontalSeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(HorizontalSeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(HorizontalSeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(HorizontalSeekBar seekBar, int progress,
                    boolean fromUser) {
                // Only changes flagged as coming from the user move the player.
                if (fromUser) {
                    // Seeking past the time limit is refused
                    if (timeLimit > 0 && progress >= timeLimit) {
                        Toast toast = Toast.makeText(getContext(), "拖拽进度超过时长限制,购买后可取消限制", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        // Player, wave cursor and elapsed text move together; e.g. progress 65000
                        // shows 01:05.
                        player.seekTo(progress);
                        waveView.setCurrentPosition(progress);
                        currentTimeView.setText(formatTime(progress / 1000));
                    }
                }
            }
        });
        
        LinearLayout.LayoutParams paramsDuration = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsDuration.gravity = Gravity.CENTER_VERTICAL;
        paramsDuration.leftMargin = Utils.getRealPixel2(30);
        paramsDuration.rightMargin = Utils.getRealPixel2(30);
        durationView = new TextView(context);
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        durationView.setTextColor(0xff999999);
        durationView.setText("00:00");
        seekRow.addView(durationView, paramsDuration);
        
        LayoutParams paramsLine = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        paramsLine.addRule(ALIGN_PARENT_BOTTOM);
        View bgLine = new View(context);
        bgLine.setBackgroundColor(0xfff7f7f7);
        addView(bgLine, paramsLine);
    }

    /**
     * Turns whole seconds into mm:ss; e.g. 125 gives 2 minutes and 5 seconds, shown as 02:05.
     * Minutes are not wrapped into hours, so 3600 shows 60:00.
     */
    private String formatTime(int second) {
        int s = second % 60;
        int m = second / 60;
        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
        
    }
    
    /**
     * The lock is created once and reused. The isHeld check keeps at most one hold, since a wake
     * lock counts acquires by default and each would need its own release.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "Recorder Lock");
        }
        
        if (wakeLock != null && !wakeLock.isHeld())
            wakeLock.acquire();
    }
    
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }
    
    /**
     * Runs on playback completion: unlike stop it only pauses the player, and it rewinds the
     * waveform to 0 while leaving the seek bar where the caller put it.
     */
    private void resetPlayer() {
        PLog.out("hwq", "reset");
        releaseWakeLock();
        if (player.isPlaying())
            player.pause();
        waveView.reset();
        playButton.setButtonImage(R.drawable.audio_play_normal, R.drawable.audio_play_normal);
        stopProgressUpdates();
    }
    
    /**
     * Removing any pending post first keeps a single polling chain even when play is called again
     * while already playing.
     */
    private void startProgressUpdates() {
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 200);
    }
    
    private void stopProgressUpdates() {
        handler.removeCallbacks(progressRunnable);
    }
    
    /**
     * Unlike pause, this also stops the player itself; the seek bar and time text keep their last
     * values.
     */
    public void stop() {
        releaseWakeLock();
        waveView.stop();
        player.stop();
        stopProgressUpdates();
        playButton.setButtonImage(R.drawable.audio_play_normal, R.drawable.audio_play_normal);
    }
    
    /**
     * With selectToFirst the wave cursor is set to 0 and the player is sought to 0 after play
     * starts; otherwise both continue from the player's current position. Clearing limitReached
     * lets the limit check in progressRunnable fire again.
     */
    public void play(boolean selectToFirst) {
        if (limitReached)
            limitReached = false;
        waveView.start();
        waveView.setCurrentPosition(selectToFirst ? 0 : player.getCurrentPosition());
        player.play();
        if (selectToFirst)
            player.seekTo(0);
        
        acquireWakeLock();
        playButton.setButtonImage(R.drawable.audio_pause_normal, R.drawable.audio_pause_normal);
        startProgressUpdates();
        
        AudioFocusUtils.getInstanse().requestAudioFocus();
    }
    
    public void play() {
        play(false);
    }
    
    /**
     * Can be called when already paused: the player is paused only if playing, and the other steps
     * just repeat.
     */
    public void pause() {
        if (player.isPlaying())
            player.pause();
        waveView.stop();
        releaseWakeLock();
        playButton.setButtonImage(R.drawable.audio_play_normal, R.drawable.audio_play_normal);
        stopProgressUpdates();
    }

    /**
     * Loads the file into both the player and the waveform. Seek range and duration text come from
     * the player's duration in ms, e.g. 95000 gives a max of 95000 and 01:35; with autoPlay,
     * playback starts before those are set.
     */
    public void setAudioFile(String audioFile, boolean autoPlay) {
        player.setSpxFile(audioFile);
        waveView.setAudioFile(audioFile);
        if (autoPlay)
            play();
        seekBar.setMax((int) player.getDuration());
        durationView.setText(formatTime((int) (player.getDuration() / 1000)));
    }
    
    public void setAudioFile(String audioFile) {
        setAudioFile(audioFile, true);
    }
    
    // Updates progress every 200 ms and pauses once the time limit is reached
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Positions are in ms; s holds whole seconds for the text.
            int s = player.getCurrentPosition() / 1000;
            // Reposted before anything else so the chain continues; a pause below removes this
            // pending post and ends polling.
            handler.postDelayed(progressRunnable, 200);
            seekBar.setProgress(player.getCurrentPosition());
            currentTimeView.setText(formatTime(s));
            // With a 30000 ms limit, the first tick that sees 30000 or more pauses, sets the flag
            // and notifies the listener once.
            if (timeLimit > 0 && !limitReached) {
                if (player.getCurrentPosition() >= timeLimit) {
                    pause();
                    limitReached = true;
                    if (limitListener != null)
                        limitListener.onLimitReached();
                }
            }
        }
    };

    /**
     * A positive limit under one second is raised to 1000 ms, e.g. 500 becomes 1000, while 0 or
     * negative values disable the limit.
     */
    public void setTimeLimit(int limitMs, OnLimitListener listner) {
        this.limitListener = listner;
        this.timeLimit = limitMs;
        if (this.timeLimit > 0 && this.timeLimit < 1000)
            this.timeLimit = 1000;
    }
    
}
