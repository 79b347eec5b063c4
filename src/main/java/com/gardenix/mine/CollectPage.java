/*
 * Shows the signed-in user's favorited resources as a paged, pull-to-refresh list and lets each
 * row be swiped to reveal a delete action. Pages are fetched through RequestUtils.getFavorList,
 * using loadedCount as the offset and pageSize as the limit. favorListListener merges each reply
 * into the shared resources list, and ResourceAdapter renders that list through ResourceItemView
 * rows. Deleting a favorite, retrying, pulling down and starting the page all go through reload(),
 * which fetches everything from offset zero again. StatusTips and the refresh layout are swapped
 * in and out depending on whether any rows exist.
 */
package com.gardenix.mine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StarBar;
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
import java.util.Locale;

public class CollectPage extends BasePage {
	
	/**
	 * Row images are loaded through this loader, which is paused, resumed and closed along with
	 * the page lifecycle.
	 */
	private ListViewImgLoader imageLoader = new ListViewImgLoader();
	
	private SwipeMenuListView listView;
	private PullToRefreshLayout refreshLayout;
	private ResourceAdapter adapter;
	private ImageView backButton;
	private StatusTips statusTips;
	
	/**
	 * Serves two purposes: it is the offset sent with the next getFavorList call, and a value of 0
	 * marks the next reply as a first page that replaces the list instead of extending it.
	 */
	private int loadedCount = 0;
	/**
	 * Number of rows asked for per request; reload() can raise it, and it then stays raised for
	 * later load-more requests.
	 */
	private  int pageSize = 30;
	/**
	 * Shared by the adapter, the click handlers and the response listener; rows are appended in
	 * server order, and row positions index straight into this list.
	 */
	private List<ResourceData.Resource> resources = new ArrayList<ResourceData.Resource>();
	private ProgressDialog progressDialog;

	public CollectPage(Context context) {
		super(context);
		
		initViews(context);
	}
	
	/**
	 * Requests the slice starting at loadedCount; the reply arrives in
	 * favorListListener.onFavorListResponse.
	 */
	private void loadFavorList() {
		RequestUtils.getFavorList(loadedCount, pageSize, favorListListener);
	}
	
	private void initViews(Context context) {
		imageLoader.setVisibleItemCount(10);
		// Gives the image memory cache a tenth of the maximum heap, so a 256 MB heap yields about
		// 25.6 MB.
		imageLoader.setMemoryCacheSize((int)(Runtime.getRuntime().maxMemory() / 10));
		
		setBackgroundColor(0xffffffff);
		
		RelativeLayout.LayoutParams lp;
		// The top bar gets a generated id so the refresh layout below can be placed with a BELOW
		// rule against it.
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(getContext());
		topBar.setId(Utils.generateViewId());
		addView(topBar, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView tv = new TextView(context);
		tv.setText("私货收藏");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		tv.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(tv, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageView(getContext());
		backButton.setOnClickListener(backClickListener);
		backButton.setBackground(Utils.newSelector(getContext(),R.drawable.framework_back_btn_normal,R.drawable.framework_back_btn_press));
		topBar.addView(backButton, lp);
		
		// The adapter is created before the list view so it can be attached immediately; it reads
		// the resources field directly and holds no data of its own.
		adapter = new ResourceAdapter();
		
		refreshLayout = new PullToRefreshLayout(context);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, topBar.getId());
		addView(refreshLayout, lp);
		
		listView = new SwipeMenuListView(context);
		listView.setAdapter(adapter);
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		listView.setScrollBarColor(0);
		GradientDrawable gd = new GradientDrawable();
		listView.setSelector(gd);
		gd.setColor(0x00000000);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		refreshLayout.addView(listView, lp);
		
		// refreshLayout must be set up before the list view receives touch input, because
		// pull-down triggers onRefresh and pull-up triggers onLoadMore in refreshListener.
		refreshLayout.setRefreshMode(2);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position <= resources.size()) {
					IPage privateSalePage = null;
					// Opens the resource detail page and passes it both the resource id and the
					// snapshot id of the tapped row through callMethod.
					privateSalePage = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL,getContext());
					privateSalePage.callMethod("setResourceId",resources.get(position).resource_id,resources.get(position).snapshot_id);
					Main.getInstance().popupPage(privateSalePage, true);
				}
			}
			
		});
		
		// Every row receives the same single swipe menu item, a red delete button, so menu index 0
		// is always delete.
		listView.setMenuCreator(new SwipeMenuListView.SwipeMenuCreator() {
			
			@Override
			public void create(SwipeMenuListView.SwipeMenu menu) {
				SwipeMenuListView.SwipeMenuItem deleteItem = new SwipeMenuListView.SwipeMenuItem(getContext());
                deleteItem.setBackground(new ColorDrawable(0xFFFF5959));
                deleteItem.setWidth(Utils.getRealPixel2(132));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(16);
                deleteItem.setTitleColor(0xffffffff);
                menu.addMenuItem(deleteItem);
			}
		});
		
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
		    @Override
		    public boolean onMenuItemClick(int position, SwipeMenuListView.SwipeMenu menu, int index) {
		    	// A row is deleted only when it has a non-empty resource_id; otherwise the swipe
		    	// does nothing and no progress dialog appears.
		    	ResourceData.Resource r = resources.get(position);
		    	if (r != null && r.resource_id != null && !r.resource_id.isEmpty()) {
		    		showProgress("请稍后");
		    		// Passing false to favorResource asks the server to remove the favorite; the
		    		// list itself is changed only after favorDeleteListener sees a successful
		    		// result.
		    		RequestUtils.favorResource(r.resource_id, false, favorDeleteListener);
		    	}
		        return false;
		    }
		});
		
		listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
		    
		    @Override
		    public void onSwipeEnd(int position) {
		    	
		    }

		    @Override
		    public void onSwipeStart(int position) {
		    	
		    }
		});
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(context);
		statusTips.setVisibility(View.GONE);
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			
			@Override
			public void onRetry() {
				reload();
			}
		});
		// The list area is hidden while a status tip is visible, but only when no rows are loaded,
		// so an error or loading tip never hides rows the user can already see.
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
			
			@Override
			public void onVisibleChanged(boolean visable) {
				if (resources == null || resources.size() == 0) {
					refreshLayout.setVisibility(visable ? View.GONE : View.VISIBLE);
				}
			}
		});
		addView(statusTips, lp);
		
		// Followed by attaching the refresh listener; the first data fetch happens later, in
		// onStart.
		adapter.notifyDataSetChanged();
		refreshLayout.setOnRefreshListener(refreshListener);
	}
	
	/**
	 * The dialog is built lazily on first use and reused for later calls.
	 */
	private void showProgress(String text) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getContext());
			if (text != null) {
				progressDialog.setMessage(text);
			}
		}
		
		progressDialog.show();
	}
	
	/**
	 * Refetches everything already shown in one request. Example: after three load-mores with 30,
	 * 30 and 15 rows, loadedCount is 75, so pageSize becomes 75 and a single request at offset 0
	 * asks for 75 rows. Setting loadedCount to 0 makes the reply replace the list.
	 */
	private void reload() {
		pageSize = loadedCount > pageSize ? loadedCount : pageSize;
		loadedCount = 0;
		loadFavorList();
	}
	
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	
	
	/**
	 * Row views are recycled. The reply handler changes resources and then calls
	 * notifyDataSetChanged, so the count returned here always matches the current list.
	 */
	private class ResourceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return resources.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup arg2) {
			View itemView = contentView;
			if (itemView == null) {
				// New rows are created in code only; a recycled contentView is reused and rebound
				// with fresh data.
				itemView = new ResourceItemView(getContext());
			}
			
			if (itemView != null && itemView instanceof ResourceItemView) {
				((ResourceItemView)itemView).bindData(resources.get(position));
			}
			
			return itemView;
		}
	}
	
	/**
	 * One row of the list: a cover image with an optional fans-only lock mask and duration badge,
	 * a title, price with a coin label, sales count, add time and a star rating.
	 */
	private class ResourceItemView extends RelativeLayout implements View.OnClickListener {
		
		private TextView titleText;
		private TextView priceText;
		private TextView timeText;
		private StarBar starBar;
		private TextView salesText;
		private ImageView coverImage;
		private RelativeLayout lockMask;
		private LinearLayout durationLayout; 
		private ImageView videoIcon; 
		private TextView durationText;
		private TextView moneyLabel;

		public ResourceItemView(Context context) {
			super(context);
			
			initView(context);
		}
		
		/**
		 * Converts milliseconds to clock text and drops the hour field when it is zero. Example:
		 * 3,725,000 ms is 3725 s, giving hour 1, minute 2, second 5, so the result is "01:02:05";
		 * 65,000 ms gives "01:05". Locale.US keeps the digits ASCII on every device locale.
		 */
		private String formatDuration(int ms) {
			int seconds = ms / 1000;
			int second = seconds % 60;
			int minute = (seconds / 60) % 60;
			int hour = seconds / 3600;
			
			if (hour > 0) {
				return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second).toString();
			}else {
				return String.format(Locale.US, "%02d:%02d", minute, second).toString();
			}
		}
		
		private void initView(Context context) {
			setBackgroundColor(0xffffffff);
			
			AbsListView.LayoutParams lp;
			RelativeLayout.LayoutParams rp;
			LinearLayout.LayoutParams lp1;
			
			// The row height is fixed at 270 scaled pixels, which fits the 25 top padding, the 220
			// cover and the divider that sits 25 below it.
			lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(270));
			this.setLayoutParams(lp);
			setPadding(Utils.getRealPixel2(30), Utils.getRealPixel2(25), 0, 0);
			
			//picture
			RelativeLayout snapshotLayout;
			rp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(220), Utils.getRealPixel2(220));
			snapshotLayout = new RelativeLayout(context);
			// The cover container needs an id because the title, time, star bar and divider lines
			// are all positioned relative to it.
			snapshotLayout.setId(Utils.generateViewId());
			this.addView(snapshotLayout, rp);
			
			rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			coverImage = new ImageView(context);
			coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			snapshotLayout.addView(coverImage, rp);
			
			rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lockMask = new RelativeLayout(context);
			lockMask.setVisibility(View.GONE);
			lockMask.setBackgroundColor(0x22000000);
			snapshotLayout.addView(lockMask, rp);
			
			rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.CENTER_IN_PARENT);
			IconButton lockButton = new IconButton(context);
			lockButton.setOrientation(LinearLayout.VERTICAL);
			lockButton.setTextColor(0xffffffff);
			lockButton.setTextMarginTop(5);
			lockButton.setText("粉丝可见");
			lockButton.setTextSize(12);
			lockButton.setButtonImage(R.drawable.album_fans_lock_icon, R.drawable.album_fans_lock_icon);
			lockMask.addView(lockButton, rp);
			
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(0x22000000);
			// Corner radii come as x/y pairs for top-left, top-right, bottom-right and
			// bottom-left, so only the bottom-right corner is rounded here.
			gd.setCornerRadii(new float[]{
					0, 0, 0, 0,		// top corner
					10, 10, 0, 0, 	// bottom corner
					});
			rp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(140), Utils.getRealPixel2(30));
			rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            durationLayout = new LinearLayout(context);
            durationLayout.setBackgroundResource(R.drawable.resource_list_time_bg);
            durationLayout.setVisibility(GONE);
            durationLayout.setGravity(Gravity.RIGHT);
            snapshotLayout.addView(durationLayout, rp);
            
            lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp1.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
            videoIcon = new ImageView(context);
            videoIcon.setVisibility(GONE);
            videoIcon.setImageResource(R.drawable.album_aideo_item_icon);
            durationLayout.addView(videoIcon, lp1);
            
            lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp1.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
            lp1.leftMargin = Utils.getRealPixel2(5);
            lp1.rightMargin = Utils.getRealPixel2(8);
            durationText = new TextView(context);
            durationText.setTextColor(0xffffffff);
            durationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            durationLayout.addView(durationText, lp1);
			
			//title
			rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rp.addRule(RelativeLayout.ALIGN_TOP, snapshotLayout.getId());
			rp.addRule(RelativeLayout.RIGHT_OF, snapshotLayout.getId());
			rp.leftMargin = Utils.getRealPixel2(20);
			titleText = new TextView(context);
			titleText.setTextColor(0xff333333);
			titleText.setMaxLines(2);
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			titleText.setId(Utils.generateViewId()); 
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			this.addView(titleText, rp);
			
			//price
			rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.BELOW, titleText.getId());
			rp.addRule(RelativeLayout.ALIGN_LEFT, titleText.getId());
			rp.topMargin = Utils.getRealPixel2(10);
			priceText = new TextView(context);
			priceText.setTextColor(0xfffe9920);
			priceText.setId((Utils.generateViewId()));
			priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			this.addView(priceText, rp);
			
			rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.ALIGN_BOTTOM, priceText.getId());
			rp.addRule(RelativeLayout.RIGHT_OF, priceText.getId());
			rp.bottomMargin = Utils.getRealPixel2(5);
			moneyLabel = new TextView(context);
			moneyLabel.setTextColor(0xfffe9920);
			moneyLabel.setText("金币");
			moneyLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			this.addView(moneyLabel, rp);
			
			//sales
			rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.BELOW, priceText.getId());
			rp.addRule(RelativeLayout.ALIGN_LEFT, priceText.getId());
			rp.topMargin = Utils.getRealPixel2(8);
			salesText = new TextView(context);
			salesText.setTextColor(0xff999999);
			salesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			this.addView(salesText, rp);
			
			//time
			rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rp.addRule(RelativeLayout.ALIGN_BOTTOM, snapshotLayout.getId());
			rp.addRule(RelativeLayout.ALIGN_LEFT, titleText.getId());
			timeText = new TextView(context);
			timeText.setTextColor(0xff999999);
			timeText.setSingleLine();
			timeText.setEllipsize(TextUtils.TruncateAt.END);
			timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			this.addView(timeText, rp);
			
			rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.ALIGN_BOTTOM, snapshotLayout.getId());
            rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rp.rightMargin = Utils.getRealPixel2(28);
            // The second constructor argument configures the StarBar; bindData later sets its
            // value from the parsed appraise score.
            starBar = new StarBar(context, 1);
            this.addView(starBar, rp);
			
			rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			rp.addRule(RelativeLayout.BELOW, snapshotLayout.getId());
			rp.topMargin = Utils.getRealPixel2(25);
			View line = new View(context);
			line.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			this.addView(line, rp);
		}
		
		/**
		 * Every visible field is reset on each bind, because this view may be recycled from a row
		 * that showed a different resource.
		 */
		public void bindData(final ResourceData.Resource r) {
			if (r != null) {
				// Only the exact resource_level "fans_visible" shows the lock overlay on the
				// cover.
				if ("fans_visible".equals(r.resource_level)) {
					lockMask.setVisibility(View.VISIBLE);
				}else {
					lockMask.setVisibility(View.GONE);
				}
				
				titleText.setText(r.title);
				priceText.setText(r.price);
				salesText.setText(r.sell_num);
				timeText.setText(r.add_time);
				// An appraise value that is missing or not numeric leaves the rating at 0 stars
				// instead of failing the bind.
				float appraise = 0;
				try {
					appraise = Float.parseFloat(r.appraise);
				} catch (Exception e) {}				
				starBar.setStarNum(appraise);
				
				// The coin label is shown only for a non-empty price that does not already contain
				// the word for free.
				moneyLabel.setVisibility(!TextUtils.isEmpty(r.price) && !r.price.contains("免费") ? View.VISIBLE : View.GONE);
				// A price of exactly "0" is shown as the free label, and the coin label is hidden
				// again, which overrides the rule on the line above.
				if (!TextUtils.isEmpty(r.price) && r.price.equals("0")) {
					moneyLabel.setVisibility(View.GONE);
					priceText.setText("免费");
				}
				
				// The duration badge appears only for a positive millisecond count, for example on
				// video resources; empty or zero values hide it.
				if (!TextUtils.isEmpty(r.resource_duration)) {
					try {
						int duration = Integer.parseInt(r.resource_duration);
						if (duration > 0) {
							durationText.setText(formatDuration(duration));
							durationLayout.setVisibility(VISIBLE);
						}else {
							durationText.setText("");
							durationLayout.setVisibility(GONE);
						}
					} catch (Exception e) {
						
					}
				}else {
					durationText.setText("");
					durationLayout.setVisibility(GONE);
				}

				// The request is keyed by this row view's hashCode and asks for a 220-pixel image
				// to match the cover size.
				imageLoader.loadImage(hashCode(), r.image, Utils.getRealPixel2(220), new DnImg.OnDnImgListener() {
					
					@Override
					public void onProgress(String url, int total, int progress) {
						
					}
					
					@Override
					public void onFinish(String url, String filePath, Bitmap bitmap) {
						// Because rows are recycled, a download started for an earlier binding can
						// finish after the view has been rebound; the URL check makes sure only
						// the image of the resource currently bound is applied.
						if ((url != null && url.equals(r.image))) {			
							coverImage.setImageBitmap(bitmap);
						}
					}
				});
			}
		}

		@Override
		public void onClick(View v) {

		}
	}
	
	/**
	 * Receives every favorite-list page, whether it was triggered by reload, retry, pull-down or
	 * load-more.
	 */
	private OnResponseListener<ResourceData> favorListListener = new OnResponseListener<ResourceData>() {

		@Override
		public void onResponse(ResourceData object, String error, int id) {
			onFavorListResponse(object, error, id);
		}

		public void onDataLoaded(ResourceData object) {
		}

		@Override
		public void onCacheCallback(ResourceData object) {
			onDataLoaded(object);
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// The loading tip is shown only while the list is empty, so refreshes over existing
			// rows do not cover them.
			if (state != RequestContoller.RequestState.FINISH && resources.size() == 0) {
				statusTips.showLoading();
			}
		}
		
		public void onFavorListResponse(ResourceData object, String error, int id) {
			statusTips.hide();
			// Shown again up front; the no-content branch below hides it once more when nothing is
			// available.
			refreshLayout.setVisibility(View.VISIBLE);
			
			if (object != null) {
				if (object.list != null && object.list.size() != 0) {
					// A zero offset means the request came from reload, so the old rows are
					// dropped and load-more is enabled again before the new page is added.
					if (loadedCount == 0) {
						resources.clear();
						refreshLayout.setBottomEnable(true);
					}
					loadedCount += object.list.size();
					resources.addAll(object.list);
					// A short page means the server has no more rows. Example: with pageSize 30, a
					// reply of 12 rows turns off pull-up loading.
					if (object.list.size() < pageSize) {
						refreshLayout.setBottomEnable(false);
					}
				} else if (!(object.list == null || object.list != null && object.list.size() == 0 && loadedCount == 0)) {
					Toast.makeText(getContext(), "已全部加载", Toast.LENGTH_SHORT).show();
					refreshLayout.setBottomEnable(false);
				} else {
					refreshLayout.setVisibility(View.GONE);
					statusTips.showNoContent("暂无内容");
				}
				refreshLayout.onRefreshFinish();
			} else {
				if (resources.size() == 0) {
					statusTips.showAccessFail();
				}
				refreshLayout.onRefreshFinish();
			}
			// Runs on every path so the list reflects any change made to resources above.
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Handles the result of the swipe-delete request started in the menu item listener.
	 */
	private OnResponseListener<Common> favorDeleteListener = new OnResponseListener<Common>() {

		@Override
		public void onResponse(Common object, String error, int id) {
			onFavorDeleteResponse(object, error, id);
		}

		public void onDataLoaded(Common object) {
		}

		@Override
		public void onCacheCallback(Common object) {
			onDataLoaded(object);
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
		}
		
		public void onFavorDeleteResponse(Common object, String error, int id) {
			dismissProgress();
			if (object != null) {
				Toast.makeText(getContext(), object.message, Toast.LENGTH_SHORT).show();
				// A successful removal triggers a full reload rather than removing one row
				// locally, so positions and loadedCount stay consistent with the server.
				if (DataResult.isSuccess(object.result)) {
					reload();
				}
			} else {
				Toast.makeText(getContext(), "收藏失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == backButton) {
				((Activity)getContext()).onBackPressed();
			}
		}
	};
	
	private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
		
		@Override
		public void onSlidingFinish() {
			// Redraws the rows after a pull gesture settles.
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onRefresh() {
			reload();
		}
		
		@Override
		public void onLoadMore() {
			// Load-more continues from the current loadedCount offset without clearing the list.
			loadFavorList();
		}
	};
	
	@Override
	public void onClose() {
		// The listeners are removed from RequestUtils at close, so a reply that arrives later does
		// not update views of a closed page.
		imageLoader.close();
		RequestUtils.removeOnResponseListener(favorListListener);
		RequestUtils.removeOnResponseListener(favorDeleteListener);
		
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
		// The first fetch happens here rather than in the constructor; with loadedCount and
		// resources both empty at this point, reload simply requests the first page.
		reload();
	}
	
	
}
