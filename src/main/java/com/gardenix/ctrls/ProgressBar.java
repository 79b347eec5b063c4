/*
 * Fills the whole view with a rounded background rectangle, then draws a rounded foreground
 * rectangle from the left edge to progress percent of the width, reusing one RectF for both.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A flat bar filled from the left to the progress, a percentage from 0 to 100, over a background
 * bar. Both have round ends of the given radius.
 */
public class ProgressBar extends View {
    private int progress = 0;
    private int radius = 0;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();

    public ProgressBar(Context context) {
        super(context);
        paint.setColor(0xfffebf27);
        bgPaint.setColor(0xffdddddd);
    }

    public void setProgress(int progress) {
        // Values outside 0..100 are clamped, so 150 becomes 100.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setBgColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, bgPaint);
        if (progress > 0) {
            // Example: a width of 300 and progress 40 give right = 120; dividing by 100f keeps the
            // fraction, so small percentages on narrow bars are not cut to zero.
            rect.right = getWidth() * progress / 100f;
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
