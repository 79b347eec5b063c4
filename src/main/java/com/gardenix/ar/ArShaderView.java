package com.gardenix.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * The AR scan overlay: shades the camera picture outside the scan window (the centred square the
 * engine compares with its targets, {@link ArNativeMethod#WINDOW_PERCENT} of the shorter side) and
 * sweeps a line down the window while it is shown.
 */
public class ArShaderView extends View
{
	private static final long SWEEP_MS = 2000;
	private final Paint paint = new Paint();

	public ArShaderView(Context context)
	{
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int w = getWidth();
		int h = getHeight();
		int side = Math.min(w, h) * ArNativeMethod.WINDOW_PERCENT / 100;
		int left = (w - side) / 2;
		int top = (h - side) / 2;

		paint.setColor(0x60000000);
		canvas.drawRect(0, 0, w, top, paint);
		canvas.drawRect(0, top, left, top + side, paint);
		canvas.drawRect(left + side, top, w, top + side, paint);
		canvas.drawRect(0, top + side, w, h, paint);

		paint.setColor(0xfffead20);
		int corner = side / 8;
		int stroke = Math.max(2, side / 80);
		canvas.drawRect(left, top, left + corner, top + stroke, paint);
		canvas.drawRect(left, top, left + stroke, top + corner, paint);
		canvas.drawRect(left + side - corner, top, left + side, top + stroke, paint);
		canvas.drawRect(left + side - stroke, top, left + side, top + corner, paint);
		canvas.drawRect(left, top + side - stroke, left + corner, top + side, paint);
		canvas.drawRect(left, top + side - corner, left + stroke, top + side, paint);
		canvas.drawRect(left + side - corner, top + side - stroke, left + side, top + side, paint);
		canvas.drawRect(left + side - stroke, top + side - corner, left + side, top + side, paint);

		int lineY = top + (int)(SystemClock.uptimeMillis() % SWEEP_MS * side / SWEEP_MS);
		canvas.drawRect(left, lineY, left + side, lineY + stroke, paint);
		// the next sweep step is drawn only while the view is on screen
		if(isShown())
			postInvalidateDelayed(30);
	}
}
