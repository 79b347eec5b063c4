/*
 * Builds a resource browser with a title bar, three tabs and a ViewPager whose pages are
 * pull-to-refresh lists, one per category, each filled through RequestUtils.getLatestFile. Tab
 * clicks and page swipes both go through choose, which recolours the tab labels, starts the page's
 * first load, moves the pager and slides the tab indicator. Each inner page keeps its own row list
 * and offset; a response either replaces the rows (at offset 0) or appends them, and the offset
 * then grows by the number of rows received. All rows share one MemoryCache and one DnImg loader
 * owned by the outer page, and tapping a row copies its resource into a ResourceInfo for the
 * OnChooseListener. onClose clears the cache, stops downloads and unregisters each page's response
 * listener.
 */
package com.gardenix.mine.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.framework.BasePage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.msgs.MemoryCache;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public class ResoucreFileListPage extends BasePage {
	private TextView videoTab;
	private TextView imageTab;
	private TextView voiceTab;
	private RelativeLayout indicatorLayout;
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private ListInnerPage videoPage;
	private ListInnerPage imagePage;
	private ListInnerPage voicePage;
	/**
	 * Thumbnail bitmaps keyed by image URL, shared by the rows of all three lists; emptied in
	 * onClose.
	 */
	private MemoryCache memoryCache = new MemoryCache();
	/**
	 * Single downloader for every row's thumbnail; onClose stops all of its downloads.
	 */
	private DnImg imageLoader = new DnImg();
	/**
	 * These indices are both ViewPager positions and case labels in choose and instantiateItem; as
	 * final ints with constant initializers they count as constants, which the switch labels
	 * require.
	 */
	private final int videoTabIndex = 0;
	private final int imageTabIndex = 1;
	private final int voiceTabIndex = 2;
	/**
	 * May stay null; row taps then do nothing.
	 */
	private OnChooseListener chooseListener;
	
	public ResoucreFileListPage(Context context) {
		super(context);
		initView(context);
	}
	
	/**
	 * Views are built top to bottom because later rules refer to earlier ids: the tab bar sits
	 * BELOW the title bar's id and the pager BELOW the tab bar's id, so each id is generated
	 * before the rule that uses it.
	 */
	private void initView(Context context) {
		RelativeLayout.LayoutParams params = null;
		
		params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout titleBar = new RelativeLayout(context);
		titleBar.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
		titleBar.setId(Utils.generateViewId());
		addView(titleBar, params);
		TextView titleView;
		{
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			titleView = new TextView(context);
			titleView.setText("资源库");
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
			titleView.setTextColor(getResources().getColor(R.color.page_title_color));
			titleBar.addView(titleView, params);
		}
		
		// Tab bar background: a 1 px light stroke around a white fill.
		GradientDrawable g = new GradientDrawable();
		g.setStroke(1, 0xffeeeeee);
		g.setColor(0xffffffff);
		RelativeLayout tabBar;
		{
			params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
			params.addRule(RelativeLayout.BELOW, titleBar.getId());
			tabBar = new RelativeLayout(context);
			tabBar.setId(Utils.generateViewId());
			tabBar.setBackgroundDrawable(g);
			addView(tabBar, params);
		}
		{
			params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
			LinearLayout tabLayout = new LinearLayout(context);
			tabBar.addView(tabLayout, params);
			
			// indicatorLayout overlays the full tab row; choose scrolls this layout, not the bar
			// inside it, to move the indicator.
			params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
			indicatorLayout = new RelativeLayout(context);
			tabBar.addView(indicatorLayout, params);
			
			// The indicator sits at the bottom of the tab bar under the first tab; both sizes are
			// scaled through getRealPixel2.
			params = new LayoutParams(Utils.getRealPixel2(75), Utils.getRealPixel2(2));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.leftMargin = Utils.getRealPixel2(83);
			View indicator = new View(context);
			indicator.setBackgroundColor(0xfffebf27);
			indicatorLayout.addView(indicator, params);
			
			// Each tab has weight 1, so the three share the width equally, which is what the
			// one-third scroll steps in choose assume.
			LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			ll_params.weight=1;
			videoTab = new TextView(context);
			videoTab.setText("视频");
			videoTab.setOnClickListener(tabClickListener);
			videoTab.setGravity(Gravity.CENTER);
			videoTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			videoTab.setTextColor(0x0ff33333);
			tabLayout.addView(videoTab, ll_params);
			
			ll_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			ll_params.weight=1;
			imageTab = new TextView(context);
			imageTab.setText("图片");
			imageTab.setOnClickListener(tabClickListener);
			imageTab.setGravity(Gravity.CENTER);
			imageTab.setTextColor(0xff666666);
			imageTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			imageTab.setBackgroundColor(0xffffffff);
			tabLayout.addView(imageTab, ll_params);
			
			ll_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			ll_params.weight=1;
			voiceTab = new TextView(context);
			voiceTab.setText("音频");
			voiceTab.setOnClickListener(tabClickListener);
			voiceTab.setGravity(Gravity.CENTER);
			voiceTab.setTextColor(0xff666666);
			voiceTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tabLayout.addView(voiceTab, ll_params);
		}
		
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, tabBar.getId());
		viewPager = new ViewPager(context);
		// Swipes reach choose through this listener, so swiping and tapping a tab update the
		// header the same way.
		viewPager.setOnPageChangeListener(pageChangeListener);
		addView(viewPager, params);
		
		pagerAdapter = new TabPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		// If the pager has already created videoPage, that page started loading in
		// instantiateItem, so the load call inside choose is a no-op thanks to the loading flag.
		choose(videoTabIndex);
	}
	
	/**
	 * Only indices 0 to 2 match a branch; any other index changes nothing. The chosen label gets
	 * the darker colour and the other two the lighter one.
	 */
	public void choose(int tabIndex) {
		switch(tabIndex) {
		case videoTabIndex:
			videoTab.setTextColor(0xff333333);
			imageTab.setTextColor(0xff666666);
			voiceTab.setTextColor(0xff666666);
			if (videoPage != null)
				videoPage.load();
			// A swipe calls choose again through onPageSelected; in that second pass the pager is
			// already on this item, so it only re-applies the same colours and scroll.
			viewPager.setCurrentItem(videoTabIndex, true);
			indicatorLayout.scrollTo(0, 0);
			break;
		case imageTabIndex:
			videoTab.setTextColor(0xff666666);
			imageTab.setTextColor(0xff333333);
			voiceTab.setTextColor(0xff666666);
			if (imagePage != null)
				imagePage.load();
			viewPager.setCurrentItem(imageTabIndex, true);
			// A negative scroll moves the indicator right. With a 1080 px screen, the image tab
			// scrolls to -360 and the voice tab to -(1080/3*2) = -720; integer division comes
			// first, so 1000 px gives -333 and -666.
			indicatorLayout.scrollTo(-Utils.getScreenW()/3, 0);
			break;
		case voiceTabIndex:
			videoTab.setTextColor(0xff666666);
			imageTab.setTextColor(0xff666666);
			voiceTab.setTextColor(0xff333333);
			if (voicePage != null)
				voicePage.load();
			viewPager.setCurrentItem(voiceTabIndex, true);
			indicatorLayout.scrollTo(-Utils.getScreenW()/3*2, 0);
			break;
		}
	}

	@Override
	public void onClose() {
		super.onClose();
		if (memoryCache != null)
			memoryCache.clear();
		if (imageLoader != null)
			imageLoader.stopAll();
		if (voicePage != null)
			voicePage.release();
		if (imagePage != null)
			imagePage.release();
		if (videoPage != null)
			videoPage.release();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * One category list. offset is both the count of rows held and the start of the next page
	 * request; resources is the single list the adapter shows.
	 */
	private class ListInnerPage extends RelativeLayout {
		private PullToRefreshLayout refreshLayout;
		private ListView listView;
		private ListAdapter adapter;
		private StatusTips statusTips;
		private String category;
		private int offset;
		/**
		 * Rows requested per loadMore; refresh asks for at least this many.
		 */
		private int pageSize = 30;
		private List<ResourceData.Resource> resources = new ArrayList<ResourceData.Resource>();
		/**
		 * Set once by load and never cleared, so load sends at most one request per page; later
		 * fetches come only from pulls or retry.
		 */
		private boolean loading = false;
		/**
		 * Builds a ResourceInfo from the tapped row's bound resource field by field, with
		 * m3u8IsComplete fixed at 1, and passes it to the outer chooseListener.
		 */
		private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (view instanceof ResourceItemView) {
					if (view instanceof ResourceItemView && chooseListener != null) {
						ResourceItemView itemView = (ResourceItemView)view;
						ResourceInfo resData = new ResourceInfo();
						ResourceData.Resource dRes = itemView.getResource();
						resData.resourceId = dRes.resource_id;
						resData.resourceType = dRes.resource_type;
						resData.resourceLevel = dRes.resource_level;
						resData.price = dRes.price;
						resData.resourceUrls = dRes.resource_urls;
						resData.key = dRes.resource_key;
						resData.description = dRes.description;
						resData.resourceThumbUrl = dRes.resource_thumb;
						resData.imageUrl = dRes.image;
						resData.albumId = dRes.album_id;
						resData.title = dRes.title;
						resData.md5Num = dRes.resource_md5;
						resData.m3u8IsComplete = 1;
						resData.previewStartTime = dRes.preview_start;
						resData.previewEndTime = dRes.preview_end;
						chooseListener.onChoose(resData);
					}
				}
			}
		};
		/**
		 * Pull-down reloads from the start through refresh; pull-up fetches the next page through
		 * loadMore.
		 */
		private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
			public void onSlidingFinish() {
				// The adapter is told again that resources may have changed.
				// handleResponse also notifies it after editing the list.
				adapter.notifyDataSetChanged();
			}
			
			public void onRefresh() {
				refresh();
			}
			
			public void onLoadMore() {
				loadMore();
			}
		};
		/**
		 * Responses go to handleResponse and cached data to handleData. While a request is running
		 * the loading tip shows only when the list is empty, so existing rows are never covered by
		 * it.
		 */
		private OnResponseListener<ResourceData> responseListener = new OnResponseListener<ResourceData>() {
			
			public void onResponse(ResourceData data, String error, int flag) {
				handleResponse(data, error, flag);
			}
			
			public void onRequestStateChange(RequestContoller.RequestState state) {
				if (state != RequestContoller.RequestState.FINISH) {
					if (resources.size() == 0)
						statusTips.showLoading();
				}
			}
			
			public void onCacheCallback(ResourceData data) {
				handleData(data);
			}
		};
		
		public ListInnerPage(Context context) {
			super(context);
			initView(context);
		}

		/**
		 * The list sits inside the refresh layout, and the status tip is centred above both,
		 * hidden until a load, empty or failure state shows it.
		 */
		private void initView(Context context) {
			RelativeLayout.LayoutParams params = null;
			adapter = new ListAdapter();
			refreshLayout = new PullToRefreshLayout(context);
			{
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				addView(refreshLayout, params);
				
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				listView = new ListView(context);
				listView.setVerticalFadingEdgeEnabled(false);
				listView.setFadingEdgeLength(0);
				listView.setDividerHeight(0);
				// A zero cache colour hint and a selector that is later made fully transparent
				// keep the list from painting over row backgrounds while scrolling or pressing.
				listView.setCacheColorHint(0);
				{
					GradientDrawable g = new GradientDrawable();
					listView.setSelector(g);
					g.setColor(0x00000000);
				}
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(itemClickListener);
				refreshLayout.addView(listView, params);
			}
			refreshLayout.setRefreshMode(0);
			refreshLayout.setOnRefreshListener(refreshListener);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			statusTips = new StatusTips(context);
			statusTips.setVisibility(View.GONE);
			addView(statusTips, params);
			
			// While the list is empty the refresh layout is hidden whenever a tip is visible and
			// shown again when the tip goes; with rows present the list stays visible.
			statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
				
				public void onVisibleChanged(boolean visible) {
					if (resources == null || resources.size() == 0)
						refreshLayout.setVisibility(visible?View.GONE:View.VISIBLE);
				}
			});
			
			// Retry continues from the current offset, which is 0 when nothing has loaded yet.
			statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
				
				public void onRetry() {
					loadMore();
				}
			});
		}
		
		/**
		 * Asks for pageSize rows starting at offset; handleResponse appends them because offset is
		 * non-zero after the first page.
		 */
		private void loadMore() {
			RequestUtils.getLatestFile(category, offset, pageSize, responseListener);
		}
		
		/**
		 * Reloads everything fetched so far in one request: offset 75 asks for 75 rows from 0,
		 * offset 10 still asks for 30. Setting offset to 0 first makes handleResponse replace the
		 * list rather than append.
		 */
		private void refresh() {
			int count = offset>pageSize?offset:pageSize;
			offset = 0;
			RequestUtils.getLatestFile(category, offset, count, responseListener);
		}
		
		/**
		 * Meant for the first fetch; repeated calls after that do nothing.
		 */
		public void load() {
			if (!loading) {
				loadMore();
				loading = true;
			}
		}
		
		private void handleData(ResourceData data) {
		}
		/**
		 * Null data marks a failed request: the failure tip appears only if there is nothing to
		 * show, otherwise existing rows stay. Every path ends the pull animation through
		 * onRefreshFinish.
		 */
		private void handleResponse(ResourceData data, String error, int flag) {
			if (data != null) {
				statusTips.hide();
				// An empty page at offset 0 clears the rows. It shows the no-content tip when
				// nothing is listed; otherwise it shows only a toast that everything is loaded.
				if (data.list.size() == 0) {
					if (offset == 0)
						resources.clear();
					if (resources.size() == 0)
						statusTips.showNoContent("暂无文件");
					else
						Toast.makeText(getContext(), "已全部加载", Toast.LENGTH_SHORT).show();
				} else {
					// At offset 0 (first load or refresh) the old rows are dropped before adding,
					// so a refresh does not duplicate them. Example: offset 30 and 30 new rows
					// gives offset 60.
					if (offset == 0)
						resources.removeAll(resources);
					resources.addAll(data.list);
					offset += data.list.size(); 
				}
				adapter.notifyDataSetChanged();
				refreshLayout.onRefreshFinish();
			}else {
				if (resources.size() == 0)
					statusTips.showAccessFail();
				refreshLayout.onRefreshFinish();
			}
		}

		/**
		 * Reads the enclosing resources list directly, so the list must be followed by
		 * notifyDataSetChanged after every change, as handleResponse does.
		 */
		public class ListAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				return resources.size();
			}

			@Override
			public Object getItem(int position) {
				if (position<resources.size()) {
					return resources.get(position);
				}
				return 0;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * A recycled row is reused when available; bind runs on every call so reused rows
			 * always show the data for their new position.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View item = convertView;
				if (item == null) {
					item = new ResourceItemView(getContext());
				}
				if (item instanceof ResourceItemView) {
					((ResourceItemView)item).bind(resources.get(position));
				}
				return item;
			}
		}
		/**
		 * Row layout: a fixed-height left block holding the level bar, the level label, the
		 * thumbnail with a video badge and a check mark, and to its right an info block with
		 * title, info text and time.
		 */
		private class ResourceItemView extends RelativeLayout implements OnClickListener{
			private ResourceData.Resource resource;
			private ImageView thumbView;
			private ImageView videoIcon;
			private TextView infoView;
			private TextView titleView;
			private TextView timeView;
			private ImageView checkView;
			private View levelBar;
			private TextView levelView;
			/**
			 * Faint grey shown while a thumbnail loads or when a download returns no bitmap.
			 */
			GradientDrawable placeholder = new GradientDrawable();
			public ResourceItemView(Context context) {
				super(context);
				initView(context);
			}
			private void initView(Context context) {
				RelativeLayout.LayoutParams params = null;
				placeholder.setColor(0x06000000);
				setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				setBackgroundResource(R.drawable.resource_list_item_bg);
				RelativeLayout contentLayout;
				{
					// This block fixes the row height at 160 scaled units; the info block copies
					// it through its top and bottom alignment.
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(160));
					contentLayout = new RelativeLayout(context);
					contentLayout.setId(Utils.generateViewId());
					addView(contentLayout, params);
					
					params = new LayoutParams(Utils.getRealPixel2(4), LayoutParams.MATCH_PARENT);
					levelBar = new View(context);
					levelBar.setBackgroundColor(0xff666666);
					levelBar.setId(Utils.generateViewId());
					contentLayout.addView(levelBar, params);
					
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.RIGHT_OF, levelBar.getId());
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.leftMargin = Utils.getRealPixel2(10);
					params.rightMargin = Utils.getRealPixel2(10);
					levelView = new TextView(context);
					// One em of width makes the level text wrap into a narrow vertical column
					// beside the bar.
					levelView.setEms(1);
					levelView.setText("粉丝可见");
					levelView.setId(Utils.generateViewId());
					levelView.setTextColor(0xff666666);
					levelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					contentLayout.addView(levelView, params);
					
					params = new LayoutParams(Utils.getRealPixel2(120), Utils.getRealPixel2(120));
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.addRule(RelativeLayout.RIGHT_OF, levelView.getId());
					thumbView = new ImageView(context);
					thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					thumbView.setId(Utils.generateViewId());
					contentLayout.addView(thumbView, params);
					
					params = new LayoutParams(Utils.getRealPixel2(30), Utils.getRealPixel2(30));
					params.addRule(RelativeLayout.ALIGN_RIGHT,thumbView.getId());
					params.addRule(RelativeLayout.ALIGN_BOTTOM,thumbView.getId());
					params.bottomMargin = Utils.getRealPixel2(15);
					params.rightMargin = Utils.getRealPixel2(15);
					videoIcon = new RoundedImageView(context);
					videoIcon.setVisibility(View.GONE);
					videoIcon.setImageResource(R.drawable.home_page_video_icon_normal);
					contentLayout.addView(videoIcon, params);
					
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					checkView = new ImageView(context);
					params.rightMargin = Utils.getRealPixel2(10);
					params.topMargin = Utils.getRealPixel2(10);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					checkView.setVisibility(View.GONE);
					contentLayout.addView(checkView, params);
				}
				
				{
					RelativeLayout infoLayout;
					
					params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					// Aligning top and bottom with the content block gives the info block the same
					// height and vertical position.
					params.addRule(RelativeLayout.ALIGN_TOP, contentLayout.getId());
					params.addRule(RelativeLayout.ALIGN_BOTTOM, contentLayout.getId());
					params.addRule(RelativeLayout.RIGHT_OF, contentLayout.getId());
					params.leftMargin = Utils.getRealPixel2(20);
					
					infoLayout = new RelativeLayout(context);
					addView(infoLayout, params);
					
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.topMargin = Utils.getRealPixel2(30);
					titleView = new TextView(context);
					titleView.setTextColor(0xff333333);
					titleView.setSingleLine();
					titleView.setId(Utils.generateViewId());
					titleView.setEllipsize(TextUtils.TruncateAt.END);
					titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					infoLayout.addView(titleView, params);	
					
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.topMargin = Utils.getRealPixel2(10);
					params.addRule(RelativeLayout.BELOW, titleView.getId());
					infoView = new TextView(context);
					infoView.setTextColor(0xff999999);
					infoView.setId(Utils.generateViewId());
					infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					infoLayout.addView(infoView, params);	
					
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.topMargin = Utils.getRealPixel2(4);
					params.addRule(RelativeLayout.BELOW, infoView.getId());
					timeView = new TextView(context);
					timeView.setTextColor(0xff999999);
					timeView.setSingleLine();
					timeView.setEllipsize(TextUtils.TruncateAt.END);
					timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					infoLayout.addView(timeView, params);
				}
			}
			
			@Override
			public void onClick(View v) {
			}
			public ResourceData.Resource getResource() {
				return resource;
			}
			/**
			 * Level styling: "private" and "fans_visible" get their own colours, and any other
			 * value, including null, gets the third style. Voice rows use a fixed icon; other
			 * types read the cache by image URL and on a miss show the placeholder and download at
			 * size 200.
			 */
			public void bind(ResourceData.Resource resource) {
				this.resource = resource;
				if (resource != null) {
					if ("private".equals(resource.resource_level)) {
						levelView.setText("私密私货");
						levelView.setTextColor(0xffff8199);
						levelBar.setBackgroundColor(0xffff8199);
					} else if ("fans_visible".equals(resource.resource_level)) {
						levelView.setText("粉丝可见");
						levelView.setTextColor(0xfffebf27);
						levelBar.setBackgroundColor(0xfffebf27);
					} else {
						levelView.setText("公开私货");
						levelView.setTextColor(0xff69acff);
						levelBar.setBackgroundColor(0xff69acff);
					}
					titleView.setText(resource.title);
					timeView.setText(resource.add_time);
					videoIcon.setVisibility("video".equals(resource.resource_type)?View.VISIBLE:View.GONE);
					if ("voice".equals(resource.resource_type)) {
						thumbView.setImageResource(R.drawable.album_voice_defalut_icon);
					} else {
						Bitmap bmp = memoryCache.get(resource.image);
						if (bmp == null) {
							thumbView.setImageDrawable(placeholder);
							imageLoader.dnImg(resource.image, Utils.getRealPixel2(200), new DnImg.OnDnImgListener() {
								
								@Override
								public void onProgress(String url, int progress, int total) {
								}
								
								@Override
								public void onFinish(String url, String path, Bitmap bmp) {
									// The result goes into the shared cache under its URL, so
									// later binds of any row with the same image take the cached
									// path.
									memoryCache.put(url, bmp);
									// only show the image if the view is still bound to the same resource
									if (url != null && url.equals(ResourceItemView.this.resource.image)) {
										thumbView.setImageBitmap(bmp);
										if (bmp == null)
											thumbView.setImageDrawable(placeholder);
									}
								}
							});
						}else
							thumbView.setImageBitmap(bmp);
					}
				}
			}
			/**
			 * Shows the check mark and picks the chosen or unchosen icon.
			 */
			public void setChecked(boolean checked) {
				checkView.setVisibility(View.VISIBLE);
				checkView.setImageResource(checked?R.drawable.album_choose_icon:R.drawable.album_unchoose_icon);
			}
		}
		/**
		 * The category is sent with every request, so it has to be set before load;
		 * instantiateItem sets it right after creating each page.
		 */
		public void setCategory(String category) {
			this.category = category;
		}
		/**
		 * Stops responses for this page's requests from reaching its listener.
		 */
		public void release() {
			RequestUtils.removeOnResponseListener(responseListener);
		}
	}

	/**
	 * Pages are created lazily and kept in the outer fields, so destroyItem only detaches a view
	 * and a later instantiateItem reattaches the same page with its rows and offset intact.
	 * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, which reuses these
	 * instances.
	 */
	private class TabPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * Only the video page loads as soon as it is created; the image and voice pages wait until
		 * choose calls load on them.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ListInnerPage page = null;
			switch(position) {
				case videoTabIndex:
				if (videoPage == null) {
					videoPage = new ListInnerPage(getContext());
					videoPage.setCategory("video");
					videoPage.load();
					page = videoPage;
				} else 
					page = videoPage;
				break;
				case imageTabIndex:
				if (imagePage == null) {
					imagePage = new ListInnerPage(getContext());
					imagePage.setCategory("image");
					page = imagePage;
				} else 
					page = imagePage;
				break;
				case voiceTabIndex:
				if (voicePage == null) {
					voicePage = new ListInnerPage(getContext());
					voicePage.setCategory("voice");
					page = voicePage;
				} else 
					page = voicePage;
				break;
			}
			container.addView(page);
			return page;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
	
	/**
	 * Routes swipes to choose; scroll progress and scroll state are ignored.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int index) {
			choose(index);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int index) {
		}
	};

	/**
	 * Maps the tapped label back to its tab index; clicks from other views are ignored.
	 */
	private OnClickListener tabClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == imageTab)
				choose(imageTabIndex);
			else if (v == videoTab)
				choose(videoTabIndex);
			else if (v == voiceTab)
				choose(voiceTabIndex);
		}
	};

	public void setOnChooseListener(OnChooseListener listener) {
		chooseListener = listener;
	}
	
	/**
	 * Called from a row tap with a ResourceInfo filled from that row's resource.
	 */
	public static interface OnChooseListener{
		public void onChoose(ResourceInfo resData);
	}
}
