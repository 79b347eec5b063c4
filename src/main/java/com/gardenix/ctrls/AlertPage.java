/*
 * Builds the popup in code as a full-screen dimmed layer with a fixed-width rounded box centred in
 * it. The box holds a title, a message and a button row that setButton reveals. Unlike a Dialog,
 * nothing here closes the page: button taps and the back key only call the caller's listeners,
 * which must close it. The six-argument setText first runs the two-argument one, then restyles the
 * title and message.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * An alert shown as a popup page: a white box with a title, a message and up to two buttons over
 * a dimmed screen. The buttons do not close the page; their listeners get this page as the view
 * and close it themselves. The back key goes to the cancel listener when one is set.
 */
public class AlertPage extends BasePage {
    public interface OnCancelListener {
        void onCancel(View v);
    }

    private TextView titleText;
    private TextView messageText;
    private View buttonLine;
    private LinearLayout buttonLayout;
    private TextView negativeButton;
    private TextView positiveButton;
    private View buttonDivider;
    private OnCancelListener cancelListener;

    public AlertPage(Context context) {
        super(context);
        // Half-transparent black dims the page below.
        setBackgroundColor(0x80000000);
        // Touches on the dimmed area must not reach the page below.
        setClickable(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        // The box is clickable too, so taps inside it but off the buttons are consumed by the box.
        box.setClickable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xffffffff);
        bg.setCornerRadius(Utils.getRealPixel2(12));
        box.setBackgroundDrawable(bg);
        // The box width is fixed at getRealPixel2(560) while its height follows the content;
        // CENTER_IN_PARENT keeps it in the middle of the dimmed layer.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(560), LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(box, params);

        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titleText.setTextColor(0xff333333);
        // Title and message are centred horizontally by default; the six-argument setText can
        // change this.
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        titleText.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Utils.getRealPixel2(40);
        lp.leftMargin = lp.rightMargin = Utils.getRealPixel2(40);
        box.addView(titleText, lp);

        messageText = new TextView(context);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        messageText.setTextColor(0xff666666);
        messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The message has the same margin on all four sides, which also sets the gap above the
        // button line.
        lp.topMargin = lp.bottomMargin = lp.leftMargin = lp.rightMargin = Utils.getRealPixel2(40);
        box.addView(messageText, lp);

        buttonLine = new View(context);
        buttonLine.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
        buttonLine.setVisibility(View.GONE);
        box.addView(buttonLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // The button line and row stay GONE until a button is set, so a page with no buttons ends
        // with the message.
        buttonLayout = new LinearLayout(context);
        buttonLayout.setVisibility(View.GONE);
        box.addView(buttonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90)));

        negativeButton = makeButton(context, getResources().getColor(R.color.cancel_color));
        // Both buttons have weight 1 and width 0: two visible ones share the row equally, and a
        // lone one fills it.
        buttonLayout.addView(negativeButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        buttonDivider = new View(context);
        buttonDivider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
        buttonDivider.setVisibility(View.GONE);
        buttonLayout.addView(buttonDivider, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
        positiveButton = makeButton(context, 0xfffebf27);
        buttonLayout.addView(positiveButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

    private TextView makeButton(Context context, int color) {
        TextView button = new TextView(context);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        button.setTextColor(color);
        button.setGravity(Gravity.CENTER);
        button.setVisibility(View.GONE);
        return button;
    }

    /**
     * An empty title hides the title line.
     */
    public void setText(String title, String message) {
        titleText.setText(title);
        // A null title counts as empty, while the message is always shown, even when null.
        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        messageText.setText(message);
    }

    /**
     * Sizes are in dip; the gravities are Gravity values (e.g. 1 centres a line, 3 puts it left).
     */
    public void setText(String title, int titleSize, int titleGravity, String message, int messageSize, int messageGravity) {
        setText(title, message);
        // These run after setText, so they override the default sizes and gravities.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
        titleText.setGravity(titleGravity);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, messageSize);
        messageText.setGravity(messageGravity);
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
        // Each call installs a fresh listener in place of the old one. No dismiss happens here, so
        // a listener that does not close the page leaves it on screen.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(AlertPage.this);
                }
            }
        });
        buttonLine.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
        // The divider appears only once both buttons are visible, whichever was set first.
        boolean both = negativeButton.getVisibility() == View.VISIBLE && positiveButton.getVisibility() == View.VISIBLE;
        buttonDivider.setVisibility(both ? View.VISIBLE : View.GONE);
    }

    public void setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
    }

    @Override
    public boolean onBack() {
        // With a cancel listener, the back key is consumed (true) and the listener decides what
        // happens; without one, the BasePage handling applies.
        if (cancelListener != null) {
            cancelListener.onCancel(this);
            return true;
        }
        return super.onBack();
    }
}
