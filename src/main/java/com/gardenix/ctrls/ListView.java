/*
 * Extends the platform ListView only to recolor its vertical scrollbar thumb. setScrollBarColor
 * reaches by reflection through View's private mScrollCache, its scrollBar and that bar's
 * mVerticalThumb, then puts in a rounded GradientDrawable of the given color.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.gardenix.utils.Utils;

import java.lang.reflect.Field;

public class ListView extends android.widget.ListView {

    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollBarColor(int color) {
        // If any step throws, the stack trace is printed and the default thumb stays. This
        // happens, for example, when a field is absent on this platform version, or when the
        // scroll cache has not been created yet so the holder is null.
        try {
            Field mScrollCache = View.class.getDeclaredField("mScrollCache");
            mScrollCache.setAccessible(true);
            Object holder = mScrollCache.get(this);
            Field scrollBar = mScrollCache.getType().getDeclaredField("scrollBar");
            scrollBar.setAccessible(true);
            Object bar = scrollBar.get(holder);
            Field verticalThumb = scrollBar.getType().getDeclaredField("mVerticalThumb");
            verticalThumb.setAccessible(true);
            GradientDrawable drawableVertical = new GradientDrawable();
            drawableVertical.setColor(color);
            // The thumb is 10 by 60 units scaled by Utils.getRealPixel2, with a corner radius of
            // 5, half its width, so its ends are fully round.
            drawableVertical.setSize(Utils.getRealPixel2(10), Utils.getRealPixel2(60));
            drawableVertical.setCornerRadius(Utils.getRealPixel2(5));
            verticalThumb.set(bar, drawableVertical);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
