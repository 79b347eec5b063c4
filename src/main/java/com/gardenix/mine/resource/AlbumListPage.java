/*
 * Shows a user's albums as a scrolling list and lets the viewer browse into one or pick resources
 * from it. A caller sets the mode with setPageType, setUserIdentity and showPrivete, then calls
 * setUserId, which decides ownership and starts loading. The two request listeners fill the shared
 * albums list, the adapter renders it through recycled AlbumItemView rows, and statusTips reports
 * loading, empty and failed states. Tapping a row opens an AlbumPage: edits made there trigger a
 * reload, and resources chosen there are passed to the caller's listener. onClose clears the image
 * cache, stops downloads and unregisters both listeners.
 */
package com.gardenix.mine.resource;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ProgressBar;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.msgs.MemoryCache;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.AlbumsListData;
import com.gardenix.request.bean.CloudSpaceData;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumListPage extends BasePage implements View.OnClickListener {

	/**
	 * Page modes. Browse opens albums for viewing. The two choose modes hide the create button and
	 * cloud bar and forward picked resources to resourceChooseListener.
	 */
	public static final int TYPE_BROWSE = 1;
	public static final int TYPE_SINGLE_CHOOSE = 2;
	public static final int TYPE_MULTI_CHOOSE = 3;
	private ImageView backButton;
	private TextView createButton;
	private TextView titleView;
	private StatusTips statusTips;
	private ListView listView;
	/**
	 * Shared by the adapter, both listeners and the click handlers. It is changed in place, and
	 * each change is followed by notifyDataSetChanged so the ListView does not keep reading an old
	 * size.
	 */
	private List<AlbumsListData.Album> albums = new ArrayList<AlbumsListData.Album>();
	private MemoryCache imageCache;
	private DnImg imageDownloader = new DnImg();
	private String userId;
	private int pageType = TYPE_BROWSE;
	private OnResourceChooseListener resourceChooseListener;
	/**
	 * True only when userId is non-empty and equals the logged-in uid. It gates the create button,
	 * the cloud space request and the cloud bar.
	 */
	boolean isOwner;
	private RelativeLayout cloudSpaceBar;
	private ProgressBar cloudProgress;
	private TextView cloudSpaceText;
	private AlbumPage.UserIdentity userIdentity = AlbumPage.UserIdentity.GUEST;
	boolean showPrivate;
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
			// Any tap opens an AlbumPage for the tapped row's album; the page mode decides whether
			// that page is for viewing or for choosing.
			if (view instanceof AlbumItemView) {
				if (pageType != TYPE_SINGLE_CHOOSE && pageType != TYPE_MULTI_CHOOSE) {
					final AlbumPage page = new AlbumPage(getContext());
					page.setPageType(TYPE_BROWSE);
					page.setUserIdentity(userIdentity);
					page.setAlbum(((AlbumItemView)view).getAlbum(), userId);
					Main.getInstance().popupPage(page, true);
					// opType is ignored: any edit empties the list, redraws it and refetches every
					// album from the server.
					page.setOnAlbumEditListener(new OperateAlbumPage.OnOperateListener() {
						@Override
						public void onOperate(AlbumsListData.Album album, int opType) {
							albums.clear();
							adapter.notifyDataSetChanged();
							loadAlbums();
						}
					});
				} else {
					final AlbumPage page = new AlbumPage(getContext());
					page.setPageType(pageType);
					// Choose modes also pass this page's showPrivate flag to the album page.
					page.setAlbum(((AlbumItemView)view).getAlbum(), userId, showPrivate);
					page.setUserIdentity(userIdentity);
					Main.getInstance().popupPage(page, true);
					page.setOnResourceChooseListener(new OnResourceChooseListener() {
						@Override
						public void onChooseAlbum(List<AlbumsListData.Album> albumList) {
						}
						// Forwards the chosen resources to this page's caller, then closes only
						// the album page; the list page stays open.
						public void onChooseResource(List<ResourceData.Resource> resourceList) {
							if (resourceChooseListener != null) {
								resourceChooseListener.onChooseResource(resourceList);
							}
							Main.getInstance().closePopupPage(page);
						}
					});
				}
			}
		}
	};
	/**
	 * One list row: a rounded 144 cover on the left, title and type/count text beside it, an arrow
	 * on the right and a 1px bottom divider. All sizes except the divider are scaled through
	 * Utils.getRealPixel2.
	 */
	private class AlbumItemView extends RelativeLayout {
		private ImageView coverView;
		private TextView nameView;
		private TextView infoView;
		GradientDrawable placeholderDrawable = new GradientDrawable();
		private AlbumsListData.Album album;
		public AlbumItemView(Context context) {
			super(context);
			
			placeholderDrawable.setColor(0xffdddddd);
			
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(200));
			RelativeLayout root = new RelativeLayout(context);
			addView(root, params);
			
			params = new LayoutParams(Utils.getRealPixel2(144), Utils.getRealPixel2(144));
			params.leftMargin = Utils.getRealPixel2(30);
			params.addRule(CENTER_VERTICAL);
			coverView = new RoundedImageView(context);
			coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			coverView.setImageDrawable(placeholderDrawable);
			coverView.setId(Utils.generateViewId());
			root.addView(coverView, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(ALIGN_PARENT_RIGHT);
			params.addRule(CENTER_VERTICAL);
			params.rightMargin = Utils.getRealPixel2(30);
			ImageView arrow = new ImageView(context);
			arrow.setId(Utils.generateViewId());
			arrow.setImageResource(R.drawable.framework_arrow_right_gray);
			root.addView(arrow, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The title is bounded on both sides by the cover and the arrow, so a long name wraps
			// to two lines and ellipsizes before reaching the arrow.
			params.addRule(RIGHT_OF, coverView.getId());
			params.addRule(ALIGN_TOP, coverView.getId());
			params.addRule(LEFT_OF, arrow.getId());
			params.leftMargin = Utils.getRealPixel2(17);
			params.topMargin = Utils.getRealPixel2(8);
			params.rightMargin = Utils.getRealPixel2(17);
			nameView = new TextView(context);
			nameView.setTextColor(0xff333333);
			nameView.setMaxLines(2);
			nameView.setEllipsize(TextUtils.TruncateAt.END);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			root.addView(nameView, params);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RIGHT_OF, coverView.getId());
			params.addRule(ALIGN_BOTTOM, coverView.getId());
			params.leftMargin = Utils.getRealPixel2(17);
			params.bottomMargin = Utils.getRealPixel2(8);
			infoView = new TextView(context);
			infoView.setTextColor(0xff999999);
			infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			root.addView(infoView, params);
			
			params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
			params.addRule(ALIGN_PARENT_BOTTOM);
			params.leftMargin = Utils.getRealPixel2(30);
			ImageView line = new ImageView(context);
			line.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			root.addView(line, params);
		}
		public AlbumsListData.Album getAlbum() {
			return album;
		}
		/**
		 * A null album is ignored, and the row keeps showing whatever it showed before.
		 */
		public void setAlbum(AlbumsListData.Album album) {
			if (album != null) {
				this.album = album;
				nameView.setText(album.title);
				String desc = "";
				// Builds the info text from album_type; an unknown type gives an empty label. The
				// count is appended in brackets when total is non-empty, so an image album with
				// total 12 shows the image label followed by (12).
				if ("file".equals(album.album_type)) {
					desc = "文件";
				} else if ("video".equals(album.album_type)) {
					desc = "视频";
				} else if ("image".equals(album.album_type)) {
					desc = "照片";
				} else if ("voice".equals(album.album_type)) {
					desc = "录音";
				}
				if(!TextUtils.isEmpty(album.total)){
					desc += "("+album.total+")";
				}
				infoView.setText(desc);
				// A cached cover bitmap is shown at once. Otherwise the placeholder is shown and a
				// download starts at the scaled 150 size.
				Bitmap bm = imageCache.get(album.cover);
				if (bm == null) {
					coverView.setImageDrawable(placeholderDrawable);
					imageDownloader.dnImg(album.cover, Utils.getRealPixel2(150), new DnImg.OnDnImgListener() {
						public void onProgress(String url, int task, int finished) {
						}
						public void onFinish(String url, String path, Bitmap bitmap) {
							imageCache.put(url, bitmap);
							// Rows are recycled by getView, so when a download finishes this row
							// may already show another album. The bitmap is cached either way but
							// applied only if its url still matches the current cover.
							if (url != null && url.equals(AlbumItemView.this.album.cover)) {
								if (bitmap != null) {
									coverView.setImageBitmap(bitmap);
								} else {
									coverView.setImageDrawable(placeholderDrawable);
								}
							}
						}
					});
				} else {
					coverView.setImageBitmap(bm);
				}
			}
		}
		public void setSelectedState(boolean isSelected) {
		}
	}
	/**
	 * Reads albums directly, and getCount checks its size on every call, so the list follows each
	 * clear and add once notified.
	 */
	public class ListAdapter extends BaseAdapter {
		public int getCount() {
			return albums.size();
		}
		public Object getItem(int position) {
			return position < albums.size() ? albums.get(position) : 0;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Reuses the row handed back by the ListView when there is one; setAlbum then rebinds
			// its text and cover to the new position.
			if (convertView == null) {
				view = new AlbumItemView(getContext());
			} else {
				view = convertView;
			}
			if (view instanceof AlbumItemView) {
				((AlbumItemView)view).setAlbum(albums.get(position));
			}
			return view;
		}
	}
	private ListAdapter adapter;
	public AlbumListPage(Context context) {
		super(context);
		initViews(context);
	}
	/**
	 * Reads userIdentity and showPrivate at call time, so both must be set before setUserId
	 * triggers the first load. Admins and pages showing private content use the overload with the
	 * extra true argument.
	 */
	private void loadAlbums() {
		if(userIdentity == AlbumPage.UserIdentity.ADMIN || showPrivate){
			RequestUtils.getAlbumsList(userId, true, albumsListListener);
		} else {
			RequestUtils.getAlbumsList(userId, albumsListListener);
		}
		// Cloud usage is requested only for the owner.
		if(isOwner){
			RequestUtils.getCloudSpace(cloudSpaceListener);
		}
	}
	/**
	 * Runs once from the constructor. It builds the top bar with title, back and create buttons, a
	 * hidden cloud bar at the bottom, the list between them, and centered status tips.
	 */
	private void initViews(Context context) {
		setBackgroundColor(0xffffffff);
		imageCache = new MemoryCache();
		adapter = new ListAdapter();
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
		params.addRule(ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(context);
		topBar.setId(Utils.generateViewId());
		addView(topBar, params);
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		titleView = new TextView(context);
		titleView.setText("专辑列表");
		titleView.setMaxWidth(Utils.getScreenW()/2);
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		titleView.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(titleView, params);
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_LEFT);
		params.addRule(CENTER_VERTICAL);
		backButton = new ImageView(context);
		backButton.setOnClickListener(this);
		backButton.setBackgroundDrawable(Utils.newSelector(context, R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
		topBar.addView(backButton, params);
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(ALIGN_PARENT_RIGHT);
		createButton = new TextView(context);
		createButton.setGravity(Gravity.CENTER);
		createButton.setPadding(Utils.getRealPixel2(10), 0, Utils.getRealPixel2(28), 0);
		createButton.setText("新建专辑");
		// Stays disabled until the first album response arrives; its visibility is set only by
		// setPageType and setUserId.
		createButton.setEnabled(false);
		createButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		createButton.setTextColor(Utils.createColorStateList(0xfffead20, 0xffffd690));
		createButton.setOnClickListener(this);
		topBar.addView(createButton, params);
		
		params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(40));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cloudSpaceBar = new RelativeLayout(context);
		// Hidden until a cloud space response arrives for an owner in browse mode.
		cloudSpaceBar.setVisibility(View.GONE);
		cloudSpaceBar.setId(Utils.generateViewId());
		addView(cloudSpaceBar, params);
		
		params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(40));
		cloudProgress = new ProgressBar(context);
		cloudProgress.setColor(0xfffebf27);
		cloudProgress.setBgColor(0xffdddddd);
		cloudSpaceBar.addView(cloudProgress, params);
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = params.rightMargin = Utils.getRealPixel2(30);
		params.addRule(CENTER_VERTICAL);
		cloudSpaceText = new TextView(context);
		cloudSpaceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		cloudSpaceText.setSingleLine();
		cloudSpaceText.setEllipsize(TextUtils.TruncateAt.END);
		cloudSpaceText.setTextColor(0xffffffff);
		cloudSpaceBar.addView(cloudSpaceText, params);	
		
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(BELOW, topBar.getId());
		params.addRule(ABOVE,cloudSpaceBar.getId());
		listView = new ListView(context);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setCacheColorHint(0x00000000);
		listView.setVerticalScrollBarEnabled(false);
		GradientDrawable sel = new GradientDrawable();
		sel.setColor(0x00000000);
		listView.setSelector(sel);
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		addView(listView, params);
		listView.setOnItemClickListener(itemClickListener);
	
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		statusTips = new StatusTips(context);
		statusTips.setVisibility(View.GONE);
		addView(statusTips, params);
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
			public void onVisibleChanged(boolean isVisible) {
				// The list is hidden behind the status tips only while there are no albums; once
				// albums exist, the list stays visible.
				if(albums == null || albums.size() == 0){
					listView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
				}
			}
		});
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			// Retry repeats the full load, including the cloud space request for owners.
			public void onRetry() {
				loadAlbums();
			}
		});
	}
	public static String getFileSizeStr(long unit){
        String unitstr = "";
        // Sizes above 1048576 get an M suffix with trailing zeros trimmed: 1572864 gives 1.50,
        // then 1.5M, and 2097152 gives 2.00, then 2.0, then 2., then 2M. Sizes up to and including
        // 1048576 keep two decimals in KB, so 1048576 gives 1024.00KB and 512 gives 0.50KB.
        if (unit > 1024*1024) {
    		unitstr = String.format("%.2f", unit/(1024*1024.0));
    		// strip trailing zeros and a dangling decimal point
    		while(!TextUtils.isEmpty(unitstr) && unitstr.endsWith("0")){
    			unitstr = unitstr.substring(0, unitstr.length()-1);
    			// Once trimming exposes the decimal point, the point is removed too and the loop
    			// stops, so digits left of the point are never trimmed.
    			if(unitstr.endsWith(".")){
    				unitstr = unitstr.substring(0, unitstr.length()-1);
    				break;
    			}
    		}
    		unitstr = unitstr + "M";
        }else {
        	unitstr = String.format("%.2f", unit/1024.0) + "KB";
        }      
        return unitstr;
	}
	private OnResponseListener<CloudSpaceData> cloudSpaceListener = new OnResponseListener<CloudSpaceData>() {
		
		@Override
		public void onRequestStateChange(RequestContoller.RequestState requestState) {
		}
		
		@Override
		public void onResponse(CloudSpaceData cloudSpace, String errorString, int responseId) {
			handleResult(cloudSpace, errorString, responseId);
		}
		
		@Override
		public void onCacheCallback(CloudSpaceData cloudSpace) {
			handleResult(cloudSpace);
		}
		public void handleResult(CloudSpaceData cloudSpace, String errorString, int responseId) {
			// Visibility is recomputed on every response. A failed request still shows the bar for
			// an owner in browse mode, just without new numbers.
			cloudSpaceBar.setVisibility(isOwner && pageType != TYPE_MULTI_CHOOSE && pageType != TYPE_SINGLE_CHOOSE ? View.VISIBLE : View.GONE);
			if(cloudSpace != null){
				// Integer percent used, truncated: 300 MiB used of 1024 MiB total gives 29.
				cloudProgress.setProgress((int)(100 * cloudSpace.getUsedSpace() / cloudSpace.getTotalSpace()));
				String totalStr = getFileSizeStr(cloudSpace.getTotalSpace());
				String usedStr = getFileSizeStr(cloudSpace.getUsedSpace());
				cloudSpaceText.setText("免费云空间" + totalStr + ",已用" + usedStr);
			}
		}
		// Cached values are ignored; only live responses update the bar.
		public void handleResult(CloudSpaceData cloudSpace){
			
		}
	};
	private OnResponseListener<AlbumsListData> albumsListListener = new OnResponseListener<AlbumsListData>() {
		@Override
		public void onRequestStateChange(RequestContoller.RequestState requestState) {
			// Every state other than FINISH shows the loading tip; handleResult hides it again.
			if (requestState != RequestContoller.RequestState.FINISH) {
				statusTips.showLoading();
			}
		}
		@Override
		public void onResponse(AlbumsListData result, String errorString, int responseId) {
			handleResult(result, errorString, responseId);
		}
		@Override
		public void onCacheCallback(AlbumsListData albumsListData) {
			handleResult(albumsListData);
		}
		public void handleResult(AlbumsListData result, String errorString, int responseId){
			// Any response, even a failed one, enables album creation and clears the loading tip
			// before the empty or failure tip is chosen.
			createButton.setEnabled(true);
			statusTips.hide();
			if (result != null) {
				albums.clear();
				// Replaces rather than appends, so repeated loads from retry or from a reload
				// after an edit do not duplicate rows.
				albums.addAll(result.list);
				adapter.notifyDataSetChanged();
				if (albums.size() < 1) {
					statusTips.showNoContent("暂无专辑");
				}
			} else {
				statusTips.showAccessFail();
			}
		}
		// Cached album lists are ignored, so the list stays empty until the live response arrives.
		public void handleResult(AlbumsListData albumsListData){
			
		}
	};
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			((Activity)getContext()).onBackPressed();
		} else if (v == createButton) {
			OperateAlbumPage page = new OperateAlbumPage(getContext());
			page.setType(OperateAlbumPage.TYPE_ADD, null);
			Main.getInstance().popupPage(page, true);
			page.setOnOperateListener(new OperateAlbumPage.OnOperateListener() {
				@Override
				public void onOperate(AlbumsListData.Album album, int opType) {
					// The new album is appended locally instead of refetched, so it shows at the
					// end of the list until the next reload.
					albums.add(album);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	@Override
	public void onClose() {
		super.onClose();
		if (imageCache != null) {
			imageCache.clear();
		}
		if (imageDownloader != null) {
			imageDownloader.stopAll();
		}
		// Unregistering keeps responses that arrive after closing from updating this page's views.
		RequestUtils.removeOnResponseListener(albumsListListener);
		RequestUtils.removeOnResponseListener(cloudSpaceListener);
	}
	public void setOnResourceChooseListener(OnResourceChooseListener listener) {
		resourceChooseListener = listener;
	}
	public void setPageType(int type) {
		pageType = type;
		// Depends on isOwner. If called before setUserId, the button stays hidden until setUserId
		// recomputes it.
		createButton.setVisibility(isOwner && pageType != TYPE_MULTI_CHOOSE && pageType != TYPE_SINGLE_CHOOSE ? View.VISIBLE : View.GONE);
	}
	public void setUserId(String uid) {
		userId = uid;
		// An empty uid is never the owner; otherwise ownership means equality with the logged-in
		// uid.
		if(TextUtils.isEmpty(uid)){
			isOwner = false;
		} else {
			isOwner = uid.equals(Configure.getLoginUid());
		}
		createButton.setVisibility(isOwner && pageType != TYPE_MULTI_CHOOSE && pageType != TYPE_SINGLE_CHOOSE ? View.VISIBLE : View.GONE);
		// Loads immediately, using whatever identity and private flag were set before this call.
		loadAlbums();
		if(!TextUtils.isEmpty(uid)){
			createButton.setVisibility(isOwner && pageType != TYPE_MULTI_CHOOSE && pageType != TYPE_SINGLE_CHOOSE ? VISIBLE : GONE);
			// The title changes only for a non-empty uid: the owner sees a different title from
			// other viewers.
			titleView.setText(uid.equals(Configure.getLoginUid())?"我的私货":"专辑列表");
		}else {
			createButton.setVisibility(GONE);
		}
	}
	/**
	 * This page only calls onChooseResource; its own nested listener leaves onChooseAlbum empty.
	 */
	public interface OnResourceChooseListener {
		public void onChooseAlbum(List<AlbumsListData.Album> albums);
		public void onChooseResource(List<ResourceData.Resource> resources);
	}
	public void setUserIdentity(AlbumPage.UserIdentity userIdentity) {
		this.userIdentity = userIdentity;
	}
	/**
	 * Read only by loadAlbums and when opening an album in a choose mode, so it must be set before
	 * setUserId to affect the first request.
	 */
	public void showPrivete(boolean isShow) {
		showPrivate = isShow;
	}
}
