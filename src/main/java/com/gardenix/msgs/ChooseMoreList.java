/*
 * A fixed-height panel of picker buttons for resource, image and consult, set in one horizontal
 * row; a tap is reported to OnItemChooseListener as the matching CHOOSE_ constant. The resource
 * button starts visible only when Configure.isLecturer() is true at construction, and the consult
 * button starts visible. showResource and showConsult switch a button between VISIBLE and GONE and
 * then recompute the container's width. The container is full width while either optional button
 * shows, and a quarter width when only the image button is left.
 */
package com.gardenix.msgs;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardenix.ctrls.IconButton;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.R;

public class ChooseMoreList extends RelativeLayout {
	/**
	 * Integer codes passed to onItemChoose to identify the tapped button.
	 */
	public static final int CHOOSE_RESOURCE = 1;
	public static final int CHOOSE_IMG = 2;
	public static final int CHOOSE_CUSTOMIZE = 3;
	public static final int CHOOSE_CONSULT = 4;
	private IconButton resourceButton;
	private IconButton imageButton;
	private IconButton consultButton;
	private LinearLayout contentLayout;
	private LinearLayout buttonRow;
	private OnItemChooseListener listener;
	public static interface OnItemChooseListener{
		public void onItemChoose(int type);
	}
	public ChooseMoreList(Context context) {
		super(context);
		initViews(context);
	}
	
	/**
	 * Taps are dropped when no listener has been set.
	 */
	private OnClickListener clickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v == imageButton){
				if(listener != null){
					listener.onItemChoose(CHOOSE_IMG);
				}
			} else if(v == resourceButton){
				if(listener != null){
					listener.onItemChoose(CHOOSE_RESOURCE);
				}
			} else if (v == consultButton){
				if(listener !=null){
					listener.onItemChoose(CHOOSE_CONSULT);
				}
			}
		}
		
	};
	private void updateContentWidth(){
		// showResource runs from initViews before consultButton exists, so this guard makes that
		// first call a no-op; the width is only recomputed on later show calls.
		if(resourceButton != null && consultButton != null){
			if(resourceButton.getVisibility() == View.VISIBLE || consultButton.getVisibility() == View.VISIBLE){
				// The cast is valid because contentLayout was added with
				// RelativeLayout.LayoutParams.
				LayoutParams lpContent = (LayoutParams)contentLayout.getLayoutParams();
				lpContent.width = Utils.getRealPixel2(Utils.getScreenW());
				contentLayout.setLayoutParams(lpContent);
			} else {
				LayoutParams lpContent = (LayoutParams)contentLayout.getLayoutParams();
				// The division happens before scaling, e.g. a screen width of 1080 gives
				// getRealPixel2(270).
				lpContent.width = Utils.getRealPixel2(Utils.getScreenW() / 4);
				contentLayout.setLayoutParams(lpContent);
			}
		}
	}
	private void initViews(Context context){
		this.setBackgroundColor(0xfffafafa);
		RelativeLayout.LayoutParams lp = null;
		
		// The container starts at full width and a scaled height of 350; the show methods change
		// only its width.
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(350));
		contentLayout = new LinearLayout(context);
		contentLayout.setGravity(Gravity.CENTER_VERTICAL);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		addView(contentLayout, lp);
		
		LinearLayout.LayoutParams llp = null;
		llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// With weight 1 in the vertical container, the row takes the container's remaining height
		// and is centred vertically.
		llp.weight = 1;
		llp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		llp.leftMargin = Utils.getRealPixel2(30);
		llp.rightMargin = Utils.getRealPixel2(30);
		buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.addView(buttonRow, llp);
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER;
		// Every button has weight 1, so visible buttons share the row width equally and GONE
		// buttons take no share.
		llp.weight = 1;
		resourceButton = new IconButton(context);
		resourceButton.setOrientation(LinearLayout.VERTICAL);
		
		resourceButton.setText("私货");
		resourceButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,13);
		resourceButton.setTextMarginTop(Utils.getRealPixel2(8));
		resourceButton.setTextColor(0xff999999);
		resourceButton.setButtonImage(R.drawable.chatpage_more_resource_normal,
				R.drawable.chatpage_more_resource_press);
		resourceButton.setIconSize(Utils.getRealPixel2(84), Utils.getRealPixel2(84));
		resourceButton.setOnClickListener(clickListener);
		buttonRow.addView(resourceButton, llp);
		// Runs before the image and consult buttons are created, so only this button's visibility
		// is set here.
		showResource(Configure.isLecturer());
		
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER;
		llp.weight = 1;
		imageButton = new IconButton(context);
		imageButton.setOrientation(LinearLayout.VERTICAL);
		imageButton.setText("图片");
		imageButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,13);
		imageButton.setTextMarginTop(Utils.getRealPixel2(8));
		imageButton.setTextColor(0xff999999);
		imageButton.setButtonImage(R.drawable.chatpage_more_image_normal,
				R.drawable.chatpage_more_image_press);
		imageButton.setIconSize(Utils.getRealPixel2(84), Utils.getRealPixel2(84));
		imageButton.setOnClickListener(clickListener);
		buttonRow.addView(imageButton, llp);
		
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER;
		llp.weight = 1;
		consultButton = new IconButton(context);
		consultButton.setOrientation(LinearLayout.VERTICAL);
		consultButton.setText("红包讨教");
		consultButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,13);
		consultButton.setTextMarginTop(Utils.getRealPixel2(8));
		consultButton.setTextColor(0xff999999);
		consultButton.setButtonImage(R.drawable.chat_consult_icon_normal,
				R.drawable.chat_consult_icon_press);
		consultButton.setIconSize(Utils.getRealPixel2(84), Utils.getRealPixel2(84));
		consultButton.setOnClickListener(clickListener);
		
		// The consult button is visible until showConsult(false) hides it.
		buttonRow.addView(consultButton, llp);
	}
	
	public void setOnItemChooseListener(OnItemChooseListener listener){
		this.listener = listener;
	}
	
	public void showConsult(boolean b){
		consultButton.setVisibility(b?View.VISIBLE:View.GONE);
		updateContentWidth();
	}
	public void showResource(boolean b){
		resourceButton.setVisibility(b?View.VISIBLE:View.GONE);
		updateContentWidth();
	}
	
}
