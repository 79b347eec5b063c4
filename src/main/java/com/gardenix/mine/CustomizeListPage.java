/*
 * Shows a pull-to-refresh list of customize records in one of two modes, sent or received, chosen
 * by setCustomizePageType or by the pid entry of setParams. CustomizeListContainer owns the paging
 * offset and the backing list. It fetches pages through RequestUtils.getCustomizeList with the
 * outer customizeType and merges each response into the list that CustomizeListAdapter reads by
 * reference. Each row is a CustomizeItemView that binds one record, uses the outer pageType to
 * pick the sender or receiver nickname, and opens either the record's detail page or the other
 * party's user page. The container starts loading as soon as it is built, so switching to received
 * mode must detach and reload.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.mine.resource.CustomizeDetailsPage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.CustomizeData;
import com.gardenix.request.bean.CustomizeListData;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomizeListPage extends BasePage {
	public static final int PAGE_MYREDPACKET = 1;		//我的定制
	public static final int PAGE_RECEIVEREDPACKET = 2;	//收到定制
	
	private TextView titleView;
	private ImageView backButton;
	private ImageView aboutButton;
	private CustomizeListContainer contentView;
	private int pageType = 0;
	private String customizeType;
	
	/**
	 * Field initializers, including this one and clickListener, run right after super(context) and
	 * before the constructor body, so both are ready when initViews uses them.
	 */
	int pageMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));
	
	public CustomizeListPage(Context context) {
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
		
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(CENTER_IN_PARENT);
		titleView = new TextView(getContext());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		titleView.setTextColor(getResources().getColor(R.color.page_title_color));
		topbar.addView(titleView, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(ALIGN_PARENT_LEFT);
		layoutParams.addRule(CENTER_VERTICAL);
		backButton = new ImageView(getContext());
		backButton.setOnClickListener(clickListener);
		backButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
		topbar.addView(backButton, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(ALIGN_PARENT_RIGHT);
		layoutParams.addRule(CENTER_VERTICAL);
		aboutButton = new ImageView(getContext());
		aboutButton.setOnClickListener(clickListener);
		aboutButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.customize_about_normal, R.drawable.customize_about_press));
		topbar.addView(aboutButton, layoutParams);
		
		// The container issues its first request inside its own constructor, before any page type
		// is set on this page.
		contentView = new CustomizeListContainer(getContext());
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.BELOW, topbar.getId());
		addView(contentView, layoutParams);
	}
	
	/**
	 * One listener serves both top-bar buttons and dispatches by view identity.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				((Activity) getContext()).onBackPressed();
			}
			if (v == aboutButton) {
				Main.getInstance().openLink("http://supe.gardenix.com/pages/topic/sms_srdz.php");
			}
		}
	};
	
	@Override
	public void onClose() {
		// Detaches the container's response listener before the page closes, so a reply that
		// arrives later is not delivered to views that are gone.
		contentView.release();
		super.onClose();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Only PAGE_RECEIVEREDPACKET triggers a reload. Any other value, including PAGE_MYREDPACKET,
	 * only sets the title and keeps the list the constructor requested while customizeType was
	 * still null.
	 */
	public void setCustomizePageType(int type) {
		pageType = type;
		if (pageType == PAGE_RECEIVEREDPACKET) {
			customizeType = "receive";
			titleView.setText("收到定制");
			// the list the constructor started was the sent one: load the received one instead
			contentView.release();
			contentView.resetPaging();
			contentView.loadMore();
		}else {
			titleView.setText("我的定制");
		}
	}
	
	@Override
	public void setParams(HashMap<String, String> params) {
		super.setParams(params);
		// A missing pid, or one matching neither PageLoader constant, leaves pageType at 0 and the
		// title empty.
		String pid = params.get("pid");
		if (pid != null) {
			if (pid.equals(Integer.toString(PageLoader.PAGE_MY_CUSTOMIZE))) {
				setCustomizePageType(PAGE_MYREDPACKET);
			}else if (pid.equals(Integer.toString(PageLoader.PAGE_RECEIVED_CUSTOMIZE))) {
				setCustomizePageType(PAGE_RECEIVEREDPACKET);
			}
		}
	}
	
	/**
	 * Holds the refresh layout, the list, the status tip and the paging state. pageOffset and
	 * customizeList are the state that every load and every response handler read and update.
	 */
	private class CustomizeListContainer extends RelativeLayout {
		private PullToRefreshLayout refreshLayout;
		private ListView listView;
		private CustomizeListAdapter adapter;
		private StatusTips statusTips;
		
		/**
		 * Counts records received so far rather than pages, and is sent as the offset of the next
		 * request.
		 */
		private int pageOffset = 0;
		private int pageSize = 50;

		/**
		 * The same instance is handed to the adapter, so clearing or appending here is what the
		 * list shows after notifyDataSetChanged.
		 */
		private ArrayList<CustomizeData> customizeList = new ArrayList<CustomizeData>();
		
		public CustomizeListContainer(Context context) {
			super(context);
			initViews();
		}
		
		private void initViews() {
			refreshLayout = new PullToRefreshLayout(getContext());
			refreshLayout.setOnRefreshListener(refreshListener);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(refreshLayout, layoutParams);
			
			listView = new ListView(getContext());
			listView.setFadingEdgeLength(0);
			listView.setDividerHeight(Utils.getRealPixel2(0));
			listView.setCacheColorHint(0);
			listView.setScrollBarColor(Color.TRANSPARENT);
			GradientDrawable gd = new GradientDrawable();
			listView.setSelector(gd);
			gd.setColor(Color.TRANSPARENT);
			layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			refreshLayout.addView(listView, layoutParams);
			refreshLayout.setRefreshMode(2);
			
			// Adds a transparent spacer 50 scaled pixels tall below the last row.
			RelativeLayout footerView = new RelativeLayout(getContext());
			
			View footer = new View(getContext());
			footer.setBackgroundColor(Color.TRANSPARENT);
			footerView.addView(footer, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(50)));
			listView.addFooterView(footerView);
			
			adapter = new CustomizeListAdapter(customizeList);
			listView.setAdapter(adapter);
			
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(CENTER_IN_PARENT);
			statusTips = new StatusTips(getContext());
			statusTips.setVisibility(View.GONE);
			addView(statusTips, layoutParams);
			
			// Retry starts again from offset 0, so a successful reply replaces rows instead of
			// appending.
			statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
				@Override
				public void onRetry() {
					resetPaging();
					loadMore();
				}
			});
			
			// The refresh layout is hidden while a tip covers an empty list. Once rows exist, the
			// tip's visibility no longer affects it.
			statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
				@Override
				public void onVisibleChanged(boolean isVisible) {
					if (customizeList == null || customizeList.size() == 0)
						refreshLayout.setVisibility(isVisible ? GONE : VISIBLE);
				}
			});
			
			// This runs while the outer constructor is still in initViews. customizeType is
			// therefore still null, and the first request is sent with a null type.
			loadMore();
		}
		
		/**
		 * Only rewinds the offset. Rows stay in place until a reply for offset 0 clears them.
		 */
		private void resetPaging() {
			pageOffset = 0;
		}
		
		/**
		 * Asks for pageSize records starting at pageOffset. Calls are not guarded, so a second
		 * call before the first reply sends the same offset again.
		 */
		public void loadMore() {
			RequestUtils.getCustomizeList(pageOffset, pageSize, customizeType, null, responseListener);
		}
		
		/**
		 * Pull-down refreshes from offset 0. Pull-up continues from the current offset.
		 */
		private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				resetPaging();
				loadMore();
			}

			@Override
			public void onLoadMore() {
				loadMore();
			}
			
			@Override
			public void onSlidingFinish() {
				// Redraws rows once the sliding gesture has ended.
				adapter.notifyDataSetChanged();
			}
		};
		
		private OnResponseListener<CustomizeListData> responseListener = new OnResponseListener<CustomizeListData>() {
			@Override
			public void onRequestStateChange(RequestContoller.RequestState state) {
				// Shows the loading tip only while the list is empty and the request has not
				// finished, so a refresh over existing rows keeps them visible.
				if (state != RequestContoller.RequestState.FINISH && customizeList.size() == 0) {
					statusTips.showLoading();
				}
			}
			
			// Cached data is not shown
			public void handleCacheData(CustomizeListData cacheResponse) {
				
			}

			@Override
			public void onCacheCallback(CustomizeListData response) {
				handleCacheData(response);
			}
			
			@Override
			public void onResponse(CustomizeListData response, String error, int errorCode) {
				handleResponse(response, error, errorCode);
			}
			
			public void handleResponse(CustomizeListData response, String error, int errorCode) {
				// Each reply first resets the tip, load-more and visibility to their defaults, and
				// the branches below narrow them.
				statusTips.hide();
				refreshLayout.setBottomEnable(true);
				refreshLayout.setVisibility(View.VISIBLE);
				// A non-null response means the request succeeded, even if its list is empty.
				if (response != null) {
					if (response.list == null || response.list.size() == 0) {
						refreshLayout.setBottomEnable(false);
						// A null list, or an empty list while pageOffset is 0, clears the rows and
						// shows the no-content tip. An empty list on a later page only shows a
						// toast and keeps the rows.
						if (response.list == null || response.list.size() == 0 && pageOffset == 0) {
							customizeList.clear();
							refreshLayout.setVisibility(View.GONE);
							statusTips.showNoContent("暂无内容");
						}else {
							Toast.makeText(getContext(), "已全部加载", 0).show();
						}
					} else {
						// An offset of 0 means a first load, a refresh or a retry, so old rows are
						// dropped and the new page replaces them.
						if (pageOffset == 0) {
							customizeList.clear();
							refreshLayout.setBottomEnable(true);
						}
						
						customizeList.addAll(response.list);
						// Example with pageSize 50: a first reply of 50 sets the offset to 50 and
						// keeps load-more on. A second reply of 12 sets it to 62, and 12 < 50
						// turns load-more off.
						pageOffset += response.list.size();
						
						if (response.list.size() < pageSize) {
							refreshLayout.setBottomEnable(false);
						}
					}
					refreshLayout.onRefreshFinish();
					adapter.notifyDataSetChanged();
				} else {
					// On failure, rows already shown are kept and only the refresh animation ends.
					// The access-fail tip appears only when there is nothing to show.
					if (customizeList.size() == 0) {
						statusTips.showAccessFail();
					}
					refreshLayout.onRefreshFinish();
				}
			}
		};

		/**
		 * Removes this container's listener from RequestUtils. setCustomizePageType calls this
		 * before loading again with the same listener.
		 */
		public void release() {
			RequestUtils.removeOnResponseListener(responseListener);
		}
	}
	
	/**
	 * Adapter over the container's shared list. getItem and getItemId are not used to build rows.
	 */
	private class CustomizeListAdapter extends BaseAdapter {
		private ArrayList<CustomizeData> items = new ArrayList<CustomizeData>();

		public CustomizeListAdapter(ArrayList<CustomizeData> items) {
			// Replaces the default list with the caller's, so later changes to that list show up
			// here.
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles a row view when the list offers one, and creates a new CustomizeItemView
			// otherwise.
			View view = convertView;
			if (view == null) {
				view = new CustomizeItemView(getContext());
			}
			if (view instanceof CustomizeItemView) {
				((CustomizeItemView) view).bind(items.get(position));
			}
			return view;
		}
	}
	
	/**
	 * One record row: a spacer, a user row with the nickname and status, a divider, then a
	 * clickable content row. The bound record is kept in data for the click handler.
	 */
	private class CustomizeItemView extends LinearLayout {
		private TextView nickView;
		private TextView statusView;
		private TextView titleView;
		private TextView priceView;
		private TextView timeView;
		private RelativeLayout contentRow;
		private RelativeLayout userRow;
		
		/**
		 * Last record passed to bind. It is null until the first bind or after binding null, which
		 * turns clicks into no-ops.
		 */
		private CustomizeData data;

		public CustomizeItemView(Context context) {
			super(context);
			initViews();
		}
		
		private void initViews() {
			setOrientation(LinearLayout.VERTICAL);
			
			View line1 = new View(getContext());
			// A 20-pixel gap above each row. It has no background, so the page color shows
			// through.
			addView(line1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20)));
			
			// The user row and the status text both open the other party's user page.
			userRow = new RelativeLayout(getContext());
			userRow.setBackgroundColor(getContext().getResources().getColor(R.color.white));
			userRow.setPadding(pageMargin, 0, pageMargin, 0);
			userRow.setOnClickListener(itemClickListener);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
			addView(userRow, layoutParams);
			
			nickView = new TextView(getContext());
			nickView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			nickView.setTextColor(0xff777777);
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(CENTER_VERTICAL);
			userRow.addView(nickView, relativeParams);
			
			statusView = new TextView(getContext());
			statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			statusView.setTextColor(0xfffead20);
			statusView.setOnClickListener(itemClickListener);
			relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(CENTER_VERTICAL);
			relativeParams.addRule(ALIGN_PARENT_RIGHT);
			userRow.addView(statusView, relativeParams);
			
			View line = new View(getContext());
			line.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1)));
			
			// The content row opens the detail page. Its selector switches from white to the
			// pressed color.
			contentRow = new RelativeLayout(getContext());
			contentRow.setOnClickListener(itemClickListener);
			contentRow.setBackgroundDrawable(Utils.newSelector(getContext(), R.color.white, R.color.item_cilck));
			contentRow.setPadding(pageMargin, Utils.getRealPixel2(20), pageMargin, Utils.getRealPixel2(20));
			layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(contentRow, layoutParams);
			
			titleView = new TextView(getContext());
			titleView.setId(R.id.customize_item_title);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			titleView.setTextColor(0xff333333);
			relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The right margin keeps long descriptions from running under the arrow, which is
			// aligned to the right edge.
			relativeParams.rightMargin = Utils.getRealPixel2(40);
			contentRow.addView(titleView, relativeParams);
			
			priceView = new TextView(getContext());
			priceView.setId(R.id.customize_item_price);
			priceView.setTextColor(0xfffe9920);
			priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			priceView.setPadding(0, 0, 0, Utils.getRealPixel2(-5));
			relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The price, unit and time are positioned by view id, so titleView and priceView need
			// the ids set above.
			relativeParams.addRule(RelativeLayout.BELOW, titleView.getId());
			contentRow.addView(priceView, relativeParams);
			
			TextView unitView = new TextView(getContext());
			unitView.setTextColor(0xfffe9920);
			unitView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			unitView.setText("金币");
			relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeParams.leftMargin = Utils.getRealPixel2(6);
			// The unit sits right of the price and is aligned to its bottom edge, so the smaller
			// text shares the price's baseline area.
			relativeParams.addRule(ALIGN_BOTTOM, priceView.getId());
			relativeParams.addRule(RIGHT_OF, priceView.getId());
			contentRow.addView(unitView, relativeParams);
			
			timeView = new TextView(getContext());
			timeView.setTextColor(0xff999999);
			timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.BELOW, priceView.getId());
			relativeParams.topMargin = Utils.getRealPixel2(20);
			contentRow.addView(timeView, relativeParams);
			
			ImageView arrowView = new ImageView(getContext());
			arrowView.setBackgroundResource(R.drawable.framework_arrows);
			relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(CENTER_VERTICAL);
			relativeParams.addRule(ALIGN_PARENT_RIGHT);
			contentRow.addView(arrowView, relativeParams);
		}
		
		/**
		 * A null record only clears data. Every text is always rewritten, and a null field leaves
		 * its text empty.
		 */
		public void bind(CustomizeData data) {
			if (data == null) {
				this.data = null;
				return;
			}
			this.data = data;
			
			// In received mode the row names the sender, and in every other mode the receiver.
			// Each nickname has its own prefix.
			if (pageType == PAGE_RECEIVEREDPACKET) {
				if (data.send_user_nickname != null) {
					nickView.setText("来自：" + data.send_user_nickname);
				}else {
					nickView.setText("");
				}
			}else {
				if (data.receive_user_nickname != null) {
					nickView.setText("发给：" + data.receive_user_nickname);
				}else {
					nickView.setText("");
				}
			}
			
			if (data.status_str != null) {
				statusView.setText(data.status_str);
			}else {
				statusView.setText("");
			}
			// A status of "0" or "1" keeps the highlight color. Any other value, or null, is shown
			// in grey.
			if (data.status != null && (data.status.equals("0") || data.status.equals("1"))) {
				statusView.setTextColor(0xfffead20);
			}else {
				statusView.setTextColor(0xff999999);
			}
			
			if (data.description != null) {
				titleView.setText(data.description);
			}else {
				titleView.setText("");
			}
			
			if (data.price != null) {
				priceView.setText(data.price);
			}else {
				priceView.setText("");
			}
			
			if (data.add_time != null) {
				timeView.setText(data.add_time);
			}else {
				timeView.setText("");
			}
		}
		
		/**
		 * Field initializer of the row, so it exists before initViews attaches it to the three
		 * clickable views.
		 */
		private OnClickListener itemClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against a row that was never bound or was bound to null.
				if (data == null)
					return;
				
				if (v == contentRow) {
					// the record's detail page; what is done there (cancel, reject, reply) reloads the list
					CustomizeDetailsPage page = new CustomizeDetailsPage(getContext());
					page.setCustomizeId(data.custom_id);
					page.setOnCustomizeStateChangeListener(new CustomizeDetailsPage.OnCustomizeStateChangeListener() {
						@Override
						public void onStateChange() {
							contentView.resetPaging();
							contentView.loadMore();
						}
					});
					Main.getInstance().popupPage(page);
				}
				
				// The status text forwards to the same user page as its row, since it has its own
				// click listener.
				if (v == userRow || v == statusView) {
					IPage userPage = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER, getContext());
					if (userPage != null && data != null) {
						try {
							// Picks the other party's id by mode: the sender when received, the
							// receiver otherwise. If that id is null, the page still opens without
							// setUserInfo.
							if (pageType == PAGE_RECEIVEREDPACKET && data.send_user_id != null) {
								userPage.callMethod("setUserInfo", data.send_user_id);
							}else if (pageType != PAGE_RECEIVEREDPACKET && data.receive_user_id != null){
								userPage.callMethod("setUserInfo", data.receive_user_id);
							}
							// Inside the try, so if callMethod throws, the page is not shown and
							// the exception is only printed.
							Main.getInstance().popupPage(userPage, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
	}
}
