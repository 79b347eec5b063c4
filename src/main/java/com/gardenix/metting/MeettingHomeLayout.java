/*
 * Shows a pull-to-refresh list whose header is an auto-turning banner carousel and whose rows are
 * ShareMeetingItem views. loadData asks for page 0 of a show type, and a pull up asks for the next
 * page, using the number of meetings already loaded as the offset. One response listener serves
 * both requests and tells them apart through loadingMore, either replacing the list or appending
 * to it. StatusTips covers the list for the loading, failure and empty states, and the refresh
 * layout is hidden while it shows. The host passes lifecycle calls to onStart, onStop and onClose,
 * which resume and stop the carousel and drop the response listener.
 */
package com.gardenix.metting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardenix.ctrls.CBPageAdapter;
import com.gardenix.ctrls.ConvenientBanner;
import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Banner;
import com.gardenix.request.bean.Filter;
import com.gardenix.request.bean.MeettingHomeData;
import com.gardenix.request.bean.MettingInfoData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of MeettingHomePage: the banners and the meetings of one show type ("online" or
 * "offline"), narrowed by the classify and status chosen on the filter page. Pull down reloads,
 * pull up loads the next page. The filter options come with each answer and are kept for the
 * filter page.
 */
public class MeettingHomeLayout extends RelativeLayout {
	/**
	 * The number of items asked for per request. It is also the pull-up threshold: a page shorter
	 * than this is taken as the last one.
	 */
	private static final int PAGE_SIZE = 10;

	private DnImg imageLoader;
	private PullToRefreshLayout refreshLayout;
	private ListView listView;
	private StatusTips statusTips;
	private ConvenientBanner<Banner> bannerView;
	private MeetingAdapter adapter = new MeetingAdapter();
	/**
	 * Holds the meetings of all pages loaded so far; its size is the offset of the next page.
	 */
	private List<MettingInfoData> meetings = new ArrayList<MettingInfoData>();
	private List<Banner> banners = new ArrayList<Banner>();

	private String showType;
	private String classify;
	private String status;
	private Filter filter;
	/**
	 * True while a pull-up request is pending; the response reads it and clears it.
	 */
	private boolean loadingMore;

	private OnResponseListener<MeettingHomeData> listener = new OnResponseListener<MeettingHomeData>() {
		@Override
		public void onCacheCallback(MeettingHomeData result) {
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
		}

		@Override
		public void onResponse(MeettingHomeData result, String msg, int code) {
			// Captured before the reset, so that the rest of the method knows whether this answer
			// is a next page.
			boolean more = loadingMore;
			loadingMore = false;
			// Ends the pull animation in either direction, whether the request succeeded or not.
			refreshLayout.onRefreshFinish();
			if (result == null) {
				// On failure, items already shown stay in place; only an empty list is replaced by
				// the failure screen with its retry.
				if (meetings.isEmpty()) {
					statusTips.showAccessFail();
				} else {
					Toast.makeText(getContext(), "网络不给力", 0).show();
				}
				return;
			}
			// An answer without filter options keeps the previous ones, so the filter page still
			// has options to show.
			if (result.filter != null) {
				filter = result.filter;
			}
			// A first-page answer replaces both the list and the banners; a next-page answer only
			// appends and leaves the banners alone.
			if (!more) {
				meetings.clear();
				setBanners(result.banner);
			}
			if (result.list != null) {
				meetings.addAll(result.list);
			}
			// If 10 items come back, pull-up stays on; if 7 come back, it turns off. When the last
			// page happens to be full, pull-up stays on, and the next pull-up comes back empty and
			// shows the toast below.
			refreshLayout.setBottomEnable(result.list != null && result.list.size() >= PAGE_SIZE);
			adapter.notifyDataSetChanged();
			// Banners alone count as content, so a tab with banners and no meetings does not show
			// the empty screen.
			if (meetings.isEmpty() && banners.isEmpty()) {
				statusTips.showNoContent("暂无内容");
			} else {
				statusTips.hide();
				if (more && (result.list == null || result.list.isEmpty())) {
					Toast.makeText(getContext(), "已全部加载", 0).show();
				}
			}
		}
	};

	public MeettingHomeLayout(Context context, DnImg imageLoader) {
		super(context);
		this.imageLoader = imageLoader;
		initView(context);
	}

	private void initView(Context context) {
		setBackgroundColor(0xfff7f7f9);

		refreshLayout = new PullToRefreshLayout(context);
		refreshLayout.setRefreshMode(2);
		addView(refreshLayout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		listView = new ListView(context);
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		listView.setVerticalScrollBarEnabled(false);
		GradientDrawable selector = new GradientDrawable();
		selector.setColor(Color.TRANSPARENT);
		listView.setSelector(selector);
		refreshLayout.addView(listView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		bannerView = new ConvenientBanner<Banner>(context);
		bannerView.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
		bannerView.setPointClickable(true);
		// The banner height is a fixed fraction of the screen width: a 1080 px wide screen gives
		// 460 px, since 460.8 is truncated.
		bannerView.setLayoutParams(new android.widget.AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, (int) (Utils.getScreenW() * 0.42666668F)));
		bannerView.setVisibility(GONE);
		// The header is added before setAdapter, which older ListView versions require. Adapter
		// positions do not include it.
		listView.addHeaderView(bannerView);
		listView.setAdapter(adapter);

		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(showType);
			}

			@Override
			public void onLoadMore() {
				loadingMore = true;
				// The offset is the number of meetings already held: after two full pages it is
				// 20.
				request(meetings.size());
			}

			@Override
			public void onSlidingFinish() {
				adapter.notifyDataSetChanged();
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		statusTips = new StatusTips(context);
		statusTips.setVisibility(GONE);
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			@Override
			public void onRetry() {
				// Clearing the list first means that a repeated failure shows the failure screen
				// again rather than a toast.
				showLoading();
				loadData(showType);
			}
		});
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
			@Override
			public void onVisibleChanged(boolean visible) {
				// The tips and the list never show at the same time.
				refreshLayout.setVisibility(visible ? GONE : VISIBLE);
			}
		});
		addView(statusTips, params);
	}

	/**
	 * Loads the first page of the given show type with the current classify and status.
	 */
	public void loadData(String showType) {
		this.showType = showType;
		loadingMore = false;
		// A refresh while items are on screen keeps them visible instead of showing the loading
		// screen.
		if (meetings.isEmpty()) {
			statusTips.showLoading();
		}
		request(0);
	}

	private void request(int offset) {
		RequestUtils.getMettingHomeList(offset, PAGE_SIZE, showType, classify, status, listener);
	}

	/**
	 * Only stores the values; the next loadData sends them with its request.
	 */
	public void setClassifyAndStatus(String classify, String status) {
		this.classify = classify;
		this.status = status;
	}

	public void showLoading() {
		// An emptied list makes the next answer fill the list from scratch, and makes a failure
		// show the full-screen tip.
		meetings.clear();
		adapter.notifyDataSetChanged();
		statusTips.showLoading();
	}

	/**
	 * The classify and status options of the last answer, null before one has come.
	 */
	public Filter getFilter() {
		return filter;
	}

	private void setBanners(List<Banner> list) {
		banners.clear();
		if (list != null) {
			banners.addAll(list);
		}
		// Turning is stopped first and started again below only when there is more than one
		// banner, with one turn every 3000 ms.
		bannerView.stopTurning();
		if (banners.isEmpty()) {
			bannerView.setVisibility(GONE);
			return;
		}
		bannerView.setVisibility(VISIBLE);
		bannerView.setPages(holderCreator, banners);
		bannerView.setPointViewVisible(banners.size() > 1);
		if (banners.size() > 1) {
			bannerView.startTurning(3000);
		}
	}

	public void onStart() {
		// Resumes turning under the same more-than-one-banner rule as setBanners.
		if (banners.size() > 1) {
			bannerView.startTurning(3000);
		}
	}

	public void onStop() {
		bannerView.stopTurning();
	}

	public void onClose() {
		bannerView.stopTurning();
		RequestUtils.removeOnResponseListener(listener);
	}

	/**
	 * The holder of one carousel page. createView builds the view, and UpdateUI rebinds it each
	 * time the page shows new data, so the banner field names the data now shown.
	 */
	private class BannerHolder implements CBPageAdapter.Holder<Banner> {
		private ImageView cover;
		private Banner banner;

		@Override
		public View createView(Context context) {
			cover = new ImageView(context);
			cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cover.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the banner at click time, so a rebound page opens the link of the
					// banner it shows.
					if (banner != null && !TextUtils.isEmpty(banner.url)) {
						Main.getInstance().openLink(banner.url);
					}
				}
			});
			return cover;
		}

		@Override
		public void UpdateUI(Context context, int position, Banner data) {
			banner = data;
			// The placeholder goes in first. The url check in onFinish drops an image that arrives
			// after the page has been rebound to another banner.
			cover.setImageResource(R.drawable.default_image_bg);
			if (data != null && !TextUtils.isEmpty(data.image)) {
				imageLoader.dnImg(data.image, Utils.getScreenW(), new DnImg.OnDnImgListener() {
					@Override
					public void onFinish(String url, String filePath, Bitmap bitmap) {
						if (bitmap != null && banner != null && url.equals(banner.image)) {
							cover.setImageBitmap(bitmap);
						}
					}

					@Override
					public void onProgress(String url, int curSize, int totalSize) {
					}
				});
			}
		}
	}

	private CBPageAdapter.CBViewHolderCreator<BannerHolder> holderCreator = new CBPageAdapter.CBViewHolderCreator<BannerHolder>() {
		@Override
		public BannerHolder createHolder() {
			return new BannerHolder();
		}
	};

	private class MeetingAdapter extends BaseAdapter {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row this adapter creates is a ShareMeetingItem, so a recycled convertView can
			// be cast and filled again.
			ShareMeetingItem item = (ShareMeetingItem) convertView;
			if (item == null) {
				item = new ShareMeetingItem(getContext(), imageLoader);
			}
			item.setItemInfo(meetings.get(position));
			return item;
		}
	}
}
