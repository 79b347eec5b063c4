/*
 * Builds a chat input bar in code. One row holds a text box, emoji and send-or-more buttons, and
 * can swap to a hold-to-talk voice row. A second row holds its own text box, a message-visibility
 * toggle and a send button. An emoji panel and a choose-more list sit below both rows. setUserRole
 * picks which row is shown, and getCurrentVisEdittext follows that choice, so sending, pasting and
 * emoji insertion all act on the visible text box. setSlienceStatus sets canInput, which gates
 * clicks and the start of a voice press, and it only takes effect once a non-empty role has been
 * set. Voice gestures go out through OnRecordLayoutListener, and text and visibility choices
 * through OnInputOperatListener.
 */
package com.gardenix.msgs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.IconButton;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * Handles clicks of all its own buttons and of the paste item in one onClick. Buttons are told
 * apart by identity; the paste item is recognised by its tag.
 */
public class GroupChatInputLayout extends LinearLayout implements View.OnClickListener {

	/**
	 * The two message-visibility values passed to onVisMsgTypeChange and held in visType; any
	 * value other than VIS_TYPE_ALL is displayed as the admin state.
	 */
	public static String VIS_TYPE_ALL = "all";
	public static String VIS_TYPE_ADMIN = "admin";
	
	private LinearLayout textInputRow;
	private RelativeLayout soundInputRow;
	private ImageView soundToggleBtn, emojiBtn, 
			keyboardToggleBtn, soundKeyboardBtn, 
			soundMoreBtn, moreBtn;
	private ImageView landscapeEmojiBtn, landscapeKeyboardToggleBtn;
	private EditText contentEdit, landscapeContentEdit;
	private TextView sendBtn, holdToTalkBtn, landscapeSendBtn;
	private GroupChooseMoreList chooseMoreList;
	private PopupWindow pastePopup;
	private EmojiLayout emojiLayout;

	/**
	 * Tag put on the paste popup item; onClick recognises that item only by this tag, since the
	 * popup view is rebuilt on every long press.
	 */
	private String pasteTag = "paste_tag";
	private RelativeLayout normalInputLayout;
	private RelativeLayout adminInputLayout;
	private LinearLayout adminInputRow;
	private IconButton visTypeBtn;
	
	private GroupChooseMoreList.OnItemChooseListener chooseItemListener;
	private OnInputOperatListener inputOperatListener;
	private OnRecordLayoutListener recordListener;
	
	/**
	 * False blocks text editing, every click except visTypeBtn, and the start of a voice press;
	 * only setSlienceStatus changes it.
	 */
	private boolean canInput = true;
	/**
	 * True after the last page resize made the page shorter. While it is true, the panels request
	 * the keyboard to hide and show themselves 100 ms later.
	 */
	private boolean isLandscape;
	private String visType = VIS_TYPE_ALL;
	/**
	 * Last role and silence settings. silenceStatus and silenceAllowDanmu are stored only once a
	 * role is known, so setUserRole can replay them.
	 */
	private String userRole;
	private String silenceStatus;
	private boolean silenceAllowDanmu;
	
	/**
	 * Per-press voice state: cancelRecordFlag follows the finger's distance from its start,
	 * isTimeOut is set from outside through setTimeOut, and recordCancelled is set by
	 * cancelRecord; ACTION_DOWN resets all three.
	 */
	private boolean cancelRecordFlag;
	private boolean isTimeOut;
	private boolean recordCancelled;
	
	/**
	 * Shared rounded backgrounds for both send buttons (yellow normal, orange pressed, grey
	 * disabled); selectors are rebuilt from them whenever the state changes.
	 */
	private GradientDrawable normalBg;
	private GradientDrawable pressBg;
	private GradientDrawable disabledBg;

	/**
	 * The listener fields used in initViews are already assigned here, because field initializers
	 * run before this constructor body.
	 */
	public GroupChatInputLayout(Context context) {
		super(context);
		
		setGravity(Gravity.BOTTOM);
		setOrientation(VERTICAL);
		
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xfffafafa);
		bg.setStroke(1, 0xffe2e2e2);
		setBackgroundDrawable(bg);
		
		initViews(context);
	}
	
	/**
	 * Builds the single clickable item of the paste popup; its click reaches onClick through this
	 * listener and is matched there by pasteTag.
	 */
	private View createPasteItem(Context context, String res) {
		RelativeLayout popupItem = new RelativeLayout(context);
		popupItem.setMinimumWidth(Utils.getRealPixel2(92));
		popupItem.setMinimumHeight(Utils.getRealPixel2(80));
		popupItem.setTag(pasteTag);
		popupItem.setOnClickListener(this);
		
		RelativeLayout.LayoutParams params;
        
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView itemTxt = new TextView(context);
		itemTxt.setText(res);
		itemTxt.setGravity(Gravity.CENTER);
		itemTxt.setSingleLine();
		itemTxt.setTextColor(0xffffffff);
		itemTxt.setTextSize(14);
		popupItem.addView(itemTxt, params);
		
		return popupItem;
	}
	
	/**
	 * Called from either keyboard toggle button; it always shows the soft keyboard for
	 * contentEdit, the first row's box, and closes both panels.
	 */
	private void showTextInput() {
		emojiLayout.setVisibility(View.GONE);
		emojiBtn.setVisibility(View.VISIBLE);
		keyboardToggleBtn.setVisibility(View.GONE);
		Utils.showInput(contentEdit);
		setChooseMoreVisibility(false);
		setEmojiVisibility(false);
	}
	
	/**
	 * Adds four children, top to bottom: normalInputLayout (text row and voice row stacked in one
	 * RelativeLayout, one visible at a time), adminInputLayout, the emoji panel and the
	 * choose-more list. The second row starts hidden until setUserRole swaps the rows.
	 */
	private void initViews(Context context) {
		normalBg = new GradientDrawable();
		normalBg.setCornerRadius(Utils.getRealPixel2(10));
		normalBg.setColor(0xfffebf27);
		pressBg = new GradientDrawable();
		pressBg.setCornerRadius(Utils.getRealPixel2(10));
		pressBg.setColor(0xfffeb268);
		disabledBg = new GradientDrawable();
		disabledBg.setCornerRadius(Utils.getRealPixel2(10));
		disabledBg.setColor(0xffcccccc);
		
		LayoutParams paramsTR = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		normalInputLayout = new RelativeLayout(context);
		normalInputLayout.setMinimumHeight(Utils.getRealPixel2(98));
		addView(normalInputLayout, paramsTR);
		
		paramsTR = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		adminInputLayout = new RelativeLayout(context);
		adminInputLayout.setMinimumHeight(Utils.getRealPixel2(98));
		adminInputLayout.setVisibility(View.GONE);
		addView(adminInputLayout, paramsTR);
		
		RelativeLayout.LayoutParams params;
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textInputRow = new LinearLayout(context);
		textInputRow.setGravity(Gravity.BOTTOM);
		textInputRow.setPadding(Utils.getRealPixel2(18), Utils.getRealPixel2(15), Utils.getRealPixel2(14), Utils.getRealPixel2(14));
		normalInputLayout.addView(textInputRow, params);
		
		LinearLayout.LayoutParams paramsR;
		paramsR = new LinearLayout.LayoutParams(Utils.getRealPixel2(64), Utils.getRealPixel2(64));
		paramsR.bottomMargin = Utils.getRealPixel2(3);
		soundToggleBtn = new ImageView(context);
		soundToggleBtn.setId(Utils.generateViewId());
		soundToggleBtn.setOnClickListener(this);
		soundToggleBtn.setBackgroundDrawable(Utils.newSelector(context,
				R.drawable.chatpage_text_change_to_record_btn_normal, 
				R.drawable.chatpage_text_change_to_record_btn_press));
		textInputRow.addView(soundToggleBtn, paramsR);
		
		GradientDrawable contentBg = new GradientDrawable();
		contentBg.setCornerRadius(Utils.getRealPixel2(10));
		contentBg.setColor(0xffeeeeee);
		// The middle part of the text row takes the screen width minus 226 scaled units, leaving
		// room for the voice toggle, the send slot and their margins. The edit inside is 87 units
		// narrower again, for the emoji or keyboard icon beside it.
		paramsR = new LinearLayout.LayoutParams(Utils.getScreenW() - Utils.getRealPixel2(226), LayoutParams.WRAP_CONTENT);
		paramsR.leftMargin = Utils.getRealPixel2(16);
		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setBackgroundDrawable(contentBg);
		textInputRow.addView(contentLayout, paramsR);
		
		paramsR = new LinearLayout.LayoutParams(Utils.getScreenW() - Utils.getRealPixel2(313), LayoutParams.WRAP_CONTENT);
		contentEdit = new EditText(context);
		contentEdit.setBackgroundColor(0);
		contentEdit.setTextSize(14);
		contentEdit.setMinHeight(Utils.getRealPixel2(70));
		contentEdit.setPadding(Utils.getRealPixel2(12), Utils.getRealPixel2(10), Utils.getRealPixel2(5), Utils.getRealPixel2(5));
		contentLayout.addView(contentEdit, paramsR);
		contentEdit.setMaxLines(5);
		contentEdit.setHintTextColor(0xffaaaaaa);
		contentEdit.addTextChangedListener(contentTextWatcher);
		
		// Tapping the box closes both panels. Returning false lets the EditText still handle the
		// touch itself, so it focuses and places the cursor.
		contentEdit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setEmojiVisibility(false);
					setChooseMoreVisibility(false);
				}
				return false;
			}
		});
		// Returning true consumes the long press, so the EditText's own selection handling does
		// not start and only the custom paste popup appears.
		contentEdit.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showPastePopup(v, 0, 0);
				return true;
			}
		});
		
		paramsR = new LinearLayout.LayoutParams(Utils.getRealPixel2(64), Utils.getRealPixel2(64));
		paramsR.leftMargin = Utils.getRealPixel2(16);
		paramsR.rightMargin = Utils.getRealPixel2(5);
		paramsR.bottomMargin = Utils.getRealPixel2(4);
		paramsR.gravity = Gravity.BOTTOM;
		emojiBtn = new ImageView(context);
		emojiBtn.setOnClickListener(this);
		emojiBtn.setBackgroundDrawable(Utils.newSelector(context,
				R.drawable.chatpage_emoji_btn_normal, 
				R.drawable.chatpage_emoji_btn_press));
		contentLayout.addView(emojiBtn, paramsR);
		
		paramsR = new LinearLayout.LayoutParams(Utils.getRealPixel2(64), Utils.getRealPixel2(64));
		paramsR.leftMargin = Utils.getRealPixel2(16);
		paramsR.rightMargin = Utils.getRealPixel2(5);
		paramsR.gravity = Gravity.BOTTOM;
		keyboardToggleBtn = new ImageView(context);
		keyboardToggleBtn.setOnClickListener(this);
		keyboardToggleBtn.setVisibility(View.GONE);
		keyboardToggleBtn.setBackgroundDrawable(Utils.newSelector(context,
				R.drawable.chatpage_record_change_to_text_btn_normal, 
				R.drawable.chatpage_record_change_to_text_btn_press));
		contentLayout.addView(keyboardToggleBtn, paramsR);
		
		// sendBtn and moreBtn share this slot, centred on top of each other. sendBtn starts
		// hidden, and contentTextWatcher keeps exactly one of them visible after each text change.
		paramsR = new LinearLayout.LayoutParams(Utils.getRealPixel2(92), Utils.getRealPixel2(70));
		paramsR.leftMargin = Utils.getRealPixel2(17);
		paramsR.rightMargin = Utils.getRealPixel2(16);
		RelativeLayout sendLayout = new RelativeLayout(context);
		sendLayout.setId(Utils.generateViewId());
		textInputRow.addView(sendLayout, paramsR);
		
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(92), Utils.getRealPixel2(70));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		sendBtn = new TextView(context);
		sendBtn.setOnClickListener(this);
		sendBtn.setText("发送");
		sendBtn.setVisibility(View.GONE);
		sendBtn.setGravity(Gravity.CENTER);
		sendBtn.setTextColor(0xffffffff);
		sendBtn.setBackground(Utils.newSelector(normalBg, pressBg));
		sendLayout.addView(sendBtn, params);
		
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(64), Utils.getRealPixel2(64));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		moreBtn = new ImageView(context);
		moreBtn.setOnClickListener(this);
		moreBtn.setBackgroundDrawable(Utils.newSelector(context,
				R.drawable.chatpage_more_btn_normal, 
				R.drawable.chatpage_more_btn_press));
		sendLayout.addView(moreBtn, params);
		
		// The voice row overlays the text row in the same RelativeLayout and starts hidden;
		// changeToSoundInput and soundKeyboardBtn swap the two rows.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		soundInputRow = new RelativeLayout(context);
		soundInputRow.setPadding(Utils.getRealPixel2(18), 0, 0, 0);
		normalInputLayout.addView(soundInputRow, params);
		soundInputRow.setVisibility(View.GONE);
		
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(64), Utils.getRealPixel2(64));
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		soundKeyboardBtn = new ImageView(context);
		soundKeyboardBtn.setId(Utils.generateViewId());
		soundKeyboardBtn.setOnClickListener(this);
		soundKeyboardBtn.setBackgroundDrawable(Utils.newSelector(context,
				R.drawable.chatpage_record_change_to_text_btn_normal, 
				R.drawable.chatpage_record_change_to_text_btn_press));
		soundInputRow.addView(soundKeyboardBtn, params);
		
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(128), LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		RelativeLayout moreLayout = new RelativeLayout(context);
		moreLayout.setId(Utils.generateViewId());
		soundInputRow.addView(moreLayout, params);
		
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(64), Utils.getRealPixel2(64));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		soundMoreBtn = new ImageView(context);
		soundMoreBtn.setId(Utils.generateViewId());
		soundMoreBtn.setOnClickListener(this);
		soundMoreBtn.setBackgroundDrawable(Utils.newSelector(context,
				R.drawable.chatpage_more_btn_normal, 
				R.drawable.chatpage_more_btn_press));
		moreLayout.addView(soundMoreBtn, params);
		
		// The hold-to-talk area stretches between the keyboard button and the more slot, which is
		// why both were given ids above.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(70));
		params.leftMargin = Utils.getRealPixel2(16);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.LEFT_OF, moreLayout.getId());
		params.addRule(RelativeLayout.RIGHT_OF, soundKeyboardBtn.getId());
		holdToTalkBtn = new TextView(context);
		holdToTalkBtn.setGravity(Gravity.CENTER);
		holdToTalkBtn.setBackgroundDrawable(contentBg);
		holdToTalkBtn.setText("按住 说话");
		holdToTalkBtn.setOnTouchListener(holdTouchListener);
		holdToTalkBtn.setTextColor(0xff666666);
		soundInputRow.addView(holdToTalkBtn, params);
		
		// Second row: visibility toggle, text box with emoji or keyboard icon, and a send button
		// that is never hidden. It has no voice input and no more button.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		adminInputRow = new LinearLayout(context);
		adminInputRow.setGravity(Gravity.BOTTOM);
		adminInputRow.setPadding(Utils.getRealPixel2(23), Utils.getRealPixel2(15), Utils.getRealPixel2(15), Utils.getRealPixel2(16));
		adminInputLayout.addView(adminInputRow, params);
		
		LinearLayout.LayoutParams paramsA;
		paramsA = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		visTypeBtn = new IconButton(context);
		visTypeBtn.setOrientation(VERTICAL);
		visTypeBtn.setId(Utils.generateViewId());
		visTypeBtn.setText("看讲师");
		visTypeBtn.setTextSize(9);
		visTypeBtn.setTextColor(0xff777777);
		visTypeBtn.setOnClickListener(this);
		visTypeBtn.setButtonImage(R.drawable.group_msg_admin, R.drawable.group_msg_admin);
		adminInputRow.addView(visTypeBtn, paramsA);
		
		paramsA = new LinearLayout.LayoutParams(Utils.getScreenW() - Utils.getRealPixel2(218), LayoutParams.WRAP_CONTENT);
		paramsA.leftMargin = Utils.getRealPixel2(18);
		LinearLayout contentLayoutA = new LinearLayout(context);
		contentLayoutA.setBackgroundDrawable(contentBg);
		adminInputRow.addView(contentLayoutA, paramsA);
		
		paramsA = new LinearLayout.LayoutParams(Utils.getScreenW() - Utils.getRealPixel2(315), LayoutParams.WRAP_CONTENT);
		landscapeContentEdit = new EditText(context);
		landscapeContentEdit.setBackgroundColor(0);
		landscapeContentEdit.setTextSize(14);
		landscapeContentEdit.setMinHeight(Utils.getRealPixel2(70));
		landscapeContentEdit.setPadding(Utils.getRealPixel2(12), Utils.getRealPixel2(10), Utils.getRealPixel2(5), Utils.getRealPixel2(5));
		contentLayoutA.addView(landscapeContentEdit, paramsA);
		landscapeContentEdit.setMaxLines(5);
		landscapeContentEdit.setHintTextColor(0xffaaaaaa);
		landscapeContentEdit.setHint("提问或发表你的看法");
		// Unlike the first row's watcher, this one never hides the send button; it only greys it
		// when Utils.isValidString rejects the text. The null check matters because this watcher
		// is attached before landscapeSendBtn is created below.
		landscapeContentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (landscapeSendBtn != null) {
					boolean valid = Utils.isValidString(s.toString());
					landscapeSendBtn.setBackground(valid ? Utils.newSelector(normalBg, pressBg)
							: Utils.newSelector(disabledBg, disabledBg));
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		// A tap here closes only the emoji panel; the choose-more list is left as it is.
		landscapeContentEdit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setEmojiVisibility(false);
				}
				return false;
			}
		});
		landscapeContentEdit.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showPastePopup(v, 0, 0);
				return true;
			}
		});
		
		paramsA = new LinearLayout.LayoutParams(Utils.getRealPixel2(64), Utils.getRealPixel2(64));
		paramsA.leftMargin = Utils.getRealPixel2(16);
		paramsA.bottomMargin = Utils.getRealPixel2(4);
		paramsA.gravity = Gravity.BOTTOM;
		landscapeEmojiBtn = new ImageView(context);
		landscapeEmojiBtn.setOnClickListener(this);
		landscapeEmojiBtn.setBackgroundDrawable(Utils.newSelector(context,
				R.drawable.chatpage_emoji_btn_normal, 
				R.drawable.chatpage_emoji_btn_press));
		contentLayoutA.addView(landscapeEmojiBtn, paramsA);
		
		paramsA = new LinearLayout.LayoutParams(Utils.getRealPixel2(64), Utils.getRealPixel2(64));
		paramsA.leftMargin = Utils.getRealPixel2(16);
		paramsA.gravity = Gravity.BOTTOM;
		landscapeKeyboardToggleBtn = new ImageView(context);
		landscapeKeyboardToggleBtn.setOnClickListener(this);
		landscapeKeyboardToggleBtn.setVisibility(View.GONE);
		landscapeKeyboardToggleBtn.setBackgroundDrawable(Utils.newSelector(context,
				R.drawable.chatpage_record_change_to_text_btn_normal, 
				R.drawable.chatpage_record_change_to_text_btn_press));
		contentLayoutA.addView(landscapeKeyboardToggleBtn, paramsA);
		
		paramsA = new LinearLayout.LayoutParams(Utils.getRealPixel2(92), Utils.getRealPixel2(70));
		paramsA.leftMargin = Utils.getRealPixel2(17);
		landscapeSendBtn = new TextView(context);
		landscapeSendBtn.setOnClickListener(this);
		landscapeSendBtn.setText("发送");
		landscapeSendBtn.setGravity(Gravity.CENTER);
		landscapeSendBtn.setTextColor(0xffffffff);
		landscapeSendBtn.setBackground(Utils.newSelector(normalBg, pressBg));
		adminInputRow.addView(landscapeSendBtn, paramsA);
		
		// The panels are added after both rows in this vertical layout, so an open panel sits
		// below the input rows.
		paramsR = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		emojiLayout = new EmojiLayout(getContext());
		emojiLayout.setVisibility(View.GONE);
		emojiLayout.setOnItemChooseListener(emojiChooseListener);
		addView(emojiLayout, paramsR);
		
		paramsR = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		chooseMoreList = new GroupChooseMoreList(getContext());
		chooseMoreList.setVisibility(View.GONE);
		addView(chooseMoreList, paramsR);
		// Picking an item closes the list before forwarding the code, so the outside listener sees
		// the list already hidden.
		chooseMoreList.setOnItemChooseListener(new GroupChooseMoreList.OnItemChooseListener() {
			@Override
			public void onItemChoose(int code) {
				setChooseMoreVisibility(false);
				if (chooseItemListener != null) {
					chooseItemListener.onItemChoose(code);
				}
			}
		});
		
	}
	
	/**
	 * Creates a new popup on each long press and keeps the latest one in pastePopup, so onClick
	 * can dismiss it. The y offset lifts the popup above the anchor. With a view 100 px tall and a
	 * popup 80 px tall, yoff is -100 - 80 - 10 = -190, so the popup's bottom sits 10 px above the
	 * view's top.
	 */
	private void showPastePopup(View v, int x, int y) {
		View view = createPasteItem(getContext(), "粘贴");
		int w = Utils.getRealPixel2(92);
		int h = Utils.getRealPixel2(80);
		pastePopup = new PopupWindow(view, w, h);
		pastePopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popupwindow_bg));
		// With a background set, focusable plus outside-touchable lets a tap elsewhere dismiss the
		// popup.
		pastePopup.setFocusable(true);
		pastePopup.setOutsideTouchable(true);
		pastePopup.showAsDropDown(v, 10, - v.getHeight() - pastePopup.getHeight() - 10);
	}
	
	/**
	 * Casts the context, so this throws ClassCastException unless the view was built with an
	 * Activity.
	 */
	private void hideSoftInput() {
		Utils.hideInput((Activity) getContext());
	}

	
	/**
	 * Showing the list first hides the emoji panel. Hiding calls nothing else, which keeps the
	 * mutual calls between the two setters from recursing. In landscape, the keyboard hide is
	 * requested first and the list appears 100 ms later through this view's message queue.
	 */
	private void setChooseMoreVisibility(boolean visible) {
		if (visible) {
			setEmojiVisibility(false);
			if (isLandscape) {
				Utils.hideInput((Activity) getContext());
				postDelayed(new Runnable() {
					@Override
					public void run() {
						chooseMoreList.setVisibility(View.VISIBLE);
					}
				}, 100);
			} else {
				chooseMoreList.setVisibility(View.VISIBLE);
			}
		} else {
			chooseMoreList.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Works like setChooseMoreVisibility for the emoji panel. It also swaps each row's emoji icon
	 * for its keyboard icon, so that same slot leads back to typing; hiding the panel restores
	 * both emoji icons.
	 */
	private void setEmojiVisibility(boolean visible) {
		if (visible) {
			setChooseMoreVisibility(false);
			if (isLandscape) {
				Utils.hideInput((Activity) getContext());
				postDelayed(new Runnable() {
					@Override
					public void run() {
						emojiLayout.setVisibility(View.VISIBLE);
						emojiBtn.setVisibility(View.GONE);
						keyboardToggleBtn.setVisibility(View.VISIBLE);
						landscapeEmojiBtn.setVisibility(View.GONE);
						landscapeKeyboardToggleBtn.setVisibility(View.VISIBLE);
					}
				}, 100);
			} else {
				emojiLayout.setVisibility(View.VISIBLE);
				emojiBtn.setVisibility(View.GONE);
				keyboardToggleBtn.setVisibility(View.VISIBLE);
				landscapeEmojiBtn.setVisibility(View.GONE);
				landscapeKeyboardToggleBtn.setVisibility(View.VISIBLE);
			}
		} else {
			emojiLayout.setVisibility(View.GONE);
			emojiBtn.setVisibility(View.VISIBLE);
			keyboardToggleBtn.setVisibility(View.GONE);
			landscapeEmojiBtn.setVisibility(View.VISIBLE);
			landscapeKeyboardToggleBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Drives one hold-to-talk gesture. Its drawable and touchStartY persist across the events of a
	 * press.
	 */
	private View.OnTouchListener holdTouchListener = new View.OnTouchListener() {
		
		GradientDrawable drawable = new GradientDrawable();
		// Vertical distance, in scaled pixels, beyond which the press counts as cancelled; moving
		// up or down both count.
		private int touchSlop = Utils.getRealPixel2(60);
		float touchStartY;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			drawable.setCornerRadius(Utils.getRealPixel2(10));
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A blocked press starts no recording and sends no callbacks.
				if (!canInput) {
					return false;
				}
				cancelRecordFlag = false;
				recordCancelled = false;
				if (recordListener != null) {
					recordListener.onMoveOutSize(false);
				}
				// isTimeOut is reset on each new press, so a setTimeOut(true) left from an earlier
				// recording does not suppress this press's upToStop.
				isTimeOut = false;
				touchStartY = event.getY(); 
				drawable.setColor(0xffe2e2e2);
				holdToTalkBtn.setBackgroundDrawable(drawable);
				holdToTalkBtn.setText("松开 发送");
				if (recordListener != null) {
					recordListener.recordSound();
				}
				break;
			// On release, a cancelled gesture calls cancelRecord. A normal gesture calls upToStop
			// only if setTimeOut(true) has not been called since the press. If it has, neither
			// callback runs, nor after an outside cancelRecord(). onMoveOutSize(false) is always sent
			// last. A system cancel is handled as a cancelled release.
			case MotionEvent.ACTION_CANCEL:
				cancelRecordFlag = true;
			case MotionEvent.ACTION_UP:
				drawable.setColor(0xffeeeeee);
				holdToTalkBtn.setBackgroundDrawable(drawable);
				holdToTalkBtn.setText("按住 说话");
				if (!cancelRecordFlag) {
					if (!isTimeOut && !recordCancelled && recordListener != null) {
						recordListener.upToStop();
					}
				} else if (!recordCancelled) {
					if (recordListener != null) {
						recordListener.cancelRecord();
					}
				}
				if (recordListener != null) {
					recordListener.onMoveOutSize(false);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// moving far enough from the start point marks the recording as cancelled
				if (Math.abs(event.getY() - touchStartY) > touchSlop) {
					cancelRecordFlag = true;
					drawable.setColor(0xffeeeeee);
					holdToTalkBtn.setBackgroundDrawable(drawable);
					holdToTalkBtn.setText("按住 说话");
					if (recordListener != null) {
						recordListener.onMoveOutSize(true);
					}
				} else {
					// Coming back within range undoes the cancel, so releasing here still calls
					// upToStop unless a timeout or outside cancel intervened.
					cancelRecordFlag = false;
					if (recordListener != null) {
						recordListener.onMoveOutSize(false);
					}
				}
				break;
			}
			// The touch is consumed unless input is blocked at ACTION_DOWN. Returning true on ACTION_DOWN is what makes the later
			// MOVE and UP events arrive here.
			return true;
		}
	};
	
	/**
	 * Resets the button's look and notifies the listener. The recording counts as cancelled, so a
	 * finger still held down neither stops nor cancels it again on release.
	 */
	public void cancelRecord() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(Utils.getRealPixel2(10));
		drawable.setColor(0xffeeeeee);
		holdToTalkBtn.setBackgroundDrawable(drawable);
		holdToTalkBtn.setText("按住 说话");
		recordCancelled = true;
		if (recordListener != null) {
			recordListener.cancelRecord();
		}
	}
	
	/**
	 * Hides the keyboard, which needs an Activity context, shows the voice row in place of the
	 * text row, then closes any open panel.
	 */
	public void changeToSoundInput() {
		hideSoftInput();
		soundInputRow.setVisibility(View.VISIBLE);
		textInputRow.setVisibility(View.GONE);
		hideInput();
	}
	
	/**
	 * Decides which box send, paste and emoji act on: the second row's box while adminInputLayout
	 * is visible, otherwise contentEdit, even when the voice row is covering it.
	 */
	public EditText getCurrentVisEdittext() {
		return adminInputLayout.getVisibility() == View.VISIBLE ? landscapeContentEdit : contentEdit;
	}
	
	/**
	 * Returns true only if a panel was open and has now been closed; both are checked, so both
	 * close if both happen to be open.
	 */
	public boolean hideInput() {
		boolean hide = false;
		if (emojiLayout.getVisibility() == View.VISIBLE) {
			setEmojiVisibility(false);
			hide = true;
		} 
		if (chooseMoreList.getVisibility() == View.VISIBLE) {
			setChooseMoreVisibility(false);
			hide = true;
		}
		return hide;
	}
	
	/**
	 * Lets a back press be consumed while it closes a panel; false means no panel was open.
	 */
	public boolean onBack() {
		return hideInput();
	}
	
	@Override
	public void onClick(View v) {
		
		// Only the visibility toggle stays usable while input is blocked.
		if (!canInput && v != visTypeBtn) {
			return;
		}
		
		if (v == soundKeyboardBtn) {
			soundInputRow.setVisibility(View.GONE);
			textInputRow.setVisibility(View.VISIBLE);
			setEmojiVisibility(false);
			setChooseMoreVisibility(false);
			// Always targets contentEdit, since this button belongs to the first row.
			Utils.showInput(contentEdit);
		} else if (v == soundToggleBtn) {
			changeToSoundInput();
		} else if (v == sendBtn || v == landscapeSendBtn) {
			if (inputOperatListener != null) {
				inputOperatListener.onSend(getCurrentVisEdittext().getText().toString());
			}
			getCurrentVisEdittext().setText("");
		} else if (v == keyboardToggleBtn || v == landscapeKeyboardToggleBtn) {
			showTextInput();
		} else if (v == emojiBtn || v == landscapeEmojiBtn) {
			setEmojiVisibility(true);
		} else if (v.getTag() != null && v.getTag().equals(pasteTag)) {
			EditText editText = getCurrentVisEdittext();
			if (editText != null && pastePopup != null) {
				pastePopup.dismiss();
				final ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				StringBuffer temp = new StringBuffer();
				temp.append(editText.getText());
				CharSequence clipText = clipboardManager.getText();
				if (clipText != null) {
					temp.append(clipText);
				}
				editText.setText(new SmileyParser(getContext()).replace4List(temp));
				editText.setSelection(editText.getText().length());
			}
		} else if (v == soundMoreBtn || v == moreBtn) {
			// Toggles the list; showing it through setChooseMoreVisibility(true) also closes the
			// emoji panel.
			setChooseMoreVisibility(chooseMoreList.getVisibility() == View.VISIBLE ? false : true);
		} else if (v == visTypeBtn) {
			// The listener is asked first with the opposite type and may refuse. Example: with
			// visType "all" it asks onVisMsgTypeChange("admin"); on true, visType becomes "admin"
			// and the button shows "看全部" with the group_msg_all icon. On false, or with no
			// listener, nothing changes.
			if (inputOperatListener != null
					&& inputOperatListener.onVisMsgTypeChange(VIS_TYPE_ALL.equals(visType) ? VIS_TYPE_ADMIN : VIS_TYPE_ALL)) {
				if (VIS_TYPE_ALL.equals(visType)) {
					visType = VIS_TYPE_ADMIN;
				} else {
					visType = VIS_TYPE_ALL;
				}
				setcurrentMsgVisType(visType);
			}
		} 
	}
	
	/**
	 * Example for isLandscape: a shrink from 1200 to 700 px sets it true, and any later resize
	 * that does not shrink, such as 700 to 1200, sets it false.
	 */
	public void onPageSizeChanged(int w, int h, int oldw, int oldh) {
		// the page shrank, e.g. because the soft keyboard came up
		if (oldh > h) {
			setEmojiVisibility(false);
			setChooseMoreVisibility(false);
			emojiLayout.setVisibility(View.GONE);
			emojiBtn.setVisibility(View.VISIBLE);
			keyboardToggleBtn.setVisibility(View.GONE);
		}
		isLandscape = (oldh > h) ? true : false;
	}
	
	/**
	 * Only forwarded to the choose-more list; it does not change canInput.
	 */
	public void setLiveStatus(String status) {
		chooseMoreList.setLiveStatus(status);
	}
	
	public void setOnInputOperatListener(OnInputOperatListener listener) {
		inputOperatListener = listener;
	}
	
	public void setOnItemChooseListener(GroupChooseMoreList.OnItemChooseListener listener) {
		chooseItemListener = listener;
	}
	
	public void setOnRecordListener(OnRecordLayoutListener listener) {
		recordListener = listener;
	}
	
	/**
	 * Does nothing unless both the status and a role are non-empty. A status passed before
	 * setUserRole is dropped, not stored, so setUserRole must come first. Each accepted call
	 * clears both text boxes, even when input stays allowed.
	 */
	public void setSlienceStatus(String slienceStatus, boolean allowDanmu) {
		if (!TextUtils.isEmpty(slienceStatus) && !TextUtils.isEmpty(userRole)) {
			
			this.silenceStatus = slienceStatus;
			this.silenceAllowDanmu = allowDanmu;
			
			chooseMoreList.setSlienceStatus(slienceStatus);
			
			// Off allows everyone. On allows admins and managers, and everyone else only when
			// allowDanmu is true. All-on blocks everyone. Any other non-empty status leaves
			// canInput as it was, though it still reaches the choose-more list.
			if (GroupListData.GroupData.SILENCE_STATUS_OFF.equals(slienceStatus)) {
				canInput = true;
			} else if (GroupListData.GroupData.SILENCE_STATUS_ON.equals(slienceStatus)) {
				if (GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(userRole) || 
						GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(userRole)) {
					canInput = true;
				} else {
					canInput = allowDanmu ? true : false;
				}
			} else if (GroupListData.GroupData.SILENCE_STATUS_ALL_ON.equals(slienceStatus)) {
				canInput = false;
			}
			
			landscapeContentEdit.setEnabled(canInput);
			contentEdit.setEnabled(canInput);
			
			// When blocked: both boxes are cleared and given the same hint, the second row's send
			// is greyed, and both panels close.
			if (!canInput) {
				String hint;
				if (GroupListData.GroupData.SILENCE_STATUS_ALL_ON.equals(slienceStatus)) {
					hint = "直播互动已结束,禁止发言";
				} else {
					hint = "已开启禁言,听众不可发言";
				}
				
				contentEdit.setText("");
				contentEdit.setHint(hint);
				landscapeContentEdit.setText("");
				landscapeContentEdit.setHint(hint);
				landscapeSendBtn.setBackground(Utils.newSelector(disabledBg, disabledBg));
				setEmojiVisibility(false);
				setChooseMoreVisibility(false);
				hideInput();
			} else {
				contentEdit.setText("");
				contentEdit.setHint("");
				landscapeContentEdit.setText("");
				// Only the second row's box gets the danmu hint; the first row's hint is emptied
				// in every allowed case.
				if (GroupListData.GroupData.SILENCE_STATUS_ON.equals(slienceStatus) && allowDanmu) {
					landscapeContentEdit.setHint("禁言中,您可发弹幕");
				} else {
					landscapeContentEdit.setHint("提问或发表你的看法");
				}
			}
		}
	}
	
	/**
	 * Read only on release: true since the last press suppresses upToStop, and each ACTION_DOWN
	 * clears it.
	 */
	public void setTimeOut(boolean isTimeout) {
		this.isTimeOut = isTimeout;
	}
	
	/**
	 * Admins and managers get normalInputLayout, with the voice and more buttons; every other
	 * non-empty role gets adminInputLayout. The stored silence status is replayed first, so
	 * canInput matches the new role.
	 */
	public void setUserRole(String userRole) {
		if (!TextUtils.isEmpty(userRole)) {
			this.userRole = userRole;
			setSlienceStatus(silenceStatus, silenceAllowDanmu);
			boolean showAdmin = GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(this.userRole)
					|| GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(this.userRole);
			adminInputLayout.setVisibility(showAdmin ? View.GONE : View.VISIBLE);
			normalInputLayout.setVisibility(showAdmin ? View.VISIBLE : View.GONE);
			if (!showAdmin) {
				setChooseMoreVisibility(false);
			}
		} else {
			adminInputLayout.setVisibility(View.VISIBLE);
			normalInputLayout.setVisibility(View.GONE);
			setChooseMoreVisibility(false);
		}
	}
	
	/**
	 * Sets the state without asking the listener. Any value other than VIS_TYPE_ALL shows "看全部"
	 * and the group_msg_all icon, while "all" shows "看讲师" and group_msg_admin.
	 */
	public void setcurrentMsgVisType(String currentMsgVisType) {
		visType = currentMsgVisType;
		int id = VIS_TYPE_ALL.equals(visType) ? R.drawable.group_msg_admin :  R.drawable.group_msg_all;
		visTypeBtn.setText(VIS_TYPE_ALL.equals(visType) ? "看讲师" :  "看全部");
		visTypeBtn.setButtonImage(id, id);
	}
	
	/**
	 * Inserts the chosen emoji's resName at the selection end of the visible box, reparses the
	 * whole text through SmileyParser.replace4List, and moves the cursor past the insert.
	 */
	private EmojiLayout.OnItemChooseListener emojiChooseListener = new EmojiLayout.OnItemChooseListener() {
		@Override
		public void onItemChoose(EmojiInfo emojiInfo) {
			EditText editText = getCurrentVisEdittext();
			int curPos = editText.getSelectionEnd();
			Editable etext = editText.getText();
			// Example: text "abcd" with the cursor at 2 and a resName of 6 characters becomes "ab"
			// + name + "cd", with the cursor at 2 + 6 = 8. At the end, the name is appended and
			// the cursor goes to the end.
			if (curPos < etext.length()) {
				CharSequence start = etext.subSequence(0, curPos);
				CharSequence end = etext.subSequence(curPos, etext.length());
				StringBuffer temp = new StringBuffer();
				temp.append(start).append(emojiInfo.resName).append(end);
				
				editText.setText(new SmileyParser(getContext()).replace4List(temp));
				
				editText.setSelection(curPos + emojiInfo.resName.length());
			} else {
				StringBuffer temp = new StringBuffer();
				temp.append(editText.getText()).append(emojiInfo.resName);
				editText.setText(new SmileyParser(getContext()).replace4List(temp));
				editText.setSelection(editText.getText().length());
			}
		}

		@Override
		public void onClickDel() {
			// Sends one DEL key-down to the visible box, so deletion follows the EditText's own
			// handling at the cursor; nothing is sent when the box is empty.
			EditText editText = getCurrentVisEdittext();
			String content = editText.getText().toString();
			if(!(content == null || content.length() <= 0)){
				editText.onKeyDown(KeyEvent.KEYCODE_DEL, deleteKeyEvent);
			}
		}
	};
	
	/**
	 * One key event instance, reused by every delete tap.
	 */
	private final KeyEvent deleteKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL);
	
	/**
	 * Assigned as a field, so it exists before initViews attaches it to contentEdit.
	 */
	private TextWatcher contentTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			boolean valid = Utils.isValidString(s.toString());
			// sendBtn and moreBtn are always opposite here: text that passes Utils.isValidString
			// shows send, and anything else shows more.
			sendBtn.setVisibility(valid ? View.VISIBLE : View.GONE);
			moreBtn.setVisibility(!valid ? View.VISIBLE : View.GONE);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * onSend receives the visible box's text; onVisMsgTypeChange returns whether the switch to the
	 * given type is accepted, and only true changes the toggle.
	 */
	public interface OnInputOperatListener {
		void onSend(String message);
		boolean onVisMsgTypeChange(String type); 
	}
	
	/**
	 * Callbacks of one press, in order: recordSound on press, onMoveOutSize as the finger leaves
	 * or returns, then at most one of upToStop or cancelRecord on release, followed by
	 * onMoveOutSize(false).
	 */
	public interface OnRecordLayoutListener {
		void recordSound();
		void upToStop();
		void cancelRecord();
		void onMoveOutSize(boolean outSize);
	}
}
