/*
 * Paints a bitmap through a clamped BitmapShader into a rounded rectangle that covers the bounds.
 * The shader's local matrix maps bitmap pixels onto those bounds, and it is rebuilt whenever the
 * bounds or the scale type change. draw only fills the round rect with that paint, so the corners
 * are cut by the shape itself and no canvas clip is involved.
 */
package com.gardenix.ctrls;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Draws a bitmap in its bounds with round corners. FIT_XY stretches the bitmap to the bounds;
 * any other scale type fills them, centred and cropped.
 */
public class RoundedDrawable extends Drawable {
    private Bitmap bitmap;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private BitmapShader shader;
    private Matrix matrix = new Matrix();
    private RectF rect = new RectF();
    private float cornerRadius = 0;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    public RoundedDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // CLAMP repeats the edge pixels over any part of the bounds the scaled bitmap does not
        // reach.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidateSelf();
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        // The matrix is rebuilt here because onBoundsChange only runs when the bounds actually
        // change.
        updateMatrix(getBounds());
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateMatrix(bounds);
    }

    private void updateMatrix(Rect bounds) {
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        matrix.reset();
        // A zero-sized bitmap or empty bounds leaves the identity matrix in place, which avoids
        // dividing by zero.
        if (bw <= 0 || bh <= 0 || bounds.isEmpty()) {
            shader.setLocalMatrix(matrix);
            return;
        }
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            matrix.setScale(bounds.width() / bw, bounds.height() / bh);
            matrix.postTranslate(bounds.left, bounds.top);
        } else {
            // The larger scale makes the bitmap cover the bounds. Example: a 200x100 bitmap in
            // 100x100 bounds gives scales 0.5 and 1.0, so 1.0 wins. x is then shifted by
            // (100-200)/2 = -50, which crops equally from both sides.
            float scale = Math.max(bounds.width() / bw, bounds.height() / bh);
            matrix.setScale(scale, scale);
            matrix.postTranslate(bounds.left + (bounds.width() - bw * scale) / 2, bounds.top + (bounds.height() - bh * scale) / 2);
        }
        shader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        // With cornerRadius 0 this draws a plain rectangle.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the bitmap's own pixel size, not the scaled size.
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as TRANSLUCENT because the cut corners are left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
