/*
 * Builds the home screen: a top bar holding a three-tab indicator with an about button on the left
 * and a search button on the right, a message state bar, and a pager with three list layouts.
 * Indicator taps, pager swipes and logout events all go through selectPage, which refreshes the
 * chosen list, moves the pager and syncs the indicator. The follow tab needs a login; when logged
 * out, it falls back to the hot tab and opens the login page. The adapter creates the list layouts
 * lazily, and they share one cache and image loader. onStart and onClose pass the page lifecycle
 * on to whichever layouts exist.
 */
package com.gardenix.home;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardenix.ctrls.MessageStateBar;
import com.gardenix.ctrls.TopBar;
import com.gardenix.ctrls.ViewPagerIndicator;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.metting.SearchPage;
import com.gardenix.msgs.MemoryCache;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public class HomePage extends BasePage{
	
	private ImageView aboutButton;
    private ImageView searchButton;
    private ViewPager viewPager;
    private ViewPagerIndicator indicator;
    /**
     * One cache and one image loader are handed to every list layout, so images fetched in one tab
     * can be reused by another; onClose stops the loader's work.
     */
    private MemoryCache memoryCache = new MemoryCache();
    private DnImg imageLoader = new DnImg();
    /**
     * These values are both pager positions and indicator indices, so their order must match the
     * labels passed to setItems and the adapter's switch.
     */
    private final int tabFollow = 0, tabHot = 1, tabUser = 2;
    private HomePageAdapter pagerAdapter;
    /**
     * The list layouts stay null until the adapter first instantiates their page, which is why
     * every use of them is null-checked.
     */
    private HotListLayout hotListLayout;
    private FollowListLayout followListLayout;
    private UserListLayout userListLayout;
    
    public HomePage(Context context) {
        super(context);
        
        initViews(context);
    }
    
    /**
     * A single listener serves both buttons and tells them apart by object identity.
     */
    private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == searchButton) {
				SearchPage page = new SearchPage(getContext());
				Main.getInstance().popupPage(page);
			} else if (v == aboutButton) {
				Main.getInstance().openLink("http://help.app.example/pages/topic/sybz.php");
			}
		}
	};
	
	private ViewPagerIndicator.OnChangePageListener changePageListener = new ViewPagerIndicator.OnChangePageListener() {
		@Override
		public void onChange(int index) {
			selectPage(index);
		}
	};
	
	/**
	 * Central tab switch: it reloads the target list with initData, animates the pager to it and
	 * highlights the matching indicator item.
	 */
	private void selectPage(int index){
		switch (index) {
		// Example: swiping to position 0 while logged out reaches here as selectPage(0), which
		// runs selectPage(1) to send the pager and indicator back to the hot tab, then opens
		// login.
		case tabFollow:
			// the follow tab needs a logged-in user; otherwise fall back to the hot tab and ask for login
			if (Configure.isLogin()) {
				if (followListLayout != null) {
					followListLayout.initData();
				}
				viewPager.setCurrentItem(0, true);
			} else {
				selectPage(tabHot);
				Main.getInstance().openLoginPage();
				// The return skips the indicator update below, which would otherwise mark tab 0
				// after the nested call has already marked tab 1.
				return;
			}
			break;
		case tabHot:
			if (hotListLayout != null) {
				hotListLayout.initData();
			}
			viewPager.setCurrentItem(1, true);
			break;
		case tabUser:
			if (userListLayout != null) {
				userListLayout.initData();
			}
			viewPager.setCurrentItem(2, true);
			break;
		}
		
		// In initViews the indicator is built before selectPage runs, so this check only matters
		// if the method is reached before then.
		if (indicator != null) {
			indicator.setCurItem(index);
		}
	}
    
    private void initViews(Context context){
    	// Child order matters: the top bar and state bar get generated ids before the BELOW rules
    	// of the views under them reference those ids.
    	setBackgroundColor(getResources().getColor(R.color.app_bg_color));
    	
    	LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,  
                Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        TopBar topBar = new TopBar(context);
        topBar.setId(Utils.generateViewId());
        addView(topBar, params);
        
        // pagerParams is reused as a variable name, but each child gets a fresh LayoutParams
        // object.
        LayoutParams pagerParams = new LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.WRAP_CONTENT);
        pagerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        indicator = new ViewPagerIndicator(getContext());
        indicator.setBackgroundColor(Color.TRANSPARENT);
        indicator.setOnChangePageListener(changePageListener);
        indicator.setMode(2);
		indicator.setTextColors(0xFF333333, 0xFF777777);
		indicator.setTextSize(17, 17);
		indicator.setLineColors(0xFFFEBF27, Color.TRANSPARENT);
		indicator.setLineHeight(Utils.getRealPixel2(4),Utils.getRealPixel2(1));
		indicator.setHorizontalFadingEdgeEnabled(true);
		indicator.setItemSpace(Utils.getRealPixel2(60));//item水平间的距离
		indicator.setBottomSpace(Utils.getRealPixel2(10));
		indicator.setTextLineMargin(0);
		// The three labels are in the same order as tabFollow, tabHot and tabUser.
		indicator.setItems(new String[]{"关注", "热门", "遇见"});
		indicator.setHeightType(LayoutParams.WRAP_CONTENT);
		topBar.addView(indicator, pagerParams);
		
        pagerParams = new LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
        pagerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        pagerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        aboutButton = new ImageView(context);
        aboutButton.setOnClickListener(clickListener);
        aboutButton.setBackgroundDrawable(Utils.newSelector(context, R.drawable.customize_about_normal, R.drawable.customize_about_press));
        topBar.addView(aboutButton, pagerParams);
        
        pagerParams = new LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
        pagerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        pagerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	searchButton = new ImageView(context);
    	searchButton.setOnClickListener(clickListener);
    	searchButton.setBackgroundDrawable(Utils.newSelector(context, R.drawable.home_search_icon_normal, R.drawable.home_search_icon_press));
    	topBar.addView(searchButton, pagerParams);
    	
    	pagerParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	pagerParams.addRule(RelativeLayout.BELOW, topBar.getId());
    	MessageStateBar stateBar = new MessageStateBar(context);
    	stateBar.setId(Utils.generateViewId());
    	addView(stateBar, pagerParams);
    	
    	pagerParams = new LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT);
    	pagerParams.addRule(RelativeLayout.BELOW, stateBar.getId());
    	viewPager = new ViewPager(context);
   	    viewPager.setOnPageChangeListener(pageChangeListener);
    	addView(viewPager,pagerParams);

    	// The adapter is attached after the page-change listener is set, so any page selection
    	// after this point reaches selectPage.
    	pagerAdapter = new HomePageAdapter();
    	viewPager.setAdapter(pagerAdapter);
    	pagerAdapter.notifyDataSetChanged();
    	
    	// The app opens on the hot tab. If hotListLayout does not exist yet, the null check skips
    	// initData here, and the adapter loads the list when it creates the layout.
    	selectPage(tabHot);
    	Event.addListener(eventListener);
    }
    
    /**
     * Supplies the three fixed pages. Each layout object is created once and kept in its field, so
     * a page that was destroyed and re-instantiated is the same view with its data intact.
     */
    private class HomePageAdapter extends PagerAdapter {

    	@Override    
    	public Object instantiateItem(ViewGroup container, int position) {
    		View addView = null;
    		
    		switch (position) {
    		case tabFollow:
    			if (followListLayout == null) {
    				followListLayout = new FollowListLayout(getContext(), memoryCache, imageLoader);
    			}
    			addView = followListLayout;
    			break;
    		// Only the hot list loads data on creation; the follow and user lists load when
    		// selectPage picks them.
    		case tabHot:
    			if (hotListLayout == null) {
    				hotListLayout = new HotListLayout(getContext(), memoryCache, imageLoader);
    				hotListLayout.initData();
    			}
    			addView = hotListLayout;
    			break;
    		case tabUser:
    			if (userListLayout == null) {
    				userListLayout = new UserListLayout(getContext(), memoryCache, imageLoader);
    			}
    			addView = userListLayout;
    			break;
    		}
    		// A position outside 0 to 2 would leave addView null, but getCount keeps positions in
    		// that range.
    		container.addView(addView);

    		return addView;
    	}
    	

    	@Override
    	public void destroyItem(View container, int position, Object o) {
			((ViewPager) container).removeView((View) o);    
    	}
    	
    	@Override    	
    	public int getCount() {   
    		return 3;
    	}    	
    	    	
    	@Override    	
    	public boolean isViewFromObject(View view, Object o) {
    		return view == o;
    	}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged discard and re-instantiate all pages;
			// the cached layouts keep this cheap.
			return POSITION_NONE;
		}


		@Override
		public void finishUpdate(View arg0) {
		}


		@Override
		public Parcelable saveState() {
			// No pager state is saved, so a restored pager starts from what initViews sets up.
			return null;
		}


		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}


		@Override
		public void startUpdate(View arg0) {
			
		}

    }
    
    /**
     * Registered at the end of initViews and removed in onClose. A login refreshes the follow
     * list. A logout moves to the hot tab because the follow tab needs a login.
     */
    private Event.OnEventListener eventListener = new Event.OnEventListener() {
		
		@Override
		public void onEvent(EventId eventId, Object[] args) {
			if (EventId.LONGIN_ACTION == eventId) {
				followListLayout.notifyData();
			} else if (EventId.LONGOUT_ACTION == eventId) {
				selectPage(tabHot);
			}
		}
	};
    
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    	
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		
		// The fractional scroll offset drives the indicator's underline so it tracks a drag
		// between tabs.
		@Override
		public void onPageScrolled(int postion, float size, int arg2) {
			if(indicator != null)
				indicator.updatePosition(postion, size);
		}
		
		// A completed swipe runs the same path as a tab tap, including the login check for the
		// follow tab.
		@Override
		public void onPageSelected(int arg0) {
			selectPage(arg0);
		}
	};
    
    @Override
    public void onStop() {
    	
    }
    
    /**
     * Stops pending image work, closes each created layout and unregisters the event listener so a
     * closed page no longer reacts to login events.
     */
    @Override
    public void onClose() {
        if (imageLoader != null)
        	imageLoader.stopAll();
        if(hotListLayout != null)
        	hotListLayout.onClose();
        if(followListLayout != null)
        	followListLayout.onClose();
        if(userListLayout != null)
        	userListLayout.onClose();
        Event.removeListener(eventListener);
    }
    
    /**
     * Only layouts whose pages have already been instantiated receive onStart.
     */
    @Override
    public void onStart() {
    	if(hotListLayout != null)
        	hotListLayout.onStart();
    	if(followListLayout != null)
        	followListLayout.onStart();
    	if(userListLayout != null)
        	userListLayout.onStart();
    }
}
