/*
 * Draws a scanning viewfinder: a dimmed overlay outside a frame rectangle, a thin light border,
 * four corner bitmaps and a moving sweep bitmap inside the frame. A background thread moves
 * scanLineY a step at a time every 30 ms and asks for a redraw of the frame area only. onDraw
 * reads scanLineY to pick which slice of the sweep bitmap to show. Nothing animates until
 * setFrameRect supplies a frame. Attaching to a window starts the thread and detaching stops it.
 */
package com.gardenix.common.qrcodescan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class ScanView extends View {
	private Bitmap scanLineBitmap;
	private Rect frameRect;
	private int scanLineY;
	private Rect dstRect = new Rect();
	private Rect srcRect = new Rect();
	private Bitmap borderLeftTop;
	private Bitmap borderLeftBottom;
	private Bitmap borderRightTop;
	private Bitmap borderRightBottom;
	private int speed = 5000;
	private Thread scanThread;
	private boolean running = false;
	private Paint paint = new Paint();
	
	/**
	 * Animation loop. y runs from -h up to 0 and then wraps back to -h, so scanLineY sweeps from
	 * frame.top - h to frame.top and restarts. For example, with h = 300 and a step of 10 it takes
	 * 30 ticks, about 900 ms of sleeps, per pass.
	 */
	private Runnable scanRunnable = new Runnable() {
		
		@Override
		public void run() {
			// The sweep bitmap is built lazily on this thread if onDraw has not built it yet.
			if (scanLineBitmap == null) {
				scanLineBitmap = createScanLineBitmap();
			}
			int h = frameRect.height();
			float speed = Utils.getRealPixel2(10);
			float y = -h;
			while (running) {
				y = y + speed;
				// Clamping to 0 makes every pass end exactly at frame.top, even when h is not a
				// multiple of the step.
				if (y > 0) {
					y = 0;
				}
				scanLineY = (int) (frameRect.top + y);
				if (y == 0) {
					y = -h;
				}
				postInvalidate(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);
				 
				try {
					 Thread.sleep(30);
				 } catch (InterruptedException e) {
					 // Only the thread that is still the current scanThread clears running. A
					 // stale thread interrupted by a restart just exits, and the newer thread
					 // keeps going.
					 if (scanThread == Thread.currentThread()) {
						 running = false;
					 }
					 break;
				 }
			}
		}
	};

	public ScanView(Context context) {
		super(context);
		loadBorderBitmaps(context);
	}
	
	/**
	 * Builds a frame-sized bitmap: a gradient band along the bottom edge, plus a grid of lines
	 * spaced getRealPixel2(9) apart whose shader fades from transparent at the top to opaque at
	 * the bottom. It returns null for an empty frame, and both callers then simply skip drawing
	 * the sweep.
	 */
	private Bitmap createScanLineBitmap() {
		int w = frameRect.width();
		int h = frameRect.height();
		if (w == 0 || h == 0) {
			return null;
		}
		int space = Utils.getRealPixel2(9);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(0xfffead20);
		Canvas c = new Canvas(bitmap);
		LinearGradient shader = new LinearGradient(0, h - Utils.getRealPixel2(30), 1, h, 0x00fead20, 0xfffead20, Shader.TileMode.MIRROR);
		paint.setShader(shader);
		c.drawRect(0, h - Utils.getRealPixel2(30), w, h, paint);
		shader = new LinearGradient(0, 0, 1, h, 0x00fead20, 0xfffead20, Shader.TileMode.MIRROR);
		paint.setShader(shader);
		for (int x = 0; x < w; x += space) {
			c.drawLine(x, 0, x, h, paint);
		}
		for (int y = 0; y < h; y += space) {
			c.drawLine(0, y, w, y, paint);
		}
		return bitmap;
	}
	
	/**
	 * Decoded once in the constructor. onDraw uses each bitmap's width and height to pin it inside
	 * its own corner of the frame.
	 */
	private void loadBorderBitmaps(Context context) {
		borderLeftTop = BitmapFactory.decodeResource(getResources(), R.drawable.scan_border_left_1);
		borderLeftBottom = BitmapFactory.decodeResource(getResources(), R.drawable.scan_border_left_2);
		borderRightTop = BitmapFactory.decodeResource(getResources(), R.drawable.scan_border_right_1);
		borderRightBottom = BitmapFactory.decodeResource(getResources(), R.drawable.scan_border_right_2);
	}
	
	/**
	 * Does nothing while a thread is already running or before a frame has been set.
	 */
	public void startScan() {
		if (!running && frameRect != null) {
			// Assigned before running is set, so a stopped thread's catch never sees itself as current.
			scanThread = new Thread(scanRunnable);
			running = true;
			scanThread.start();
		}
	}
	
	/**
	 * Clearing running ends the loop at its next check. The interrupt cuts the 30 ms sleep short.
	 */
	public void stopScan() {
		running = false;
		if (scanThread != null) {
			scanThread.interrupt();
		}
	}
	
	public void clear() {
		stopScan();
	}
	
	public Rect getFrameRect() {
		return frameRect;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startScan();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopScan();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (frameRect == null) {
			super.onDraw(canvas);
			return;
		}
		int w = getWidth();
		int h = getHeight();
		if (scanLineBitmap == null) {
			scanLineBitmap = createScanLineBitmap();
		}
		paint.setColor(0x60000000);
		canvas.drawRect(0, 0, w, frameRect.top, paint);
		canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom + 1, paint);
		canvas.drawRect(frameRect.right + 1, frameRect.top, w, frameRect.bottom + 1, paint);
		canvas.drawRect(0, frameRect.bottom + 1, w, h, paint);
		
		paint.setColor(0x88ffffff);
		canvas.drawRect(frameRect.left, frameRect.top, frameRect.right + 1, frameRect.top + 2, paint);
		canvas.drawRect(frameRect.left, frameRect.top + 2, frameRect.left + 2, frameRect.bottom - 1, paint);
		canvas.drawRect(frameRect.right - 1, frameRect.top, frameRect.right + 1, frameRect.bottom - 1, paint);
		canvas.drawRect(frameRect.left, frameRect.bottom - 1, frameRect.right + 1, frameRect.bottom + 1, paint);
		
		canvas.drawBitmap(borderLeftTop, frameRect.left, frameRect.top, paint);
		canvas.drawBitmap(borderLeftBottom, frameRect.left, frameRect.bottom - borderLeftBottom.getHeight() + 1, paint);
		canvas.drawBitmap(borderRightTop, frameRect.right - borderRightTop.getWidth() + 1, frameRect.top, paint);
		canvas.drawBitmap(borderRightBottom, frameRect.right - borderRightBottom.getWidth() + 1, frameRect.bottom - borderRightBottom.getHeight() + 1, paint);
		
		// The sweep bitmap is drawn so that its bottom edge lands at scanLineY + height. Example:
		// with top = 100, height = 300 and scanLineY = 40, dst spans 100..340 and src spans rows
		// 60..300. Only the lower part of the bitmap shows, with its bright band leading at y =
		// 340.
		if (scanLineBitmap != null) {
			dstRect.set(frameRect.left, frameRect.top, frameRect.right, scanLineY + frameRect.height());
			srcRect.set(0, frameRect.top - scanLineY, scanLineBitmap.getWidth(), scanLineBitmap.getHeight());
			canvas.drawBitmap(scanLineBitmap, srcRect, dstRect, paint);
		}
	}
	
	/**
	 * Dropping the cached bitmap forces a rebuild at the new size. Restarting the thread makes the
	 * loop pick up the new height.
	 */
	public void setFrameRect(Rect rect) {
		frameRect = rect;
		scanLineBitmap = null;
		scanLineY = rect.top;
		stopScan();
		startScan();
	}
	
	public void setSpeed(int speed) {
		this.speed = speed;
	}
}
