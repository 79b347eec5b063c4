/*
 * Builds, entirely in code, a full-screen page for either posting a paid question or answering
 * one, as typed text or as a recorded voice clip. Text watchers, the record and playback controls
 * and the mode toggle keep a shared ConsultData payload and the submit button's enabled state in
 * step. Submit sends that payload through RequestUtils, uploading the voice file first when in
 * voice mode. A created question then goes through a payment flow; a paid question or a successful
 * answer is stored as a sent chat message in the local message database, announced with an ADD_MSG
 * event, and closes the page. Callers configure the page through its setters after construction,
 * and closing it stops playback, deletes any kept recording and unregisters both request
 * listeners.
 */
package com.gardenix.msgs.consult;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.audio.SpeexPlayer;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.common.richtextview.RichObject;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.Toast;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.mine.resource.RichEditPage;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.ConsultData;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;
import com.gardenix.yun.AliYun;
import com.yypay.sdk.OnPayFinishListener;
import com.yypay.sdk.YYPay;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One click handler serves every interactive view by comparing identities, and onResult receives
 * the rich editor's output for the supplement row.
 */
public class CreateOrReplyPage extends BasePage implements View.OnClickListener, RichEditPage.OnResultReturnListener {
	
	private static final String MAX_PRICE = "200";
	/**
	 * The two values setPageType expects. Only PAGETYPE_REPLY_HONGBAO changes the layout, and
	 * submit sends a reply only for that value; any other value creates a question.
	 */
	public static final int PAGETYPE_NEW_HONGBAO = 1;
	public static final int PAGETYPE_REPLY_HONGBAO = 2;
	private ImageButton backButton, aboutButton;
	private Button submitButton;
	private EditText priceEdit;
	private TextView priceLabel;
	private TextView modeToggleText;
	private EditText contentEdit;
	private TextView lengthCounter, richEditText, supplementLabel, modeHintText;
	private View priceDivider;
	private RelativeLayout textPanel;
	private FrameLayout textPanelFrame;
	private RelativeLayout pricePanel;
	private GradientDrawable submitNormalBackground, submitPressedBackground, submitGrayBackground;
	private RelativeLayout recordPanel;
	private RelativeLayout playbackPanel;
	private TextView durationLabel;
	private ImageView deleteAudioButton, playButton;
	private ProgressDialog progressDialog;
	private ImageButton arrowButton;
	private AudioItem.RingView ringView;
	/**
	 * Rich content returned by RichEditPage; null until the editor first returns, and serialised
	 * into consultData.content on submit.
	 */
	private ArrayList<RichObject> richObjects;
	/**
	 * Formatted total length of the loaded recording, reused as the right half of the "position /
	 * total" label.
	 */
	private String durationText;
	/**
	 * Volatile because the polling thread started by startProgressUpdates reads it in its loop
	 * condition while the UI thread and the player's completion callback clear it.
	 */
	private volatile boolean isPlaying;
	
	/**
	 * False shows the text panel and requires typed content for submit; true shows the
	 * record/playback frame and requires a recording instead.
	 */
	private boolean isVoiceMode = false;
	/**
	 * Request payload shared by the whole page: the price watcher, setTargetId, setConsultId,
	 * loadAudio, the submit handler and the create response all write into this one object.
	 */
	private ConsultData consultData;
	/**
	 * Kept apart from consultData.target_id so the chat messages written after success can use it
	 * as their uid.
	 */
	private String targetId;
	private SpeexPlayer speexPlayer;
	private int pageType = PAGETYPE_NEW_HONGBAO;
	/**
	 * Must match the LengthFilter on contentEdit and the initial counter text; setPageType changes
	 * all three together for replies.
	 */
	private int maxLength = 180;
	/**
	 * Created on the constructing thread and used by background threads to post view updates back
	 * to it.
	 */
	private Handler handler = new Handler();
	private OnCloseListener onCloseListener;

	/**
	 * Path of the current recording, or null when there is none; its presence is what enables
	 * submit in voice mode.
	 */
	protected String audioFile;

	/**
	 * Handles the answer request. Only the live response acts, since cached results go to an empty
	 * handler.
	 */
	private OnResponseListener<Common> replyListener = new OnResponseListener<Common>() {
        
		@Override
		public void onCacheCallback(Common result) {
			onReplyCallback(result);
		}
        
		public void onReplyCallback(Common result) {
        	
		}
        
		@Override
		public void onRequestStateChange(RequestContoller.RequestState requestState) {
        	
		}

		@Override
		public void onResponse(Common result, String error, int statusCode) {
			onReplyResponse(result, error, statusCode);
		}

		// On success it writes a "sent" consult message for targetId to the local database and
		// closes the page. It then replaces the error with a thank-you text, so one toast path
		// serves success, server failure (the server's message) and transport failure (the passed
		// error).
		public void onReplyResponse(Common result, String error, int statusCode) {
			progressDialog.dismiss();
			if (result != null) {
				if (DataResult.isSuccess(result.result)) {
					MQTTChatMsg chatMsg = new MQTTChatMsg();
					chatMsg.id = MQTTChat.getInstance().buildMsgId();
					chatMsg.msgType = "consult";
					// Stored in seconds, not milliseconds.
					chatMsg.time = System.currentTimeMillis() / 1000;
					chatMsg.type = MQTTChatMsg.TYPE_SEND;
					chatMsg.status = MQTTChatMsg.STATUS_READED;
					chatMsg.uid = targetId;
					chatMsg.price = consultData.price;
					chatMsg.cardTitle = consultData.title != null ? consultData.title : "[语音回答]";
					chatMsg.typeDes = "讨教已回复";
					chatMsg.content = "请查看回复";
					chatMsg.typeId = consultData.consult_id;
					chatMsg.msgDst = "client";
					MQTTChatMsgDb.getInstance().add(chatMsg, Utils.getDbDir(chatMsg.msgDst, Configure.getLoginUid()));
					Event.sendEvent(EventId.ADD_MSG, chatMsg);
					// The page is closed before onCloseListener runs, while the payment path
					// further down runs the listener first.
					Main.getInstance().closePopupPage(CreateOrReplyPage.this);
					error = "感谢赐教！红包已到账！辛苦啦";
					
					if (null != onCloseListener) {
						onCloseListener.close();
					}
				} else {
					error = result.message;
				}
			}
			
			if (!TextUtils.isEmpty(error)) {
				Toast.makeText(getContext(), error, 0).show();				
			}
		}
	};
	
	/**
	 * Handles the create request: success only starts payment, and the local message is written
	 * later by payFinishListener.
	 */
	private OnResponseListener<ConsultData> createListener = new OnResponseListener<ConsultData>() {
        
		@Override
		public void onCacheCallback(ConsultData result) {
			onConsultCallback(result);
		}
        
		public void onConsultCallback(ConsultData result) {
        	
		}
        
		@Override
		public void onRequestStateChange(RequestContoller.RequestState requestState) {
        	
		}

		@Override
		public void onResponse(ConsultData result, String error, int statusCode) {
			onConsultResponse(result, error, statusCode);
		}

		public void onConsultResponse(ConsultData result, String error, int statusCode) {
			progressDialog.dismiss();
			if (result != null) {
				// Success also needs a payment URL. Without one, the server message is shown even
				// though the result code was success.
				if (DataResult.isSuccess(result.result) && !TextUtils.isEmpty(result.pay_url)) {
					YYPay.startPay((Activity) getContext(), result.pay_url, payFinishListener);
					// The id returned here is what payFinishListener stores as the message typeId,
					// so it must be saved before payment completes.
					consultData.consult_id = result.consult_id;
				} else {
					Toast.makeText(getContext(), result.message, 0).show();
				}
			} else if (!TextUtils.isEmpty(error)) {
				Toast.makeText(getContext(), error, 0).show();				
			}
		}
	};
	
	/**
	 * Views must exist before initListeners attaches watchers to contentEdit and priceEdit, and
	 * speexPlayer must exist before its completion callback is set; the constructor keeps that
	 * order.
	 */
	public CreateOrReplyPage(Context context) {
		super(context);
		setBackgroundColor(0xffffffff);
		initViews(context);

		consultData = new ConsultData();
		speexPlayer = new SpeexPlayer();

		initListeners();
	}
	
	/**
	 * Runs after the payment flow started in createListener. The toast shows whatever text is
	 * passed for every status, but only status 1 records the question as a sent message and closes
	 * the page.
	 */
	private OnPayFinishListener payFinishListener = new OnPayFinishListener() {
		
		@Override
		public void onPayFinish(int statusCode, String error, String token) {
			Toast.makeText(getContext(), error, 0).show();
			// The type and status values mirror those set by name in replyListener; the message is
			// written to the client database of the logged-in user.
			if (statusCode == 1) {
				MQTTChatMsg chatMsg = new MQTTChatMsg();
				chatMsg.id = MQTTChat.getInstance().buildMsgId();
				chatMsg.msgType = "consult";
				chatMsg.time = System.currentTimeMillis() / 1000;
				chatMsg.type = 1;
				chatMsg.status = 2;
				chatMsg.uid = targetId;
				chatMsg.price = consultData.price;
				chatMsg.cardTitle = consultData.title != null ? consultData.title : "[语音讨教]";
				chatMsg.typeDes = "请老师指教";
				chatMsg.content = "等待老师回复";
				chatMsg.typeId = consultData.consult_id;
				chatMsg.msgDst = "client";
				MQTTChatMsgDb.getInstance().add(chatMsg, Utils.getDbDir(chatMsg.msgDst, Configure.getLoginUid()));
				Event.sendEvent(EventId.ADD_MSG, chatMsg);
				if (null != onCloseListener) {
					onCloseListener.close();
				}
				Main.getInstance().closePopupPage(CreateOrReplyPage.this);
			}
		}
	};
	
	/**
	 * Wires the two text inputs to the submit state and resets the playback widgets when a clip
	 * finishes.
	 */
	private void initListeners() {
		contentEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the remaining characters, floored at zero. For example, with maxLength 180
				// and 30 typed characters the counter reads 150.
				int len = s.length();
				lengthCounter.setText(len >= maxLength ? "0" : (maxLength - len) + "");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Re-checked after every edit because emptiness of the content decides submit in
				// text mode.
				updateSubmitButton();
			}
		});
		
		priceEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The raw text becomes the price as typed; it is not parsed here, and an empty
				// string blocks submit for new questions.
				consultData.price = s.toString();
				updateSubmitButton();
			}
		});
		
		speexPlayer.setPlayCompleteCallback(new Runnable() {
			
			@Override
			public void run() {
				// Clearing the flag ends the polling loop in startProgressUpdates.
				isPlaying = false;
				// The reset runs 30 ms later through the view's message queue, putting the label
				// back to 00:00, the icon back to play and the ring back to empty.
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						durationLabel.setText("00:00 / " + durationText);
						playButton.setImageResource(R.drawable.play_icon);
						ringView.setProgress(0);
					}
				}, 30);
			}
		});
	}
	

	/**
	 * Adds a title bar with back and help buttons, then a padded vertical column below it that
	 * initVoicePanel fills. The progress dialog is created last and shared by every submit path.
	 */
	private void initViews(Context context) {
		RelativeLayout titleBar = new RelativeLayout(context);
		titleBar.setId(Utils.generateViewId());
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(titleBar, params);

		backButton = new ImageButton(getContext());
		backButton.setOnClickListener(this);
		backButton.setButtonImage(R.drawable.framework_back_btn_normal,
				R.drawable.framework_back_btn_press);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBar.addView(backButton, params);

		TextView titleText = new TextView(context);
		titleText.setTextColor(0xff333333);
		titleText.setText("红包讨教");
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleBar.addView(titleText, params);

		aboutButton = new ImageButton(context);
		aboutButton.setOnClickListener(this);
		aboutButton.setButtonImage(R.drawable.customize_about_normal,
				R.drawable.customize_about_press);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBar.addView(aboutButton, params);
		
		LinearLayout myPriceLayout = new LinearLayout(context);
		myPriceLayout.setOrientation(LinearLayout.VERTICAL);
		myPriceLayout.setPadding(Utils.getRealPixel2(80), Utils.getRealPixel2(30), Utils.getRealPixel2(80), 0);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, titleBar.getId());
		addView(myPriceLayout, params);

		initVoicePanel(context, myPriceLayout);
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("请稍后...");
	}

	/**
	 * Fills the given frame with two alternatives stacked in the same place: the text panel, shown
	 * first, and the voice frame, hidden first. Inside the voice frame, the "tap to record" panel
	 * and the playback panel overlap so that only one of them shows at a time.
	 */
	@SuppressWarnings("deprecation")
	private void initTextPanel(Context context, FrameLayout layout) {
		
		RelativeLayout.LayoutParams params;
		
		// Clicking anywhere on the panel focuses the editor and opens the keyboard through
		// onClick.
		textPanel = new RelativeLayout(context);
		textPanel.setOnClickListener(this);
		textPanel.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams textPanelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(textPanel, textPanelParams);
		
		contentEdit = new EditText(context);
		contentEdit.setHint("请简要描述您的问题");
		contentEdit.setId(Utils.generateViewId());
		contentEdit.setHintTextColor(0xffaaaaaa);
		contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		contentEdit.setTextColor(0xff333333);
		contentEdit.setBackground(null);
		contentEdit.setMinHeight(Utils.getRealPixel2(260));
		contentEdit.setMaxHeight(Utils.getRealPixel2(280));
		contentEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		// Initial limit for questions; setPageType replaces this filter for answers.
		contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		contentEdit.setPadding(0, contentEdit.getTop(), contentEdit.getRight(), contentEdit.getBottom());
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = Utils.getRealPixel2(30);
		textPanel.addView(contentEdit, params);
		
		lengthCounter = new TextView(context);
		lengthCounter.setId(Utils.generateViewId());
		lengthCounter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		lengthCounter.setTextColor(0xffc4c4c4);
		lengthCounter.setText("180");
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.BELOW, contentEdit.getId());
		params.topMargin = Utils.getRealPixel2(14);
		params.bottomMargin = Utils.getRealPixel2(24);
		textPanel.addView(lengthCounter, params);
		
		View horizontalDivider = new View(context);
		horizontalDivider.setBackgroundColor(context.getResources().getColor(R.color.framework_line_color));
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		params.addRule(RelativeLayout.BELOW, lengthCounter.getId());
		textPanel.addView(horizontalDivider, params);
		
		// Voice alternative; the mode toggle in onClick swaps its visibility with textPanel.
		textPanelFrame = new FrameLayout(context);
		textPanelFrame.setVisibility(View.GONE);
		FrameLayout.LayoutParams frameLayoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
		frameLayoutParams2.gravity = Gravity.CENTER;
		layout.addView(textPanelFrame, frameLayoutParams2);
		
		GradientDrawable recordBackground = new GradientDrawable();
		recordBackground.setStroke(Utils.getRealPixel2(2), 0xffffeab7);
		recordBackground.setCornerRadius(Utils.getRealPixel2(45));
		recordBackground.setColor(0xfffff7e5);
		FrameLayout recordFrame = new FrameLayout(context);
		recordFrame.setBackground(recordBackground);
		
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
		frameLayoutParams.gravity = Gravity.CENTER;
		textPanelFrame.addView(recordFrame, frameLayoutParams);
		
		// Tapping this opens the recorder page; it is hidden once a recording is accepted and
		// shown again when the clip is deleted.
		recordPanel = new RelativeLayout(context);
		recordPanel.setVisibility(View.VISIBLE);
		recordPanel.setOnClickListener(this);
		
		FrameLayout.LayoutParams frameLayoutParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		frameLayoutParams1.gravity = Gravity.CENTER_VERTICAL;
		recordFrame.addView(recordPanel, frameLayoutParams1);
		
		LinearLayout recordHint = new LinearLayout(context);
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		recordPanel.addView(recordHint, relativeLayoutParams);
		
		ImageView micIcon = new ImageView(context);
		micIcon.setImageResource(R.drawable.mic_icon);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		recordHint.addView(micIcon, linearLayoutParams);
		
		TextView textView = new TextView(context);
		textView.setText("点击进行录音");
		textView.setIncludeFontPadding(false);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		textView.setTextColor(0xfffebf27);
		
		linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.leftMargin = Utils.getRealPixel2(12);
		linearLayoutParams.gravity = Gravity.CENTER;
		recordHint.addView(textView, linearLayoutParams);
		
		playbackPanel = new RelativeLayout(context);
		playbackPanel.setVisibility(View.GONE);
		// The same params object was just given to recordPanel, so changing its gravity here
		// applies to both children.
		frameLayoutParams1.gravity = Gravity.CENTER;
		recordFrame.addView(playbackPanel, frameLayoutParams1);
		
		playButton = new ImageView(context);
		playButton.setOnClickListener(this);
		playButton.setId(Utils.generateViewId());
		playButton.setImageResource(R.drawable.play_icon);
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(48), Utils.getRealPixel2(48));
		params.leftMargin = Utils.getRealPixel2(20);
		params.rightMargin = Utils.getRealPixel2(20);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		playbackPanel.addView(playButton, params);
		
		// Uses the play button's params, so the progress ring is drawn exactly over the play icon.
		ringView = new AudioItem.RingView(context);
		ringView.setRingColor(0xfffebf27);
		ringView.setRingStrokeWidth(Utils.getRealPixel2(4));
		playbackPanel.addView(ringView, params);  
		
		deleteAudioButton = new ImageView(context);
		deleteAudioButton.setOnClickListener(this);
		deleteAudioButton.setId(Utils.generateViewId());
		deleteAudioButton.setImageResource(R.drawable.delete_audio_icon);
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(30), Utils.getRealPixel2(30));
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.rightMargin = Utils.getRealPixel2(30);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		playbackPanel.addView(deleteAudioButton, params);
		
		durationLabel = new TextView(context);
		durationLabel.setId(Utils.generateViewId());
		durationLabel.setIncludeFontPadding(false);
		durationLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		durationLabel.setTextColor(0xfffebf27);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.LEFT_OF, deleteAudioButton.getId());
		params.rightMargin = Utils.getRealPixel2(29);
		playbackPanel.addView(durationLabel, params);
		
		// The waveform image is stretched to fill the space between the play button and the
		// duration label.
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageResource(R.drawable.audio_waveform_242x60);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(60));
		params.rightMargin = Utils.getRealPixel2(29);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.RIGHT_OF, playButton.getId());
		params.addRule(RelativeLayout.LEFT_OF, durationLabel.getId());
		playbackPanel.addView(imageView, params);
	}
	
	/**
	 * Builds the page body top to bottom: price row, divider, mode switch row, the text/voice
	 * input frame, the optional supplement row, a divider and the submit button.
	 */
	@SuppressWarnings("deprecation")
	private void initVoicePanel(Context context, LinearLayout l) {

		RelativeLayout.LayoutParams params;
		LinearLayout.LayoutParams linearParams;
		
		pricePanel = new RelativeLayout(context);
		
		linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(111));
		l.addView(pricePanel, linearParams);
		
		TextView priceText = new TextView(context);
		priceText.setId(Utils.generateViewId());
		priceText.setIncludeFontPadding(false);
		priceText.setText("元");
		priceText.setTextColor(0xff333333);
		priceText.getPaint().setFakeBoldText(true);
		priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		pricePanel.addView(priceText, params);
		
		priceEdit = new EditText(context);
		priceEdit.setBackground(null);
		priceEdit.setHint("0.01-200");
		priceEdit.setHintTextColor(0xffaaaaaa);
		priceEdit.setTextColor(0xfff54d28);
		priceEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		priceEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		// A decimal-number keyboard; further shaping of the value is done by the filters below.
		priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		priceEdit.setPadding(0, priceEdit.getTop(), 0, priceEdit.getBottom());
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.LEFT_OF, priceText.getId());
		params.rightMargin = Utils.getRealPixel2(18);
		pricePanel.addView(priceEdit, params);
		// Two filters: the custom one handles the decimal point and the two-place limit, and
		// LengthFilter(7) caps the whole price at seven characters.
		priceEdit.setFilters(new InputFilter[] 
				{
			new InputFilter() 
			{
				// Turns a leading "." into "0." and blocks input once two decimal places are present
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
				{
					String dValue = dest.toString();
					int len = dValue.length();
					
					// Typing "." into an empty field produces "0.".
					if (source.equals(".") && len == 0) 
					{
						return "0.";
					}
					
					// Decides on the existing text only. For "12.5" the tail ".5" has length 2, so
					// input passes; for "12.50" the tail ".50" has length 3, so any new character
					// is replaced by nothing.
					if (dValue.contains(".")) 
					{
						String substring = dValue.substring(dValue.indexOf("."));
						if (substring.length() == 3) {
							return "";
						}
						return null;
					} 
					
					return null;
				}
			}, new InputFilter.LengthFilter(7)
				});
		
		priceLabel = new TextView(context);
		priceLabel.setText("讨教金额:");
		priceLabel.setIncludeFontPadding(false);
		priceLabel.setTextColor(0xff666666);
		priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.rightMargin = Utils.getRealPixel2(20);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);	
		pricePanel.addView(priceLabel, params);
		
		priceDivider = new View(context);
		priceDivider.setBackgroundColor(context.getResources().getColor(R.color.framework_line_color));
		
		linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		l.addView(priceDivider, linearParams);
		
		LinearLayout modeRow = new LinearLayout(context);
		
		linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearParams.topMargin = Utils.getRealPixel2(30);
		l.addView(modeRow, linearParams);
		
		modeHintText = new TextView(context);
		modeHintText.setText("当前为文字提问，改为");
		modeHintText.setIncludeFontPadding(false);
		modeHintText.setTextColor(0xff333333);
		modeHintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		
		linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		modeRow.addView(modeHintText, linearParams);
		
		modeToggleText = new TextView(context);
		modeToggleText.setText("语音提问");
		modeToggleText.setIncludeFontPadding(false);
		modeToggleText.setTextColor(0xfffebf27);
		modeToggleText.setOnClickListener(this);
		modeToggleText.setPadding(Utils.getRealPixel2(10), Utils.getRealPixel2(10), Utils.getRealPixel2(10), Utils.getRealPixel2(10));
		modeToggleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		
		linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		modeRow.addView(modeToggleText, linearParams);
		
		// The input frame is filled by initTextPanel before it is added to the column.
		FrameLayout inputFrame = new FrameLayout(context);
		
		linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearParams.topMargin = Utils.getRealPixel2(20);
		initTextPanel(context, inputFrame);
		l.addView(inputFrame, linearParams);
		
		// This row, the arrow and the edit label all reach the final else branch of onClick, which
		// opens the rich editor.
		RelativeLayout supplementRow = new RelativeLayout(context);
		supplementRow.setOnClickListener(this);
		l.addView(supplementRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110)));
		
		View divider2 = new View(context);
		divider2.setBackgroundColor(context.getResources().getColor(R.color.framework_line_color));
		l.addView(divider2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1)));
		
		supplementLabel = new TextView(context);
		supplementLabel.setId(Utils.generateViewId());
		supplementLabel.setText("补充问题");
		supplementLabel.setIncludeFontPadding(false);
		supplementLabel.setTextColor(0xff666666);
		supplementLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		supplementRow.addView(supplementLabel, params);
		
		TextView optionalText = new TextView(context);
		optionalText.setText("选填*");
		optionalText.setIncludeFontPadding(false);
		optionalText.setTextColor(0xffcccccc);
		optionalText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.RIGHT_OF, supplementLabel.getId());
		params.leftMargin = Utils.getRealPixel2(10);
		supplementRow.addView(optionalText, params);
		
		arrowButton = new ImageButton(context);
		arrowButton.setId(Utils.generateViewId());
		arrowButton.setOnClickListener(this);
		arrowButton.setButtonImage(R.drawable.framework_item_arrow_icon, R.drawable.framework_item_arrow_icon);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		supplementRow.addView(arrowButton, params);
		
		// Shows a preview of the supplement content; onResult updates it.
		richEditText = new TextView(context);
		richEditText.setText("请编辑");
		richEditText.setMaxEms(5);
		richEditText.setSingleLine();
		richEditText.setEllipsize(TextUtils.TruncateAt.END);
		richEditText.setOnClickListener(this);
		richEditText.setIncludeFontPadding(false);
		richEditText.setTextColor(0xffaaaaaa);
		richEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.LEFT_OF, arrowButton.getId());
		params.rightMargin = Utils.getRealPixel2(10);
		supplementRow.addView(richEditText, params);
		
		// Disabled, normal and pressed backgrounds share one left-to-right gradient and differ
		// only in alpha.
		submitGrayBackground = new GradientDrawable();
		submitGrayBackground.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
		submitGrayBackground.setColors(new int[]{0x80ff9920, 0x80fa4f45});
		submitGrayBackground.setDither(true);
		submitGrayBackground.setCornerRadius(Utils.getRealPixel2(45));
		
		submitNormalBackground = new GradientDrawable();
		submitNormalBackground.setDither(true);
		submitNormalBackground.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
		submitNormalBackground.setColors(new int[]{0xffff9920, 0xfffa4f45});
		submitNormalBackground.setCornerRadius(Utils.getRealPixel2(45));
		
		submitPressedBackground = new GradientDrawable();
		submitPressedBackground.setDither(true);
		submitPressedBackground.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
		submitPressedBackground.setColors(new int[] { 0xccff9920, 0xccfa4f45 });
		submitPressedBackground.setCornerRadius(Utils.getRealPixel2(45));
		
		submitButton = new Button(context);
		submitButton.setIncludeFontPadding(false);
		submitButton.setId(Utils.generateViewId());
		submitButton.setGravity(Gravity.CENTER_HORIZONTAL);
		submitButton.setOnClickListener(this);
		
		submitButton.setTextColor(0xffffffff);
		submitButton.setText("塞钱进红包");
		// Starts disabled; only updateSubmitButton enables it.
		submitButton.setEnabled(false);
		submitButton.setPadding(0, Utils.getRealPixel2(28), 0, 0);
		submitButton.setBackground(submitGrayBackground);
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		
		linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		linearParams.topMargin = Utils.getRealPixel2(50);
		l.addView(submitButton, linearParams);
	}
	
	/**
	 * Stops any current playback before switching the player to the new file. Duration is read 300
	 * ms later, then stored in consultData as a string, formatted for the label, used as the
	 * ring's maximum, and the playback panel is revealed.
	 */
	private void loadAudio(String file) {
		speexPlayer.stop();
		speexPlayer.setSpxFile(file);
		postDelayed(new Runnable() {

			@Override
			public void run() {
				long duration = speexPlayer.getDuration();
				consultData.media_duration = String.valueOf(duration);
				durationText = Utils.durationFormat(duration);
				ringView.setMax(duration);
				durationLabel.setText("00:00 / " + durationText);
				playbackPanel.setVisibility(View.VISIBLE);
			}
		}, 300);
	}
	
	/**
	 * Submit needs content for the current mode (a recording path in voice mode, or text accepted
	 * by Utils.isValidString in text mode), and a new question also needs a price. Answers skip
	 * the price check because their price row is hidden.
	 */
	private void updateSubmitButton() {
		if (isVoiceMode ? TextUtils.isEmpty(audioFile) : !Utils.isValidString(contentEdit.getText().toString())) {
			submitButton.setEnabled(false);
			submitButton.setBackground(submitGrayBackground);
		} else if (pageType == PAGETYPE_NEW_HONGBAO && TextUtils.isEmpty(consultData.price)) {
			submitButton.setEnabled(false);
			submitButton.setBackground(submitGrayBackground);
		} else {
			submitButton.setEnabled(true);
			// A fresh selector is built on each enabling pass, so the pressed background only
			// applies while enabled.
			submitButton.setBackground(Utils.newSelector(getContext(), submitNormalBackground, submitPressedBackground));
		}
	}
	
	/**
	 * audioFile is cleared only when deletion does not throw, so a failed delete leaves the path
	 * set and submit still enabled in voice mode.
	 */
	private void deleteAudioFile(String file) {
		try {
			Utils.delFiles(new String[] {file});
			this.audioFile = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Polls the player position roughly every 33 ms while playing
	private void startProgressUpdates() {
		// The loop runs on its own thread so polling never blocks the UI; each position is
		// formatted there and posted through handler for display.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(isPlaying) {
					final int position = speexPlayer.getCurrentPosition();
					final String timeText = Utils.durationFormat(position);
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							durationLabel.setText(timeText + " / " + durationText);
							ringView.setProgress(position);
						}
					});
					try {
						Thread.sleep(33);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Dispatches by view identity; the final else branch covers the supplement row, its arrow and
	 * its label.
	 */
	@Override
	public void onClick(View v) {

		if (v == backButton) {
			// The keyboard is hidden before the activity handles back.
			Utils.hideInput((Activity) getContext());
			((Activity) getContext()).onBackPressed();
		} else if (v == aboutButton) {
			Main.getInstance().openLink("http://topic.example/?topic_id=2389&hide_top_bar=1");
		} else if (v == textPanel) {
			if (!contentEdit.isFocused()) {
				contentEdit.requestFocus();
				contentEdit.setFocusable(true);
			}
			InputMethodManager imm = (InputMethodManager) contentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.showSoftInput(contentEdit, InputMethodManager.SHOW_IMPLICIT);  
		} else if (v == modeToggleText) {
			// Visibilities are set from the old mode before it flips. Starting in text mode
			// (false), the voice frame becomes visible, the text panel is hidden, and then the
			// flag becomes true.
			textPanelFrame.setVisibility(isVoiceMode ? View.GONE : View.VISIBLE);
			textPanel.setVisibility(isVoiceMode ? View.VISIBLE : View.GONE);
			
			isVoiceMode = !isVoiceMode;
			// The link names the other mode and the hint names the current one, with question or
			// answer wording depending on pageType.
			modeToggleText.setText(isVoiceMode ? "文字" + (pageType == PAGETYPE_NEW_HONGBAO ? "提问" : "回答") : "语音" + (pageType == PAGETYPE_NEW_HONGBAO ? "提问" : "回答"));
			modeHintText.setText("当前为" + (isVoiceMode ? "语音" + (pageType == PAGETYPE_NEW_HONGBAO ? "提问" : "回答") : "文字" + (pageType == PAGETYPE_NEW_HONGBAO ? "提问" : "回答")) + "，改为");
			updateSubmitButton();
		} else if (v == recordPanel) {
			Utils.hideInput((Activity) getContext());
			final RecordPage recordPage = new RecordPage(getContext());
			recordPage.setOnRecorderFinishListener(new RecordPage.OnRecorderFinishListener() {
				
				@Override
				public void onRecorderFinish(String file) {
					Main.getInstance().closePopupPage(recordPage);
					
					if (!TextUtils.isEmpty(file)) {
						
						audioFile = file;
						
						updateSubmitButton();
						
						loadAudio(file);
						
						recordPanel.setVisibility(View.GONE);
					}
				}
			});
			Main.getInstance().popupPage(recordPage, false);
		} else if (v == deleteAudioButton) {
			recordPanel.setVisibility(View.VISIBLE);
			playbackPanel.setVisibility(View.GONE);
			isPlaying = false;
			speexPlayer.stop();
			playButton.setImageResource(R.drawable.play_icon);
			
			if (!TextUtils.isEmpty(audioFile)) {
				deleteAudioFile(audioFile);
			}
			updateSubmitButton();
		} else if (v == playButton) {
			if (!TextUtils.isEmpty(audioFile)) {
				isPlaying = speexPlayer.isPlaying();
				if (isPlaying) {
					speexPlayer.pause();
					isPlaying = false;
					playButton.setImageResource(R.drawable.play_icon);
				} else {
					speexPlayer.play();
					isPlaying = true;
					startProgressUpdates();
					playButton.setImageResource(R.drawable.stop_icon);
				}
			}
		} else if (v == submitButton) {
			// The dialog is dismissed by whichever response listener or upload-failure path runs
			// last.
			progressDialog.show();
			
			// The typed text and the serialised rich content go into the payload in both modes;
			// voice mode clears the title again after upload.
			consultData.title = contentEdit.getText().toString();
			consultData.content = Utils.getUBBPostJson(richObjects).toString();
			if (!isVoiceMode) {
				if (pageType == PAGETYPE_REPLY_HONGBAO) {
					RequestUtils.replyConsult(consultData, replyListener);
				} else {
					RequestUtils.createConsult(consultData, createListener);
				}
			} else {
				// The upload runs on a worker thread, and the request is sent from the upload
				// callback, which reports only failures back through handler.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						AliYun.getInstance().uploadFile(audioFile, new AliYun.OnUploadListener() {
							
							@Override
							public void onProgress(String key, long progress, long total) {
								
							}
							
							@Override
							public void onComplete(String key, String path, boolean isSuccess) {
								// A failed upload or an empty returned path stops the submission
								// without sending any request.
								if (!isSuccess || TextUtils.isEmpty(path)) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											progressDialog.dismiss();
											Toast.makeText(getContext(), "语音上传失败，请重试", 0).show();
										}
									});
									return;
								}
								// A voice submission carries no title and sends the uploaded file
								// location as media_url; the chat messages then fall back to their
								// voice card titles.
								consultData.title = null;
								consultData.media_url = path;
								if (pageType == PAGETYPE_REPLY_HONGBAO) {
									RequestUtils.replyConsult(consultData, replyListener);
								} else {
									RequestUtils.createConsult(consultData, createListener);
								}
							}
						});
					}
				}).start();
			}
			
		} else {
			// Opens the rich editor with page-type wording, seeded with the current content; the
			// result comes back through onResult.
			RichEditPage richEditPage = new RichEditPage(getContext());
			if (pageType == PAGETYPE_NEW_HONGBAO) {
				richEditPage.setTipsText("请编辑您的问题");
				richEditPage.setTitle("红包讨教");				
			} else if (pageType == PAGETYPE_REPLY_HONGBAO) {
				richEditPage.setTipsText("请编辑您的回答");
				richEditPage.setTitle("红包回答");				
			}
			richEditPage.setRichObjects(richObjects);
			richEditPage.setOnResultReturnListener(this);
			Main.getInstance().popupPage(richEditPage, false);
		}
	}

	/**
	 * Also stops the polling loop, deletes a recording that was never cleared, and detaches both
	 * listeners from RequestUtils.
	 */
	@Override
	public void onClose() {
		super.onClose();
		isPlaying = false;
		if (speexPlayer != null) {
			speexPlayer.stop();
		}
		
		if (!TextUtils.isEmpty(audioFile)) {
			deleteAudioFile(audioFile);
		}
		RequestUtils.removeOnResponseListener(createListener);
		RequestUtils.removeOnResponseListener(replyListener);
	}
	
	/**
	 * The preview shows the first UBB string of the content; when there is none, it shows an
	 * "edited" marker for a non-empty list and falls back to the prompt for a null or empty list.
	 */
	@Override
	public void onResult(ArrayList<RichObject> richObjects) {
		this.richObjects = richObjects;
		String content = Utils.getUBBFirstString(richObjects);
		TextView richText = richEditText;
		richText.setText(!TextUtils.isEmpty(content) ? content : (richObjects != null && richObjects.size() != 0) ? "已编辑" : "请编辑");
	}
	
	/**
	 * Needed for answers, which send an existing consult id; for new questions the id comes from
	 * the create response.
	 */
	public void setConsultId(String consultId) {
		consultData.consult_id = consultId;
	}

	/**
	 * Replaces the submit label; a later updateSubmitButton changes only the background and
	 * enabled state.
	 */
	public void setOkBtnText(String text) {
		submitButton.setText(text);
	}

	public void setOnCloseListener(
			OnCloseListener onCloseListener) {
		this.onCloseListener = onCloseListener;
	}

	/**
	 * Meant to be called before the user switches mode, since it writes text-mode wording to the
	 * toggle labels without changing isVoiceMode. Only the reply type changes anything here.
	 */
	public void setPageType(int pageType) {
		this.pageType = pageType;
		if (pageType == PAGETYPE_REPLY_HONGBAO) {
			maxLength = 300;
			// Raises the limit to 300 in all three places that depend on it, then hides the price
			// row because answers carry no price.
			contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
			lengthCounter.setText("300");
			priceDivider.setVisibility(View.GONE);
			pricePanel.setVisibility(View.GONE);
			contentEdit.setHint("请输入您的回答，提交回答红包即可到账");
			supplementLabel.setText("补充回答");
			modeToggleText.setText("语音回答");
			modeHintText.setText("当前为文字回答，改为");
		}
	}
	
	/**
	 * Sets both the request target and the uid used for the chat messages written after success.
	 */
	public void setTargetId(String idx) {
		targetId = idx;
		consultData.target_id = targetId;
	}

	/**
	 * Notified after a successful payment or a successful answer, alongside the popup being
	 * closed.
	 */
	public static interface OnCloseListener {

		void close();
		
	}
}
