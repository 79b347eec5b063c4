/*
 * Draws a scrolling waveform with a playback cursor. Sample heights come from a WaveCreator given
 * the file in setAudioFile, whose update listener triggers a redraw. The view keeps its own
 * position in ms, advanced by wall-clock time every 35 ms between start and stop, and drawWave
 * maps that position to pixels. The owner resyncs it with setCurrentPosition and rewinds it with
 * reset, and detaching from the window stops both the creator and the tick loop.
 */
package com.gardenix.common.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.gardenix.utils.Utils;

public class AudioWaveView extends View {
    private Paint playedPaint;
    private Paint normalPaint;
    private Paint cursorPaint;
    private Paint maskPaint;
    /**
     * Playback position in milliseconds driving the cursor and the visible slice of samples.
     */
    private int position;
    /**
     * Ten seconds span twice the view width, so one width shows five seconds.
     */
    private final int windowLength = 10 * 1000;
    private WaveCreator waveCreator = null;
    /**
     * Wall-clock time of the previous tick, used to measure elapsed time.
     */
    private long lastTickTime;
    // cursor drawn as a line with a circle on its top end; a plain line otherwise
    private boolean topCircle = true;

    public AudioWaveView(Context context) {
        super(context);
        initPaints(context);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public AudioWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    private void startTicking() {
        // Resets the reference time so time spent stopped is not added on the first tick.
        lastTickTime = System.currentTimeMillis();
        postDelayed(tickRunnable, 35);
    }
    
    private void initPaints(Context context) {
        normalPaint = new Paint();
        normalPaint.setStrokeWidth(1);
        normalPaint.setAntiAlias(true);
        normalPaint.setColor(0xffd7d7d7);
        
        playedPaint = new Paint();
        playedPaint.setStrokeWidth(1);
        playedPaint.setAntiAlias(true);
        playedPaint.setColor(0xfffebf27);
        
        cursorPaint = new Paint();
        cursorPaint.setStrokeWidth(Utils.getRealPixel2(2));
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(0xfffebf27);
        
        maskPaint = new Paint();
        maskPaint.setStrokeWidth(Utils.getRealPixel2(3));
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(0x60f8f8f9);
        
        waveCreator = new WaveCreator(Utils.getScreenW() / 10);
        waveCreator.setWaveUpdateListener(new WaveCreator.WaveUpdateListener() {
            @Override
            public void onUpdate() {
                // postInvalidate can be called from any thread, unlike invalidate.
                postInvalidate();
            }
        });
    }
    
    private void drawWave(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int []datas = waveCreator.getData();
        // Nothing is drawn, not even the cursor, until the creator has data.
        if (datas == null)
            return;
        int position = this.position;
        // Baseline at 11/19 of the height: bars rise above it and mirror below it.
        int centerH = h * 11 / 19;
        // Once past 2.5 s the window starts 2.5 s before the position, so the cursor stops moving
        // and the wave scrolls instead.
        int posStart = position < 2500 ?  0 : (position - 2500 ); 
        // Cursor x: width 1000 and position 1000 ms give 1000/10000*2000 = 200; at 4000 ms the 800
        // is capped to 500, the middle. The lower clamp keeps the top circle inside the view.
        int playedPos = (int) (position * 1.0 / windowLength * (w * 2));
        if (playedPos > w / 2)
            playedPos = w / 2;
        if (playedPos < Utils.getRealPixel2(4))
            playedPos = Utils.getRealPixel2(4);
        // Only samples covering posStart to posStart + 5000 ms, one view width, are visited.
        int dataStartPos = waveCreator.posToIndex(posStart);
        int dataEndPos = waveCreator.posToIndex(posStart + 5000);
        int lastIndex = 0;
        int lastTopY = centerH;
        int lastBottomY = centerH;
        long duration = waveCreator.getDuration();
        int num = datas.length;
        
        for (int i = dataStartPos; i < dataEndPos; ++i) {
            // Sample time is i*duration/num ms, shifted by posStart and scaled by 2w per 10 s into
            // an x coordinate.
            int index = (int) (((i * duration / num) - posStart) * (w * 2) / windowLength);
            int topY;
            int bottomY;
            // Samples more than 10 px outside the view draw nothing and keep the previous values,
            // so the next visible sample eases from the last drawn one.
            if (index < -10 || index >= (w + 10)) {
                topY = lastTopY;
                bottomY = lastBottomY;
                index = lastIndex;
            } else {
                int top = datas[i];
                // Sample values are read as percent of the space above and below the baseline.
                topY = centerH - (centerH * top / 100);
                bottomY = centerH + ((h - centerH) * top / 100);
                if (topY < 0)
                    topY = 0;
                // A zero sample gives a 1 px bar so something is still drawn.
                if (topY == bottomY)
                    bottomY++;
                int step = 1;
                int lenIndexY = index - lastIndex;
                int lenTopY = topY - lastTopY;
                int lenBottomY = bottomY - lastBottomY;
                // Sine easing between the previous sample and this one
                while (step <= lenIndexY) {
                    // The eased fraction goes from 0 to 1 across the gap; e.g. gap 4, step 2 gives
                    // sin(0) = 0, then 0.5, halfway.
                    float interpolationIndex = (float) Math.sin(Math.PI * step / lenIndexY - Math.PI / 2);
                    interpolationIndex = (interpolationIndex + 1) / 2.0f;
                    float interpolationTopY = lenTopY * interpolationIndex;
                    float interpolationBottomY = lenBottomY * interpolationIndex;
                    // Columns left of the cursor take the played color.
                    if (lastIndex + step < playedPos) {
                        canvas.drawLine(lastIndex + step,
                                interpolationTopY + lastTopY,
                                lastIndex + step,
                                interpolationBottomY + lastBottomY,
                                playedPaint);
                    } else {
                        canvas.drawLine(lastIndex + step,
                                interpolationTopY + lastTopY,
                                lastIndex + step,
                                interpolationBottomY + lastBottomY,
                                normalPaint);
                    }
                    step++;
                }
            }
            lastTopY = topY;
            lastBottomY = bottomY;
            lastIndex = index;
        }
        
        // Translucent mask over everything below the baseline dims the mirrored part.
        Rect rect = new Rect(0, centerH, w, h);
        canvas.drawRect(rect, maskPaint);
        canvas.drawLine(playedPos, Utils.getRealPixel2(4),
                playedPos, h,
                cursorPaint);
        if (topCircle)
            canvas.drawCircle(playedPos, Utils.getRealPixel2(4),
                    Utils.getRealPixel2(4),
                    cursorPaint);
    }
    
    private void stopTicking() {
        removeCallbacks(tickRunnable);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Stops wave generation and ticking so neither keeps running after the view leaves the
        // window.
        super.onDetachedFromWindow();
        waveCreator.stop();
        stopTicking();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        drawWave(canvas);
    }
    
    // Advances the position by the elapsed time every 35 ms
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            postDelayed(tickRunnable, 35);
            // Advances by measured elapsed time rather than a fixed 35 ms, so late callbacks do
            // not slow the cursor.
            position += (System.currentTimeMillis() - lastTickTime);
            lastTickTime = System.currentTimeMillis();
            invalidate();
        }
    };
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void release() {
        waveCreator.stop();
    }

    /**
     * Rewinds to 0 without a redraw; the next invalidate shows the change.
     */
    public void reset() {
        stopTicking();
        position = 0;
    }

    public void setAudioFile(String audioFile) {
        waveCreator.setAudioFile(audioFile);
        waveCreator.start();
    }

    public void setMaskColor(int color) {
        maskPaint.setColor(color);
        invalidate();
    }

    public void setTopCircelStyle(boolean topCircle) {
        this.topCircle = topCircle;
        invalidate();
    }

    public void setCurrentPosition(int position) {
        // No invalidate here: the change shows on the next tick or redraw.
        if (this.position != position)
            this.position = position;
    }

    public void start() {
        startTicking();
    }

    public void stop() {
        stopTicking();
    }
    
}
