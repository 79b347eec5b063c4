/*
 * Shows a paged list of story items fetched through RequestUtils.getStoryList, plays the free or
 * bought voice items through the shared AudioListPlayer and queues selected items for download
 * through ResourceTransferClient. Every view is built in code: a top bar, a toolbar that swaps
 * between a browse bar and a select bar, a pull-to-refresh list, a bottom download button and,
 * once playback starts, an AudioControl that slides in from the bottom edge. The click, scroll,
 * response and player listeners share fields such as items, loadedCount, selectionMode and
 * controlShown, and most of them end with adapter.notifyDataSetChanged so each row rebinds from
 * that state. The player and transfer listeners are registered at the end of construction and
 * removed in onClose.
 */
package com.gardenix.home;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.player.AudioListPlayer;
import com.gardenix.common.player.AudioListPlayer.OnPlayListListener;
import com.gardenix.common.player.PlayerTimeRecoder;
import com.gardenix.ctrls.AudioSpectrumView;
import com.gardenix.ctrls.CheckableView;
import com.gardenix.ctrls.HighlightTextView;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.PullToRefreshLayout.OnRefreshListener;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.StatusTips.OnRetryListener;
import com.gardenix.ctrls.StatusTips.OnVisibleChangeListener;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.media.AudioControl;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.mine.resource.upload.UploadSendManager;
import com.gardenix.mine.resource.upload.UploadSendManager.OnResourceStateChangeListener;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller.RequestState;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.ShowCaseHomeData.StoryListItem;
import com.gardenix.request.bean.StoryTellingData;
import com.gardenix.request.bean.User;
import com.gardenix.utils.ListViewImgLoader;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg.OnDnImgListener;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public class StoryTellingListPage extends BasePage  {
	private ImageView backButton;
	
	/**
	 * Custom list view from the ctrls package, subclassed below so that mostly horizontal drags
	 * are not intercepted.
	 */
	private ListView listView;
	private PullToRefreshLayout refreshLayout;
	private ImageButton playAllButton;
	private ImageButton downloadAudioButton;
	private HighlightTextView countText;
	private StatusTips statusTips;
	private RelativeLayout selectBar;
	private RelativeLayout browseBar;
	private TextView doneText;
	private CheckableView selectAllCheck;
	private TextView selectAllText;
	
	private ListViewImgLoader imageLoader = new ListViewImgLoader();
	/**
	 * True while the audio control is meant to sit on screen; the click handlers read it to hide
	 * the control when select mode opens and bring it back when select mode ends.
	 */
	private boolean controlShown;
	private AudioControl audioControl;
	private ObjectAnimator showAnimator;
	private ObjectAnimator hideAnimator;
	private TextView batchDownloadText;
	/**
	 * While true, rows show check boxes and download status, and a tap toggles selection instead
	 * of opening the detail page.
	 */
	private boolean selectionMode;
	private TextView downloadButton;
	private RelativeLayout toolbarContainer;
	/**
	 * Direction of the last scroll that moved the control; the control is animated only when the
	 * direction flips.
	 */
	private boolean lastScrollDown;
	/**
	 * First visible list position seen by the last onScroll call, used to tell the scroll
	 * direction when the position changes.
	 */
	private int lastScrollIndex;
	/**
	 * Screen Y of the first visible row at the last onScroll call, compared with the current Y
	 * while the first visible position stays the same.
	 */
	private int lastScrollTop;
	/**
	 * Pressed-state selector used while at least one item is selected; disabledBackground is the
	 * flat grey used otherwise.
	 */
	private StateListDrawable enabledBackground;
	private ColorDrawable disabledBackground;
	/**
	 * Set when select mode opens: true if any listed item is neither downloaded nor downloading
	 * and is free or bought, which gates the select-all action.
	 */
	private boolean hasDownloadable;
	private StoryListAdapter adapter;
	/**
	 * Backing data for the adapter; pages from the server are appended here and the list is
	 * cleared only on a response that arrives with loadedCount at 0.
	 */
	private List<StoryListItem> items = new ArrayList<StoryListItem>();
	
	/**
	 * Number of items received so far and therefore the offset of the next loadMore request;
	 * refreshList zeroes it and onResponse raises it by each page's size.
	 */
	private int loadedCount = 0;
	private int pageSize = 50;
	
	/**
	 * Player callbacks only rebind the rows so the playing row's colours and spectrum follow the
	 * player's current resource.
	 */
	private AudioListPlayer.OnPlayListListener playListListener = new OnPlayListListener() {
		
		@Override
		public void onPlayProgress(long mTimePassed, long mDuration) {
		}
		
		@Override
		public void onPause(ResourceInfo res) {
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onComplete() {
			controlShown = false;
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			}, 50);
		}
		
		@Override
		public void onClear() {
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onChanged(ResourceInfo res, int index) {
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onListChanged() {
			
		}
	};
	
	/**
	 * Single handler for every button on the page; it picks the branch by comparing the clicked
	 * view with the stored fields.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				((Activity)getContext()).onBackPressed();
			} else if (v == batchDownloadText) {
				selectionMode = true;
				hasDownloadable = false;
				browseBar.setVisibility(View.GONE);
				selectBar.setVisibility(View.VISIBLE);
				downloadButton.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				for (StoryListItem resource : items) {
					// An item counts when it is not in the local cache, not downloading, and free
					// or bought; the OR keeps the flag true once any item qualifies.
					hasDownloadable |= !resource.completeload && !resource.downloading && (resource.isFree() || resource.isBuy()); 
				}
				// The audio control would cover the download button, so it slides out while select
				// mode is open.
				if (controlShown) {
					hideControl();
				}
			} else if (v == doneText) {
				selectionMode = false;
				selectBar.setVisibility(View.GONE);
				browseBar.setVisibility(View.VISIBLE);
				downloadButton.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				if (controlShown) {
					showControl();
				}
			} else if (v == downloadAudioButton) {
				selectionMode = true;
				hasDownloadable = false;
				browseBar.setVisibility(View.GONE);
				selectBar.setVisibility(View.VISIBLE);
				downloadButton.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				for (StoryListItem resource : items) {
					hasDownloadable |= !resource.completeload && !resource.downloading && (resource.isFree() || resource.isBuy()); 
				}
				if (controlShown) {
					hideControl();
				}
			} else if (v == playAllButton) {
				// Starts a new play list only when the control is not already up, so a second tap
				// does not restart playback.
				if (!controlShown) {
					showAudioControlWithData();
				}
			} else if (v == selectAllCheck || v == selectAllText) {
				if (!hasDownloadable) {
					Toast.makeText(getContext(), "已经全部下载过了", 0).show();
					return;
				}
				selectAllCheck.toggle();
				boolean checked = selectAllCheck.isChecked();
				int selectedCount = 0;
				// selectedCount counts eligible items whether they are being checked or unchecked,
				// so the label shows it only in the checked case; for 7 eligible items the checked
				// label ends in "(7)".
				for (StoryListItem resource : items) {
					if (!resource.downloading && !resource.completeload && (resource.isBuy() || resource.isFree())) {
						resource.isSelected = checked;
						selectedCount++;
					}
				}
				downloadButton.setBackground(checked ? enabledBackground : disabledBackground);
				downloadButton.setEnabled(checked);
				String downloadStatusString = checked ? "取消(" + selectedCount + ")" : "全选";
				selectAllText.setText(downloadStatusString);
				adapter.notifyDataSetChanged();
			} else if (v == downloadButton) {
				if (!Configure.isLogin()) {
					Main.getInstance().openLoginPage();
					return;
				}
				// The button and select-all label are reset before the loop because every selected
				// item is handed to the download client at once.
				downloadButton.setEnabled(false);
				selectAllText.setText("全选");
				downloadButton.setBackground(disabledBackground);
				ArrayList<ResourceInfo> resources = new ArrayList<ResourceInfo>();
				// Becomes true if any eligible item was left unselected, which decides whether
				// select-all stays usable after this batch.
				boolean status = false;
				for (StoryListItem resource : items) {
					if (resource.downloading || resource.completeload) {
						continue;
					}
					if (resource.isSelected) {
						ResourceInfo info = resource.getResourceInfo(resource.user_id, resource.nickname);
						resources.add(info);
						// Marking the item as downloading at once removes it from later
						// eligibility checks even before the transfer client reports progress.
						resource.downloading = true;
						resource.isSelected = false;
					} else {
						status |= resource.isFree() || resource.isBuy();
					}
				}
				selectAllCheck.setChecked(false);
				// With no eligible item left, both the check box and its label are disabled.
				selectAllCheck.setEnabled(status);
				selectAllText.setEnabled(status);
				ResourceTransferClient.getInstance().downloadResources(resources);
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	public StoryTellingListPage(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Requests the next page starting at loadedCount; the response is handled by
	 * storyListListener, which appends it.
	 */
	private void loadMore() {
		RequestUtils.getStoryList(loadedCount, pageSize, storyListListener);
	}

	/**
	 * Builds the whole view tree in order, because later views are placed relative to the ids of
	 * earlier ones: toolbar below the top bar, list between toolbar and download button.
	 */
	private void initViews(Context context) {
		imageLoader.setVisibleItemCount(10);
		// The image cache gets a tenth of the maximum heap; with a 256 MB heap that is about 25.6
		// MB.
		final int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 10);
		imageLoader.setMemoryCacheSize(memoryCacheSize);
		
		setBackgroundColor(Color.WHITE);
		TopBar topbar;
		{//topbar
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
			params.addRule(ALIGN_PARENT_TOP);
			topbar = new TopBar(getContext());
			topbar.setId(Utils.generateViewId());
			addView(topbar, params);
			
			{//标题
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				TextView textView = new TextView(context);
				textView.setText("大咖说故事");
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
				textView.setTextColor(getResources().getColor(R.color.page_title_color));
				topbar.addView(textView, params);
			}
			
			{//返回键
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				backButton = new ImageView(getContext());
				backButton.setOnClickListener(clickListener);
				backButton.setBackgroundDrawable(Utils.newSelector(getContext(), 
						R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
				topbar.addView(backButton, params);
			}
		}
		
		{
			toolbarContainer = new RelativeLayout(context);
			// Hidden at first; the status tips visibility listener shows it once the tips are
			// hidden after a response.
			toolbarContainer.setVisibility(View.GONE);
			toolbarContainer.setId(Utils.generateViewId());
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
			params.addRule(RelativeLayout.BELOW, topbar.getId());
			addView(toolbarContainer, params);
			
			browseBar = new RelativeLayout(context);
			browseBar.setVisibility(View.VISIBLE);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			initBrowseBar(context, browseBar);
			toolbarContainer.addView(browseBar, params);
			
			selectBar = new RelativeLayout(context);
			selectBar.setVisibility(View.GONE);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			initSelectBar(context, selectBar);
			toolbarContainer.addView(selectBar, params);
			
			View view = new View(context);
			view.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			toolbarContainer.addView(view, params);
		}
		
		{// 底部提交
			// Enabled state uses a selector of two solid colours for normal and pressed; disabled
			// state is a flat grey drawable.
			enabledBackground = Utils.newSelector(context, new ColorDrawable(0xfffebf27), new ColorDrawable(0xffebd268));
			disabledBackground = new ColorDrawable(0xffcccccc);
			
			downloadButton = new TextView(context);
			downloadButton.setVisibility(View.GONE);
			downloadButton.setId(Utils.generateViewId());
			downloadButton.setGravity(Gravity.CENTER);
			downloadButton.setText("下载");
			downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			downloadButton.setTextColor(Color.WHITE);
			downloadButton.setEnabled(false);
			downloadButton.setOnClickListener(clickListener);
			downloadButton.setBackground(disabledBackground);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			addView(downloadButton, params);
		
		}
		
		{//列表
			adapter = new StoryListAdapter();
			
			refreshLayout = new PullToRefreshLayout(context);
			// Pull-up loading starts disabled and is turned on by onResponse only when a full page
			// came back.
			refreshLayout.setRefreshMode(0);
			refreshLayout.setBottomEnable(false);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.addRule(BELOW, toolbarContainer.getId());
			params.addRule(ABOVE, downloadButton.getId());
			addView(refreshLayout, params);
			
			listView = new ListView(context) {
				
				private float downX;
				private float downY;
				private boolean scrolling;
				
				@Override
				public boolean onInterceptTouchEvent(MotionEvent ev) {
					boolean result = false;
					float x = ev.getX();
					float y = ev.getY();
					if (ev.getAction() == MotionEvent.ACTION_DOWN) {
						downX = x;
						downY = y;
						// The down event is also passed straight to the first visible child, so
						// that child sees the start of every gesture.
						View first = getChildAt(0);
						if (first != null) {
							first.dispatchTouchEvent(ev);
						}
					} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
						// A move counts as horizontal when its X distance exceeds 1.2 times its Y
						// distance, e.g. dx 30 and dy 20 gives 30 > 24; once set, scrolling stays
						// true until the finger lifts and interception is skipped for the rest of
						// the gesture.
						if (scrolling || Math.abs(x - downX) > Math.abs((y - downY)) * 1.2) {
							scrolling = true;
							return result;	
						}
					}  else if (ev.getAction() == MotionEvent.ACTION_UP) {
						scrolling = false;
					}
					result = super.onInterceptTouchEvent(ev);
					return result;
				}
			};
			listView.setAdapter(adapter);
			listView.setFadingEdgeLength(0);
			listView.setDivider(null);
			listView.setCacheColorHint(0x00000000);
			listView.setVerticalScrollBarEnabled(false);
			listView.setSelector(new ColorDrawable(0));
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			refreshLayout.addView(listView, params);
			
			listView.setOnScrollListener(new OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					if (listView.getChildCount() <= 0) {
						return;
					}
					View v = listView.getChildAt(0);
					// A first row flush with the top gives no usable offset, so the call is
					// ignored.
					if (v == null || v.getTop() == 0) {
						return;
					}
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					boolean scrollDown = false;
					// When the first visible position changes, a larger position means scrolling
					// down, e.g. 3 to 5; the screen Y is recorded as the new baseline.
					if (firstVisibleItem != lastScrollIndex) {
						scrollDown = firstVisibleItem > lastScrollIndex;
						lastScrollIndex = firstVisibleItem;
						lastScrollTop = location[1];
					} else {
						// Within the same first row, a smaller screen Y means the content moved
						// up, i.e. scrolling down, e.g. 400 to 380; an equal Y is ignored.
						if (lastScrollTop > location[1]) {
							scrollDown = true;
						} else if (lastScrollTop < location[1]) {
							scrollDown = false;
						} else {
							return;
						}
						lastScrollTop = location[1];
					}
					if (lastScrollDown != scrollDown) {
						lastScrollDown = scrollDown;
						// The control is animated only when it exists, is visible and no slide is
						// already running, so quick direction flips do not start overlapping
						// animations.
						if (audioControl != null && audioControl.getVisibility() == View.VISIBLE && !doAnim()) {
							animateControl(lastScrollDown);
						}
					}
				}
			});
			
			listView.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index,
						long id) {
					int selectedCount = 0;
					StoryListItem item = (StoryListItem) adapter.getItem(index);
					if (selectionMode) {
						if (!item.downloading && !item.completeload && (item.isBuy() || item.isFree())) {
							item.isSelected = !item.isSelected;
							((StoryItemView)view).setChecked(item.isSelected);
						} else {
							boolean isSelect = false;
							item.isSelected = isSelect;
							String message = "已下载的私货无需重复下载";
							// The toast explains why the row cannot be chosen: already
							// downloading, not downloaded and neither free nor bought, or already
							// downloaded.
							if (item.downloading) {
								message = "正在下载中";
							} else if (!item.completeload) {
								message = "付费私货不能直接下载 请先购买";
							}
							Toast.makeText(getContext(), message, 0).show();
							return;
						}
						// selectAll stays true only if every eligible item is selected; the tapped
						// row was eligible, so at least one item is counted here.
						boolean selectAll = true;
						boolean hasSelected = false;
						for (StoryListItem resource : items) {
							if (resource.completeload || resource.downloading) {
								continue;
							}
							if (resource.isBuy() || resource.isFree()) {
								selectAll &= resource.isSelected;
								hasSelected |= resource.isSelected;
								if (resource.isSelected) selectedCount++;
							} else {
								continue;
							}
						}
						downloadButton.setEnabled(hasSelected);
						selectAllCheck.setChecked(selectAll);
						downloadButton.setBackground(hasSelected ? enabledBackground : disabledBackground);
						// The label reads with the cancel prefix when all eligible items are
						// selected and with the select-all prefix otherwise, followed by the
						// selected count.
						String text = selectAllCheck.isChecked() ? "取消(" : "全选(";
						selectAllText.setText(text + selectedCount + ")");
						return;
					} 
					// Taps within 600 ms of the previous open on the same row view are dropped,
					// using a timestamp stored in the view's tag.
					Object obj = view.getTag(R.id.click_time);
					long previusClickTime = obj == null ? 0 : (Long) obj;
					long now = System.currentTimeMillis();
					if (now - previusClickTime > 600) {
						view.setTag(R.id.click_time, now);
					} else {
						return;
					}
					IPage iPage = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, getContext()); 
					// The detail page receives the whole list and the tapped position, not just
					// the single item.
					iPage.callMethod("setResources", items, index);
					Main.getInstance().popupPage(iPage, false);
				}
			});
			
			{
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(CENTER_IN_PARENT);
				statusTips = new StatusTips(context);
				statusTips.setVisibility(View.GONE);
				statusTips.setOnRetryListener(new OnRetryListener() {
					
					@Override
					public void onRetry() {
						refreshList();
					}
				});
				statusTips.setOnVisibleChangeListener(new OnVisibleChangeListener() {
					
					@Override
					public void onVisibleChanged(boolean visibility) {
						// The list and toolbar are hidden while a status tip is up and shown again
						// when it goes away.
						refreshLayout.setVisibility(visibility ? View.GONE : View.VISIBLE);
						toolbarContainer.setVisibility(visibility ? View.GONE : View.VISIBLE);
					}
				});
				addView(statusTips, params);
			}
			refreshLayout.setOnRefreshListener(refreshListener );
			// The first load is posted 30 ms later rather than run from the constructor.
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					refreshList();
				}
			}, 30);
		}
		
		AudioListPlayer.getInstance().addListener(playListListener);
		ResourceTransferClient.getInstance().addOnResourceStateChangeListener(resourceStateListener);
	}

	/**
	 * Builds the select bar: a select-all check box with its label on the left, and the done text
	 * on the right that ends select mode.
	 */
	private void initSelectBar(Context context, RelativeLayout bar) {
		{//全选
			selectAllCheck = new CheckableView(context);
			selectAllCheck.setId(Utils.generateViewId());
			selectAllCheck.setPadding(Utils.getRealPixel2(10), Utils.getRealPixel2(10), Utils.getRealPixel2(10), Utils.getRealPixel2(10));
			Drawable bg = getResources().getDrawable(R.drawable.load_checked_selector);
			selectAllCheck.setBackground(bg);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(40), Utils.getRealPixel2(40));
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.leftMargin = Utils.getRealPixel2(24);
			bar.addView(selectAllCheck, params);
			
			selectAllCheck.setOnClickListener(clickListener );
			
			selectAllText = new TextView(context);
			selectAllText.setOnClickListener(clickListener );
			selectAllText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			selectAllText.setPadding(Utils.getRealPixel2(24), Utils.getRealPixel2(15), Utils.getRealPixel2(15), Utils.getRealPixel2(15));
			selectAllText.setText("全部");
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.RIGHT_OF, selectAllCheck.getId());
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			bar.addView(selectAllText, params);
		}
		
		
		{//完成
			doneText = new TextView(context);
			doneText.setText("完成");
			doneText.setPadding(Utils.getRealPixel2(20), Utils.getRealPixel2(15), Utils.getRealPixel2(10), Utils.getRealPixel2(15));
			doneText.setGravity(Gravity.CENTER);
			doneText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			doneText.setTextColor(0xff333333);
			doneText.setOnClickListener(clickListener);
			RelativeLayout.LayoutParams doneParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			doneParam.addRule(RelativeLayout.CENTER_VERTICAL);
			doneParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			doneParam.rightMargin = Utils.getRealPixel2(14);
			bar.addView(doneText, doneParam);
		}
	}

	/**
	 * Slides the audio control: show=true runs showAnimator, which moves it off screen, and
	 * show=false runs hideAnimator, which brings it back; controlShown is set to the opposite of
	 * show to match.
	 */
	private void animateControl(boolean show) {
		controlShown = !show;
		if (show) {
			showAnimator.start();
		} else {
			hideAnimator.start();
		}
	}
	
	private OnRefreshListener refreshListener = new OnRefreshListener() {
		
		@Override
		public void onSlidingFinish() {
			
		}
		
		@Override
		public void onRefresh() {
			refreshList();
		}
		
		@Override
		public void onLoadMore() {
			loadMore();
		}
	};
	/**
	 * Reloads from offset 0 with a size of at least one page but large enough to cover what was
	 * already loaded, e.g. 120 loaded gives 120 and 30 loaded gives 50.
	 */
	private void refreshList() {
		int count = loadedCount > pageSize ? loadedCount : pageSize;
		// Zeroing loadedCount makes onResponse clear items before adding the fresh result.
		loadedCount = 0;
		RequestUtils.getStoryList(loadedCount, count, storyListListener );
	}
	
	private OnResponseListener<StoryTellingData> storyListListener = new OnResponseListener<StoryTellingData>() {

		@Override
		public void onResponse(StoryTellingData obj, String msg, int rsCode) {
			// Every response first drops the loading tip and shows the list again; the cases below
			// then choose what to display.
			statusTips.hide();
			refreshLayout.setVisibility(View.VISIBLE);
			// A failed response shows the error tip only when nothing is listed yet; existing rows
			// stay visible, and loading more goes on after them.
			if (obj == null) {
				if (items.isEmpty()) {
					statusTips.showAccessFail();
				}
				// Restores the offset that refreshList zeroed, so a later load continues after the
				// rows still shown.
				loadedCount = items.size();
				refreshLayout.onRefreshFinish();
				return;
			}
			// An empty page shows the no-content tip when nothing is listed, or a toast and
			// disabled pull-up when earlier pages exist.
			if (obj.list == null || obj.list.size() == 0) {
				if (items.isEmpty()) {
					refreshLayout.setVisibility(View.GONE);
					statusTips.showNoContent("暂无内容");
				} else {
					Toast.makeText(getContext(), "已全部加载", 0).show();
					refreshLayout.setBottomEnable(false);
				}
				refreshLayout.onRefreshFinish();
				return;
			}
			if (loadedCount == 0) {
				items.clear();
			}
			loadedCount += obj.list.size();
			items.addAll(obj.list);
			adapter.notifyDataSetChanged();
			countText.setText("已加载 " + loadedCount + " 条");
			countText.setHighlightText(loadedCount + "");
			// Pull-up stays enabled only when the page was full; with pageSize 50, a page of 30
			// means the end was reached.
			refreshLayout.setBottomEnable(obj.list.size() >= pageSize);
			refreshLayout.onRefreshFinish();
			
			// Fills in cache, download state and a User built from the item's nickname and id on
			// the new items; bind recomputes the cache and download flags for each row it draws.
			for (StoryListItem resource : obj.list) {
				resource.completeload = ResourceTransferClient.getInstance().isInLocalCache(resource.resource_id);
				resource.downloading = ResourceTransferClient.getInstance().isDownloading(resource.resource_id);
				{ User user = new User();
				user.nickname = resource.nickname;
				user.user_id = resource.user_id;
				resource.user =  user;}
			}
		}

		@Override
		public void onCacheCallback(StoryTellingData obj) {
			
		}

		@Override
		public void onRequestStateChange(RequestState requestState) {
			// The loading tip appears only while the list is still empty, so refreshes and page
			// loads over existing rows do not cover them.
			if (requestState != RequestState.FINISH && items.size() == 0) {
				statusTips.showLoading();
			}
		}
	};
	
	/**
	 * Builds the browse bar: play-all button and loaded-count text on the left, batch-download
	 * text on the right with the download icon button to its left.
	 */
	private void initBrowseBar(Context context, RelativeLayout browseBar) {
		{//播放全部
			playAllButton = new ImageButton(context);
			playAllButton.setPadding(Utils.getRealPixel2(10), Utils.getRealPixel2(10), Utils.getRealPixel2(10), Utils.getRealPixel2(10));
			playAllButton.setId(Utils.generateViewId());
			playAllButton.setButtonImage(R.drawable.play_all_normal, R.drawable.play_all_press);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			playAllButton.setOnClickListener(clickListener);
			params.leftMargin = Utils.getRealPixel2(20);
			browseBar.addView(playAllButton, params);
			
			countText = new HighlightTextView(context);
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.RIGHT_OF, playAllButton.getId());
			params.leftMargin = Utils.getRealPixel2(10);
			countText.setTextColor(0xff666666);
			countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			countText.setHighlightTextColor(0xfffead20);
			browseBar.addView(countText, params);
		}
		
		
		{//批量下载
			batchDownloadText = new TextView(context);
			batchDownloadText.setId(Utils.generateViewId());
			batchDownloadText.setText("批量下载");
			batchDownloadText.setTextColor(0xff333333);
			batchDownloadText.setOnClickListener(clickListener);
			batchDownloadText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			batchDownloadText.setPadding(Utils.getRealPixel2(18), Utils.getRealPixel2(15),0, Utils.getRealPixel2(15));
			RelativeLayout.LayoutParams downParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			downParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			downParams.addRule(RelativeLayout.CENTER_VERTICAL);
			downParams.rightMargin = Utils.getRealPixel2(30);
			browseBar.addView(batchDownloadText, downParams);
			
			
			downloadAudioButton = new ImageButton(context);
			downloadAudioButton.setButtonImage(R.drawable.down_audio_icon_normal, R.drawable.down_audio_icon_press);
			RelativeLayout.LayoutParams downloadAudioButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			downloadAudioButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
			downloadAudioButton.setOnClickListener(clickListener);
			downloadAudioButtonParams.addRule(RelativeLayout.LEFT_OF, batchDownloadText.getId());
			browseBar.addView(downloadAudioButton, downloadAudioButtonParams);
		}
		
	}

	/**
	 * True while either slide animation runs; both animators are created together, so a non-null
	 * hideAnimator means showAnimator exists too.
	 */
	public boolean doAnim() {
		return hideAnimator != null && (showAnimator.isRunning() || hideAnimator.isRunning());
	}
	
	/**
	 * Starts showAnimator, which moves the control from its on-screen offset to translation 0,
	 * where its negative bottom margin puts it below the page.
	 */
	public void hideControl() {
		if (audioControl != null && audioControl.getVisibility() == View.VISIBLE && !showAnimator.isRunning()) {
			showAnimator.start();
		}
	}
	
	@Override
	public void onClose() {
		super.onClose();
		imageLoader.close();
		RequestUtils.removeOnResponseListener(storyListListener );
		AudioListPlayer.getInstance().removeListener(playListListener );
		ResourceTransferClient.getInstance().removeOnResourceStateChangeListener(resourceStateListener );
	}
	
	@Override
	public void onPause() {
		super.onPause();
		imageLoader.pause();
		selectAllText.setText("全选");
		selectAllCheck.setChecked(false);
		downloadButton.setEnabled(false);
		downloadButton.setBackground(disabledBackground);
	}
	@Override
	public void onResume() {
		super.onResume();
		imageLoader.resume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		List<ResourceInfo> list = AudioListPlayer.getInstance().getList();
		if (!list.isEmpty()) {
			showAudioControlWithData(list, AudioListPlayer.getInstance().getCurrentIndex());
		} else {
			if (audioControl != null && audioControl.getVisibility() == View.VISIBLE) {
				audioControl.onHide();
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Builds a play list of the voice items that are free or bought, then replaces the player's
	 * list and starts from the first entry.
	 */
	public void showAudioControlWithData() {
		ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
		for (StoryListItem audio : items) {
			if (!"voice".equals(audio.resource_type)) continue;
			if (audio.isFree() || audio.isBuy()) {
				list.add(audio.getResourceInfo(audio.user_id, audio.nickname));
			}
		}
		if (!list.isEmpty()) {
			AudioListPlayer.getInstance().pause();
			AudioListPlayer.getInstance().clear();
			AudioListPlayer.getInstance().setPlayList(list);
			AudioListPlayer.getInstance().start(0);
			showAudioControlWithData(list, 0);
			adapter.notifyDataSetChanged();
		} else {
			// No playable voice item was found, so a toast asks the user to buy first.
			Toast.makeText(getContext(), "付费私货不能直接播放 请先购买", 0).show();
		}
	}
	
	/**
	 * Creates the control on first use, otherwise makes it visible again, then slides it in if it
	 * is not already shown.
	 */
	public void showAudioControlWithData(List<ResourceInfo> list, int index) {
		if (audioControl == null) {
			// The control's callbacks rebind the rows; onHide also marks it not shown and removes
			// it from layout.
			audioControl = new AudioControl(getContext()) {
				
				@Override
				public void onResume(ResourceInfo res) {
					adapter.notifyDataSetChanged();
				}
				
				@Override
				public void onPlay(ResourceInfo res) {
					adapter.notifyDataSetChanged();
				}
				
				@Override
				public void onPause(ResourceInfo res) {
					adapter.notifyDataSetChanged();
				}
				
				@Override
				public void onHide() {
					controlShown = false;
					audioControl.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
			};
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(88));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The control sits below the page because of this negative margin, so translationY of
			// -88 scaled pixels brings it on screen and 0 pushes it off.
			params.bottomMargin = -Utils.getRealPixel2(88);
			addView(audioControl, params);
			showAnimator = ObjectAnimator.ofFloat(audioControl, "translationY", -Utils.getRealPixel2(88), 0).setDuration(160);
			hideAnimator = ObjectAnimator.ofFloat(audioControl, "translationY", 0, -Utils.getRealPixel2(88)).setDuration(160);
		} else {
			audioControl.setVisibility(View.VISIBLE);
		}
		audioControl.setPauseState(AudioListPlayer.getInstance().isPaused());
		if (!controlShown) {
			// hideAnimator moves translationY from 0 to the negative height, which slides the
			// control into view.
			hideAnimator.start();
			controlShown = true;
		}
	}

	/**
	 * Starts hideAnimator, which slides the control back into view, unless that slide is already
	 * running.
	 */
	public void showControl() {
		if (audioControl != null && audioControl.getVisibility() == View.VISIBLE && !hideAnimator.isRunning()) {
			hideAnimator.start();
		}
	}
	
	private UploadSendManager.OnResourceStateChangeListener resourceStateListener = new OnResourceStateChangeListener() {
		
		@Override
		public void onStateChange(ResourceInfo res) {
			
		}
		
		@Override
		public void onLoading(ResourceInfo res, long mCurLoading,
				long mTotalSize, int progress) {
			
		}
		
		// After a download completes, rows are rebound 60 ms later so bind reads the updated cache
		// state.
		@Override
		public void onComplete(ResourceInfo res) { 
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			}, 60);
			
		}
	};
	

	/**
	 * Row view for one story item: an optional check box, cover image, title, nickname, status
	 * icon, play progress text and a spectrum view shown for the playing item.
	 */
	private class StoryItemView extends RelativeLayout {
		private final ImageView coverImage;
		private final TextView titleText;
		private final TextView nicknameText;
		private final TextView progressText;
		private final AudioSpectrumView spectrumView;
		/**
		 * Spins the status icon about its centre while the item is downloading; the constructor
		 * sets it to 600 ms per turn, repeating without end.
		 */
		private RotateAnimation loadingAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,  RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		private ImageView statusIcon;
		private View divider;
		private CheckableView checkBox;

		public StoryItemView(Context context) {
			super(context);
			
			loadingAnimation.setDuration(600);
			loadingAnimation.setRepeatCount(RotateAnimation.INFINITE);
			loadingAnimation.setInterpolator(new LinearInterpolator());
			loadingAnimation.setFillAfter(true);
			setBackgroundDrawable(Utils.newSelector(getContext(), R.color.white, R.color.chat_item_cilck));
			setPadding(Utils.getRealPixel2(24), 0, 0, 0);
			
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(120));
			RelativeLayout root = new RelativeLayout(context);
			root.setId(Utils.generateViewId());
			addView(root, params);
			
			{//check
				checkBox = new CheckableView(context);
				checkBox.setId(Utils.generateViewId());
				checkBox.setVisibility(View.GONE);
				// The check box takes no clicks or focus, so taps reach the list's item click
				// listener, which updates it.
				checkBox.setFocusable(false);
				checkBox.setClickable(false);
				checkBox.setFocusableInTouchMode(false);
				checkBox.setBackground(getResources().getDrawable(R.drawable.load_checked_selector));
				RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(40), Utils.getRealPixel2(40));
				checkParams.addRule(RelativeLayout.CENTER_VERTICAL);
				checkParams.rightMargin = Utils.getRealPixel2(24);
				root.addView(checkBox, checkParams);
			}
			
			{//封面
				coverImage = new ImageView(context);
				coverImage.setScaleType(ScaleType.CENTER_CROP);
				coverImage.setId(Utils.generateViewId());
				coverImage.setImageResource(R.drawable.default_image_bg);
				params = new LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(80));
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
				root.addView(coverImage, params);
			}
			
			{//状态
				spectrumView = new AudioSpectrumView(context);
				spectrumView.setId(Utils.generateViewId());
				spectrumView.setVisibility(View.GONE);
				spectrumView.setSpecColor(0xfffead20);
				spectrumView.setColumnAndRange(4, new float[]{1f,0.7f,0.86f,0.4f});
				spectrumView.setSpecTopM(0);
				spectrumView.setSpecW(Utils.getRealPixel2(3));
				params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(30), Utils.getRealPixel2(30));
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.rightMargin = Utils.getRealPixel2(30);
				root.addView(spectrumView, params);
			}
			
			{//text
				RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				LinearLayout lay = new LinearLayout(context);
				lay.setOrientation(LinearLayout.VERTICAL);
				rootParams.leftMargin = Utils.getRealPixel2(24);
				rootParams.rightMargin = Utils.getRealPixel2(50);
				rootParams.addRule(RelativeLayout.RIGHT_OF, coverImage.getId());
				rootParams.addRule(RelativeLayout.LEFT_OF, spectrumView.getId());
				rootParams.addRule(RelativeLayout.CENTER_VERTICAL);
				root.addView(lay, rootParams);
				{
					LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					titleText = new TextView(context);
					titleText.setTextColor(0xff333333);
					titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					titleText.setSingleLine();
					titleText.setEllipsize(TruncateAt.END);
					lay.addView(titleText, layParams);
				}
				
				{
					LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layParams.topMargin = Utils.getRealPixel2(5);
					LinearLayout lay2 = new LinearLayout(context);
					lay2.setGravity(Gravity.CENTER_VERTICAL);
					lay.addView(lay2, layParams);
					{
						statusIcon = new ImageView(context);
						statusIcon.setVisibility(View.GONE);
						LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						p.rightMargin = Utils.getRealPixel2(6);
						lay2.addView(statusIcon, p);
					}
					
					{
						nicknameText = new TextView(context);
						nicknameText.setMaxEms(12);
						nicknameText.setSingleLine();
						nicknameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
						nicknameText.setEllipsize(TruncateAt.END);
						nicknameText.setTextColor(0xff999999);
						lay2.addView(nicknameText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					}
					
					progressText = new TextView(context);
					progressText.setSingleLine();
					progressText.setTextColor(0xff999999);
					progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					progressText.setEllipsize(TruncateAt.END);
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					p.leftMargin = Utils.getRealPixel2(30);
					lay2.addView(progressText, p);
					
				}
			}
			
			{//divider
				divider = new View(context);
				divider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
				LayoutParams lineP = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
				lineP.addRule(BELOW, root.getId());
				addView(divider, lineP);
			}
			
		}
		
		private void updatePlayingState(boolean playing) {
			if (playing) {
				spectrumView.setVisibility(View.VISIBLE);
				spectrumView.stop(AudioListPlayer.getInstance().isPaused());
				progressText.setVisibility(View.GONE);
				titleText.setTextColor(0xfffead20);
				nicknameText.setTextColor(0xfffead20);
			} else {
				spectrumView.setVisibility(View.GONE);
				progressText.setVisibility(View.VISIBLE);
				titleText.setTextColor(0xff333333);
				nicknameText.setTextColor(0xff999999);
			}
		}
		
		/**
		 * Rebinds the row from the item, the transfer client, the player and the current selection
		 * mode; it also writes the fresh download flags back into the item.
		 */
		public void bind(final StoryListItem item, boolean selecMode) {
			item.completeload = ResourceTransferClient.getInstance().isInLocalCache(item.resource_id);
			item.downloading = ResourceTransferClient.getInstance().isDownloading(item.resource_id);
			// A row whose item is cached is disabled, and its selection is cleared so it is never
			// sent for download again.
			setEnabled(!item.completeload);
			if (item.completeload) {
				statusIcon.clearAnimation();
				item.isSelected = false;
				checkBox.setChecked(item.isSelected);
			}
			if (selecMode) {
				progressText.setVisibility(View.GONE);
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setChecked(item.isSelected);
				statusIcon.setVisibility(View.VISIBLE);
				// In select mode the status icon shows one of three states: downloaded,
				// downloading, or available to download.
				statusIcon.setImageResource(item.completeload ? R.drawable.storylist_download_complete : (item.downloading ? R.drawable.storylist_do_download : R.drawable.storylist_download_active));
			} else {
				progressText.setVisibility(View.VISIBLE);
				statusIcon.setVisibility(View.GONE);
				checkBox.setVisibility(View.GONE);
				if (item.resource_urls != null) {
					// Each url overwrites the text, so the last url decides it: 100 shows the
					// played-all text, 0 shows nothing and 45 shows a played 45% label.
					for (String url : item.resource_urls) {
						int percent = PlayerTimeRecoder.getPercent(url);
						progressText.setText(percent == 100 ? "已播完" : (percent == 0 ? "" : "已播" + percent + "%"));
					}
				}
			}
			if (item.downloading ) {
				// The spin starts only when no animation is attached or the previous one ended, so
				// rebinding a downloading row does not restart it.
				if (statusIcon.getAnimation() == null || statusIcon.getAnimation().hasEnded()) {
					statusIcon.startAnimation(loadingAnimation );
				}
			} else {
				statusIcon.clearAnimation();
			}
			
			boolean isPlaying = false;
			ResourceInfo resource = AudioListPlayer.getInstance().getCurrentResource();
			// The row counts as playing when its resource id matches the player's current
			// resource, which also covers the paused case.
			if (resource != null && item.resource_id != null && item.resource_id.equals(resource.resourceId)) {
				isPlaying = true;
			} 
			updatePlayingState(isPlaying);
			titleText.setText(item.title);
			nicknameText.setText(TextUtils.isEmpty(item.nickname) ? "" : "讲师：" + item.nickname);
			// The row's hashCode keys the request in the image loader; the placeholder is shown
			// while loading and only a bitmap whose url matches the item's image is applied.
			imageLoader.loadImage(hashCode(), item.image, Utils.getRealPixel2(80), new OnDnImgListener() {

				@Override
				public void onProgress(String url, int percent, int xfer_size) {
					coverImage.setImageResource(R.drawable.default_image_bg);
				}

				@Override
				public void onFinish(String url, String file_path,
						Bitmap bitmap) {
					if (url != null && url.equals(item.image)) {
						coverImage.setImageBitmap(bitmap);
					}
				}
			});
		}
		
		public void setChecked(boolean selected) {
			checkBox.setChecked(selected);
		}
	}
	
	/**
	 * Adapter over the page's items list; each row is a StoryItemView bound with the page's
	 * current selection mode.
	 */
	private class StoryListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Positions double as ids because items carry no separate id here.
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;
			// A new row view is built only when no recycled view is passed in; recycled views are
			// rebound in place.
			if (v == null) {
				if (convertView == null) {
					v = new StoryItemView(getContext());
				} 
			}
			if (v instanceof StoryItemView) {
				final StoryListItem item = items.get(pos);
				final boolean selecMode = selectionMode;
				((StoryItemView) v).bind(item, selecMode);
			}
			return v;
		}
		
	}
}
