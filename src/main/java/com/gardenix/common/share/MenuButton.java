package com.gardenix.common.share;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A share menu entry: an icon with its label (below it when the orientation is vertical). The
 * icon shows its pressed image while the whole button is pressed.
 */
public class MenuButton extends LinearLayout {
	private ImageView icon;
	private TextView label;

	public MenuButton(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setClickable(true);

		icon = new ImageView(context);
		icon.setDuplicateParentStateEnabled(true);
		addView(icon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		addView(label, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setButtonImage(int normalRes, int pressRes) {
		Drawable normal = getResources().getDrawable(normalRes);
		Drawable press = getResources().getDrawable(pressRes);
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, press);
		drawable.addState(new int[] {}, normal);
		icon.setImageDrawable(drawable);
	}

	public void setText(CharSequence text) {
		label.setText(text);
	}

	public void setTextSize(int unit, float size) {
		label.setTextSize(unit, size);
	}

	public void setTextColor(int color) {
		label.setTextColor(color);
	}

	/**
	 * Space between the icon and the label.
	 */
	public void setTextMarginTop(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) label.getLayoutParams();
		lp.topMargin = margin;
		label.setLayoutParams(lp);
	}
}
