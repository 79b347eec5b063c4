/*
 * Pages through a user's meeting lists in a pull-to-refresh list, choosing one of three request
 * kinds by the page type. setOrderPageType or setParams sets the type and starts the first load.
 * Each response goes to meetingListListener, which adds to or replaces the shared meetings list
 * and tracks loadedCount as the next offset. Pull-down calls reloadFromStart, pull-up calls
 * loadData for the next page, and the adapter draws meetings as ShareMeetingItem rows.
 */
package com.gardenix.mine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.metting.ShareMeetingItem;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.MeetingListInfo;
import com.gardenix.request.bean.MettingInfoData;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MeetingListPage extends BasePage {
	public static final int PAGE_JOIN_MEETING = 1;
	public static final int PAGE_MY_MEETING = 2;
	public static final int PAGE_MANAGE_MEETING = 3;

	/**
	 * Stays 0 until a type is set, and loadData sends nothing for 0.
	 */
	private int pageType = 0;
	/**
	 * Number of items received since the last reload; it is also the offset of the next request.
	 */
	private int loadedCount = 0;
	/**
	 * Can only grow, because reloadFromStart raises it to cover items already shown.
	 */
	private int pageSize = 20;

	private MeetingAdapter adapter;
	private List<MettingInfoData> meetings = new ArrayList<MettingInfoData>();
	private TextView titleView;
	private PullToRefreshLayout refreshLayout;
	private ListView listView;
	private StatusTips statusTips;
	private ImageView backButton;

	private OnResponseListener<MeetingListInfo> meetingListListener = new OnResponseListener<MeetingListInfo>(){
		@Override
		public void onCacheCallback(MeetingListInfo result) {
		}
		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// The loading tip shows only while the list is empty, so a refresh or load-more over
			// shown items keeps them visible.
			if(state != RequestContoller.RequestState.FINISH && meetings.size() == 0)
				statusTips.showLoading();
		}
		@Override
		public void onResponse(final MeetingListInfo result, String url, final int reqCode) {
			statusTips.hide();
			// Load-more is switched on here and switched off again below once the last page has
			// arrived.
			refreshLayout.setBottomEnable(true);
			refreshLayout.setVisibility(VISIBLE);
			if(result != null){
				if(result.list != null && result.list.size() != 0){
					// An offset of 0 means a reload, so old items are cleared only when new ones
					// arrive and stay on screen until then.
					if(loadedCount == 0){
						meetings.clear();
						refreshLayout.setBottomEnable(true);
					}
					meetings.addAll(result.list);	
					loadedCount += result.list.size();
					// A short page marks the end: with pageSize 20, a reply of 13 items turns
					// load-more off.
					if(result.list.size() < pageSize){
						refreshLayout.setBottomEnable(false);
					}
				}else{
					refreshLayout.setBottomEnable(false);
					// Because && binds tighter than ||, this holds when the list is null, or when
					// it is empty on the first page.
					if(result.list == null || result.list.size() == 0 && loadedCount == 0){
						meetings.clear();
						refreshLayout.setVisibility(GONE);
						statusTips.showNoContent("暂无内容");
					}else if(result.list != null){
						// An empty page after earlier pages keeps the shown items and only shows a
						// toast.
						Toast.makeText(getContext(), "已全部加载", 0).show();
					}
				}
				// The adapter is not notified here; the list is refreshed through onSlidingFinish.
				refreshLayout.onRefreshFinish();
			}else{
				// A null result shows the failure tip only when nothing is listed.
				if(meetings.size() == 0)
					statusTips.showAccessFail();
				refreshLayout.onRefreshFinish();
			}
			
		}
	};
	
	private OnResponseListener<Common> actionListener = new OnResponseListener<Common>(){
		@Override
		public void onCacheCallback(Common result) {
		}
		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
		}
		@Override
		public void onResponse(final Common result, String url, final int reqCode) {
			// The server message is shown whether or not the action succeeded.
			if(result != null){
				Toast.makeText(getContext(), result.message, 0).show();
				// On success the page goes back and then reloads from the first item, so the list
				// shows the changed data.
				if(DataResult.isSuccess(result.result)){
					((Activity)getContext()).onBackPressed();
					reloadFromStart();
				}
			}
		}
	};
	
	public MeetingListPage(Context context) {
		super(context);
		initView();
	}
	
	private void initView(){
		// Light grey, fully opaque background.
		setBackgroundColor(0xfff7f7f9);
		RelativeLayout.LayoutParams params = null;
        
		TopBar topBar = new TopBar(getContext());
		// The id lets the refresh layout be placed below the top bar.
		int topBar_id = Utils.generateViewId();
		topBar.setId(topBar_id);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(topBar, params);
		
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(getContext());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		titleView.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(titleView, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageView(getContext());
		backButton.setOnClickListener(backClickListener);
		backButton.setBackground(Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
		topBar.addView(backButton, params);
		
		adapter = new MeetingAdapter();
		
		refreshLayout = new PullToRefreshLayout(getContext());
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, topBar_id);
		addView(refreshLayout, params);
		
		listView = new ListView(getContext());
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(Utils.getRealPixel2(0));
		listView.setCacheColorHint(0);
		listView.setScrollBarColor(0);
		GradientDrawable bgDrawable = new GradientDrawable();
		// A transparent selector hides the default pressed highlight on rows.
		listView.setSelector(bgDrawable);
		bgDrawable.setColor(Color.TRANSPARENT);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		refreshLayout.addView(listView, params);
		refreshLayout.setRefreshMode(2);
		
		RelativeLayout footer = new RelativeLayout(getContext());
		View footerMask = new View(getContext());
		footerMask.setBackgroundColor(Color.TRANSPARENT);
		// A transparent 50-unit footer leaves empty space after the last row.
		footer.addView(footerMask, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(50)));
		listView.addFooterView(footer);
		
		listView.setAdapter(adapter);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		statusTips = new StatusTips(getContext());
		statusTips.setVisibility(View.GONE);
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			@Override
			public void onRetry() {
				// A retry resends the request at the current offset.
				loadData();
			}
		});
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {

			@Override
			public void onVisibleChanged(boolean isVisible) {
				// While no meeting is listed, the list area hides whenever the status tip shows,
				// so the two do not overlap.
				if(meetings == null || meetings.size() == 0){
					refreshLayout.setVisibility(isVisible?GONE:VISIBLE);
				}
			}
		});
		addView(statusTips, params);

		adapter.notifyDataSetChanged();
		refreshLayout.setOnRefreshListener(refreshListener);
	}
	
	// Reloads from the first item, keeping at least as many items as are already shown
	private void reloadFromStart(){
		// Example: with 45 items loaded and pageSize 20, pageSize becomes 45 and the request asks
		// for 45 items from offset 0, so the refreshed list is as long as before.
		pageSize = loadedCount > pageSize ? loadedCount : pageSize;
		loadedCount = 0;
		loadData();
	}
	
	/**
	 * Sends the request for the current page type, offset and page size. Any other pageType,
	 * including the initial 0, sends nothing.
	 */
	public void loadData(){
		if(pageType == PAGE_JOIN_MEETING){
			// The joined and own lists are asked for the logged-in user; the manage list takes no
			// user id.
			RequestUtils.getJoinMeetingList(Configure.getLoginUid(), loadedCount, pageSize, meetingListListener);
		}else if(pageType == PAGE_MY_MEETING){
			RequestUtils.getMeetingList(Configure.getLoginUid(), loadedCount, pageSize, meetingListListener);
		}else if(pageType == PAGE_MANAGE_MEETING){
			RequestUtils.getManageMeetingList(loadedCount, pageSize, meetingListListener);
		}
	}
	
	
	@Override
	public void onClose() {
		// Removing both listeners stops responses that arrive later from touching this page's
		// views.
		RequestUtils.removeOnResponseListener(meetingListListener);
		RequestUtils.removeOnResponseListener(actionListener);
		super.onClose();
	}
	
	/**
	 * Sets the title for the type and starts the first load, so it must be called before any
	 * request can be made.
	 */
	public void setOrderPageType(int pageType){
		this.pageType = pageType;
		if(pageType == PAGE_JOIN_MEETING){
			titleView.setText("我参加的分享会");
		}else if(pageType == PAGE_MY_MEETING){
			titleView.setText("我的分享会");
		}else if(pageType == PAGE_MANAGE_MEETING){
			titleView.setText("我是管理员");
		}
		loadData();
	}
	
	private class MeetingAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return meetings.size();
		}

		@Override
		public Object getItem(int position) {
			return meetings.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are recycled: a new item view is built only when no old one is passed in.
			if(view == null){
				view = new ShareMeetingItem(getContext());
			}
			if(view instanceof ShareMeetingItem){
				((ShareMeetingItem)view).setItemInfo(meetings.get(position));
			}
			return view;
		}
		
	}
	
	@Override
	public void setParams(HashMap<String, String> params) {
		super.setParams(params);
		String pid = params.get("pid");
		if(pid != null){
			// The pid is compared as a decimal string. One pid maps to the joined list, the other
			// to the own list; any other pid leaves the type unset and loads nothing.
			if(pid.equals(Integer.toString(PageLoader.PAGE_BUYLIST))){
				setOrderPageType(1);
			}else if(pid.equals(Integer.toString(PageLoader.PAGE_SELLLIST))){
				setOrderPageType(2);
			}
		}
	}
	
	
	private OnClickListener backClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only the back button triggers going back, though the listener could be attached
			// elsewhere.
			if(v == backButton){
				((Activity)getContext()).onBackPressed();
			}
		}
	};
	private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
		
		@Override
		public void onSlidingFinish() {
			// The adapter is told of changes only here and at setup; onResponse changes meetings
			// without notifying it.
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onRefresh() {
			// A pull-down restarts at offset 0 and keeps the list length.
			reloadFromStart();
		}
		
		@Override
		public void onLoadMore() {
			// A pull-up asks for the next page at loadedCount.
			loadData();
		}
	};
	
}
