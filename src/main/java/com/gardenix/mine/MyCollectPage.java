package com.gardenix.mine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.PullToRefreshLayout$OnRefreshListener;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.SwipeMenuListView;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.ResourceData$Resource;
import com.gardenix.utils.ListViewImgLoader;
import com.gardenix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Page listing the user's favourites in a swipe-menu list with pull-to-refresh, fetched in pages
 * of pageSize starting at pageIndex.
 */
public class MyCollectPage extends BasePage {

	ImageView backButton;
	private SwipeMenuListView listView;
	FavorListAdapter adapter;
	StatusTips statusTips;
	
	ListViewImgLoader imageLoader = new ListViewImgLoader();
	int pageIndex = 0;
	int pageSize = 30;
	
	List<ResourceData$Resource> favorList = new ArrayList<ResourceData$Resource>();
	
	public MyCollectPage(Context context) {
		super(context);
		initView(context);
	}
	
	/**
	 * Field initializers run before the constructor body, so these listeners are already set when
	 * initView wires them up, though declared below the constructor.
	 */
	private View.OnClickListener backClickListener = new BackButtonClickListener(this);
	
	PullToRefreshLayout refreshLayout;
	private PullToRefreshLayout$OnRefreshListener refreshListener = new FavorRefreshListener(this);
	
	private OnResponseListener favorResponseListener = new FavorListResponseListener(this);
	
	OnResponseListener<Common> commonResponseListener = new CommonResponseListener(this);
	
	final void loadFavorList() {
		RequestUtils.getFavorList(pageIndex, pageSize, favorResponseListener);
	}
	
	private void initView(Context context) {
		imageLoader.setVisibleItemCount(10);
		// For example, a maxMemory of 268435456 gives a limit of 26843545.
		imageLoader.setMemoryCacheSize((int)(Runtime.getRuntime().maxMemory()/10L)); // 最大内存的十分之一做图片内存缓存
		setBackgroundColor(0xffffffff);
		
		RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(2131361794)));
		topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(getContext());
		topBar.setId(Utils.generateViewId());
		this.addView(topBar, topLayoutParams);
		
		RelativeLayout.LayoutParams title_tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		title_tv_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView titleView = new TextView(context);
		titleView.setText("私货收藏");
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(2131361792));
		titleView.setTextColor(getResources().getColor(2131099666));
		topBar.addView(titleView, title_tv_params);
		
		RelativeLayout.LayoutParams backBtn_Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		backBtn_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtn_Params.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageView(getContext());
		backButton.setOnClickListener(backClickListener);
		
		Drawable backBtn = Utils.newSelector(getContext(), 2130837729, 2130837730);
		backButton.setBackgroundDrawable(backBtn);
		topBar.addView(backButton, backBtn_Params);
		adapter = new FavorListAdapter(this);
		
		refreshLayout = new PullToRefreshLayout(context);
		RelativeLayout.LayoutParams refreshParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		refreshParams.addRule(RelativeLayout.BELOW, topBar.getId());
		this.addView(refreshLayout, refreshParams);
		
		listView = new SwipeMenuListView(context);
		listView.setAdapter(adapter);
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0); // 去掉拖动背景变为黑色
		listView.setScrollBarColor(0);
		GradientDrawable drawable = new GradientDrawable();
		listView.setSelector(drawable);
		
		
		// The selector is this same drawable instance, so setting its colour after setSelector
		// still applies. The colour is fully transparent, so pressed rows show no highlight.
		drawable.setColor(0x00000000);
		
		RelativeLayout.LayoutParams lvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		refreshLayout.addView(listView, lvParams);
		refreshLayout.setRefreshMode(2);
		listView.setOnItemClickListener(new ItemClickListener(this));
		listView.setMenuCreator(new MenuCreator(this));
		listView.setOnMenuItemClickListener(new MenuItemClickListener(this));
		listView.setOnSwipeListener(new SwipeListener(this));
		
		RelativeLayout.LayoutParams statusTipsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		statusTipsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(context);
		statusTips.setVisibility(View.GONE);
		statusTips.setOnRetryListener(new OnStatusTipsRetryListener(this));
		statusTips.setOnVisibleChangeListener(new StatusTipsVisibleChangeListener(this));
		this.addView(statusTips, statusTipsParams);
		adapter.notifyDataSetChanged();
		// The refresh listener is attached last, once the list and status tips exist.
		refreshLayout.setOnRefreshListener(refreshListener);
	}
	
	private ProgressDialog progressDialog;
	/**
	 * Creates the dialog once. The message is applied only on that first call, and later messages
	 * are ignored.
	 */
	private void showProgress(String msg) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getContext());
			if (msg != null) {
				progressDialog.setMessage(msg);
			}
		}
		progressDialog.show();
	}
	
	/**
	 * Restarts from page 0, raising pageSize to pageIndex when pageIndex is larger. For example,
	 * pageIndex 40 with pageSize 30 gives pageSize 40, pageIndex 0. pageSize never shrinks here.
	 */
	final void reload() {
		pageSize = (pageIndex > pageSize) ? pageIndex : pageSize;
		pageIndex = 0;
		loadFavorList();
	}
	
	/**
	 * Does nothing when the dialog was never created or is already hidden.
	 */
	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Unregisters both response listeners from RequestUtils before closing the base page.
	 */
	@Override
	public void onClose() {
		imageLoader.close();
		RequestUtils.removeOnResponseListener(favorResponseListener);
		RequestUtils.removeOnResponseListener(commonResponseListener);
		super.onClose();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		imageLoader.pause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		imageLoader.resume();
	}
	
	/**
	 * Every start reloads from page 0.
	 */
	@Override
	public void onStart() {
		super.onStart();
		reload();
	}
	
}
