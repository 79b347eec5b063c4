/*
 * Builds a two-tab home screen: a top bar holding a tab indicator and filter and search buttons, a
 * message state bar, and a ViewPager whose two pages are MeettingHomeLayout instances sharing one
 * DnImg loader. The indicator and the pager stay in step through selectTab, which records
 * currentTab. The filter button opens a MeetingFilterPage with a filter object taken from a layout
 * and the last classify and status chosen for the current tab. The choice comes back through
 * filterListener, which stores it per tab and reloads that tab's layout. Lifecycle calls are
 * forwarded to whichever layouts exist.
 */
package com.gardenix.metting;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardenix.common.adv.AdvConfigure;
import com.gardenix.common.adv.AdvInfo;
import com.gardenix.ctrls.MessageStateBar;
import com.gardenix.ctrls.TopBar;
import com.gardenix.ctrls.ViewPagerIndicator;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.request.bean.Filter;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public class MeettingHomePage extends BasePage {

	/**
	 * Tab indices equal pager positions; position 0 is held in offlineLayout and loaded with
	 * "online", position 1 in onlineLayout and loaded with "offline".
	 */
	private final int offlineTab = 1;
	private final int onlineTab = 0;

	/**
	 * One loader is shared by both layouts and stopped in onClose.
	 */
	private DnImg imageLoader = new DnImg();
	/**
	 * Both layouts are created lazily in instantiateItem and stay null until the pager builds that
	 * position, hence the null checks everywhere.
	 */
	private MeettingHomeLayout onlineLayout;
	private MeettingHomeLayout offlineLayout;

	private MeetingPagerAdapter adapter;

	private ImageView searchButton;
	private ImageView filterButton;
	private ViewPagerIndicator indicator;

	private ViewPager viewPager;

	/**
	 * -1 means no tab chosen yet; initView sets it to 0 through selectTab(0).
	 */
	private int currentTab = -1;
	
	/**
	 * Filter definition cached from a layout; once non-null it is reused for either tab until
	 * onPageSelected replaces it, possibly with null.
	 */
	private Filter filter;
	/**
	 * Stops a second filter page opening while one is up; cleared by either filterListener
	 * callback.
	 */
	private boolean filterShowing;
	
	/**
	 * Last choices per tab, null until the first selection on that tab, passed to
	 * MeetingFilterPage as its starting values.
	 */
	private String onlineClassify;
	private String onlineStatus;
	private String offlineClassify;
	private String offlineStatus;
	private String currentClassify;
	private String currentStatus;

	public MeettingHomePage(Context context) {
		super(context);

		initView(context);

	}
	
	private OnFilterOptionSelectedListener filterListener = new OnFilterOptionSelectedListener() {
		
		@Override
		public void onSelected(String classify, String status) {
			filterShowing = false;
			// Example: on tab 0 the choice is stored in onlineClassify and onlineStatus, applied
			// to offlineLayout (position 0), which shows loading and reloads with "online". If
			// that layout is still null the choice is dropped, though filterShowing was already
			// reset.
			if(currentTab != -1) {
				if(currentTab == onlineTab) {
					if(offlineLayout != null){
						onlineClassify = classify;
						onlineStatus = status;
						offlineLayout.setClassifyAndStatus(classify,status);
						offlineLayout.showLoading();
						offlineLayout.loadData("online");
					}
				}else if(currentTab == offlineTab) {
					if(onlineLayout != null){
						offlineClassify = classify;
						offlineStatus = status;
						onlineLayout.setClassifyAndStatus(classify,status);
						onlineLayout.showLoading();
						onlineLayout.loadData("offline");
					}
				}
			}
		}
		
		@Override
		public void onCanceled() {
			filterShowing = false;
		}
	};

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == searchButton) {
				SearchPage page = new SearchPage(getContext());
				Main.getInstance().popupPage(page);
			} else if (v == filterButton) {
				// Copies the current tab's last choices into currentClassify and currentStatus;
				// for any other tab value the previous ones are kept.
				if(currentTab != -1) {
					if(currentTab == onlineTab) {
						currentClassify = onlineClassify;
						currentStatus = onlineStatus;
					}else if(currentTab == offlineTab) {
						currentClassify = offlineClassify;
						currentStatus = offlineStatus;
					}
				}
				
				if(filter != null) {
					if(!filterShowing) {
						filterShowing = true;
						MeetingFilterPage page = new MeetingFilterPage(getContext(), filter,currentClassify,currentStatus);
						page.setFilterListener(filterListener);
						Main.getInstance().popupPage(page);
					}
				}else if(currentTab ==onlineTab) {
					if(offlineLayout != null) {
						filter = offlineLayout.getFilter();
						if(filter != null && !filterShowing) {
							filterShowing = true;
							MeetingFilterPage page = new MeetingFilterPage(getContext(), filter,currentClassify,currentStatus);
							page.setFilterListener(filterListener);
							Main.getInstance().popupPage(page);
						}
						
					}
				}
			}
		}

	};

	private ViewPagerIndicator.OnChangePageListener indicatorListener = new ViewPagerIndicator.OnChangePageListener() {

		@Override
		public void onChange(int index) {
			// A tap on an indicator title switches the pager and records the tab.
			selectTab(index);

		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int index) {
			selectTab(index);

			// Caches the filter of the layout now on screen, the one at the selected position.
			if (index == 0) {
				if(offlineLayout != null) {
					filter = offlineLayout.getFilter();
				}
			} else if (index == 1) {
				if(onlineLayout != null) {
					filter = onlineLayout.getFilter();
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			if(indicator != null) {
				// Passes page index and scroll fraction so the indicator line follows the swipe.
				indicator.updatePosition(arg0, arg1);
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	private void showAdvert() {
		// Pops up the ad page only when a "home" ad entry exists; runs at construction and on
		// every onStart.
		AdvInfo advInfo = AdvConfigure.getAdvInfo("home");
		if (advInfo != null) {
			IPage advPage = PageLoader.loadPage(PageLoader.PAGE_ADSHOW, getContext());
			advPage.callMethod("setAdvInfo", advInfo);

			Main.getInstance().popupPage(advPage);
		}
	}

	private class MeetingPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each position keeps one layout object; a reused layout still gets loadData again on
			// every instantiation.
			View view = null;
			switch (position) {
			case 0:
				if (offlineLayout == null) {
					offlineLayout = new MeettingHomeLayout(getContext(), imageLoader);
					view = offlineLayout;
				} else {
					view = offlineLayout;
				}
				offlineLayout.loadData("online");
				break;
			case 1:
				if (onlineLayout == null) {
					onlineLayout = new MeettingHomeLayout(getContext(), imageLoader);
					view = onlineLayout;
				} else {
					view = onlineLayout;
				}
				
				onlineLayout.loadData("offline");
				break;
			}

			// The view must be in the container before it is returned, since isViewFromObject
			// matches pages by identity.
			container.addView(view);

			return view;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged re-instantiate both pages, which reloads
			// their data.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to apply.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}

	private void selectTab(int index) {
		// Indices other than 0 and 1 leave the pager and currentTab unchanged but still reach the
		// indicator below.
		switch (index) {
		case 0:
			viewPager.setCurrentItem(0, true);
			currentTab = 0;
			break;
		case 1:
			viewPager.setCurrentItem(1, true);
			currentTab = 1;
			break;
		}

		if (indicator != null) {
			indicator.setCurItem(index);
		}
	}

	private void initView(Context context) {
		setBackgroundColor(getResources().getColor(R.color.app_bg_color));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		TopBar topbar = new TopBar(context);
		// A generated id is needed because the message state bar is placed below the top bar.
		topbar.setId(Utils.generateViewId());
		addView(topbar, params);

		// the title
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		indicator = new ViewPagerIndicator(getContext());
		indicator.setBackgroundColor(0);
		indicator.setOnChangePageListener(indicatorListener);
		indicator.setMode(2);
		indicator.setTextColors(0xFF333333, 0xFF777777);
		indicator.setTextSize(17, 17);
		indicator.setLineColors(0xFFFEBF27, 0);
		indicator.setLineHeight(Utils.getRealPixel2(4), Utils.getRealPixel2(1));
		indicator.setHorizontalFadingEdgeEnabled(true);
		indicator.setItemSpace(Utils.getRealPixel2(60));
		indicator.setBottomSpace(Utils.getRealPixel2(28));
		indicator.setTextLineMargin(0);
		// Two titles, in the same order as pager positions 0 and 1.
		String[] items = { "线上聊", "线下见" };
		indicator.setItems(items);
		indicator.setHeightType(LayoutParams.WRAP_CONTENT);
		topbar.addView(indicator, params);

		// filter button in the topbar
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		filterButton = new ImageView(context);
		filterButton.setOnClickListener(clickListener);
		filterButton
				.setBackground(Utils.newSelector(context, R.drawable.index_filter_icon, R.drawable.index_filter_icon_press));
		topbar.addView(filterButton, params);

		// search button in the topbar
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		searchButton = new ImageView(context);
		searchButton.setOnClickListener(clickListener);
		searchButton.setBackgroundDrawable(Utils.newSelector(context, R.drawable.home_search_icon_normal,
				R.drawable.home_search_icon_press));
		topbar.addView(searchButton, params);

		// the message state bar
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, topbar.getId());
		MessageStateBar messageStateBar = new MessageStateBar(context);
		// The pager is positioned below this bar by its id.
		messageStateBar.setId(Utils.generateViewId());
		addView(messageStateBar, params);

		// content
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, messageStateBar.getId());
		viewPager = new ViewPager(context);
		viewPager.setOnPageChangeListener(pageChangeListener);
		addView(viewPager, params);

		adapter = new MeetingPagerAdapter();
		viewPager.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Must follow the pager setup, since selectTab dereferences viewPager.
		selectTab(0);

		showAdvert();

		// user guide
		if (Configure.queryHelpFlag("meeting_online_guide_1.2")) {
			Main.getInstance().addGuide(R.drawable.guide_meeting_online);
			Configure.clearHelpFlag("meeting_online_guide_1.2");
		}
	}

	@Override
	public void onClose() {
		// Stops pending image loads before closing the layouts that use the shared loader.
		if (imageLoader != null) {
			imageLoader.stopAll();
		}
		if (onlineLayout != null) {
			onlineLayout.onClose();
		}
		if (offlineLayout != null) {
			offlineLayout.onClose();
		}
	}

	@Override
	public void onStart() {
		// Re-shows the home ad each time the page starts, then resumes any created layouts.
		showAdvert();
		if (onlineLayout != null) {
			onlineLayout.onStart();
		}
		if (offlineLayout != null) {
			offlineLayout.onStart();
		}
	}

	@Override
	public void onStop() {
		if (onlineLayout != null) {
			onlineLayout.onStop();
		}
		if (offlineLayout != null) {
			offlineLayout.onStop();
		}
	}
	
	/**
	 * Implemented by filterListener and handed to MeetingFilterPage through setFilterListener.
	 */
	public interface OnFilterOptionSelectedListener {
		public void onSelected(String classify, String status);
		public void onCanceled();
	}
}
