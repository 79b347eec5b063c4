/*
 * Swaps width and height at each step so that the SeekBar machinery works on a bar lying on its
 * side. onMeasure measures with the specs swapped and swaps the result back, onSizeChanged passes
 * the size on swapped, and onDraw rotates the canvas by the rotation angle. Touches are handled
 * here rather than by the SeekBar: the y of each event becomes a progress value along the bar, and
 * the tracking flag makes the wrapped listener see those changes as coming from the user. The
 * progress parts are kept separately so that each setter can rebuild the layer drawable from all
 * three.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.gardenix.xiake.pro.R;

import java.util.ArrayList;

/**
 * An upright SeekBar. It is measured and drawn as a SeekBar lying down and turned by the rotation
 * angle: 270 (the default) has its start at the bottom, 90 at the top. Its width is the bar's
 * thickness, so setMinWidth and setMaxWidth set the thickness. A plain progress drawable, the
 * secondary progress drawable and the background are stacked into the usual progress layers.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Only 90 is checked; any other value draws and tracks like 270.
     */
    private int rotationAngle = 270;
    /**
     * True from a touch down until its up or cancel; progress changes made during that span are
     * reported as coming from the user.
     */
    private boolean tracking = false;
    /**
     * The caller's own listener, kept so onTouchEvent can call the start and stop tracking
     * callbacks itself.
     */
    private OnSeekBarChangeListener listener;
    private Drawable progressPart;
    private Drawable secondaryPart;
    private Drawable backgroundPart;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalSeekBar);
        // Read from the seekBarRotation attribute, defaulting to 270.
        rotationAngle = a.getInt(R.styleable.VerticalSeekBar_seekBarRotation, 270);
        a.recycle();
    }

    public void setRotationAngle(int angle) {
        rotationAngle = angle;
        invalidate();
    }

    /**
     * Progress changes made by dragging reach the listener with fromUser true.
     */
    @Override
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener l) {
        listener = l;
        // The listener is wrapped rather than passed on, so fromUser can be widened by tracking;
        // passing null clears both.
        super.setOnSeekBarChangeListener(l == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                l.onProgressChanged(seekBar, progress, fromUser || tracking);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                l.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                l.onStopTrackingTouch(seekBar);
            }
        });
    }

    @Override
    public void setProgressDrawable(Drawable d) {
        // A layer drawable, or null, is used as given; any other drawable becomes the progress
        // layer in a stack built with the other parts.
        if (d == null || d instanceof LayerDrawable) {
            super.setProgressDrawable(d);
        } else {
            progressPart = d;
            buildLayers();
        }
    }

    public void setSecondaryProgressDrawable(Drawable d) {
        secondaryPart = d;
        buildLayers();
    }

    public void setProgressBackground(Drawable d) {
        backgroundPart = d;
        buildLayers();
    }

    private void buildLayers() {
        ArrayList<Drawable> layers = new ArrayList<Drawable>();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // Layers go bottom to top as background, secondary progress, progress, each present only
        // if set. Ids are assigned by index, so they follow whichever layers exist: with no
        // background, the secondary layer is index 0.
        if (backgroundPart != null) {
            layers.add(backgroundPart);
            ids.add(android.R.id.background);
        }
        if (secondaryPart != null) {
            // The clip grows from the left of the lying-down bar, which the rotation turns into
            // the bar's start.
            layers.add(new ClipDrawable(secondaryPart, Gravity.LEFT, ClipDrawable.HORIZONTAL));
            ids.add(android.R.id.secondaryProgress);
        }
        if (progressPart != null) {
            layers.add(new ClipDrawable(progressPart, Gravity.LEFT, ClipDrawable.HORIZONTAL));
            ids.add(android.R.id.progress);
        }
        LayerDrawable layer = new LayerDrawable(layers.toArray(new Drawable[layers.size()]));
        for (int i = 0; i < ids.size(); i++) {
            layer.setId(i, ids.get(i));
        }
        super.setProgressDrawable(layer);
    }

    @Override
    public void setMinWidth(int minWidth) {
        super.setMinHeight(minWidth);
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        super.setMaxHeight(maxWidth);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The SeekBar sees the height spec as its width, so its length is the view's height. For a
        // view 40 wide and 600 tall it measures a 600 by 40 bar, and the swap gives back 40 by
        // 600.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The SeekBar lays out its track and thumb for the lying-down size, h long and w thick.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The SeekBar places its thumb by its own width; the lying-down size puts it right.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // At 90 the canvas turns clockwise and shifts by the width, putting the bar's start at the
        // top; otherwise it turns counterclockwise and shifts by the height, putting the start at
        // the bottom.
        if (rotationAngle == 90) {
            canvas.rotate(90);
            canvas.translate(0, -getWidth());
        } else {
            canvas.rotate(-90);
            canvas.translate(-getHeight(), 0);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar does not take the touch, so nothing is tracked.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // tracking is set before the first trackTouch so the first change already counts
                // as from the user; the parent is asked not to intercept, so a scrolling parent
                // cannot take the drag.
                tracking = true;
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTouch(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last position is applied before tracking ends, so it is reported as from the
                // user too.
                trackTouch(event.getY());
                tracking = false;
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        // Other actions, such as extra pointers, go to the SeekBar.
        return super.onTouchEvent(event);
    }

    /**
     * The left and right paddings lie along the bar, as in the lying-down SeekBar.
     */
    private void trackTouch(float y) {
        // The bar's length is the height less the paddings along it; a zero or negative length
        // leaves progress unchanged.
        int length = getHeight() - getPaddingLeft() - getPaddingRight();
        if (length <= 0) {
            return;
        }
        // At 270 the distance is measured up from the bottom: with height 600, no padding, max 100
        // and y 150, along is 450 and the value is 75; at 90 the same y gives 25.
        float along = rotationAngle == 90 ? y - getPaddingLeft() : getHeight() - y - getPaddingLeft();
        int value = Math.round(along * getMax() / length);
        // Clamped to 0..max, so a touch beyond either end pins the bar at that end.
        setProgress(Math.max(0, Math.min(getMax(), value)));
    }
}
