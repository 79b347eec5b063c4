/*
 * Draws as an ImageView into an offscreen bitmap, erases the area outside a rounded arc at each
 * enabled corner, then copies the result to the real canvas. Each corner is cut by its own path
 * and switched on by its own flag, with all four on by default. One shared radius is set through
 * setRadius.
 */
package com.gardenix.notebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.gardenix.utils.Utils;

public class RoundAngleImageView extends ImageView {
	/**
	 * Corner radii along x and y, 5 scaled pixels by default; setRadius sets both.
	 */
	private int radiusX = Utils.getRealPixel2(5);
	private int radiusY = Utils.getRealPixel2(5);
	private Paint cornerPaint;
	private Paint bitmapPaint;
	private boolean roundTopLeft = true;
	private boolean roundTopRight = true;
	private boolean roundBottomLeft = true;
	private boolean roundBottomRight = true;
	
	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context, attrs);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context, attrs);
	}

	public RoundAngleImageView(Context context) {
		super(context);
		initPaints(context, null);
	}
	
	private void initPaints(Context context, AttributeSet attrs) {
		cornerPaint = new Paint();
		cornerPaint.setColor(0xffffffff); 
		cornerPaint.setAntiAlias(true); 
		// DST_OUT with an opaque colour clears the destination wherever a corner path is filled,
		// leaving those pixels transparent.
		cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		
		bitmapPaint = new Paint();
		// A null transfer mode composites the offscreen bitmap with normal source-over blending.
		bitmapPaint.setXfermode(null);
	}
	
	private void drawTopLeftCorner(Canvas canvas) {
		// 左上角的矩形框 
		Path path = new Path();
	    // The path runs down from the left edge at radiusY to the corner, along the top edge to
	    // radiusX, then along the arc of the ellipse in the 2*radiusX by 2*radiusY box, from the
	    // top (-90 degrees) counterclockwise to the left (180 degrees), enclosing the sliver
	    // outside the rounded corner.
	    path.moveTo(0, radiusY); 
	    path.lineTo(0, 0); 
	    path.lineTo(radiusX, 0); 
	    RectF rect = new RectF(0, 0, radiusX * 2, radiusY * 2);
	    // 绘制内外弧线结合的镂空区域
	    path.arcTo(rect, -90, -90); 
	    path.close(); 
	    //清除掉圆弧以外的区域 
	    canvas.drawPath(path, cornerPaint);
	}
	private void drawBottomLeftCorner(Canvas canvas) {
		// 左下角的矩形框 
		Path path = new Path();
	    path.moveTo(0, getHeight() - radiusY); 
	    path.lineTo(0, getHeight()); 
	    path.lineTo(radiusX, getHeight()); 
	    RectF rect = new RectF(0, getHeight() - radiusY * 2, 0 + radiusX * 2, getHeight());
	    // The arc starts at the bottom (90 degrees) and sweeps clockwise to the left side, meeting
	    // the starting point on the left edge.
	    path.arcTo(rect, 90, 90); 
	    path.close(); 
	    canvas.drawPath(path, cornerPaint);
	}
	private void drawBottomRightCorner(Canvas canvas) {
		// 右下角的矩形框 
		Path path = new Path();
	    path.moveTo(getWidth() - radiusX, getHeight()); 
	    path.lineTo(getWidth(), getHeight()); 
	    path.lineTo(getWidth(), getHeight() - radiusY); 
	    RectF rect = new RectF(getWidth() - radiusX * 2, getHeight() - radiusY * 2, getWidth(), getHeight());
	    // From the right side (0 degrees) the arc sweeps clockwise to the bottom, ending at the
	    // first point of the path.
	    path.arcTo(rect, 0, 90); 
	    path.close(); 
	    canvas.drawPath(path, cornerPaint);
	}
	private void drawTopRightCorner(Canvas canvas) {
		// 右上角的矩形框 
		Path path = new Path();
	    path.moveTo(getWidth(), radiusY); 
	    path.lineTo(getWidth(), 0); 
	    path.lineTo(getWidth() - radiusX, 0); 
	    RectF rect = new RectF(getWidth() - radiusX * 2, 0, getWidth(), 0 + radiusY * 2);
	    // From the top (-90 degrees) the arc sweeps clockwise to the right side, back to the
	    // path's start on the right edge.
	    path.arcTo(rect, -90, 90); 
	    path.close(); 
	    canvas.drawPath(path, cornerPaint);
	}

	@Override
	public void draw(Canvas canvas) {
		// Drawn into an offscreen ARGB bitmap so the DST_OUT corner paint can erase pixels to
		// transparent. A width or height of 0 makes createBitmap throw, so an empty view draws
		// nothing.
		if (getWidth() <= 0 || getHeight() <= 0)
			return;
		Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		super.draw(c);
		// Corners are cut only after the view has drawn, so the erase removes pixels already
		// drawn; the order among corners does not matter.
		if (roundTopLeft)
			drawTopLeftCorner(c);
		if (roundBottomLeft)
			drawBottomLeftCorner(c);
		if (roundTopRight)
			drawTopRightCorner(c);
		if (roundBottomRight)
			drawBottomRightCorner(c);
		canvas.drawBitmap(b, 0f, 0f, bitmapPaint);
		// A new offscreen bitmap is created on every draw, so each one is recycled once it has
		// been copied.
		b.recycle();
	}

	public void setRadius(int radius) {
		this.radiusY = this.radiusX = radius;
	}
	
	public void setRoundCorner(boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
		roundTopLeft = topLeft;
		roundTopRight = topRight;
		roundBottomLeft = bottomLeft;
		roundBottomRight = bottomRight;
	}

	public void setRoundCornet(boolean isRound) {
		// Switches all four corners on or off together.
		roundTopLeft = roundTopRight = roundBottomLeft = roundBottomRight = isRound;
		
	}

}
