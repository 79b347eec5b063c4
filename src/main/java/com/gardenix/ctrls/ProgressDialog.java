/*
 * Builds a progress box entirely in code: a vertical layout on a rounded, translucent dark
 * background holds an animated image above a centred message. The static show helper creates the
 * dialog, sets its message and shows it in one call, returning it so the caller can update or
 * dismiss it later. onStart and onStop start and stop the image's frame animation, so it runs only
 * while the dialog is on screen.
 */
package com.gardenix.ctrls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * A small dark box with a spinning image and a message, shown while the page waits. The back key
 * does not close it unless setCanceledOnBackPress(true) is called.
 */
public class ProgressDialog extends Dialog {
    /**
     * Kept as a field so that onStart and onStop can reach its drawable.
     */
    private ImageView spinner;
    private TextView messageText;

    public ProgressDialog(Context context) {
        super(context, R.style.dialog);
        // Starts out not cancelable. setCanceledOnBackPress is the only way to change this
        // afterwards.
        setCancelable(false);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // The minimum width keeps the box the same size when the message is short or empty.
        layout.setMinimumWidth(Utils.getRealPixel2(240));
        int padding = Utils.getRealPixel2(30);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xcc000000);
        bg.setCornerRadius(Utils.getRealPixel2(12));
        layout.setBackgroundDrawable(bg);

        spinner = new ImageView(context);
        spinner.setImageResource(R.drawable.progressbar_anim_light);
        // The spinner is a fixed square, whatever the size of the drawable.
        layout.addView(spinner, new LinearLayout.LayoutParams(Utils.getRealPixel2(70), Utils.getRealPixel2(70)));

        messageText = new TextView(context);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        messageText.setTextColor(0xffffffff);
        messageText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // This margin gives the gap between the spinner and the text.
        lp.topMargin = Utils.getRealPixel2(20);
        layout.addView(messageText, lp);

        setContentView(layout);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }

    /**
     * Sets the text view directly, so it can be called before or after the dialog is shown.
     */
    public void setMessage(CharSequence message) {
        messageText.setText(message);
    }

    public void setCanceledOnBackPress(boolean cancel) {
        setCancelable(cancel);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The animation is started only when the resource is a frame animation. Any other drawable
        // is shown as a still image.
        if (spinner.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) spinner.getDrawable()).start();
        }
    }

    @Override
    protected void onStop() {
        // Stopped before super.onStop so the animation does not keep running after the dialog
        // leaves the screen.
        if (spinner.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) spinner.getDrawable()).stop();
        }
        super.onStop();
    }
}
