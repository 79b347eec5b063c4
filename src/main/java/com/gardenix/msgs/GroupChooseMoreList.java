/*
 * Builds a light-grey panel with one row of four icon buttons and reports which one was tapped
 * through a single listener, as an integer code. Each button routes its clicks to one shared click
 * listener. That listener compares the clicked view against the stored button fields and forwards
 * the matching CHOOSE_ constant. Callers must call setLiveStatus and setSlienceStatus to bring two
 * of the buttons' label and icon in line with the group's current state. Until then, those buttons
 * show the defaults set in initViews.
 */
package com.gardenix.msgs;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardenix.ctrls.IconButton;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class GroupChooseMoreList extends RelativeLayout {
	private LinearLayout buttonContainer;
	/**
	 * Kept as fields so the shared click listener can identify the source view by reference, and
	 * so the status setters can restyle the buttons later.
	 */
	private IconButton resourceButton, imageButton, liveButton, silenceButton;
	
	/**
	 * Codes handed to OnItemChooseListener.onItemChoose; they are distinct, so a receiver can
	 * switch on them.
	 */
	public static final int CHOOSE_RESOURCE = 1;
	public static final int CHOOSE_IMG = 2;
	public static final int CHOOSE_SLIENCE = 3;
	public static final int CHOOSE_LIVE = 4;
	
	/**
	 * One instance serves all four buttons; a view that is not one of them falls through every
	 * branch and produces no callback.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each branch checks the listener separately, so taps before setOnItemChooseListener
			// are silently ignored.
			if (v == silenceButton) {
				if (itemChooseListener != null) itemChooseListener.onItemChoose(CHOOSE_SLIENCE);
			} else if (v == imageButton) {
				if (itemChooseListener != null) itemChooseListener.onItemChoose(CHOOSE_IMG);
			} else if (v == resourceButton) {
				if (itemChooseListener != null) itemChooseListener.onItemChoose(CHOOSE_RESOURCE);
			} else if(v == liveButton) {
				if (itemChooseListener != null) itemChooseListener.onItemChoose(CHOOSE_LIVE);
			} 
		}
	};
	
	public GroupChooseMoreList(Context context) {
		super(context);
		initViews(context);
	}
	
	/**
	 * Builds the whole tree once at construction: panel, then vertical container, then one
	 * horizontal row, then four buttons. Sizes pass through Utils.getRealPixel2.
	 */
	private void initViews(Context context) {
		setBackgroundColor(0xFFFAFAFA);
		// The container fills the panel width but has a fixed height from
		// Utils.getRealPixel2(350).
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(350));
		buttonContainer = new LinearLayout(context);
		buttonContainer.setGravity(Gravity.CENTER_VERTICAL);
		buttonContainer.setOrientation(LinearLayout.VERTICAL);
		addView(buttonContainer, lp);
		
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// With weight 1 as the only child of the vertical container, the row takes all of the
		// container's leftover height. CENTER_VERTICAL then centres the buttons within that
		// height.
		lp2.weight = 1;
		lp2.gravity = Gravity.CENTER_VERTICAL;
		lp2.leftMargin = Utils.getRealPixel2(30);
		lp2.rightMargin = Utils.getRealPixel2(30);
		LinearLayout buttonLine1 = new LinearLayout(context);
		buttonLine1.setOrientation(LinearLayout.HORIZONTAL);
		buttonContainer.addView(buttonLine1, lp2);
		
		
		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Every button carries weight 1, so the row's spare width is split four ways. Each button
		// therefore gets one quarter of the width left after the margins, whatever its label
		// length.
		lp4.weight = 1;
		lp4.gravity = Gravity.CENTER;
		resourceButton = new IconButton(context);
		resourceButton.setOrientation(LinearLayout.VERTICAL);
		resourceButton.setText("私货");
		resourceButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		resourceButton.setTextMarginTop(Utils.getRealPixel2(8));
		resourceButton.setTextColor(0xFF999999);
		resourceButton.setButtonImage(R.drawable.chatpage_more_resource_normal, R.drawable.chatpage_more_resource_press);
		resourceButton.setIconSize(Utils.getRealPixel2(84), Utils.getRealPixel2(84));
		resourceButton.setOnClickListener(clickListener);
		buttonLine1.addView(resourceButton, lp4);
		
		LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp5.weight = 1;
		lp5.gravity = Gravity.CENTER;
		imageButton = new IconButton(context);
		imageButton.setOrientation(LinearLayout.VERTICAL);
		imageButton.setText("图片");
		imageButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		imageButton.setTextMarginTop(Utils.getRealPixel2(8));
		imageButton.setTextColor(0xFF999999);
		imageButton.setButtonImage(R.drawable.chatpage_more_image_normal, R.drawable.chatpage_more_image_press);
		imageButton.setIconSize(Utils.getRealPixel2(84), Utils.getRealPixel2(84));
		imageButton.setOnClickListener(clickListener);
		buttonLine1.addView(imageButton, lp5);
		
		LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp7.weight = 1;
		lp7.gravity = Gravity.CENTER;
		// Its default label and icons match the branch that setSlienceStatus takes for
		// SILENCE_STATUS_OFF.
		silenceButton = new IconButton(context);
		silenceButton.setOrientation(LinearLayout.VERTICAL);
		silenceButton.setText("禁言");
		silenceButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		silenceButton.setTextMarginTop(Utils.getRealPixel2(8));
		silenceButton.setTextColor(0xFF999999);
		silenceButton.setButtonImage(R.drawable.group_silence_off_normal, R.drawable.group_silence_off_hover);
		silenceButton.setIconSize(Utils.getRealPixel2(84), Utils.getRealPixel2(84));
		silenceButton.setOnClickListener(clickListener);
		buttonLine1.addView(silenceButton, lp7);
		
		
		LinearLayout.LayoutParams lp8 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp8.weight = 1;
		lp8.gravity = Gravity.CENTER;
		// Its default label and icons match the non-ended branch of setLiveStatus.
		liveButton = new IconButton(context);
		liveButton.setOrientation(LinearLayout.VERTICAL);
		liveButton.setText("结束直播");
		liveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		liveButton.setTextMarginTop(Utils.getRealPixel2(8));
		liveButton.setTextColor(0xFF999999);
		liveButton.setButtonImage(R.drawable.group_close_live_normal, R.drawable.group_close_live_hover);
		liveButton.setIconSize(Utils.getRealPixel2(84), Utils.getRealPixel2(84));
		liveButton.setOnClickListener(clickListener);
		buttonLine1.addView(liveButton, lp8);
	}
	
	/**
	 * Any status other than STATUS_LIVE_END restores the default label and pressed/normal icon
	 * pair, so the call can toggle back as well as forward.
	 */
	public void setLiveStatus(String status) {
		if (GroupListData.Meeting.STATUS_LIVE_END.equals(status)){
			// The same drawable is passed for both states, so the ended button shows no pressed
			// change.
			liveButton.setButtonImage(R.drawable.group_live_end_enable_normal, R.drawable.group_live_end_enable_normal);
			liveButton.setText("直播已结束");
		} else {
			liveButton.setButtonImage(R.drawable.group_close_live_normal, R.drawable.group_close_live_hover);
			liveButton.setText("结束直播");
		}
	}
	
	public void setOnItemChooseListener(OnItemChooseListener l) {
		this.itemChooseListener = l;
	}
	/**
	 * Null until setOnItemChooseListener is called; passing null later turns the callbacks off
	 * again.
	 */
	private OnItemChooseListener itemChooseListener;
	public static interface OnItemChooseListener {
		public void onItemChoose(int type);
	}
	
	/**
	 * Only the off, on and all-on values change the button; any other value, including one not
	 * listed here, leaves the current look untouched.
	 */
	public void setSlienceStatus(String status) {
		if (GroupListData.GroupData.SILENCE_STATUS_OFF.equals(status)){
			silenceButton.setText("禁言");
			silenceButton.setButtonImage(R.drawable.group_silence_off_normal, R.drawable.group_silence_off_hover);
		} else if (GroupListData.GroupData.SILENCE_STATUS_ON.equals(status)
				|| GroupListData.GroupData.SILENCE_STATUS_ALL_ON.equals(status)) {
			silenceButton.setText("解除禁言");
			// Both states use one drawable, so the silenced button shows no pressed change.
			silenceButton.setButtonImage(R.drawable.group_silence_on_normal, R.drawable.group_silence_on_normal);
		}
	}
	
	
}
