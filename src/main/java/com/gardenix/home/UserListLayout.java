/*
 * Shows a pull-to-refresh list of home-page users grouped into titled sections, loads it page by
 * page, and lets the viewer follow users or open their pages. loadUsers sends the current offset
 * to the server, and userListListener receives the reply. Each reply is a list of groups: every
 * group's users are appended to the flat users list, and the index where that group starts is
 * stored in classifyByPosition, so the adapter draws a section header on that row. Avatars come
 * from the shared memoryCache, or from imageDownloader either when a row is bound while the list
 * is still or when IconLoader runs after scrolling stops. Follow state changes through
 * followListener and the FOLLOW_ACTION and UNFOLLOW_ACTION events. initData triggers the first
 * load, and onClose must come last.
 */
package com.gardenix.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.framework.Event;
import com.gardenix.framework.Event.OnEventListener;
import com.gardenix.framework.EventId;
import com.gardenix.msgs.MemoryCache;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller.RequestState;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.HomeUserListData;
import com.gardenix.request.bean.HomeUserListData.HomeClassify;
import com.gardenix.request.bean.User;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.utils.dn.DnImg.OnDnImgListener;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A self-contained view that builds its own refresh container, list and status tips in code, and
 * registers its response and event listeners for the whole of its life.
 */
public class UserListLayout extends RelativeLayout{
	private ListView listView;
	private PullToRefreshLayout refreshLayout;
	
	private UserAdapter adapter;
	private StatusTips statusTips;
	private ProgressDialog progressDialog;
	
	/**
	 * Flat list of every loaded user across all groups; an adapter position is an index into this
	 * list.
	 */
	private List<User> users = new ArrayList<User>();
	/**
	 * Maps the index of a group's first user in users to that group, e.g. groups of 3 and 4 users
	 * give keys 0 and 3; only those rows show a header bar.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, HomeClassify> classifyByPosition = new HashMap<Integer, HomeClassify>();
	
	/**
	 * Set by initData so the first load happens once; onStart reloads only after this is true.
	 */
	private boolean dataInitialized;
	/**
	 * Offset sent with each request; refresh resets it to 0, and each non-empty reply adds its
	 * number of groups, not its number of users.
	 */
	private int offset = 0;
	private int pageSize = 20;
	/**
	 * Bound to the main looper so avatar updates from download callbacks are applied on the UI
	 * thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Placeholder avatar shown until a real one is cached; recycled and nulled in onClose.
	 */
	private Bitmap defaultHead;
	
	/**
	 * Created lazily on the first idle scroll state, so cancel calls before then are skipped by
	 * null checks.
	 */
	private IconLoader iconLoader;
	/**
	 * True while the list is touch-scrolled or flung; bind does not start avatar downloads while
	 * it is set.
	 */
	private boolean isScrolling;
	/**
	 * Original bottom padding of the refresh container, so the scroll listener can restore it
	 * after adding extra space.
	 */
	private int basePaddingBottom = 0;
	private MemoryCache memoryCache;
	private DnImg imageDownloader;
	
	/**
	 * The placeholder is decoded before initViews; the cache and downloader belong to the caller
	 * and are shared with other code. No data is requested here, so initData must be called.
	 */
	public UserListLayout(Context context, MemoryCache memoryCache, DnImg imageDownloader) {
		super(context);
		
		defaultHead = BitmapFactory.decodeResource(getResources(), R.drawable.head_icon);
		this.memoryCache = memoryCache;
		this.imageDownloader = imageDownloader;
		
		initViews(context);
	}
	
	/**
	 * Both refresh and load-more go through this method; they differ only in offset, and the reply
	 * always arrives at userListListener.
	 */
	private void loadUsers(){
		RequestUtils.getHomePageUser(offset, pageSize, userListListener);
	}
	
	private void initViews(Context context){
		adapter = new UserAdapter();
		
		refreshLayout = new PullToRefreshLayout(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(refreshLayout, params);
		// Read right after the container is attached and before any scroll callback changes the
		// padding.
		basePaddingBottom = refreshLayout.getPaddingBottom();
		
		listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		GradientDrawable drawable = new GradientDrawable();
		listView.setSelector(drawable); // 透明的点击选择器
		// The selector is the same drawable object, so setting its color after setSelector still
		// makes the pressed highlight transparent.
		drawable.setColor(Color.TRANSPARENT);
		
		listView.setScrollBarColor(0xaafebf27);
		listView.setVerticalScrollBarEnabled(false);
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		refreshLayout.addView(listView, listParams);
		refreshLayout.setRefreshMode(1);
		
		RelativeLayout.LayoutParams statusTipsParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		statusTipsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(context);
		statusTips.setVisibility(View.GONE);
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			
			@Override
			public void onRetry() {
				// Retrying resets offset to 0 and reloads from the first page.
				refresh();
			}
		});
		statusTips.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
			
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Hides the list when the callback's visibility argument equals View.VISIBLE, and
				// shows it for any other value.
				listView.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		addView(statusTips, statusTipsParams);
		// Idle starts avatar loading for the visible rows; touch-scroll and fling cancel any
		// loading that is running.
		listView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				switch (arg1) {
				case OnScrollListener.SCROLL_STATE_IDLE:{//滑动停止
					isScrolling = false;
					if(iconLoader == null){
						iconLoader = new IconLoader();
					}
					iconLoader.loadVisibleIcons();
				}
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:{
					isScrolling = true;
					if(iconLoader != null){
						iconLoader.cancel();
					}
				}
					break;
				case OnScrollListener.SCROLL_STATE_FLING: {//滑动快速
					isScrolling = true;
					if(iconLoader != null){
						iconLoader.cancel();
					}
				}
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				// The last row is on screen when first visible + visible count equals total, e.g.
				// 10 + 8 == 18; extra bottom padding is then added below the list.
				if(arg1 + arg2 == arg3){
					refreshLayout.setPadding(0, 0, 0, Utils.getRealPixel2(99) + basePaddingBottom);
				}else{
					refreshLayout.setPadding(0, 0, 0, basePaddingBottom);
				}
			}
		});
		adapter.notifyDataSetChanged();
		refreshLayout.setOnRefreshListener(refreshListener);
		// Must be balanced by Event.removeListener in onClose, or this layout keeps receiving
		// follow events.
		Event.addListener(followEventListener);
	}
	
	/**
	 * Setting offset to 0 makes the reply clear the old rows; until it arrives the current rows
	 * stay visible.
	 */
	private void refresh(){
		offset = 0;
		loadUsers();
	}
	
	/**
	 * Repeated calls do nothing; the flag is set even if the request fails, and onStart covers the
	 * empty-list retry.
	 */
	public void initData(){
		if(!dataInitialized){
			loadUsers();
		}
		dataInitialized = true;
	}
	
	/**
	 * Clears the rows at once, so with users empty the request-state callback shows the loading
	 * tip, then reloads from offset 0.
	 */
	public void notifyData(){
		users.clear();
		adapter.notifyDataSetChanged();
		refresh();
	}
	
	/**
	 * Unregisters both response listeners and the event listener so late replies do not touch
	 * these views. It also recycles the placeholder, so rows must not be bound again after this
	 * call.
	 */
	public void onClose(){
		RequestUtils.removeOnResponseListener(followListener);
		RequestUtils.removeOnResponseListener(userListListener);
		Event.removeListener(followEventListener);
		if(defaultHead != null){
			defaultHead.recycle();
			defaultHead = null;
		}
	}
	
	public void onStart(){
		// Reloads only when initData has run but the list is still empty, for example after the
		// first request failed.
		if(users != null && users.size() == 0 && dataInitialized){
			loadUsers();
		}
	}
	
	/**
	 * Rows read users and classifyByPosition directly; getItem returns null and every id is 0, so
	 * nothing should rely on those.
	 */
	private class UserAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return users.size();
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
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			View view = arg1;
			// A recycled row keeps its old views and is fully rebound below; a new row is built
			// only when none is offered.
			if(arg1 == null){
				view = new UserItemView(getContext());
			}
			if(view instanceof UserItemView){
				UserItemView itemView = (UserItemView)view;
				// Position 3 with a group starting at index 3 gets the header bar and that group's
				// title; other positions hide the bar.
				itemView.bind(users.get(arg0), classifyByPosition.containsKey(arg0), classifyByPosition.get(arg0));
			}
			return view;
		}
	}
	
	/**
	 * One list row: an optional section header bar above a fixed-height content area. The row, the
	 * bar, the more area and the follow button all share this single click handler.
	 */
	private class UserItemView extends RelativeLayout implements OnClickListener{
		private RoundedImageView avatarView;
		private TextView nicknameView;
		private TextView introView;
		private TextView followCountView;
		private TextView fansCountView;
		private RelativeLayout followButtonContainer;
		private IconButton followButton;
		
		private RelativeLayout classifyBar;
		private TextView classifyTitle;
		private RelativeLayout moreArea;
		
		private User user;
		private HomeClassify classify;
		
		private GradientDrawable normalBackground;
		private GradientDrawable pressedBackground;
		private GradientDrawable followedBackground;
		
		public UserItemView(Context context) {
			super(context);
			
			initViews(context);
		}
		
		private void initViews(Context context){
			// A click on the row outside the header and the follow area falls through to the
			// user-page branch of onClick.
			this.setOnClickListener(this);
			{// 顶部
				RelativeLayout.LayoutParams params = null;
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(86));
				params.topMargin = Utils.getRealPixel2(20);
				classifyBar = new RelativeLayout(context);
				// The content container is placed BELOW this id; when the bar is GONE,
				// RelativeLayout moves the container to the top.
				classifyBar.setId(Utils.generateViewId());
				classifyBar.setBackgroundColor(0xffffffff);
				classifyBar.setVisibility(View.GONE);
				classifyBar.setOnClickListener(this);
				addView(classifyBar, params);
				
				{// 左边竖条
					RelativeLayout.LayoutParams barParams = null;
					barParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(4), Utils.getRealPixel2(28));
					barParams.addRule(RelativeLayout.CENTER_VERTICAL);
					barParams.leftMargin = Utils.getRealPixel2(30);
					View bar = new View(context);
					bar.setId(Utils.generateViewId());
					bar.setBackgroundColor(0xfffebf27);
					classifyBar.addView(bar, barParams);
					
					RelativeLayout.LayoutParams titleParams = null;
					titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
					titleParams.addRule(RelativeLayout.RIGHT_OF, bar.getId());
					titleParams.leftMargin = Utils.getRealPixel2(11);
					
					classifyTitle = new TextView(context);
					classifyTitle.setSingleLine();
					classifyTitle.setTextColor(0xff333333);
					classifyTitle.setEllipsize(TruncateAt.END);
					classifyTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					classifyBar.addView(classifyTitle, titleParams);
					
				}
				
				{// 更多区域
					// A fixed-width area on the right side of the header that holds the gray arrow
					// and the "more" text; tapping it is handled the same way as tapping the bar.
					params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(200), RelativeLayout.LayoutParams.MATCH_PARENT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					moreArea = new RelativeLayout(context);
					moreArea.setOnClickListener(this);
					classifyBar.addView(moreArea, params);
					
					RelativeLayout.LayoutParams arrowParams = null;
					arrowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
					arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					
					arrowParams.leftMargin = Utils.getRealPixel2(10);
					arrowParams.rightMargin = Utils.getRealPixel2(30);
					
					ImageView arrow = new ImageView(context);
					arrow.setImageResource(R.drawable.framework_arrow_right_gray);
					arrow.setId(Utils.generateViewId());
					moreArea.addView(arrow, arrowParams);
					
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.addRule(RelativeLayout.LEFT_OF, arrow.getId());
					
					TextView textView = new TextView(context);
					textView.setTextColor(0xff999999);
					textView.setEllipsize(TruncateAt.END);
					textView.setText("更多");
					textView.setGravity(Gravity.RIGHT);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					moreArea.addView(textView, params);
				}
				
				{// 底部线
					// One-pixel divider along the bottom edge of the header bar.
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					View line = new View(context);
					line.setBackgroundColor(0xffdddddd);
					classifyBar.addView(line, params);
				}
			}
			
			{// 内容区域
				RelativeLayout.LayoutParams params = null;
				RelativeLayout container = new RelativeLayout(context);
				// Fixed-height white content area that holds the avatar, the text block and the
				// follow button.
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(170));
				params.addRule(RelativeLayout.BELOW, classifyBar.getId());
				container.setBackgroundColor(0xffffffff);
				addView(container, params);
				{// 左边头像部分
					params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(100));
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.leftMargin = Utils.getRealPixel2(24);
					avatarView = new RoundedImageView(context);
					avatarView.setScaleType(ScaleType.CENTER_CROP);
					avatarView.setId(Utils.generateViewId());
					avatarView.setScaleType(ScaleType.CENTER_CROP);
					avatarView.setImageBitmap(defaultHead);
					avatarView.setOval(true);
					
					container.addView(avatarView, params);
				}
				
				// Kept as fields so bind can swap between the unfollowed selector (normal/pressed)
				// and the gray followed background each time a row is reused.
				normalBackground = new GradientDrawable();
				normalBackground.setColor(0xfffebb27);
				normalBackground.setCornerRadius(Utils.getRealPixel2(22));
				pressedBackground = new GradientDrawable();
				pressedBackground.setColor(getResources().getColor(R.color.item_cilck2));
				pressedBackground.setCornerRadius(Utils.getRealPixel2(22));
				
				{// 右边关注按钮部分
					params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(104), Utils.getRealPixel2(100));
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.rightMargin = Utils.getRealPixel2(24);
					followButtonContainer = new RelativeLayout(context);
					followButtonContainer.setId(Utils.generateViewId());
					followButtonContainer.setOnClickListener(this);
					// The container is larger than the button and has its own click listener, so
					// taps near the button also count as follow taps.
					container.addView(followButtonContainer, params);
					
					followedBackground = new GradientDrawable();
					followedBackground.setColor(0xffeeeeee);
					followedBackground.setCornerRadius(Utils.getRealPixel2(22));
					
					params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(114), Utils.getRealPixel2(44));
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					followButton = new IconButton(context);
					followButton.setOrientation(LinearLayout.HORIZONTAL);
					followButton.setOnClickListener(this);
					followButton.setText("关注");
					followButton.setTextMarginLeft(Utils.getRealPixel2(3));
					followButton.setGravity(Gravity.CENTER);
					// The unfollowed look set here is only a default; bind sets text, color,
					// background and icon again on every call.
					followButton.setBackgroundDrawable(Utils.newSelector(normalBackground, pressedBackground));
					followButton.setTextColor(0xffffffff);
					followButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					followButton.setButtonImage(R.drawable.home_page_fans_icon, R.drawable.home_page_fans_icon);
					followButtonContainer.addView(followButton, params);
				}
				
				{// 中间 上
					// info
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
					// The text block sits between the avatar and the follow container, so long
					// nicknames are cut off with an ellipsis.
					params.addRule(RelativeLayout.LEFT_OF, followButtonContainer.getId());
					params.leftMargin = Utils.getRealPixel2(21);
					params.rightMargin = Utils.getRealPixel2(40);
					RelativeLayout infoLayout = new RelativeLayout(context);
					container.addView(infoLayout, params);
					
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					nicknameView = new TextView(context);
					nicknameView.setSingleLine();
					nicknameView.setId(Utils.generateViewId());
					nicknameView.setTextColor(0xff333333);
					nicknameView.setEllipsize(TruncateAt.END);
					nicknameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					infoLayout.addView(nicknameView, params);
					
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.BELOW, nicknameView.getId());
					params.topMargin = Utils.getRealPixel2(6);
					introView = new TextView(context);
					introView.setSingleLine();
					introView.setId(Utils.generateViewId());
					introView.setTextColor(0xff333333);
					introView.setEllipsize(TruncateAt.END);
					introView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					infoLayout.addView(introView, params);
					
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.BELOW, introView.getId());
					params.topMargin = Utils.getRealPixel2(6);
					
					LinearLayout countLayout = new LinearLayout(context);
					infoLayout.addView(countLayout, params);
					
					LinearLayout.LayoutParams followCountParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					followCountView = new TextView(context);
					followCountView.setSingleLine();
					followCountView.setTextColor(0xff999999);
					followCountView.setEllipsize(TruncateAt.END);
					followCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					countLayout.addView(followCountView, followCountParams);
					
					
					// A thin vertical separator between the follow count and the fans count.
					LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(2, Utils.getRealPixel2(20));
					lineParams.leftMargin = Utils.getRealPixel2(5);
					lineParams.topMargin = Utils.getRealPixel2(8);
					View line = new View(context);
					line.setBackgroundColor(0xff999999);
					countLayout.addView(line, lineParams);
					
					LinearLayout.LayoutParams fansCountParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					fansCountParams.leftMargin = Utils.getRealPixel2(5);
					fansCountView = new TextView(context);
					fansCountView.setSingleLine();
					fansCountView.setTextColor(0xff999999);
					fansCountView.setEllipsize(TruncateAt.END);
					fansCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					countLayout.addView(fansCountView, fansCountParams);
				}
				
				
				{// line
					// One-pixel divider along the bottom edge of each content area.
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					
					View line = new View(context);
					line.setBackgroundColor(0xffdddddd);
					container.addView(line, params);
				}
			}
			
		}
		
		/**
		 * Caches the bitmap under its URL. It is drawn only if the row still shows a user with
		 * that icon, because rows are reused: a row rebound to another user during the download
		 * keeps that user's avatar.
		 */
		private void loadAvatar(final String url, final int outWidth){
			imageDownloader.dnImg(url, outWidth, new OnDnImgListener() {
				
				@Override
				public void onProgress(String url, int already, int total) {
					
				}
				
				@Override
				public void onFinish(String url, String dst, Bitmap dstBmp) {
					// The callback reads this.user at finish time, not the user the download was
					// started for.
					if(dstBmp != null && url != null){
						memoryCache.put(url, dstBmp);
						String userIcon = user.user_icon;
						if(userIcon != null && userIcon.equals(url)){
							avatarView.setImageBitmap(dstBmp);
						}
					}
				}
			});
		}
		
		/**
		 * Null until the row is first bound.
		 */
		public User getUser(){
			return user;
		}
		
		/**
		 * IconLoader sends each finished bitmap to every visible row, and only the row whose
		 * current user has the matching icon URL shows it.
		 */
		public void setAvatar(Bitmap bitmap, String url){
			if(user != null){
				String user_icon = user.user_icon;
				if(user_icon != null && user_icon.equals(url)){
					avatarView.setImageBitmap(bitmap);
				}
			}
		}
		
		/**
		 * Every view is set again because rows are reused. The header title changes only when a
		 * group is given, while the bar's visibility follows hasUserClassify alone.
		 */
		public void bind(User user, boolean hasUserClassify, HomeClassify homeClassify){
			classify = homeClassify;
			
			this.user = user;
			
			nicknameView.setText(user.nickname);
			introView.setText(user.introduce);
			followCountView.setText(user.follow);
			fansCountView.setText(user.fans);
			if(homeClassify != null){
				classifyTitle.setText(homeClassify.title);
			}
			classifyBar.setVisibility(hasUserClassify?View.VISIBLE:View.GONE);
			
			// An empty introduction hides its line so the counts sit right below the nickname.
			introView.setVisibility(TextUtils.isEmpty(user.introduce) ? View.GONE : View.VISIBLE);
			// Hides the follow button on the logged-in user's own row.
			followButton.setVisibility((Configure.isLogin() && Configure.getLoginUid().equals(user.user_id)) ? View.GONE : View.VISIBLE);
			// Both branches set text, color, background and icon, so a reused row never keeps the
			// previous user's button state.
			if(user.isFollow()){
				followButton.setText("已关注");
				followButton.setTextColor(0xff999999);
				followButton.setBackgroundDrawable(Utils.newSelector(followedBackground, followedBackground));
				followButton.setButtonImage(null, null);
			}else{
				followButton.setText("关注");
				followButton.setBackgroundDrawable(Utils.newSelector(normalBackground, pressedBackground));
				followButton.setTextColor(0xffffffff);
				followButton.setButtonImage(R.drawable.home_page_fans_icon, R.drawable.home_page_fans_icon);
			}
			
			// On a cache miss the placeholder is shown, and a download starts only while the list
			// is not scrolling; otherwise IconLoader fetches it once scrolling stops.
			Bitmap cached = memoryCache.get(user.user_icon);
			if (cached != null) {
				avatarView.setImageBitmap(cached);
			} else {
				avatarView.setImageBitmap(defaultHead);
				if (!isScrolling && !isScrolling) {
					loadAvatar(user.user_icon, Utils.getRealPixel2(100));
				}
			}
		}

		/**
		 * Decides what to do by comparing the clicked view with the row's fields; any other view,
		 * including the row itself, opens the user page.
		 */
		@Override
		public void onClick(View arg0) {
			if(arg0 == followButton || arg0 == followButtonContainer){
				if(Configure.isLogin()) {
					// This path only follows, never unfollows. pendingFollowUser records which
					// user the shared followListener applies its reply to.
					if(!user.isFollow()){
						pendingFollowUser = user;
						RequestUtils.followOperate(user.user_id, true, followListener);
					}
				}else{
					// Without a login, the login page opens instead of sending a request.
					Main.getInstance().openLoginPage();
				}
			}else if(arg0 == moreArea || arg0 == classifyBar){
				UserClassifyListPage page = new UserClassifyListPage(getContext());
				// The page gets its group id and title only when this row has a group; it is shown
				// either way.
				if(classify != null){
					page.initData(classify.type_id, classify.title);
				}
				Main.getInstance().popupPage(page, true);
			}else{// 打开 载入用户信息
				UserCenterPage page = new UserCenterPage(getContext());
				if(page != null){
					try {
						// Any exception from setting the user or showing the page is caught and
						// printed, so a failing tap leaves the list as it is.
						page.setUserInfo(user.user_id);
						Main.getInstance().popupPage(page, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	/**
	 * Loads avatars for the rows on screen after scrolling stops. cancelled is volatile because it
	 * is read in download callbacks and in posted runnables as well as on the UI thread;
	 * cancelling stops the loops and updates, not downloads already started.
	 */
	private class IconLoader {

		private volatile boolean cancelled = false;

		/**
		 * 下载图标,结束时分发
		 * 
		 * @param url
		 * @param size
		 */
		private void downloadIcon(final String url, int size) {
			// Only a non-null bitmap with a non-null URL is passed on; a failed download leaves
			// the placeholder in place.
			imageDownloader.dnImg(url, size, new OnDnImgListener() {

				@Override
				public void onProgress(String url, int already, int total) {
				}

				@Override
				public void onFinish(String url, String dst, Bitmap dstBmp) {
					if (dstBmp != null && url != null) {
						dispatchIcon(url, dstBmp);
					}
				}
			});
		}

		/**
		 * 分发图标
		 * 
		 * @param url
		 * @param bitmap
		 */
		private void dispatchIcon(final String url, final Bitmap bitmap) {
			// The cache is filled even when loading is cancelled, so a later bind or idle pass
			// finds the bitmap without downloading again.
			memoryCache.put(url, bitmap);
			if(listView.getChildCount() > 0){
				if (!cancelled) {
					// Runs on the main thread and offers the bitmap to every visible row;
					// setAvatar picks the rows with a matching URL.
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							for (int i = 0; i < listView.getChildCount() && !cancelled; i++) {
								View view = listView.getChildAt(i);
								if (view instanceof UserItemView && !cancelled) {// 可能已经滚动停止
									((UserItemView) view).setAvatar(bitmap, url);
								}
							}
						}
					});
				}
			}
		}

		/**
		 * 加载可见条目的头像
		 */
		public void loadVisibleIcons() {
			// Clears any earlier cancel, then walks child indexes 0 to last − first; child i shows
			// adapter position first + i.
			cancelled = false;
			int firstVisible = listView.getFirstVisiblePosition();
			int lastVisible = listView.getLastVisiblePosition();

			for (int i = 0; i <= (lastVisible - firstVisible) && !cancelled; i++) {
				// Skips child index i when users has no more than i entries.
				if(users != null && users.size() > i){
					View view = listView.getChildAt(i);
					if (view instanceof UserItemView && !cancelled) {// 可能已经滚动停止
						UserItemView userItemView = (UserItemView) view;

						User user = userItemView.getUser();
							if (user.user_icon != null) {
								Bitmap cached = memoryCache.get(user.user_icon);
								if (cached == null) {// 没有缓存,启动下载
									// Visible-row downloads ask for the getRealPixel2(80) size;
									// the result goes through dispatchIcon, not straight into this
									// row.
									downloadIcon(user.user_icon, Utils.getRealPixel2(80));
								}else if(!cancelled){
									userItemView.setAvatar(cached, user.user_icon);
								}
							}
					}
				}
			}
		}

		/**
		 * Called when a touch-scroll or fling starts; the next idle state clears the flag again in
		 * loadVisibleIcons.
		 */
		public void cancel() {
			cancelled = true;
		}
	}
	
	/**
	 * Pull-down resets to the first page; load-more requests from the current offset; finishing a
	 * slide refreshes the rows.
	 */
	private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
		
		@Override
		public void onSlidingFinish() {
			adapter.notifyDataSetChanged();
			PLog.out("notifyDataSetChanged()");
		}
		
		@Override
		public void onRefresh() {
			refresh();
		}

		@Override
		public void onLoadMore() {
			loadUsers();				
		}
	};
	
	/**
	 * The user whose follow request is in flight; set in onClick before the request is sent.
	 */
	private User pendingFollowUser;
	/**
	 * Raw listener: onResponse and onCacheCallback cast to Common before using it; cached follow
	 * replies are ignored.
	 */
	private OnResponseListener<Common> followListener = new OnResponseListener(){
		public void onCacheResponse(Common data) {
			
		}
		
		@Override
		public void onRequestStateChange(RequestState state) {
			// The dialog is created once and shown on every request-state change; onFollowResponse
			// dismisses it.
			if(progressDialog == null){
				progressDialog = new ProgressDialog(getContext());
			}
			progressDialog.setMessage("请稍后");
			progressDialog.show();
		}
		
		public void onFollowResponse(Common data,String to, int seq) {
			// Nothing changes unless the reply has a non-empty message. On success is_follow flips
			// between "1" and "0", the rows redraw, and FOLLOW_ACTION carries the user id to every
			// listener, this layout's own included.
			if(data != null&& !TextUtils.isEmpty(data.message)) {
				Toast.makeText(getContext(), data.message, 0).show();
				if(DataResult.isSuccess(data.result)) {
					if(pendingFollowUser != null){
						pendingFollowUser.is_follow = pendingFollowUser.isFollow() ? "0" : "1";
					}
					adapter.notifyDataSetChanged();
					Event.sendEvent(EventId.FOLLOW_ACTION, pendingFollowUser.user_id);
				}
			}
			
			// Dismissed whatever the reply, including a null one.
			progressDialog.dismiss();
		}
		
		@Override
		public void onResponse(Object data, String to, int seq) {
			onFollowResponse((Common) data, to, seq);
		}
		
		@Override
		public void onCacheCallback(Object data) {
			onCacheResponse((Common) data);
		}
	};
	
	/**
	 * Handles home-list replies. Network replies refresh or extend the list; cached replies fill
	 * it only while it is empty.
	 */
	private OnResponseListener<HomeUserListData> userListListener = new OnResponseListener() {
		
		@Override
		public void onRequestStateChange(RequestState state) {
			// The loading tip appears only when there are no rows, so a refresh over existing rows
			// keeps them on screen.
			if(state != RequestState.FINISH && users.size() == 0){
				statusTips.showLoading();
			}
		}
		
		public void onUserListResponse(HomeUserListData data, String to, int seq) {
			// Ends the pull or load-more animation first, whatever the outcome.
			refreshLayout.onRefreshFinish();
			
			if(data != null){
				statusTips.hide();
				// An empty page means the end of paging when rows exist, and "no content" when
				// none do.
				if(data.list == null || data.list.size() == 0){
					if(users.size() > 0){
						Toast.makeText(getContext(), "已全部加载", 0).show();
					}else{
						statusTips.showNoContent("暂无内容");
					}
				}else{
					// A first-page reply replaces everything, including rows that came from cache.
					if(offset == 0){
						users.clear();
						classifyByPosition.clear();
					}
					
					if(data.list.size() > 0){
						// Groups of 3 and 4 users appended to an empty list give headers at 0 and
						// 3, and users grows to 7.
						for (int i = 0; i < data.list.size(); i++) {
							classifyByPosition.put(users.size(), data.list.get(i));
							users.addAll(data.list.get(i).list);
						}
						
						adapter.notifyDataSetChanged();
					}
					
					// Example: a reply with 2 groups moves offset from 0 to 2, whatever the number
					// of users.
					offset += data.list.size();
				}
			}else{
				// A failed request shows the full-screen error tip when the list is empty, and a
				// toast when rows already exist.
				if(users.size() == 0){
					statusTips.showAccessFail();
				}else if(data == null){
					Toast.makeText(getContext(), "加载失败", 0).show();
				}
			}
			
		}
		
		@Override
		public void onResponse(Object data, String to, int seq) {
			onUserListResponse((HomeUserListData) data, to, seq);
		}
		
		// Cached groups are flattened the same way as network replies, but only into an empty list
		// and without moving offset, so the next first-page reply replaces them.
		public void onCacheResponse(HomeUserListData data) {
			if(data != null && data.list != null){
				statusTips.hide();
				if(users.size() == 0){
					
					if(data.list.size() > 0){
						for (int i = 0; i < data.list.size(); i++) {
							classifyByPosition.put(users.size(), data.list.get(i));
							users.addAll(data.list.get(i).list);
						}
					}
					
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		public void onCacheCallback(Object data) {
			onCacheResponse((HomeUserListData) data);
		}
	};
	
	/**
	 * Keeps follow state in step with follow actions from anywhere in the app: FOLLOW_ACTION sets
	 * is_follow to "1" and UNFOLLOW_ACTION sets "0" for users whose id equals params[0], which
	 * must be a String.
	 */
	private OnEventListener followEventListener = new OnEventListener() {
		
		@Override
		public void onEvent(EventId eventId, Object[] params) {
			if (EventId.FOLLOW_ACTION == eventId && users != null && params != null && params.length > 0 && params[0] instanceof String) {
			}
			if (users != null && params != null && params.length > 0 && params[0] instanceof String) {
				if (EventId.FOLLOW_ACTION == eventId) {
					String follwedUserId = (String) params[0];
					// Every matching entry is updated, so a user listed in several groups changes
					// in all of them.
					for (User user : users) {
						if (!TextUtils.isEmpty(user.user_id) && user.user_id.equals(follwedUserId)) {
							user.is_follow = "1";
						}
					}
					adapter.notifyDataSetChanged();
				} else if (EventId.UNFOLLOW_ACTION == eventId) {
					String follwedUserId = (String) params[0];
					for (User user : users) {
						if (!TextUtils.isEmpty(user.user_id) && user.user_id.equals(follwedUserId)) {
							user.is_follow = "0";
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

}
