/*
 * Shows the locally cached downloads in a tabbed, swipe-to-delete list filtered by resource type,
 * with an audio control bar that slides in and out as the list scrolls. A tab change sets the type
 * and rebuilds the list from the transfer client's local cache. The item-click handler that opens
 * the detail page and the delete menu both index into that same filtered list. Rows highlight
 * whatever the shared AudioListPlayer is playing, and the bar's callbacks refresh the adapter so
 * the highlight follows play state. The bar and its two animators only exist after
 * showAudioControlWithData first runs, so every use of them checks audioControl for null first.
 */
package com.gardenix.mine;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.base.BaseAdapter;
import com.gardenix.common.base.BaseItem;
import com.gardenix.common.player.AudioListPlayer;
import com.gardenix.ctrls.AudioSpectrumView;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.SwipeMenuListView;
import com.gardenix.ctrls.TopBar;
import com.gardenix.ctrls.ViewPagerIndicator;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.media.AudioControl;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.utils.ListViewImgLoader;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public class MyDownLoadPage extends BasePage implements View.OnClickListener, ViewPagerIndicator.OnChangePageListener {

	private StatusTips statusTips;
	private ImageView backButton;

	private ViewPagerIndicator tabIndicator;
	private PullToRefreshLayout refreshLayout;
	private SwipeMenuListView listView;
	private final ResourceAdapter adapter;

	private String[] tabNames = {"音频", "视频", "文件"};
	/**
	 * Index of the current tab; it starts at 0, which matches the "voice" type that reloadList
	 * falls back to.
	 */
	private int selectedTab;

	private ListViewImgLoader imageLoader;

	private AudioListPlayer audioPlayer;

	/**
	 * Scroll-direction state: the first visible adapter position and the on-screen top of the
	 * first child at the last accepted scroll event.
	 */
	private int lastFirstVisible;
	private int lastChildTop = 0;
	private boolean scrollingDown;

	/**
	 * One of "voice", "video" or "file"; null until a tab changes, and reloadList treats null as
	 * "voice".
	 */
	private String resourceType;
	/**
	 * The filtered list rebuilt on every reload; item positions in the click and delete handlers
	 * index into it directly.
	 */
	private List<ResourceInfo> resourceInfos;

	/**
	 * Whether the bar is currently translated into view; animateControl and
	 * showAudioControlWithData keep it in step with the animator they start.
	 */
	private boolean controlShown;
	private AudioControl audioControl;
	private ObjectAnimator showAnimator;
	private ObjectAnimator hideAnimator;

	public MyDownLoadPage(Context context) {
		super(context);

		setBackgroundColor(0xFFFFFFFF);

		imageLoader = new ListViewImgLoader();
		// The memory cache gets a tenth of the maximum heap; for example, a 256 MB heap gives
		// about 25.6 MB.
		imageLoader.setMemoryCacheSize((int)(Runtime.getRuntime().maxMemory() / 10));
		imageLoader.setVisibleItemCount(10);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(getContext());
		topBar.setId(Utils.generateViewId());
		addView(topBar, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView title = new TextView(context);
		title.setText("我的下载");
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		title.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(title, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageView(getContext());
		backButton.setOnClickListener(this);
		backButton.setBackground(Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
		topBar.addView(backButton, params);

		tabIndicator = new ViewPagerIndicator(getContext());
		tabIndicator.setId(Utils.generateViewId());
		tabIndicator.setMode(3);
		tabIndicator.setOnChangePageListener(this);
		tabIndicator.setTextColors(0xFF333333, 0xFF777777);
		tabIndicator.setTextSize(16, 16);
		tabIndicator.setLineColors(0xFFFEBF27, getResources().getColor(R.color.framework_line_color));
		tabIndicator.setLineHeight(Utils.getRealPixel2(4), Utils.getRealPixel2(1));
		tabIndicator.setHorizontalFadingEdgeEnabled(true);
		tabIndicator.setId(R.id.customize_indicator);
		// Each of the three tabs gets an equal share of the screen width; for example, a 1080 px
		// screen gives 360 px per tab.
		tabIndicator.setItemWidth(Utils.getScreenW() / tabNames.length);
		tabIndicator.setItems(tabNames);
		tabIndicator.setBottomSpace(Utils.getRealPixel2(25));

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		params.addRule(RelativeLayout.BELOW, topBar.getId());
		addView(tabIndicator, params);

		refreshLayout = new PullToRefreshLayout(context);
		refreshLayout.setRefreshMode(0);
		refreshLayout.setBottomEnable(false);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, tabIndicator.getId());
		addView(refreshLayout, params);

		adapter = new ResourceAdapter();
		listView = new SwipeMenuListView(context);
		listView.setFadingEdgeLength(0);
		listView.setDivider(null);
		listView.setCacheColorHint(0x00000000);
		listView.setVerticalScrollBarEnabled(false);
		listView.setSelector(new ColorDrawable(0x00000000));
		listView.setAdapter(adapter);

		refreshLayout.addView(listView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ignore repeated clicks within 600 ms
				Object tag = view.getTag(R.id.click_time);
				// The last accepted click time is kept on the row view itself, and a missing tag
				// counts as 0, so the first click always passes.
				long clickTime = tag != null ? (Long) tag : 0;
				long now = System.currentTimeMillis();
				// An ignored click does not update the tag. For example, accepted clicks at 1000
				// and 1700 frame an ignored one at 1400 (400 ms is not more than 600).
				if (now - clickTime > 600) {
					view.setTag(R.id.click_time, now);

					IPage page = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, getContext());
					// The detail page receives the whole filtered list plus the tapped position,
					// not just the single item.
					page.callMethod("setResourceInfos", resourceInfos, position);
					Main.getInstance().popupPage(page, true);
				}
			}
		});

		listView.setMenuCreator(new SwipeMenuListView.SwipeMenuCreator() {

			@Override
			public void create(SwipeMenuListView.SwipeMenu menu) {
				SwipeMenuListView.SwipeMenuItem item = new SwipeMenuListView.SwipeMenuItem(getContext());
				item.setBackground(new ColorDrawable(0xFFFF5959));
				item.setWidth(Utils.getRealPixel2(132));
				item.setTitle("删除");
				item.setTitleSize(16);
				item.setTitleColor(Color.WHITE);
				menu.addMenuItem(item);
			}
		});

		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position, SwipeMenuListView.SwipeMenu menu, int index) {
				// Each use of position reads the list before resourceInfos.remove runs; moving
				// that removal earlier would delete the next item's cache and player entry
				// instead.
				ResourceTransferClient.getInstance().deleteLocalCache(resourceInfos.get(position).resourceId);
				adapter.remove(resourceInfos.get(position));
				audioPlayer.remove(resourceInfos.get(position).resourceId);
				resourceInfos.remove(position);
				adapter.notifyDataSetChanged();

				return false;
			}
		});
		listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {
			}

		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// With no children there is no row to measure, so direction cannot be worked out.
				if (listView.getChildCount() <= 0) {
					return;
				}

				View childView = listView.getChildAt(0);
				// Child index 0 is the first visible row, whatever its adapter position. A child
				// sitting exactly at top 0 is ignored.
				if (childView == null || childView.getTop() == 0) {
					return;
				}

				// work out the scroll direction from the first visible item and its screen position
				int[] loc = new int[2];
				// The on-screen Y of the first child is compared between events only while the
				// first visible position is unchanged.
				childView.getLocationOnScreen(loc);
				boolean nextScrollingDown = false;

				// A change of first visible position decides the direction alone: a larger index
				// means the content moved up (scrolling down). The baseline Y is reset to the new
				// first row.
				if (firstVisibleItem != lastFirstVisible) {
					nextScrollingDown = firstVisibleItem > lastFirstVisible;
					lastFirstVisible = firstVisibleItem;
					lastChildTop = loc[1];
				} else {
					// Same first row: a smaller Y than before means it moved up, so scrolling
					// down. An unchanged Y leaves direction and baseline as they are.
					if (lastChildTop > loc[1]) {
						nextScrollingDown = true;
					} else if (lastChildTop < loc[1]) {
						nextScrollingDown = false;
					} else {
						return;
					}

					lastChildTop = loc[1];
				}

				// The bar only reacts when the direction flips, not on every scroll event.
				if (scrollingDown != nextScrollingDown) {
					scrollingDown = nextScrollingDown;

					if (audioControl != null && audioControl.getVisibility() == View.VISIBLE) {
						// While either animator runs no new animation starts, but scrollingDown is
						// already updated, so a flip during a running animation is not replayed
						// once it ends.
						if (!doAnim()) {
							animateControl(scrollingDown);
						}
					}
				}
			}
		});

		statusTips = new StatusTips(context);
		statusTips.setVisibility(View.GONE);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(statusTips, params);
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {

			@Override
			public void onVisibleChanged(boolean isVisible) {
				// The list and the status tips are shown one at a time.
				refreshLayout.setVisibility(isVisible? View.GONE:View.VISIBLE);
			}
		});

		audioPlayer = AudioListPlayer.getInstance();
	}

	/**
	 * Rebuilds resourceInfos from the full local cache list, keeping only entries whose
	 * resourceType equals the current type. It then replaces the adapter contents with that list,
	 * so an empty cache or no match gives an empty list.
	 */
	private void reloadList() {
		final List<ResourceInfo> resourceInfosLocal = ResourceTransferClient.getInstance().getLocalCacheList();
		resourceInfos = new ArrayList<>();
		if (resourceType == null) {
			resourceType = "voice";
		}

		for (ResourceInfo info : resourceInfosLocal) {
			if (resourceType.equals(info.resourceType)) {
				resourceInfos.add(info);
			}
		}
		adapter.replaceAll(resourceInfos);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Syncs the indicator's position and current item with the chosen tab before reloading, so the
	 * list and the tab highlight change together.
	 */
	private void selectTab(int tab) {
		selectedTab = tab;
		tabIndicator.updatePosition(tab, 0);
		tabIndicator.setCurItem(tab);
		reloadList();
	}

	private class ResourceAdapter extends BaseAdapter<ResourceInfo> {

		@Override
		public BaseItem<ResourceInfo> buildItem(Context context) {
			return new ResourceItemView(context);
		}
	}

	/**
	 * One row: a cover image on the left, a spectrum view on the far right, and a title and size
	 * text between them, with a divider along the bottom.
	 */
	private class ResourceItemView extends BaseItem {

		private final View divider;
		private final TextView sizeView;
		private final TextView titleView;
		private final RoundedImageView cover;
		private final AudioSpectrumView spectrumView;

		public ResourceItemView(Context context) {
			super(context);

			setBackgroundColor(0xFFFFFFFF);

			RelativeLayout.LayoutParams params;

			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(200));

			RelativeLayout container = new RelativeLayout(context);
			container.setBackgroundDrawable(Utils.newSelector(context, R.color.white, R.color.item_cilck));
			addView(container, params);

			params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(150));
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.leftMargin = Utils.getRealPixel2(getResources().getInteger(R.integer.page_margin));
			RelativeLayout coverLayout = new RelativeLayout(context);
			coverLayout.setId(Utils.generateViewId());
			container.addView(coverLayout, params);

			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			cover = new RoundedImageView(context);
			cover.setId(Utils.generateViewId());
			cover.setImageResource(R.drawable.default_image_bg);
			cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
			coverLayout.addView(cover, params);

			spectrumView = new AudioSpectrumView(context);
			spectrumView.setId(Utils.generateViewId());
			spectrumView.setVisibility(View.GONE);
			spectrumView.setSpecColor(0xFFFEAD20);
			spectrumView.setColumnAndRange(4, new float[]{1, 0.7f, 0.86f, 0.4f});
			spectrumView.setDelayMillis(120);
			spectrumView.setSpecTopM(0);
			spectrumView.setSpecW(Utils.getRealPixel2(3));
			int endMargin = 30;
			params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(30), Utils.getRealPixel2(30));
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.rightMargin = Utils.getRealPixel2(endMargin);
			container.addView(spectrumView, params);

			// The info block is anchored right of the cover and left of the spectrum view. It
			// keeps its width even when the spectrum is GONE, because RelativeLayout still
			// resolves rules against a gone view.
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(150));
			int pm = 15;
			params.leftMargin = Utils.getRealPixel2(pm);
			params.rightMargin = Utils.getRealPixel2(endMargin);
			params.addRule(RelativeLayout.RIGHT_OF, coverLayout.getId());
			params.addRule(RelativeLayout.LEFT_OF, spectrumView.getId());
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			RelativeLayout infoLayout = new RelativeLayout(context);
			container.addView(infoLayout, params);

			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.topMargin = Utils.getRealPixel2(7);
			titleView = new TextView(context);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			titleView.setMaxLines(2);
			titleView.setTextColor(0xFF333333);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			infoLayout.addView(titleView, params);

			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.bottomMargin = Utils.getRealPixel2(5);
			sizeView = new TextView(context);
			sizeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			sizeView.setTextColor(0xFF999999);
			sizeView.setSingleLine();
			infoLayout.addView(sizeView, params);

			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.leftMargin = Utils.getRealPixel2(getResources().getInteger(R.integer.page_margin));
			divider = new View(context);
			divider.setBackgroundColor(0xFFEBEBEB);
			container.addView(divider, params);
		}

		/**
		 * A playing row shows the spectrum, tints title and size orange, and passes the player's
		 * paused flag to the spectrum. Otherwise it hides the spectrum and restores the normal
		 * grey text colours.
		 */
		private void updatePlayState(boolean isPlaying) {
			if (isPlaying) {
				spectrumView.setVisibility(VISIBLE);
				spectrumView.stop(audioPlayer.isPaused());
				titleView.setTextColor(0xFFFEAD20);
				sizeView.setTextColor(0xFFFEAD20);
			} else {
				spectrumView.setVisibility(GONE);
				titleView.setTextColor(0xFF333333);
				sizeView.setTextColor(0xFF999999);
			}
		}

		public void bindResource(final ResourceInfo info, boolean showDivider) {
			sizeView.setText(Utils.getFileSizeStr(info.fileLength));
			titleView.setText(info.title);
			// Images are requested under the row view's hashCode, with a 150 px target size scaled
			// for the screen.
			imageLoader.loadImage(hashCode(), info.imageUrl, Utils.getRealPixel2(150), new DnImg.OnDnImgListener() {
				@Override
				public void onProgress(String url, int progress, int total) {
				}

				@Override
				public void onFinish(String url, String path, Bitmap bm) {
					// The bitmap is applied only when the finished URL is non-null and equals this
					// resource's imageUrl.
					if (url != null && url.equals(info.imageUrl)) {
						cover.setImageBitmap(bm);
					}
				}
			});
			// A row counts as playing only when the player has a current resource and its id
			// equals this row's non-null resourceId.
			updatePlayState(audioPlayer.getCurrentResource() != null && info.resourceId != null && info.resourceId.equals(audioPlayer.getCurrentResource().resourceId));
		}

		@Override
		public void bindData(Object data, boolean showDivider) {
			ResourceInfo info = (ResourceInfo) data;
			bindResource(info, showDivider);
		}

		@Override
		public void onClick(View v) {
		}
	}

	@Override
	public void onChange(int i) {
		if (i == selectedTab) {
			return;
		}

		if (i == 0) {
			resourceType = "voice";
		} else if (i == 1) {
			resourceType = "video";
		} else {
			resourceType = "file";
		}
		selectTab(i);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			((Activity) getContext()).onBackPressed();
			return;
		}
	}

	@Override
	public void onClose() {
		imageLoader.close();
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

		// The list reload is posted to run 20 ms later through the view's message queue instead of
		// inside onStart itself.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				reloadList();
			}
		}, 20);

		List<ResourceInfo> audioList = audioPlayer.getList();

		// A non-empty player list brings the bar back. An empty one hides a visible bar through
		// onHide, which also pauses and clears the player.
		if (!audioList.isEmpty()) {
			showAudioControlWithData(audioList, audioPlayer.getCurrentIndex());
		} else if (audioControl != null && audioControl.getVisibility() == VISIBLE) {
			audioControl.onHide();
		}

		// Redraws the rows so play highlighting matches the player's current state on return to
		// the page.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Creates the bar and its animators on the first call and only makes it visible on later
	 * calls. It then mirrors the player's paused state and slides the bar into view if it is not
	 * already shown.
	 */
	public void showAudioControlWithData(List<ResourceInfo> list, int position) {
		if (audioControl == null) {
			audioControl = new AudioControl(getContext()) {
				@Override
				public void onHide() {
					// Closing the bar stops and empties the shared player, then refreshes rows so
					// none stays highlighted.
					controlShown = false;
					audioControl.setVisibility(GONE);
					audioPlayer.pause();
					audioPlayer.clear();
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onPause(ResourceInfo info) {
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onPlay(ResourceInfo info) {
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onResume(ResourceInfo info) {
					adapter.notifyDataSetChanged();
				}
			};

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(88));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The bar is laid out fully below the page's bottom edge, so a translationY of 0 keeps
			// it out of sight.
			params.bottomMargin = -Utils.getRealPixel2(88);

			addView(audioControl, params);
			// showAnimator moves from -88 to 0, taking the bar back below the edge. hideAnimator
			// moves from 0 to -88, bringing it into view. Both take 160 ms.
			showAnimator = ObjectAnimator.ofFloat(audioControl, "translationY", -Utils.getRealPixel2(88), 0).setDuration(160);
			hideAnimator = ObjectAnimator.ofFloat(audioControl, "translationY", 0, -Utils.getRealPixel2(88)).setDuration(160);
		} else {
			audioControl.setVisibility(VISIBLE);
		}
		audioControl.setPauseState(AudioListPlayer.getInstance().isPaused());

		// On the first display controlShown is false, so hideAnimator slides the bar up into view.
		if (!controlShown) {
			hideAnimator.start();
			controlShown = true;
		}
	}

	/**
	 * Scrolling down (down true) runs showAnimator and slides the bar out, while scrolling up runs
	 * hideAnimator and brings it back. controlShown records the result.
	 */
	private void animateControl(boolean down) {
		controlShown = !down;
		if (down) {
			showAnimator.start();
		} else {
			hideAnimator.start();
		}
	}

	/**
	 * Must only be called once audioControl exists, since the animators are created with it.
	 */
	public boolean doAnim() {
		return showAnimator.isRunning() || hideAnimator.isRunning();
	}

	/**
	 * Brings the bar into view through hideAnimator, unless that animation is already running or
	 * the bar is missing or not visible.
	 */
	public void showControl() {
		if (audioControl != null && audioControl.getVisibility() == View.VISIBLE && !hideAnimator.isRunning()) {
			hideAnimator.start();
		}
	}

	/**
	 * Slides the bar out through showAnimator under the same visibility guard.
	 */
	public void hideControl() {
		if (audioControl != null && audioControl.getVisibility() == View.VISIBLE && !showAnimator.isRunning()) {
			showAnimator.start();
		}
	}
}
