/*
 * Builds, entirely in code, a page where the user writes a customization request of up to 50
 * characters, can attach one photo from the camera or a picker page, sets a gold reward and
 * submits. Tapping next opens a reward popup, and its finish callback calls submitCustomize. That
 * method uploads any attached image on a worker thread and posts the resulting URL back to the
 * main thread for sendCreateRequest. The shared responseListener drives a progress dialog and, on
 * success, stores a sent chat message in the local database and closes the page. The fields
 * imagePath, price, thumbUrl and content carry state between these steps, and setToUserId is
 * expected to be called before submitting.
 */
package com.gardenix.mine.resource;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.common.photopicker.ImageStore.ImageInfo;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.common.photopicker.PhotoPickerPage.OnChooseImageListener;
import com.gardenix.ctrls.AlertBtmChooseDialog;
import com.gardenix.ctrls.AlertBtmChooseDialog.OnItemChooseListener;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.Toast;
import com.gardenix.framework.BasePage;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller.RequestState;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.CustomizeData;
import com.gardenix.reward.GoldSettingPage;
import com.gardenix.reward.GoldSettingPage.OnGoldSettingFinish;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;
import com.gardenix.yun.AliYun;

import java.io.File;

/**
 * Acts as its own click listener; onClick tells the source apart by comparing the view against the
 * stored widget fields, so each clickable widget must be kept in a field.
 */
public class CustomizeCreatePage extends BasePage implements View.OnClickListener{

	private ImageButton backButton;

	private EditText contentEdit;

	private RoundedImageView chosenImage;
	private TextView addImageBtn;
	private ImageView clearImageBtn;
	
	private TextView countText;
	private TextView nextButton;
	private IconButton aboutButton;

	/**
	 * Recipient user id, sent with the create request and saved as the uid of the stored chat
	 * message. It stays null unless setToUserId is called.
	 */
	public String mToUserId;

	/**
	 * Gold amount as a decimal string, set when the reward popup finishes; for example, 30 gold
	 * gives "30".
	 */
	private String price;
	/**
	 * Local path of the attached image; null or empty means no attachment. It is set before the
	 * camera returns or from the picker, and reset to empty on cancel, on a missing file or when
	 * cleared.
	 */
	private String imagePath;
	/**
	 * URL of the uploaded image, or null when nothing was attached; copied into the stored message
	 * on success.
	 */
	private String thumbUrl;
	private String content;

	/**
	 * Used for the remaining-count display; it equals the LengthFilter limit in initView, so the
	 * count never drops below zero.
	 */
	private final int maxLength = 50;
	// request code for the camera capture
	private int requestCode = 222;
	/**
	 * Created lazily by whichever of submitCustomize or the response listener needs it first, then
	 * reused.
	 */
	private ProgressDialog progressDialog;

	public CustomizeCreatePage(Context context) {
		super(context);

		initView(context);
		
	}
	
	/**
	 * Checks the text again, then sends with or without an uploaded image. Content and price are
	 * copied into finals so the worker thread uses the values from the moment of submission.
	 */
	private void submitCustomize() {
		final String content = contentEdit.getText().toString();
		final String price = this.price;
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(getContext(), "请输入定制内容", 0).show();
			return;
		}
		
		// With an attachment, the upload runs off the main thread and its result is posted to the
		// main looper, because sendCreateRequest and the listener update views.
		if (!TextUtils.isEmpty(imagePath)) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getContext());
				progressDialog.setMessage("请稍候...");
			}
			progressDialog.show();
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// If the returned URL is null, the request below is the same call as the
					// no-attachment branch.
					final String url = AliYun.getInstance().uploadFile(imagePath, null);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							sendCreateRequest(content, url, price);
						}
					});
				}
			}).start();
		} else {
			sendCreateRequest(content, null, price);
		}
		
	}
	
	/**
	 * Lays out the top bar, the edit area with its counter, the image slot and the help link.
	 * Views that others align against get ids, because RelativeLayout rules refer to siblings by
	 * id.
	 */
	private void initView(Context context) {
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout topBar = new RelativeLayout(context);
		topBar.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
		topBar.setId(R.id.customize_top_bar);
		addView(topBar, layoutParams);
		
		RelativeLayout.LayoutParams topbarTitleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		topbarTitleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView topbarTitle = new TextView(context);
		topbarTitle.setText("私人定制");
		topbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		topbarTitle.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(topbarTitle, topbarTitleParams);
		
		
		RelativeLayout.LayoutParams backBtnParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
		backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		topBar.addView(backButton, backBtnParams);		
		backButton.setOnClickListener(this);
		
		RelativeLayout.LayoutParams nextBtnParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(200));
		nextBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		nextBtnParams.rightMargin = Utils.getRealPixel2(30);
		nextButton = new TextView(getContext());
		nextButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		nextButton.setTextColor(0xffffd690);
		nextButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		nextButton.setText("下一步");
		topBar.addView(nextButton, nextBtnParams);
		nextButton.setOnClickListener(this);
		
		
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentParams.addRule(RelativeLayout.BELOW, topBar.getId());
		RelativeLayout content = new RelativeLayout(context);
		content.setPadding(0, 0, 0, Utils.getRealPixel2(37));
		content.setBackgroundColor(0xffffffff);
		content.setId(Utils.generateViewId());
		addView(content, contentParams);
		
		int padding = Utils.getRealPixel2(15);
		
		RelativeLayout.LayoutParams contentEditParams =  new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(230));
		contentEditParams.leftMargin = Utils.getRealPixel2(10);
		contentEditParams.topMargin = Utils.getRealPixel2(10);
		contentEdit = new EditText(context);
		contentEdit.setBackgroundColor(0xffffffff);
		contentEdit.setHintTextColor(0xffaaaaaa);
		contentEdit.setTextColor(0xff333333);
		contentEdit.setPadding(padding, padding, padding, padding);
		contentEdit.setHint("把你想要定制的内容告诉Ta");
		contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		contentEdit.setGravity(Gravity.TOP);
		contentEdit.setId(R.id.customize_edit);
		// Hard cap of 50 characters, kept equal to maxLength.
		contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
		content.addView(contentEdit, contentEditParams);
		
		
		RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		countParams.addRule(RelativeLayout.ALIGN_BOTTOM, contentEdit.getId());
		countParams.addRule(RelativeLayout.ALIGN_RIGHT, contentEdit.getId());
		countParams.rightMargin = Utils.getRealPixel2(28);
		countParams.bottomMargin = Utils.getRealPixel2(18);
		countText = new TextView(context);
		countText.setTextColor(0xffcccccc);
		countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		// Initial remaining count for empty text.
		countText.setText("50");
		content.addView(countText, countParams);
		
		RelativeLayout.LayoutParams chosenImgParams =  new RelativeLayout.LayoutParams(Utils.getRealPixel2(180), Utils.getRealPixel2(180));
		chosenImgParams.addRule(RelativeLayout.BELOW, contentEdit.getId());
		chosenImgParams.leftMargin = Utils.getRealPixel2(30);
		chosenImgParams.topMargin = Utils.getRealPixel2(40);
		chosenImage = new RoundedImageView(context);
		chosenImage.setId(R.id.customize_image);
		chosenImage.setCornerRadius(Utils.getRealPixel2(13));
		chosenImage.setImageResource(R.drawable.customize_choose_img_icon);
		chosenImage.setScaleType(ScaleType.CENTER_CROP);
		chosenImage.setOnClickListener(this);
		content.addView(chosenImage, chosenImgParams);
		
		RelativeLayout.LayoutParams closeParams =  new RelativeLayout.LayoutParams(Utils.getRealPixel2(40), Utils.getRealPixel2(40));
		closeParams.addRule(RelativeLayout.ALIGN_TOP, chosenImage.getId());
		closeParams.addRule(RelativeLayout.ALIGN_RIGHT, chosenImage.getId());
		// Negative margins push the close icon 10 scaled pixels past the image's top-right corner
		// so it overlaps the edge.
		closeParams.topMargin = -Utils.getRealPixel2(10);
		closeParams.rightMargin = -Utils.getRealPixel2(10);
		clearImageBtn = new ImageView(context);
		// Hidden until an image is attached.
		clearImageBtn.setVisibility(View.GONE);
		clearImageBtn.setBackgroundDrawable(Utils.newSelector(context, R.drawable.customize_choose_img_close_normal, R.drawable.customize_choose_img_close_press));
		clearImageBtn.setOnClickListener(this);
		content.addView(clearImageBtn, closeParams);
		
		RelativeLayout.LayoutParams addImgParams =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addImgParams.addRule(RelativeLayout.BELOW, chosenImage.getId());
		addImgParams.leftMargin = Utils.getRealPixel2(30);
		addImgParams.topMargin = Utils.getRealPixel2(18);
		addImageBtn = new TextView(context);
		addImageBtn.setId(R.id.customize_add_image_btn);
		addImageBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		addImageBtn.setTextColor(0xffaaaaaa);
		addImageBtn.setText("上传附图");
		content.addView(addImageBtn, addImgParams);
		
		
		
		
		RelativeLayout.LayoutParams aboutButtonParams =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		aboutButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		aboutButtonParams.addRule(RelativeLayout.BELOW, content.getId());
		aboutButtonParams.topMargin = Utils.getRealPixel2(525);
		aboutButton = new IconButton(context);
		aboutButton.setOrientation(LinearLayout.HORIZONTAL);
		aboutButton.setText("什么是私人定制");
		aboutButton.setTextColor(0xff666666);
		aboutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		aboutButton.setButtonImage(R.drawable.customize_about_icon, R.drawable.customize_about_icon);
		aboutButton.setTextMarginLeft(Utils.getRealPixel2(12));
		aboutButton.setOnClickListener(this);
		addView(aboutButton, aboutButtonParams);
		
		
		contentEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the remaining characters; with 12 typed, 50 - 12 shows 38. The next button
				// only changes color here, while onClick checks for empty text on its own.
				countText.setText(maxLength - s.length() + "");
				if (s.length() > 0) {
					nextButton.setTextColor(0xfffebf27);
				} else {
					nextButton.setTextColor(0xffffd690);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	/**
	 * Stores the values used to build the chat message on success, since the listener receives
	 * only the server data.
	 */
	private void sendCreateRequest(String content, String image, String price) {
		this.price = price;
		this.thumbUrl = image;
		this.content = content;
		RequestUtils.createCustomize(mToUserId, content, image, price, responseListener);
	}
	
	/**
	 * Handles only the camera request code. imagePath was set before the camera launched, so on
	 * RESULT_OK the file is checked for existence, and a missing file resets the path. Returns
	 * true only in that OK case; a cancel resets the path but is still reported as unhandled.
	 */
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		boolean handled = false;

		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && imagePath != null) {			
			File f = new File(imagePath);
			if (f != null && f.exists()) {
				clearImageBtn.setVisibility(View.VISIBLE);
				chosenImage.setImageBitmap(Utils.decodeFile(imagePath, Utils.getRealPixel2(200)));
			}else {
				imagePath = "";
			}
			handled = true;
		}else if (requestCode == this.requestCode && resultCode == Activity.RESULT_CANCELED) {
			imagePath = "";
		}

		return handled;
	}
	
	@Override
	public void onClick(View v) {
		// Back is delegated to the hosting activity, which assumes the context is an Activity.
		if (v == backButton) {
			((Activity)getContext()).onBackPressed();
		}else if (v == nextButton) {
			Utils.hideInput((Activity)getContext());
			// Empty text does nothing. Otherwise a reward page opens as a popup, and submission
			// waits for its finish callback.
			if (!TextUtils.isEmpty(contentEdit.getText().toString())) {
				final GoldSettingPage settingPage = new GoldSettingPage(getContext());
				settingPage.setTitle("设置赏金");
				settingPage.setOKBtnText("发送定制");
				settingPage.setType(GoldSettingPage.TYPE_CUSTOM);
				settingPage.setDescription("赏金将作为保证金临时冻结，待定制结束或手动关闭后保证金自动退回");
				Main.getInstance().popupPage(settingPage);
				settingPage.setOnGoldSettingFinishListener(new OnGoldSettingFinish() {
					
					@Override
					public void onFinish(int gold) {
						// The reward popup is closed before submission starts.
						try {
							price = String.valueOf(gold);
						} catch (Exception e) {
							price = "";
						}
						Main.getInstance().closePopupPage(settingPage);
						submitCustomize();
					}
				});
			}
		}else if (v == chosenImage) {
			// Opens the chooser only when no image is attached; with one attached, the clear
			// button must be used first.
			if (TextUtils.isEmpty(imagePath)) {
				final AlertBtmChooseDialog dialog = new AlertBtmChooseDialog(getContext());
				dialog.setChoooseItems(new String[]{"相机拍照", "从本地相册选"});
				dialog.setOnChooseListener(new OnItemChooseListener() {
					
					@Override
					public void OnItemChoose(int index) {
						dialog.dismiss();
						if (index == 0) {
							File dir = new File(Utils.getSdcardPath() + "/Dowhat/camera");
							if (!dir.exists()) {
								dir.mkdirs();
							}

							String filename = System.currentTimeMillis() + ".img";
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes to a file under the camera directory, named by the
							// current time in milliseconds. The same path is stored in imagePath
							// right after launch so onActivityResult_2 can find it.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Utils.getSdcardPath() + "/Dowhat/camera", filename)));
							((Activity)getContext()).startActivityForResult(intent, requestCode);
							imagePath = Utils.getSdcardPath() + "/Dowhat/camera" + File.separator + filename;
						}else if (index == 1) {
							final PhotoPickerPage page = new PhotoPickerPage(getContext());
							page.setDataType(1);
							Main.getInstance().popupPage(page);
							page.setOnChooseListener(new OnChooseImageListener() {
								
								@Override
								public void onChoose(ImageInfo[] images) {
									Main.getInstance().closePopupPage(page);
									// Only the first chosen image is used; its thumbnail is
									// preferred for the preview, falling back to decoding the full
									// image. A null result clears the attachment, while an empty
									// array leaves the previous state unchanged.
									if (images != null && images.length > 0) {
										clearImageBtn.setVisibility(View.VISIBLE);
										imagePath = images[0].image;
										if (!TextUtils.isEmpty(images[0].thumb)) {
											chosenImage.setImageBitmap(Utils.decodeFile(images[0].thumb, Utils.getRealPixel2(200)));
										}else {
											chosenImage.setImageBitmap(Utils.decodeFile(images[0].image, Utils.getRealPixel2(200)));
										}
									}
									if (images == null) {
										clearImageBtn.setVisibility(View.GONE);
										imagePath = "";
										chosenImage.setImageResource(R.drawable.customize_choose_img_icon);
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
				Utils.hideInput((Activity)getContext());
			}
			

		}else if (v == clearImageBtn) {
			// Clearing restores the placeholder icon and empties imagePath, so the next submit
			// sends no image and a tap on the slot reopens the chooser.
			clearImageBtn.setVisibility(View.GONE);
			imagePath = "";
			chosenImage.setImageResource(R.drawable.customize_choose_img_icon);
		}else if (v == aboutButton) {
			Main.getInstance().openLink("http://topic.example/pages/topic/sms_srdz.php");
		}
		
	}
	/**
	 * Shared by every request from this page so onClose can unregister it. Any state other than
	 * FINISH shows the progress dialog; handleResult hides it.
	 */
	private final OnResponseListener<CustomizeData> responseListener = new OnResponseListener() {
		@Override
		public void onRequestStateChange(RequestState state) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getContext());
				progressDialog.setMessage("请稍候...");
			}

			if (RequestState.FINISH != state)
				progressDialog.show();
		}

		public void handleResult(CustomizeData data, String message, int requestId) {
			progressDialog.dismiss();
			// Null data gets a generic failure toast. A non-success result shows the server's
			// message and leaves the page open so the user can retry.
			if (data != null) {
				if (DataResult.isSuccess(data.result)) {
					// Time is stored in whole seconds; for example, 12345678 ms becomes "12345"
					// and then 12345.
					String nowTime = System.currentTimeMillis() / 1000 +"";
					final MQTTChatMsg msg = new MQTTChatMsg();
					msg.id = MQTTChat.getInstance().buildMsgId();
					msg.msgType = "customize";
					msg.time = Long.parseLong(nowTime);
					// Price, content and thumbUrl come from the fields set in sendCreateRequest,
					// not from the response.
					msg.price = price;
					msg.type = MQTTChatMsg.TYPE_SEND;
					msg.status = 2;
					msg.uid = mToUserId;
					msg.typeState = "";
					msg.typeDes = "查看私人定制";
					// thumb holds the local file path and thumbUrl the uploaded URL; both are
					// empty or null when no image was attached.
					msg.thumb = imagePath;
					msg.thumbUrl = thumbUrl;
					msg.content = content;
					// Links the message to the created customization by the id the server returns.
					msg.typeId = data.custom_id;
					// The message is saved locally before the page closes itself.
					MQTTChatMsgDb.getInstance().add(msg, MQTTChat.getInstance().getDBDir());
					Main.getInstance().closePopupPage(CustomizeCreatePage.this);
				} else {
					Toast.makeText(getContext(), data.message, 0).show();
				}
			} else {
				Toast.makeText(getContext(), "发布失败", 0).show();
			}
		}

		@Override
		public void onCacheCallback(Object o) {
			onDataCached((CustomizeData) o);
		}

		public void onDataCached(CustomizeData data){

		}

		@Override
		public void onResponse(Object o, String errStr, int id) {
			// Responses are cast to CustomizeData and routed to handleResult along with the error
			// string.
			handleResult((CustomizeData) o, errStr, id);
		}
	};

	/**
	 * Unregisters the shared listener from RequestUtils when the page closes.
	 */
	@Override
	public void onClose() {
		RequestUtils.removeOnResponseListener(responseListener);
	}

	/**
	 * Must be called before the user submits, since both the request and the stored message read
	 * mToUserId.
	 */
	public void setToUserId(String mToUserId) {
		this.mToUserId = mToUserId;
	}
}
