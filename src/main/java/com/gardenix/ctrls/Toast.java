/*
 * Builds the app's own toast view: a centred TextView with 14 dip white text, padding, and a
 * translucent black GradientDrawable with rounded corners, with those sizes passed through
 * Utils.getRealPixel2. makeText puts that view and the duration into a wrapped platform toast, and
 * setGravity and show pass straight to it.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.gardenix.utils.Utils;

/**
 * The app's toast: white text on a dark rounded box, shown through android.widget.Toast.
 */
public class Toast {
    /**
     * The platform toast that every call is handed to; makeText sets its view and duration.
     */
    private android.widget.Toast toast;

    public Toast(Context context) {
        toast = new android.widget.Toast(context);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        view.setTextColor(0xffffffff);
        view.setGravity(Gravity.CENTER);
        view.setPadding(Utils.getRealPixel2(30), Utils.getRealPixel2(20), Utils.getRealPixel2(30), Utils.getRealPixel2(20));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xcc000000);
        bg.setCornerRadius(Utils.getRealPixel2(10));
        view.setBackgroundDrawable(bg);

        // makeText is inside this class, so it can set the view and duration through the private
        // field of the new instance.
        Toast toast = new Toast(context);
        toast.toast.setView(view);
        toast.toast.setDuration(duration);
        return toast;
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    public void show() {
        toast.show();
    }
}
