/*
 * An audio recording page: an AudioRecordView above a bottom panel that holds a time label and
 * cancel, record and confirm buttons. The record button starts a recording with a time limit, and
 * later presses toggle pause and resume. Confirm, or the limit's onTimeout, stops recording and
 * passes the file path to the OnRecorderFinishListener. Cancel stops recording without reporting.
 * A wake lock is acquired on each record press and released only in onClose.
 */
package com.gardenix.msgs.consult;

import android.content.Context;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.audio.AudioRecordHandler;
import com.gardenix.camera.AudioRecordView;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.util.Locale;

public class RecordPage extends BasePage implements View.OnClickListener {
    private RelativeLayout bottomPanel;
    private ImageButton cancelButton;
    private ImageButton confirmButton;
    private ImageButton recordButton;
    private TextView timeView;
    private OnRecorderFinishListener finishListener;
    private AudioRecordView recordView;

    private PowerManager.WakeLock wakeLock;

    public RecordPage(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss once an hour is reached. For example, 65000
     * gives "01:05" and 3725000 gives 3725 s, which becomes "01:02:05". Minutes wrap at 60 because
     * the hours field carries them.
     */
    private String formatDuration(long ms) {
        int seconds = (int) (ms / 1000);
        int sec = seconds % 60;
        int min = (seconds / 60) % 60;
        int hour = seconds / 3600;
        return hour > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec).toString() :  String.format(Locale.US, "%02d:%02d", min, sec).toString();
    }

    /**
     * Creates the lock once, then acquires it only if it is not held. Repeated record presses
     * therefore never stack acquisitions, and the single release in releaseWakeLock is enough.
     */
    private void acquireWakeLock()
    {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Recorder Lock");
        }

        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private AudioRecordHandler.OnRecordListener recordListener = new AudioRecordHandler.OnRecordListener() {
        @Override
        public void onAmplitudeChanged(int amplitude, short[] buffer, int size) {
            // The record time is rounded up to whole units and multiplied by 1000 before
            // formatting, so it is treated as seconds. For example, 4.2 gives 5, which becomes
            // 5000 ms and "00:05".
            long record_duration = (long) Math.ceil(recordView.getRecordTime());
            timeView.setText(formatDuration((int) record_duration * 1000));
        }

        @Override
        public void onTimeout() {
            // Ends the recording the same way a confirm press does: the icon is reset, recording
            // stops, the file is reported, and the side buttons are hidden.
            recordButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
            recordView.stop();
            if (finishListener != null) {
                finishListener.onRecorderFinish(recordView.getFile());
            }
            cancelButton.setVisibility(GONE);
            confirmButton.setVisibility(GONE);
        }
    };

    private void initViews(Context context) {
        setBackgroundColor(0xffffffff);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
                , Utils.getRealPixel2(380));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomPanel = new RelativeLayout(context);
        // The generated id is needed for recordView's ABOVE rule further down.
        bottomPanel.setId(Utils.generateViewId());
        bottomPanel.setBackgroundColor(0x66000000);
        addView(bottomPanel, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Utils.getRealPixel2(43);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        timeView = new TextView(context);
        timeView.setTextColor(0xffffffff);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        timeView.setText("00:00");
        timeView.setId(Utils.generateViewId());
        timeView.setVisibility(View.GONE);
        timeView.setGravity(Gravity.CENTER_VERTICAL);
        timeView.setCompoundDrawablePadding(Utils.getRealPixel2(10));
        bottomPanel.addView(timeView, layoutParams);

        LayoutParams layoutParams3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams3.bottomMargin = Utils.getRealPixel2(34);
        RelativeLayout buttonLayout = new RelativeLayout(context);
        bottomPanel.addView(buttonLayout, layoutParams3);
        buttonLayout.setId(Utils.generateViewId());

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin = Utils.getRealPixel2(100);
        cancelButton = new ImageButton(context);
        cancelButton.setButtonImage(R.drawable.camera_cancelbtn_normal, R.drawable.camera_cancelbtn_press);
        cancelButton.setOnClickListener(this);
        buttonLayout.addView(cancelButton, layoutParams);
        cancelButton.setVisibility(View.GONE);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        recordButton = new ImageButton(context);
        recordButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
        recordButton.setOnClickListener(this);
        buttonLayout.addView(recordButton, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.rightMargin = Utils.getRealPixel2(100);
        confirmButton = new ImageButton(context);
        confirmButton.setButtonImage(R.drawable.camera_okbtn_normal, R.drawable.camera_okbtn_press);
        confirmButton.setOnClickListener(this);
        buttonLayout.addView(confirmButton, layoutParams);
        confirmButton.setVisibility(View.GONE);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ABOVE, bottomPanel.getId());

        recordView = new AudioRecordView(context);
        addView(recordView, layoutParams);
        // These values override the white text, 16dip size and translucent background set earlier,
        // so they are the ones that take effect.
        timeView.setTextColor(0xffaaaaaa);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        recordView.setVisibility(View.VISIBLE);
        bottomPanel.setBackgroundColor(0xffffffff);

    }

    private void releaseWakeLock()
    {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Passes through to the record view. The path is only meaningful after a recording has been
     * made.
     */
    public String getFile() {
        return recordView.getFile();
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            // Stops and resets only when a recording is active. The time label hides in every
            // case, and the listener is never called.
            if (recordView.isRecording()) {
                recordButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
                recordView.stop();
                cancelButton.setVisibility(GONE);
                confirmButton.setVisibility(GONE);
            }
            timeView.setVisibility(GONE);

        } else if (v == confirmButton) {
            // Stops recording unconditionally and reports the path, even if recording had already
            // ended.
            recordButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
            recordView.stop();
            if (finishListener != null) {
                finishListener.onRecorderFinish(recordView.getFile());
            }
            cancelButton.setVisibility(GONE);
            confirmButton.setVisibility(GONE);

        } else if (v == recordButton) {
            // Acquired on every press, whether it starts, pauses or resumes recording.
            acquireWakeLock();
            if (recordView.isRecording()) {
                // The stop-record icon marks an active recording and the shot icon marks a paused
                // one, so the icon always shows the current state.
                if (recordView.isPausing()) {
                    recordButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_stoprecorder_normal, R.drawable.camera_stoprecorder_normal));
                    recordView.setPause(false);
                } else {
                    recordButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_shot_normal, R.drawable.camera_shot_normal));
                    recordView.setPause(true);
                }
            } else {
                timeView.setVisibility(VISIBLE);
                cancelButton.setVisibility(VISIBLE);
                confirmButton.setVisibility(VISIBLE);
                recordButton.setBackground(Utils.newSelector(getContext(), R.drawable.camera_stoprecorder_normal, R.drawable.camera_stoprecorder_normal));
                // Starts a fresh recording with a limit of 5 * 60 * 1000 = 300000. When the limit
                // is reached, recordListener.onTimeout ends the recording.
                recordView.record(recordListener, 5 * 60 * 1000);
            }
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        // Releases the wake lock before stopping the recorder, so closing the page always lets the
        // screen sleep again.
        releaseWakeLock();
        recordView.stop();
    }

    public interface OnRecorderFinishListener {
        void onRecorderFinish(String filepath);
    }

    /**
     * Only one listener is kept, and passing null stops reports on confirm and timeout.
     */
    public void setOnRecorderFinishListener(OnRecorderFinishListener listener) {
        this.finishListener = listener;
    }
}
