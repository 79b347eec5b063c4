package com.gardenix.common.gifview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.gardenix.utils.Utils;

/**
 * A simple view that plays the frames of a GifResource.
 */
public class GifView extends View {
	/**
	 * Written on the FrameLoop thread and read in onDraw on the UI thread.
	 */
	private Bitmap frameBitmap = null;   //The bitmap of the frame to display
	private boolean active     = true;   //Whether the decoding loop should keep running
	private boolean paused     = false;  //Whether the decoding loop is paused
	private GifResource resource = null; //The gif resource
	private boolean decoding = false;    //The decoding state
	private Rect bounds = new Rect();    //The bounds to draw the frame into
	private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); 
	private int frameIndex = 0;          //The current frame index
	private int gifWidth = -1;           //The image width as specified in the GIF file
	private int gifHeight = -1;          //The image height as specified in the GIF file
	private FrameLoop frameLoop = null;  //The frame loop runnable
	
	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		
	}
	
	/*
	 * Advance to the next frame
	 */
	private GifDecoderFrame nextFrame() {
		GifDecoderFrame frame = null;
		
		if (resource != null) {
			// clear() empties this list from another thread. Locking on the same list keeps the
			// size check and get() consistent.
			synchronized (resource.frames) {
				if (resource.frames.size() > 0) {
					// The index is advanced before the read, so with 3 frames and a start at 0 the
					// order is 1, 2, 0, 1... The modulo uses the current size, so the index stays
					// valid if the list length changes.
					frameIndex = (frameIndex+1) % resource.frames.size();
					frame = resource.frames.get(frameIndex);
				}
			}
		}
		
		return frame;
	}
	
	/*
	 * Start the frame loop on a new thread
	 */
	private void startDecoding() {
		// Only one loop thread is started until stopDecoding() or the end of the loop resets the
		// flag.
		if (!decoding) {
			decoding = true;
			
			if (frameLoop == null) {
				frameLoop = new FrameLoop();
			}
			
			new Thread(frameLoop).start();
		}
	}
	
	/*
	 * Stop the frame loop
	 */
	private void stopDecoding() {
		if (frameLoop != null) {
			// cancel() only sets a flag, so the old thread exits after its current sleep. Dropping
			// the reference means the next start builds a fresh FrameLoop instead of reusing a
			// cancelled one.
			frameLoop.cancel();
			frameLoop = null;
		}
		
		decoding = false;
	}
	
	/**
	 * Clears the decoded frames and ends the frame loop; the animation
	 * will not be restarted when the view is displayed again.
	 */
	public void clear() {
		if (resource != null) {
			synchronized (resource.frames) {
				resource.frames.clear();
			}
		}
		
		// With active false, every loop exits at its next check, and attach or visibility changes
		// no longer start one.
		active = false;
	}
	
	/* 
	 * Override
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		if (active && !paused && resource != null) 
			startDecoding();
		
		super.onAttachedToWindow();
	}
	
	/* 
	 * Override
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		stopDecoding();
		
		super.onDetachedFromWindow();
	}
	
	/*
	 * Override
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (frameBitmap != null) {
			int width = getWidth();
			int height = getHeight();
			bounds.set(0,0,width,height);

			canvas.setDrawFilter(drawFilter);

			// A null source rect draws the whole frame, stretched to fill the view without keeping
			// its aspect ratio.
			canvas.drawBitmap(frameBitmap, null, bounds, null);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		
		if (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT &&
				gifWidth > 0 && gifHeight > 0) {
			
			int layoutWidth = Utils.getRealPixel2(gifWidth);
			int layoutHeight = Utils.getRealPixel2(gifHeight);
			
			int measuredWidth = Math.max(layoutWidth, getSuggestedMinimumWidth());
			int measureHeight = Math.max(layoutHeight, getSuggestedMinimumHeight());
			
			measuredWidth = resolveSize(measuredWidth, widthMeasureSpec);
			measureHeight = resolveSize(measureHeight, heightMeasureSpec);
			
			setMeasuredDimension(measuredWidth, measureHeight);
			
		} else if (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT &&
				gifWidth > 0 && gifHeight > 0) {
			
			int layoutHeight = resolveSize(lp.height, heightMeasureSpec);
			
			// The width follows the GIF ratio, e.g. a 200x100 GIF with a resolved height of 300
			// gives 600.
			int layoutWidth = gifWidth * layoutHeight / gifHeight;
			
			int measuredWidth = Math.max(layoutWidth, getSuggestedMinimumWidth());
			int measureHeight = Math.max(layoutHeight, getSuggestedMinimumHeight());
			
			measuredWidth = resolveSize(measuredWidth, widthMeasureSpec);
			measureHeight = resolveSize(measureHeight, heightMeasureSpec);
			
			setMeasuredDimension(measuredWidth, measureHeight);
			
		} else if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT &&
				gifWidth > 0 && gifHeight > 0) {
			
			int layoutWidth = resolveSize(lp.width, widthMeasureSpec);

			// The height follows the GIF ratio, e.g. a 200x100 GIF with a resolved width of 300
			// gives 150.
			int layoutHeight = gifHeight * layoutWidth / gifWidth;
			
			int measuredWidth = Math.max(layoutWidth, getSuggestedMinimumWidth());
			int measureHeight = Math.max(layoutHeight, getSuggestedMinimumHeight());
			
			measuredWidth = resolveSize(measuredWidth, widthMeasureSpec);
			measureHeight = resolveSize(measureHeight, heightMeasureSpec);
			
			setMeasuredDimension(measuredWidth, measureHeight);
					
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/*
	 * Override
	 * @see android.view.View#onVisibilityChanged(android.view.View, int)
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Any non-visible state stops the loop. It restarts only if the view is still active, not
		// paused and has a resource.
		if (visibility != View.VISIBLE) 
			stopDecoding();
		else if (active && !paused && resource != null)
			startDecoding();
		
		super.onVisibilityChanged(changedView, visibility);
	}
	
	/**
	 * Resumes the GIF animation
	 */
	public void play() {
		paused = false;
		startDecoding();
	}
	
	/*
	 * Set the GIF resource
	 * @param resource the GifResource
	 */
	public void setGifResource(GifResource resource) {
		this.resource = resource;
		
		if (resource == null || resource.width <= 0 || resource.height <= 0) {
			frameBitmap = null;
			invalidate();
			stopDecoding();
		} else {
			// onMeasure depends on gifWidth and gifHeight, so a new layout is requested only when
			// they change.
			if (gifWidth != resource.width || gifHeight != resource.height) {
				gifWidth = resource.width;
				gifHeight = resource.height;
				requestLayout();
			}
			
			if (!paused) 
				startDecoding();
		}
	}

	/**
	 * Sets this GIF.
	 * @param path the GIF file path.
	 * Use #setImageResource(int resourceId) for a resource.
	 */
	public void setImageFile(String path) {
		// Clears the previous GIF first, so nothing is shown until the first frame of the new one
		// arrives.
		setGifResource(null);
		new GifLoader().loadGif(path, 2, new GifLoader.GifLoaderListener() {
			
			@Override
			public void onFirstFrame(GifResource resource) {
				setGifResource(resource);
			}
			
			@Override
			public void onFinish(GifResource resource) {
				
			}
		});
		
	}
	
	public void setImageResource(int resId) {
		setGifResource(null);
		new GifLoader().loadGif(getResources(), resId, 2, new GifLoader.GifLoaderListener() {
			
			@Override
			public void onFirstFrame(GifResource resource) {
				setGifResource(resource);
			}
			
			@Override
			public void onFinish(GifResource resource) {
				
			}
		});
	}
	
	/**
	 * Stops the GIF animation
	 */
	public void stop() {
		paused = true;
		stopDecoding();
	}
	
	/*
	 * The decoding loop Runnable implementation
	 */
	private class FrameLoop implements Runnable {
		private boolean cancelled = false;

		/**
		 * Flags the loop to be cancelled so it can be stopped gracefully
		 */
		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			while (active && !cancelled) {
				if (!paused) {
					GifDecoderFrame frame = nextFrame();
					
					if (frame == null)
						continue;
	
					// postInvalidate is used because this runs off the UI thread.
					frameBitmap = frame.getImage();
					
					if (frameBitmap == null)
						continue;
					
					long delay = (long)frame.delay;
	
					postInvalidate();
					
					try {
						// frame.delay is used as milliseconds, the unit Thread.sleep takes.
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						break;
					}
				} else {
					try {
						// While paused, the loop polls every 10 ms instead of exiting.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			
			// Lets a later startDecoding() start a new thread.
			if (frameLoop == this)
				decoding = false;
		}
	}
}
