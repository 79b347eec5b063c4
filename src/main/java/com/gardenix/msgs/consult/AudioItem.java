/*
 * Draws a pill-shaped voice-message row: a play button with a progress ring over it, a stretched
 * waveform image, and "elapsed / total" text. The item does not play audio itself. On the first
 * tap it downloads audioUrl through DnFile behind a loading dialog, stores the file path, and asks
 * the AudioPlayListener to play. Later taps ask the listener to play or pause. The host drives the
 * display through setState, setCurrent, setResource and onComplete. setDuration should be called
 * before setCurrent and onComplete, because both append durationText.
 */
package com.gardenix.msgs.consult;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.imageloader.Util;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnFile;
import com.gardenix.utils.dn.DnReq;
import com.gardenix.xiake.pro.R;

public class AudioItem extends FrameLayout implements View.OnClickListener {

    public AudioItem(Context context) {
        super(context);
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The corner radius of 45 is more than half the container height of 80 in the same scaled
        // units, so both ends are fully rounded.
        gradientDrawable.setStroke(Utils.getRealPixel2(2), 0Xffffeab7);
        gradientDrawable.setCornerRadius(Utils.getRealPixel2(45));
        gradientDrawable.setColor(0Xfffff7e5);

        RelativeLayout container = new RelativeLayout(context);
        container.setBackground(gradientDrawable);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
        layoutParams.gravity = Gravity.CENTER;
        addView(container, layoutParams);

        playButton = new ImageView(context);
        playButton.setOnClickListener(this);
        // A generated id is needed so the waveform can be placed RIGHT_OF this button.
        playButton.setId(Utils.generateViewId());
        playButton.setImageResource(R.drawable.play_icon);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(48),
                Utils.getRealPixel2(48));
        buttonParams.setMargins(Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20), 0);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        container.addView(playButton, buttonParams);

        ringView = new RingView(context);
        ringView.setRingColor(0Xfffebf27);
        ringView.setRingStrokeWidth(Utils.getRealPixel2(4));
        // The ring reuses buttonParams, so it takes the same 48-unit box and margins as the button
        // and is drawn on top of it.
        container.addView(ringView, buttonParams);

        timeText = new TextView(context);
        // The id lets the waveform be anchored LEFT_OF the time text.
        timeText.setId(Utils.generateViewId());
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        timeText.setTextColor(0Xfffebf27);
        RelativeLayout.LayoutParams timeViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        timeViewParams.setMargins(Utils.getRealPixel2(30), 0, Utils.getRealPixel2(30), 0);
        timeViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        timeViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.addView(timeText, timeViewParams);

        ImageView sampleView = new ImageView(context);
        sampleView.setImageResource(R.drawable.audio_waveform_394x60);
        sampleView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams sampleViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                Utils.getRealPixel2(60));
        sampleViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The waveform spans the gap between the button and the time text, and FIT_XY stretches
        // the image to fill it.
        sampleViewParams.addRule(RelativeLayout.LEFT_OF, timeText.getId());
        sampleViewParams.addRule(RelativeLayout.RIGHT_OF, playButton.getId());
        container.addView(sampleView, sampleViewParams);

        // A single dialog is created per item and is shown and dismissed on each download.
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("加载中...");
    }

    public interface AudioPlayListener {
        void onPlay(AudioItem audioItem, String localPath, int position);

        void onPause(AudioItem audioItem);
    }

    private ProgressDialog loadingDialog;

    private RingView ringView;//圆环
    private TextView timeText;//播放时间 / 总时长
    private ImageView playButton;//播放按钮


    private String audioUrl;//音频地址
    private String localPath;//音频本地路径
    private String durationText;//音频时间
    private int currentPosition;//当前时间

    private AudioPlayListener playListener;//播放事件监听
    /**
     * Only setState and onComplete change this flag. onClick reads it but never flips it, so the
     * host must report the real play state.
     */
    private boolean playing = false;//播放状态

    public void close() {
    }

    @Override
    public void onClick(View view) {
        if (view == playButton) {

            // An empty localPath means nothing has been downloaded yet, so audioUrl must already
            // be set.
            if (TextUtils.isEmpty(localPath)) {
                loadingDialog.show();
                DnFile dn = new DnFile();
                dn.dnFile(audioUrl, new DnReq.OnDnListener() {
                    @Override
                    public void onProgress(String dnTaskId, int downloadTotalBytes, int downloadOffsetBytes) {

                    }

                    @Override
                    public void onFinish(String dnTaskId, String filePath) {
                        loadingDialog.dismiss();
                        // An empty filePath counts as failure: the dialog closes, nothing plays,
                        // and localPath stays empty, so the next tap downloads again.
                        if (!TextUtils.isEmpty(filePath)) {
                            localPath = filePath;
                            if (playListener != null) {
                                // Posting through the view runs onPlay on the UI thread, whatever
                                // thread delivers onFinish.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        playListener.onPlay(AudioItem.this, localPath, currentPosition);
                                    }
                                });
                            }
                        }
                    }
                });
            } else {
                if (playListener != null) {
                    // For example, once the host has called setState(true), the next tap calls
                    // onPause instead of onPlay.
                    if (!playing) {
                        playListener.onPlay(this, localPath, currentPosition);
                    } else {
                        playListener.onPause(this);
                    }
                }
            }
        }
    }

    /**
     * Resets the ring, text and icon to the idle state. currentPosition keeps the last value given
     * to setCurrent.
     */
    public void onComplete() {
        playing = false;
        ringView.setProgress(0);
        timeText.setText("00:00" + " / " + durationText);
        playButton.setImageResource(R.drawable.play_icon);
    }

    public void setAudioPlayListener(AudioPlayListener audioPlayListener) {
        playListener = audioPlayListener;
    }

    public void setAudioUrl(String audioUrl) {

        this.audioUrl = audioUrl;
    }

    /**
     * position must use the same unit as the length given to setDuration, because both feed the
     * ring's max/progress and Utils.durationFormat.
     */
    public void setCurrent(int position) {
        currentPosition = position;
        ringView.setProgress(position);
        timeText.setText(Utils.durationFormat(position) + " / " + durationText);
    }

    public void setDuration(String audioLength) {
        try {
            // Input that is null or not numeric throws here, and the exception is swallowed,
            // leaving the ring max and text unchanged.
            int du = Integer.valueOf(audioLength);
            ringView.setMax(du);
            durationText = Utils.durationFormat(du);
            timeText.setText("00:00" + " / " + durationText);
        } catch (Exception e) {
        }
    }

    public void setResource(int resId) {
        playButton.setImageResource(resId);
    }

    public void setState(boolean isPlay) {
        playing = isPlay;
    }

    public static class RingView extends View {
        /**
         * This size is used only under AT_MOST when no minimum is suggested. Inside AudioItem the
         * ring gets exact 48-unit params, so the EXACTLY branch applies.
         */
        private static final int DEFAULT_SIZE = 65;
        private Paint paint;
        private long max;
        private long progress;
        private int centerX;
        private int centerY;
        private float strokeWidth;
        private float radius;
        private RectF rect;

        public RingView(Context context) {
            super(context);
            initPaint(context);
        }

        private void initPaint(Context context) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A negative progress draws nothing. A progress above max is clamped, giving a full
            // circle.
            if (progress < 0) {
                return;
            }
            if (progress > max) {
                progress = max;
            }

            // The bounds are computed only on the first draw, using the size and strokeWidth at
            // that moment. Later size or stroke changes do not move the arc.
            if (rect == null) {
                rect = new RectF();
                //获取圆心的x坐标
                centerX = getWidth() / 2;
                //获取圆心的y坐标
                centerY = getHeight() / 2;
                // The radius is inset by half the stroke so the line stays inside the view. For
                // example, width 48 and stroke 4 give center 24 and radius 22, so the rect spans 2
                // to 46 and the stroke covers 0 to 48.
                radius = centerX - strokeWidth / 2;
                rect.left = centerX - radius;
                rect.top = centerY - radius;
                rect.right = centerX + radius;
                rect.bottom = centerY + radius;
            }
            // The arc starts at -90 degrees (12 o'clock) and sweeps clockwise in proportion to
            // progress. For example, progress 30 with max 120 sweeps 90 degrees.
            canvas.drawArc(rect, -90, ((float) progress / max) * 360, false, paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int widthResult = 0, heightResult = 0;
            // Under UNSPECIFIED neither branch runs, so that dimension measures as 0.
            if (widthMode == MeasureSpec.EXACTLY) {//match_parent , accurate
                widthResult = width;
            } else {
                if (widthMode == MeasureSpec.AT_MOST) {//wrap_content
                    widthResult = getSuggestedMinimumWidth();
                    widthResult = widthResult == 0 ? DEFAULT_SIZE : widthResult;
                }
            }

            if (heightMode == MeasureSpec.EXACTLY) {//match_parent , accurate
                heightResult = height;
            } else {
                if (heightMode == MeasureSpec.AT_MOST) {//wrap_content
                    heightResult = getSuggestedMinimumHeight();
                    //at_most same as wrap_content, use DEFAULT VALUE
                    heightResult = heightResult == 0 ? DEFAULT_SIZE : heightResult;
                }
            }
            setMeasuredDimension(widthResult, heightResult);

        }

        public void setMax(long max) {
            this.max = max;
        }

        public synchronized void setProgress(int progress) {
            Util.assertMainThread();
            this.progress = progress;
            // invalidate schedules onDraw, which redraws the arc from the new progress.
            invalidate();
        }

        public void setRingColor(int color) {
            paint.setColor(color);
        }

        /**
         * This width also sets the radius inset in onDraw, so it must be set before the first draw
         * for the arc to fit.
         */
        public void setRingStrokeWidth(float width) {
            strokeWidth = width;
            paint.setStrokeWidth(width);
        }
    }
}
