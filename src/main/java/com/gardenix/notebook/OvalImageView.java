/*
 * Draws as an ImageView clipped to a rounded rectangle covering its full bounds, with a separate
 * radius per corner.
 */
package com.gardenix.notebook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OvalImageView extends ImageView{
	
	
	/**
	 * Pairs of x and y radii for top-left, top-right, bottom-right and bottom-left, so by default
	 * only the top corners are rounded, by 10 pixels.
	 */
	private float[] radii = new float[] {10, 10, 10, 10, 0, 0, 0, 0};
	public OvalImageView(Context context) {
		super(context);
	}
	
	public OvalImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public OvalImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Path clippingPath = new Path();
		int width = getWidth();
		int height = getHeight();

		clippingPath.addRoundRect(new RectF(0f, 0f, width, height), radii, Path.Direction.CW);
		canvas.clipPath(clippingPath);
		
		super.onDraw(canvas);
	}
	
	/**
	 * Gives all eight values one radius; it applies from the next onDraw.
	 */
	public void setRadius(int radius) {
		
		for (int i = 0; i < 8; i++) {
			radii[i] = radius;
		}
	}
	
	/**
	 * Keeps the given array itself, which needs 8 values.
	 */
	public void setRids(float[] rids) {
		this.radii = rids;
	}
}
