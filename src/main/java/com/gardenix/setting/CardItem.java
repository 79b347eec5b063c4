/*
 * Builds a settings list row with a title on the left and a divider along the bottom. The right
 * side shows either a message next to an arrow or a SwitchView. The switch starts hidden, so a new
 * row is in arrow mode until isShowArrow(false) is called. While the switch is visible, onLayout
 * installs a TouchDelegate that extends its touch area to the left.
 */
package com.gardenix.setting;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class CardItem extends RelativeLayout {

	private TextView titleView;
	private TextView messageView;
	private View bottomLine;
	private SwitchView switchView;
	private ImageView arrowView;
	
	@SuppressWarnings("deprecation")
	public CardItem(Context context) {
		super(context);
		
		initViews(context);
	}

	private void initViews(Context context) {
		// The selector makes the row white and changes its color while pressed.
		setBackgroundDrawable(Utils.newSelector(context, R.color.white, R.color.item_cilck2));
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		lp.leftMargin = Utils.getRealPixel2(this.getContext().getResources().getInteger(R.integer.page_margin));
		titleView = new TextView(context);
		titleView.setTextColor(0xFF333333);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		addView(titleView, lp);
		
		lp = new LayoutParams(Utils.getRealPixel2(14), Utils.getRealPixel2(24));
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.rightMargin = Utils.getRealPixel2(this.getContext().getResources().getInteger(R.integer.page_margin));
		arrowView = new ImageView(context);
		arrowView.setId(Utils.generateViewId());
		arrowView.setBackgroundResource(R.drawable.framework_arrows);
		addView(arrowView, lp);
		
		// The message is placed LEFT_OF the arrow, which is why the arrow needs a generated id;
		// the switch takes the same right-aligned spot as the arrow, and only one of the two is
		// ever visible.
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(LEFT_OF,arrowView.getId());
		lp.rightMargin =Utils.getRealPixel2(15);
		messageView = new TextView(context);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		messageView.setTextColor(0xFFAAAAAA);
		addView(messageView, lp);
		
		lp = new LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(52));
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.rightMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));
		switchView = new SwitchView(context);
		switchView.setId(Utils.generateViewId());
		switchView.setVisibility(GONE);
		addView(switchView, lp);
		
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		lp.addRule(ALIGN_PARENT_BOTTOM);
		lp.leftMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));
		bottomLine = new View(context);
		bottomLine.setBackgroundColor(0xFFEBEBEB);
		addView(bottomLine, lp);
	}
	
	public SwitchView getSwitchView(){
		return switchView;
	}
	
	/**
	 * Passes the state straight to SwitchView.isOnSwtich.
	 */
	public void isOpenSwitch(boolean b){
		switchView.isOnSwtich(b);
	}
	
	/**
	 * True shows the arrow and message and hides the switch; false does the reverse, so the
	 * message is hidden in switch mode.
	 */
	public void isShowArrow(boolean b){
		if(b){
			switchView.setVisibility(GONE);
			arrowView.setVisibility(VISIBLE);
			messageView.setVisibility(VISIBLE);
		}else {
			switchView.setVisibility(VISIBLE);
			arrowView.setVisibility(GONE);
			messageView.setVisibility(GONE);
		}
		
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if(switchView.getVisibility() == View.VISIBLE){
			// Widen the switch's touch area to the left
			Rect rect = new Rect(r - switchView.getWidth() - Utils.getRealPixel2(80), 0, r, b);
			// Touches inside the rectangle go to switchView, so taps up to 80 scaled units left of
			// the switch reach it too.
			setTouchDelegate(new TouchDelegate(rect, switchView));
		}
		
	}

	public void setBtmLinesMarginLeft(int left){
		// Changes the existing LayoutParams in place without calling requestLayout, so the new
		// margin shows on the next layout pass.
		LayoutParams lp = (LayoutParams) bottomLine.getLayoutParams();
		lp.leftMargin = left;
	}
	
	/**
	 * Takes a View visibility constant such as VISIBLE or GONE.
	 */
	public void setBtmLinesVisable(int visable){
		bottomLine.setVisibility(visable);
	}
	
	public void setMessage(String message) {
		this.messageView.setText(message);
	}
	
	/**
	 * The size is read in dip, matching the unit the constructor uses.
	 */
	public void setMessageTextSize(int size) {
		this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}
	
	public void setTitle(String title) {
		this.titleView.setText(title);
	}
	
	public void setTitleColor(int color) {
		this.titleView.setTextColor(color);
	}
	
	public void setTitleSize(int size) {
		this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}
	
}
