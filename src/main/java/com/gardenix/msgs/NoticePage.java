/*
 * Full-screen page showing a group notice under a top bar that has a back button and a centred
 * title. The constructor builds all views. setNotice only passes the notice to the NoticeView,
 * which the constructor always creates, so it may be called at any time after construction. The
 * back button hands control to the hosting Activity's back handling.
 */
package com.gardenix.msgs;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class NoticePage extends BasePage implements View.OnClickListener {

	private ImageButton backButton;
	private TextView titleView;
	private NoticeView noticeView;
	
	public NoticePage(Context context) {
		super(context);
		
		setBackgroundColor(0xffF7F7F9);
		
		TopBar topbar = new TopBar(context);
		topbar.setId(Utils.generateViewId());
		// The bar height comes from an integer resource and is scaled through getRealPixel2, as
		// are the 60-unit margins below.
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(context.getResources().getInteger(R.integer.topbar_height)));
		addView(topbar, lParams);
		
		lParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		backButton = new ImageButton(getContext());
		backButton.setOnClickListener(this);
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		topbar.addView(backButton, lParams);

		titleView = new TextView(context);
		titleView.setTextColor(0xff333333);
		titleView.setText("分享会公告");
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		lParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		topbar.addView(titleView, lParams);
		
		noticeView = new NoticeView(context);
		lParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.BELOW, topbar.getId());
		lParams.setMargins(Utils.getRealPixel2(60), Utils.getRealPixel2(60), Utils.getRealPixel2(60), Utils.getRealPixel2(60));
		addView(noticeView, lParams);
	}

	@Override
	public void onClick(View v) {
		// Assumes the page's context is an Activity; any other context makes this cast throw.
		if(v == backButton)
			((Activity)getContext()).onBackPressed();
	}
	
	@Override
	public void onClose() {
		super.onClose();
		
	}
	
	public void setNotice(GroupListData.Notice notice){
		// Shown with the NoticeView's own layout; no field of the notice is read here.
		noticeView.setNoticeInfo(notice);
	}
}
