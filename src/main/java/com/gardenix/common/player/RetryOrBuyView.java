/*
 * A full-cover overlay with a centred message and a row of up to two pill buttons. initViews
 * builds the layout once and leaves both buttons hidden. setRetryButton and setBuyButton show a
 * button only when given a listener. setStyle may be called again at any time: it picks the
 * backdrop and rebuilds both button backgrounds.
 */
package com.gardenix.common.player;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;

/**
 * 盖在播放区上的提示：一行文字，下面是"重试"按钮，试看/试听结束时还有"购买"按钮。
 * 按钮设置了点击监听(setRetryButton/setBuyButton)后才显示。
 * style 1：试看结束，半透明底，购买按钮为主按钮；style 2：出错，黑底。
 */
public class RetryOrBuyView extends RelativeLayout {
	private TextView textView;
	private TextView retryButton;
	private TextView buyButton;

	public RetryOrBuyView(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		// Clickable so touches on the overlay are consumed here and do not reach the views beneath
		// it.
		setClickable(true);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(container, lp);

		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(0xffffffff);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		textView.setText("加载失败，请重试");
		container.addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.topMargin = Utils.getRealPixel2(30);
		LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		container.addView(buttonRow, llp);

		retryButton = createButton(context);
		buttonRow.addView(retryButton, new LinearLayout.LayoutParams(Utils.getRealPixel2(200), Utils.getRealPixel2(64)));

		// The buy button sits to the right of retry with a gap. When retry is GONE it takes no
		// room, and the row shows buy alone.
		llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(200), Utils.getRealPixel2(64));
		llp.leftMargin = Utils.getRealPixel2(40);
		buyButton = createButton(context);
		buttonRow.addView(buyButton, llp);

		// Starts in the opaque error look until a caller picks another style.
		setStyle(2);
	}

	private TextView createButton(Context context) {
		TextView button = new TextView(context);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// Hidden until a listener is set.
		button.setVisibility(GONE);
		return button;
	}

	/**
	 * solid gives the filled yellow-orange pill. Otherwise the pill is transparent with a white
	 * outline of at least 1 px, so the border never vanishes when the scaled width rounds to 0.
	 */
	private GradientDrawable buttonBackground(boolean solid) {
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(Utils.getRealPixel2(32));
		if (solid) {
			bg.setColor(0xfffebf27);
		} else {
			bg.setColor(0x00000000);
			bg.setStroke(Math.max(1, Utils.getRealPixel2(2)), 0xffffffff);
		}
		return bg;
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void setStyle(int style) {
		// Only style 1 gets the translucent backdrop; any other value gives opaque black. Fresh
		// background drawables are made for both buttons on each call.
		setBackgroundColor(style == 1 ? 0xcc000000 : 0xff000000);
		retryButton.setBackgroundDrawable(buttonBackground(false));
		retryButton.setTextColor(0xffffffff);
		buyButton.setBackgroundDrawable(buttonBackground(true));
		buyButton.setTextColor(0xffffffff);
	}

	public void setRetryButton(String text, View.OnClickListener l) {
		retryButton.setText(text);
		retryButton.setOnClickListener(l);
		// Passing a null listener hides the button again.
		retryButton.setVisibility(l != null ? VISIBLE : GONE);
	}

	public void setBuyButton(String text, View.OnClickListener l) {
		buyButton.setText(text);
		buyButton.setOnClickListener(l);
		buyButton.setVisibility(l != null ? VISIBLE : GONE);
	}

	/**
	 * Changes labels only; visibility still follows the listeners.
	 */
	public void setButtonText(String retryText, String buyText) {
		retryButton.setText(retryText);
		buyButton.setText(buyText);
	}
}
