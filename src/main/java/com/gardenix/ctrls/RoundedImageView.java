/*
 * Rounds the image by clipping the canvas to an oval or rounded-rect path that spans the whole
 * view, then strokes an optional border just inside the edge. onDraw clips only the image content.
 * When mutateBackground is set, draw clips everything the view paints, background included. Both
 * rebuild the path from the current size on every draw. Settings come from XML attributes or from
 * the setters, and each setter invalidates the view so the change is redrawn.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.gardenix.xiake.pro.R;

/**
 * An image view with round corners, or an oval (e.g. round avatars), and an optional border. With
 * mutateBackground the background is rounded too; otherwise only the image is.
 */
public class RoundedImageView extends ImageView {
    /**
     * The index read from android:scaleType picks its entry from this array, so the order must
     * follow the values of that attribute.
     */
    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX, ScaleType.FIT_XY, ScaleType.FIT_START, ScaleType.FIT_CENTER,
            ScaleType.FIT_END, ScaleType.CENTER, ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE
    };

    private float cornerRadius = 0;
    private float borderWidth = 0;
    private boolean oval = false;
    private boolean mutateBackground = false;
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path clipPath = new Path();
    private RectF rect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xff000000);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        // The -1 default leaves the scale type that ImageView itself already applied.
        int index = a.getInt(R.styleable.RoundedImageView_android_scaleType, -1);
        if (index >= 0 && index < SCALE_TYPES.length) {
            setScaleType(SCALE_TYPES[index]);
        }
        cornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius, 0);
        borderWidth = a.getDimension(R.styleable.RoundedImageView_border_width, 0);
        // Defaults to black, the same colour the code-only constructor uses.
        borderPaint.setColor(a.getColor(R.styleable.RoundedImageView_border_color, 0xff000000));
        mutateBackground = a.getBoolean(R.styleable.RoundedImageView_mutate_background, false);
        oval = a.getBoolean(R.styleable.RoundedImageView_oval, false);
        a.recycle();
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    public void setMutateBackground(boolean mutate) {
        mutateBackground = mutate;
        invalidate();
    }

    /**
     * A path and a clip are needed only when the view is oval or has a positive radius. Otherwise
     * drawing falls straight through to ImageView.
     */
    private boolean isShaped() {
        return oval || cornerRadius > 0;
    }

    private void buildClipPath() {
        // The path covers the full view and ignores padding.
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        if (oval) {
            clipPath.addOval(rect, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // draw paints the background and then calls onDraw, so clipping here also rounds the
        // background. onDraw applies its own clip inside this one.
        if (mutateBackground && isShaped()) {
            buildClipPath();
            // save and restoreToCount keep the clip from affecting later drawing, including the
            // border.
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isShaped()) {
            buildClipPath();
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.onDraw(canvas);
        }
        // The border is drawn after the clip is restored, so it is not cut off.
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so the rect is inset by half the width to keep the
            // whole border inside the view. Example: width 4 in a 100x100 view gives a rect from 2
            // to 98.
            float half = borderWidth / 2;
            rect.set(half, half, getWidth() - half, getHeight() - half);
            if (oval) {
                canvas.drawOval(rect, borderPaint);
            } else {
                // The radius is reduced by half the width so the outer edge of the stroke follows
                // the clip's corner. Example: radius 10 and border 4 give 8. The result is clamped
                // at 0.
                float r = Math.max(0, cornerRadius - half);
                canvas.drawRoundRect(rect, r, r, borderPaint);
            }
        }
    }
}
