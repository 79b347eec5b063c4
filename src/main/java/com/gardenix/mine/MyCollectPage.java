/*
 * Lists the user's favourite resources in a pull-to-refresh list whose rows can be swiped to show
 * a delete item. Favourites are fetched in pages through RequestUtils.getFavorList, with pageIndex
 * as the offset and pageSize as the count, and FavorListResponseListener replaces or extends
 * favorList and switches load-more, the status tips and the list's visibility. The delete item
 * sends an unfavor request whose answer, in CommonResponseListener, shows the server message and
 * reloads on success. All listeners are static nested classes holding the page; onStart makes the
 * first request, and onClose unregisters both response listeners and closes the image loader.
 */
package com.gardenix.mine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.SwipeMenuListView;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.utils.ListViewImgLoader;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public class MyCollectPage extends BasePage {

	ImageView backButton;
	private SwipeMenuListView listView;
	FavorListAdapter adapter;
	StatusTips statusTips;
	
	/**
	 * Shared by every row: FavorItemView.bindData loads covers through it, and the page's pause,
	 * resume and close are passed on to it.
	 */
	ListViewImgLoader imageLoader = new ListViewImgLoader();
	/**
	 * Only reload() sets it back to 0; each non-empty response adds its item count.
	 */
	int pageIndex = 0;
	/**
	 * reload() raises this to pageIndex when more items are loaded, so it can grow past 30 and is
	 * never lowered again.
	 */
	int pageSize = 30;
	
	/**
	 * Read by the adapter by position; replaced when a response arrives with pageIndex 0, extended
	 * otherwise, and cleared when the first page comes back empty.
	 */
	List<ResourceData.Resource> favorList = new ArrayList<ResourceData.Resource>();
	
	/**
	 * Java runs all field initializers, including the listeners declared below, before this body,
	 * so backClickListener and refreshListener are already set when initView attaches them.
	 */
	public MyCollectPage(Context context) {
		super(context);
		initView(context);
	}
	
	private View.OnClickListener backClickListener = new BackButtonClickListener(this);
	
	PullToRefreshLayout refreshLayout;
	private PullToRefreshLayout.OnRefreshListener refreshListener = new FavorRefreshListener(this);
	
	private OnResponseListener favorResponseListener = new FavorListResponseListener(this);
	
	OnResponseListener<Common> commonResponseListener = new CommonResponseListener(this);
	
	/**
	 * Sends the current pageIndex as the offset, so a load-more call continues after the items
	 * already held.
	 */
	final void loadFavorList() {
		RequestUtils.getFavorList(pageIndex, pageSize, favorResponseListener);
	}
	
	private void initView(Context context) {
		imageLoader.setVisibleItemCount(10);
		imageLoader.setMemoryCacheSize((int)(Runtime.getRuntime().maxMemory()/10L)); // 最大内存的十分之一做图片内存缓存
		setBackgroundColor(0xffffffff);
		
		RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(getContext());
		// The generated id lets the refresh layout below be placed under the top bar.
		topBar.setId(Utils.generateViewId());
		this.addView(topBar, topLayoutParams);
		
		RelativeLayout.LayoutParams title_tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		title_tv_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView titleView = new TextView(context);
		titleView.setText("私货收藏");
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		titleView.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(titleView, title_tv_params);
		
		RelativeLayout.LayoutParams backBtn_Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		backBtn_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtn_Params.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageView(getContext());
		backButton.setOnClickListener(backClickListener);
		
		Drawable backBtn = Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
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
		// The selector is the same drawable object that is coloured fully transparent a few lines
		// later, so the colour still reaches the list and taps draw no highlight.
		GradientDrawable drawable = new GradientDrawable();
		listView.setSelector(drawable);
		
		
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
		// Hidden until a response listener asks for loading, no-content or failure tips.
		statusTips.setVisibility(View.GONE);
		statusTips.setOnRetryListener(new OnStatusTipsRetryListener(this));
		statusTips.setOnVisibleChangeListener(new StatusTipsVisibleChangeListener(this));
		this.addView(statusTips, statusTipsParams);
		adapter.notifyDataSetChanged();
		refreshLayout.setOnRefreshListener(refreshListener);
	}
	
	private ProgressDialog progressDialog;
	/**
	 * The dialog is built once and the message is applied only at that moment; a later call with a
	 * different message shows the first one again.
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
	 * Refetches everything loaded so far in one request from offset 0, e.g. pageIndex 45 and
	 * pageSize 30 give pageSize 45 and pageIndex 0; with pageIndex 10 pageSize stays 30.
	 */
	final void reload() {
		pageSize = (pageIndex > pageSize) ? pageIndex : pageSize;
		pageIndex = 0;
		loadFavorList();
	}
	
	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onClose() {
		// Closes the image loader and unregisters both response listeners from RequestUtils before
		// the base close.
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
	
	@Override
	public void onStart() {
		super.onStart();
		// The first favourites request is made here, not in the constructor, and each start
		// reloads from offset 0.
		reload();
	}

	/**
	 * Rows read favorList by position; getItem and getItemId carry no data.
	 */
	static class FavorListAdapter extends BaseAdapter {
		private final MyCollectPage page;

		FavorListAdapter(MyCollectPage page) {
			this.page = page;
		}

		@Override
		public int getCount() {
			return page.favorList.size();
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
			// A convertView is reused only when it is a FavorItemView; anything else gets a fresh
			// row.
			FavorItemView itemView = convertView instanceof FavorItemView ? (FavorItemView)convertView : new FavorItemView(page);
			itemView.bindData(page.favorList.get(position));
			return itemView;
		}
	}

	/**
	 * One favourite: cover on the left, title, price (or 免费), sales and add time on the right.
	 */
	static class FavorItemView extends RelativeLayout {
		private final MyCollectPage page;
		private ImageView coverImage;
		private TextView titleText;
		private TextView priceText;
		private TextView salesText;
		private TextView timeText;
		private com.gardenix.ctrls.StarBar starBar;

		FavorItemView(MyCollectPage page) {
			super(page.getContext());
			this.page = page;
			Context context = page.getContext();
			setBackgroundColor(0xffffffff);
			// No right padding, so the star bar's own right margin sets its distance from the
			// edge.
			setPadding(Utils.getRealPixel2(28), Utils.getRealPixel2(25), 0, Utils.getRealPixel2(25));

			// The cover is a 220 px square (scaled by getRealPixel2), and the same size is passed
			// to loadImage in bindData.
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(220), Utils.getRealPixel2(220));
			coverImage = new ImageView(context);
			coverImage.setId(Utils.generateViewId());
			coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(coverImage, rp);

			rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.RIGHT_OF, coverImage.getId());
			rp.leftMargin = Utils.getRealPixel2(20);
			titleText = new TextView(context);
			titleText.setId(Utils.generateViewId());
			titleText.setTextColor(0xff333333);
			titleText.setMaxLines(2);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			addView(titleText, rp);

			rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.BELOW, titleText.getId());
			rp.addRule(RelativeLayout.ALIGN_LEFT, titleText.getId());
			rp.topMargin = Utils.getRealPixel2(10);
			priceText = new TextView(context);
			priceText.setId(Utils.generateViewId());
			priceText.setTextColor(0xfffe9920);
			priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			addView(priceText, rp);

			rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.BELOW, priceText.getId());
			rp.addRule(RelativeLayout.ALIGN_LEFT, priceText.getId());
			rp.topMargin = Utils.getRealPixel2(8);
			salesText = new TextView(context);
			salesText.setTextColor(0xff999999);
			salesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			addView(salesText, rp);

			rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The time text and the star bar both align to the cover's bottom edge, one under the
			// title's left edge and one at the right.
			rp.addRule(RelativeLayout.ALIGN_BOTTOM, coverImage.getId());
			rp.addRule(RelativeLayout.ALIGN_LEFT, titleText.getId());
			timeText = new TextView(context);
			timeText.setTextColor(0xff999999);
			timeText.setSingleLine();
			timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			addView(timeText, rp);

			rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.ALIGN_BOTTOM, coverImage.getId());
			rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rp.rightMargin = Utils.getRealPixel2(28);
			starBar = new com.gardenix.ctrls.StarBar(context, 1);
			addView(starBar, rp);
		}

		/**
		 * A price of exactly "0" shows 免费 and any other value is shown as given. The appraise
		 * string becomes the star count, e.g. "4.5" gives 4.5, while a null or unparsable value is
		 * caught and gives 0.
		 */
		void bindData(final ResourceData.Resource r) {
			titleText.setText(r.title);
			salesText.setText(r.sell_num);
			timeText.setText(r.add_time);
			if (r.price != null && r.price.equals("0")) {
				priceText.setText("免费");
			} else {
				priceText.setText(r.price);
			}
			float appraise = 0;
			try {
				appraise = Float.parseFloat(r.appraise);
			} catch (Exception e) {}
			starBar.setStarNum(appraise);
			// Clearing first keeps a reused row from showing the previous resource's cover until
			// the new one arrives.
			coverImage.setImageBitmap(null);
			// The row view's hashCode is the request key; the callback sets only a bitmap whose
			// url equals the image url of the resource bound in this call.
			page.imageLoader.loadImage(hashCode(), r.image, Utils.getRealPixel2(220), new DnImg.OnDnImgListener() {

				@Override
				public void onProgress(String url, int total, int progress) {
				}

				@Override
				public void onFinish(String url, String filePath, Bitmap bitmap) {
					if (url != null && url.equals(r.image)) {
						coverImage.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	static class BackButtonClickListener implements View.OnClickListener {
		private final MyCollectPage page;

		BackButtonClickListener(MyCollectPage page) {
			this.page = page;
		}

		@Override
		public void onClick(View v) {
			// Going back needs the page's context to be an Activity, since it is cast to one.
			if (v == page.backButton) {
				((Activity)page.getContext()).onBackPressed();
			}
		}
	}

	static class FavorRefreshListener implements PullToRefreshLayout.OnRefreshListener {
		private final MyCollectPage page;

		FavorRefreshListener(MyCollectPage page) {
			this.page = page;
		}

		@Override
		public void onSlidingFinish() {
			// Redraws the rows once the pull or push gesture has finished sliding.
			page.adapter.notifyDataSetChanged();
		}

		@Override
		public void onRefresh() {
			page.reload();
		}

		@Override
		public void onLoadMore() {
			// Loads the next page after the rows already held, without resetting pageIndex.
			page.loadFavorList();
		}
	}

	/**
	 * pageIndex counts the items loaded since the last reload: it is the next request's offset, and
	 * 0 makes the response replace the list.
	 */
	static class FavorListResponseListener extends OnResponseListener<ResourceData> {
		private final MyCollectPage page;

		FavorListResponseListener(MyCollectPage page) {
			this.page = page;
		}

		@Override
		public void onCacheCallback(ResourceData result) {
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// The loading tips appear only while nothing is listed, so a refresh over existing
			// rows leaves them visible.
			if (state != RequestContoller.RequestState.FINISH && page.favorList.size() == 0) {
				page.statusTips.showLoading();
			}
		}

		@Override
		public void onResponse(ResourceData object, String error, int code) {
			page.statusTips.hide();
			page.refreshLayout.setVisibility(View.VISIBLE);
			if (object != null) {
				if (object.list != null && object.list.size() != 0) {
					// A first page clears the old rows and turns load-more back on, since an
					// earlier load may have turned it off.
					if (page.pageIndex == 0) {
						page.favorList.clear();
						page.refreshLayout.setBottomEnable(true);
					}
					page.pageIndex += object.list.size();
					page.favorList.addAll(object.list);
					// A page shorter than requested means nothing is left, e.g. 12 items for a
					// pageSize of 30; exactly 30 keeps load-more on, and the next empty answer
					// then takes the 已全部加载 branch.
					if (object.list.size() < page.pageSize) {
						page.refreshLayout.setBottomEnable(false);
					}
				} else if (object.list != null && page.pageIndex != 0) {
					Toast.makeText(page.getContext(), "已全部加载", Toast.LENGTH_SHORT).show();
					page.refreshLayout.setBottomEnable(false);
				} else {
					page.favorList.clear();
					page.refreshLayout.setVisibility(View.GONE);
					page.statusTips.showNoContent("暂无内容");
				}
			} else if (page.favorList.size() == 0) {
				page.statusTips.showAccessFail();
			} else {
				Toast.makeText(page.getContext(), "加载失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			}
			// Runs on every branch so the refresh gesture always ends and the rows redraw.
			page.refreshLayout.onRefreshFinish();
			page.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Answer to an unfavor request: shows the server's message and reloads on success.
	 */
	static class CommonResponseListener extends OnResponseListener<Common> {
		private final MyCollectPage page;

		CommonResponseListener(MyCollectPage page) {
			this.page = page;
		}

		@Override
		public void onCacheCallback(Common result) {
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
		}

		@Override
		public void onResponse(Common object, String error, int code) {
			// The progress dialog from the delete tap is dismissed before the answer is checked,
			// even on failure.
			page.dismissProgress();
			if (object != null) {
				Toast.makeText(page.getContext(), object.message, Toast.LENGTH_SHORT).show();
				if (DataResult.isSuccess(object.result)) {
					page.reload();
				}
			} else {
				Toast.makeText(page.getContext(), "取消收藏失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Opens the resource's page (PageLoader.PAGE_RESOURCE_DETAIL) for the tapped favourite.
	 */
	static class ItemClickListener implements AdapterView.OnItemClickListener {
		private final MyCollectPage page;

		ItemClickListener(MyCollectPage page) {
			this.page = page;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions at or past the end of favorList are ignored.
			if (position < page.favorList.size()) {
				ResourceData.Resource r = page.favorList.get(position);
				IPage resourcePage = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, page.getContext());
				// Passes the resource id and snapshot id to the detail page through a method
				// looked up by the name "setResourceId".
				resourcePage.callMethod("setResourceId", r.resource_id, r.snapshot_id);
				Main.getInstance().popupPage(resourcePage, true);
			}
		}
	}

	static class MenuCreator implements SwipeMenuListView.SwipeMenuCreator {
		private final MyCollectPage page;

		MenuCreator(MyCollectPage page) {
			this.page = page;
		}

		@Override
		public void create(SwipeMenuListView.SwipeMenu menu) {
			SwipeMenuListView.SwipeMenuItem deleteItem = new SwipeMenuListView.SwipeMenuItem(page.getContext());
			deleteItem.setBackground(new ColorDrawable(0xFFFF5959));
			deleteItem.setWidth(Utils.getRealPixel2(132));
			deleteItem.setTitle("删除");
			deleteItem.setTitleSize(16);
			deleteItem.setTitleColor(0xffffffff);
			menu.addMenuItem(deleteItem);
		}
	}

	/**
	 * The delete item unfavors the row's resource; commonResponseListener handles the answer.
	 */
	static class MenuItemClickListener implements SwipeMenuListView.OnMenuItemClickListener {
		private final MyCollectPage page;

		MenuItemClickListener(MyCollectPage page) {
			this.page = page;
		}

		@Override
		public boolean onMenuItemClick(int position, SwipeMenuListView.SwipeMenu menu, int index) {
			// The index is not checked because the menu has one item; a resource with a null or
			// empty id sends no request and shows no progress.
			ResourceData.Resource r = page.favorList.get(position);
			if (r != null && r.resource_id != null && !r.resource_id.isEmpty()) {
				page.showProgress("请稍后");
				RequestUtils.favorResource(r.resource_id, false, page.commonResponseListener);
			}
			return false;
		}
	}

	static class SwipeListener implements SwipeMenuListView.OnSwipeListener {
		private final MyCollectPage page;

		SwipeListener(MyCollectPage page) {
			this.page = page;
		}

		@Override
		public void onSwipeStart(int position) {
		}

		@Override
		public void onSwipeEnd(int position) {
		}
	}

	static class OnStatusTipsRetryListener implements StatusTips.OnRetryListener {
		private final MyCollectPage page;

		OnStatusTipsRetryListener(MyCollectPage page) {
			this.page = page;
		}

		@Override
		public void onRetry() {
			// Retrying from the status tips starts again from offset 0.
			page.reload();
		}
	}

	/**
	 * The tips stand in for the list only while it is empty.
	 */
	static class StatusTipsVisibleChangeListener implements StatusTips.OnVisibleChangeListener {
		private final MyCollectPage page;

		StatusTipsVisibleChangeListener(MyCollectPage page) {
			this.page = page;
		}

		@Override
		public void onVisibleChanged(boolean visible) {
			// While the list has rows, showing or hiding the tips leaves the list's visibility
			// unchanged.
			if (page.favorList.size() == 0) {
				page.refreshLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
			}
		}
	}

}
