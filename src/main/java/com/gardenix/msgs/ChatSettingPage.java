/*
 * A settings page for a chat with one other user: a top bar with back button and title, a row with
 * that user's avatar and name, and report and clear-history items. After construction, setUserId
 * binds the page to a user. It shows an initial name, registers netAccessListener with
 * UserInfoLoader and requests fresh info, and the listener later updates the name and icon when
 * the reply's id matches userId. A single click listener routes every tap by comparing the clicked
 * view with the stored fields. The listener registration is removed on the back button and in
 * onClose, and onClose also stops all DnImg downloads.
 */
package com.gardenix.msgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.common.mqttchat.User;
import com.gardenix.common.mqttchat.UserInfo;
import com.gardenix.common.share.ReportPage;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.request.RequestUtils;
import com.gardenix.setting.AboutPage;
import com.gardenix.utils.DialogUtils;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public class ChatSettingPage extends BasePage {
	/**
	 * Called after the confirmation dialog deletes the local messages and before the server-side
	 * clear request is sent.
	 */
	public static interface OnClearHistoryListener {
		public void OnClearHistory();
	}
	private OnClearHistoryListener clearHistoryListener;
	private TopBar topBar;
	private ImageButton backButton;
	private LinearLayout contentLayout;
	private RelativeLayout userInfoLayout;
	private RoundedImageView userIcon;
	private TextView nameText;
	
	private SettingItemView reportItem;
	private SettingItemView clearHistoryItem;
	/**
	 * First entry of the latest network reply, assigned even when its id differs from userId; the
	 * user row reads it to decide whether to open a user center page.
	 */
	private UserInfo userInfo;
	
	/**
	 * Null until setUserId runs; the user-row click is ignored while it is null.
	 */
	private String userId;
	
	private UserInfoLoader.NetAccessListener netAccessListener = new UserInfoLoader.NetAccessListener(){
		@Override
		public void onGetUserInfo(UserInfo[] userInfos) {
			// Only the first returned entry is used, and the name is kept unchanged when the reply
			// carries a null name.
			if(userInfos != null && userInfos.length > 0){
				UserInfo retUserInfo = userInfos[0];
				userInfo = retUserInfo;
				if(retUserInfo != null){
					if(retUserInfo.id.equals(userId)){
						if(retUserInfo.name != null){
							nameText.setText(retUserInfo.name);
						}
					}
					if(retUserInfo.id.equals(userId)){
						setUserIcon(retUserInfo.icon);
					}
				}
			}
		}
	};
	
	
	/**
	 * Owned by this page, so onClose can stop every download it started.
	 */
	private DnImg dnImg = new DnImg();
	public ChatSettingPage(Context context) {
		super(context);
		
		initViews(context);
	}
	
	private void initViews(Context context){
		this.setBackgroundColor(this.getResources().getColor(R.color.app_bg_color));
		RelativeLayout.LayoutParams lp = null;
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topBar = new TopBar(context);
		// A generated id lets contentLayout be placed BELOW the top bar.
		topBar.setId(Utils.generateViewId());
		addView(topBar, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		// clickListener is declared further down, but instance field initializers run before the
		// constructor body, so it is already assigned when initViews runs here.
		backButton.setOnClickListener(clickListener);
		topBar.addView(backButton, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView title = new TextView(context);
		title.setText("聊天信息设置");
		title.setTextColor(0xff333333);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		topBar.addView(title, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, topBar.getId());
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		addView(contentLayout, lp);
		
		LinearLayout.LayoutParams llp = null;
		llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(160));
		llp.topMargin = Utils.getRealPixel2(30);
		userInfoLayout = new RelativeLayout(context);
		userInfoLayout.setBackgroundColor(0xffffffff);
		contentLayout.addView(userInfoLayout, llp);
		userInfoLayout.setOnClickListener(clickListener);
		
		lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(100));
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = Utils.getRealPixel2(30);
		userIcon = new RoundedImageView(context);
		userIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		userIcon.setCornerRadius(Utils.getRealPixel2(10));
		userIcon.setBorderWidth(1);
		userIcon.setBorderColor(0xffebebeb);
		userIcon.setMutateBackground(true);
		userIcon.setOval(true);
		// Given an id so nameText can be laid out RIGHT_OF the icon.
		userIcon.setId(Utils.generateViewId());
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.head_icon);  
		userIcon.setImageBitmap(icon);
		userInfoLayout.addView(userIcon, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, userIcon.getId());
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = Utils.getRealPixel2(15);
		nameText = new TextView(context);
		nameText.setId(Utils.generateViewId());
		nameText.setTextColor(0xff000000);
		// Without a unit, setTextSize uses scaled pixels.
		nameText.setTextSize(16);
		nameText.setSingleLine();
		nameText.setEllipsize(TextUtils.TruncateAt.END);
		// Integer division happens first, e.g. a 1000 px screen gives 1000/3*2 = 333*2 = 666 px;
		// longer names are cut with an ellipsis.
		nameText.setMaxWidth(Utils.getScreenW()/3*2);
		userInfoLayout.addView(nameText, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.rightMargin = Utils.getRealPixel2(30);
		final ImageView arrow = new ImageView(context);
		arrow.setBackgroundDrawable(Utils.newSelector(context, R.drawable.framework_arrow_right_gray, R.drawable.framework_arrow_right_gray));
		userInfoLayout.addView(arrow, lp);
						
		llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		llp.topMargin = Utils.getRealPixel2(30);
		reportItem = new SettingItemView(context);
		reportItem.setTitle("举报");
		reportItem.setOnClickListener(clickListener);
		contentLayout.addView(reportItem, llp);
		
		llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		clearHistoryItem = new SettingItemView(context);
		clearHistoryItem.setTitle("清空聊天记录");
		// Last row in the list, so it has no bottom divider.
		clearHistoryItem.hideDivider();
		clearHistoryItem.setOnClickListener(clickListener);
		contentLayout.addView(clearHistoryItem, llp);
	}
	
	/**
	 * A tappable settings row with a title on the left, an arrow on the right and a thin bottom
	 * divider inset from the left edge.
	 */
	static class SettingItemView extends RelativeLayout{
		private TextView titleText;
		private ImageButton arrowButton;
		private String title;
		private View divider;
		public SettingItemView(Context context) {
			super(context);
			initViews(context);
		}
		
		private void initViews(Context context){
			// The background is a selector built from white and the item_cilck colour.
			this.setBackgroundDrawable(Utils.newSelector(context, R.color.white, R.color.item_cilck));
			RelativeLayout.LayoutParams lp = null;
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = Utils.getRealPixel2(30);
			lp.addRule(CENTER_VERTICAL);
			titleText = new TextView(context);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			titleText.setTextColor(0xff000000);
			addView(titleText, lp);
			
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_RIGHT);
			lp.addRule(CENTER_VERTICAL);
			lp.rightMargin = Utils.getRealPixel2(30);
			arrowButton = new ImageButton(context);
			arrowButton.setBackgroundDrawable(Utils.newSelector(context, R.drawable.framework_arrow_right_gray, R.drawable.framework_arrow_right_gray));
			addView(arrowButton, lp);
			
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			lp.leftMargin = Utils.getRealPixel2(30);
			lp.addRule(ALIGN_PARENT_BOTTOM);
			divider = new View(context);
			divider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			addView(divider, lp);
		}
		
		public void hideDivider(){
			divider.setVisibility(View.GONE);
		}
		
		public void setArrowBackground(int resId, int resPressId){
			arrowButton.setBackgroundDrawable(Utils.newSelector(getContext(), resId, resPressId));
		}
		
		public void setTitle(String title){
			titleText.setText(title);
			// The title is kept in a field so getTitle returns it without reading it back from the
			// TextView.
			this.title = title;
		}
		
		public String getTitle(){
			return title;
		}
	}
	
	private OnClickListener clickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Unregisters before leaving so a late user-info reply no longer reaches this page;
			// the cast requires the page's context to be an Activity.
			if(v == backButton){
				UserInfoLoader.removeNetAccessListener(netAccessListener);
				((Activity)getContext()).onBackPressed();
			} else if(v == clearHistoryItem){
				AlertDialog.Builder alertDialog = DialogUtils.getAlertDialog(getContext(), false);
				// The prompt quotes whatever name nameText currently shows.
				alertDialog.setMessage("\n"+"确定清空和 "+nameText.getText() +" 聊天记录吗？"+"\n");
				
				// The positive button is labelled Cancel and does nothing; the deletion is on the
				// negative button labelled Clear.
				alertDialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				alertDialog.setNegativeButton("清空", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the local rows for userId from the database directory built for
						// the logged-in uid, then notifies the listener, sends the server request
						// and shows a toast, in that order.
						MQTTChatMsgDb.getInstance().deleteByUserId(userId, Utils.buildDbDir(Configure.getLoginUid())); //清空聊天记录
						if(clearHistoryListener != null){
							clearHistoryListener.OnClearHistory();
						}
						clearHistory(userId);
						Toast.makeText(getContext(), "已清空聊天记录", Toast.LENGTH_SHORT).show();
					}
				});
				alertDialog.show();
			} else if(v == reportItem){
				ReportPage reportPage = new ReportPage(getContext());
				reportPage.setReportParams("user", userId);
				Main.getInstance().popupPage(reportPage);
			} else if(v == userInfoLayout && userId != null){
				if(userId.length() > 5){
					if(userInfo != null && userInfo.isLecturer()){
						IPage userMainPage = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER, getContext());
						userMainPage.callMethod("setUserInfo", userId);
						Main.getInstance().popupPage(userMainPage, true);
					}
				} else {
					AboutPage page = new AboutPage(getContext());
					Main.getInstance().popupPage(page);
				}
			}
		}};
		
		/**
		 * Sends the server-side request to clear messages with uid, separate from the local
		 * database delete.
		 */
		private void clearHistory(String uid){
			RequestUtils.clearHistoryMsg(uid);
		}
		
		private void setUserIcon(String url){
			// The requested size matches the icon's getRealPixel2(100) box; both the cache and the
			// finish callback set the icon when they deliver a non-null bitmap.
			dnImg.dnImg(url, Utils.getRealPixel2(100), new DnImg.OnDnImgCacheListener(){

				@Override
				public void onProgress(String path, int pos, int size) {
					
				}

				@Override
				public void onCache(String path, String filePath, Bitmap bitmap) {
					if(path != null && bitmap != null){
						userIcon.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onFinish(String path, String filePath, Bitmap bitmap) {
					if(path != null && bitmap != null){
						userIcon.setImageBitmap(bitmap);
					}
				}});
		}

	/**
	 * This hook and the three below return false, so this page handles none of these events.
	 */
	@Override
	public boolean onActivityKeyDown(int requestCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onActivityKeyUp(int requestCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public boolean onBack() {
		return false;
	}

	@Override
	public void onClose() {
		super.onClose();
		// Stops downloads and removes the listener, so replies that arrive after the page closes
		// do not update its views.
		if(dnImg != null){
			dnImg.stopAll();
		}
		UserInfoLoader.removeNetAccessListener(netAccessListener);
	}

	@Override
	public void onRestore() {
		
	}
	
	public void setOnClearHistoryListener(OnClearHistoryListener listener){
		clearHistoryListener = listener;
	}
	
	/**
	 * The name finally shown is the stored name when User.getUserInfo returns true with a non-null
	 * name, otherwise the nickname when non-null, else the uid. A later network reply with a
	 * matching id may replace it.
	 */
	public void setUserId(String uid, String nickName){
		userId = uid;
		// nameText is checked against null here, but the lines below call it without a check.
		if(nickName != null && nameText != null){
			nameText.setText(nickName);
		} else if(uid != null && nameText != null){
			nameText.setText(uid);
		}
		// The lookup object carries only the id; User.getUserInfo fills the other fields when it
		// finds the user.
		UserInfo retUserInfo = new UserInfo();
		retUserInfo.id = uid;
		if(User.getUserInfo(retUserInfo, false) && retUserInfo.name != null){
			nameText.setText(retUserInfo.name);
		} else if(nickName == null){
			nameText.setText(uid);
		}
		
		// The listener is registered before the request goes out, so the reply cannot arrive
		// before anyone listens.
		UserInfoLoader.addNetAccessListener(netAccessListener);
		UserInfoLoader.getUserInfo(retUserInfo);
	}
}
