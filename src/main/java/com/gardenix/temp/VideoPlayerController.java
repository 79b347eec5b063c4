package com.gardenix.temp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * Controller of VideoPlayerPage. During playback it holds the page to its preview window: past
 * previewEnd playback pauses, the preview counts as ended and the page's OnPreviewFinishListener is
 * told. In preview-setting mode the seek bar gives way to a bar with two sliders that choose the
 * window; each change is stored in the page and reported as onPreviewTimeChange(start, end) in ms.
 */
class VideoPlayerController extends PlayerController {
	private VideoPlayerPage page;
	private boolean previewMode = false;
	private RangeBar rangeBar;
	
	VideoPlayerController(VideoPlayerPage page, Context context) {
		super(context);
		this.page = page;
		rangeBar = new RangeBar(context);
		rangeBar.setVisibility(View.GONE);
		bottomBar.addView(rangeBar, 2, new LinearLayout.LayoutParams(0, Utils.getRealPixel2(80), 1));
	}
	
	@Override
	void onPlayClick() {
		page.playerView.setCacheBitmapVisibility(View.GONE);
		if (page.playerView.isPlaying())
			page.pausePlay();
		else
			page.resumePlay();
	}
	
	@Override
	void onProgress(long position, long duration) {
		if (previewMode) {
			rangeBar.setDuration(duration);
			// the chosen window plays over and over
			if (page.previewEnd > page.previewStart && position > page.previewEnd && page.playerView.isPlaying())
				page.playerView.seekTo(page.previewStart);
		} else if (!page.isPreviewEnded && page.previewEnd != page.previewStart && page.previewEnd > 0
				&& position > page.previewEnd) {
			page.pausePlay();
			page.isPreviewEnded = true;
			if (page.previewFinishListener != null)
				page.previewFinishListener.onPreviewFinish();
		}
	}
	
	@Override
	void onSeek(long position) {
		// outside a preview window the position is held inside it
		if (!previewMode && page.previewEnd != page.previewStart && page.previewEnd > 0
				&& (position < page.previewStart || position > page.previewEnd))
			position = page.previewStart;
		super.onSeek(position);
	}
	
	public void setPreviewMode(boolean previewMode) {
		this.previewMode = previewMode;
		seekBar.setVisibility(previewMode ? View.GONE : View.VISIBLE);
		rangeBar.setVisibility(previewMode ? View.VISIBLE : View.GONE);
	}
	
	private void onRangeChanged(int start, int end, boolean startMoved) {
		page.previewStart = start;
		page.previewEnd = end;
		page.playerView.seekTo(startMoved ? start : Math.max(start, end - 3000));
		if (page.previewTimeChangeListener != null)
			page.previewTimeChangeListener.onPreviewTimeChange(start, end);
	}
	
	/**
	 * Track over the whole duration with a left slider (window start) and a right one (window
	 * end). A touch takes the nearer slider.
	 */
	private class RangeBar extends View {
		private Bitmap leftThumb;
		private Bitmap rightThumb;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private long duration;
		private boolean draggingLeft;
		
		RangeBar(Context context) {
			super(context);
			leftThumb = BitmapFactory.decodeResource(getResources(), R.drawable.videopreviewsetting_sliderleft);
			rightThumb = BitmapFactory.decodeResource(getResources(), R.drawable.videopreviewsetting_slider);
		}
		
		void setDuration(long duration) {
			if (duration > 0 && duration != this.duration) {
				this.duration = duration;
				if (page.previewEnd > duration || page.previewEnd <= page.previewStart) {
					// the window starts as the whole video
					page.previewEnd = (int) duration;
					if (page.previewTimeChangeListener != null)
						page.previewTimeChangeListener.onPreviewTimeChange(page.previewStart, page.previewEnd);
				}
				invalidate();
			}
		}
		
		private int thumbWidth() {
			return leftThumb != null ? leftThumb.getWidth() : Utils.getRealPixel2(30);
		}
		
		private float timeToX(long time) {
			int w = getWidth() - thumbWidth() * 2;
			return duration > 0 ? thumbWidth() + w * Math.min(time, duration) / (float) duration : thumbWidth();
		}
		
		private int xToTime(float x) {
			int w = getWidth() - thumbWidth() * 2;
			if (w <= 0)
				return 0;
			float f = Math.max(0, Math.min(1, (x - thumbWidth()) / w));
			return (int) (f * duration);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			int cy = getHeight() / 2;
			float left = timeToX(page.previewStart);
			float right = timeToX(page.previewEnd);
			paint.setColor(0x66ffffff);
			canvas.drawRect(thumbWidth(), cy - 2, getWidth() - thumbWidth(), cy + 2, paint);
			paint.setColor(0xffff9e20);
			canvas.drawRect(left, cy - 3, right, cy + 3, paint);
			if (leftThumb != null)
				canvas.drawBitmap(leftThumb, left - leftThumb.getWidth(), cy - leftThumb.getHeight() / 2, null);
			if (rightThumb != null)
				canvas.drawBitmap(rightThumb, right, cy - rightThumb.getHeight() / 2, null);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (duration <= 0)
				return false;
			float x = event.getX();
			int time = xToTime(x);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				draggingLeft = Math.abs(x - timeToX(page.previewStart)) <= Math.abs(x - timeToX(page.previewEnd));
				show(0);
				break;
			case MotionEvent.ACTION_MOVE:
				if (draggingLeft)
					page.previewStart = Math.min(time, page.previewEnd - 1000);
				else
					page.previewEnd = Math.max(time, page.previewStart + 1000);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				onRangeChanged(Math.max(0, page.previewStart), (int) Math.min(duration, page.previewEnd), draggingLeft);
				show();
				break;
			}
			return true;
		}
	}
}
