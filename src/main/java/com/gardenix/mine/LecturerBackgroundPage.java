/*
 * Shows a scrollable menu of six card items for lecturer tools, arranged in three pairs. In each
 * pair the first item has a top gap and the second hides its bottom line. One click listener
 * dispatches by view identity and opens the matching page or link. userCenterData arrives only
 * through setAppraise and affects two items: the new-share link and the appraise popup, which
 * stays closed until it is set.
 */
package com.gardenix.mine;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ScrollView;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.AppraisePopupPage;
import com.gardenix.mine.resource.AlbumListPage;
import com.gardenix.mine.resource.AlbumPage;
import com.gardenix.msgs.consult.ConsultListPage;
import com.gardenix.request.bean.UserCenterData;
import com.gardenix.setting.CardItem;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.HashMap;

public class LecturerBackgroundPage extends BasePage {
	private ImageView backButton;
	
	private CardItem myShareItem;
	private CardItem newShareItem;
	private CardItem myGoodsItem;
	private CardItem soldOrdersItem;
	private CardItem redPacketConsultItem;
	private CardItem appraiseItem;
	
	/**
	 * Null until setAppraise is called. The click handler checks it before use.
	 */
	private UserCenterData userCenterData;
	
	/**
	 * Gap above the first item of each pair.
	 */
	private int topMargin = Utils.getRealPixel2(20);
	private int itemHeight = Utils.getRealPixel2(90);
	
	public LecturerBackgroundPage(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		setBackgroundColor(0xfff7f7f9);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		layoutParams.addRule(ALIGN_PARENT_TOP);
		TopBar topbar = new TopBar(getContext());
		topbar.setId(Utils.generateViewId());
		addView(topbar, layoutParams);
		
		TextView titleTv = new TextView(getContext());
		titleTv.setText("讲师后台");
		titleTv.setTextColor(0xff333333);
		titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(CENTER_IN_PARENT);
		topbar.addView(titleTv, layoutParams);
		
		backButton = new ImageView(getContext());
		backButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
		backButton.setOnClickListener(clickListener);
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(CENTER_VERTICAL);
		topbar.addView(backButton, layoutParams);
		
		ScrollView scrollView = new ScrollView(getContext());
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.BELOW, topbar.getId());
		addView(scrollView, layoutParams);
		
		LinearLayout contentView = new LinearLayout(getContext());
		contentView.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(contentView);
		
		// Each pair is built the same way: the first item gets topMargin, and the second follows
		// directly and hides its bottom line.
		myShareItem = new CardItem(getContext());
		myShareItem.setTitle("我的分享会");
		myShareItem.isShowArrow(true);
		myShareItem.setOnClickListener(clickListener);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
		layoutParams2.topMargin = topMargin;
		contentView.addView(myShareItem, layoutParams2);
		
		newShareItem = new CardItem(getContext());
		newShareItem.setTitle("新建分享会");
		newShareItem.isShowArrow(true);
		newShareItem.setOnClickListener(clickListener);
		newShareItem.setBtmLinesVisable(View.GONE);
		layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
		contentView.addView(newShareItem, layoutParams2);
		
		myGoodsItem = new CardItem(getContext());
		myGoodsItem.setTitle("我发布的私货");
		myGoodsItem.isShowArrow(true);
		myGoodsItem.setOnClickListener(clickListener);
		layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
		layoutParams2.topMargin = topMargin;
		contentView.addView(myGoodsItem, layoutParams2);
		
		soldOrdersItem = new CardItem(getContext());
		soldOrdersItem.setTitle("售出私货订单");
		soldOrdersItem.isShowArrow(true);
		soldOrdersItem.setOnClickListener(clickListener);
		soldOrdersItem.setBtmLinesVisable(View.GONE);
		layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
		contentView.addView(soldOrdersItem, layoutParams2);
		
		redPacketConsultItem = new CardItem(getContext());
		redPacketConsultItem.setTitle("收到红包讨教");
		redPacketConsultItem.isShowArrow(true);
		redPacketConsultItem.setOnClickListener(clickListener);
		layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
		layoutParams2.topMargin = topMargin;
		contentView.addView(redPacketConsultItem, layoutParams2);
		
		appraiseItem = new CardItem(getContext());
		appraiseItem.setTitle("综合评价");
		appraiseItem.isShowArrow(true);
		appraiseItem.setOnClickListener(clickListener);
		appraiseItem.setBtmLinesVisable(View.GONE);
		layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
		contentView.addView(appraiseItem, layoutParams2);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Branches are independent ifs. Each view matches at most one, since every listener
			// target is a distinct view.
			if (v == backButton) {
				((Activity) getContext()).onBackPressed();
			}
			if (v == myShareItem) {
				MeetingListPage page = new MeetingListPage(getContext());
				// The argument 2 is passed as the order page type, and it is used the same way as
				// setConsultType(2) below.
				page.setOrderPageType(2);
				Main.getInstance().popupPage(page, true);
			}
			if (v == newShareItem) {
				// Prefers the meeting_apply link from userCenterData when it is present and not
				// empty. Otherwise it opens a fixed address.
				if (userCenterData != null && userCenterData.meeting_apply != null && !userCenterData.meeting_apply.isEmpty()) {
					Main.getInstance().openLink(userCenterData.meeting_apply);
				}else {
					Main.getInstance().openLink("http://share.gardenix.com/pages/topic/xjfxh.php");
				}
			}
			if (v == myGoodsItem) {
				// Opens the album list for the current login uid in browse mode with the admin
				// identity.
				AlbumListPage page = new AlbumListPage(getContext());
				page.setUserIdentity(AlbumPage.UserIdentity.ADMIN);
				page.setUserId(Configure.getLoginUid());
				page.setPageType(AlbumListPage.TYPE_BROWSE);
				Main.getInstance().popupPage(page, true);
			}
			if (v == soldOrdersItem) {
				// Loads the page through PageLoader and hands it a pid parameter through
				// callMethod. A failure there is printed, and the page is not shown.
				IPage page = PageLoader.loadPage(PageLoader.PAGE_SELLLIST, getContext());
				if (page != null) {
					try {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("pid", "1330014");
						page.callMethod("setParams", params);
						Main.getInstance().popupPage(page, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (v == redPacketConsultItem) {
				ConsultListPage page = new ConsultListPage(getContext());
				page.setConsultType(2);
				Main.getInstance().popupPage(page, true);
			}
			if (v == appraiseItem) {
				// Stays inert until setAppraise has supplied data. Once it has, the popup gets the
				// title, value and rule from appraise, plus trade_num.
				if (userCenterData != null){
					AppraisePopupPage page = new AppraisePopupPage(getContext());
					page.setAppraise(userCenterData.appraise.title, userCenterData.appraise.value, userCenterData.appraise.rule, userCenterData.trade_num);
					Main.getInstance().popupPage(page, false);
				}
			}
		}
	};
	
	/**
	 * Stores the reference that the new-share and appraise items read when clicked. Calling it
	 * again replaces the data used by later clicks.
	 */
	public void setAppraise(UserCenterData userCenterData) {
		this.userCenterData = userCenterData;
	}
	
}
