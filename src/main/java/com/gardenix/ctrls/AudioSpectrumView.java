/*
 * Draws a small animated equalizer of four bars whose tops move up and down between per-bar
 * limits, redrawn on a fixed delay. onSizeChanged calls updateSize, and initBars then builds the
 * bars, their draw rectangles and the paint. While canDraw is true, draw paints the bars and posts
 * one delayed step; that step advances every SpectrumBar, copies its bounds into barRects and
 * invalidates, so each draw schedules the next. canDraw, stopped and refreshPending decide whether
 * the loop runs, freezes at the starting heights, or shows only the background. Paint and barRects
 * are created in initBars, so drawing relies on a size change having happened first.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class AudioSpectrumView extends View {

    private static final String TAG = "AudioSpectrumView";
    /** 频谱宽度 */
    private int specWidth = 20;
    /** 频谱离顶部的距离 */
    private int specTopMargin = 10;
    /** view背景色 */
    private int bgColor;
    /** 频谱的颜色 */
    private int specColor;
    /** 是否有块状效果 */
    private boolean showBlock;
    /** 块状大小 */
    private int blockSize = 10;
    private int delayMillis = 20;

    /**
     * Written by setVisibility, setCanDraw, reset, stop and onDetachedFromWindow. While it is
     * false no new frame is scheduled, and an already posted step leaves the bars unmoved.
     */
    private volatile boolean canDraw = true;

    private volatile boolean stopped = false;
    /**
     * Set while a step is posted, so repeated draws within one interval post only one Runnable.
     * The Runnable clears it before it invalidates.
     */
    private boolean refreshPending = false;

    private Paint paint;
    /** 频谱柱个数 */
    private int columnCount = 4;
    /** 频谱柱对象 */
    private SpectrumBar[] bars = new SpectrumBar[columnCount];
    /** 最小值和最大值范围 */
    private float[] ranges;

    private int viewWidth, viewHeight;
    /** 频谱柱的绘制区域 */
    private RectF[] barRects = new RectF[columnCount];
    /**
     * Starting height of each bar as a percentage of the view height. Its length caps columnCount
     * in setColumnAndRange.
     */
    private float[] barPercents = new float[]{100, 70, 86, 40};

    /** 当前android版本 */
    private int sdkVersion = Build.VERSION.SDK_INT;
    /** 每一个bar的宽度 */
    private int barWidth = Utils.getRealPixel2(3);
    /** bar之间的间距 */
    private int barGap = Utils.getRealPixel2(5);
    private int columnWidth;

    public AudioSpectrumView(Context context) {
        this(context, null);
    }

    public AudioSpectrumView(Context context, AttributeSet attr) {
        super(context, attr);
        // Attributes are read by index into the styleable array, so these indices must match the
        // order of the attributes declared for AudioSpectrumView.
        TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.AudioSpectrumView);
        bgColor = ta.getColor(0, Color.TRANSPARENT);
        specColor = ta.getColor(1, Color.RED);
        specWidth = ta.getDimensionPixelOffset(2, specWidth);
        specTopMargin = ta.getDimensionPixelOffset(5, specTopMargin);
        blockSize = ta.getDimensionPixelOffset(4, blockSize);
        showBlock = ta.getBoolean(6, showBlock);
        delayMillis = ta.getInt(7, delayMillis);
        ta.recycle();
    }

    private void scheduleNextFrame() {
        // Only one frame is queued at a time, and none while drawing is off or stopped.
        if (!canDraw || stopped || refreshPending) {
            return;
        }
        refreshPending = true;
        // 固定间隔推进各频谱柱并重绘
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // If drawing was turned off meanwhile, the Runnable still clears refreshPending
                // and invalidates, so draw runs once more and shows the frozen or empty state.
                if (canDraw && !stopped) {
                    for (int i = 0; i < columnCount; i++) {
                        bars[i].step();
                        barRects[i].left = bars[i].left;
                        barRects[i].top = bars[i].top;
                        barRects[i].right = bars[i].right;
                        barRects[i].bottom = bars[i].bottom;
                    }
                }
                refreshPending = false;
                invalidate();
            }
        }, delayMillis);
    }

    private void updateSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        // The width is split into columnCount + 1 equal columns. For example, width 100 with 4
        // columns gives columnWidth 20, and a specWidth of 20 then shrinks to 10.
        columnWidth = viewWidth / (columnCount + 1);
        if (columnWidth <= specWidth) {
            // 预留10个像素间距
            specWidth = columnWidth - 10;
        }
        initBars();
    }

    private void initBars() {
        for (int i = 0; i < columnCount; i++) {
            // Bars sit side by side from the left edge, each starting i × (barGap + barWidth)
            // pixels in.
            int barLeft = i * barGap  + i * barWidth;;
            // Every bar ends at the bottom, so a smaller top means a taller bar. For example,
            // height 200 at 70 percent gives top 60.
            int barTop = (int) (viewHeight - viewHeight * (barPercents[i] / 100));
            int barRight = barLeft + barWidth;
            int barBottom = viewHeight;
            bars[i] = new SpectrumBar(barLeft, barTop, barRight, barBottom);

            // The outer bars swing between 0 and 60 percent of the height, the inner ones between
            // 15 and 50 percent. These are limits on top, so a lower value is a taller bar.
            switch (i) {
                case 0:
                    bars[i].setMaxValue((int) (viewHeight * .6));
                    bars[i].setMinValue(0);
                    break;
                case 1:
                    bars[i].setMaxValue((int) (viewHeight * .5));
                    bars[i].setMinValue((int) (viewHeight * .15));
                    break;
                case 2:
                    bars[i].setMaxValue((int) (viewHeight * .5));
                    bars[i].setMinValue((int) (viewHeight * .15));
                    break;
                case 3:
                    bars[i].setMaxValue((int) (viewHeight * .6));
                    bars[i].setMinValue(0);
                    break;
            }
            barRects[i] = new RectF(bars[i].left, bars[i].top, bars[i].right, bars[i].bottom);
        }

        // The paint is built from specColor only here, so setSpecColor shows only after the next
        // size change or stop(true).
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(specColor);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        // The background color is painted over whatever super.draw drew, before the bars.
        super.draw(canvas);
        // 首先绘制背景
        canvas.drawColor(bgColor);
        // 然后绘制频谱
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (canDraw) {
            for (int i = 0; i < columnCount; i++) {
                // From API 22 the bars get a corner radius of half their width, which rounds their
                // ends. Older versions draw plain rectangles.
                if (sdkVersion >= 22) {
                    canvas.drawRoundRect(barRects[i], barWidth / 2.0f, barWidth / 2.0f, paint);
                } else {
                    canvas.drawRect(barRects[i], paint);
                }
            }
            // Scheduling from draw keeps the animation going only while the view is actually being
            // drawn.
            scheduleNextFrame();
        } else if(stopped){
            for (int i = 0; i < columnCount; i++) {
                if (sdkVersion >= 22) {
                    canvas.drawRoundRect(barRects[i], barWidth / 2.0f, barWidth / 2.0f, paint);
                } else {
                    canvas.drawRect(barRects[i], paint);
                }
            }
        }
    }

    public int getDelayMillis() {
        return delayMillis;
    }

    public boolean isCanDraw() {
        return canDraw;
    }

    public boolean isShowBlock() {
        return showBlock;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops further frames once the view leaves its window. The loop stays off until
        // setCanDraw(true) or setVisibility(VISIBLE).
        canDraw = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSize(w, h);
    }

    /**
     * Hides the bars by turning drawing off. They come back only after setCanDraw(true) or
     * setVisibility(VISIBLE) and a later redraw.
     */
    public void reset() {
        canDraw = false;
        invalidate();
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
    }

    /**
     * 设置列数和对应的范围
     */
    public void setColumnAndRange(int columnCount, float[] ranges) {
        // Capped at the four entries of barPercents, matching the four slots of bars and barRects.
        this.columnCount = Math.min(columnCount, barPercents.length);
        this.ranges = ranges;
    }

    public void setDelayMillis(int delay) {
        this.delayMillis = delay;
    }

    public void setShowBlock(boolean showBlock) {
        this.showBlock = showBlock;
    }

    public void setSpecColor(int specColor) {
        this.specColor = specColor;
    }

    public void setSpecTopM(int topPadding) {
        this.specTopMargin = topPadding;
    }

    public void setSpecW(int specWidth) {
        this.specWidth = specWidth;
    }

    @Override
    public void setVisibility(int visibility) {
        // Only VISIBLE keeps the animation going; INVISIBLE or GONE stops new frames from being
        // scheduled.
        canDraw = visibility == View.VISIBLE;
        super.setVisibility(visibility);

    }

    /**
     * stop(true) freezes the bars at their starting heights by rebuilding them. stop(false) only
     * clears the flag, so canDraw must be set again for the animation to restart.
     */
    public void stop(boolean s) {
        this.stopped = s;
        if (this.stopped) {
            canDraw = false;
            initBars();
        }
        invalidate();
    }


    /**
     * Bounds of one bar. Only top moves, in fixed steps between minValue and maxValue.
     */
    private class SpectrumBar {
        int left, top, right, bottom;
        // true表示上升，false表示下降
        boolean rising = true;
        // 最小值和最大值，这个是为了模拟一些符合实际的数字
        private int minValue = 0, maxValue = 50;

        public SpectrumBar(int left, int top, int right, int bottom) {
            super();
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public void step() {
            // Each step is a fifth of the range. For example, height 200 gives bar 0 the range 0
            // to 120 and a step of 24.
            int step = (maxValue - minValue) / 5;
            if (rising) {
                // Rising moves top up until it is no longer above minValue, then snaps to it and
                // turns. Falling keeps adding while top is at or above… no: while top ≤ maxValue,
                // so top can pass maxValue by up to one step before snapping back. Example: 0, 24,
                // …, 120, 144, then 120, and rising again.
                if (top > minValue) {
                    top -= step;
                } else {
                    top = minValue;
                    rising = false;
                }
            } else {
                if (top <= maxValue) {
                    top += step;
                } else {
                    top = maxValue;
                    rising = true;
                }
            }
        }

        public void setMinValue(int minValue) {
            this.minValue = minValue;
        }

        public void setMaxValue(int maxValue) {
            this.maxValue = maxValue;
        }
    }

}
