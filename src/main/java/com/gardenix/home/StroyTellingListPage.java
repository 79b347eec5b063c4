/*
 * Shows a paged, pull-to-refresh list of stories fetched from the server, where each row shows a
 * cover image, a title and a lecturer name and opens the story's link when tapped. onStart and
 * pull-down call refresh, which requests from offset zero, and pull-up calls loadMore, which
 * requests the next page from loadedCount. Both requests report to storyListener, which merges
 * results into the shared items list, updates loadedCount and the bottom-load switch, and switches
 * between the list and the StatusTips overlay. StoryAdapter draws items through reused
 * StoryItemView rows, whose cover images come from the shared imageLoader that follows the page's
 * pause, resume and close calls.
 */
package com.gardenix.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.ShowCaseHomeData;
import com.gardenix.request.bean.StortTellingData;
import com.gardenix.utils.ListViewImgLoader;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public class StroyTellingListPage extends BasePage{
	private ListView listView;
	private StoryAdapter adapter;
	private PullToRefreshLayout refreshLayout;
	private StatusTips statusTips;
	
	private ImageView backButton;
	
	/**
	 * One loader serves every row; initViews sets its visible item count and cache size before any
	 * row binds.
	 */
	private ListViewImgLoader imageLoader = new ListViewImgLoader();
	/**
	 * Number of items received so far, used as the offset of the next page; refresh sets it to
	 * zero, and handleResponse reads zero as a signal to replace the list.
	 */
	private int loadedCount = 0;
	/**
	 * A response with fewer items than this turns bottom loading off.
	 */
	private int pageSize = 30;
	/**
	 * Backing list for StoryAdapter; only handleResponse changes it.
	 */
	private List<ShowCaseHomeData.StoryListItem> items = new ArrayList<ShowCaseHomeData.StoryListItem>(); 
	public StroyTellingListPage(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Requests the page after what is loaded, e.g. with 60 items shown it asks for offset 60,
	 * count 30.
	 */
	private void loadMore(){
		RequestUtils.getStoryList(loadedCount, pageSize, storyListener);
	}
	private void initViews(Context context) {
		imageLoader.setVisibleItemCount(10);
		// The memory cache gets one tenth of the maximum heap.
		imageLoader.setMemoryCacheSize((int) (Runtime.getRuntime().maxMemory() / 10));
		setBackgroundColor(0xfff7f7f9);
	
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(getContext());
		// The generated id lets refreshLayout be placed BELOW the top bar.
		topBar.setId(Utils.generateViewId());
		addView(topBar,params);
		

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView tv = new TextView(context);	
		tv.setText("大咖说故事");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		tv.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(tv,params);
	
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageView(getContext());
		backButton.setOnClickListener(backClickListener);
		backButton.setBackgroundDrawable(Utils.newSelector(getContext(),R.drawable.framework_back_btn_normal,R.drawable.framework_back_btn_press));
		topBar.addView(backButton,params);
		adapter = new StoryAdapter();
		//init refresh layout
		refreshLayout = new PullToRefreshLayout(context); 
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, topBar.getId());
		
		
		addView(refreshLayout, params);
		//init listview
		listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setScrollBarColor(Color.TRANSPARENT);
		
		// A transparent selector removes the list's own highlight, so the pressed look comes only
		// from each row's background selector.
		GradientDrawable drawable = new GradientDrawable();
		listView.setSelector(drawable);
		drawable.setColor(0x00000000);

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		refreshLayout.addView(listView,params);
		
		refreshLayout.setRefreshMode(2);
		
		
		//StatusTips
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(context);
		// Stays hidden until a request reports a non-finished state while the list is empty.
		statusTips.setVisibility(View.GONE);
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			@Override
			public void onRetry() {
				refresh();
			}
			
		});
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
			@Override
			public void onVisibleChanged(boolean isVisible) {
				
				// While there are no items, the overlay and the list are never visible together;
				// once rows exist, the list stays visible under the tips.
				if(items == null || items.size() == 0){
					refreshLayout.setVisibility(isVisible?View.GONE:View.VISIBLE);
				}
			}
			
		});
		addView(statusTips, params);
		
		adapter.notifyDataSetChanged();
		refreshLayout.setOnRefreshListener(refreshListener);	
	}
	private void refresh() {
		// Refresh reloads at least as many items as are already shown, so the list does not
		// shrink, e.g. loadedCount 75 requests count 75, and loadedCount 10 requests count 30.
		int count = loadedCount>pageSize?loadedCount:pageSize;//because of refresh
		// Must be zero before the request so handleResponse clears old items and turns bottom
		// loading back on.
		loadedCount = 0;
		RequestUtils.getStoryList(loadedCount, count, storyListener);
    }
	
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignores clicks from any other view.
			if(v == backButton)
				((Activity) getContext()).onBackPressed();
		}
	};
	private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
		
		@Override
		public void onSlidingFinish() {
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onRefresh() {
			refresh();
		}
		
		@Override
		public void onLoadMore() {
			loadMore();
		}
	};
	OnResponseListener<StortTellingData> storyListener = new OnResponseListener<StortTellingData>() {

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// The loading indicator appears only when nothing is shown, so it never covers
			// existing rows.
			if(state!=RequestContoller.RequestState.FINISH && items.size() == 0)
				statusTips.showLoading();
		}

		@Override
		public void onResponse(StortTellingData object, String errorCode, int reasonCode) {
			handleResponse(object, errorCode, reasonCode);
		}
		
		private void handleResponse(StortTellingData object, String errorCode, int reasonCode) {
			// Starts from a visible list and hidden tips, then each branch below decides what to
			// show.
			statusTips.hide();
			refreshLayout.setVisibility(View.VISIBLE);
			if(object != null){
					if(object.list == null || object.list.size() == 0){
						// A non-null empty list after earlier pages means the end of the data; a
						// null list, or an empty first page, shows the no-content tip instead.
						if(object.list != null && object.list.size() == 0 && loadedCount != 0){
							Toast.makeText(getContext(), "已全部加载", Toast.LENGTH_SHORT).show();
							refreshLayout.setBottomEnable(false);
						}else{
							refreshLayout.setVisibility(View.GONE);
							statusTips.showNoContent("暂无内容");
						}
						
					}else {
						// A first page, after refresh, replaces the old rows instead of appending
						// to them.
						if(loadedCount == 0){
							items.clear();
							refreshLayout.setBottomEnable(true);
						}
						loadedCount += object.list.size();
						
						items.addAll(object.list);
						// A short page means no more data, e.g. 12 items against a pageSize of 30.
						if(object.list.size() < pageSize){
							refreshLayout.setBottomEnable(false);
						}
					}
				}else if(items.size() == 0){				
					statusTips.showAccessFail();
				}
			if(object == null){
				// After a failed refresh has set loadedCount to zero, this puts it back to the
				// number of rows shown, e.g. 60, so loadMore continues after them.
				loadedCount = items.size();
			}
			// Ends the pull animation whatever the outcome.
			refreshLayout.onRefreshFinish();
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onCacheCallback(StortTellingData data) {
			
		}
	};
	
	
	private class StoryAdapter extends BaseAdapter {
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
			
			View view;
			// Reuses recycled rows and builds a new StoryItemView only when none is given.
			if(convertView == null){
				view = new StoryItemView(getContext());
			}else{
				view = convertView;
			}
			if(view instanceof StoryItemView){
				((StoryItemView)view).bind((ShowCaseHomeData.StoryListItem)items.get(position));
			}
		
			return view;
		}

	}
	
	
	/**
	 * A list row built once in its constructor; bind refills it for each item the adapter assigns.
	 */
	private class StoryItemView extends BasePage implements View.OnClickListener{
		private TextView titleView;
		private TextView nicknameView;
		private ShowCaseHomeData.StoryListItem item;
		private View divider;
		
		private ImageView coverImage;
		
		public StoryItemView(Context context) {
			super(context);
			setBackgroundDrawable(Utils.newSelector(getContext(), R.color.white,  R.color.chat_item_cilck));
			setPadding(Utils.getRealPixel2(24), 0, 0, 0);
			setOnClickListener(this);
			
			RelativeLayout.LayoutParams params;
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Utils.getRealPixel2(120));
			RelativeLayout contentLayout = new RelativeLayout(context);
			contentLayout.setId(Utils.generateViewId());
			addView(contentLayout,params);
			
			params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(80),Utils.getRealPixel2(80));
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			coverImage = new ImageView(context);
			coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			coverImage.setId(Utils.generateViewId());
			coverImage.setImageResource(R.drawable.default_image_bg);
			contentLayout.addView(coverImage, params);
			
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			
			params.leftMargin = Utils.getRealPixel2(24);
			params.rightMargin = Utils.getRealPixel2(40);
			params.addRule(RelativeLayout.RIGHT_OF, coverImage.getId());
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			contentLayout.addView(ll,params);
			
			LinearLayout.LayoutParams lParams;
			lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			titleView = new TextView(context);
			titleView.setTextColor(0xff333333);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			titleView.setSingleLine();
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			ll.addView(titleView, lParams);
			
			lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			lParams.topMargin = Utils.getRealPixel2(5);
			nicknameView = new TextView(context);
			nicknameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			nicknameView.setSingleLine();
			nicknameView.setEllipsize(TextUtils.TruncateAt.END);
			nicknameView.setTextColor(0xff999999);
			ll.addView(nicknameView, lParams);
			
			divider = new View(context);			//cell divider
			divider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Utils.getRealPixel2(1));
			params.addRule(RelativeLayout.BELOW, contentLayout.getId());
			addView(divider, params);
			
		}
		
		public void bind(ShowCaseHomeData.StoryListItem item){

			this.item = item;
			// A null item leaves the row's earlier text and image in place.
			if(this.item== null)
				return;
			titleView.setText(item.title);
			if(item.nickname == null || item.nickname.isEmpty()){
				nicknameView.setText("");
			}else{
				nicknameView.setText("讲师："+item.nickname);
			}
			// The load request is keyed by this row view's hash code and asks for an 80-unit image
			// scaled by getRealPixel2.
			imageLoader.loadImage((int)hashCode(), this.item.image, Utils.getRealPixel2(80), new DnImg.OnDnImgListener() {
				@Override
				public void onProgress(String url, int loadedBytes, int totalBytes) {
					// Keeps the placeholder visible while the download is in progress.
					coverImage.setImageResource(R.drawable.default_image_bg);
				}
				
				@Override
				public void onFinish(String url, String filePath, Bitmap bitmap) {
					// A recycled row may be bound to another item before the download ends, so the
					// bitmap is applied only when its url still matches the current item's image.
					if(url != null && url.equals(StoryItemView.this.item.image)){
						coverImage.setImageBitmap(bitmap);
					}
				}
			});
		}

		@Override
		public void onClick(View view) {
			// Taps on items with no url do nothing.
			if(item != null && item.url != null && !item.url.isEmpty()){
				Main.getInstance().openLink(item.url);
			}
		}
		
	}
	
	@Override
	public void onClose() {
		// Shuts down the loader and detaches storyListener from RequestUtils before the base class
		// closes the page.
		imageLoader.close();
		RequestUtils.removeOnResponseListener(storyListener);
		super.onClose();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Image loading is paused while the page is paused and resumed in onResume.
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
		// Each start reloads from offset zero.
		refresh();
	}
	
}
