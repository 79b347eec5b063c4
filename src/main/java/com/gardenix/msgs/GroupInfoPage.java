/*
 * Builds a group-information screen entirely in code: a top bar, a header with the owner's avatar
 * and name, a horizontal strip of managers, and tappable menu rows below. setGroupData either
 * renders a fully populated GroupData or, if the owner, manager or meeting parts are missing, asks
 * GroupInfoLoader to fetch the group by its id. The loader reports back through GroupInfoCallback,
 * whose implementation in bindLoader shows loading or failure, or feeds the fetched data into
 * setGroupData again. A StatusTips overlay is created on the first request state change and hides
 * the content rows while it is visible. onClose detaches the loader's response listener.
 */
package com.gardenix.msgs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.msgs.consult.CreateOrReplyPage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public class GroupInfoPage extends BasePage implements View.OnClickListener {
	private ImageButton backButton;
	private TextView titleView;
	private RoundedImageView avatarView;
	private LinearLayout giftEntry;
	private RelativeLayout shareLayout;
	private RelativeLayout noticeLayout;
	private RelativeLayout banLayout;
	private TextView nameView;
	private TextView noticeStatusView;
	private TextView banStatusView;
	private TextView managerCountView;
	private View managerDivider;
	private LinearLayout managerContainer;
	private StatusTips statusTips;
	/**
	 * Last data passed to setGroupData; the click handlers read its user, meeting and notice
	 * fields, so they expect it to have been set.
	 */
	private GroupListData.GroupData groupData;
	
	private GroupInfoLoader loader;
	
	/**
	 * One cell in the manager strip: a round avatar above a single-line, ellipsized nickname. It
	 * keeps the user id and nickname so a tap can open a chat with that manager.
	 */
	private static class ManagerItemView extends LinearLayout {
		private RoundedImageView avatarView;
		private TextView nameView;
		private String userId;
		private String nickname;
		
		public ManagerItemView(Context context) {
			super(context);
			
			setOrientation(LinearLayout.VERTICAL);
			setPadding(0, Utils.getRealPixel2(30), 0, Utils.getRealPixel2(24));
			
			avatarView = new RoundedImageView(context);
			avatarView.setOval(true);
			LinearLayout.LayoutParams avatarViewLP = new LinearLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(100));
			avatarViewLP.gravity = Gravity.CENTER_HORIZONTAL;
			addView(avatarView, avatarViewLP);
			
			nameView = new TextView(context);
			nameView.setTextColor(0xff333333);
			nameView.setSingleLine();
			nameView.setEllipsize(TextUtils.TruncateAt.END);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			nameView.setMaxWidth(Utils.getRealPixel(100));
			LinearLayout.LayoutParams nameViewLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameViewLP.gravity = Gravity.CENTER_HORIZONTAL;
			nameViewLP.topMargin = Utils.getRealPixel2(10);
			addView(nameView, nameViewLP);
			
			// Does nothing until setUserId has given a non-empty id. Tapping your own entry, where
			// the id equals Configure.getLoginUid(), shows a toast instead of opening a chat.
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!TextUtils.isEmpty(userId)) {
						if(userId.equals(Configure.getLoginUid())) {
							Toast.makeText(getContext(), "不能与自己聊天", 0).show();
						} else{
							Main.getInstance().openChatPage(userId, nickname);
						}
					}
				}
			});
		}
		
		public void setAvatar(Bitmap avatar) {
			avatarView.setImageBitmap(avatar);
		}
		
		/**
		 * The nickname is stored as well as shown because the avatar click handler passes it to
		 * openChatPage.
		 */
		public void setNickname(String nickStr) {
			nickname = nickStr;
			nameView.setText(nickStr);
		}
		
		public void setUserId(String userId) {
			this.userId = userId;
		}
	}
	
	/**
	 * Bridge from GroupInfoLoader back to the page, so the loader never touches views itself;
	 * bindLoader supplies the only implementation.
	 */
	private interface GroupInfoCallback {
		void onHideStatus();
		void onLoadFailed();
		void onLoadStart();
		void onAvatarLoaded(Bitmap avatar);
		void onDataLoaded(GroupListData.GroupData data);
	}
	
	/**
	 * Owns the image downloader and the request listener for one page. It remembers the last
	 * requested group id so a retry can repeat the same request.
	 */
	private static class GroupInfoLoader {
		private DnImg dnImg = new DnImg();
		private GroupInfoCallback callback;
		private String groupId;
		
		/**
		 * One listener instance is reused for every request, which is what lets cancelRequests
		 * remove it by reference.
		 */
		private OnResponseListener<GroupListData.GroupData> responseListener = new OnResponseListener<GroupListData.GroupData>() {

			public void handleCachedData(GroupListData.GroupData data) {
				
			}

			// A non-null response first hides the status overlay and then hands the data over; a
			// null response counts as a failure.
			public void handleResponse(GroupListData.GroupData data, String url, int responseCode) {
				if(data != null) {
					if(callback != null) {
						callback.onHideStatus();
						callback.onDataLoaded(data);
					}
				} else if(callback != null) {
					callback.onLoadFailed();
				}
			}

			@Override
			public void onCacheCallback(GroupListData.GroupData t) {
				handleCachedData(t);
			}

			@Override
			public void onRequestStateChange(RequestContoller.RequestState state) {
				if(state != RequestContoller.RequestState.FINISH) {
					callback.onLoadStart();
				}
			}

			@Override
			public void onResponse(GroupListData.GroupData t, String url, int responseCode) {
				handleResponse(t, url, responseCode);
			}
		};

		/**
		 * The bitmap is applied only when the finished url equals the one requested for this item.
		 * A download for a different url therefore never lands on this cell.
		 */
		private void loadManagerAvatar(final ManagerItemView item, final String url, int reqWidth) {
			dnImg.dnImg(url, reqWidth, new DnImg.OnDnImgListener() {

				@Override
				public void onProgress(String url, int current, int count) {
					
				}

				@Override
				public void onFinish(String url2, String localPath, Bitmap bm) {
					if(bm != null && url.equals(url2)) {
						item.setAvatar(bm);
					}
				}
			});
		}
		
		/**
		 * Repeats the request for the groupId stored by loadGroupDataById; it is called from the
		 * StatusTips retry handler.
		 */
		public void loadGroupData() {
			RequestUtils.getGroupData(groupId, responseListener);
		}
		
		public void setCallback(GroupInfoCallback callback) {
			this.callback = callback;
		}

		/**
		 * Stores the id before requesting, so a later loadGroupData retries the same group.
		 */
		public void loadGroupDataById(String groupId) {
			this.groupId = groupId;
			RequestUtils.getGroupData(groupId, responseListener);
		}

		/**
		 * Unlike loadManagerAvatar, this does not compare urls; any non-null bitmap goes to
		 * onAvatarLoaded, which sets the header avatar.
		 */
		public void loadAvatar(String url, int realWidth) {
			dnImg.dnImg(url, realWidth, new DnImg.OnDnImgListener() {
				
				@Override
				public void onProgress(String url, int current, int count) {
					
				}
				
				@Override
				public void onFinish(String url, String localPath, Bitmap bm) {
					if(callback != null) {
						if(bm != null) {
							callback.onAvatarLoaded(bm);
						}
					}
				}
			});
		}

		/**
		 * Removes the shared responseListener from RequestUtils, so responses to requests issued
		 * by this loader are no longer delivered to it.
		 */
		public void cancelRequests() {
			RequestUtils.removeOnResponseListener(responseListener);
		}
	}

	/**
	 * Views are built first, so every field the callbacks touch already exists before bindLoader
	 * wires them up.
	 */
	public GroupInfoPage(Context context) {
		super(context);
		
		initViews(context);
		loader = new GroupInfoLoader();
		bindLoader(context);
	}
	
	/**
	 * Child 0 is the top bar and the last child is the StatusTips overlay, because showLoading
	 * adds it after initViews. The loop therefore shows only the rows in between, leaving
	 * banLayout hidden. With five rows plus the top bar and overlay (7 children), i runs from 1 to
	 * 5.
	 */
	private void showContent() {
		for(int i = 1; i < getChildCount() - 1; i++) {
			View v = getChildAt(i);
			if(v != null && v != banLayout) v.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Routes loader events to this page's views. A successful response with a null or empty
	 * manager list is treated the same as a failed load.
	 */
	private void bindLoader(final Context context) {
		loader.setCallback(new GroupInfoCallback() {

			@Override
			public void onLoadStart() {
				showLoading(context);
			}

			@Override
			public void onAvatarLoaded(Bitmap avatar) {
				avatarView.setImageBitmap(avatar);
			}

			// Example: data.manager is an empty list, so onHideStatus has just run and
			// onLoadFailed now shows the access-failure tip instead of rendering.
			@Override
			public void onDataLoaded(GroupListData.GroupData data) {
				if(data.manager != null) {
					if(data.manager.isEmpty()) {
						onLoadFailed();
					} else {
						setGroupData(data);
					}
				} else {
					onLoadFailed();
				}
			}

			// Uses statusTips without creating it, so it relies on onLoadStart having run
			// showLoading earlier in the same request.
			@Override
			public void onHideStatus() {
				statusTips.hide();
			}

			@Override
			public void onLoadFailed() {
				statusTips.showAccessFail();
			}
		});
	}
	
	/**
	 * Lays out the manager area: a hint row holding the manager count, a divider, and a horizontal
	 * scroller wrapping managerContainer. setGroupData fills managerContainer with ManagerItemView
	 * cells.
	 */
	private void addManagerSection(LinearLayout managerLayout, Context context) {
		LinearLayout.LayoutParams hintLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
		hintLP.leftMargin = Utils.getRealPixel2(30);
		LinearLayout hintLayout = new LinearLayout(context);
		hintLayout.setGravity(Gravity.CENTER_VERTICAL);
		hintLayout.setOrientation(LinearLayout.VERTICAL);
		managerLayout.addView(hintLayout, hintLP);
		
		managerCountView = new TextView(context);
		managerCountView.setTextColor(0xff666666);
		managerCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		LinearLayout.LayoutParams managerCountViewLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		hintLayout.addView(managerCountView, managerCountViewLP);
		
		managerDivider = new View(context);
		managerDivider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
		LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		dividerLP.leftMargin = Utils.getRealPixel2(30);
		managerLayout.addView(managerDivider, dividerLP);
		
		HorizontalScrollView scrollView = new HorizontalScrollView(context);
		scrollView.setHorizontalScrollBarEnabled(false);
		managerLayout.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		managerContainer = new LinearLayout(context);
		managerContainer.setOrientation(LinearLayout.HORIZONTAL);
		managerContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		FrameLayout.LayoutParams containerLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		scrollView.addView(managerContainer, containerLP);
	}
	
	/**
	 * Places the avatar on the left and the gift entry on the right. The name and title column
	 * sits between them through the RIGHT_OF and LEFT_OF rules, which is why both views get
	 * generated ids before the rules are added.
	 */
	private void addHeaderSection(RelativeLayout headerLayout, Context context) {
		RelativeLayout.LayoutParams avatarViewLP = new RelativeLayout.LayoutParams(Utils.getRealPixel2(120), Utils.getRealPixel2(120));
		avatarView = new RoundedImageView(context);
		avatarView.setId(Utils.generateViewId());
		avatarView.setOval(true);
		avatarView.setOnClickListener(this);
		avatarViewLP.setMargins(Utils.getRealPixel2(30), Utils.getRealPixel2(25), Utils.getRealPixel2(15), 0);
		headerLayout.addView(avatarView, avatarViewLP);
		
		giftEntry = new LinearLayout(context);
		giftEntry.setId(Utils.generateViewId());
		giftEntry.setOnClickListener(this);
		giftEntry.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams giftEntryLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		giftEntryLP.addRule(RelativeLayout.CENTER_VERTICAL);
		giftEntryLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		giftEntryLP.rightMargin = Utils.getRealPixel2(40);
		headerLayout.addView(giftEntry, giftEntryLP);
		
		ImageView giftIcon = new ImageView(context);
		giftIcon.setImageResource(R.drawable.hongbao);
		LinearLayout.LayoutParams giftIconLP = new LinearLayout.LayoutParams(Utils.getRealPixel2(48), Utils.getRealPixel2(48));
		giftIconLP.gravity = Gravity.CENTER_HORIZONTAL;
		giftEntry.addView(giftIcon, giftIconLP);
		
		TextView giftTextView = new TextView(context);
		giftTextView.setTextColor(0xfffa5e27);
		giftTextView.setText("红包讨教");
		giftTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		LinearLayout.LayoutParams giftTextViewLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		giftTextViewLP.topMargin = Utils.getRealPixel2(2);
		giftEntry.addView(giftTextView, giftTextViewLP);
		
		LinearLayout infoLayout = new LinearLayout(context);
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams infoLayoutLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		infoLayoutLP.addRule(RelativeLayout.CENTER_VERTICAL);
		// The column is bounded on both sides, so a long nickname is ellipsized by nameView
		// instead of running under the gift entry.
		infoLayoutLP.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
		infoLayoutLP.addRule(RelativeLayout.LEFT_OF, giftEntry.getId());
		infoLayoutLP.rightMargin = Utils.getRealPixel2(30);
		headerLayout.addView(infoLayout, infoLayoutLP);
		
		LinearLayout.LayoutParams nameViewLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameView = new TextView(context);
		nameView.setSingleLine();
		nameView.setEllipsize(TextUtils.TruncateAt.END);
		nameView.setTextColor(0xff333333);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		infoLayout.addView(nameView, nameViewLP);
		
		TextView titleView = new TextView(context);
		titleView.setTextColor(0xff999999);
		titleView.setText("讲师");
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		LinearLayout.LayoutParams titleViewLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleViewLP.topMargin = Utils.getRealPixel2(6);
		infoLayout.addView(titleView, titleViewLP);
	}
	
	/**
	 * Adds a left-aligned title and a right-aligned arrow to a row; clicks are handled by the row
	 * itself, which registers this page as its listener.
	 */
	private void addMenuItem(RelativeLayout parent, Context context, String title) {
		TextView itemTitleView = new TextView(context);
		itemTitleView.setTextColor(0xff666666);
		itemTitleView.setText(title);
		itemTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		RelativeLayout.LayoutParams itemTitleViewLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		itemTitleViewLP.addRule(RelativeLayout.CENTER_VERTICAL);
		itemTitleViewLP.leftMargin = Utils.getRealPixel2(30);
		parent.addView(itemTitleView, itemTitleViewLP);
		
		ImageButton arrowIcon = new ImageButton(getContext());
		arrowIcon.setButtonImage(R.drawable.framework_item_arrow_icon, R.drawable.framework_item_arrow_icon);
		RelativeLayout.LayoutParams arrowIconLP = new RelativeLayout.LayoutParams(Utils.getRealPixel2(14), Utils.getRealPixel2(24));
		arrowIconLP.addRule(RelativeLayout.CENTER_VERTICAL);
		arrowIconLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		arrowIconLP.rightMargin = Utils.getRealPixel2(30);
		parent.addView(arrowIcon, arrowIconLP);
	}
	
	/**
	 * Uses the same index range as showContent, so the top bar and the overlay stay visible while
	 * every row between them is set to GONE, banLayout included.
	 */
	private void hideContent() {
		for(int i = 1; i < getChildCount() - 1; i++) {
			View v = getChildAt(i);
			if(v != null) v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Creates the overlay only once and reuses it for later loads.
	 */
	private void showLoading(Context context) {
		if(statusTips == null) {
			statusTips = new StatusTips(context);
			RelativeLayout.LayoutParams statusTipsLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			statusTipsLP.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Adding the overlay after all rows makes it the last child, which the index bounds in
			// showContent and hideContent depend on.
			addView(statusTips, statusTipsLP);
			
			// Retry goes through loader.loadGroupData, reusing the group id from the last
			// loadGroupDataById.
			statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
				@Override
				public void onRetry() {
					loader.loadGroupData();
				}
			});
			
			// Ties content visibility to the overlay: rows disappear while a loading or failure
			// tip is shown and come back when it hides.
			statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
				
				@Override
				public void onVisibleChanged(boolean isVisible) {
					if(isVisible) {
						hideContent();
					} else {
						showContent();
					}
				}
			});
		}
		statusTips.showLoading();
	}
	
	/**
	 * Builds the page as a vertical chain of RelativeLayout children, each placed BELOW the
	 * previous one by generated id: top bar, header, managers, share row, notice row, ban row. The
	 * order of addView calls also fixes the child indices used by showContent and hideContent.
	 */
	private void initViews(Context context) {
		RelativeLayout.LayoutParams topbarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
		topbarLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topbar = new TopBar(context);
		topbar.setId(Utils.generateViewId());
		addView(topbar, topbarLP);
		
		RelativeLayout.LayoutParams backButtonLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backButtonLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backButtonLP.addRule(RelativeLayout.CENTER_VERTICAL);
		
		backButton = new ImageButton(getContext());
		backButton.setOnClickListener(this);
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		topbar.addView(backButton, backButtonLP);
		
		titleView = new TextView(context);
		titleView.setTextColor(0xff333333);
		titleView.setText("群信息");
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		RelativeLayout.LayoutParams titleViewLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		topbar.addView(titleView, titleViewLP);
		
		RelativeLayout headerLayout = new RelativeLayout(context);
		headerLayout.setBackgroundColor(0xffffffff);
		headerLayout.setId(Utils.generateViewId());
		headerLayout.setPadding(0, 0, 0, Utils.getRealPixel2(25));
		android.widget.RelativeLayout.LayoutParams headerLayoutLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerLayoutLP.addRule(RelativeLayout.BELOW, topbar.getId());
		headerLayoutLP.topMargin = Utils.getRealPixel2(20);
		addView(headerLayout, headerLayoutLP);
		addHeaderSection(headerLayout, context);
		
		LinearLayout managerLayout = new LinearLayout(context);
		managerLayout.setId(Utils.generateViewId());
		managerLayout.setBackgroundColor(0xffffffff);
		managerLayout.setOrientation(LinearLayout.VERTICAL);
		android.widget.RelativeLayout.LayoutParams managerLayoutLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		managerLayoutLP.addRule(RelativeLayout.BELOW, headerLayout.getId());
		managerLayoutLP.topMargin = Utils.getRealPixel2(20);
		addView(managerLayout, managerLayoutLP);
		addManagerSection(managerLayout, context);
		
		shareLayout = new RelativeLayout(context);
		shareLayout.setId(Utils.generateViewId());
		shareLayout.setBackgroundColor(0xffffffff);
		shareLayout.setOnClickListener(this);
		RelativeLayout.LayoutParams shareLayoutLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(91));
		shareLayoutLP.addRule(RelativeLayout.BELOW, managerLayout.getId());
		shareLayoutLP.topMargin = Utils.getRealPixel2(20);
		addView(shareLayout, shareLayoutLP);
		
		View shareItemDivider = new View(context);
		shareItemDivider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
		RelativeLayout.LayoutParams shareItemDividerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		shareItemDividerLP.leftMargin = Utils.getRealPixel2(30);
		shareItemDividerLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		shareLayout.addView(shareItemDivider, shareItemDividerLP);
		addMenuItem(shareLayout, context, "分享会介绍");
		
		noticeLayout = new RelativeLayout(context);
		noticeLayout.setId(Utils.generateViewId());
		noticeLayout.setBackgroundColor(0xffffffff);
		noticeLayout.setOnClickListener(this);
		RelativeLayout.LayoutParams noticeLayoutLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		noticeLayoutLP.addRule(RelativeLayout.BELOW, shareLayout.getId());
		addView(noticeLayout, noticeLayoutLP);
		
		noticeStatusView = new TextView(context);
		noticeStatusView.setTextColor(0xffaaaaaa);
		noticeStatusView.setIncludeFontPadding(false);
		noticeStatusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		RelativeLayout.LayoutParams noticeStatusViewLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		noticeStatusViewLP.addRule(RelativeLayout.CENTER_VERTICAL);
		noticeStatusViewLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		noticeStatusViewLP.rightMargin = Utils.getRealPixel2(60);
		noticeLayout.addView(noticeStatusView, noticeStatusViewLP);
		
		addMenuItem(noticeLayout, context, "分享会公告");

		banLayout = new RelativeLayout(context);
		banLayout.setId(Utils.generateViewId());
		banLayout.setBackgroundColor(0xffffffff);
		banLayout.setOnClickListener(this);
		// Starts hidden; nothing in this class makes it visible, and showContent skips it when it
		// sets the other content rows to VISIBLE.
		banLayout.setVisibility(View.GONE);
		RelativeLayout.LayoutParams banLayoutLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		banLayoutLP.addRule(RelativeLayout.BELOW, noticeLayout.getId());
		banLayoutLP.topMargin = Utils.getRealPixel2(20);
		addView(banLayout, banLayoutLP);
		
		banStatusView = new TextView(context);
		banStatusView.setText("未设置");
		banStatusView.setTextColor(0xffaaaaaa);
		banStatusView.setIncludeFontPadding(false);
		banStatusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		RelativeLayout.LayoutParams banStatusViewLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		banStatusViewLP.addRule(RelativeLayout.CENTER_VERTICAL);
		banStatusViewLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		banStatusViewLP.rightMargin = Utils.getRealPixel2(60);
		banLayout.addView(banStatusView, banStatusViewLP);
		
		addMenuItem(banLayout, context, "禁言名单");
	}

	/**
	 * The gift, avatar, share and notice branches read groupData fields filled in by setGroupData.
	 */
	@Override
	public void onClick(View v) {
		if(v == backButton) {
			((Activity)getContext()).onBackPressed();
		} else if(v == giftEntry) {
			// Sending to yourself is refused with a toast. Otherwise the page is a new
			// red-envelope request aimed at the group owner.
			if(!Configure.getLoginUid().equals(groupData.user.user_id)) {
				CreateOrReplyPage replyPage = new CreateOrReplyPage(getContext());
				replyPage.setTargetId(groupData.user.user_id);
				replyPage.setOkBtnText("塞钱进红包");
				replyPage.setPageType(CreateOrReplyPage.PAGETYPE_NEW_HONGBAO);
				// When the request page closes, a chat with the group owner is opened.
				replyPage.setOnCloseListener(new CreateOrReplyPage.OnCloseListener() {
					@Override
					public void close() {
						Main.getInstance().openChatPage(groupData.user.user_id, groupData.user.nickname);
					}
				});
				Main.getInstance().popupPage(replyPage, true);
			} else {
				Toast.makeText(getContext(), "不能对自己发起红包讨教", 0).show();
			}
		} else if(v == avatarView) {
			// The user-centre page is loaded by key and configured reflectively through callMethod
			// with the owner's user id.
			IPage page = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER, getContext());
			page.callMethod("setUserInfo", groupData.user.user_id);
			Main.getInstance().popupPage(page, true);
		} else if(v == shareLayout) {
			IPage page = PageLoader.loadPage(PageLoader.PAGE_MEETING_DETAIL, getContext());
			page.callMethod("setShareId", groupData.meeting.share_id, "");
			Main.getInstance().popupPage(page, true);
		} else if(v == noticeLayout) {
			// The notice page opens only when a notice exists and isResult() is true, the same
			// test setGroupData uses to show the notice as set or unset.
			if(groupData.notice != null && groupData.notice.isResult()) {
				NoticePage noticePage = new NoticePage(getContext());
				noticePage.setNotice(groupData.notice);
				Main.getInstance().popupPage(noticePage, true);
			} else {
				Toast.makeText(getContext(), "未设置分享会公告哦", 0).show();
			}
		} else if(v == banLayout) {
			
		}
	}
	
	/**
	 * Stops listening for group-data responses before the base class closes the page.
	 */
	@Override
	public void onClose() {
		loader.cancelRequests();
		super.onClose();
	}

	/**
	 * Renders only when user, manager and meeting are all non-null. A partial object that has only
	 * a group_id triggers a fetch whose response comes back here through onDataLoaded. A null
	 * argument is stored and nothing else happens.
	 */
	public void setGroupData(GroupListData.GroupData groupData) {
		this.groupData = groupData;
		
		if(this.groupData != null && this.groupData.user != null && this.groupData.manager != null && this.groupData.meeting != null) {
			nameView.setText(this.groupData.user.nickname);
			// The notice status shows its set text in dark colour, or its unset text in light
			// grey, based on the same null and isResult() test.
			noticeStatusView.setText(groupData.notice != null && groupData.notice.isResult() ? "已设置" : "未设置");
			noticeStatusView.setTextColor(groupData.notice != null && groupData.notice.isResult() ? 0xff333333 : 0xffaaaaaa);
			managerCountView.setText("管理员(" + this.groupData.manager.size() + ")");
			// Clearing first keeps repeated calls from stacking duplicate manager cells.
			managerContainer.removeAllViews();
			managerDivider.setVisibility(this.groupData.manager.size() > 0 ? View.VISIBLE : View.GONE);
			// Example: three managers give a count text of 3 and three cells with a scaled 40 left
			// margin, plus three avatar downloads. Each download is requested at the scaled 100
			// width that matches the cell's avatar size.
			for (int i = 0; i < this.groupData.manager.size(); i++) {
				ManagerItemView item = new ManagerItemView(getContext());
				item.setNickname(this.groupData.manager.get(i).nickname);
				item.setUserId(this.groupData.manager.get(i).user_id);
				LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				itemLp.leftMargin = Utils.getRealPixel2(40);
				managerContainer.addView(item, itemLp);
				loader.loadManagerAvatar(item, this.groupData.manager.get(i).user_icon, Utils.getRealPixel2(100));
			}
			// The owner avatar is requested at the scaled 120 width of the header avatar.
			loader.loadAvatar(this.groupData.user.user_icon, Utils.getRealPixel2(120));
		} else if(groupData != null) {
			loader.loadGroupDataById(groupData.group_id);
		}
	}
}
