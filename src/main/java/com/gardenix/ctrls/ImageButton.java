/*
 * Builds a StateListDrawable from two resources with the pressed image listed first, because the
 * first matching entry wins and the empty state set matches every state; the view shows the
 * pressed image while it is in the pressed state.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

/**
 * An image view that shows one image normally and another while it is pressed.
 */
public class ImageButton extends ImageView {

    public ImageButton(Context context) {
        super(context);
    }

    public ImageButton(Context context, int normalRes, int pressRes) {
        super(context);
        setButtonImage(normalRes, pressRes);
    }

    public void setButtonImage(int normalRes, int pressRes) {
        Drawable normal = getResources().getDrawable(normalRes);
        Drawable press = getResources().getDrawable(pressRes);
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, press);
        selector.addState(new int[]{}, normal);
        setImageDrawable(selector);
    }
}
