/*
 * Shows a pull-to-refresh list of trade orders, either the user's bought orders or their sold
 * orders, with a per-order card for the seller or buyer, the item, details, any complaint and
 * action buttons. setParams picks the list type from the "pid" parameter and calls loadData. The
 * request answers through tradeListener, which merges each page into tradeList and advances
 * loadedCount, and OrderListAdapter draws each TradeInfo with a recycled TradeItemView. Pull-down
 * calls requestTradeList, which reloads from offset 0, and pull-up calls loadData for the next
 * page. The card buttons open report or comment pages, and their results reload the list.
 */
package com.gardenix.mine;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.share.ReportPage;
import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.TradeData;
import com.gardenix.request.bean.TradeData.Complain;
import com.gardenix.request.bean.TradeData.OptionItem;
import com.gardenix.request.bean.TradeData.TradeInfo;
import com.gardenix.utils.ListViewImgLoader;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A page that owns the order list state (tradeList, loadedCount, orderPageType) shared by the
 * listeners, the adapter and the inner item views. The list type must be set before any request is
 * made.
 */
public class OrderListPage extends BasePage {
	/**
	 * Values for orderPageType. setOrderPageType and the two load methods compare against these.
	 * TradeItemView shows action buttons only for PAGE_MYORDER.
	 */
	public static final int PAGE_MYORDER = 1;
	public static final int PAGE_SELLORDER = 2;

	private StatusTips statusTips;
	private TextView titleView;
	private ImageView backButton;
	
	private ListView listView;
	private OrderListAdapter adapter;
	private PullToRefreshLayout refreshLayout;
	private ProgressDialog progressDialog;
	
	/**
	 * Stays 0 until setOrderPageType runs. While it is 0, loadData and requestTradeList send no
	 * request.
	 */
	private int orderPageType = 0;
	
	/**
	 * Loads cover images for the rows. initView configures it, and the page lifecycle methods
	 * pause, resume and close it.
	 */
	private ListViewImgLoader imageLoader = new ListViewImgLoader();
	
	/**
	 * Paging offset: the number of orders appended since the last reset to 0. It is the offset for
	 * the next loadData page.
	 */
	private int loadedCount = 0;
	/**
	 * Page length for loadData. handleResult also treats a reply shorter than this as the last
	 * page.
	 */
	private int pageSize = 20;
	
	/**
	 * Backing data for OrderListAdapter. handleResult clears it when a first-page reply arrives
	 * (loadedCount == 0) and appends to it otherwise.
	 */
	private List<TradeInfo> tradeList = new ArrayList<TradeInfo>();
	
	/**
	 * Field initializers run after BasePage's constructor returns, so getContext() is already
	 * usable here. The item views use this scaled margin for their left and right insets.
	 */
	int itemMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));

	public OrderListPage(Context context) {
		super(context);
		
		initView();
	}

	/**
	 * Builds a two-colour text selector. ColorStateList takes the first spec that matches, so
	 * pressed-and-enabled and enabled-and-focused get the press colour before the plain enabled
	 * spec can give the normal colour. The last, empty spec is the normal-colour fallback.
	 */
	private ColorStateList createTextColor(int normal, int press) {
		int[] colors = new int[] {
				press, press, normal,
				press, press, normal,
		};
		// Each row here pairs with the colour at the same index in colors, so both arrays must
		// keep six entries in the same order.
		int[][] states = new int[][] {
				new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled},
				new int[] {android.R.attr.state_enabled, android.R.attr.state_focused},
				new int[] {android.R.attr.state_enabled},
				new int[] {android.R.attr.state_focused},
				new int[] {android.R.attr.state_window_focused},
				new int[] {},
		};
		return new ColorStateList(states, colors);
	}
	
	/**
	 * Builds the page layout. A TopBar holds a centred title and a left back button. Below it, a
	 * PullToRefreshLayout wraps the ListView. A StatusTips overlay is centred over the page for
	 * loading, empty and failure states.
	 */
	private void initView() {
		imageLoader.setVisibleItemCount(8);
		imageLoader.setMemoryCacheSize(1048576);
		
		setBackgroundColor(0xffffffff);
		
		// The top bar height comes from an integer resource scaled by Utils.getRealPixel2, like
		// the other pixel sizes on this page.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		TopBar topbar = new TopBar(getContext());
		// A generated id is needed because refreshLayout is placed with RelativeLayout.BELOW this
		// id.
		topbar.setId(Utils.generateViewId());
		addView(topbar, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		titleView = new TextView(getContext());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		titleView.setTextColor(getResources().getColor(R.color.page_title_color));
		
		topbar.addView(titleView, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		
		backButton = new ImageView(getContext());
		backButton.setOnClickListener(clickListener);
		backButton.setBackground(Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal,  R.drawable.framework_back_btn_press));
		
		topbar.addView(backButton, lp);
		
		// The adapter is created before the list so that setAdapter can be called after the footer
		// is added.
		adapter = new OrderListAdapter();
		
		refreshLayout = new PullToRefreshLayout(getContext());
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, topbar.getId());

		addView(refreshLayout, lp);
		
		listView = new ListView(getContext());
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(Utils.getRealPixel2(0));
		listView.setCacheColorHint(0);
		listView.setScrollBarColor(0);

		// A transparent selector drawable, so tapping a row shows no list highlight. The row's own
		// views provide the pressed feedback.
		GradientDrawable gd = new GradientDrawable();
		listView.setSelector(gd);
		gd.setColor(0x00000000);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		refreshLayout.addView(listView, lp);
		
		refreshLayout.setRefreshMode(2);
		
		// A transparent spacer footer, 50 scaled pixels high, so the last card can scroll clear of
		// the bottom edge.
		RelativeLayout footerView = new RelativeLayout(getContext());
		View v = new View(getContext());
		v.setBackgroundColor(0x00000000);
		footerView.addView(v, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(50)));
		
		listView.addFooterView(footerView);
		
		// The footer is added before setAdapter.
		listView.setAdapter(adapter);
				
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(getContext());
		statusTips.setVisibility(View.GONE);
		// Retry calls loadData, so it requests from the current loadedCount. After a failed first
		// load this is offset 0.
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			@Override
			public void onRetry() {
				loadData();
			}
		});
		// While the list is empty, the refresh layout is hidden whenever the tips are visible and
		// shown again when they hide. With orders present, the tips do not affect the list.
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
			@Override
			public void onVisibleChanged(boolean visibility) {
				if (tradeList == null || tradeList.size() == 0) {
					refreshLayout.setVisibility(visibility? View.GONE: View.VISIBLE);
				}
			}
		});
		addView(statusTips, lp);
		
		adapter.notifyDataSetChanged();
		
		// Pull-down and pull-up gestures route through refreshListener.
		refreshLayout.setOnRefreshListener(refreshListener);
	}
	
	/**
	 * The dialog is created once and reused. The message is applied only at creation, so later
	 * calls with a different msg keep the first text.
	 */
	private void showProgress(String msg) {
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(getContext());
			if(msg != null)
				progressDialog.setMessage(msg);
		}
		progressDialog.show();
	}
	
	/**
	 * Reloads the current list from the start, for pull-down refresh and after a complaint or
	 * comment succeeds. Example: after two full pages loadedCount is 40, so offset 0 and count 40
	 * are requested. With 5 items shown, 20 are requested.
	 */
	private void requestTradeList() {
		// reload at least as many items as are already shown
		int count = loadedCount > pageSize? loadedCount: pageSize;
		
		// Resetting to 0 before the reply makes handleResult treat the reply as a first page: it
		// clears tradeList and then sets loadedCount to the reply's size.
		loadedCount = 0;
		if(orderPageType == PAGE_MYORDER) {
			RequestUtils.getBuyTradeList(loadedCount, count, tradeListener);
		} else if(orderPageType == PAGE_SELLORDER) {
			RequestUtils.getSellTradeList(loadedCount, count, tradeListener);
		}
	}
	
	/**
	 * Safe to call when no dialog was ever created or it is already hidden.
	 */
	private void dismissProgress() {
		if(progressDialog != null && progressDialog.isShowing()) 
			progressDialog.dismiss();
	}
	
	/**
	 * Receives trade list pages for both the load-more and refresh paths. The cache callback is a
	 * no-op, so only network replies change the list.
	 */
	OnResponseListener<TradeData> tradeListener = new OnResponseListener<TradeData>() {
		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// The loading indicator appears only while the list is empty. Refreshes and page loads
			// over existing orders keep the rows on screen.
			if(state != RequestContoller.RequestState.FINISH && tradeList.size() == 0) 
				statusTips.showLoading();
		}
		
		@Override
		public void onCacheCallback(TradeData data) {
			handleCache(data);
		}

		private void handleCache(TradeData data) {}

		@Override
		public void onResponse(TradeData data, String error, int errorCode) {
			handleResult(data, error, errorCode);
		}

		// Merges one reply into the page. The bottom (load-more) edge is re-enabled first and
		// switched off again when the reply shows there is nothing more to load.
		private void handleResult(TradeData data, String error, int errorCode) {
			statusTips.hide();
			refreshLayout.setBottomEnable(true);
			refreshLayout.setVisibility(View.VISIBLE);
			if (data != null) {
				// An empty or missing list has two cases. On a first page, or with a null list,
				// the page shows the no-content state. Otherwise the reply is the end of paging
				// and only a toast is shown.
				if (data.list == null || data.list.size() == 0) {
					refreshLayout.setBottomEnable(false);
					// A null list always counts as empty content. An empty list only does so when
					// nothing has been loaded since the last reset.
					if(data.list == null || (data.list != null && data.list.size() == 0 && loadedCount == 0)) {
						tradeList.clear();
						
						refreshLayout.setVisibility(View.GONE);
						statusTips.showNoContent("暂无内容");
						setBackgroundColor(0xffffffff);
					} else {
						Toast.makeText(getContext(), "已全部加载", 0).show();
					}
				} else {
					// The grey backdrop shows between cards once there is content. The empty state
					// switches back to white.
					setBackgroundColor(0xfff7f7f9);
					
					// A first-page reply replaces the old rows instead of appending to them.
					if(loadedCount == 0) {
						tradeList.clear();
						refreshLayout.setBottomEnable(true);
					}
					
					tradeList.addAll(data.list);
					// Example: 20 orders shown and a reply of 7 give loadedCount 27. Because 7 is
					// less than pageSize (20), the bottom edge is disabled.
					loadedCount += data.list.size();
					
					if (data.list.size() < pageSize)
						refreshLayout.setBottomEnable(false);
				}

				refreshLayout.onRefreshFinish();
			} else {
				// On a null reply, existing rows stay as they are. The failure tip is shown only
				// when there is nothing to display.
				if (tradeList.size() == 0) {
					statusTips.showAccessFail();
				}
			}
		}
	};
	
	/**
	 * Receives the result of a complaint sent from the report page. It toasts the server message.
	 * On success it calls the activity's back handling and reloads the list with requestTradeList.
	 */
	OnResponseListener<Common> commonListener = new OnResponseListener<Common>() {
		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
		}
		
		@Override
		public void onCacheCallback(Common result) {
			handleCache(result);
		}

		private void handleCache(Common cache) {}

		@Override
		public void onResponse(Common result, String error, int errorCode) {
			handleResult(result, error, errorCode);
		}

		private void handleResult(Common result, String error, int errorCode) {
			// The progress dialog was opened by showProgress when the complaint was submitted, so
			// it is closed on every reply, including a null one.
			dismissProgress();
			if (result != null) {
				Toast.makeText(getContext(), result.message, 0).show();
				if (DataResult.isSuccess(result.result)) {
					((Activity)getContext()).onBackPressed();
					requestTradeList();
				}
			}
		}
	};
	
	private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			requestTradeList();
		}
		
		@Override
		public void onLoadMore() {
			loadData();
		}

		@Override
		public void onSlidingFinish() {
			// Rows are re-bound after the pull gesture finishes sliding.
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Requests the next page: pageSize orders starting at loadedCount. The reply goes through
	 * tradeListener, which appends it unless loadedCount is 0.
	 */
	public void loadData() {
		if(orderPageType == PAGE_MYORDER) {
			RequestUtils.getBuyTradeList(loadedCount, pageSize, tradeListener);
		} else if(orderPageType == PAGE_SELLORDER) {
			RequestUtils.getSellTradeList(loadedCount, pageSize, tradeListener);
		}
	}
	
	/**
	 * Stops image loading and unregisters both response listeners before the base close. Replies
	 * that arrive later therefore do not reach this page's views.
	 */
	@Override
	public void onClose() {
		imageLoader.close();
		
		RequestUtils.removeOnResponseListener(tradeListener);
		RequestUtils.removeOnResponseListener(commonListener);
		super.onClose();
	}
	
	@Override
	public void onPause() {
		// Image loading is paused with the page and resumed in onResume.
		super.onPause();
		imageLoader.pause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		imageLoader.resume();
	}
	
	/**
	 * Only the top bar back button uses this listener.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == backButton) {
				((Activity)getContext()).onBackPressed();
			}
		}
	};

	/**
	 * Stores the list type and sets the matching title. Any other value stores the type but leaves
	 * the title unchanged.
	 */
	public void setOrderPageType(int type) {
		orderPageType = type;
		if(type == PAGE_MYORDER) {
			titleView.setText("私货订单");
		} else if(type == PAGE_SELLORDER) {
			titleView.setText("售出的私货订单");
		}
	}
	
	@Override
	public void setParams(HashMap<String, String> params) {
		super.setParams(params);
		// The pid string is compared with PageLoader's buy-list and sell-list page ids. A missing
		// or unmatched pid leaves the type unset and requests nothing.
		String pid = params.get("pid");
		if(pid != null) {
			if(pid.equals(Integer.toString(PageLoader.PAGE_BUYLIST))) {
				setOrderPageType(PAGE_MYORDER);
				loadData();
			} else if(pid.equals(Integer.toString(PageLoader.PAGE_SELLLIST))) {
				setOrderPageType(PAGE_SELLORDER);
				loadData();
			}
		}
	}

	/**
	 * The complaint panel inside a card. In the collapsed state it shows only the reason line.
	 * When the complaint has content or a reply, tapping the panel toggles an expanded state that
	 * also shows those lines.
	 */
	class ComplainView extends RelativeLayout {
		private LinearLayout actionsContainer;
		private TextView reasonView;
		private TextView contentView;
		private TextView replyView;
		private ImageView arrowView;
		
		/**
		 * Reset to false on every bind, so a recycled card always starts collapsed.
		 */
		private boolean expanded = false;
		/**
		 * True when content or reply is non-empty. Only then is the arrow shown and the panel made
		 * clickable.
		 */
		boolean hasContent;
		public ComplainView(Context context) {
			super(context);
			initView();
		}

		/**
		 * Visibility is derived from the current texts, not from the complaint object. Collapsed
		 * shows the reason only if it is non-empty. Expanded shows each of the three lines that
		 * has text. The arrow image switches between up and down.
		 */
		private void setExpanded(boolean expanded) {
			this.expanded = expanded;
			
			// Everything is hidden first, so lines emptied by an earlier bind do not stay visible.
			reasonView.setVisibility(View.GONE);
			contentView.setVisibility(View.GONE);
			replyView.setVisibility(View.GONE);
			
			if(expanded) {
				arrowView.setBackgroundResource(R.drawable.order_arrow_up);
				
				reasonView.setVisibility(reasonView.getText().toString().isEmpty()? View.GONE : View.VISIBLE);
				contentView.setVisibility(contentView.getText().toString().isEmpty()? View.GONE : View.VISIBLE);
				replyView.setVisibility(replyView.getText().toString().isEmpty()? View.GONE : View.VISIBLE);
			} else {
				arrowView.setBackgroundResource(R.drawable.order_arrow_down);
				
				reasonView.setVisibility(reasonView.getText().toString().isEmpty()? View.GONE : View.VISIBLE);
			}
		}

		/**
		 * Lays out the reason, content and reply lines in a vertical container. An arrow sits in a
		 * fixed 100 by 80 scaled area at the top right.
		 */
		private void initView() {
			setBackgroundColor(0xfff8f8f9);
			
			actionsContainer = new LinearLayout(getContext());
			actionsContainer.setOrientation(LinearLayout.VERTICAL);
			actionsContainer.setPadding(Utils.getRealPixel2(10), Utils.getRealPixel2(25), Utils.getRealPixel2(10), Utils.getRealPixel2(25));
			
			LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			addView(actionsContainer, rlp);
			
			LinearLayout.LayoutParams llp = null;
			
			reasonView = new TextView(getContext());
			reasonView.setTextColor(0xff333333);
			reasonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			actionsContainer.addView(reasonView, llp);
			
			contentView = new TextView(getContext());
			contentView.setTextColor(0xff666666);
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.topMargin = Utils.getRealPixel2(10);
			actionsContainer.addView(contentView, llp);
			
			replyView = new TextView(getContext());
			replyView.setTextColor(0xff333333);
			replyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.topMargin = Utils.getRealPixel2(10);
			actionsContainer.addView(replyView, llp);
			
			RelativeLayout arrowLayout = new RelativeLayout(getContext());
			rlp = new LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(80));
			rlp.addRule(ALIGN_PARENT_RIGHT);
			addView(arrowLayout, rlp);
			
			arrowView = new ImageView(getContext());
			arrowView.setBackgroundResource(R.drawable.order_arrow_down);
			rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(ALIGN_PARENT_RIGHT);
			rlp.setMargins(0, Utils.getRealPixel2(30), Utils.getRealPixel2(20), 0);
			arrowLayout.addView(arrowView, rlp);
			
			// The whole panel toggles. Tapping does nothing while bind has set it unclickable.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					expanded = !expanded;
					setExpanded(expanded);
				}
			});
		}
		
		public void clearViews() {
			actionsContainer.removeAllViews();
		}
		
		/**
		 * Fills the panel for one complaint. The texts are cleared first so a recycled view does
		 * not keep an older complaint's lines. A reason alone does not make the panel expandable.
		 */
		public void bind(Complain complain) {
			expanded = false;
			hasContent = false;
			
			// With a null complaint the texts are not reset. Only the collapsed visibility is
			// applied.
			if(complain == null) {
				setExpanded(expanded);
				return ;
			}
			
			reasonView.setText("");
			contentView.setText("");
			replyView.setText("");
			
			// The setVisibility calls here are overridden by the final setExpanded call, which
			// decides visibility from the texts.
			if(complain.reason != null && !complain.reason.isEmpty()) {
				reasonView.setVisibility(View.VISIBLE);
				reasonView.setText(complain.reason);
			}
			
			if(complain.content != null && !complain.content.isEmpty()) {
				contentView.setVisibility(View.VISIBLE);
				contentView.setText(complain.content);
				hasContent = true;
			}
			
			if(complain.reply != null && !complain.reply.isEmpty()) {
				replyView.setVisibility(View.VISIBLE);
				replyView.setText(complain.reply);
				hasContent = true;
			}
			
			if(hasContent) {
				arrowView.setVisibility(View.VISIBLE);
				setClickable(true);
			} else {
				arrowView.setVisibility(View.GONE);
				setClickable(false);
			}
			
			setExpanded(expanded);
		}
	}
	
	/**
	 * A vertical pair of title and subtitle text views in two shades of grey, on a transparent
	 * background.
	 */
	class InfoView extends LinearLayout {
		private TextView titleView;
		private TextView subtitleView;
		public InfoView(Context context) {
			super(context);
			initView();
		}

		private void initView() {
			setBackgroundColor(0x00000000);
			setOrientation(LinearLayout.VERTICAL);
			
			titleView = new TextView(getContext());
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			titleView.setTextColor(0xff333333);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			addView(titleView, llp);
			
			subtitleView = new TextView(getContext());
			subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			subtitleView.setTextColor(0xff666666);
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			addView(subtitleView, llp);
		}
	}
	
	/**
	 * One order card, reused by the adapter. From top to bottom: a name and status row, a divider,
	 * the cover and price block, a divider, the complaint panel, the detail lines, another
	 * divider, the action buttons and a grey spacer. bind refills all of it from one TradeInfo.
	 */
	private class TradeItemView extends LinearLayout {
		private RelativeLayout itemContainer;
		private TextView nameView;
		private TextView statusView;
		
		private RelativeLayout coverContainer;
		private ImageView coverView;
		private TextView orderNameView;
		private TextView priceView;
		
		private View topDivider;
		private View bottomDivider;
		
		private LinearLayout detailLayout;
		
		private ComplainView complainView;
		
		private LinearLayout actionsLayout;
		private TextView appraiseButton;
		private TextView complainButton;
		
		private TextView typeView;
		
		/**
		 * The order currently shown. clickListener reads it, and it is null after binding a null
		 * item, which makes clicks no-ops.
		 */
		private TradeInfo info;

		public TradeItemView(Context context) {
			super(context);
			
			initView(context);
		}

		/**
		 * Builds the fixed parts of the card once. bind changes only texts, images, visibility and
		 * the detail lines.
		 */
		private void initView(Context context) {
			setBackgroundColor(getContext().getResources().getColor(R.color.white));
			setOrientation(LinearLayout.VERTICAL);
			
			// The header row opens the user centre. It has a fixed scaled height of 80.
			itemContainer = new RelativeLayout(getContext());
			itemContainer.setBackground(Utils.newSelector(context, R.color.white, R.color.item_cilck));
			itemContainer.setOnClickListener(clickListener);
			LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  Utils.getRealPixel2(80));
			itemLp.leftMargin = itemMargin;
			addView(itemContainer, itemLp);
			
			nameView = new TextView(getContext());
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			nameView.setTextColor(0xff333333);
			nameView.setGravity(Gravity.CENTER_VERTICAL);
			// A resource id is needed so the arrow icon can be placed RIGHT_OF the name.
			nameView.setId(R.id.orderlist_listitem_name);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			itemContainer.addView(nameView, rlp);
			
			ImageView ivIcon = new ImageView(getContext());
			ivIcon.setBackgroundResource(R.drawable.framework_arrows);
			ivIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(14), Utils.getRealPixel2(24));
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.addRule(RelativeLayout.RIGHT_OF, nameView.getId());
			rlp.leftMargin = Utils.getRealPixel2(15);
			itemContainer.addView(ivIcon, rlp);
			
			statusView = new TextView(getContext());
			statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			statusView.setTextColor(0xff999999);
			statusView.setGravity(Gravity.CENTER_VERTICAL);
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlp.rightMargin = itemMargin;
			itemContainer.addView(statusView, rlp);
			
			// A full-width line under the header row. It is always visible.
			View divider = new View(getContext());
			divider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1)));
			
			coverContainer = new RelativeLayout(getContext());
			coverContainer.setOnClickListener(clickListener);
			coverContainer.setBackground(Utils.newSelector(context, R.color.white, R.color.item_cilck));
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
			addView(coverContainer, llp);
			
			// Square cover, 150 scaled pixels per side. The type badge, title and price are
			// aligned to its id.
			int coverSize = Utils.getRealPixel2(150);
			coverView = new ImageView(getContext());
			coverView.setBackgroundResource(R.drawable.default_image_bg);
			coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			coverView.setId(R.id.orderlist_listitem_cover);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(coverSize, coverSize);
			coverContainer.addView(coverView, rllp);
			
			// A badge over the cover's bottom-right corner. bind shows it only when order_type_str
			// is non-empty.
			typeView = new TextView(getContext());
			typeView.setBackgroundResource(R.drawable.order_listitem_shade);
			typeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
			typeView.setTextColor(0xffffffff);
			typeView.setGravity(Gravity.RIGHT);
			typeView.setPadding(0, 0, Utils.getRealPixel2(8), 0);
			rllp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(30));
			rllp.addRule(RelativeLayout.ALIGN_BOTTOM, coverView.getId());
			rllp.addRule(RelativeLayout.ALIGN_RIGHT, coverView.getId());
			coverContainer.addView(typeView, rllp);
			
			// The title is limited to two lines with an end ellipsis, so long names do not push
			// the price row.
			orderNameView = new TextView(getContext());
			orderNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			orderNameView.setTextColor(0xff333333);
			orderNameView.setMaxLines(2);
			orderNameView.setEllipsize(TextUtils.TruncateAt.END);
			orderNameView.setId(R.id.orderlist_listitem_ordername);
			rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rllp.setMargins(itemMargin, Utils.getRealPixel2(0), 0, 0);
			rllp.addRule(RelativeLayout.ALIGN_TOP, coverView.getId());
			rllp.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
			coverContainer.addView(orderNameView, rllp);
			
			// The price row is pinned to the cover's bottom edge, 5 scaled pixels up, and starts
			// under the title's left edge.
			LinearLayout priceLayout = new LinearLayout(getContext());
			rllp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rllp.bottomMargin = Utils.getRealPixel2(5);
			rllp.addRule(RelativeLayout.ALIGN_BOTTOM, coverView.getId());
			rllp.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
			rllp.addRule(RelativeLayout.ALIGN_LEFT, orderNameView.getId());
			coverContainer.addView(priceLayout, rllp);
			
			priceView = new TextView(getContext());
			priceView.setTextColor(0xfffe9920);
			priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			priceView.setId(Utils.generateViewId());
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			priceLayout.addView(priceView, rllp);
			
			bottomDivider = new View(getContext());
			bottomDivider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			llp.leftMargin = itemMargin;
			addView(bottomDivider, llp);
			
			// The complaint panel sits between the cover block and the detail lines. bind hides
			// the divider above it when a complaint is shown.
			complainView = new ComplainView(getContext());
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llp.setMargins(itemMargin, 0, itemMargin, 0);
			addView(complainView, llp);
			
			// bind refills this container with one text line per detail entry.
			detailLayout = new LinearLayout(getContext());
			detailLayout.setOrientation(LinearLayout.VERTICAL);
			llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llp.setMargins(itemMargin, 0, itemMargin, 0);
			addView(detailLayout, llp);
			
			topDivider = new View(getContext());
			topDivider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			llp.leftMargin = itemMargin;
			llp.topMargin = Utils.getRealPixel2(15);
			addView(topDivider, llp);
			
			// Buttons are right-aligned. complainButton is added first, so it sits left of
			// appraiseButton.
			actionsLayout = new LinearLayout(getContext());
			actionsLayout.setGravity(Gravity.RIGHT);
			llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(54));
			llp.setMargins(0, Utils.getRealPixel2(20), itemMargin, Utils.getRealPixel2(20));
			llp.leftMargin = itemMargin;
			addView(actionsLayout, llp);
			
			// The corner radii (180, and 150 for the orange button) are larger than half of the
			// 54-pixel button height, so both buttons get fully rounded ends.
			int radius = 180;
			int strokeWidth = Utils.getRealPixel2(1);
			int containerWidth = Utils.getRealPixel2(150);
			
			//complainButton
			int gray_85 = 0xff999999;
			// The pressed state differs from the normal state only by a lighter stroke. The
			// matching lighter text colour comes from createTextColor.
			GradientDrawable gd_normal = new GradientDrawable();
			gd_normal.setCornerRadius(radius);
			gd_normal.setStroke(strokeWidth, gray_85);
			
			GradientDrawable gd_press = new GradientDrawable();
			gd_press.setCornerRadius(radius);
			
			int gray_45 = 0xffcccccc;
			gd_press.setStroke(strokeWidth, gray_45);
			
			complainButton = new TextView(getContext());
			complainButton.setText("投诉");
			complainButton.setGravity(Gravity.CENTER);
			complainButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
			// The text goes from grey 999 to the lighter grey ccc while pressed.
			complainButton.setTextColor(createTextColor(gray_85, gray_45));
			complainButton.setBackground(Utils.newSelector(gd_normal, gd_press));
			complainButton.setOnClickListener(clickListener);
			
			llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(54));
			llp.rightMargin = Utils.getRealPixel2(25);
			actionsLayout.addView(complainButton, llp);
			
			//appraiseButton
			int color_orange = 0xfffead20;
			gd_normal = new GradientDrawable();
			gd_normal.setCornerRadius(containerWidth);
			gd_normal.setStroke(strokeWidth, color_orange);
			
			gd_press = new GradientDrawable();
			gd_press.setCornerRadius(containerWidth);
			
			int light_orange = 0xffffd690;
			gd_press.setStroke(strokeWidth, light_orange);
			
			appraiseButton = new TextView(getContext());
			appraiseButton.setText("评论");
			appraiseButton.setGravity(Gravity.CENTER);
			appraiseButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
			appraiseButton.setTextColor(createTextColor(color_orange, light_orange));
			appraiseButton.setBackground(Utils.newSelector(gd_normal, gd_press));
			appraiseButton.setOnClickListener(clickListener);
			
			llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(54));
			actionsLayout.addView(appraiseButton, llp);
			
			// A grey band, 20 scaled pixels high, that separates this card from the next.
			divider = new View(getContext());
			divider.setBackgroundColor(0xfff7f7f9);
			addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20)));
		}
		
		/**
		 * Fills every variable part of the card from one order. Text fields are set only when the
		 * value is non-null, so a null nickname, status, title or price keeps the text from the
		 * previous order bound to this recycled view.
		 */
		public void bind(TradeInfo info) {
			if(info == null) {
				this.info = null;
				return ;
			}
			
			this.info = info;
			
			// Only non-null values overwrite the header texts.
			if(this.info.nickname != null)
				nameView.setText(this.info.nickname);
			
			if(this.info.status_str != null)
				statusView.setText(this.info.status_str);
			
			if(this.info.creation != null) {
				if(this.info.creation.title != null)
					orderNameView.setText(this.info.creation.title);
				
				if(this.info.creation.price_str != null)
					priceView.setText(this.info.creation.price_str);
				
				// Types other than image, video, file and voice get the generic placeholder, and
				// no download starts.
				if(!this.info.creation.resource_type.equals("image") 
						&& !this.info.creation.resource_type.equals("video")
						&& !this.info.creation.resource_type.equals("file")
						&& !this.info.creation.resource_type.equals("voice")) {
					coverView.setImageResource(R.drawable.default_image_bg);
				} else {
					// With a non-empty cover URL the image is loaded at 150 scaled pixels. An
					// empty cover falls back to the audio placeholder for voice and to the generic
					// one for other types.
					if(this.info.creation.cover != null && !this.info.creation.cover.isEmpty()) {
						imageLoader.loadImage(hashCode(), this.info.creation.cover, Utils.getRealPixel2(150), new DnImg.OnDnImgListener() {
							@Override
							public void onProgress(String url, int progress, int max) {
								// Each progress callback puts the placeholder back: the audio one
								// for voice, the generic one otherwise.
								if(!TradeItemView.this.info.creation.resource_type.equals("voice"))
									coverView.setImageResource(R.drawable.default_image_bg);
								else
									coverView.setImageResource(R.drawable.order_audio_default_big);
							}
							// The check uses whatever info this view holds when the download
							// finishes. A null url is also accepted.
							@Override
							public void onFinish(String url, String filePath, Bitmap bitmap) {
								// the view may have been rebound to another item meanwhile
								if(bitmap != null && (url == null || url.equals(TradeItemView.this.info.creation.cover)))
									coverView.setImageBitmap(bitmap);
							}
						});
					} else {
						if(this.info.creation.resource_type.equals("voice"))
							coverView.setImageResource(R.drawable.order_audio_default_big);
						else
							coverView.setImageResource(R.drawable.default_image_bg);
					}
				}
			}
			
			// The badge is hidden first, so a recycled card shows it only if the current order has
			// a type text.
			typeView.setVisibility(GONE);
			if(this.info.order_type_str != null && !this.info.order_type_str.isEmpty()) {
				typeView.setText(this.info.order_type_str);
				typeView.setVisibility(VISIBLE);
			}
			
			// Detail lines are rebuilt on every bind. Each shows title and value joined with no
			// separator. The first line has a 15-pixel top gap and the rest 5.
			detailLayout.removeAllViews();
			if(this.info.detail != null) {
				for(int i = 0; i<this.info.detail.size(); ++i) {
					OptionItem item = this.info.detail.get(i);
					TextView tv = new TextView(getContext());
					tv.setTextColor(0xff999999);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
					tv.setText(item.title+item.value);
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					if(i == 0)
						llp.topMargin = Utils.getRealPixel2(15);
					else
						llp.topMargin = Utils.getRealPixel2(5);
					detailLayout.addView(tv, llp);
				}
			}
			
			// With a complaint, the panel replaces the divider above it. Without one, the divider
			// returns and the panel is hidden.
			if(this.info.complain != null) {
				bottomDivider.setVisibility(GONE);
				complainView.setVisibility(VISIBLE);
				complainView.bind(this.info.complain);
			} else {
				bottomDivider.setVisibility(VISIBLE);
				complainView.setVisibility(GONE);
			}
			
			// Both buttons are hidden first, and only actions present in the current order show
			// them again. A recycled card therefore never keeps a previous order's buttons.
			complainButton.setVisibility(GONE);
			appraiseButton.setVisibility(GONE);
			actionsLayout.setVisibility(VISIBLE);
			topDivider.setVisibility(VISIBLE);
			
			// Action buttons appear only on the bought-orders list. On the sold list, or with no
			// actions, the whole action row is hidden and its divider is made invisible but still
			// takes space.
			if(this.info.action != null && this.info.action.size() > 0 && orderPageType == PAGE_MYORDER) {
				for(int i=0; i<this.info.action.size(); ++i) {
					OptionItem action = this.info.action.get(i);
					String value = action.value;
					// Each matching action shows its button and uses the action's title as the
					// label. Other action values are ignored.
					if(value.equals("complain")) {
						complainButton.setVisibility(VISIBLE);
						complainButton.setText(action.title);
					}
					
					if(value.equals("appraise")) {
						appraiseButton.setVisibility(VISIBLE);
						appraiseButton.setText(action.title);
					}
				}
				
				// Spacing rule: when complain is the only button, its right margin is 0 so it sits
				// flush at the right edge. When appraise also shows, a gap of 25 scaled pixels
				// separates them.
				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) complainButton.getLayoutParams();
				if(appraiseButton.getVisibility() == View.GONE && complainButton.getVisibility() == View.VISIBLE)
					llp.rightMargin = Utils.getRealPixel2(0);
				else
					llp.rightMargin = Utils.getRealPixel2(25);
				complainButton.setLayoutParams(llp);
			} else {
				topDivider.setVisibility(INVISIBLE);
				actionsLayout.setVisibility(GONE);
			}
		}
		
		/**
		 * Shared by the header row, the cover block and both buttons. Each branch acts on the info
		 * bound when the tap happens.
		 */
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(info == null) return ;
				
				// Opens the report page for this order. Submitting a complaint shows progress and
				// sends it with the order id and type, and commonListener handles the reply.
				if(v == complainButton) {
					ReportPage page = new ReportPage(getContext());
					page.setReportParams("trade", info.order_id);
					Main.getInstance().popupPage(page);
					page.setOnReportClickListener(new ReportPage.OnReportClickListener() {
						@Override
						public void onReportClick(String complainType, String complainText) {
							showProgress("请稍后...");
							
							RequestUtils.tradeComplainOperate(info.order_id, info.order_type, complainType, complainText, commonListener);
						}
					});

				}

				// Opens the comment page for this order. A completed comment reloads the whole
				// list so the order's actions and status are refreshed.
				if(v == appraiseButton) {
					CommentPage page = new CommentPage(getContext());
					page.setInfo(info);
					Main.getInstance().popupPage(page, true);
					page.setOnCommentListener(new CommentPage.OnCommentListener() {
						@Override
						public void OnCommentListener() {
							requestTradeList();
						}
					});
				}
				
				// Opens the resource detail page with the creation's resource id and the order's
				// snapshot id. Nothing happens when the order has no creation.
				if(v == coverContainer && info.creation != null) {
					IPage page = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, getContext());
					page.callMethod("setResourceId", info.creation.resource_id, info.snapshot_id);
					Main.getInstance().popupPage(page, true);
				}
				// Opens the user centre for the order's user_id. Any exception from callMethod or
				// popupPage is printed, and the tap is dropped.
				if(v == itemContainer){
					IPage page  = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER,getContext());
					if(page != null) {
						try {
							page.callMethod("setUserInfo", info.user_id);
							Main.getInstance().popupPage(page, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
	}
	
	/**
	 * Adapts tradeList to the ListView. The row count follows the list's size, and the rows read
	 * tradeList directly.
	 */
	private class OrderListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return tradeList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView when the ListView supplies one. Otherwise it creates a new
		 * TradeItemView. The row at position is always re-bound, because bind resets the parts
		 * that vary between orders.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null) {
				v = new TradeItemView(getContext());
			}
			
			// The type check means only TradeItemView instances are bound with data.
			if(v instanceof TradeItemView) {
				((TradeItemView) v).bind(tradeList.get(position));
			}
			return v;
		}
	}
}
