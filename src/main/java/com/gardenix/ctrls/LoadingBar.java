/*
 * Shows a loading indicator: a 100-unit translucent black circle holding a spinning image and a
 * percent label, with a title line placed below the circle. The constructor builds the whole view
 * tree, and setProgress, setText and setTextColor only change the two labels. The inner
 * SpinnerView rotates itself from a background thread while it is attached and visible, and stops
 * when it is detached or hidden.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class LoadingBar extends RelativeLayout {
    private SpinnerView spinner;
    private TextView percentText;
    private TextView titleText;

    public LoadingBar(Context context) {
        super(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(100));
        params.addRule(CENTER_HORIZONTAL);
        RelativeLayout layout = new RelativeLayout(context);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0x80000000);
        // A corner radius of 100 on a 100-unit square is at least half the side, so the background
        // draws as a full circle.
        gd.setCornerRadius(Utils.getRealPixel2(100));
        layout.setBackgroundDrawable(gd);

        addView(layout, params);
        // The id lets the title's BELOW rule find the circle; rules are resolved at layout time,
        // so setting the id after addView still works.
        layout.setId(Utils.generateViewId());

        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(90),
                Utils.getRealPixel2(90));
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        spinner = new SpinnerView(context);
        layout.addView(spinner, spinnerParams);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        percentText = new TextView(context);
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        percentText.setTextColor(0xffffffff);
        layout.addView(percentText, params);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = Utils.getRealPixel2(5);
        params.addRule(RelativeLayout.BELOW, layout.getId());

        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        titleText.setTextColor(0xff666666);
        titleText.setText("努力加载中");
        addView(titleText, params);
    }

    public void setProgress(int progress) {
        // As an int, 0xFFFFFFFF equals -1, so passing -1 clears the percent label; any other value
        // is shown as is, e.g. 42 becomes "42%".
        if (progress != 0xFFFFFFFF) {
            percentText.setText(progress + "%");
        } else {
            percentText.setText("");
        }
    }

    public void setText(String text) {
        titleText.setText(text);
    }

    public void setTextColor(int color) {
        titleText.setTextColor(color);
    }

    /**
     * Spins by rotating the whole view. The worker thread sleeps 50 ms, adds 18 degrees and posts
     * rotateTask, so one full turn takes 20 steps, about one second.
     */
    private class SpinnerView extends View {
        private float rotation = 0;
        private volatile boolean running = false;
        private volatile Thread worker = null;
        private volatile boolean attached = false;

        /**
         * Posted from the worker so that setRotation runs on the UI thread that owns the view.
         */
        private Runnable rotateTask = new Runnable() {
            @Override
            public void run() {
                SpinnerView.this.setRotation(rotation);
            }
        };

        private Runnable spinTask = new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        // An interrupt from stop() ends the sleep early and leaves the loop, even
                        // if running was already cleared.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        break;
                    }
                    rotation += 18;
                    post(rotateTask);
                }
                // Clearing the flag after an interrupt lets start() launch a new thread later.
                // Only the current worker clears it, so a replaced worker leaves its successor running.
                if (worker == Thread.currentThread()) {
                    running = false;
                }
            }
        };

        public SpinnerView(Context context) {
            super(context);
            setBackgroundResource(R.drawable.loading_circle);
        }

        public void start() {
            // The running flag keeps a second call from launching another thread while one is
            // still looping.
            if (!running) {
                running = true;
                worker = new Thread(spinTask);
                worker.start();
            }
        }

        public void stop() {
            running = false;

            // The interrupt wakes the worker from its sleep at once. Clearing worker makes that
            // thread's final identity check fail, so it does not touch running afterward.
            if (worker != null) {
                worker.interrupt();
                worker = null;
            }
        }

        @Override
        protected void onAttachedToWindow() {
            attached = true;

            // Starts only when the spinner itself is visible; a hidden spinner waits for
            // onVisibilityChanged.
            if (getVisibility() == View.VISIBLE) {
                start();
            }

            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            attached = false;

            stop();

            super.onDetachedFromWindow();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            // This callback also fires when an ancestor such as the LoadingBar changes visibility,
            // so hiding the bar stops the thread. Changes before attach are ignored, and
            // onAttachedToWindow decides instead.
            if (attached) {
                if (visibility != View.VISIBLE) {
                    stop();
                } else {
                    start();
                }
            }

            super.onVisibilityChanged(changedView, visibility);
        }

    }
}
