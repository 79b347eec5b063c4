/*
 * Shows a modal confirm dialog over a dark translucent backdrop: a centred white rounded card with
 * a caller-set title and a row holding cancel and follow buttons. The page is its own click
 * listener. Taps on the backdrop or cancel dismiss it through the activity's back press, taps on
 * the card are absorbed, and a follow tap is passed to the caller's listener without closing the
 * dialog here.
 */
package com.gardenix.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.IconButton;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class FollowPopupPage extends BasePage implements View.OnClickListener{

	private TextView cancelButton;
	private IconButton followButton;
	private TextView titleView;
	public FollowPopupPage(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		// Alpha 0x99 over black dims the page underneath, and the click listener makes backdrop
		// taps dismiss.
		setBackgroundColor(0x99000000);
		setOnClickListener(this);
		
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(Utils.getRealPixel2(10));
		bg.setColor(Color.WHITE);
		
		LinearLayout contentContainer = new LinearLayout(getContext());
		// Giving the card a listener makes it consume taps, so a tap inside the card never reaches
		// the backdrop; onClick has no branch for it, so nothing happens.
		contentContainer.setOnClickListener(this);
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		contentContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		contentContainer.setBackgroundDrawable(bg);
		contentContainer.setPadding(Utils.getRealPixel2(40), 0, Utils.getRealPixel2(40), 0);
		RelativeLayout.LayoutParams contentContainerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		contentContainerParams.leftMargin = Utils.getRealPixel2(60);
		contentContainerParams.rightMargin = Utils.getRealPixel2(60);
		addView(contentContainer, contentContainerParams);
		
		titleView = new TextView(getContext());
		titleView.setId(Utils.generateViewId());
		titleView.setTextColor(0xff666666);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleViewParams.gravity = Gravity.CENTER_HORIZONTAL;
		titleViewParams.topMargin = Utils.getRealPixel2(75);
		contentContainer.addView(titleView, titleViewParams);
		
		LinearLayout container = new LinearLayout(getContext());
		// Top padding spaces the buttons 75 scaled pixels below the title, and bottom padding
		// keeps them off the card edge.
		container.setPadding(0, Utils.getRealPixel2(75), 0, Utils.getRealPixel2(40));
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		containerParams.gravity = Gravity.CENTER_HORIZONTAL;
		contentContainer.addView(container, containerParams);

		GradientDrawable cancelBg = new GradientDrawable();
		// Unlike the follow button, this radius is in raw pixels and not scaled through
		// getRealPixel2.
		cancelBg.setCornerRadius(180);
		cancelBg.setStroke(Utils.getRealPixel2(2), 0xffdddddd);
		
		GradientDrawable cancelBgPress = new GradientDrawable();
		cancelBgPress.setCornerRadius(180);
		cancelBgPress.setStroke(Utils.getRealPixel2(2), 0xffeeeeee);
		cancelButton = new TextView(getContext());
		cancelButton.setText("取消");
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		// Grey text normally and a lighter grey while pressed, matching the lighter stroke of the
		// pressed background.
		cancelButton.setTextColor(Utils.createColorStateList(0xff999999, 0xffcccccc));
		cancelButton.setBackgroundDrawable(Utils.newSelector(cancelBg, cancelBgPress));
		cancelButton.setOnClickListener(this);
		LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
		cancelButtonParams.rightMargin = Utils.getRealPixel2(25);
		// Both buttons carry weight 1 so they split the row; the right margin leaves a gap before
		// the follow button.
		cancelButtonParams.weight = 1;
		container.addView(cancelButton, cancelButtonParams);		

		
		GradientDrawable followBg = new GradientDrawable();
		followBg.setCornerRadius(Utils.getRealPixel2(150));
		followBg.setColor(0xfffebf27);
		
		GradientDrawable followBgPress = new GradientDrawable();
		followBgPress.setCornerRadius(Utils.getRealPixel2(150));
		followBgPress.setColor(0xfffeb268);
		
		followButton = new IconButton(getContext());
		followButton.setText("关注");
		followButton.setGravity(Gravity.CENTER);
		followButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		followButton.setTextColor(Color.WHITE);
		followButton.setBackgroundDrawable(Utils.newSelector(followBg, followBgPress));
		followButton.setButtonImage(R.drawable.usercenter_follow_white, R.drawable.usercenter_follow_white);
		followButton.setOnClickListener(this);
		LinearLayout.LayoutParams followButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
		followButtonParams.weight = 1;
		container.addView(followButton, followButtonParams);
		
	}

	@Override
	public void onClick(View v) {
		// The back press is how the dialog closes; the cast needs the page's context to be an
		// Activity.
		if(v == this || v == cancelButton) {
			((Activity)getContext()).onBackPressed();
		}
		// Forwarded only when a listener is set; this class leaves the dialog open, so closing it
		// after following is up to the caller.
		if(v == followButton && mOnFollowBtnClickListener != null) {
			mOnFollowBtnClickListener.onClick(followButton);
		}
	}
	
	public View.OnClickListener mOnFollowBtnClickListener;
	/**
	 * Replaces any earlier listener; passing null makes follow taps do nothing.
	 */
	public void setOnFollowBtnClickListener(View.OnClickListener cancelFollowBtnClickListener) {
		this.mOnFollowBtnClickListener = cancelFollowBtnClickListener;
	}
	
	/**
	 * The title view stays empty until this is called.
	 */
	public void setTitle(String title) {
		titleView.setText(title);
	}
}
