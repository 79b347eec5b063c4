/*
 * Draws a grey 340-degree ring centred in the view and spins it by advancing its start angle from
 * a background thread. The window and visibility callbacks start the thread when the view is
 * attached and visible, and stop it when the view is detached or hidden. start and stop are
 * synchronized on the view. The worker exits when running is cleared, when it is interrupted, or
 * when it is no longer the current animationThread.
 */
package com.gardenix.mine.resource.upload;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 附加到視窗且可見時自動開始動畫，分離或隱藏時停止
 */
public class ProgressBarAnimation extends View {

    private float startAngle = 0;
    private volatile boolean running = false;
    private volatile Thread animationThread = null;
    private boolean attached = false;

    public ProgressBarAnimation(Context c) {
        super(c);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);

        int centerX = getMeasuredWidth() / 2;
        int centerY = getMeasuredHeight() / 2;
        // The radius is half the measured width minus the stroke width of 2, so the arc stays
        // inside the view; for a width of 100, R is 48 and the arc box spans 2 to 98.
        int R = getMeasuredWidth() / 2 - 2;
        paint.setColor(0xFF555555);
        canvas.drawArc(new RectF(centerX - R, centerY - R, centerX + R, centerY + R), startAngle, 340, false, paint);
    }

    @Override
    protected void onAttachedToWindow() {
        attached = true;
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
        if (attached) {
            if (visibility != View.VISIBLE) {
                stop();
            } else {
                start();
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * 開始動畫
     */
    public synchronized void start() {
        if (!running) {
            running = true;
            animationThread = new Thread(animationTask);
            animationThread.start();
        }
    }

    /**
     * 結束動畫
     */
    public synchronized void stop() {
        running = false;
        if (animationThread != null) {
            animationThread.interrupt();
            animationThread = null;
        }
    }

    private Runnable animationTask = new Runnable() {
        @Override
        public void run() {
            Thread self = Thread.currentThread();
            // The identity check makes an older thread exit after stop and start have swapped in a
            // new thread, even though running is true again.
            while (running && animationThread == self) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
                // Each step adds 36 degrees every 100 ms, so the ring makes one full turn per
                // second.
                startAngle += 36;
                // postInvalidate is used because this runs off the UI thread.
                postInvalidate();
            }
            // running is cleared only if this thread is still the current one, so a newer thread
            // started meanwhile keeps its flag.
            synchronized (ProgressBarAnimation.this) {
                if (animationThread == self) {
                    running = false;
                }
            }
        }
    };
}
