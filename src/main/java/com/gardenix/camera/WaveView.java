/*
 * Draws a scrolling recording timeline: a ruler with per-second labels, an amplitude waveform for
 * recent samples, a translucent mask over the lower left half, and a cursor line with a dot.
 * updateAmplitude appends time-stamped samples and drops those older than half the window, and
 * drawWave lays everything out from the newest sample's time. After start, a self-reposting task
 * invalidates the view every 35 ms until stop, reset or a reattach to a window cancels it.
 */
package com.gardenix.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.gardenix.utils.Utils;

import java.util.ArrayList;

public class WaveView extends View {
	
	private Paint wavePaint;
	private Paint textPaint;
	private Paint cursorPaint;
	private Paint maskPaint;
	
	/**
	 * Samples are kept in the order they were added, and both the trimming and the wave drawing
	 * assume their times increase.
	 */
	private ArrayList<TimeLineInfo> timeLineInfos = new ArrayList<TimeLineInfo>();
	
	// 时间轴刻度线距离顶部的偏移
	private final int topOffset = Utils.getRealPixel2(18);
	// 波形上面时间轴的高度
	private final int waveHeight = Utils.getRealPixel2(30);
	// 屏幕上所显示时间轴的时间段，单位为毫秒
	private final int windowMs = 1000 * 5;

	public WaveView(Context context) {
		this(context, null);
	}

	public WaveView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initPaints();
	}
	
	private void initPaints() {
		setBackgroundColor(0xfff8f9ef);
		wavePaint = new Paint();
		wavePaint.setStrokeWidth(1);
		wavePaint.setAntiAlias(true);
		wavePaint.setColor(0xfff9df86);
		
		textPaint = new Paint();
		textPaint.setStrokeWidth(1);
		textPaint.setTextSize(Utils.getRealPixel2(18));
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xffe8ce99);
		
		cursorPaint = new Paint();
		cursorPaint.setStrokeWidth(Utils.getRealPixel2(3));
		cursorPaint.setAntiAlias(true);
		cursorPaint.setColor(0xfffe9920);
		
		maskPaint = new Paint();
		maskPaint.setStrokeWidth(Utils.getRealPixel2(3));
		maskPaint.setAntiAlias(true);
		maskPaint.setColor(0x40f8f9ef);
	}
	
	private void drawWave(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		
		int lastTime = 0;
		if (timeLineInfos.size() > 0) {
			lastTime = timeLineInfos.get(timeLineInfos.size() - 1).time;
		}
		
		// Draw time line
		float dw = width / 5.0f / 5f;
		// Once the newest sample passes mid-window, this offset keeps it centred. For example,
		// width 1000 and lastTime 4000 give an offset of 1000 * 1500 / 5000 = 300, so time 4000
		// maps to 800 - 300 = 500, the middle.
		float leftxOffset = width * (lastTime - windowMs / 2f) / windowMs; // 在时间轴上按时间对齐左移
		if (leftxOffset < 0) {
			leftxOffset = 0;
		}
		
		textPaint.setStrokeWidth(1);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// This is lastTime's x position before scrolling; ticks are generated up to one screen
		// width beyond it.
		float trackWidth = (long) width * lastTime / windowMs;
		float rightx = trackWidth + width;
		float x;
		int cnt;
		for (x = 0, cnt = 0; x < rightx; x += dw, cnt++) {
			int tmpx = (int) (x - leftxOffset);
			int edgeWidth = Utils.getRealPixel2(60);
			// Ticks slightly past the left edge are still drawn, so a label that is partly off
			// screen does not vanish suddenly.
			if (tmpx >= -edgeWidth) {
				if (cnt % 5 == 0) {
					// Converts x back to seconds. With 25 ticks per 5 s window each tick is 200
					// ms, so width 1000 gives dw 40, and x 200 gives round(1000) / 1000 = 1, shown
					// as 00:01.
					int s = Math.round(windowMs * x / width) / 1000; // indicated seconds
					canvas.drawText(String.format("%02d:%02d", (s/60), (s%60)), tmpx + Utils.getRealPixel2(10), topOffset - fm.top - Utils.getRealPixel2(5), textPaint);
					canvas.drawLine(tmpx, topOffset, tmpx, topOffset + waveHeight, textPaint);
				} else {
					int lineHeight = waveHeight;
					canvas.drawLine(tmpx, topOffset + lineHeight * 2 / 3, tmpx, topOffset + lineHeight, textPaint);
				}
			}
		}
		
		textPaint.setStrokeWidth(2);
		canvas.drawLine(0, topOffset + waveHeight, canvas.getWidth(), topOffset + waveHeight, textPaint);

		int leftBorder = lastTime - windowMs / 2;
		if (leftBorder < 0) {
			leftBorder = 0;
		}

		int waveAreaHeight = height - topOffset - waveHeight - Utils.getRealPixel2(40);
		int centery = topOffset + waveHeight + waveAreaHeight / 2;
		
		// This range covers every retained sample, since updateAmplitude keeps only the last half
		// window.
		int rightTime = leftBorder + windowMs / 2;
        int xleft = 0;
        int yleft = centery;
        int ybottom = centery;
		for (TimeLineInfo info : timeLineInfos) {
			if (info.time < leftBorder || info.time > rightTime) {
				continue;
			}
			// value is a percentage of the wave area height; for example, 50 in a 200-pixel area
			// gives 100.
			int amplify = info.value * waveAreaHeight / 100;
			int top = topOffset + waveHeight + (waveAreaHeight - amplify) / 2 + Utils.getRealPixel2(20);
			int bottom = (int)(top + amplify * 0.7);
			
			int min = topOffset + waveHeight + Utils.getRealPixel2(20);
			if (top < min){
				top = min;
			}
			
			// Makes a zero amplitude still draw a one-pixel line.
			if (top == bottom ) {
				bottom++;
			}

	        int xright = (int) ((long) info.time * width / windowMs);
	        xright -= leftxOffset;
	        
	        // Each pixel column from the previous sample to this one gets a vertical line; when
	        // steps is zero or negative, no columns are drawn.
	        int steps = xright - xleft;
	        int topSteps = top - yleft;
	        int bottomSteps = bottom - ybottom;
	        // draw lines
	        for (int i = 1; i <= steps ; i++) {
	        	// y eases along a half-cosine from near 0 to 1 at i = steps, and halfway it is
	        	// (sin 0 + 1) / 2 = 0.5, which smooths the outline.
	        	float y = ((float) Math.sin(Math.PI * i / (float)steps - Math.PI / 2) + 1) / 2;
	        	canvas.drawLine(xleft + i, yleft + y * topSteps, xleft + i, ybottom + y * bottomSteps, wavePaint);
	        }
	        ybottom = bottom;
	        yleft = top;
			xleft = xright;
		}

		// cover left half
		Rect maskRect = new Rect(0, topOffset + waveHeight + Utils.getRealPixel2(20) + waveAreaHeight / 2, width / 2, height);
		canvas.drawRect(maskRect, maskPaint);
		
		// draw track line
		int trackLine = (int) trackWidth;
		// The cursor follows the newest time until it reaches the centre, then stays there while
		// the ruler scrolls.
		trackLine = trackLine > width / 2 ? width / 2 : trackLine;
		canvas.drawLine(trackLine, topOffset + waveHeight, trackLine, height, cursorPaint);
		
		// draw the cursor dot
		canvas.drawCircle(trackLine, topOffset + waveHeight + Utils.getRealPixel2(3), Utils.getRealPixel2(6), cursorPaint);
	}

	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// Reposting before invalidating keeps the loop running, at about 28 frames per second,
			// until removeCallbacks cancels it.
			postDelayed(refreshTask, 35);
			invalidate();
		}
	};

	private void startRefresh() {
		postDelayed(refreshTask, 35);
	}
	
	private void stopRefresh() {
		removeCallbacks(refreshTask);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Any leftover refresh is cancelled here, so start must be called again after a reattach.
		stopRefresh();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		drawWave(canvas);
	}
	
	public void reset() {
		timeLineInfos.clear();
		invalidate();
		stopRefresh();
	}
	
	public void start() {
		startRefresh();
	}
	
	public void stop() {
		stopRefresh();
	}
	
	/**
	 * The amplitude is drawn as a percentage of the wave area; nothing is invalidated here, so the
	 * sample appears at the next refresh or redraw.
	 */
	public void updateAmplitude(int amplitude, int time) {
		TimeLineInfo timeline = new TimeLineInfo();
        timeline.time = time;
        timeline.value = amplitude;

        // save info
        timeLineInfos.add(timeline);
        
        // remove outside info
        while (timeLineInfos.size() > 0) {
        	TimeLineInfo item = timeLineInfos.get(0);
        	// Drops samples at or before half a window ago; at time 6000, anything up to 3500 is
        	// removed.
        	if (item.time <= time - windowMs / 2) {
	        	timeLineInfos.remove(0);
        	} else {
        		break;
        	}
        }
	}
	
	/**
	 * time is in milliseconds, on the same scale as windowMs, and value is the amplitude.
	 */
	public class TimeLineInfo {
        public int time;
        public int value;
    }
}
