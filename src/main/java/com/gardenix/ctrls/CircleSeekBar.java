/*
 * Draws a ring, a progress arc and a thumb in onDraw from progress and max, and turns touches into
 * progress in trackTouch. Every change goes through setProgress(int, boolean), which clamps to
 * 0..max, skips unchanged values and tells the listener whether the user made the change. The
 * tracking flag, set between touch down and touch up or cancel, picks the pressed thumb drawable.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * A round seek bar: the progress runs clockwise round a ring from the top, with a thumb at its
 * end. Dragging round the ring sets the progress by the finger's angle; a whole turn is the max.
 * A disabled bar ignores touches.
 */
public class CircleSeekBar extends View {
    public interface OnSeekBarChangeListener {
        void onProgressChanged(CircleSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircleSeekBar seekBar);

        void onStopTrackingTouch(CircleSeekBar seekBar);
    }

    private int max = 100;
    private int progress = 0;
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable thumb;
    private Drawable thumbPressed;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; onDraw uses it to choose the thumb.
     */
    private boolean tracking = false;
    private int ringWidth = Utils.getRealPixel2(16);
    private RectF ringRect = new RectF();
    private OnSeekBarChangeListener listener;

    public CircleSeekBar(Context context) {
        super(context);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(getResources().getColor(R.color.progress_bg));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(ringWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(getResources().getColor(R.color.progress_on_progress));
        thumb = getResources().getDrawable(R.drawable.scrubber_control_normal_holo);
        thumbPressed = getResources().getDrawable(R.drawable.scrubber_control_pressed_holo);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        if (progress > max) {
            // Lowering max pulls progress down with it, without a listener call.
            progress = max;
        }
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int value, boolean fromUser) {
        // Clamped to 0..max, so with max 100 both 150 and -5 end at the bounds. An unchanged value
        // returns early with no redraw and no callback.
        value = Math.max(0, Math.min(max, value));
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        progressPaint.setColor(getResources().getColor(enabled ? R.color.progress_on_progress : R.color.progress_on_enable));
        invalidate();
    }

    private int thumbSize() {
        return Utils.getRealPixel2(48);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the larger of the thumb size and ring width is taken off, so the thumb stays inside
        // the view: if thumbSize() is 48 in a 400 by 300 view, the radius is 150 - 24 = 126.
        float radius = Math.min(getWidth(), getHeight()) / 2f - Math.max(thumbSize(), ringWidth) / 2f;
        ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(ringRect, ringPaint);
        // A max of 0 gives no sweep rather than a division by zero; progress 25 of 100 sweeps 90
        // degrees.
        float sweep = max > 0 ? 360f * progress / max : 0;
        if (sweep > 0) {
            // -90 starts the arc at the top, and positive sweeps run clockwise on screen.
            canvas.drawArc(ringRect, -90, sweep, false, progressPaint);
        }
        // The thumb sits at the arc's end: for a 90 degree sweep the angle is 0, putting the thumb
        // at (cx + radius, cy).
        double angle = Math.toRadians(sweep - 90);
        int tx = (int) (cx + radius * Math.cos(angle));
        int ty = (int) (cy + radius * Math.sin(angle));
        int half = thumbSize() / 2;
        Drawable d = tracking ? thumbPressed : thumb;
        d.setBounds(tx - half, ty - half, tx + half, ty + half);
        d.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false leaves the touch unconsumed while disabled.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                if (getParent() != null) {
                    // Stops a parent, such as a scrolling container, from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // The first touch passes dragging as false, so the wrap guard in trackTouch does
                // not apply and a tap sets progress straight to its angle.
                trackTouch(event.getX(), event.getY(), false);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getX(), event.getY(), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                // Redrawn here because the thumb goes back to normal even if the progress did not
                // change.
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The angle is measured clockwise from the top. While dragging, the progress does not jump
     * across the top from the max to 0 or back: it stays at the end it reached.
     */
    private void trackTouch(float x, float y, boolean dragging) {
        // atan2 of the x offset over the upward y offset gives degrees clockwise from the top: a
        // point right of centre gives 90, and one left of centre gives -90, which becomes 270.
        double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        if (angle < 0) {
            angle += 360;
        }
        int value = (int) Math.round(angle / 360 * max);
        // The bounds use integer division; with max 100 they are 75 and 25. At progress 90, a
        // finger moving past the top to 5 degrees gives a value of 1, which becomes 100.
        if (dragging && progress > max * 3 / 4 && value < max / 4) {
            value = max;
        } else if (dragging && progress < max / 4 && value > max * 3 / 4) {
            value = 0;
        }
        setProgress(value, true);
    }
}
