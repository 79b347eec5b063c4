/*
 * Hosts a set of tabbed pages above a fixed bottom navigation bar and shows one of them at a time.
 * BottomNavigationBar turns a tab tap, or a switchTo call with one of its CHOOSE_ constants, into
 * a highlighted tab and a PageLoader page id. It passes that id to IndexPage's chooseListener. The
 * listener loads each page on first use, caches it in the pages map and adds it to contentLayout,
 * then shows the chosen page while hiding and pausing the rest. currentPid records the page on
 * show, and IndexPage's own lifecycle and back calls are forwarded only to that page, while a
 * static instance gives other code the live IndexPage until onClose clears it.
 */
package com.gardenix.xiake.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.IconButton;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;

import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class IndexPage extends BasePage{
	/**
	 * Receives a PageLoader page id, not a CHOOSE_ constant, each time switchTo resolves a known
	 * tab.
	 */
	public static interface OnNavigationBarChooseListener {
		void onChoose(Integer pageId);
	}
	
	public static class BottomNavigationBar extends LinearLayout {
		/**
		 * Tab selectors for switchTo, numbered in the bar's left-to-right order (share, star,
		 * message, mine); switchTo translates each into a PageLoader page id.
		 */
		public final static int CHOOSE_HOME = 1;
		public final static int CHOOSE_STAR_HOME = 2;
		public final static int CHOOSE_MINE = 4;
		public final static int CHOOSE_MESSAGE = 3;
		/**
		 * switchTo paints idle tabs in this grey and the chosen tab in selectedTextColor.
		 */
		private int normalTextColor = 0xff666666;
		private int selectedTextColor = 0xfffebf27;
		private IconButton shareButton;
		private IconButton starButton;
		private IconButton mineButton;
		private IconButton messageButton;
		private RelativeLayout msgContainer;
		private TextView msgBadge;
		private OnNavigationBarChooseListener listener;
		/**
		 * Label size in dip, applied to every tab's text.
		 */
		private int textSize = 10;
		
		public BottomNavigationBar(Context context) {
			super(context);
			
			initViews(context);
		}
		
		/**
		 * Builds four equal-weight tabs in a row: share, star, a message tab wrapped in
		 * msgContainer so a badge can overlay it, and mine. Every tab starts with its normal
		 * colour and icon, and nothing is highlighted until switchTo runs.
		 */
		private void initViews(Context context) {
			// Taps on the bar background also reach clickListener, which matches none of the tabs
			// and does nothing.
			setOnClickListener(clickListener);
			setOrientation(LinearLayout.HORIZONTAL);
			// Nearly opaque white, so content under the bar shows through faintly.
			setBackgroundColor(0xF4FFFFFF);
			
			
			LayoutParams shareButtonLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Weight 1 on each of the four tabs splits the bar's width evenly among them.
			shareButtonLayoutParams.weight = 1;
			shareButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			shareButton = new IconButton(context);
			shareButton.setGravity(Gravity.CENTER);
			shareButton.setTextColor(normalTextColor);
			shareButton.setOrientation(LinearLayout.VERTICAL);
			shareButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			shareButton.setOnClickListener(clickListener);
			shareButton.setButtonImage(R.drawable.bottom_navigation_share_normal, R.drawable.bottom_navigation_share_normal);
			shareButton.setText("分享会");
			addView(shareButton, shareButtonLayoutParams);
			
			LayoutParams starButtonLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			starButtonLayoutParams.weight = 1;
			starButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			starButton = new IconButton(context);
			starButton.setGravity(Gravity.CENTER);
			starButton.setTextColor(normalTextColor);
			starButton.setOrientation(LinearLayout.VERTICAL);
			starButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			starButton.setOnClickListener(clickListener);
			starButton.setButtonImage(R.drawable.bottom_navigation_star_normal, R.drawable.bottom_navigation_star_normal);
			starButton.setText("大咖汇");
			addView(starButton, starButtonLayoutParams);
			
			LayoutParams messageButtonLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			messageButtonLayoutParams.weight = 1;
			messageButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			// The message tab is a RelativeLayout so the badge can be placed over the icon. The
			// click listener sits on this container, which is why clickListener compares taps
			// against msgContainer rather than messageButton.
			msgContainer = new RelativeLayout(context);
			msgContainer.setGravity(Gravity.CENTER);
			msgContainer.setOnClickListener(clickListener);
			addView(msgContainer, messageButtonLayoutParams);
			final int width = Utils.getRealPixel2(98);
			RelativeLayout.LayoutParams loginRLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, width);
			messageButton = new IconButton(context);
			messageButton.setGravity(Gravity.CENTER);
			messageButton.setTextColor(normalTextColor);
			messageButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			messageButton.setText("消息");
			messageButton.setButtonImage(R.drawable.bottom_navigation_message_normal, R.drawable.bottom_navigation_message_normal);
			messageButton.setOrientation(LinearLayout.VERTICAL);
			msgContainer.addView(messageButton, messageButtonLayoutParams);
			RelativeLayout.LayoutParams binadingPhoneLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The badge gets only a left margin and no rules, so it sits at the container's top
			// edge, shifted right.
			binadingPhoneLp.leftMargin = Utils.getRealPixel2(100);
			
			msgBadge = new TextView(context);
			msgBadge.setMinWidth(Utils.getRealPixel2(32));
			msgBadge.setMinHeight(Utils.getRealPixel2(32));
			msgBadge.setTextSize(10);
			msgBadge.setGravity(Gravity.CENTER);
			msgBadge.setTextColor(0xffffffff);
			// A corner radius of half the 32 minimum height makes the badge a circle at width 32
			// and a pill at the wider widths used by updateMsgNumber.
			GradientDrawable badgeBg = new GradientDrawable();
			badgeBg.setCornerRadius(Utils.getRealPixel2(16));
			badgeBg.setColor(0xfffe4a49);
			msgBadge.setBackgroundDrawable(badgeBg);
			msgContainer.addView(msgBadge, binadingPhoneLp);
			// Stays hidden until updateMsgNumber receives a non-zero count.
			msgBadge.setVisibility(View.GONE);
			
			LayoutParams mineButtonLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mineButtonLayoutParams.weight = 1;
			mineButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			mineButton = new IconButton(context);
			mineButton.setGravity(Gravity.CENTER);
			mineButton.setTextColor(normalTextColor);
			mineButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			mineButton.setOnClickListener(clickListener);
			mineButton.setText("我的");
			mineButton.setButtonImage(R.drawable.bottom_navigation_mine_normal, R.drawable.bottom_navigation_mine_normal);
			mineButton.setOrientation(LinearLayout.VERTICAL);
			addView(mineButton, mineButtonLayoutParams);
		}
		
		/**
		 * Renders an already measured view into a new ARGB_8888 bitmap, so the view must have a
		 * non-zero measured size because Bitmap.createBitmap rejects zero dimensions. The bitmap
		 * is created in ARGB_8888, so the config check returns it directly; the Utils.scaleBitmap
		 * branch is only for any other config.
		 */
		public Bitmap createViewBitmap(View v) {  
			Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(),  
						v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);  
			Canvas canvas = new Canvas(bitmap);  
			v.draw(canvas);  
			if (bitmap == null || bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
				return bitmap;
			}
			bitmap = Utils.scaleBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			return bitmap;  
		}
		
		public void setOnNavigationBarChooseListener(OnNavigationBarChooseListener l) {
			this.listener = l;
		}
		
		/**
		 * Highlights the chosen tab with the selected colour and its press or choose icon, resets
		 * the other three, and maps the CHOOSE_ constant to its PageLoader id for the listener. It
		 * runs even when the tab is already chosen, leaving it to the listener to ignore a repeat.
		 */
		public void switchTo(int pageId) {
			int id = 0;
			switch (pageId) {
			case CHOOSE_HOME:
				id = PageLoader.PAGE_SHARE_HOME;
				messageButton.setTextColor(normalTextColor);
				shareButton.setTextColor(selectedTextColor);
				mineButton.setTextColor(normalTextColor);
				starButton.setTextColor(normalTextColor);
				
				messageButton.setButtonImage(R.drawable.bottom_navigation_message_normal, R.drawable.bottom_navigation_message_normal);
				shareButton.setButtonImage(R.drawable.bottom_navigation_share_press, R.drawable.bottom_navigation_share_press);
				mineButton.setButtonImage(R.drawable.bottom_navigation_mine_normal, R.drawable.bottom_navigation_mine_normal);
				starButton.setButtonImage(R.drawable.bottom_navigation_star_normal, R.drawable.bottom_navigation_star_normal);
				break;
			case CHOOSE_STAR_HOME:
				id = PageLoader.PAGE_STAR_HOME;
				messageButton.setTextColor(normalTextColor);
				shareButton.setTextColor(normalTextColor);
				mineButton.setTextColor(normalTextColor);
				starButton.setTextColor(selectedTextColor);

				messageButton.setButtonImage(R.drawable.bottom_navigation_message_normal, R.drawable.bottom_navigation_message_normal);
				shareButton.setButtonImage(R.drawable.bottom_navigation_share_normal, R.drawable.bottom_navigation_share_normal);
				mineButton.setButtonImage(R.drawable.bottom_navigation_mine_normal, R.drawable.bottom_navigation_mine_normal);
				starButton.setButtonImage(R.drawable.bottom_navigation_star_press, R.drawable.bottom_navigation_star_press);
				break;
			case CHOOSE_MINE:
				id = PageLoader.PAGE_MINE;
				messageButton.setTextColor(normalTextColor);
				shareButton.setTextColor(normalTextColor);
				mineButton.setTextColor(selectedTextColor);
				starButton.setTextColor(normalTextColor);
				messageButton.setButtonImage(R.drawable.bottom_navigation_message_normal, R.drawable.bottom_navigation_message_normal);
				shareButton.setButtonImage(R.drawable.bottom_navigation_share_normal, R.drawable.bottom_navigation_share_normal);
				mineButton.setButtonImage(R.drawable.bottom_navigation_mine_choose, R.drawable.bottom_navigation_mine_choose);
				starButton.setButtonImage(R.drawable.bottom_navigation_star_normal, R.drawable.bottom_navigation_star_normal);
				break;
			case CHOOSE_MESSAGE:
				id = PageLoader.PAGE_MESSAGE;
				messageButton.setTextColor(selectedTextColor);
				shareButton.setTextColor(normalTextColor);
				mineButton.setTextColor(normalTextColor);
				starButton.setTextColor(normalTextColor);
				messageButton.setButtonImage(R.drawable.bottom_navigation_message_choose, R.drawable.bottom_navigation_message_choose);
				shareButton.setButtonImage(R.drawable.bottom_navigation_share_normal, R.drawable.bottom_navigation_share_normal);
				mineButton.setButtonImage(R.drawable.bottom_navigation_mine_normal, R.drawable.bottom_navigation_mine_normal);
				starButton.setButtonImage(R.drawable.bottom_navigation_star_normal, R.drawable.bottom_navigation_star_normal);
				break;
			default:
				break;
			}
			// id stays 0 only in the default branch, so an unknown selector changes nothing and
			// notifies no one; with a null listener only the visuals change.
			if (listener != null && id != 0) {
				listener.onChoose(id);
			}
		}
		
		/**
		 * Zero hides the badge; any other value is shown, with counts above 99 capped to "99+".
		 * The badge width follows the text length: 7 shows "7" at width 32, 42 at 44, and 150
		 * shows "99+" at 58, all scaled by Utils.getRealPixel2. A negative count such as -5 shows
		 * "-5" at the two-character width.
		 */
		public void updateMsgNumber(int number) {
			if (number == 0) {
				msgBadge.setVisibility(View.GONE);
			} else {
				String text = Integer.toString(number);
				if (number > 99) {
					text = "99+";
				}
				// Relies on the badge having been attached to msgContainer in initViews, so its
				// layout params are RelativeLayout params.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) msgBadge.getLayoutParams();
				if (text.length() == 1) {
					layoutParams.width = Utils.getRealPixel2(32);
				} else if (text.length() == 2) {
					layoutParams.width = Utils.getRealPixel2(44);
				} else if (text.length() > 2) {
					layoutParams.width = Utils.getRealPixel2(58);
				}
				msgBadge.setLayoutParams(layoutParams);
				msgBadge.setText(text);
				msgBadge.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Routes tab taps to switchTo. The message and mine tabs require Configure.isLogin();
		 * without a login they open the login page through Main and leave the current tab
		 * unchanged. The share and star tabs switch with no check.
		 */
		private OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == msgContainer) {

					if (Configure.isLogin()) {
						switchTo(CHOOSE_MESSAGE);
					} else {
						Main.getInstance().openLoginPage();
					}

				} else if (v == shareButton) {
					switchTo(CHOOSE_HOME);
				} else if (v == mineButton) {
					if (Configure.isLogin()) {
						switchTo(CHOOSE_MINE);
					} else {
						Main.getInstance().openLoginPage();
					}
				} else if (v == starButton) {
					switchTo(CHOOSE_STAR_HOME);
				}
			}
		};
	}

	private RelativeLayout contentLayout;
	private BottomNavigationBar navigationBar;
	/**
	 * Loaded pages keyed by PageLoader id. Entries are added once and never removed, so each page
	 * is created a single time and keeps its state across tab switches.
	 */
	private ConcurrentHashMap<Integer, IPage> pages = new ConcurrentHashMap<Integer, IPage>();
	/**
	 * Set by the constructor and cleared by onClose; constructing a newer IndexPage replaces the
	 * reference to an older one.
	 */
	private static IndexPage instance;
	public IndexPage(Context context) {
		super(context);
		
		instance = this;
		initViews(context);
	}

	/**
	 * contentLayout fills the page. The bottom area is added after it, so it draws over the lower
	 * edge of the content.
	 */
	private void initViews(Context context) {
		setBackgroundColor(Color.TRANSPARENT);
		
		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayout = new RelativeLayout(context);
		addView(contentLayout, contentLayoutParams);
		
		// The bottom area (130) is taller than the bar (97), leaving room inside it for the
		// 12-high shadow strip above the bar.
		LayoutParams bottomLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(130));
		bottomLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
		RelativeLayout bottomLayout = new RelativeLayout(context);
		
		addView(bottomLayout, bottomLayoutParams);
		
		LayoutParams navigationBarLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, Utils.getRealPixel2(97));
		navigationBarLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
		navigationBar = new BottomNavigationBar(context);
		navigationBar
				.setOnNavigationBarChooseListener(chooseListener);
		bottomLayout.addView(navigationBar, navigationBarLayoutParams);
		// The shadow's ABOVE rule needs the bar's id, so the id is assigned before getId() is read
		// for that rule.
		navigationBar.setId(Utils.generateViewId());
		LayoutParams bottomShadowLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(12));
		bottomShadowLayoutParams.addRule(ABOVE, navigationBar.getId());
		View bottomShadow = new View(context);
		
		GradientDrawable gd = new GradientDrawable(); 

		// The gradient runs from a faint black at the bar up to transparent, drawing a soft shadow
		// over the content.
		gd.setColors(new int[]{0x05000000,0});  
		gd.setOrientation(Orientation.BOTTOM_TOP);
		gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		bottomShadow.setBackground(gd);
		bottomLayout.addView(bottomShadow, bottomShadowLayoutParams);
	}
	
	public static IndexPage getInstance() {
		return instance;
	}
	
	/**
	 * PageLoader id of the page on show. It is 0 until the first switch, and switchTo never passes
	 * 0, so the first real id always counts as a change.
	 */
	private int currentPid;
	private OnNavigationBarChooseListener chooseListener = new OnNavigationBarChooseListener() {

		@Override
		public void onChoose(Integer pageId) {
			// Lazy creation: PageLoader builds the page, which is cached and added to
			// contentLayout filling it. If loading throws, only the message is logged and nothing
			// is cached, so the next request for that id tries again.
			if (!pages.containsKey(pageId)) {
				//创建页面
				try {
					IPage page = PageLoader.loadPage(pageId, getContext());
					pages.put(pageId, page);
					LayoutParams contentLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					contentLayout.addView((BasePage) page, contentLayoutParams);
				} catch (Exception e) {
					PLog.out(e.getMessage());
				}
			}
			// Choosing the page already on show skips all lifecycle calls. Otherwise every cached
			// page is visited: the one whose getPid() equals pageId is shown and gets onStart then
			// onResume, and the others are hidden and get onPause then onStop. Matching uses the
			// page's own pid, not the map key, so a loaded page appears only if it reports the id
			// it was loaded under.
			if (currentPid != pageId) {
				for (Entry<Integer, IPage> entry : pages.entrySet()) {
					IPage page = entry.getValue();
					if (((BasePage) page).getPid() == pageId) {
						((BasePage) page).setVisibility(View.VISIBLE);
						((BasePage) page).onStart();
						((BasePage) page).onResume();
					} else {
						((BasePage) page).setVisibility(View.GONE);
						((BasePage) page).onPause();
						((BasePage) page).onStop();
					}
				}
			}
			// This is set even when loading failed; then no cached page matches, all are hidden,
			// and forwarded lifecycle calls find no entry for this id.
			currentPid = pageId;
		}
	};

	/**
	 * Lets the page on show handle back; with no such page it reports false.
	 */
	@Override
	public boolean onBack() {
		boolean ret = false;
		if (pages.containsKey(currentPid)) {
			ret = pages.get(currentPid).onBack();
		}
		return ret;
	}

	@Override
	public void onClose() {
		// Closes every cached page, hidden ones included, then drops the static reference so
		// getInstance returns null.
		for (Entry<Integer, IPage> entry : pages.entrySet()) {
			IPage page = entry.getValue();
			page.onClose();
		}
		instance = null;
	}

	/**
	 * Pause, resume, restore and stop reach only the page on show; hidden pages already received
	 * onPause and onStop when they were switched away from.
	 */
	@Override
	public void onPause() {
		if (pages.containsKey(currentPid)) {
			pages.get(currentPid).onPause();
		}
	}

	@Override
	public void onResume() {
		if (pages.containsKey(currentPid)) {
			pages.get(currentPid).onResume();
		}
	}

	@Override
	public void onRestore() {
		if (pages.containsKey(currentPid)) {
			pages.get(currentPid).onRestore();
		}
	}

	@Override
	public void onStart() {
		// The first start, with nothing loaded, selects the share tab, which loads and starts that
		// page through chooseListener. Later starts only restart the page on show.
		if (pages.isEmpty()) {
			navigationBar.switchTo(BottomNavigationBar.CHOOSE_HOME);
		} else if (pages.containsKey(currentPid)) {
			pages.get(currentPid).onStart();
		}
	}

	@Override
	public void onStop() {
		if (pages.containsKey(currentPid)) {
			pages.get(currentPid).onStop();
		}
	}
	
	/**
	 * Takes a BottomNavigationBar CHOOSE_ constant, not a page id, and acts like a tab tap without
	 * the login check.
	 */
	public void switchTo(int pageId) {
		if (navigationBar != null) {
			navigationBar.switchTo(pageId);
		}
	}
	
	/**
	 * Passes the unread count to the bar's badge, which handles the 99+ cap and width steps.
	 */
	public void updateMsgNumber(int number) {
		if (navigationBar != null) {
			navigationBar.updateMsgNumber(number);
		}
	}
}
