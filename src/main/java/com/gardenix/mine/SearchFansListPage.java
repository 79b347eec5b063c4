/*
 * Builds a fan-search screen: a top bar with a back button, a rounded search field with a clear
 * button and a search button, and below it a pull-to-refresh list of matching users fetched page
 * by page through RequestUtils.searchFans. search() restarts from offset 0 and loadMore()
 * continues from the current offset. Both report to one shared responseListener, which appends
 * results to users, advances offset and turns bottom loading on or off. The adapter reads users
 * directly, and StatusTips covers the loading, empty and failed states while the list is empty.
 * Tapping a row hides the keyboard and hands that user to the OnCommitListener set through
 * setCommitListener.
 */
package com.gardenix.mine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.StatusTips.OnRetryListener;
import com.gardenix.ctrls.StatusTips.OnVisibleChangeListener;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller.RequestState;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.FollowListData;
import com.gardenix.request.bean.FollowListData.FollowUserInfo;
import com.gardenix.utils.ListViewImgLoader;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg.OnDnImgListener;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public class SearchFansListPage extends BasePage {
	private ImageView backButton;
	private TextView searchButton;
	private EditText searchInput;
	private PullToRefreshLayout refreshLayout;
	private ListView listView;
	private StatusTips statusTips;
	private FansAdapter adapter;
	private ImageView clearButton;

	/**
	 * Receives the tapped user; it stays null until setCommitListener is called, and rows ignore
	 * taps while it is null.
	 */
	private OnCommitListener commitListener;

	/**
	 * Shared by every row; it is paused, resumed and closed along with the page lifecycle.
	 */
	private ListViewImgLoader imageLoader = new ListViewImgLoader();
	/**
	 * Rows shown by FansAdapter, in arrival order; emptied by every new search and again when the
	 * first page of a result arrives.
	 */
	private List<FollowUserInfo> users = new ArrayList<FollowUserInfo>();

	/**
	 * Number of users already received for the current query, sent as the start of the next page;
	 * search() resets it to 0.
	 */
	private int offset = 0;
	/**
	 * Page size requested; a page shorter than this is taken as the last one.
	 */
	private int pageSize = 30;

	public interface OnCommitListener {
		void onCommit(FollowUserInfo user);
	}

	public SearchFansListPage(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		imageLoader.setVisibleItemCount(10);
		// The memory cache gets a tenth of the heap limit, e.g. a 256 MB max memory gives about
		// 25.6 MB.
		imageLoader.setMemoryCacheSize((int) (Runtime.getRuntime().maxMemory() / 10));

		setBackgroundColor(0xfff7f7f9);

		RelativeLayout.LayoutParams params;

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar titleBar = new TopBar(getContext());
		titleBar.setId(Utils.generateViewId());
		addView(titleBar, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageView(getContext());
		backButton.setOnClickListener(clickListener);
		backButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
		backButton.setId(Utils.generateViewId());
		titleBar.addView(backButton, params);

		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		searchButton = new TextView(getContext());
		searchButton.setText("搜索");
		searchButton.setGravity(Gravity.CENTER_HORIZONTAL);
		searchButton.setOnClickListener(clickListener);
		searchButton.setId(Utils.generateViewId());
		searchButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		searchButton.setTextColor(Utils.createColorStateList(0xff555555, 0xffaaaaaa));
		titleBar.addView(searchButton, params);

		GradientDrawable searchInputBgDrawable = new GradientDrawable();
		searchInputBgDrawable.setColor(0xffeeeeee);
		searchInputBgDrawable.setCornerRadius(Utils.getRealPixel2(10));

		RelativeLayout searchInputBg = new RelativeLayout(getContext());
		searchInputBg.setBackgroundDrawable(searchInputBgDrawable);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(64));
		// The field stretches between the back button and the search button, which is why both get
		// generated ids before this point.
		params.addRule(RelativeLayout.LEFT_OF, searchButton.getId());
		params.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.rightMargin = Utils.getRealPixel2(10);
		titleBar.addView(searchInputBg, params);

		ImageView searchIcon = new ImageView(getContext());
		searchIcon.setBackgroundResource(R.drawable.search_icon);
		searchIcon.setId(Utils.generateViewId());
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(26), Utils.getRealPixel2(26));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = Utils.getRealPixel2(16);
		searchInputBg.addView(searchIcon, params);

		clearButton = new ImageView(getContext());
		clearButton.setId(Utils.generateViewId());
		clearButton.setBackgroundResource(R.drawable.editpage_delete_pic_btn_hover);
		clearButton.setOnClickListener(clickListener);
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(26), Utils.getRealPixel2(26));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = Utils.getRealPixel2(20);
		params.rightMargin = Utils.getRealPixel2(20);
		searchInputBg.addView(clearButton, params);

		searchInput = new EditText(getContext());
		searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		searchInput.setTextColor(0xff333333);
		searchInput.setBackgroundDrawable(null);
		searchInput.setSingleLine();
		searchInput.setFocusable(true);
		// Focus is requested here so that the keyboard toggled at the end of initViews types into
		// this field.
		searchInput.requestFocus();
		searchInput.setPadding(0, 0, 0, 0);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, clearButton.getId());
		params.addRule(RelativeLayout.RIGHT_OF, searchIcon.getId());
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = Utils.getRealPixel2(16);
		// Negative top and bottom margins let the single-line field extend vertically past its
		// rounded container.
		params.topMargin = Utils.getRealPixel2(-10);
		params.bottomMargin = Utils.getRealPixel2(-10);
		searchInputBg.addView(searchInput, params);

		refreshLayout = new PullToRefreshLayout(getContext());
		refreshLayout.setOnRefreshListener(refreshListener);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, titleBar.getId());
		addView(refreshLayout, params);

		adapter = new FansAdapter();
		listView = new ListView(getContext());
		listView.setAdapter(adapter);
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		listView.setScrollBarColor(0);
		GradientDrawable listSelector = new GradientDrawable();
		listView.setSelector(listSelector);
		listSelector.setColor(0x0);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		refreshLayout.addView(listView, params);
		refreshLayout.setRefreshMode(2);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(getContext());
		statusTips.setVisibility(GONE);
		// Retry re-runs the whole query from offset 0 with whatever text is in the field.
		statusTips.setOnRetryListener(new OnRetryListener() {

			@Override
			public void onRetry() {
				search();
			}
		});
		statusTips.setOnVisibleChangeListener(new OnVisibleChangeListener() {

			@Override
			public void onVisibleChanged(boolean visible) {
				// While a tip is showing and no users are loaded, the refresh layout is hidden so
				// the tip stands alone; once rows exist, the list stays visible under the tip.
				if(users == null || users.size() == 0) refreshLayout.setVisibility(visible ? GONE : VISIBLE);
			}
		});
		addView(statusTips, params);

		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search key runs the same query as the search button; the key is consumed
		// even when the field is empty, and in that case nothing is sent.
		searchInput.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (searchInput.getText().length() > 0) {
						search();
						hideKeyboard(searchInput);
					}
					return true;
				}
				return false;
			}
		});

		// toggleSoftInput flips the keyboard state 310 ms after construction; with the keyboard
		// closed, this opens it for the focused search field.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager inputMgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 300 + 10);
	}

	/**
	 * Hides the keyboard only when the input method manager reports an active view.
	 */
	private void hideKeyboard(View view) {
		InputMethodManager inputMgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean active = inputMgr.isActive();
		if (active) {
			inputMgr.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
	}

	/**
	 * Requests the next page at the current offset with the current field text; users is kept, so
	 * the response appends to it.
	 */
	private void loadMore() {
		String search = searchInput.getText().toString();
		RequestUtils.searchFans(offset, pageSize, search,  responseListener);
	}

	/**
	 * Starts a fresh query: offset returns to 0 and users is emptied before sending, so the
	 * loading tip can show and the first response replaces rows instead of appending.
	 */
	private void search(){
		offset = 0;
		users.clear();
		String search = searchInput.getText().toString();
		RequestUtils.searchFans(offset, pageSize, search,  responseListener);
	}

	/**
	 * Maps pull gestures to requests: pulling down re-runs search() and pulling up calls
	 * loadMore(). notifyDataSetChanged is only called from onSlidingFinish, so new rows appear
	 * when the layout reports that its sliding has finished.
	 */
	private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {

		@Override
		public void onSlidingFinish() {
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onRefresh() {
			search();
		}
		
		@Override
		public void onLoadMore() {
			loadMore();
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The page's context is cast to Activity, so the page must be created with an Activity
			// context; the keyboard is hidden first so it does not stay open after leaving.
			if (v == backButton) {
				hideKeyboard(searchInput);
				((Activity) getContext()).onBackPressed();
			}
			if(v == searchButton) {
				// An empty field sends no request.
				if (!(searchInput.getText().length() <= 0)) {
					search();
					hideKeyboard(searchInput);
				}
			}
			if(v == clearButton){
				// Only the text is cleared; the list keeps the last results.
				searchInput.setText("");
			}
		}
	};

	@Override
	public boolean onBack() {
		InputMethodManager inputMgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean active = inputMgr.isActive();
		if (active) {
			inputMgr.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
		return super.onBack();
	}

	@Override
	public void onClose() {
		imageLoader.close();
		// The response listener is removed along with the image loader shutdown, since both hold
		// callbacks into this page's views.
		RequestUtils.removeOnResponseListener(responseListener);
		super.onClose();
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

	public void setCommitListener(OnCommitListener listener) {
		commitListener = listener;
	}

	/**
	 * A single listener serves both search() and loadMore(); whether a page replaces or extends
	 * the list is decided by offset, not by which call sent the request.
	 */
	private OnResponseListener<FollowListData> responseListener = new OnResponseListener<FollowListData>() {
		@Override
		public void onCacheCallback(FollowListData data) {
			handleResult(data);
		}

		// Example with pageSize 30: a first page of 30 clears users, sets offset to 30 and leaves
		// bottom loading on. A next page of 12 brings offset to 42 and turns bottom loading off. A
		// later empty page shows the all-loaded toast.
		public void handleResult(FollowListData data, String url, int requestId) {
			statusTips.hide();
			if (data != null) {
				if (data.list != null && data.list.size() != 0) {
					// An offset of 0 marks the first page of a query, so old rows are dropped and
					// bottom loading is re-enabled after an earlier query may have turned it off.
					if (offset == 0) {
						users.clear();
						refreshLayout.setBottomEnable(true);
					}
					offset += data.list.size();
					users.addAll(data.list);
					// A short page means there is no more, so pulling up is disabled.
					if (data.list.size() < pageSize) {
						refreshLayout.setBottomEnable(false);
					}
				} else if (data.list != null && data.list.size() == 0 && users.size() == 0) {
					// An empty page with nothing loaded means no user matched, which is shown as a
					// no-content tip.
					statusTips.showNoContent("抱歉，该用户不存在", R.drawable.followlist_nocontent);
				} else {
					// Reached when list is null, or when an empty page follows rows already shown;
					// both are treated as the end of results.
					Toast.makeText(getContext(), "已全部加载", Toast.LENGTH_SHORT).show();
					refreshLayout.setBottomEnable(false);
				}

				// The refresh is ended in every branch, for non-null and null data alike.
				refreshLayout.onRefreshFinish();
			} else {
				// A failed request keeps the rows already shown and shows the failure tip only
				// when the list is empty.
				if (users.size() == 0) {
					statusTips.showAccessFail();
				}
				refreshLayout.onRefreshFinish();
			}
		}

		public void handleResult(FollowListData data) {

		}

		@Override
		public void onResponse(FollowListData response, String url, int requestId) {
			handleResult(response, url, requestId);
		}

		@Override
		public void onRequestStateChange(RequestState state) {
			// Any state other than FINISH shows the loading tip, but only over an empty list, so
			// paging never covers existing rows.
			if (state != RequestState.FINISH) {
				if (users.size() == 0) {
					statusTips.showLoading();
				}
			}
		}
	};

	private class FansAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return users.size();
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
			View view = null;
			if (convertView == null) {
				view = new FanItemView(getContext());
			} else {
				view = convertView;
			}
			if(view instanceof FanItemView){
				FanItemView fanItemView = (FanItemView) view;
				fanItemView.bindData(users.get(position));
				if(position == getCount() - 1){
					fanItemView.setDividerVisible(false);
				} else {
					fanItemView.setDividerVisible(true);
				}
			}
			return view;
		}

	}

	/**
	 * One list row with a round avatar, a single-line nickname and a divider; the row itself is
	 * the click target and remembers the user it was last bound to.
	 */
	private class FanItemView extends RelativeLayout implements View.OnClickListener {
		private RoundedImageView avatar;
		private TextView nameView;
		private FollowUserInfo user;
		private View divider;

		public FanItemView(Context context) {
			super(context);
			initLayout(context);
			setOnClickListener(this);
		}

		private void initLayout(Context context) {
			GradientDrawable backgroundDrawable = new GradientDrawable();
			backgroundDrawable.setColor(0xffffffff);

			GradientDrawable pressedDrawable = new GradientDrawable();
			pressedDrawable.setColor(0xfff6f6f9);
			setBackgroundDrawable(Utils.newSelector(backgroundDrawable, pressedDrawable));

			int imgEdgeWidth = Utils.getRealPixel2(120);

			LayoutParams params;

			params = new LayoutParams(LayoutParams.MATCH_PARENT, imgEdgeWidth);
			RelativeLayout itemLayout = new RelativeLayout(context);
			addView(itemLayout, params);

			params = new LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(80));
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.leftMargin = Utils.getRealPixel2(24);
			avatar = new RoundedImageView(context);
			avatar.setScaleType(ScaleType.CENTER_CROP);
			avatar.setId(Utils.generateViewId());
			avatar.setOval(true);
			// Default head icon, shown until the user's avatar loads.
			avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
			itemLayout.addView(avatar, params);

			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
			params.leftMargin = Utils.getRealPixel2(24);
			nameView = new TextView(context);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			nameView.setSingleLine();
			nameView.setTextColor(0xFF333333);
			nameView.setEllipsize(TruncateAt.END);
			itemLayout.addView(nameView, params);

			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The divider is inset on the left by the page margin and runs to the right edge.
			params.leftMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));
			divider = new View(context);
			divider.setBackgroundColor(0xffe2e2e2);
			addView(divider, params);
		}

		/**
		 * A recycled row swaps in the new user before loading, so callbacks from an earlier load
		 * compare against the new user.
		 */
		public void bindData(FollowUserInfo user) {
			this.user = user;
			nameView.setText(this.user.nickname);
			imageLoader.loadImage(this.hashCode(), this.user.user_icon, Utils.getRealPixel2(80), new OnDnImgListener() {
				
				@Override
				public void onProgress(String url, int currSize, int totalSize) {
					// While loading, the avatar returns to the default icon so a recycled row does
					// not keep showing the previous user's picture.
					avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
				}
				
				@Override
				public void onFinish(String url, String filePath, Bitmap bmp) {
					// The bitmap is applied only if it belongs to the currently bound user, since
					// the row may have been rebound to another user while the image was loading.
					if(url != null && url.equals(FanItemView.this.user.user_icon)){
						avatar.setImageBitmap(bmp);
					}
				}
			});
		}
		
		public void setDividerVisible(boolean visible) {
			if(visible) {
				divider.setVisibility(VISIBLE);
			}
			else {
				divider.setVisibility(GONE);
			}
		}

		@Override
		public void onClick(View v) {
			// The keyboard is hidden on any row tap; the user is passed on only if it has a
			// user_id and a listener is set.
			hideKeyboard(searchInput);
			if(user != null && user.user_id != null && commitListener != null) {
				commitListener.onCommit(user);
			}
		}

	}
}
