/*
 * Builds a clickable LinearLayout holding an ImageView and a TextView, both of which copy the
 * layout's drawable state, so a pressed button shows the pressed icon and text color. Icon images
 * become a StateListDrawable and text colors a ColorStateList, each with the pressed entry ahead
 * of a catch-all entry. The space between icon and label goes into the label's left or top margin
 * depending on the orientation at the time setSpace is called.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button made of an icon and a label: the label sits right of the icon (horizontal, the
 * default) or below it (vertical). The icon and the label follow the pressed state of the whole
 * button. The label is hidden while it has no text.
 */
public class IconButton extends LinearLayout {
    protected ImageView iconView;
    protected TextView textView;

    public IconButton(Context context) {
        super(context);
        init(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setGravity(Gravity.CENTER);
        // Being clickable lets the layout itself take presses and enter the pressed state that its
        // children copy.
        setClickable(true);

        iconView = new ImageView(context);
        // The icon takes its drawable state from this layout rather than from touches of its own.
        iconView.setDuplicateParentStateEnabled(true);
        addView(iconView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        textView = new TextView(context);
        textView.setDuplicateParentStateEnabled(true);
        textView.setGravity(Gravity.CENTER);
        textView.setVisibility(View.GONE);
        addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setButtonImage(int normalRes, int pressRes) {
        setButtonDrawable(getResources().getDrawable(normalRes), getResources().getDrawable(pressRes));
    }

    public void setButtonImage(Drawable normal, Drawable press) {
        setButtonDrawable(normal, press);
    }

    /**
     * Null drawables clear the icon.
     */
    public void setButtonDrawable(Drawable normal, Drawable press) {
        if (normal == null && press == null) {
            iconView.setImageDrawable(null);
            return;
        }
        // StateListDrawable uses the first entry that matches, and the empty state set matches
        // every state, so the pressed entry must be added first.
        StateListDrawable selector = new StateListDrawable();
        if (press != null) {
            selector.addState(new int[]{android.R.attr.state_pressed}, press);
        }
        if (normal != null) {
            selector.addState(new int[]{}, normal);
        }
        iconView.setImageDrawable(selector);
    }

    public void setIconSize(int width, int height) {
        // The cast holds because init added iconView with LinearLayout.LayoutParams; FIT_CENTER
        // scales the image to the new size while keeping its aspect ratio.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iconView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setLayoutParams(lp);
    }

    public void isShowIcon(boolean show) {
        iconView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setText(String text) {
        textView.setText(text);
        // The label is GONE for null or empty text, so it takes no space.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextColor(ColorStateList colors) {
        textView.setTextColor(colors);
    }

    /**
     * ColorStateList also returns the first matching entry, so the pressed color is listed ahead
     * of the empty set that matches everything.
     */
    public void setTextColor(int normal, int press) {
        textView.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{press, normal}));
    }

    /**
     * The single-argument TextView.setTextSize takes scaled pixels.
     */
    public void setTextSize(int size) {
        textView.setTextSize(size);
    }

    public void setTextSize(int unit, int size) {
        textView.setTextSize(unit, size);
    }

    public void setTextMarginLeft(int margin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
        lp.leftMargin = margin;
        textView.setLayoutParams(lp);
    }

    public void setTextMarginTop(int margin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
        lp.topMargin = margin;
        textView.setLayoutParams(lp);
    }

    /**
     * Space between the icon and the label, taken along the current orientation.
     */
    public void setSpace(int space) {
        // The orientation is read now, so a later setOrientation does not move the margin already
        // set.
        if (getOrientation() == VERTICAL) {
            setTextMarginTop(space);
        } else {
            setTextMarginLeft(space);
        }
    }
}
