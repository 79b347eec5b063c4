/*
 * Builds a pill-shaped row from a string array, with one fixed-size TextView per option. The
 * chosen option gets the slider background and darker text, and every other option loses its
 * background. The choice is held only as the index in curSel. A tap calls setCurSel, and nothing
 * outside the view is notified.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * A row of options of which one is chosen; the slider sits behind the chosen one. A tap chooses
 * an option.
 */
public class SliderSwitcher extends LinearLayout {
    /**
     * This index is kept across setItems, so rebuilding the row keeps the same position chosen. It
     * is never checked against the item count.
     */
    private int curSel = 0;

    public SliderSwitcher(Context context) {
        super(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xffebebeb);
        bg.setCornerRadius(Utils.getRealPixel2(40));
        setBackgroundDrawable(bg);
        int padding = Utils.getRealPixel2(4);
        setPadding(padding, padding, padding, padding);
    }

    public void setItems(String[] items) {
        removeAllViews();
        for (int i = 0; i < items.length; i++) {
            // A final copy that each item's click listener can capture.
            final int index = i;
            TextView item = new TextView(getContext());
            item.setText(items[i]);
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            item.setGravity(Gravity.CENTER);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurSel(index);
                }
            });
            addView(item, new LinearLayout.LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(64)));
        }
        // Applies the kept index to the new views. If it is at or beyond the item count, no item
        // is highlighted.
        setCurSel(curSel);
    }

    public void setCurSel(int index) {
        curSel = index;
        for (int i = 0; i < getChildCount(); i++) {
            // The cast relies on every child being one of the TextViews added by setItems.
            TextView item = (TextView) getChildAt(i);
            if (i == index) {
                item.setBackgroundResource(R.drawable.sliderswitcher_slider);
                item.setTextColor(0xff333333);
            } else {
                item.setBackgroundDrawable(null);
                item.setTextColor(0xff999999);
            }
        }
    }

    public int getCurSel() {
        return curSel;
    }
}
