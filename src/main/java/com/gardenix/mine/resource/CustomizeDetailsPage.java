/*
 * Shows a popup card with the details of one customization request and lets the viewer act on it
 * according to its status and to whether the logged-in user created it. setCustomizeId starts the
 * detail request. detailListener then hides the loading tips, plays the scale-in animation and
 * passes the data to setPageInfo, which stores it in customizeData and picks the visible buttons,
 * status row and state icon. onClick reads customizeData to send cancel or reject operations
 * through operateListener, or to create or pick a private resource that is sent through
 * resourceListener. On success both listeners store a sent chat message locally, close the page
 * and notify the state change listener; onClose unregisters all three listeners and stops image
 * downloads.
 */
package com.gardenix.mine.resource;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.ctrls.AlertBtmChooseDialog;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.edit.ImageBrowserNoTitle;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller.RequestState;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.AlbumsListData;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.CustomizeData;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.sendmsg.PriceSettingPage;
import com.gardenix.sendmsg.SendMsgPage;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.utils.dn.DnImg.OnDnImgListener;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.List;

/**
 * One page object is the click listener for every tappable view; onClick tells them apart by
 * comparing references.
 */
public class CustomizeDetailsPage extends BasePage implements View.OnClickListener {
	private RelativeLayout container;
	private RoundedImageView userAvatar;
	private TextView nicknameText;
	private TextView descriptionText;
	private RoundedImageView coverImage;
	private TextView cancelButton;
	private TextView rejectButton;
	private TextView replyButton;
	private TextView viewPrivateButton;
	private ImageView closeButton;
	private TextView priceText;
	private ImageView stateIcon;
	private IconButton statusButton;
	private StatusTips statusTips;
	
	/**
	 * Created lazily by the first image download in setPageInfo and shared by the cover and avatar
	 * downloads, so onClose can stop both through one object.
	 */
	private DnImg dnImg;
	/**
	 * Assigned only in setPageInfo. The reply, view-private and cover views start GONE and become
	 * visible only there, so their click branches run after this field is set.
	 */
	private CustomizeData customizeData;
	private OnCustomizeStateChangeListener stateChangeListener;
	private ProgressDialog progressDialog;
	/**
	 * Set to "cancel" or "reject" just before an operate request so the response listeners can
	 * choose the message recipient and state; it stays null until one of those buttons is clicked.
	 */
	private String pendingAction;
	
	/**
	 * Fired after a successful operation or resource send, right after this page has been closed.
	 */
	public interface OnCustomizeStateChangeListener {
		void onStateChange();
	}
	
	/**
	 * Builds the whole view tree up front; nothing shows until setCustomizeId's response arrives,
	 * because the container starts INVISIBLE.
	 */
	public CustomizeDetailsPage(Context context) {
		super(context);
		initViews(context);
	}
	
	/**
	 * The animator runs from 0.4 to 1 over 250 ms against the property name "zhy"; the update
	 * listener applies each value to alpha and both scales itself. The first frame therefore shows
	 * the card at 40% size and alpha, and the last at full size and opacity.
	 */
	private void playShowAnimation() {
		ObjectAnimator animator = ObjectAnimator.ofFloat(container, "zhy", 0.4f, 1).setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// initViews leaves the container INVISIBLE, so the first animation frame has to
				// reveal it.
				if (container.getVisibility() != View.VISIBLE) {
					container.setVisibility(View.VISIBLE);
				}
				float dolphin = (Float) animation.getAnimatedValue();
				container.setAlpha(dolphin);
				container.setScaleX(dolphin);
				container.setScaleY(dolphin);
			}
		});
		animator.start();
	}
	
	/**
	 * Lays out a semi-transparent black backdrop with a centered container. The container holds
	 * the white rounded card, the close button below it and the state icon pinned to the card's
	 * right edge. statusTips goes on the page root rather than the container, so the loading
	 * indicator shows while the card is still invisible.
	 */
	private void initViews(Context context) {
		setBackgroundColor(0x66000000);
		GradientDrawable d = new GradientDrawable();
		d.setColor(0xffffffff);
		d.setCornerRadius(Utils.getRealPixel2(15));
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		container = new RelativeLayout(context);
		container.setVisibility(View.INVISIBLE);
		addView(container, rlp);
		
		RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		flp.leftMargin = Utils.getRealPixel2(60);
		flp.rightMargin = Utils.getRealPixel2(60);
		LinearLayout detailsContainerLayout = new LinearLayout(context);
		detailsContainerLayout.setOrientation(LinearLayout.VERTICAL);
		detailsContainerLayout.setBackgroundDrawable(d);
		// The generated id is required because closeButton is placed BELOW this card and stateIcon
		// uses ALIGN_RIGHT against it.
		detailsContainerLayout.setId(Utils.generateViewId());
		container.addView(detailsContainerLayout,flp);
		
		GradientDrawable d2 = new GradientDrawable();
		d2.setColor(0xfffcfcfd);
		d2.setCornerRadii(new float[] { Utils.getRealPixel2(15), Utils.getRealPixel2(15), Utils.getRealPixel2(15), Utils.getRealPixel2(15), 0, 0, 0, 0 });
		d2.setCornerRadius(Utils.getRealPixel2(15));
		flp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		flp.leftMargin = Utils.getRealPixel2(60);
		flp.rightMargin = Utils.getRealPixel2(60);
		LinearLayout userInfoContainerLayout = new LinearLayout(context);
		userInfoContainerLayout.setOrientation(LinearLayout.VERTICAL);
		userInfoContainerLayout.setId(Utils.generateViewId());
		userInfoContainerLayout.setBackgroundDrawable(d2);
		detailsContainerLayout.addView(userInfoContainerLayout,flp);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		llp.topMargin = Utils.getRealPixel2(30);
		RelativeLayout userBrief= new RelativeLayout(context);
		userInfoContainerLayout.addView(userBrief,llp);
		
		rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		userAvatar = new RoundedImageView(context);
		userAvatar.setOval(true);
		userAvatar.setId(Utils.generateViewId());
		userAvatar.setImageResource(R.drawable.default_image_bg);
		userBrief.addView(userAvatar,rlp);
		
		rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		rlp.addRule(RelativeLayout.RIGHT_OF,userAvatar.getId());
		rlp.leftMargin = Utils.getRealPixel2(12);
		nicknameText = new TextView(context);
		nicknameText.setTextColor(0xffffffff);
		nicknameText.setTextColor(0xff333333);
		nicknameText.setSingleLine();
		nicknameText.setEllipsize(TextUtils.TruncateAt.END);
		nicknameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);	
		userBrief.addView(nicknameText,rlp);
		
		llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		llp.topMargin = Utils.getRealPixel2(17);
		priceText = new TextView(context);
		priceText.setTextColor(0xfffe9920);
		priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		userInfoContainerLayout.addView(priceText,llp);
		
		// A one-pixel-high divider line under the price.
		llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		llp.topMargin = Utils.getRealPixel2(27);
		View divider = new View(context);
		divider.setBackgroundColor(0xffededed);
		userInfoContainerLayout.addView(divider,llp);
		
		// Square cover slot sized by Utils.getRealPixel2(150); it stays GONE unless setPageInfo
		// finds a non-empty images URL, and tapping it opens the image browser.
		llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(150));
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		llp.topMargin = Utils.getRealPixel2(40);
		coverImage = new RoundedImageView(context);
		coverImage.setVisibility(View.GONE);
		coverImage.setOnClickListener(this);
		coverImage.setImageResource(R.drawable.default_image_bg);
		coverImage.setScaleType(ScaleType.CENTER_CROP);
		coverImage.setCornerRadius(Utils.getRealPixel2(10));
		detailsContainerLayout.addView(coverImage,llp);
		
		llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		llp.topMargin = Utils.getRealPixel2(35);
		llp.leftMargin = Utils.getRealPixel2(40);
		llp.rightMargin = Utils.getRealPixel2(40);
		descriptionText = new TextView(context);
		descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
		descriptionText.setTextColor(0xff333333);
		descriptionText.setText("");
		// These margins are placeholders; setPageInfo overwrites the top and bottom margins once
		// it knows which other views are visible.
		detailsContainerLayout.addView(descriptionText,llp);
		
		// The two fills are combined by Utils.newSelector into the background of each of the three
		// wide action buttons.
		GradientDrawable d3 = new GradientDrawable();
		d3.setCornerRadius(Utils.getRealPixel2(40));
		d3.setColor(0xfffebf27);
		GradientDrawable d4 = new GradientDrawable();
		d4.setCornerRadius(Utils.getRealPixel2(40));
		d4.setColor(0xfffed268);
		llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
		llp.leftMargin = Utils.getRealPixel2(40);
		llp.rightMargin = Utils.getRealPixel2(40);
		llp.topMargin = Utils.getRealPixel2(47);
		// Shown by setPageInfo only for the creator's own request with status "0".
		cancelButton = new TextView(context);
		cancelButton.setText("取消定制");
		cancelButton.setVisibility(View.GONE);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		cancelButton.setBackgroundDrawable(Utils.newSelector(d3, d4));
		cancelButton.setOnClickListener(this);
		detailsContainerLayout.addView(cancelButton,llp);
		
		llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
		llp.leftMargin = Utils.getRealPixel2(40);
		llp.rightMargin = Utils.getRealPixel2(40);
		llp.topMargin = Utils.getRealPixel2(47);
		// Shown together with rejectButton for other users' status "0" requests that have no
		// recorded reply yet.
		replyButton = new TextView(context);
		replyButton.setText("回复定制");
		replyButton.setOnClickListener(this);
		replyButton.setVisibility(View.GONE);
		replyButton.setGravity(Gravity.CENTER);
		replyButton.setTextColor(Color.WHITE);
		replyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		replyButton.setBackgroundDrawable(Utils.newSelector(d3, d4));
		detailsContainerLayout.addView(replyButton,llp);
		
		llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(80));
		llp.topMargin = Utils.getRealPixel2(12);
		llp.bottomMargin = Utils.getRealPixel2(12);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		// A text-only button with a color state list instead of a filled background, placed under
		// the reply button.
		rejectButton = new TextView(context);
		rejectButton.setText("拒绝定制");
		rejectButton.setOnClickListener(this);
		rejectButton.setVisibility(View.GONE);
		rejectButton.setGravity(Gravity.CENTER_VERTICAL);
		rejectButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
		rejectButton.setTextColor(Utils.createColorStateList(0xff999999, 0xffcccccc));
		detailsContainerLayout.addView(rejectButton,llp);
		
		llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
		llp.leftMargin = Utils.getRealPixel2(40);
		llp.rightMargin = Utils.getRealPixel2(40);
		llp.topMargin = Utils.getRealPixel2(47);
		// Made visible by setPageInfo only when the status is "1".
		viewPrivateButton = new TextView(context);
		viewPrivateButton.setText("查看私货");
		viewPrivateButton.setGravity(Gravity.CENTER);
		viewPrivateButton.setTextColor(Color.WHITE);
		viewPrivateButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		viewPrivateButton.setBackgroundDrawable(Utils.newSelector(d3, d4));
		viewPrivateButton.setVisibility(View.GONE);
		viewPrivateButton.setOnClickListener(this);
		detailsContainerLayout.addView(viewPrivateButton,llp);
		
		llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.topMargin = Utils.getRealPixel2(28);
		llp.bottomMargin = Utils.getRealPixel2(37);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		// Icon-plus-text row that setPageInfo fills with either the wait icon or the finish icon
		// and the status text.
		statusButton = new IconButton(context);
		statusButton.setVisibility(View.GONE);
		statusButton.setOrientation(LinearLayout.HORIZONTAL);
		statusButton.setTextMarginLeft(Utils.getRealPixel2(8));
		statusButton.setTextColor(0xff666666);
		detailsContainerLayout.addView(statusButton,llp);
		
		rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.BELOW, detailsContainerLayout.getId());
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.topMargin = Utils.getRealPixel2(60);
        // Sits below the card; its click goes through Activity.onBackPressed instead of closing
        // the popup directly.
        closeButton = new ImageView(context);
		closeButton.setBackgroundDrawable(Utils.newSelector(context, R.drawable.customize_details_close_btn_normal
				, R.drawable.customize_details_close_btn_press));
		closeButton.setOnClickListener(this);
		container.addView(closeButton,rlp);
		
		rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(126), Utils.getRealPixel2(150));
		rlp.topMargin = Utils.getRealPixel2(80);
		rlp.addRule(RelativeLayout.ALIGN_RIGHT, detailsContainerLayout.getId());
		// Overlay badge at the card's top right; setPageInfo chooses its drawable or hides it.
		stateIcon = new ImageView(context);
		stateIcon.setVisibility(View.GONE);
		container.addView(stateIcon,rlp);

		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Added last to the page root, so it draws above the container.
		statusTips = new StatusTips(context);
		addView(statusTips, rlp);
	}
	
	/**
	 * Handles cancel and reject responses. Every state other than FINISH shows a shared progress
	 * dialog, created on first use; the dialog is dismissed in handleResult, not on FINISH.
	 */
	private OnResponseListener<Common> operateListener = new OnResponseListener<Common>() {
		
		// Cached results pass through this one-argument overload, which does nothing, so only a
		// real response changes the page.
		public void handleResult(Common result) { }

		@Override
		public void onRequestStateChange(RequestState requestState) {
			if (RequestState.FINISH != requestState) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getContext());
				}
				progressDialog.setMessage("请稍候...");
				progressDialog.show();
			}
		}

		@Override
		public void onCacheCallback(Common t) {
			handleResult(t);
		}

		@Override
		public void onResponse(Common t, String content, int errorCode) {
			handleResult(t, content, errorCode);
		}

		// A null result only dismisses the dialog. A successful result records a "customize"
		// message as sent, so the chat history reflects the new state of the request.
		public void handleResult(Common result, String content, int errorCode) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result != null) {
				if (DataResult.isSuccess(result.result)) {
					MQTTChatMsg chatMsg = new MQTTChatMsg();
					chatMsg.id = MQTTChat.getInstance().buildMsgId();
					chatMsg.msgType = "customize";
					// Stored in seconds, not milliseconds.
					chatMsg.time = System.currentTimeMillis() / 1000;
					chatMsg.price = customizeData.price;
					chatMsg.type = MQTTChatMsg.TYPE_SEND;
					chatMsg.status = 2;
					// The cancel button is shown only to the creator, so a cancel message goes to
					// receive_user_id; reject is shown only to other users, so its message goes
					// back to the creator in user_id.
					chatMsg.uid = "cancel".equals(pendingAction) ? customizeData.receive_user_id :  customizeData.user_id;
					chatMsg.cardTitle = customizeData.title;
					// "12" and "11" are the status values that setPageInfo maps to the cancel and
					// reject icons.
					chatMsg.typeState = "cancel".equals(pendingAction) ? "12" : "11";
					chatMsg.typeDes = "点击查看详情";
					chatMsg.thumb = customizeData.images;
					chatMsg.thumbUrl = customizeData.images;
					chatMsg.content = customizeData.description;
					chatMsg.typeId = customizeData.custom_id;
					// The message is stored in the database directory from MQTTChat; the page is
					// closed before the listener is notified.
					MQTTChatMsgDb.getInstance().add(chatMsg, MQTTChat.getInstance().getDBDir());
					Main.getInstance().closePopupPage(CustomizeDetailsPage.this);
					
					if (stateChangeListener != null) {
						stateChangeListener.onStateChange();
					}
				} else {
					// Concatenating with "" turns a null server message into the string "null"
					// instead of passing null to the toast.
					Toast.makeText(getContext(), result.message+"", 0).show();
				}
			}
		}
	};
	
	/**
	 * Loads the details: loading tips show for any state other than FINISH and hide on FINISH.
	 */
	private OnResponseListener<CustomizeData> detailListener = new OnResponseListener<CustomizeData>() {
		
		public void handleResult(CustomizeData result) { }

		@Override
		public void onRequestStateChange(RequestState requestState) {
			if (RequestState.FINISH != requestState) {
				statusTips.showLoading();
			} else {
				statusTips.hide();
			}
		}

		@Override
		public void onCacheCallback(CustomizeData t) {
			handleResult(t);
		}

		@Override
		public void onResponse(CustomizeData t, String content, int errorCode) {
			handleResult(t, content, errorCode);
		}

		// The card animates in even on failure; a null result then shows a toast and closes the
		// page at once.
		public void handleResult(CustomizeData result, String content, int errorCode) {
			statusTips.hide();
			playShowAnimation();
			if (result != null) {
				setPageInfo(result);
			} else {
				Toast.makeText(getContext(), "查询定制失败", 0).show();
				Main.getInstance().closePopupPage(CustomizeDetailsPage.this);
			}
		}
	};
	
	/**
	 * Handles the response from sending a chosen library resource as the reply. Progress handling
	 * matches operateListener, and cached results are likewise ignored.
	 */
	private OnResponseListener<ResourceData.Resource> resourceListener = new OnResponseListener<ResourceData.Resource>() {
		
		public void handleResult(ResourceData.Resource result) { }

		@Override
		public void onRequestStateChange(RequestState requestState) {
			if (RequestState.FINISH != requestState) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getContext());
				}
				progressDialog.setMessage("请稍候...");
				progressDialog.show();
			}
		}

		@Override
		public void onCacheCallback(ResourceData.Resource t) {
			handleResult(t);
		}

		@Override
		public void onResponse(ResourceData.Resource t, String content, int errorCode) {
			handleResult(t, content, errorCode);
		}

		public void handleResult(ResourceData.Resource result, String content, int errorCode) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result != null) {
				if (DataResult.isSuccess(result.result)) {
					MQTTChatMsg chatMsg = new MQTTChatMsg();
					chatMsg.id = MQTTChat.getInstance().buildMsgId();
					chatMsg.msgType = "customize";
					chatMsg.time = System.currentTimeMillis() / 1000;
					chatMsg.price = customizeData.price;
					chatMsg.type = MQTTChatMsg.TYPE_SEND;
					chatMsg.status = 2;
					// Reply is offered only to non-creators, who never see the cancel button, so
					// this normally resolves to the creator's user_id.
					chatMsg.uid = "cancel".equals(pendingAction) ? customizeData.receive_user_id :  customizeData.user_id;
					chatMsg.cardTitle = customizeData.title;
					// "1" is the status value that setPageInfo treats as settled, showing the
					// view-private button.
					chatMsg.typeState = "1";
					chatMsg.typeDes = "点击查看详情";
					chatMsg.thumb = customizeData.images;
					chatMsg.thumbUrl = customizeData.images;
					chatMsg.content = customizeData.description;
					chatMsg.typeId = customizeData.custom_id;
					MQTTChatMsgDb.getInstance().add(chatMsg, MQTTChat.getInstance().getDBDir());
					Main.getInstance().closePopupPage(CustomizeDetailsPage.this);
					
					if (stateChangeListener != null) {
						stateChangeListener.onStateChange();
					}
				} else {
					Toast.makeText(getContext(), result.message + "", 0).show();
				}
			}
		}
	};
	
	/**
	 * Maps one CustomizeData onto the views. For status "0" it decides between the creator's
	 * cancel view and another user's reply or reject view. It then sets the texts and the state
	 * icon, starts image downloads, and adjusts the description spacing from the resulting
	 * visibilities. Null data leaves the page untouched.
	 */
	private void setPageInfo(final CustomizeData data) {
		if (data != null) {
			customizeData = data;
			boolean isOwn = false;
			// Counts as own only when user_id is non-empty and equals the logged-in uid, so a
			// missing user_id is treated as someone else's request.
			if (!TextUtils.isEmpty(data.user_id) && data.user_id.equals(Configure.getLoginUid())) {//是本人
				isOwn = true;
			}
			if ("0".equals(data.status)) {
				if (isOwn) {//没有确定的定制
					cancelButton.setVisibility(View.VISIBLE);
					rejectButton.setVisibility(View.GONE);
					replyButton.setVisibility(View.GONE);
					statusButton.setVisibility(View.VISIBLE);
					statusButton.setButtonImage(R.drawable.customize_details_wait_icon, R.drawable.customize_details_wait_icon);
					// The expiry text is appended directly to status_str with no separator.
					if (!TextUtils.isEmpty(data.expire)) {
						statusButton.setText(data.status_str + data.expire);
					} else {
						statusButton.setText(data.status_str);
					}
				} else {
					// A non-creator whose reply is already recorded by ResourceTransferClient gets
					// no action buttons and no status row.
					if (!ResourceTransferClient.getInstance().isCustomizeReply(customizeData.custom_id)) {
						rejectButton.setVisibility(View.VISIBLE);
						replyButton.setVisibility(View.VISIBLE);
					}
				}
			} else if ("1".equals(data.status)) {//已确定
				viewPrivateButton.setVisibility(View.VISIBLE);
				statusButton.setVisibility(View.VISIBLE);
				statusButton.setButtonImage(R.drawable.customize_details_finish_icon, R.drawable.customize_details_finish_icon);
				statusButton.setText(data.status_str);
			} else if ("13".equals(data.status) || "11".equals(data.status) || "12".equals(data.status)) {//过期、拒绝或取消
				priceText.setTextColor(0xffbbbbbb);
			}
			
			nicknameText.setText(data.nickname);
			descriptionText.setText(data.description);
			priceText.setText(data.price_str);
			
			// Made visible first, then hidden again in the final branch for every status without a
			// badge, such as "0" and "1".
			stateIcon.setVisibility(View.VISIBLE);
			if ("11".equals(data.status)) {
				stateIcon.setImageResource(R.drawable.customize_details_reject_icon);
			} else if ("13".equals(data.status)) {
				stateIcon.setImageResource(R.drawable.customize_details_expire_icon);
			} else if ("12".equals(data.status)) {
				stateIcon.setImageResource(R.drawable.customize_details_cancel_icon);
			} else {
				stateIcon.setVisibility(View.GONE);
			}
			
			coverImage.setVisibility(TextUtils.isEmpty(data.images) ? View.GONE : View.VISIBLE);
			if (!TextUtils.isEmpty(data.images)) {
				if (dnImg == null) {
					dnImg = new DnImg();
				}
				// The download callback compares its URL with the current customizeData.images, so
				// a late bitmap from earlier data cannot replace the current cover.
				dnImg.dnImg(data.images, Utils.getRealPixel2(120), new OnDnImgListener() {
					
					@Override
					public void onFinish(String url, String savePath, Bitmap bitmap) {
						//确保图片属于当前的定制
						if (customizeData != null && !TextUtils.isEmpty(customizeData.images) && customizeData.images.equals(url)) {
							coverImage.setImageBitmap(bitmap);
						}
					}

					@Override
					public void onProgress(String url, int progress, int total) {
					
					}
				});
			}

			// The avatar uses the same URL check against user_icon; without an icon it keeps
			// default_image_bg.
			if (!TextUtils.isEmpty(data.user_icon)) {
				if (dnImg == null) {
					dnImg = new DnImg();
				}
				dnImg.dnImg(data.user_icon, Utils.getRealPixel2(120), new OnDnImgListener() {

					@Override
					public void onFinish(String url, String savePath, Bitmap bitmap) {
						//确保头像属于当前的定制
						if (customizeData != null && !TextUtils.isEmpty(customizeData.user_icon) && customizeData.user_icon.equals(url)) {
							userAvatar.setImageBitmap(bitmap);
						}
					}

					@Override
					public void onProgress(String url, int progress, int total) {

					}
				});
			}
			// Spacing depends on the visible views: a cover gives a top margin of 35 instead of
			// 55, and any action button or status row removes the 55 bottom margin. For example,
			// another user's status "11" request with an image gets top 35 and bottom 55, because
			// no buttons or status row are shown.
			boolean hasImage = coverImage.getVisibility() == View.VISIBLE;
			boolean hasAction = cancelButton.getVisibility() == View.VISIBLE 
					|| replyButton.getVisibility() == View.VISIBLE 
					|| viewPrivateButton.getVisibility() == View.VISIBLE;
			boolean hasStatus = statusButton.getVisibility() == View.VISIBLE; 
			int topMargin = hasImage ? Utils.getRealPixel2(35) : Utils.getRealPixel2(55);
			int bottomMargin = hasAction || hasStatus ? 0 : Utils.getRealPixel2(55);
			
			// The cast holds because initViews added descriptionText to a LinearLayout;
			// setLayoutParams makes the changed margins take effect.
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) descriptionText.getLayoutParams();
			llp.topMargin = topMargin;
			llp.bottomMargin = bottomMargin;
			descriptionText.setLayoutParams(llp);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The cast requires the page's context to be an Activity.
		if (v == closeButton) {
			((Activity)getContext()).onBackPressed();
		} else if (v == cancelButton) {
			// pendingAction is set before the request so that operateListener reads the matching
			// value.
			if (null != customizeData && !TextUtils.isEmpty(customizeData.custom_id)) {
				pendingAction = "cancel";
				RequestUtils.operateCustomize(customizeData.custom_id, "cancel", operateListener);
			}
		} else if (v == rejectButton) {
			if (customizeData != null && !TextUtils.isEmpty(customizeData.custom_id)) {
				// The reply state is checked again at click time, so a reply recorded after the
				// page was filled blocks the reject.
				if (!ResourceTransferClient.getInstance().isCustomizeReply(customizeData.custom_id)) {
					pendingAction = "reject";
					RequestUtils.operateCustomize(customizeData.custom_id, "reject", operateListener);
				} 
			}
		} else if (v == replyButton) {
			// Lets the user either record a new private resource (item 0) or pick one from their
			// library (item 1); if a reply is already recorded, only a toast is shown.
			if (!ResourceTransferClient.getInstance().isCustomizeReply(customizeData.custom_id)) {
				final AlertBtmChooseDialog dialog = new AlertBtmChooseDialog(getContext());
				dialog.setChoooseItems(new String[]{"新建私货", "从私货库选"});
				dialog.setOnChooseListener(new AlertBtmChooseDialog.OnItemChooseListener() {
					@Override
					public void OnItemChoose(int item) {
						dialog.dismiss();
						if(item == 0){
							//新建私货
							final ResourceInfo resourceInfo = new ResourceInfo();
							resourceInfo.price = customizeData.price;
							resourceInfo.customizeID = customizeData.custom_id;
							resourceInfo.sendType = ResourceInfo.SEND_TYPE_CUSTOMIZE;
							resourceInfo.resourceLevel = "private";
							resourceInfo.receiveId = customizeData.user_id;
							resourceInfo.customizeDes = customizeData.description;
							SendMsgPage sendMsgPage = new SendMsgPage(getContext());
							sendMsgPage.openCameraRecordPage();
							sendMsgPage.setResourceInfo(resourceInfo);
							Main.getInstance().popupPage(sendMsgPage);
							Main.getInstance().closePopupPage(CustomizeDetailsPage.this);
						}else if(item  == 1){
							//从私货库选
							final AlbumListPage albumListPage = new AlbumListPage(getContext());
							albumListPage.setUserId(Configure.getLoginUid());
							albumListPage.setPageType(AlbumListPage.TYPE_SINGLE_CHOOSE);
							Main.getInstance().popupPage(albumListPage);
							albumListPage.setOnResourceChooseListener(new AlbumListPage.OnResourceChooseListener() {

								@Override
								public void onChooseAlbum(List<AlbumsListData.Album> album) {

								}

								@Override
								public void onChooseResource(List<ResourceData.Resource> resources) {
									Main.getInstance().closePopupPage(albumListPage);
									// The library page is closed first. Null or empty selections
									// stop there, and only the first resource is used.
									if (resources != null && resources.size() > 0) {
										final ResourceInfo resourceInfo = new ResourceInfo();
										ResourceData.Resource resource = resources.get(0);
										resourceInfo.resourceId = resource.resource_id;
										resourceInfo.resourceType = resource.resource_type;
										resourceInfo.resourceLevel = "private";
										resourceInfo.price = customizeData.price;
										resourceInfo.resourceUrls = resource.resource_urls;
										resourceInfo.key = resource.resource_key;
										resourceInfo.description = resource.description;
										resourceInfo.resourceThumbUrl = resource.resource_thumb;
										resourceInfo.imageUrl = resource.image;
										resourceInfo.albumId = resource.album_id;
										resourceInfo.title = resource.title;
										resourceInfo.md5Num = resource.resource_md5;
										resourceInfo.m3u8IsComplete = 1;
										resourceInfo.previewStartTime = resource.preview_start;
										resourceInfo.previewEndTime = resource.preview_end;
										resourceInfo.receiveId = customizeData.user_id;
										resourceInfo.sendType = ResourceInfo.SEND_TYPE_CUSTOMIZE;
										resourceInfo.customizeID = customizeData.custom_id;
										resourceInfo.customizeDes = customizeData.description;

										// The copied resource, repriced to the request's price and
										// tagged with its id, goes to the price page. Its
										// confirmation closes that page and sends the resource
										// through resourceListener, whose success path also closes
										// this page.
										final PriceSettingPage priceSettingPage = new PriceSettingPage(getContext());
										priceSettingPage.setResource(resourceInfo);
										Main.getInstance().popupPage(priceSettingPage);
										priceSettingPage.setOnPriceSettingListener(new PriceSettingPage.OnPriceSettingListener() {
											@Override
											public void onSetting(float price) {
												Main.getInstance().closePopupPage(priceSettingPage);
												RequestUtils.sendServerResource(resourceInfo, resourceListener);
											}
										});
									}
								}
							});
						}
					}

					@Override
					public void OnCancel() {
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				Toast.makeText(getContext(), "你已回复定制", 0).show();
			}
		} else if (v == viewPrivateButton) {
			// At least one of snapshot_id or resource_id must be non-empty. The detail page is
			// loaded by PageLoader and gets both ids through callMethod by name before it is
			// pushed and this page closes.
			if (!TextUtils.isEmpty(customizeData.snapshot_id) || !TextUtils.isEmpty(customizeData.resource_id)) {
				IPage resourcePage = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, getContext());
				resourcePage.callMethod("setResourceId", customizeData.resource_id, customizeData.snapshot_id);
				Main.getInstance().popupPage(resourcePage, true);
				Main.getInstance().closePopupPage(CustomizeDetailsPage.this);
			}
		} else if (v == coverImage) {
			// Opens the cover URL full screen, using a download directory under the SD card path.
			ImageBrowserNoTitle imageBrowserNoTitlePage = new ImageBrowserNoTitle(getContext());
			imageBrowserNoTitlePage.setDownloadDir(Utils.getSdcardPath() + "/Dowhat/local/pageimgcache");
			imageBrowserNoTitlePage.setImages(new String[]{customizeData.images}, 0);
			Main.getInstance().popupPage(imageBrowserNoTitlePage);
		}
	}
	
	/**
	 * Unregistering all three listeners keeps late responses from updating or closing a page that
	 * is already gone, and stopAll ends pending image downloads.
	 */
	@Override
	public void onClose() {
		RequestUtils.removeOnResponseListener(detailListener);
		RequestUtils.removeOnResponseListener(resourceListener);
		RequestUtils.removeOnResponseListener(operateListener);
		if (dnImg != null) {
			dnImg.stopAll();
		}
	}
	
	/**
	 * Entry point after construction: the card stays invisible until detailListener gets the
	 * response.
	 */
	public void setCustomizeId(String customizeId) {
		RequestUtils.getCustomizeDetail(customizeId, detailListener);
	}
	
	/**
	 * Holds a single listener; a later call replaces the earlier one.
	 */
	public void setOnCustomizeStateChangeListener(OnCustomizeStateChangeListener l) {
		stateChangeListener = l;
	}
}
