/*
 * Builds a screen where the user drags a slider over an audio waveform to choose how many
 * milliseconds of a Speex recording stay free to preview, and can play the recording to check the
 * cut. setAudioFile loads the file into the player, sets the slider range to the duration in
 * milliseconds, and hands the path to WaveView, which fills a shared sample array on a worker
 * thread while repainting every 100 ms. Slider progress reaches setTimeLimit through
 * OnSeekBarChangeListener; for a positive value it rewinds and pauses playback. While playing,
 * updateTask runs every 100 ms on the page handler to refresh the position text and the slider's
 * playback marker, and it stops playback once the chosen limit is reached. The finish button
 * reports the slider position to the registered listener.
 */
package com.gardenix.freepreviewsetting;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.audio.SpeexPlayer;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.LineEdgingButton;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.AudioWaveCreator;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * Page view that owns the player, the slider and the waveform; the slider and its listener drive
 * the player through the shared timeLimit field.
 */
public class AudioFreePreviewSettingPage extends BasePage {
    private ImageButton backButton;
    private ImageButton playButton;
    private LineEdgingButton finishButton;
    private RelativeLayout contentLayout;
    private WaveView waveView;
    private CustomSeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SpeexPlayer player;
    /**
     * Last value given to setValue, kept so setAudioFile can apply it again once the slider's
     * maximum equals the real duration.
     */
    private int value;
    /**
     * Preview limit in milliseconds; 0 means no limit, so updateTask lets playback run to the end.
     */
    private int timeLimit = 0;
    /**
     * Shared by the page's update loop and by CustomSeekBar.onSizeChanged, so all of their
     * scheduled work runs on the thread that built the page.
     */
    private Handler handler = new Handler();
    private OnFreePreviewSettingListener listener;

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finish reports a fixed 0 together with the slider progress, which is in milliseconds
            // because setAudioFile sets the slider maximum to the duration.
            if (v == finishButton) {
                if (listener != null)
                    listener.onSetting(0, seekBar.getProgress());
            } else if (v == backButton) {
                ((Activity) getContext()).onBackPressed();
            }
        }
    };

    public AudioFreePreviewSettingPage(Context context) {
        super(context);

        initViews(context);
    }

    /**
     * Switches the button to the pause images so the same button acts as a toggle, then starts the
     * 100 ms polling loop that enforces the time limit.
     */
    private void startPlayback() {
        player.play();
        playButton.setButtonImage(R.drawable.audiopreviewsetting_pausebtn_normal, R.drawable.audiopreviewsetting_pausebtn_press);
        startUpdates();
    }

    /**
     * Builds the view tree in code; later siblings are drawn above earlier ones, so the order of
     * addView calls decides what overlaps what.
     */
    private void initViews(Context context) {
        player = new SpeexPlayer();
        this.setBackgroundColor(0xffffffff);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(88));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        RelativeLayout topContainer = new RelativeLayout(context);
        topContainer.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
        topContainer.setId(Utils.generateViewId());
        this.addView(topContainer, lp);

        lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        backButton = new ImageButton(getContext());
        backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
        backButton.setOnClickListener(clickListener);
        topContainer.addView(backButton, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView titleTextView = new TextView(context);
        titleTextView.setText("免费预览片段设置");
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.getResources().getInteger(R.integer.page_title_text_size));
        titleTextView.setTextColor(getResources().getColor(R.color.page_title_color));
        topContainer.addView(titleTextView, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, topContainer.getId());
        contentLayout = new RelativeLayout(context);
        this.addView(contentLayout, lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(80));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        finishButton = new LineEdgingButton(context);
        finishButton.setText("完成");
        finishButton.setTextSize(16);
        finishButton.setTextColor(0xfffead20, 0xfffead20);
        finishButton.setInsideColor(0, 0);
        finishButton.setLineColor(0, 0);
        finishButton.setPadding(0, 0, Utils.getRealPixel2(30), 0);
        finishButton.setOnClickListener(clickListener);
        topContainer.addView(finishButton, lp);

        // The pale top area, the 1 px line below it, the wave container and the slider are all
        // placed in contentLayout, and only the line has a BELOW rule, so the wave and the slider
        // start at the same top edge and the slider draws over the waveform.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(530));
        RelativeLayout topArea = new RelativeLayout(context);
        contentLayout.addView(topArea, lp);
        topArea.setBackgroundColor(0xfffcfcfd);
        topArea.setId(Utils.generateViewId());

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lp.addRule(RelativeLayout.BELOW, topArea.getId());
        RelativeLayout layout = new RelativeLayout(context);
        contentLayout.addView(layout, lp);
        layout.setBackgroundColor(0xfff7f7f7);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(412));
        layout = new RelativeLayout(context);
        contentLayout.addView(layout, lp);
        layout.setBackgroundColor(0xfff8f8f9);
        layout.setId(Utils.generateViewId());

        // The wave keeps the same 30-unit side margins as the slider's track, so waveform columns
        // line up with slider positions.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(412));
        lp.leftMargin = Utils.getRealPixel2(30);
        lp.rightMargin = Utils.getRealPixel2(30);
        waveView = new WaveView(context);
        layout.addView(waveView, lp);

        // The drawables set below replace the default ones that CustomSeekBar.initViews creates.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(487));
        seekBar = new CustomSeekBar(context);
        contentLayout.addView(seekBar, lp);
        BitmapDrawable thumb = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.audioreviewsetting_slider_icon));
        seekBar.setThumbDrawable(thumb);
        seekBar.setThumbSize(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(0xfffebf27);
        gradientDrawable.setCornerRadius(Utils.getRealPixel2(10));
        seekBar.setProgressDrawable(gradientDrawable);
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(0xfffebf27);
        seekBar.setSecondaryDrawable(gradientDrawable);
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(0xffdddddd);
        gradientDrawable.setCornerRadius(Utils.getRealPixel2(10));
        seekBar.setTrackDrawable(gradientDrawable);
        // Only onProgressChanged does anything; it fires on every layout update of the slider,
        // user driven or not.
        seekBar.setSeekListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(CustomSeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(CustomSeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {
                // Each change rewinds and pauses, so a preview that is playing stops as soon as
                // the limit moves.
                setTimeLimit(progress);
            }
        });
        seekBar.setId(Utils.generateViewId());

        // currentTimeText shows the playback position and totalTimeText the duration, both as
        // mm:ss; both start at 00:00 until a file is set.
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, seekBar.getId());
        lp.leftMargin = Utils.getRealPixel2(30);
        lp.topMargin = Utils.getRealPixel2(0);
        currentTimeText = new TextView(context);
        currentTimeText.setText("00:00");
        currentTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        currentTimeText.setTextColor(0xff999999);
        contentLayout.addView(currentTimeText, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, seekBar.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin = Utils.getRealPixel2(30);
        lp.topMargin = Utils.getRealPixel2(0);
        totalTimeText = new TextView(context);
        totalTimeText.setText("00:00");
        totalTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        totalTimeText.setTextColor(0xff999999);
        contentLayout.addView(totalTimeText, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, topArea.getId());
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.topMargin = Utils.getRealPixel2(25);
        TextView textView = new TextView(context);
        contentLayout.addView(textView, lp);
        textView.setText("拖动圆点设置免费预览范围");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setTextColor(0xff999999);
        textView.setId(Utils.generateViewId());

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, textView.getId());
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.topMargin = Utils.getRealPixel2(55);
        playButton = new ImageButton(context);
        playButton.setButtonImage(R.drawable.audiopreviewsetting_playbtn_normal, R.drawable.audiopreviewsetting_playbtn_press);
        contentLayout.addView(playButton, lp);
        // Toggles on the player's actual state rather than on the button image, so the image
        // cannot drift from real playback.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public
            void onClick(View v) {
                if (player.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });

        // Added last so the divider under the top bar draws above the content.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lp.addRule(RelativeLayout.BELOW, topContainer.getId());
        View divider = new View(context);
        divider.setBackgroundColor(0x26000000);
        this.addView(divider, lp);
    }

    /**
     * Pausing only when playing avoids calling pause on a stopped player, but the update loop is
     * cancelled in both cases.
     */
    private void pausePlayback() {
        if (player.isPlaying()) {
            player.pause();
            playButton.setButtonImage(R.drawable.audiopreviewsetting_playbtn_normal, R.drawable.audiopreviewsetting_playbtn_press);
        }
        stopUpdates();
    }

    /**
     * Removing any pending run first keeps a single 100 ms update chain even when play is pressed
     * repeatedly.
     */
    private void startUpdates() {
        handler.removeCallbacks(updateTask);
        handler.postDelayed(updateTask, 100);
    }

    private void stopUpdates() {
        handler.removeCallbacks(updateTask);
    }

    /**
     * Slider built from plain views in a FrameLayout: a shaded mask, a track, a playback marker, a
     * progress bar, a thumb and a time tip, all repositioned by changing their left margins and
     * widths.
     */
    private class CustomSeekBar extends FrameLayout {
        private OnSeekBarChangeListener seekListener;
        /**
         * Progress in the same units as maxProgress; the page uses milliseconds.
         */
        private int progress = 0;
        private int secondaryProgress = 0;
        /**
         * Defaults to 100 until setMaxProgress is called, so progress values set earlier are
         * judged against 100.
         */
        private int maxProgress = 100;

        private View maskView;
        private View progressView;
        private View thumbView;
        private View trackView;
        private View secondaryView;
        private TextView tipView;

        /**
         * Ensures onStartTrackingTouch fires once per gesture, not on every move event.
         */
        private boolean tracking = false;

        public CustomSeekBar(Context context) {
            super(context);
            initViews(context);
        }

        public CustomSeekBar(Context context, AttributeSet attrs) {
            super(context, attrs);
            initViews(context);
        }

        public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initViews(context);
        }

        // snaps to the ends when within 2% of them
        private void setProgressInternal(int p, boolean fromUser) {
            // With maxProgress 60000, p = 1000 gives rate 0.0167 and becomes 0, and p = 59000
            // gives 0.983 and becomes 60000; when the snapped value equals the current progress,
            // neither the layout nor the listener is touched.
            double rate = (double) p / maxProgress;
            if (rate < 0.02) {
                p = 0;
            }
            if (rate > 0.98) {
                p = maxProgress;
            }
            if (progress != p) {
                progress = p;
                updateLayout(fromUser);
            }
        }

        /**
         * Creates the default children; the page later replaces the thumb, progress, marker and
         * track drawables and the thumb size.
         */
        private void initViews(Context context) {
            // init views
            FrameLayout.LayoutParams lp = null;

            lp = new LayoutParams(Utils.getRealPixel2(0), LayoutParams.MATCH_PARENT);
            lp.bottomMargin = Utils.getRealPixel2(30);
            lp.leftMargin = Utils.getRealPixel2(30);
            lp.rightMargin = Utils.getRealPixel2(30);
            // The mask starts at width 0 and is widened by updateLayout to the thumb's centre,
            // tinting the area left of the thumb and drawing a 4-unit line along its right edge.
            maskView = new View(context) {
                RectF rect = new RectF();
                Paint paint = new Paint();
                @Override
                protected void onDraw(Canvas canvas) {
                    canvas.drawColor(0x33c5c9d2);
                    paint.setColor(0xffdddddd);
                    rect.set(getWidth() - Utils.getRealPixel2(4), 0, getWidth(), getHeight());
                    canvas.drawRect(rect, paint);
                }
            };
            this.addView(maskView, lp);

            lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(6));
            lp.bottomMargin = Utils.getRealPixel2(24);
            lp.leftMargin = Utils.getRealPixel2(30);
            lp.rightMargin = Utils.getRealPixel2(30);
            lp.gravity = Gravity.BOTTOM;
            trackView = new View(context);
            this.addView(trackView, lp);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0xffbcbab8);
            gd.setCornerRadius(Utils.getRealPixel2(10));
            trackView.setBackgroundDrawable(gd);

            // The playback marker is a 2 px vertical line, hidden until setSecondaryProgress
            // receives a non-zero value.
            lp = new LayoutParams(2, LayoutParams.MATCH_PARENT);
            lp.bottomMargin = Utils.getRealPixel2(24);
            lp.leftMargin = Utils.getRealPixel2(30);
            lp.rightMargin = Utils.getRealPixel2(30);
            lp.gravity = Gravity.BOTTOM;
            secondaryView = new View(context);
            this.addView(secondaryView, lp);
            secondaryView.setVisibility(View.GONE);
            gd = new GradientDrawable();
            gd.setColor(0xfffebf27);
            gd.setCornerRadius(Utils.getRealPixel2(10));
            secondaryView.setBackgroundDrawable(gd);

            lp = new LayoutParams(0, Utils.getRealPixel2(6));
            lp.bottomMargin = Utils.getRealPixel2(24);
            lp.leftMargin = Utils.getRealPixel2(30);
            lp.rightMargin = Utils.getRealPixel2(30);
            lp.gravity = Gravity.BOTTOM;
            progressView = new View(context);
            this.addView(progressView, lp);
            gd = new GradientDrawable();
            gd.setColor(0xffff5959);
            gd.setCornerRadius(Utils.getRealPixel2(10));
            progressView.setBackgroundDrawable(gd);

            // The thumb has no left margin yet; updateLayout positions it.
            lp = new LayoutParams(Utils.getRealPixel2(28), Utils.getRealPixel2(28));
            lp.gravity = Gravity.BOTTOM;
            thumbView = new View(context);
            this.addView(thumbView, lp);
            gd = new GradientDrawable();
            gd.setColor(0xffffffff);
            gd.setShape(GradientDrawable.OVAL);
            thumbView.setBackgroundDrawable(gd);

            // The tip sits near the top and is shown only while a press is tracked.
            lp = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Utils.getRealPixel2(135);
            tipView = new TextView(context);
            tipView.setBackgroundResource(R.drawable.audiopreviewsetting_tips_bg);
            tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            tipView.setTextColor(0xff666666);
            this.addView(tipView, lp);
            tipView.setVisibility(View.GONE);

            // Being clickable makes the frame consume the touch sequence, so it keeps receiving
            // the move and up events that dispatchTouchEvent reads.
            setClickable(true);
        }

        /**
         * Recomputes child positions from progress and then always notifies the listener, even
         * when the view has no width yet and nothing was moved.
         */
        private void updateLayout(boolean fromUser) {
            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();
            int width = getWidth() - paddingLeft - paddingRight;

            if (width > 0 && maxProgress > 0) {
                FrameLayout.LayoutParams thumbLp = (LayoutParams) thumbView.getLayoutParams();
                // The long cast keeps millisecond progress from overflowing: 1000 px times
                // 3,600,000 ms exceeds the int range. With a track 900 px wide, a 60 px thumb and
                // progress 30000 of 60000, the left margin is 420.
                thumbLp.leftMargin = (int) ((long) (width - thumbLp.width) * progress / maxProgress);
                thumbView.setLayoutParams(thumbLp);

                FrameLayout.LayoutParams lp = (LayoutParams) progressView.getLayoutParams();
                // Width runs from the bar's own left margin to the thumb's centre;
                // thumbView.getWidth() is 0 before the thumb has been measured, which is why
                // onSizeChanged runs this again later.
                lp.width = (thumbLp.leftMargin + thumbView.getWidth() / 2) - lp.leftMargin;
                progressView.setLayoutParams(lp);

                lp = (LayoutParams) maskView.getLayoutParams();
                lp.width = (thumbLp.leftMargin + thumbView.getWidth() / 2) - lp.leftMargin;
                maskView.setLayoutParams(lp);

                // Centres the tip over the thumb, then clamps it to the range 0 to width minus the
                // tip width so it stays inside the slider.
                FrameLayout.LayoutParams tipViewLp = (LayoutParams) tipView.getLayoutParams();
                tipViewLp.leftMargin = thumbLp.leftMargin + thumbView.getWidth() / 2 - tipView.getWidth() / 2;
                if (tipViewLp.leftMargin < 0) {
                    tipViewLp.leftMargin = 0;
                }
                if (tipViewLp.leftMargin > width - tipView.getWidth()) {
                    tipViewLp.leftMargin = width - tipView.getWidth();
                }
                tipView.setLayoutParams(tipViewLp);

                // Rounds up to whole seconds: 61500 ms gives 62 s and shows 01:02.
                int second = (int) Math.ceil((double) progress / 1000);
                tipView.setText(String.format("%02d:%02d", second / 60, second % 60));
            }

            if (seekListener != null) {
                seekListener.onProgressChanged(this, progress, fromUser);
            }
        }

        /**
         * Maps the playback position onto the track between the two side margins: if the margins
         * scale to 30 and 60 px, width 1000, position 30000 and max 60000 give a margin of 470 +
         * 30 = 500.
         */
        private void updateSecondaryLayout() {
            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();
            int width = getWidth() - paddingLeft - paddingRight;

            if (width > 0 && maxProgress > 0) {
                FrameLayout.LayoutParams lp = (LayoutParams) secondaryView.getLayoutParams();
                int margin = Utils.getRealPixel2(30);
                lp.leftMargin = (width - Utils.getRealPixel2(60)) * secondaryProgress / maxProgress + margin;
                secondaryView.setLayoutParams(lp);
            }
        }

        public int getProgress() {
            return progress;
        }

        public void setMaxProgress(int max) {
            maxProgress = max;
        }

        public void setThumbSize(int width, int height) {
            FrameLayout.LayoutParams lp = (LayoutParams) thumbView.getLayoutParams();
            lp.width = width;
            lp.height = height;
            thumbView.setLayoutParams(lp);
        }

        public void setThumbDrawable(Drawable drawable) {
            thumbView.setBackgroundDrawable(drawable);
        }

        public void setSeekListener(OnSeekBarChangeListener listener) {
            seekListener = listener;
        }

        public void setProgressValue(int p) {
            setProgressInternal(p, false);
        }

        public void setTrackDrawable(Drawable drawable) {
            trackView.setBackgroundDrawable(drawable);
        }

        public void setProgressDrawable(Drawable drawable) {
            progressView.setBackgroundDrawable(drawable);
        }

        /**
         * A value of 0 hides the marker even when it equals the stored value; otherwise the marker
         * moves only when the position changes.
         */
        public void setSecondaryProgress(int p) {
            if (p == 0)
                secondaryView.setVisibility(View.GONE);
            else
                secondaryView.setVisibility(View.VISIBLE);

            if (p != secondaryProgress) {
                secondaryProgress = p;
                updateSecondaryLayout();
            }
        }

        public void setSecondaryDrawable(Drawable drawable) {
            secondaryView.setBackgroundDrawable(drawable);
        }

        /**
         * Reads touches before children see them, turning the x position into progress, then
         * passes the event on unchanged.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int action = ev.getAction();
            int x = (int) ev.getX();
            int x2;
            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();
            int width = getWidth() - paddingLeft - paddingRight;
            // Clamps x into the content area and makes it relative to the left padding, so
            // dragging past either end gives 0 or the maximum.
            if (x < paddingLeft)
                x2 = paddingLeft;
            else if (x > paddingLeft + width)
                x2 = paddingLeft + width;
            else
                x2 = x;
            x2 = x2 - paddingLeft;

            if (action == MotionEvent.ACTION_DOWN) {
                // With width 900, max 60000 and x2 450, p is 30000; nothing happens when the press
                // lands on the current value.
                int p = (int) ((long) x2 * maxProgress / width);
                if (p != progress) {
                    // Only a press that changes the value shows the tip; a gesture that starts
                    // with a move fires onStartTrackingTouch but leaves the tip hidden.
                    if (!tracking) {
                        tracking = true;
                        tipView.setVisibility(View.VISIBLE);
                        if (seekListener != null) {
                            seekListener.onStartTrackingTouch(this);
                        }
                    }
                    setProgressInternal(p, true);
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                int p = (int) ((long) x2 * maxProgress / width);
                if (p != progress) {
                    if (!tracking) {
                        tracking = true;
                        if (seekListener != null) {
                            seekListener.onStartTrackingTouch(this);
                        }
                    }
                    setProgressInternal(p, true);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                tracking = false;
                tipView.setVisibility(View.GONE);
                if (seekListener != null) {
                    seekListener.onStopTrackingTouch(this);
                }
            }

            return super.dispatchTouchEvent(ev);
        }

        /**
         * Reposition children whenever the slider's size changes, since every margin depends on
         * its width.
         */
        @Override
        protected
        void onSizeChanged(int w, int h, int oldw, int oldh) {
            updateLayout(false);
            updateSecondaryLayout();

            // lay out again once the children have been measured
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateLayout(false);
                }
            }, 100);

            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    /**
     * Draws the audio as mirrored vertical lines from a sample array that a worker thread fills,
     * with a tinted band over the lower half.
     */
    private class WaveView extends View {
        private Paint wavePaint;
        private Paint maskPaint;
        private String audioPath;
        /**
         * One sample per screen pixel of width; written by the worker thread and read by onDraw.
         */
        private int[] waveData;
        private Thread waveThread = null;

        public WaveView(Context context) {
            super(context);
            initPaints(context);
        }

        public WaveView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPaints(context);
        }

        public WaveView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initPaints(context);
        }

        private void initPaints(Context context) {
            wavePaint = new Paint();
            wavePaint.setStrokeWidth(1);
            wavePaint.setAntiAlias(true);
            wavePaint.setColor(0xffd7d7d7);

            maskPaint = new Paint();
            maskPaint.setStrokeWidth(Utils.getRealPixel2(3));
            maskPaint.setAntiAlias(true);
            maskPaint.setColor(0x60f8f9f9);

            waveData = new int[Utils.getScreenW()];
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        /**
         * Each sample is treated as a percentage of the distance from the baseline to the top and
         * to the bottom edges.
         */
        private void drawWave(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();

            if (null == waveData)
                return;

            // The baseline sits 11/19 of the way down: for height 190 it is 110, leaving 110 above
            // and 80 below.
            int middle = 11 * height / 19;

            int count = waveData.length;
            int lastX = 0;
            int lastTopY = middle;
            int lastBottomY = middle;
            for (int i = 0; i < count; i++) {
                int v = waveData[i];
                int x;
                x = width * i / count;
                // With middle 110, height 190 and v = 50, topY is 55 and bottomY is 110 + 80 * 50
                // / 100 = 150.
                int topY = middle - middle * v / 100;
                int bottomY = middle + (height - middle) * v / 100;
                // Values over 100 would go above the view, so the top is clamped to 0; a zero
                // sample gets a 1 px line so silence still shows.
                if (topY < 0)
                    topY = 0;
                if (topY == bottomY)
                    bottomY = topY + 1;

                // When samples outnumber pixels, deltaX can be 0; that sample draws nothing but
                // still becomes the start of the next segment.
                int deltaX = x - lastX;
                int deltaTopY = topY - lastTopY;
                int deltaBottomY = bottomY - lastBottomY;
                // ease between neighbouring samples along a half sine curve
                for (int j = 1; j <= deltaX; j++) {
                    float mu = (float) j / (float) deltaX;
                    // rate rises smoothly from 0 to 1 as mu goes from 0 to 1, with rate 0.5 at mu
                    // 0.5, so the edges curve between samples instead of stepping.
                    float rate = (float) (1.f + Math.sin(mu * Math.PI - Math.PI / 2)) / 2;
                    float linkTopY = lastTopY + deltaTopY * rate;
                    float linkBottomY = lastBottomY + deltaBottomY * rate;
                    canvas.drawLine(lastX + j, linkTopY, lastX + j, linkBottomY, wavePaint);
                }

                lastX = x;
                lastTopY = topY;
                lastBottomY = bottomY;
            }

            // Overlays the translucent paint on the part below the baseline to set the lower half
            // apart.
            Rect rect = new Rect(0, middle, width, height);
            canvas.drawRect(rect, maskPaint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawWave(canvas);
        }

        /**
         * Only one worker runs at a time; a second loadWave while one is running keeps the new
         * path but starts no thread.
         */
        private void startWaveCreation() {
            if (null == waveThread) {
                startRefresh();
                waveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The worker writes into the same array onDraw reads, and the periodic
                        // repaint shows whatever has been written so far.
                        AudioWaveCreator.createWave(audioPath, waveData);
                        // Called from the worker thread when it finishes, clearing the field so a
                        // later loadWave can start again and ending the repaint loop.
                        cancelWaveCreation();
                        PLog.out("dev", "end wave creator");
                    }
                });
                waveThread.start();
            }
        }

        private void startRefresh() {
            postDelayed(refreshTask, 100);
        }

        private void stopRefresh() {
            removeCallbacks(refreshTask);
            // postInvalidate may be called off the UI thread, so the final frame is drawn after
            // the worker finishes.
            postInvalidate();
        }

        private Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                // Re-posting before invalidating keeps the 100 ms repaint loop going until
                // stopRefresh removes it.
                postDelayed(refreshTask, 100);
                invalidate();
            }
        };

        public void cancelWaveCreation() {
            if (waveThread != null) {
                waveThread.interrupt();
                waveThread = null;
            }
            stopRefresh();
        }

        public void loadWave(String audioPath) {
            this.audioPath = audioPath;
            startWaveCreation();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Ends the worker and the repaint loop when the view leaves the window.
            this.cancelWaveCreation();
        }
    }

    /**
     * Stops playback and the update loop, then ends wave creation before the base page closes.
     */
    @Override
    public
    void onClose() {
        stop();
        waveView.cancelWaveCreation();
        super.onClose();
    }

    @Override
    protected
    void onDetachedFromWindow() {
        // Removes a pending update so it does not run after the page is detached.
        stopUpdates();
        super.onDetachedFromWindow();
    }

    /**
     * Duration is in milliseconds: 125400 ms becomes 125 s and shows 02:05, and the same value
     * becomes the slider maximum.
     */
    public void setAudioFile(String speexFile) {
        player.setSpxFile(speexFile);
        long duration = player.getDuration();
        duration /= 1000;
        totalTimeText.setText(String.format("%02d:%02d", duration / 60, duration % 60));
        seekBar.setMaxProgress((int) player.getDuration());
        waveView.loadWave(speexFile);
        // Applies the stored value again now that the maximum is real; a value set earlier, when
        // the maximum was 100, such as 30000, would have snapped to 100.
        seekBar.setProgressValue(value);
    }

    /**
     * Polls the player every 100 ms while playing; startUpdates starts it and stopUpdates or stop
     * ends it.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            int position = player.getCurrentPosition();
            position /= 1000;
            // 65300 ms becomes 65 s and shows 01:05.
            currentTimeText.setText(String.format("%02d:%02d", position / 60, position % 60));
            // The next run is posted before the limit check, so the removeCallbacks inside stop
            // cancels that freshly posted run.
            handler.postDelayed(updateTask, 100);
            seekBar.setSecondaryProgress(player.getCurrentPosition());

            // A position at or past the limit stops playback, so only the first timeLimit
            // milliseconds can be heard.
            if (timeLimit > 0 && player.getCurrentPosition() >= timeLimit) {
                stop();
            }
        }
    };

    public void setOnFreePreviewSettingListener(OnFreePreviewSettingListener listener) {
        this.listener = listener;
    }

    /**
     * Public, and also called on every slider update; a value of 0 only clears the limit and
     * leaves playback running.
     */
    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
        if (this.timeLimit > 0) {
            // Positive limits under one second are raised to 1000 ms: with max 20000 the 2% snap
            // is 400, so 600 survives the snap and becomes 1000.
            if (this.timeLimit < 1000)
                this.timeLimit = 1000;
            // Rewinds so the next play starts from the beginning and the new limit is checked
            // against a fresh position.
            player.seekTo(0);
            pausePlayback();
        }
    }

    /**
     * Stores the value for setAudioFile and shows it at once; before a file is set it is judged
     * against the default maximum of 100.
     */
    public void setValue(int value) {
        this.value = value;
        seekBar.setProgressValue(value);
    }

    /**
     * Zero secondary progress hides the playback marker; the player is stopped, the update loop
     * ended and the button reset to play.
     */
    public void stop() {
        seekBar.setSecondaryProgress(0);
        player.stop();
        stopUpdates();
        playButton.setButtonImage(R.drawable.audiopreviewsetting_playbtn_normal, R.drawable.audiopreviewsetting_playbtn_press);
    }

    /**
     * Callbacks for CustomSeekBar: start and stop bracket a touch gesture, and onProgressChanged
     * reports progress after each layout update with fromUser true only for touches.
     */
    public static interface OnSeekBarChangeListener {
        void onStopTrackingTouch(AudioFreePreviewSettingPage.CustomSeekBar seekBar);

        void onStartTrackingTouch(AudioFreePreviewSettingPage.CustomSeekBar seekBar);

        void onProgressChanged(AudioFreePreviewSettingPage.CustomSeekBar seekBar, int progress, boolean fromUser);
    }
}
