/*
 * Builds a page listing professionals, each row showing an avatar, a name and an optional intro
 * above a sideways-scrolling strip of up to four treasure cards, and fills it page by page from
 * RequestUtils. The constructor builds the views, then wires the listeners, then posts the first
 * load 100 ms later. ListLoader issues requests and reports through the ListCallback that
 * initListeners installs, which feeds ProfessionalsAdapter, StatusTips and the pull-to-refresh
 * layout. StatusTips and the refresh layout are shown alternately, so the list appears only after
 * the status view hides on a first successful page. onClose detaches the response listener and
 * clears loaded images.
 */
package com.gardenix.metting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.imageloader.ImageLoader;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.PullToRefreshLayout.OnRefreshListener;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.StatusTips.OnRetryListener;
import com.gardenix.ctrls.StatusTips.OnVisibleChangeListener;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.ProfessionalsListData;
import com.gardenix.request.bean.ProfessionalsListData.Professionals;
import com.gardenix.request.bean.ProfessionalsListData.Professionals.Treasures;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The page is also the click listener for its own back button; onClick reacts only to that button.
 */
public class ProfessionalsTreasures extends BasePage implements OnClickListener{
	private ImageButton backButton;
	private PullToRefreshLayout refreshLayout;
	private ListView listView;
	private StatusTips statusTips;
	private ProfessionalsAdapter adapter;
	/**
	 * Created at field initialization so it exists before initListeners sets its callback; it
	 * keeps the paging state across load, refresh, load-more and retry.
	 */
	private ListLoader loader = new ListLoader();
	public ProfessionalsTreasures(Context context) {
		super(context);
		// Order matters: initListeners dereferences the views that initViews creates, so swapping
		// these calls would fail on null fields.
		initViews(context);
		initListeners();
		// The first request is posted 100 ms later rather than run inline; by then the callback
		// from initListeners is already in place.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				loader.load();
			}
		}, 100);
	}

	/**
	 * Connects pull gestures, status retry and scroll state to the loader, the adapter and the
	 * image loader.
	 */
	private void initListeners() {
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onSlidingFinish() {
				// addItems does not notify the adapter, so new rows become visible when the layout
				// finishes sliding and this call redraws the list.
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onRefresh() {
				loader.refresh();
			}

			@Override
			public void onLoadMore() {
				loader.loadMore();
			}
		});
		// Every loader result passes through this callback; onDataLoaded appends or replaces rows
		// and ends any pull in progress.
		loader.setCallback(new ListCallback() {
			@Override
			public void showLoading() {
				statusTips.showLoading();
			}

			@Override
			public void onDataLoaded(ProfessionalsListData listData,
					boolean clear) {
				adapter.addItems(listData, clear);

				refreshLayout.onRefreshFinish();
			}

			@Override
			public void showMessage(String string) {
				Toast.makeText(getContext(), string, 0).show();
			}

			@Override
			public void showAccessFail() {
				statusTips.showAccessFail();
			}

			@Override
			public void hideStatus() {
				statusTips.hide();
			}
		});
		// Keeps the list and the status view mutually exclusive: while StatusTips shows loading or
		// failure, the whole refresh layout is GONE.
		statusTips.setOnVisibleChangeListener(new OnVisibleChangeListener() {

			@Override
			public void onVisibleChanged(boolean visible) {
				if (visible) {
					refreshLayout.setVisibility(View.GONE);
				} else {
					refreshLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		statusTips.setOnRetryListener(new OnRetryListener() {

			@Override
			public void onRetry() {
				// Retry is offered after a first-page failure; reload rewinds offset to 0 and
				// shows the loading state again.
				loader.reload();
			}
		});

		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading is paused while the user drags or flings and resumed once the list
				// is idle, so image work waits until scrolling stops.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					ImageLoader.with(getContext()).resume();
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					ImageLoader.with(getContext()).pause();
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void initViews(Context context) {
		RelativeLayout.LayoutParams topBarlayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
		topBarlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(context);
		// The generated id lets the refresh layout below be anchored BELOW the top bar.
		topBar.setId(Utils.generateViewId());
		addView(topBar, topBarlayoutParams);

		RelativeLayout.LayoutParams backBtnlayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		backBtnlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtnlayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(getContext());
		backButton.setOnClickListener(this);
		backButton.setButtonImage(R.drawable.framework_back_btn_normal,
				R.drawable.framework_back_btn_press);
		topBar.addView(backButton, backBtnlayoutParams);
		
		TextView menu_title = new TextView(context);
		menu_title.setTextColor(0xff333333);
		menu_title.setText("私货列表");
		menu_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		
        RelativeLayout.LayoutParams LayoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
		LayoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		topBar.addView(menu_title, LayoutParams2);

		refreshLayout = new PullToRefreshLayout(context);
		// Starts GONE; it becomes visible only through the StatusTips visibility listener, when
		// the status view hides.
		refreshLayout.setVisibility(View.GONE);
		refreshLayout.setBottomEnable(true);
		refreshLayout.setRefreshMode(0);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.BELOW, topBar.getId());
		addView(refreshLayout, layoutParams);

		listView = new ListView(context);
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(0);
		listView.setVerticalScrollBarEnabled(false);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		refreshLayout.addView(listView, layoutParams2);

		statusTips = new StatusTips(context);
		RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Added after the refresh layout so it is drawn on top of it, centered in the page.
		addView(statusTips, layoutParams3);

		adapter = new ProfessionalsAdapter(context);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Lets ListLoader report state changes to the page; the page supplies the implementation in
	 * initListeners.
	 */
	private interface ListCallback{
		public void showLoading();
		public void onDataLoaded(ProfessionalsListData listData, boolean clear);
		public void showMessage(String messsage);
		public void showAccessFail();
		public void hideStatus();
	}
	/**
	 * offset is the index of the next item to request and advances by pageSize after each
	 * successful response; firstPage stays true until the first success and decides whether a
	 * failure shows the full-page failure view or only a message.
	 */
	private class ListLoader{
		private ListCallback callback;

		private int offset = 0;
		/**
		 * After three successful pages of 12, offset is 36.
		 */
		private int pageSize = 12;
		private boolean firstPage = true;
		/**
		 * Set by refresh and cleared only by loadMore, not when a response arrives; it decides
		 * whether the next successful response replaces the rows.
		 */
		private boolean refreshing = false;

		/**
		 * loadAll forces the loading status; without it the status shows only until the first page
		 * has succeeded, so pulls on a filled list stay silent.
		 */
		private void requestData(boolean loadAll) {
			if (loadAll || firstPage) {
				callback.showLoading();
			}
			RequestUtils.getProfessionalsTreasures(null, offset, pageSize, responseListener);
		}

		private OnResponseListener<ProfessionalsListData> responseListener = new OnResponseListener<ProfessionalsListData>() {

			@Override
			public void onRequestStateChange(RequestContoller.RequestState state) {

			}

			@Override
			public void onCacheCallback(ProfessionalsListData cache) {
				handleCache(cache);
			}

			@Override
			public void onResponse(ProfessionalsListData response, String msg,
								   int errcode) {
				handleResponse(response, msg, errcode);
			}

		};

		private void handleCache(ProfessionalsListData cache) {
			// Cached data is not displayed.
		}

		/**
		 * A null response counts as failure; msg and errcode are not read here.
		 */
		private void handleResponse(ProfessionalsListData response, String msg, int errcode) {
			if (response == null) {
				// Before any page has loaded, a failure swaps in the retryable failure view; later
				// the list stays, a message appears and the pull gesture is ended.
				if (firstPage) {
					callback.showAccessFail();
				} else {
					callback.showMessage("加载失败");
					refreshLayout.onRefreshFinish();
				}
			} else {
				if (firstPage) {
					callback.hideStatus();
				}
				// An empty page still counts as success: the message shows, offset still grows by
				// pageSize and an empty list is appended.
				if (response.list.isEmpty()) {
					callback.showMessage("已无更多");
				}
				firstPage = false;
				offset += pageSize;
				// firstPage was cleared just above, so the clear flag here equals refreshing: rows
				// are replaced after a refresh until a loadMore resets it, and appended otherwise.
				callback.onDataLoaded(response, refreshing || firstPage ? true : false);
			}
		}

		public void setCallback(ListCallback callback) {
			this.callback = callback;
		}

		/**
		 * Used by retry: restarts from offset 0 with the loading status, leaving refreshing as it
		 * was.
		 */
		public final void reload() {
			offset = 0;
			requestData(true);
		}

		/**
		 * Initial load from the constructor; it uses the current offset, which is 0 on a new page.
		 */
		public final void load() {
			requestData(true);
		}

		public final void loadMore() {
			refreshing = false;
			requestData(false);
		}

		/**
		 * Pull-down refresh. Example: after two pages offset is 24; refresh requests from 0 and
		 * the reply's rows replace all 24 shown rows.
		 */
		public final void refresh() {
			offset = 0;
			refreshing = true;
			requestData(false);
		}

		public void release() {
			RequestUtils.removeOnResponseListener(responseListener);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == backButton) {
			((Activity) getContext()).onBackPressed();
		}
	}

	@Override
	public void onClose() {
		super.onClose();
		// Detaches the loader's response listener from RequestUtils before clearing loaded images
		// for this context.
		loader.release();
		ImageLoader.with(getContext()).clearAll();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Keeps the rows in memory; getItemId simply returns the position.
	 */
	private class ProfessionalsAdapter extends BaseAdapter {
		private Context context;

		public ProfessionalsAdapter(Context context) {
			this.context = context;
		}

		List<Professionals> items = new ArrayList<Professionals>();

		/**
		 * Appends listData.list, clearing first when asked; it does not call notifyDataSetChanged,
		 * which the page does in onSlidingFinish.
		 */
		public void addItems(ProfessionalsListData listData, boolean clear) {
			if (clear) {
				items.clear();
			}
			items.addAll(listData.list);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a card is built only when no view is passed in, and bind resets
			// every shown field so earlier content does not linger.
			if (convertView == null) {
				convertView = new ProfessionalCard(context);
			}

			if (convertView instanceof ProfessionalCard) {
				((ProfessionalCard) convertView).bind(items.get(position), position == getCount() - 1);
			}

			return convertView;
		}
	}
	
	/**
	 * One list row: a header with avatar, name and optional intro, a horizontal strip of treasure
	 * cards, and a light spacer beneath.
	 */
	private static class ProfessionalCard extends RelativeLayout {
		private RoundedImageView avatarView;
		private TextView nameView;
		private TextView introView;
		private HorizontalScrollView treasureScroll;
		private LinearLayout treasureContainer;
		private View spacer;
		private View divider;
		private Professionals data;
		private float downX, downY;
		/**
		 * Fixed number of treasure cards built per row; bind never shows more than this, so extra
		 * treasures in the data are not displayed.
		 */
		private int columnCount = 4;

		public ProfessionalCard(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			setPadding(0, Utils.getRealPixel2(30), 0, 0);

			RelativeLayout topPadding = new RelativeLayout(context);
			topPadding.setId(Utils.generateViewId());
			LayoutParams topPaddingLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			addView(topPadding, topPaddingLayoutParams);
			initChildViews(context, topPadding);

			treasureScroll = new HorizontalScrollView(context);
			treasureScroll.setHorizontalScrollBarEnabled(false);
			treasureScroll.setId(Utils.generateViewId());
			LayoutParams treasureLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(430));
			treasureLayoutParams.addRule(RelativeLayout.BELOW, topPadding.getId());
			treasureLayoutParams.topMargin = Utils.getRealPixel2(30);
			addView(treasureScroll, treasureLayoutParams);
			treasureContainer = new LinearLayout(context);
			treasureScroll.addView(treasureContainer, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

			// All cards are created once here and reused by bind, which only toggles their
			// visibility and rebinds them.
			for (int i = 0; i < columnCount; i++) {
				treasureContainer.addView(new TreasureCard(context));
			}

			spacer = new View(context);
			spacer.setBackgroundColor(0xfff7f7f9);
			LayoutParams spacerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20));
			spacerLayoutParams.addRule(RelativeLayout.BELOW, treasureScroll.getId());
			addView(spacer, spacerLayoutParams);
			
			// Reads data at click time, so it opens the user page of whichever professional was
			// last bound to this recycled card; bind must have run first.
			avatarView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					IPage userInfoPage = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER, getContext());
					userInfoPage.callMethod("setUserInfo", data.user_id);
					Main.getInstance().popupPage(userInfoPage, true);
				}
			});
		}

		/**
		 * Lays out the header from left to right, each view anchored RIGHT_OF the previous one
		 * through its generated id.
		 */
		private void initChildViews(Context context, RelativeLayout topPadding) {
			avatarView = new RoundedImageView(context);
			avatarView.setId(Utils.generateViewId());
			avatarView.setOval(true);
			LayoutParams avatarViewLayoutParams = new LayoutParams(Utils.getRealPixel2(40), Utils.getRealPixel2(40));
			avatarViewLayoutParams.leftMargin = Utils.getRealPixel2(30);
			topPadding.addView(avatarView, avatarViewLayoutParams);

			nameView = new TextView(context);
			nameView.setId(Utils.generateViewId());
			nameView.setMaxEms(7);
			nameView.setSingleLine();
			nameView.setEllipsize(TruncateAt.END);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			nameView.setTextColor(0xff666666);
			LayoutParams nameViewlayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameViewlayoutParams.setMargins(Utils.getRealPixel2(20), 0, 0, 0);
			nameViewlayoutParams.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
			topPadding.addView(nameView, nameViewlayoutParams);

			divider = new View(context);
			divider.setId(Utils.generateViewId());
			divider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			LayoutParams dividerLayoutParams = new LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(24));
			dividerLayoutParams.setMargins(Utils.getRealPixel2(20), 0, 0, 0);
			dividerLayoutParams.addRule(RelativeLayout.RIGHT_OF, nameView.getId());
			dividerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			topPadding.addView(divider, dividerLayoutParams);

			introView = new TextView(context);
			introView.setId(Utils.generateViewId());
			introView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			introView.setTextColor(0xff999999);
			introView.setSingleLine();
			introView.setEllipsize(TruncateAt.END);
			LayoutParams introViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			introViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, divider.getId());
			introViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			introViewLayoutParams.setMargins(Utils.getRealPixel2(20), 0, Utils.getRealPixel2(30), 0);
			topPadding.addView(introView, introViewLayoutParams);
		}

		public void bind(Professionals data, boolean isLastItem) {
			this.data = data;

			LayoutParams spacerLayoutParams = (LayoutParams) spacer.getLayoutParams();
			// The last row gets getRealPixel2(50) of gap below it and every other row gets
			// getRealPixel2(20).
			spacerLayoutParams.height = isLastItem ? Utils.getRealPixel2(50) : Utils.getRealPixel2(20);
			spacer.setLayoutParams(spacerLayoutParams);

			nameView.setText(data.nickname);
			// Without an intro the divider is hidden too, so the name stands alone; both are shown
			// again on the next bind that has one, which recycled cards rely on.
			if (TextUtils.isEmpty(data.introduc)) {
				introView.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			} else {
				introView.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);
				introView.setText(data.introduc);
			}

			ImageLoader.with(getContext()).load(data.user_icon).placeholder(R.drawable.head_icon)
					.error(R.drawable.head_icon).into(avatarView, true);

			// Example: with two treasures, cards 0 and 1 are shown, card 0 bound as first and card
			// 1 as last, while cards 2 and 3 are GONE; with none, every card is hidden and none is
			// bound.
			int count = data.treasure.size();
			for (int i = 0; i < columnCount; ++i) {
				treasureContainer.getChildAt(i).setVisibility(i < count ? View.VISIBLE : View.GONE);
				if (i < count) {
					((TreasureCard) treasureContainer.getChildAt(i)).bind(data.treasure.get(i), i == 0, i == count - 1);
				}
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				downX = x;
				downY = y;
			} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				// Example: a drag of 10 px across and 25 px down is taken over since 25 > 20; 10
				// across and 15 down stays with the row's horizontal scroll.
				float moveX = x - downX;
				float moveY = y - downY;
				// Take over mostly vertical drags so the list scrolls instead of the row
				if (Math.abs(moveY) > Math.abs(moveX) * 2) {
					return true;
				}
			}
			return super.onInterceptTouchEvent(e);
		}

		/**
		 * One treasure tile: a square center-cropped cover with a type badge in its bottom-right
		 * corner and a centered title of at most two lines; tapping it opens the stored url.
		 */
		private static class TreasureCard extends RelativeLayout implements OnClickListener {
			private String url;
			private ImageView coverView;
			private ImageView typeIcon;
			private TextView titleView;

			public TreasureCard(Context context) {
				super(context);
				// The whole card is the click target, and the url it opens comes from the latest
				// bind.
				this.setOnClickListener(this);

				RelativeLayout topPadding = new RelativeLayout(context);
				topPadding.setId(Utils.generateViewId());
				LayoutParams topPaddingLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				addView(topPadding, topPaddingLayoutParams);

				coverView = new ImageView(context);
				coverView.setId(Utils.generateViewId());
				coverView.setScaleType(ScaleType.CENTER_CROP);
				LayoutParams coverViewLayoutParams = new LayoutParams(Utils.getRealPixel2(280),
						Utils.getRealPixel2(280));
				topPadding.addView(coverView, coverViewLayoutParams);

				typeIcon = new ImageView(context);
				LayoutParams typeIconLayoutParams = new LayoutParams(Utils.getRealPixel2(44), Utils.getRealPixel2(44));
				typeIconLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, coverView.getId());
				typeIconLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, coverView.getId());
				typeIconLayoutParams.setMargins(0, 0, Utils.getRealPixel2(10), Utils.getRealPixel2(10));
				topPadding.addView(typeIcon, typeIconLayoutParams);

				LinearLayout titleViewContainer = new LinearLayout(context);
				titleViewContainer.setGravity(Gravity.CENTER);
				LayoutParams titleViewContainerLayoutParams = new LayoutParams(Utils.getRealPixel2(254),
						LayoutParams.MATCH_PARENT);
				titleViewContainerLayoutParams.setMargins(Utils.getRealPixel2(12), Utils.getRealPixel2(18), 0, 0);
				titleViewContainerLayoutParams.addRule(RelativeLayout.BELOW, topPadding.getId());
				addView(titleViewContainer, titleViewContainerLayoutParams);

				titleView = new TextView(context);
				titleView.setIncludeFontPadding(false);
				titleView.setTextColor(0xff333333);
				titleView.setGravity(Gravity.CENTER);
				titleView.setMaxWidth(Utils.getRealPixel2(254));
				titleView.setLines(2);
				titleView.setEllipsize(TruncateAt.END);
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				LinearLayout.LayoutParams titleViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				titleViewContainer.addView(titleView, titleViewLayoutParams);
			}

			public void bind(Treasures data, boolean isFirstItem, boolean isLastItem) {
				// Outer ends of the strip get a wider margin and inner cards only a left gap.
				// Example: a single treasure is both first and last, so it gets getRealPixel2(30)
				// on each side.
				int leftPadding = isFirstItem ? Utils.getRealPixel2(30) : Utils.getRealPixel2(20);
				int rightPadding = isLastItem ? Utils.getRealPixel2(30) : 0;
				setPadding(leftPadding, 0, rightPadding, 0);

				url = data.url;
				titleView.setText(data.title);
				// Calling equals on the literal keeps a null resource_type from throwing; any type
				// other than image, video or file, null included, gets the audio icon.
				typeIcon.setImageResource("image".equals(data.resource_type) ? R.drawable.type_pic
						: "video".equals(data.resource_type) ? R.drawable.type_video
								: "file".equals(data.resource_type) ? R.drawable.type_file : R.drawable.type_audio);

				ImageLoader.with(getContext()).load(data.image).placeholder(R.drawable.default_image_bg)
						.error(R.drawable.default_image_bg).into(coverView, true);
			}

			@Override
			public void onClick(View view) {
				// Opens the link stored by the most recent bind of this tile.
				Main.getInstance().openLink(url);
			}
		}
	}

	
}
