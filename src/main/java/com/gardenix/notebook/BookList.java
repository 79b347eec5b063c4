/*
 * Shows a notebook page that asks the server for a notebook list when the page starts, when the
 * retry button is pressed and when a SEND_NOTE_WORKS_FINISH event arrives. A response with a
 * non-empty url switches the page to an embedded web view, adding login data to the query when the
 * host belongs to the app server. A response without a url fills a ViewPager carousel, whose dots
 * and title lines follow the selected page. The pager adapter reuses item views, and each item
 * view downloads its book image through one shared downloader. onClose unregisters both listeners
 * and stops the downloads.
 */
package com.gardenix.notebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.qrcodescan.OnHandleDecodeResultListener;
import com.gardenix.common.webview.WebViewPage;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.NoteBookInfo;
import com.gardenix.request.bean.NoteListInfo;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class BookList extends BasePage {

	private ImageView scanButton;
	private StatusTips statusTips;
	private TextView titleView;
	private TextView descriptionView;
	private ViewPager viewPager;
	private NoteBookPagerAdapter pagerAdapter;
	private LinearLayout indicatorLayout;
	private LinearLayout contentLayout;
	private RelativeLayout carouselContainer;
	
	/**
	 * One downloader serves every item view, so onClose can stop all pending image downloads with
	 * a single stopAll call.
	 */
	private DnImg imageDownloader = new DnImg();
	/**
	 * Last list info applied, null until the first successful response; while it is null, request
	 * states show the loading overlay and failures show the access-failure overlay.
	 */
	private NoteListInfo pageInfo;
	
	private WebViewPage webViewPage;
	private GradientDrawable selectedDotDrawable;
	private GradientDrawable normalDotDrawable;
	
	/**
	 * Backing list for the pager adapter; getCount and instantiateItem read it directly, so
	 * setPageInfo changes it only while the adapter is detached.
	 */
	private ArrayList<NoteBookInfo> noteBooks = new ArrayList<NoteBookInfo>();
	/**
	 * Selected carousel page, kept across reloads; setPageInfo resets it to 0 when the new list is
	 * shorter.
	 */
	private int currentIndex = 0;

	public BookList(Context context) {
		super(context);
		initViews(context);
	}
	
	/**
	 * Rebuilds all dots on every call: the selected dot is a 22x6 rounded bar and the others are
	 * 6x6 circles, each after the first spaced 16 apart. An out-of-range index is clamped, so
	 * total=3, current=5 selects the third dot; total=0 only clears the row.
	 */
	private void updateIndicator(int total, int current) {
		indicatorLayout.removeAllViews();
		if(total < 1) {
			return;
		}
		if(current >= total) {
			current = total-1;
		}
		for(int i = 0; i < total; i++){
			int margin = 0;
			if(i > 0)
				margin = Utils.getRealPixel2(16);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.getRealPixel2(22), Utils.getRealPixel2(6));
			params.leftMargin = margin;
			View v = new View(getContext());
			if(i != current){
				params.width = Utils.getRealPixel2(6);
				v.setBackground(normalDotDrawable);
			} else
				v.setBackground(selectedDotDrawable);
			indicatorLayout.addView(v, params);
		}
	}
	
	/**
	 * Builds the view tree; add order sets z-order, so the web view covers the content area and
	 * the status overlay, added last, sits above both.
	 */
	private void initViews(Context context){
		setBackgroundColor(0xffffffff);
		//设置标题栏
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(getContext());
		topBar.setId(Utils.generateViewId());
		addView(topBar, rlp);
		topBar.showLine(false);
		
		//标题
		rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView titleText = new TextView(context);
		titleText.setText("笔记本");
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		titleText.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(titleText, rlp);
		
		//扫一扫按钮
		rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		scanButton = new ImageView(getContext());
		scanButton.setOnClickListener(scanClickListener);
		scanButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.framework_scan_btn_normal, R.drawable.framework_scan_btn_press));
		topBar.addView(scanButton, rlp);
		
		rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.BELOW, topBar.getId());
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		addView(contentLayout, rlp);
		
		LinearLayout.LayoutParams lp;
		rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.BELOW, topBar.getId());
		rlp.bottomMargin = Utils.getRealPixel2(99);
		
		// The web view shares the content area below the top bar but stops 99 short of the bottom,
		// and stays hidden until a response carries a url.
		webViewPage = new WebViewPage(context);
		webViewPage.setBottomBarVisible(false);
		webViewPage.showTopBar(0);
		addView(webViewPage, rlp);
		webViewPage.setVisibility(View.GONE);

		
		// Child clipping is off so the pages beside the current one can draw outside the narrower
		// pager.
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(700));
		lp.topMargin = Utils.getRealPixel2(44);
		carouselContainer = new RelativeLayout(context);
		carouselContainer.setClipChildren(false);
		contentLayout.addView(carouselContainer, lp);
		
		// The pager is only 488 wide and centered, which leaves room for the neighbouring pages to
		// show on both sides.
		rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(488), Utils.getRealPixel2(700));
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		viewPager = new ViewPager(context);
		viewPager.setClipChildren(false);
		carouselContainer.addView(viewPager, rlp);
		// Two pages on each side stay attached, so the scaled neighbours remain visible while
		// swiping.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setPageTransformer(true, new ScalePageTransformer());
        viewPager.setPageMargin(Utils.getRealPixel2(45));
		viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		pagerAdapter = new NoteBookPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		// touches on the container also drive the pager so the side pages can be swiped
		carouselContainer.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return viewPager.dispatchTouchEvent(event);
			}
		});
		
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = Utils.getRealPixel2(20);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		indicatorLayout = new LinearLayout(context);
		indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.addView(indicatorLayout, lp);
		
		lp = new LinearLayout.LayoutParams(Utils.getRealPixel2(488), LayoutParams.WRAP_CONTENT);
		lp.topMargin = Utils.getRealPixel2(50);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		titleView = new TextView(context);
		titleView.setTextColor(0xff555555);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.getPaint().setFakeBoldText(true);
		titleView.setText("干点啥智能笔记本");
		contentLayout.addView(titleView, lp);
		
		lp = new LinearLayout.LayoutParams(Utils.getRealPixel2(488), LayoutParams.WRAP_CONTENT);
		lp.topMargin = Utils.getRealPixel2(10);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		descriptionView = new TextView(context);
		descriptionView.setTextColor(0xff999999);
		descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		descriptionView.setGravity(Gravity.CENTER_HORIZONTAL);
		descriptionView.setText("愿你在自我完善的路上越走越远\n愿你预见更好的自己");
		contentLayout.addView(descriptionView, lp);
		
		rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(context);
		statusTips.setVisibility(View.GONE);
		addView(statusTips, rlp);
		// Retry sends the same list request again.
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			
			@Override
			public void onRetry() {
				getPageInfo();
			}
		});
		// The overlay and the content area swap visibility; the response handlers hide the overlay
		// before calling setPageInfo, so the visibility setPageInfo picks is the one that remains.
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
			
			@Override
			public void onVisibleChanged(boolean visible) {
				contentLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
			}
		});
		
		// The selected dot is a rounded rectangle, while the normal dot is an oval drawn at half
		// alpha; each drawable is shared by all dots of its kind.
		selectedDotDrawable = new GradientDrawable();
		selectedDotDrawable.setColor(0xfffebf27);
		selectedDotDrawable.setCornerRadius(6);
		
		normalDotDrawable = new GradientDrawable();
		normalDotDrawable.setShape(GradientDrawable.OVAL);
		normalDotDrawable.setColor(0xffcccccc);
		normalDotDrawable.setCornerRadius(6);
		normalDotDrawable.setAlpha(128);

		// Registered for the page's lifetime and removed in onClose.
		Event.addListener(eventListener);
	}
	
	private void setTitles(String title, String description){
		titleView.setText(title);
		descriptionView.setText(description);
	}
	
	/**
	 * Reloads the list when the SEND_NOTE_WORKS_FINISH event arrives; every other event is
	 * ignored.
	 */
	private Event.OnEventListener eventListener = new Event.OnEventListener() {
		
		@Override
		public void onEvent(EventId eventID, Object[] params) {
			switch (eventID) {
			case SEND_NOTE_WORKS_FINISH:
				getPageInfo();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * A logged-in user gets the QR scan page, and any non-null decoded text goes to parseQRCode;
	 * otherwise the login page opens instead.
	 */
	private View.OnClickListener scanClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == scanButton){
				if(Configure.isLogin()){
					Main.getInstance().openQRCodeScanPage(new OnHandleDecodeResultListener() {
						
						@Override
						public void onHandleDecodeResult(String result) {
							PLog.out("二维码扫描结果:" + result);
							if(result != null){
								Main.getInstance().parseQRCode(result);
							}
						}
					});
				} else {
					Main.getInstance().openLoginPage();
				}
			}
		}
	};
	
	/**
	 * Every load passes the arguments 0 and 20 with the same listener, so retries, events and
	 * restarts all go through responseListener.
	 */
	private void getPageInfo(){
		RequestUtils.getNoteBookList(0, 20, responseListener);
	}
	
	/**
	 * Handles the cache result first, then request states, then the network result. Once some list
	 * is on screen, later loads update it silently, and failures keep it in place.
	 */
	private OnResponseListener<NoteListInfo> responseListener = new OnResponseListener<NoteListInfo>(){

		public void handleResponse(NoteListInfo obj, String errorMsg, int tag) {
			if(obj != null){
				statusTips.hide();
				setPageInfo(obj);
			} else {
				// A failed request shows the error overlay only when nothing has been shown yet,
				// so an earlier or cached list stays visible.
				if(pageInfo == null)
					statusTips.showAccessFail();
			}
		}
		
		// A cache miss shows the loading overlay until the network response arrives.
		public void showPageInfo(NoteListInfo obj){
			if(obj != null){
				statusTips.hide();
				setPageInfo(obj);
			} else {
				statusTips.showLoading();
			}
		}

		@Override
		public void onCacheCallback(NoteListInfo obj) {
			showPageInfo(obj);
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// After the first list is shown, state changes no longer bring back the loading
			// overlay.
			if(pageInfo != null)
				return;
			if(state != RequestContoller.RequestState.FINISH)
				statusTips.showLoading();
		}

		@Override
		public void onResponse(NoteListInfo obj, String errorMsg, int tag) {
			handleResponse(obj, errorMsg, tag);
		}
		
	};
	
	/**
	 * Picks web mode when the response has a non-empty url, and carousel mode otherwise.
	 */
	private void setPageInfo(NoteListInfo pageInfo){
		this.pageInfo = pageInfo;
		if(pageInfo == null)
			return;
		if(pageInfo.url != null && pageInfo.url.length() > 0){
			webViewPage.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
			
			String url = pageInfo.url;
			
			// For app-server hosts the login data is sent as a login_info query parameter holding
			// URL-encoded JSON. Any #fragment is cut off first and appended again after the query,
			// e.g. "p?a=1#top" becomes "p?a=1&login_info=…#top" and "p" becomes "p?login_info=…".
			if (isAppServerUrl(url)){
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("token", Configure.getLoginToken());
					jsonObject.put("user_id", Configure.getLoginUid());
					jsonObject.put("token_expirein", Configure.getLoginTokenExpireIn());
					jsonObject.put("app_ver", Utils.getAppVersionNoSuffix(getContext()));
				} catch (JSONException e1) {
				}
					
				// Starts empty, so when the URL has no '#', appending it later adds nothing.
				String tag = "";
				int tagIndex = url.indexOf('#');
				if (tagIndex != -1) {// 存在子锚点
					tag = url.substring(tagIndex);
					url = url.substring(0, tagIndex);
				}
				String cookieString = URLEncoder.encode(jsonObject.toString());
				if(url.contains("?"))
					url = url + "&login_info=" + cookieString;
				else
					url = url + "?login_info=" + cookieString;
					
				if (tag != null) {
					url = url + tag;
				}
			}
			
			webViewPage.setClearWebHistory(true);
			webViewPage.loadUrl(url);
		} else {
			webViewPage.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);

			// A null list keeps the previous books. Otherwise the adapter is detached while the
			// list is refilled and recycled views are dropped, so reattaching makes the pager
			// build every page again from the new data.
			if(pageInfo.list != null){
				noteBooks.clear();
				viewPager.setAdapter(null);
				noteBooks.addAll(pageInfo.list);
				pagerAdapter.clearRecycled();
				viewPager.setAdapter(pagerAdapter);
				pagerAdapter.notifyDataSetChanged();
			}
			// For example, if page 4 was selected and the new list has 3 books, selection returns
			// to page 0.
			if(currentIndex >= noteBooks.size())
				currentIndex = 0;
			viewPager.setCurrentItem(currentIndex);
			updateIndicator(noteBooks.size(), currentIndex);
		}
	}
	
	/**
	 * A URL that can't be parsed, or has no host (such as a relative path), never counts as the
	 * app server. The host is lower-cased with Locale.US before the suffix check, so upper-case
	 * hosts match as well.
	 */
	private static boolean isAppServerUrl(String url) {
		String host;
		try {
			host = new URI(url).getHost();
		} catch (URISyntaxException e) {
			return false;
		}
		return host != null && host.toLowerCase(Locale.US).endsWith(".appserver.example");
	}
	
	@Override
	public boolean onBack() {
		if(webViewPage != null && webViewPage.canWebGoBack()){
			webViewPage.onBack();
			return true;
		}
		return super.onBack();
	}
	
	@Override
	public void onClose() {
		RequestUtils.removeOnResponseListener(responseListener);
		Event.removeListener(eventListener);
		imageDownloader.stopAll();
		super.onClose();
	}
	
	@Override
	public void onStart(){
		getPageInfo();
		super.onStart();
	}
	
	/*
	 * shrinks and fades the pages beside the current one
	 */
	class ScalePageTransformer implements ViewPager.PageTransformer{

		/**
		 * Page 0 is drawn at full size and opacity, and pages one step or more away at 0.9 size
		 * and 0.9 alpha.
		 */
		private static final float FULL_SCALE = 1.0f;
		private static final float SIDE_SCALE = 0.9f;
		private static final float SIDE_ALPHA = 0.9f;
		@Override
		public void transformPage(View view, float position) {
		    if (position < -1) { // [-Infinity,-1)
		        // This page is way off-screen to the left.
		        view.setScaleX(SIDE_SCALE);
		        view.setScaleY(SIDE_SCALE);
		        view.setAlpha(SIDE_ALPHA);
		    } else if (position <= 1) { // [-1,1]
		        // Modify the default slide transition to shrink the page as well
		        float scaleFactor = (FULL_SCALE - Math.abs(position)) * (FULL_SCALE - SIDE_SCALE) + SIDE_SCALE;
		        // Side pages shift toward the center by twice the scale factor, about 1.8 to 2
		        // pixels; the centered page keeps its translation.
		        if (position > 0) {
		            view.setTranslationX(-scaleFactor * 2);
		        } else if (position < 0) {
		        	 view.setTranslationX(scaleFactor * 2);
		        }
		        view.setScaleX(scaleFactor);
		        view.setScaleY(scaleFactor);

		        // Fade the page relative to its distance from the center.
		        view.setAlpha((FULL_SCALE - Math.abs(position)) * (FULL_SCALE - SIDE_ALPHA) + SIDE_ALPHA);
		    } else { // (1,+Infinity]
		        // This page is way off-screen to the right.
		        view.setScaleX(SIDE_SCALE);
		        view.setScaleY(SIDE_SCALE);
		        view.setAlpha(SIDE_ALPHA);
		    }
		}
		
	}
	
	/**
	 * Keeps currentIndex, the dots and the title lines in step with the selected page.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Neighbouring pages draw outside the pager, so the unclipped container is redrawn on
			// every scroll step to avoid stale pixels.
			if(carouselContainer != null)
				carouselContainer.invalidate();
		}

		@Override
		public void onPageSelected(int position) {
			currentIndex = position;
			updateIndicator(noteBooks.size(), position);
			// The title and description change only for a position inside the list; the dots are
			// rebuilt either way.
			if(noteBooks != null && position < noteBooks.size()){
				NoteBookInfo noteBookInfo = noteBooks.get(position);
				setTitles(noteBookInfo.title, noteBookInfo.description);
			}
		}
		
	}
	
	/**
	 * Item views removed by the pager are queued in recycledViews and reused first-in, first-out.
	 * Each view's tag holds the NoteBookInfo it shows, which getItemPosition and the click
	 * listener read back.
	 */
	class NoteBookPagerAdapter extends PagerAdapter {

		private LinkedList<NoteBookItemView> recycledViews = null;
		public NoteBookPagerAdapter(){
			recycledViews = new LinkedList<NoteBookItemView>();
		}
		
		public void clearRecycled(){
			recycledViews.clear();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((NoteBookItemView)object);
			recycledViews.add((NoteBookItemView)object);
		}

		@Override
		public int getCount() {
			return noteBooks.size();
		}

		/**
		 * Matches by identity, so after setPageInfo loads new objects, old views report
		 * POSITION_NONE and are rebuilt.
		 */
		@Override
		public int getItemPosition(Object object) {
			View v = (View) object;
			Object tag = v.getTag();
			for (int i = 0; i < noteBooks.size(); i++) {
				if(tag == noteBooks.get(i)){
					return i;
				}
			}
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A reused view keeps the book it showed before, so bind can skip downloading an image
			// that hasn't changed.
			NoteBookItemView pager;
	        if (recycledViews.size() == 0) {
	            pager = new NoteBookItemView(getContext());
	        } else {
	            pager = recycledViews.removeFirst();
	        }
	        pager.bind(noteBooks.get(position));
	        pager.setTag(noteBooks.get(position));
	        pager.setOnClickListener(itemClickListener);
	        ((ViewPager) container).addView(pager);
	        return pager;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
	}
	
	/**
	 * Reads the book from the tag set in instantiateItem, and opens its url only when both are
	 * non-null.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			NoteBookInfo noteBookInfo = (NoteBookInfo) v.getTag();
			if(noteBookInfo != null && noteBookInfo.url != null)
				Main.getInstance().openLink(noteBookInfo.url);
		}
	};
	
	/**
	 * Layers a book image under a cover frame, with a rate badge at the bottom left and a jump
	 * icon.
	 */
	private class NoteBookItemView extends RelativeLayout{
		
		private ImageView coverImage;
		private ImageView bookImage;
		private ImageView jumpIcon;
		private RelativeLayout rateContainer;
		private TextView rateText;
		
		private NoteBookInfo mNoteBookInfo;
		
		public NoteBookItemView(Context context) {
			super(context);
			initViews(context);
		}
		
		private void initViews(Context context){
			LayoutParams lp;
			// The book image is inset 27 and 34 inside the 488x670 cover so the frame overlays its
			// edges.
			lp = new LayoutParams(Utils.getRealPixel2(434), Utils.getRealPixel2(598));
			lp.leftMargin = Utils.getRealPixel2(27);
			lp.topMargin = Utils.getRealPixel2(34);
			bookImage= new ImageView(context);
			bookImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			bookImage.setImageResource(R.drawable.notebook_defult_img);
			addView(bookImage, lp);
			
			lp = new LayoutParams(Utils.getRealPixel2(488), Utils.getRealPixel2(670));
			coverImage = new ImageView(context);
			coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			coverImage.setImageResource(R.drawable.notebook_cover);
			addView(coverImage, lp);
			
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = Utils.getRealPixel2(60);
			lp.addRule(ALIGN_PARENT_BOTTOM);
			rateContainer = new RelativeLayout(context);
			addView(rateContainer, lp);
			
			LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ImageView shadowImage = new ImageView(context);
			shadowImage.setBackgroundResource(R.drawable.notebook_read_pro_bg);
			rateContainer.addView(shadowImage, rlp);
			
			rlp = new LayoutParams(Utils.getRealPixel2(58), LayoutParams.WRAP_CONTENT);
			rlp.topMargin = Utils.getRealPixel2(14);
			rateText = new TextView(context);
			rateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
			rateText.setTextColor(0xffffffff);
			rateText.setGravity(Gravity.CENTER_HORIZONTAL);
			rateText.setSingleLine();
			rateText.setText("99%");
			rateContainer.addView(rateText, rlp);
			
			rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(CENTER_HORIZONTAL);
			rlp.addRule(ALIGN_PARENT_BOTTOM);
			rlp.bottomMargin = Utils.getRealPixel2(120);
			jumpIcon = new ImageView(context);
			jumpIcon.setImageResource(R.drawable.notebook_jump_icon);
			addView(jumpIcon, rlp);
		}
		
		/**
		 * The bound state picks the cover and the jump icon, and an empty rate hides the badge.
		 * The image is downloaded only when it differs from the one bound before, so rebinding the
		 * same book doesn't reset it to the placeholder.
		 */
		public void bind(final NoteBookInfo noteBookInfo){
			if(noteBookInfo != null){
				if(noteBookInfo.getIsBind()){
					//已绑定
					coverImage.setImageResource(R.drawable.notebook_cover);
					jumpIcon.setVisibility(View.GONE);
				} else {
					//未绑定
					coverImage.setImageResource(R.drawable.notebook_unbuy_cover);
					jumpIcon.setVisibility(View.VISIBLE);
				}
				if(noteBookInfo.rate != null && noteBookInfo.rate.length() > 0){
					rateContainer.setVisibility(View.VISIBLE);
					rateText.setText(noteBookInfo.rate);
				} else 
					rateContainer.setVisibility(View.GONE);
				boolean shouldDownload = true;
				// For example, rebinding a book with the same image string as the last bind skips
				// both the placeholder reset and the download.
				if(mNoteBookInfo != null && mNoteBookInfo.image != null && noteBookInfo.image != null && noteBookInfo.image.equals(mNoteBookInfo.image))
					shouldDownload = false;
				if(shouldDownload && noteBookInfo.image != null && noteBookInfo.image.length() > 0){
					bookImage.setImageResource(R.drawable.notebook_defult_img);
					// Set before the download starts, so the callback can tell whether this view
					// still shows the same image.
					mNoteBookInfo = noteBookInfo;
					imageDownloader.dnImg(noteBookInfo.image, Utils.getRealPixel2(897), new DnImg.OnDnImgListener() {
						
						@Override
						public void onProgress(String url, int progress, int size) {
							
						}
						
						@Override
						public void onFinish(String url, String filePath, Bitmap bitmap) {
							// Only the image of the book the view currently shows is applied; a null
							// url from the downloader is accepted as well.
							if(mNoteBookInfo != null && noteBookInfo.image.equals(mNoteBookInfo.image) && (url == null || noteBookInfo.image.equals(url))){
								if(bitmap != null){
									bookImage.setImageBitmap(bitmap);
								}
							}
						}
					});
				}
				// Also set when no download starts, so the next bind compares against this book.
				mNoteBookInfo = noteBookInfo;
			}
		}
	}
}
