/*
 * Measures and places children in rows, wrapping to a new row when the next child plus its margins
 * would pass the available width. onMeasure and onLayout apply the same wrapping rule, so the size
 * reported when measuring matches the positions given at layout. In single-line mode measuring
 * stops at the first wrap, and layout gives the remaining children an empty rectangle at the
 * origin. Both passes cast each child's params to this class's LayoutParams to read its margins,
 * and the overridden params methods make sure children get that type.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child would not fit.
 * In single-line mode the children that do not fit on the first line are not shown.
 */
public class FlowLayout extends ViewGroup {
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private boolean singleLine = false;

    public FlowLayout(Context context) {
        super(context);
    }

    public void setSingleLine() {
        singleLine = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit nothing ever wraps.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int usedHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Passing 0 for the used width and height lets each child measure against the whole
            // parent spec, less padding and its own margins.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The lineWidth > 0 test keeps a child wider than maxWidth on a line of its own
            // instead of leaving an empty line before it. Example: maxWidth 100 and children 60,
            // 50 and 30 wide: 60+50 = 110 wraps, then 50+30 = 80 fits, giving two lines and a
            // usedWidth of 80.
            if (lineWidth > 0 && lineWidth + w > maxWidth) {
                if (singleLine) {
                    break;
                }
                usedHeight += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        // Adds the last line, which the loop never closes; with no visible children the height is
        // only the padding.
        usedHeight += lineHeight;
        // resolveSize keeps the result within the parent's limit for AT_MOST and uses the given
        // size for EXACTLY.
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout uses the width actually assigned, which can differ from the measured width, while
        // the wrap test mirrors onMeasure's.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        boolean full = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // x > getPaddingLeft() plays the same part as lineWidth > 0 in onMeasure.
            if (x > getPaddingLeft() && x + w > maxRight) {
                // Once full is set it stays set, so every later child is left out too, matching
                // the break in onMeasure.
                if (singleLine) {
                    full = true;
                }
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            if (full) {
                // Left out of the single line.
                child.layout(0, 0, 0, 0);
                continue;
            }
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    /**
     * Returning false for other params makes ViewGroup convert them through generateLayoutParams
     * when a child is added; that conversion copies the width and height.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }
}
