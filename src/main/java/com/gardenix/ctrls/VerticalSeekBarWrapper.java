package com.gardenix.ctrls;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a VerticalSeekBar and stretches it over its own height, so the bar is as long as the
 * wrapper is high; the wrapper is as wide as the bar is thick.
 */
public class VerticalSeekBarWrapper extends FrameLayout {

    public VerticalSeekBarWrapper(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0 || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        View child = getChildAt(0);
        int paddingH = getPaddingLeft() + getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, paddingH, LayoutParams.WRAP_CONTENT);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        child.measure(childWidthSpec, childHeightSpec);
        setMeasuredDimension(resolveSize(child.getMeasuredWidth() + paddingH, widthMeasureSpec), height);
    }
}
