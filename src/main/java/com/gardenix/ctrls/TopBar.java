package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.RelativeLayout;

import com.gardenix.xiake.pro.R;

/**
 * The title bar at the top of a page. Pages add their title and buttons to it; a one-pixel line
 * is drawn over its bottom edge.
 */
public class TopBar extends RelativeLayout {
    private Paint linePaint = new Paint();
    private boolean showLine = true;

    public TopBar(Context context) {
        super(context);
        setBackgroundColor(getResources().getColor(R.color.top_bar_color));
        linePaint.setColor(getResources().getColor(R.color.top_bar_line_color));
        setWillNotDraw(false);
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void showLine(boolean show) {
        showLine = show;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (showLine) {
            canvas.drawRect(0, getHeight() - 1, getWidth(), getHeight(), linePaint);
        }
    }
}
