/*
 * Draws a seek bar on a canvas and turns touch x positions into progress values. The track runs
 * from the left padding plus half the thumb width to the right edge less the padding and half the
 * thumb width, so the thumb's centre stays inside the view at both ends. onDraw and trackTouch
 * compute the same bounds, so a touch lands where the thumb is drawn. Every progress change goes
 * through the private setProgress, which clamps to 0..max and calls the listener only when the
 * value really changes.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.gardenix.utils.Utils;

/**
 * A horizontal seek bar drawn from the given drawables: the background over the whole track, the
 * progress drawable up to the progress and the thumb (if any) at the progress. Dragging along it
 * sets the progress and tells the listener, with fromUser true.
 */
public class HorizontalSeekBar extends View {
    public interface OnSeekBarChangeListener {
        void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(HorizontalSeekBar seekBar);

        void onStopTrackingTouch(HorizontalSeekBar seekBar);
    }

    private int max = 100;
    private int progress = 0;
    private Drawable thumb;
    /**
     * -1 means the thumb drawable's intrinsic size is used.
     */
    private int thumbWidth = -1;
    private int thumbHeight = -1;
    private Drawable progressDrawable;
    // Kept for the bar's look; nothing sets a secondary progress on this bar, so it is not drawn.
    private Drawable secondaryProgressDrawable;
    private Drawable progressBackground;
    private int trackHeight = Utils.getRealPixel2(6);
    private OnSeekBarChangeListener listener;

    public HorizontalSeekBar(Context context) {
        super(context);
    }

    /**
     * trackHeight is the thickness of the drawn track, in pixels.
     */
    public HorizontalSeekBar(Context context, int trackHeight) {
        super(context);
        this.trackHeight = trackHeight;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    /**
     * Lowering max clamps the current progress without calling the listener.
     */
    public void setMax(int max) {
        this.max = max;
        if (progress > max) {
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

    /**
     * Example: with max 100, a value of 130 becomes 100; if progress was already 100, nothing is
     * redrawn or reported.
     */
    private void setProgress(int value, boolean fromUser) {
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

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        invalidate();
    }

    public void setThumbSize(int width, int height) {
        thumbWidth = width;
        thumbHeight = height;
        invalidate();
    }

    public void setProgressDrawable(Drawable drawable) {
        progressDrawable = drawable;
        invalidate();
    }

    public void setSecondaryProgressDrawable(Drawable drawable) {
        secondaryProgressDrawable = drawable;
    }

    public void setProgressBackground(Drawable drawable) {
        progressBackground = drawable;
        invalidate();
    }

    private int thumbWidth() {
        if (thumb == null) {
            return 0;
        }
        // Without a thumb the track runs right to the padding edges.
        return thumbWidth >= 0 ? thumbWidth : thumb.getIntrinsicWidth();
    }

    /**
     * Only called from onDraw after thumb has been checked for null.
     */
    private int thumbHeight() {
        return thumbHeight >= 0 ? thumbHeight : thumb.getIntrinsicHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Math.max guards against getIntrinsicWidth returning -1 for a drawable with no intrinsic
        // size.
        int tw = Math.max(0, thumbWidth());
        int left = getPaddingLeft() + tw / 2;
        int right = getWidth() - getPaddingRight() - tw / 2;
        int centerY = getHeight() / 2;
        // The track is never thicker than the view and is centred vertically.
        int track = Math.min(trackHeight, getHeight());
        int top = centerY - track / 2;
        int bottom = top + track;
        // The long product keeps wide bars with a large max from overflowing int. Example: left
        // 10, right 210, progress 25, max 100 gives x = 10 + 200*25/100 = 60. With max 0, x stays
        // at left.
        int x = max > 0 ? left + (int) ((right - left) * (long) progress / max) : left;

        if (progressBackground != null) {
            progressBackground.setBounds(left, top, right, bottom);
            progressBackground.draw(canvas);
        }
        // Skipped at zero progress, when the fill would have no width.
        if (progressDrawable != null && x > left) {
            progressDrawable.setBounds(left, top, x, bottom);
            progressDrawable.draw(canvas);
        }
        if (thumb != null) {
            int th = thumbHeight();
            thumb.setBounds(x - tw / 2, centerY - th / 2, x - tw / 2 + tw, centerY - th / 2 + th);
            thumb.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTouch(event.getX());
                // Returning true for the down event keeps the later move and up events coming to
                // this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackTouch(event.getX());
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void trackTouch(float x) {
        int tw = Math.max(0, thumbWidth());
        int left = getPaddingLeft() + tw / 2;
        int right = getWidth() - getPaddingRight() - tw / 2;
        if (right <= left) {
            return;
        }
        // Example: left 10, right 210, max 100 and a touch at 60 give round(50*100/200) = 25.
        // Touches past either end give values outside 0..max, which setProgress clamps; the early
        // return above avoids dividing by zero when the view is too narrow to have a track.
        setProgress(Math.round((x - left) * max / (float) (right - left)), true);
    }
}
