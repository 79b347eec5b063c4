/*
 * Builds a home screen that requests a showcase payload at construction and again on pull-down or
 * retry, then shows a banner carousel, a story link section and a section header above a list of
 * people, each with a horizontal row of up to four items. Data flows from loadData through
 * RequestUtils to responseListener, whose cache and network callbacks both hand the payload to
 * setInfo. setInfo stores it in homeData, rebuilds the story rows and refills the professionals
 * list that the adapter reads, then notifies the adapter. While homeData is null the page shows
 * loading and failure tips, and once it is set those tips are no longer shown. The list leaves
 * mostly horizontal drags to its children, each person row gives mostly vertical drags back, and
 * onStart, onPause and onClose start and stop the carousel and the request listener.
 */
package com.gardenix.home;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.imageloader.ImageLoader;
import com.gardenix.ctrls.CBPageAdapter;
import com.gardenix.ctrls.ConvenientBanner;
import com.gardenix.ctrls.MessageStateBar;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.metting.SearchPage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Banner;
import com.gardenix.request.bean.ProfessionalsListData;
import com.gardenix.request.bean.ShowCaseHomeData;
import com.gardenix.sendmsg.SendMsgPage;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A BasePage, so the page host drives onStart, onPause, onResume and onClose. It handles clicks
 * for its own search and publish buttons.
 */
public class StarHomePage extends BasePage implements View.OnClickListener {

	private ImageView searchButton;
	private TextView titleView;
	private ConvenientBanner<Banner> bannerView;
	/**
	 * Both sections sit in the list header. Story rows are added to storySection's
	 * contentContainer, while treasureSection shows only a header and its entries are drawn as
	 * list rows by the adapter.
	 */
	private SectionView storySection, treasureSection;
	private ListView listView;
	private View publishButton;
	private PullToRefreshLayout refreshLayout;
	private StatusTips statusTips;

	/**
	 * Last payload passed to setInfo. It stays null until the first non-null payload arrives. The
	 * tip callbacks, the publish click and onStart all test it.
	 */
	private ShowCaseHomeData homeData;
	/**
	 * This is the same list instance given to the adapter. setInfo clears and refills it in place,
	 * so reassigning the field would leave the adapter reading a stale list.
	 */
	private List<ProfessionalsListData.Professionals> professionals = new ArrayList<>();
	private ProfessionalsAdapter adapter;

	/**
	 * Only a pull-down does anything: it re-runs the same request as the constructor. Load-more
	 * and sliding-finish are ignored.
	 */
	private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			loadData();
		}

		@Override
		public void onLoadMore() { }

		@Override
		public void onSlidingFinish() { }
	};

	private OnResponseListener<ShowCaseHomeData> responseListener = new OnResponseListener<ShowCaseHomeData>() {

		@Override
		public void onCacheCallback(ShowCaseHomeData showCaseHomeData) {
			// Hides the tip before drawing cached content. A null cache leaves the screen as it
			// was and waits for onResponse.
			statusTips.hide();
			if (showCaseHomeData != null) {
				setInfo(showCaseHomeData);
			}
		}

		@Override
		public void onResponse(ShowCaseHomeData showCaseHomeData, String errMsg, int errCode) {
			// Hides the tip on every response, so a loading tip shown by onRequestStateChange is
			// cleared even when the request fails.
			statusTips.hide();
			if (showCaseHomeData != null) {
				setInfo(showCaseHomeData);
			} else {
				// A failure shows the error tip only if nothing was ever displayed. If earlier
				// data is on screen, that content stays and no error appears.
				if (homeData == null) {
					statusTips.showAccessFail();
				}
			}
			// Releases the pull indicator after success and after failure alike. The cache
			// callback does not release it.
			refreshLayout.onRefreshFinish();
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// The full-screen loading tip is only for the first load. A refresh over existing
			// content relies on the pull indicator instead.
			if (state != RequestContoller.RequestState.FINISH && homeData == null) {
				statusTips.showLoading();
			}
		}
	};

	public StarHomePage(Context context) {
		super(context);
		// Views must exist before loadData, because the response callbacks dereference statusTips,
		// refreshLayout and the other views created here.
		initViews();
		loadData();
	}

	private void initViews() {
		setBackgroundColor(0xfff7f7f9);

		// Created before the list so setAdapter below can attach it. It shares the professionals
		// list by reference.
		adapter = new ProfessionalsAdapter(professionals);

		RelativeLayout.LayoutParams topBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		topBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(getContext());
		// A generated id lets the message bar be positioned BELOW the top bar in this
		// RelativeLayout.
		topBar.setId(Utils.generateViewId());
		addView(topBar, topBarParams);

		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(getContext());
		titleView.setText("大咖汇");
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.page_title_text_size));
		titleView.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(titleView, titleParams);

		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		searchButton = new ImageView(getContext());
		searchButton.setOnClickListener(this);
		searchButton.setBackground(Utils.newSelector(getContext(), R.drawable.home_search_icon_normal, R.drawable.home_search_icon_press));
		topBar.addView(searchButton, buttonParams);

		RelativeLayout.LayoutParams msgStateBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		msgStateBarParams.addRule(RelativeLayout.BELOW, topBar.getId());
		MessageStateBar messageStateBar = new MessageStateBar(getContext());
		// Also given an id, so refreshLayout can be placed BELOW it. The list area therefore
		// starts under both bars.
		messageStateBar.setId(Utils.generateViewId());
		addView(messageStateBar, msgStateBarParams);

		refreshLayout = new PullToRefreshLayout(getContext());
		refreshLayout.setRefreshMode(1);
		refreshLayout.setOnRefreshListener(refreshListener);
		RelativeLayout.LayoutParams refreshLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		refreshLayoutParams.addRule(RelativeLayout.BELOW, messageStateBar.getId());
		addView(refreshLayout, refreshLayoutParams);

		// Added as the list's header view, so banner and sections scroll together with the person
		// rows.
		LinearLayout headerView = new LinearLayout(getContext());
		headerView.setOrientation(LinearLayout.VERTICAL);

		// Starts with indicator points visible. setInfo and onStart later hide them when there is
		// only one banner.
		bannerView = new ConvenientBanner<>(getContext());
		bannerView.setPointViewVisible(true);
		bannerView.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
		bannerView.setPointClickable(true);
		LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(720), Utils.getRealPixel2(320));
		headerView.addView(bannerView, bannerParams);

		storySection = new SectionView(getContext());
		storySection.setTitle("大咖说故事");
		LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		sectionParams.topMargin = Utils.getRealPixel2(20);
		headerView.addView(storySection, sectionParams);

		treasureSection = new SectionView(getContext());
		// Placeholder title. setInfo replaces it only when the payload's treasure title is
		// non-empty.
		treasureSection.setTitle("大咖说故事");
		sectionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		sectionParams.topMargin = Utils.getRealPixel2(20);
		headerView.addView(treasureSection, sectionParams);


		// The footer is a blank block in the page background colour, getRealPixel2(150) tall,
		// placed after the last person row.
		RelativeLayout footerView = new RelativeLayout(getContext());
		View footerBack = new View(getContext());
		footerBack.setBackgroundColor(0xfff7f7f9);
		footerView.addView(footerBack, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(150)));

		listView = new ListView(getContext()) {
			private float downX, downY;
			private boolean intercepting;

			// Mostly horizontal moves are left to the children (banner, treasure rows)
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				// Returning false here leaves the event with the child. Falling through lets
				// ListView's own logic decide whether to start a vertical scroll.
				boolean am = false;
				float x = ev.getX();
				float y = ev.getY();
				// A new gesture records its start point and clears the horizontal lock left from
				// any previous gesture.
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					downX = x;
					downY = y;
					intercepting = false;
					// The DOWN event is also forwarded by hand to the first child currently laid
					// out. When the list is at the top, that child is the header.
					getChildAt(0).dispatchTouchEvent(ev);
				} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					// Once a move counts as horizontal, every later move in the same gesture stays
					// with the child, even if it turns vertical. For example, 30 px across and 20
					// px down gives 30 > 24, so the child keeps it. 20 px across and 20 px down
					// gives 20 > 24 false, so ListView decides.
					if (intercepting || Math.abs(x - downX) > Math.abs(y - downY) * 1.2) {
						intercepting = true;
						return false;
					}
				} else if (ev.getAction() == MotionEvent.ACTION_UP) {
					// UP clears the lock. A cancelled gesture keeps it until the next DOWN resets
					// it.
					intercepting = false;
				}
				am = super.onInterceptTouchEvent(ev);
				return am;

			}
		};
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		listView.setVerticalScrollBarEnabled(false);
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The list lives inside refreshLayout so that pulling down past the top can trigger
		// onRefresh.
		refreshLayout.addView(listView, listParams);

		// Header and footer are added before setAdapter, which older platform versions require for
		// ListView.
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);

		publishButton = new ImageView(getContext());
		publishButton.setBackground(Utils.newSelector(getContext(), R.drawable.publish_default, R.drawable.publish_press));
		publishButton.setOnClickListener(this);
		RelativeLayout.LayoutParams floatButtonParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(128), Utils.getRealPixel2(128));
		floatButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		floatButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		floatButtonParams.rightMargin = Utils.getRealPixel2(10);
		floatButtonParams.bottomMargin = Utils.getRealPixel2(109);
		// Added after refreshLayout, so RelativeLayout draws it above the list as a floating
		// button in the bottom-right corner.
		addView(publishButton, floatButtonParams);


		RelativeLayout.LayoutParams statusTipsParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		statusTipsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(getContext());
		statusTips.setVisibility(GONE);
		// Added last, so the tip draws above every other child. It starts GONE until a callback
		// shows it.
		addView(statusTips, statusTipsParams);
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {

			@Override
			public void onRetry() {
				loadData();
			}
		});
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {

			@Override
			public void onVisibleChanged(boolean isShown) {
				// The list and a visible tip are kept mutually exclusive: the list is hidden
				// whenever StatusTips reports it is shown, and restored when it hides.
				listView.setVisibility(isShown ? GONE : VISIBLE);
			}
		});
	}

	private void loadData() {
		// Each call issues a fresh request through RequestUtils. Results come back only through
		// responseListener, never as a return value.
		RequestUtils.getShowCaseHomePage(responseListener);
	}

	/**
	 * Rebuilds every section from the payload on each call, whether it comes from cache or
	 * network. For example, one banner, a null story and three treasure entries give a static
	 * banner without points, a hidden story section, a visible treasure header and three list
	 * rows.
	 */
	private void setInfo(ShowCaseHomeData showCaseHomeData) {
		this.homeData = showCaseHomeData;
		if (showCaseHomeData != null) {
			// The empty-content tip fires only when banner, story list and treasure list are all
			// missing or empty. Rendering still continues below, and the tip listener hides the
			// list.
			if ((showCaseHomeData.banner == null || showCaseHomeData.banner.isEmpty())
					&& (showCaseHomeData.story == null || showCaseHomeData.story.list == null || showCaseHomeData.story.list.isEmpty())
					&& (showCaseHomeData.treasure == null || showCaseHomeData.treasure.list == null || showCaseHomeData.treasure.list.isEmpty())) {
				statusTips.showNoContent("暂无内容");
			}
			// An empty title keeps whatever text the top bar already shows, which is initially the
			// default set in initViews.
			if (!TextUtils.isEmpty(showCaseHomeData.title)) {
				titleView.setText(showCaseHomeData.title);
			}

			if (showCaseHomeData.banner != null && !showCaseHomeData.banner.isEmpty()) {
				// New pages are set and the banner is notified before visibility and turning are
				// decided, so it never shows the previous payload's pages.
				bannerView.setPages(holderCreator, showCaseHomeData.banner);
				bannerView.notifyDataSetChanged();
				bannerView.setVisibility(VISIBLE);
				// homeData was assigned from the same payload at the top of setInfo, so this is
				// the same banner list just checked. Only two or more banners auto-turn and show
				// points. A single banner stays still without points.
				if (homeData.banner.size() > 1) {
					bannerView.startTurning(3000);
					bannerView.setPointViewVisible(true);
				} else {
					bannerView.stopTurning();
					bannerView.setPointViewVisible(false);
				}
			} else {
				bannerView.setVisibility(GONE);
			}

			// Old story rows are removed first and the section is made visible, then hidden again
			// below if the new payload has no stories.
			storySection.contentContainer.removeAllViews();
			storySection.setVisibility(VISIBLE);
			if (showCaseHomeData.story != null) {
				if (!TextUtils.isEmpty(showCaseHomeData.story.title)) {
					storySection.setTitle(showCaseHomeData.story.title);
				}
				if (!TextUtils.isEmpty(showCaseHomeData.story.more)) {
					storySection.header.moreUrl = showCaseHomeData.story.more;
				}
				if (showCaseHomeData.story.list != null && showCaseHomeData.story.list.size() > 0) {
					for (int i = 0; i < showCaseHomeData.story.list.size(); i++) {
						StoryItemView itemView = new StoryItemView(getContext());
						itemView.titleView.setText(showCaseHomeData.story.list.get(i).title);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						// Margins space the rows: the first row gets 35 on top, later rows 30, and
						// the last row also gets 35 below. With three rows the tops are 35, 30 and
						// 30, and only the third row has a bottom margin. A single row gets 35 on
						// both sides.
						if (i == 0) {
							params.topMargin = Utils.getRealPixel2(35);
						} else {
							params.topMargin = Utils.getRealPixel2(30);
						}
						if (i >= showCaseHomeData.story.list.size() - 1) {
							params.bottomMargin = Utils.getRealPixel2(35);
						}
						storySection.contentContainer.addView(itemView, params);
						// Each row's URL is stored as its tag. The click handler reads it from the
						// clicked view instead of capturing the loop index.
						itemView.setTag(showCaseHomeData.story.list.get(i).url);
						itemView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Main.getInstance().openLink((String) v.getTag());
							}
						});
					}
				} else {
					storySection.setVisibility(GONE);
				}
			} else {
				storySection.setVisibility(GONE);
			}

			// The list is cleared even when the payload has no treasure, and the notify at the end
			// always runs, so stale person rows disappear.
			professionals.clear();
			treasureSection.setVisibility(VISIBLE);
			if (showCaseHomeData.treasure != null) {
				if (!TextUtils.isEmpty(showCaseHomeData.treasure.title)) {
					treasureSection.setTitle(showCaseHomeData.treasure.title);
				}
				if (!TextUtils.isEmpty(showCaseHomeData.treasure.more)) {
					treasureSection.header.moreUrl = showCaseHomeData.treasure.more;
				}
				if (showCaseHomeData.treasure.list != null && !showCaseHomeData.treasure.list.isEmpty()) {
					// Each treasure entry becomes one adapter row, a ProfessionalItemView, and the
					// adapter sees it only after notifyDataSetChanged below.
					professionals.addAll(showCaseHomeData.treasure.list);
				} else {
					treasureSection.setVisibility(GONE);
				}
			} else {
				treasureSection.setVisibility(GONE);
			}
			adapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onClick(View v) {
		// Buttons are told apart by identity. Clicks from any other view registered with this
		// listener are ignored.
		if (v == searchButton) {
			SearchPage page = new SearchPage(getContext());
			Main.getInstance().popupPage(page);
		} else if (v == publishButton) {
			// Three outcomes: a logged-out user goes to login, a lecturer gets the send page with
			// camera recording, and anyone else gets the lecturer application page.
			if (Configure.isLogin()) {
				if (Configure.isLecturer()) {
					SendMsgPage sendMsgPage = new SendMsgPage(getContext());
					sendMsgPage.setSendType(ResourceInfo.SEND_TYPE_RESOURCE);
					Main.getInstance().popupPage(sendMsgPage);
					// Recording is opened only after the send page has been pushed by popupPage.
					sendMsgPage.openCameraRecordPage();
				} else {
					ApplyLecturerPage page = new ApplyLecturerPage(getContext());
					// The download bar shows only when a payload has loaded and its an_otherwise
					// equals "1". A null homeData or a null field gives false.
					page.setShowDonwloadBar(homeData != null && homeData.an_otherwise != null && homeData.an_otherwise.equals("1"));
					Main.getInstance().popupPage(page);
				}
			} else {
				Main.getInstance().openLoginPage();
			}
		}
	}

	/**
	 * One holder per carousel page. createView builds the image once, and bind may run again with
	 * another Banner, so the click handler reads the field instead of capturing a value.
	 */
	private static class BannerHolder implements CBPageAdapter.Holder {
		private ImageView cover;
		private Banner banner;

		@Override
		public View createView(final Context context) {
			cover = new ImageView(context);
			cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cover.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicks before the first bind, or on a banner with an empty URL, do nothing.
					if (banner != null && !TextUtils.isEmpty(banner.url)) {
						Main.getInstance().openLink(banner.url);
					}
				}
			});
			return cover;
		}

		@Override
		public void UpdateUI(Context context, int position, Object data) {
			bind(context, position, (Banner) data);
		}

		public void bind(Context context, int position, Banner banner) {
			this.banner = banner;
			// Both placeholder and error use the same default background. The load size is the
			// full screen width by a fixed fraction of it for the height.
			ImageLoader.with(context).load(banner.image).placeholder(R.drawable.default_image_bg).error(R.drawable.default_image_bg).size(Utils.getScreenW(), (int) (Utils.getScreenW() * 0.42666668F)).into(cover, false);
		}
	}

	/**
	 * Raw CBViewHolderCreator, so createHolder returns Object. Each call creates a new
	 * BannerHolder through newHolder.
	 */
	private CBPageAdapter.CBViewHolderCreator<BannerHolder> holderCreator = new CBPageAdapter.CBViewHolderCreator() {

		@Override
		public Object createHolder() {
			return newHolder();
		}

		public BannerHolder newHolder() {
			return new BannerHolder();
		}
	};

	/**
	 * A white block made of a header row with a colour bar, a title and a "more" link, followed by
	 * a vertical contentContainer that setInfo fills with rows.
	 */
	private class SectionView extends LinearLayout {
		private SectionHeaderView header;
		private LinearLayout contentContainer;


		private class SectionHeaderView extends RelativeLayout {
			private TextView titleView;
			private LinearLayout moreContainer;
			/**
			 * Written by setInfo only when the payload supplies a non-empty value, so a value from
			 * an earlier payload remains if a later one omits it.
			 */
			private String moreUrl;

			public SectionHeaderView(Context context) {
				super(context);
				initViews();
			}

			private void initViews() {
				setBackgroundColor(0xffffffff);

				RelativeLayout container = new RelativeLayout(getContext());
				container.setGravity(Gravity.CENTER_VERTICAL);
				// The inner container fills the header and centres its children vertically. The
				// split line is added to the header itself so it can align to the bottom.
				addView(container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

				View colorBar = new View(getContext());
				colorBar.setBackgroundColor(0xfffead20);
				colorBar.setId(Utils.generateViewId());
				RelativeLayout.LayoutParams barParams =  new RelativeLayout.LayoutParams(Utils.getRealPixel2(4), Utils.getRealPixel2(30));
				barParams.addRule(CENTER_VERTICAL);
				barParams.leftMargin = Utils.getRealPixel2(30);
				// A thin vertical bar at the left, given an id so the title can be placed RIGHT_OF
				// it.
				container.addView(colorBar, barParams);

				titleView = new TextView(getContext());
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				titleView.setTextColor(0xff333333);
				RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				titleParams.addRule(CENTER_VERTICAL);
				titleParams.addRule(RIGHT_OF, colorBar.getId());
				titleParams.leftMargin = Utils.getRealPixel2(15);
				container.addView(titleView, titleParams);

				moreContainer = new LinearLayout(getContext());
				moreContainer.setGravity(Gravity.CENTER_VERTICAL);
				RelativeLayout.LayoutParams moreParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				moreParams.addRule(CENTER_VERTICAL);
				moreParams.addRule(ALIGN_PARENT_RIGHT);
				container.addView(moreContainer, moreParams);

				TextView moreTextview = new TextView(getContext());
				moreTextview.setText("更多");
				moreTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				moreTextview.setTextColor(0xff999999);
				LinearLayout.LayoutParams moreTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				moreContainer.addView(moreTextview, moreTextParams);

				ImageView arrowImageView = new ImageView(getContext());
				arrowImageView.setBackgroundResource(R.drawable.framework_arrows);
				LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(15), Utils.getRealPixel2(24));
				arrowParams.leftMargin = Utils.getRealPixel2(12);
				arrowParams.rightMargin = Utils.getRealPixel2(30);
				moreContainer.addView(arrowImageView, arrowParams);

				View splitLine = new View(getContext());
				splitLine.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
				RelativeLayout.LayoutParams splitLineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
				splitLineParams.addRule(ALIGN_PARENT_BOTTOM);
				addView(splitLine, splitLineParams);

				moreContainer.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// With no URL set, tapping the "more" area does nothing.
						if (!TextUtils.isEmpty(moreUrl)) {
							Main.getInstance().openLink(moreUrl);
						}
					}
				});
			}

			public void setTitle(String title) {
				titleView.setText(title);
			}
		}


		/**
		 * Children are built in the constructor, so header and contentContainer are non-null
		 * before setInfo touches them.
		 */
		public SectionView(Context context) {
			super(context);
			initViews();
		}

		private void initViews() {
			setBackgroundColor(0xffffffff);
			setOrientation(LinearLayout.VERTICAL);

			header = new SectionHeaderView(getContext());
			LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
			addView(header, headerParams);

			contentContainer = new LinearLayout(getContext());
			contentContainer.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(contentContainer, containerParams);
		}

		public void setTitle(String title) {
			header.setTitle(title);
		}
	}

	/**
	 * One story row: a play icon and a single-line title that is cut with an ellipsis at the end.
	 * setInfo sets the text directly through titleView.
	 */
	private class StoryItemView extends LinearLayout {
		private TextView titleView;

		public StoryItemView(Context context) {
			super(context);
			initViews();
		}

		private void initViews() {
			setBackgroundColor(0xffffffff);
			setGravity(Gravity.CENTER_VERTICAL);

			ImageView triangleView = new ImageView(getContext());
			triangleView.setImageResource(R.drawable.professionshow_play_btn);
			LinearLayout.LayoutParams triangleParams = new LayoutParams(Utils.getRealPixel2(30), Utils.getRealPixel2(30));
			triangleParams.leftMargin = Utils.getRealPixel2(30);
			addView(triangleView, triangleParams);

			titleView = new TextView(getContext());
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			titleView.setTextColor(0xff333333);
			titleView.setSingleLine();
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			LinearLayout.LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			titleParams.leftMargin = Utils.getRealPixel2(20);
			titleParams.rightMargin = Utils.getRealPixel2(30);
			addView(titleView, titleParams);
		}
	}


	/**
	 * One treasure cell: a left spacer, a 1 px line, a square cover with a type badge in its
	 * corner, and a title of up to two lines below. Cells are reused, so bind overwrites every
	 * field.
	 */
	private class TreasureItemView extends LinearLayout implements View.OnClickListener {
		private View leftLine;
		private RelativeLayout imageContainer;
		private ImageView cover, typeIcon;
		private TextView titleView;
		private String url;

		public TreasureItemView(Context context) {
			super(context);
			setOnClickListener(this);

			leftLine = new View(getContext());
			// Spacer of getRealPixel2(30) width. bind shows it only on the first cell, which
			// indents the row from the screen edge.
			addView(leftLine, new LinearLayout.LayoutParams(Utils.getRealPixel2(30), LayoutParams.MATCH_PARENT));

			View splitLine = new View(getContext());
			addView(splitLine, new LinearLayout.LayoutParams(Utils.getRealPixel2(1), LayoutParams.MATCH_PARENT));

			LinearLayout contentContainer = new LinearLayout(getContext());
			contentContainer.setOrientation(LinearLayout.VERTICAL);
			addView(contentContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

			imageContainer = new RelativeLayout(getContext());
			LinearLayout.LayoutParams imageContainerParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(280), Utils.getRealPixel2(280));
			imageContainerParams.rightMargin = Utils.getRealPixel2(20);
			contentContainer.addView(imageContainer, imageContainerParams);

			cover = new ImageView(context);
			cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cover.setImageResource(R.drawable.default_image_bg);
			imageContainer.addView(cover, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			typeIcon = new ImageView(context);
			RelativeLayout.LayoutParams typeIconParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(44), Utils.getRealPixel2(44));
			typeIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			typeIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			typeIconParams.setMargins(0, 0, Utils.getRealPixel2(10), Utils.getRealPixel2(10));
			imageContainer.addView(typeIcon, typeIconParams);

			titleView = new TextView(context);
			titleView.setTextColor(0xff333333);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			titleView.setMaxLines(2);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titleView.setGravity(Gravity.CENTER);
			titleView.setPadding(Utils.getRealPixel2(13), 0, Utils.getRealPixel2(13), 0);
			contentContainer.addView(titleView, new LinearLayout.LayoutParams(Utils.getRealPixel2(280), LayoutParams.MATCH_PARENT));
		}

		public void bind(ProfessionalsListData.Professionals.Treasures treasures, boolean first, boolean last) {
			// Visibility is set on every bind because reused cells may have had a different
			// position before.
			leftLine.setVisibility(first ? View.VISIBLE : View.GONE);
			url = treasures.url;
			titleView.setText(treasures.title);
			// The badge is chosen by type: "image", "video" and "file" map to their own icons, and
			// any other value, including null, gets the audio icon. Comparing against the literal
			// keeps a null type from throwing.
			typeIcon.setImageResource("image".equals(treasures.resource_type) ? R.drawable.type_pic : "video".equals(treasures.resource_type) ? R.drawable.type_video : "file".equals(treasures.resource_type) ? R.drawable.type_file : R.drawable.type_audio);
			PLog.out("TAG", "TreasureItem loadImage");
			// The cover load uses head_icon as placeholder and error image, at the same 280-unit
			// square as its container.
			ImageLoader.with(getContext()).load(treasures.image).placeholder(R.drawable.head_icon).error(R.drawable.head_icon).size(Utils.getRealPixel2(280), Utils.getRealPixel2(280)).into(cover, true);
		}

		@Override
		public void onClick(View v) {
			Main.getInstance().openLink(url);
		}
	}

	/**
	 * One list row for a person: an avatar, name and intro header, then a horizontal scroll row of
	 * maxTreasures pre-built cells followed by a more button, then a bottom line. Avatar and more
	 * button open the person's page.
	 */
	private class ProfessionalItemView extends RelativeLayout implements View.OnClickListener {
		private RoundedImageView avatar;
		private TextView nameView;
		private TextView introView;
		private View headerDivider;
		private View bottomLine;
		private HorizontalScrollView scrollView;
		private RelativeLayout moreButton;
		private LinearLayout treasureContainer, header;
		private String userId;

		public ProfessionalItemView(Context context) {
			super(context);

			setBackgroundColor(0xffffffff);

			header = new LinearLayout(context);
			header.setPadding(Utils.getRealPixel2(30), Utils.getRealPixel2(30), Utils.getRealPixel2(30), 0);
			header.setGravity(Gravity.CENTER_VERTICAL);
			header.setId(Utils.generateViewId());
			header.setOrientation(LinearLayout.HORIZONTAL);
			addView(header, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			initHeader(context, header);

			scrollView = new HorizontalScrollView(context);
			scrollView.setId(Utils.generateViewId());
			scrollView.setHorizontalScrollBarEnabled(false);
			RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(430));
			scrollViewParams.addRule(BELOW, header.getId());
			scrollViewParams.topMargin = Utils.getRealPixel2(30);
			addView(scrollView, scrollViewParams);

			treasureContainer = new LinearLayout(context);
			scrollView.addView(treasureContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// Field initializers run before the constructor body, so maxTreasures is already 4
			// here even though it is declared further down.
			for (int i = 0; i < maxTreasures; i++) {
				treasureContainer.addView(new TreasureItemView(context));
			}

			moreButton = new RelativeLayout(getContext());
			moreButton.setVisibility(GONE);
			moreButton.setOnClickListener(this);
			moreButton.setBackgroundResource(R.drawable.showcase_readmore);
			LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(96), Utils.getRealPixel2(280));
			moreParams.leftMargin = Utils.getRealPixel2(10);
			// Added after the cells, so it sits at child index maxTreasures. bind relies on
			// indexes 0 to maxTreasures - 1 being TreasureItemViews.
			treasureContainer.addView(moreButton, moreParams);
			TextView moreTextView = new TextView(getContext());
			moreTextView.setText("查看更多");
			moreTextView.setTextColor(0xff666666);
			moreTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// One em of width makes the label wrap about one character per line, so it reads
			// vertically in the narrow button.
			moreTextView.setEms(1);
			RelativeLayout.LayoutParams tmpParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tmpParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			tmpParams.addRule(RelativeLayout.CENTER_VERTICAL);
			tmpParams.rightMargin = Utils.getRealPixel2(16);
			moreButton.addView(moreTextView, tmpParams);


			bottomLine = new View(context);
			bottomLine.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			RelativeLayout.LayoutParams bottomLineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			bottomLineParams.addRule(BELOW, scrollView.getId());
			addView(bottomLine, bottomLineParams);
		}

		private void initHeader(Context context, LinearLayout headerView) {
			avatar = new RoundedImageView(context);
			avatar.setOval(true);
			// The avatar shares this view's click handler, which opens the user page without the
			// entry index the more button adds.
			avatar.setOnClickListener(this);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.getRealPixel2(40), Utils.getRealPixel2(40));
			headerView.addView(avatar, lp);

			nameView = new TextView(context);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			nameView.setTextColor(0xff666666);
			nameView.setSingleLine();
			nameView.setEllipsize(TextUtils.TruncateAt.END);
			// Long names are cut after about seven ems, which leaves room for the divider and
			// intro on the same line.
			nameView.setMaxEms(7);

			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(Utils.getRealPixel2(20), 0, 0, 0);
			headerView.addView(nameView, lp);

			headerDivider = new View(context);
			headerDivider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			lp = new LinearLayout.LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(24));
			lp.setMargins(Utils.getRealPixel2(20), 0, 0, 0);
			headerView.addView(headerDivider, lp);

			introView = new TextView(context);
			introView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			introView.setTextColor(0xff999999);
			introView.setSingleLine();
			introView.setEllipsize(TextUtils.TruncateAt.END);

			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(Utils.getRealPixel2(20), 0, 0, 0);
			headerView.addView(introView, lp);
		}

		private int maxTreasures = 4;
		private float downX, downY;

		/**
		 * item.treasure must be non-null, since its size is read unguarded. For example, two
		 * entries show cells 0 and 1, hide cells 2 and 3, and hide the more button. Four or more
		 * entries show all four cells, and the more button appears. Entries beyond the fourth are
		 * never drawn.
		 */
		public void bind(ProfessionalsListData.Professionals item, boolean last) {
			userId = item.user_id;
			nameView.setText(item.nickname);
			int treasureSize = item.treasure.size();
			// With no intro text, the divider is hidden too, so no stray bar is left after the
			// name.
			if (TextUtils.isEmpty(item.introduc)) {
				introView.setVisibility(GONE);
				headerDivider.setVisibility(GONE);
			} else {
				introView.setText(item.introduc);
				introView.setVisibility(VISIBLE);
				headerDivider.setVisibility(VISIBLE);
			}
			for (int i = 0; i < maxTreasures; i++) {
				// Every cell's visibility is reset because this view may be recycled from a row
				// with more entries.
				treasureContainer.getChildAt(i).setVisibility(i < treasureSize ? View.VISIBLE : View.GONE);
				if (i < treasureSize) {
					((TreasureItemView) treasureContainer.getChildAt(i)).bind(item.treasure.get(i), i == 0, i == treasureSize - 1);
				}
			}
			// The last row has no bottom line, so the footer follows it directly.
			bottomLine.setVisibility(last ? View.GONE : View.VISIBLE);
			moreButton.setVisibility(treasureSize < maxTreasures ? GONE : VISIBLE);
			ImageLoader.with(getContext()).load(item.user_icon).placeholder(R.drawable.head_icon).error(R.drawable.head_icon).size(Utils.getRealPixel2(40), Utils.getRealPixel2(40)).into(avatar, true);
		}

		@Override
		public void onClick(View v) {
			// Both avatar and more button land here. The user page is loaded and given userId
			// before it is shown.
			IPage page = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER, getContext());
			page.callMethod("setUserInfo", userId);
			if (v == moreButton) {
				try {
					// Only the more button asks for entry index 1. Any exception from that call is
					// caught, so the page still opens.
					page.callMethod("setEntryPageIndex", 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Main.getInstance().popupPage(page, true);
		}

		// Mostly vertical moves go to the list instead of the treasure row
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// The existing comment covers intent. Returning true takes the move away from the
			// HorizontalScrollView. For example, 50 px down and 20 px across gives 50 > 40, so it
			// is taken. 30 px down and 20 px across gives 30 > 40 false, so the row keeps it.
			float x = ev.getX();
			float y = ev.getY();

			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				downX = x;
				downY = y;
			} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				if (Math.abs(y - downY) > Math.abs(x - downX) * 2) {
					return true;
				}
			}
			return super.onInterceptTouchEvent(ev);
		}
	}

	/**
	 * Reads the same list instance that setInfo refills. Nothing here changes the list.
	 */
	private class ProfessionalsAdapter extends BaseAdapter {
		private List<ProfessionalsListData.Professionals> professionals;

		public ProfessionalsAdapter(List<ProfessionalsListData.Professionals> professionals) {
			this.professionals = professionals;
		}

		@Override
		public int getCount() {
			// A null or empty list yields a count of 0, so getItem and getView are not asked for
			// rows.
			return professionals != null && !professionals.isEmpty() ? professionals.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return professionals.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is built only when there is no view to recycle. Otherwise the
			// recycled ProfessionalItemView is rebound.
			if (convertView == null) {
				convertView = new ProfessionalItemView(parent.getContext());
			}
			if (convertView instanceof ProfessionalItemView) {
				((ProfessionalItemView) convertView).bind(professionals.get(position), position >= getCount() - 1);
			}
			// The last position passes true to bind, which hides that row's bottom line. For
			// example, with three rows only position 2 does.
			return convertView;
		}
	}

	@Override
	public void onClose() {
		// Detaches responseListener from RequestUtils before the base close logic runs.
		RequestUtils.removeOnResponseListener(responseListener);
		super.onClose();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The carousel stops on pause, and onStart restarts it rather than onResume. Pending image
		// loads for this context are cleared too.
		bannerView.stopTurning();
		ImageLoader.with(getContext()).clearRequests();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Repeats setInfo's turning rule after a restart, and does nothing before a payload with
		// banners has been stored.
		if (bannerView != null && homeData != null && homeData.banner != null) {
			if (homeData.banner.size() > 1) {
				bannerView.startTurning(3000);
				bannerView.setPointViewVisible(true);
			} else {
				bannerView.stopTurning();
				bannerView.setPointViewVisible(false);
			}
		}
		// The guide is shown once for this flag: it is cleared right after being added, so later
		// starts skip it.
		if (Configure.queryHelpFlag("star_guide_1.2")) {
			Main.getInstance().addGuide(R.drawable.guide_star);
			Configure.clearHelpFlag("star_guide_1.2");
		}
	}
}
