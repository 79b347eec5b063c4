/*
 * Builds the dialog's view tree in code. It is a rounded white column holding a hidden title, a
 * padded content frame that starts with the message text, and a hidden button row with a negative
 * button, a one-pixel divider and a positive button. The setters show parts only as they are
 * filled, so a dialog given only a message shows no title and no buttons. setContentView swaps the
 * frame's content while the rest of the column stays.
 */
package com.gardenix.ctrls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * A centred white box with an optional title, a message (or a view given to setContentView) and
 * up to two buttons: negative on the left, positive on the right. A button press closes the
 * dialog and then runs the button's listener, if any.
 */
public class AlertDialog extends Dialog {
    private TextView titleText;
    private TextView messageText;
    private FrameLayout contentLayout;
    private View buttonLine;
    private LinearLayout buttonLayout;
    private TextView negativeButton;
    private TextView positiveButton;
    private View buttonDivider;

    public AlertDialog(Context context) {
        super(context, R.style.dialog);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The column is at least this wide, however short the message.
        layout.setMinimumWidth(Utils.getRealPixel2(560));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xffffffff);
        bg.setCornerRadius(Utils.getRealPixel2(12));
        layout.setBackgroundDrawable(bg);

        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titleText.setTextColor(0xff333333);
        titleText.setGravity(Gravity.CENTER);
        titleText.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Utils.getRealPixel2(40);
        layout.addView(titleText, lp);

        // The frame holds whatever fills the body, the message at first or a view from
        // setContentView, with equal padding on all four sides.
        contentLayout = new FrameLayout(context);
        int padding = Utils.getRealPixel2(40);
        contentLayout.setPadding(padding, padding, padding, padding);
        layout.addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        messageText = new TextView(context);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        messageText.setTextColor(0xff666666);
        messageText.setGravity(Gravity.CENTER);
        contentLayout.addView(messageText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // The line above the buttons and the button row stay hidden until the first
        // setPositiveButton or setNegativeButton call.
        buttonLine = new View(context);
        buttonLine.setBackgroundColor(context.getResources().getColor(R.color.framework_line_color));
        buttonLine.setVisibility(View.GONE);
        layout.addView(buttonLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        buttonLayout = new LinearLayout(context);
        buttonLayout.setVisibility(View.GONE);
        layout.addView(buttonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90)));

        negativeButton = makeButton(context, context.getResources().getColor(R.color.cancel_color));
        // Both buttons carry weight 1 over zero width. Two visible buttons split the row evenly,
        // and a single visible one takes it all, since a GONE view takes no space.
        buttonLayout.addView(negativeButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        buttonDivider = new View(context);
        buttonDivider.setBackgroundColor(context.getResources().getColor(R.color.framework_line_color));
        buttonDivider.setVisibility(View.GONE);
        buttonLayout.addView(buttonDivider, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
        positiveButton = makeButton(context, 0xfffebf27);
        buttonLayout.addView(positiveButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // super is needed here: this class's own setContentView would add layout into
        // contentLayout, which sits inside layout itself.
        super.setContentView(layout);
    }

    private TextView makeButton(Context context, int color) {
        TextView button = new TextView(context);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        button.setTextColor(color);
        button.setGravity(Gravity.CENTER);
        button.setVisibility(View.GONE);
        return button;
    }

    public void setMessage(String message) {
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * textSize is in dip; the message is set and shown first, then resized.
     */
    public void setMessage(String message, int textSize) {
        setMessage(message);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    /**
     * A null or empty title hides the title line.
     */
    public void setText(String title, String message) {
        titleText.setText(title);
        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        messageText.setText(message);
        // Only null hides the message; an empty string keeps an empty but visible message area.
        messageText.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The view takes the place of the message; the title and the buttons stay.
     */
    @Override
    public void setContentView(View view) {
        // The message view is removed here and not added back, so later setMessage or setText
        // calls change text that is no longer on screen.
        contentLayout.removeAllViews();
        contentLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(negativeButton, text, listener);
    }

    private void setButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // A new click listener replaces any earlier one, so calling a setter twice keeps only the
        // last text and listener. dismiss runs before the caller's listener, which receives the
        // tapped button view.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        buttonLine.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
        // The divider shows only when both buttons are visible; with just a positive button it
        // stays GONE.
        boolean both = negativeButton.getVisibility() == View.VISIBLE && positiveButton.getVisibility() == View.VISIBLE;
        buttonDivider.setVisibility(both ? View.VISIBLE : View.GONE);
    }
}
