/*
 * Builds a white comment bar with a rounded text field and an emoji toggle on the left. On the
 * right it shows either a like button or a send button, depending on whether the field is empty.
 * An emoji panel under the row opens in place of the soft keyboard; emojiShown and isShowEmoji
 * keep the panel, the keyboard and the toggle icon in step, and touching the field closes the
 * panel. Sending needs a non-empty login uid: the text goes to the OnBtnClickListener and the
 * field is cleared, otherwise a login page is popped up. Like taps go out through the same
 * listener.
 */
package com.gardenix.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.login.OnLoginListener;
import com.gardenix.ctrls.IconButton;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.msgs.EmojiInfo;
import com.gardenix.msgs.EmojiLayout;
import com.gardenix.msgs.SmileyParser;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.lang.reflect.Field;

public class CommentBar extends RelativeLayout{

	public IconButton mLikeBtn;
	public EditText mEditText;
	private TextView sendButton;

	/**
	 * Reused for every delete tap in the emoji panel, so removal goes through the EditText's own
	 * key handling exactly like a backspace press.
	 */
	private final KeyEvent deleteKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
	private EmojiLayout emojiLayout;
	private ImageView emojiButton;
	/**
	 * True while the emoji panel is visible; isShowEmoji rewrites it on every call so the toggle
	 * button and the panel stay in step.
	 */
	private boolean emojiShown = false;
	private RelativeLayout actionContainer;
	private RelativeLayout inputContainer;
	SmileyParser smileyParser;
	/**
	 * Last state passed to isLike; true means the like button shows the checked icon and has had
	 * its click listener removed.
	 */
	public boolean isLike = false;
	/**
	 * Last count parsed by setLikeNumber; it keeps its previous value when the given text is not
	 * an integer.
	 */
	public int mLikeNumber = 0;
	/**
	 * Callbacks for the two actions the bar reports outward; onSendBtn receives the field text as
	 * it was just before the field is cleared.
	 */
	public interface OnBtnClickListener {
		void onSendBtn(String text); // 发表评论
		void onLikeBtn(); // 喜欢按钮
	}
	
	OnBtnClickListener onBtnClickListener;
	
	public CommentBar(Context context) {
		super(context);
		initView();
	}

	/**
	 * Builds a 1-pixel top divider, then a padded row with the action container pinned right and
	 * the input container to its left, and finally the emoji panel below that row.
	 */
	private void initView() {
		setBackgroundColor(Color.WHITE);
		smileyParser = new SmileyParser(getContext());
		
		View lineTopView = new View(getContext());
		lineTopView.setBackgroundColor(0xfff0f0f0);
		RelativeLayout.LayoutParams lineTopParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		addView(lineTopView, lineTopParams);
		
		RelativeLayout contentPanel = new RelativeLayout(getContext());
		// Generated ids let the RelativeLayout rules (BELOW, LEFT_OF, ALIGN_BOTTOM) in this class
		// refer to these views.
		contentPanel.setId(Utils.generateViewId());
		RelativeLayout.LayoutParams contentPanelParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentPanel.setPadding(0, Utils.getRealPixel2(17), 0, Utils.getRealPixel2(16));
		addView(contentPanel, contentPanelParams);		
		
		
		actionContainer = new RelativeLayout(getContext());
		actionContainer.setId(Utils.generateViewId());
		RelativeLayout.LayoutParams actionContainerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(64));
		actionContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		actionContainerParams.rightMargin = Utils.getRealPixel2(20);
		contentPanel.addView(actionContainer, actionContainerParams);
		
		mLikeBtn = new IconButton(getContext());
		mLikeBtn.setOrientation(LinearLayout.HORIZONTAL);
		mLikeBtn.setOnClickListener(clickListener);
		mLikeBtn.setTextMarginLeft(Utils.getRealPixel2(10));
		mLikeBtn.setGravity(Gravity.CENTER);
		mLikeBtn.setTextColor(0xff999999);
		mLikeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		// Applies the unchecked icons for the default false state before the button is added to
		// the layout.
		isLike(isLike);
		RelativeLayout.LayoutParams mLikeBtnParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(112), LayoutParams.WRAP_CONTENT);
		mLikeBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		actionContainer.addView(mLikeBtn, mLikeBtnParams);
		
		GradientDrawable bgNormal = new GradientDrawable();
		bgNormal.setColor(Color.WHITE);
		bgNormal.setCornerRadius(Utils.getRealPixel2(10));
		bgNormal.setStroke(Utils.getRealPixel2(1), 0xfff0f0f0);
		
		GradientDrawable bgPress = new GradientDrawable();
		bgPress.setColor(getResources().getColor(R.color.item_cilck2));
		bgPress.setCornerRadius(Utils.getRealPixel2(10));
		
		sendButton = new TextView(getContext());
		sendButton.setOnClickListener(clickListener);
		sendButton.setText("发布");
		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		sendButton.setTextColor(0xff555555);
		sendButton.setBackgroundDrawable(bgNormal);
		sendButton.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams sendButtonParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(140), Utils.getRealPixel2(64));
		actionContainer.addView(sendButton, sendButtonParams);
		
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(0xffeeeeee);
		gd.setCornerRadius(Utils.getRealPixel2(10));
		inputContainer = new RelativeLayout(getContext());
		inputContainer.setBackgroundDrawable(gd);
		inputContainer.setId(Utils.generateViewId());
		RelativeLayout.LayoutParams inputContainerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The input container fills whatever width the action container leaves, so it resizes when
		// the like and send buttons swap.
		inputContainerParams.addRule(RelativeLayout.LEFT_OF, actionContainer.getId());
		inputContainerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		inputContainerParams.rightMargin = Utils.getRealPixel2(20);
		inputContainerParams.leftMargin = Utils.getRealPixel2(20);
		contentPanel.addView(inputContainer, inputContainerParams);
		
		emojiButton = new ImageView(getContext());
		emojiButton.setId(Utils.generateViewId());
		emojiButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.resourcedetail_input_emoji_normal, R.drawable.resourcedetail_input_emoji_press));
		emojiButton.setOnClickListener(clickListener);
		
		RelativeLayout.LayoutParams emojiButtonParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(64), Utils.getRealPixel2(64));
		emojiButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		emojiButtonParams.rightMargin = Utils.getRealPixel2(10);
		inputContainer.addView(emojiButton, emojiButtonParams);
	
		mEditText = new EditText(getContext());
		mEditText.setHint("喜欢就夸，或者有什么想问的？");
		mEditText.setHintTextColor(0xff666666);
		mEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		mEditText.setTextColor(0xff111111);
		mEditText.setHighlightColor(0xffff6d6d);
		// Drops the default field background so the grey rounded container shows through.
		mEditText.setBackgroundDrawable(null);
		mEditText.setGravity(Gravity.CENTER_VERTICAL);
		// The field grows with multi-line text from 64 to 150 scaled pixels; the touch listener's
		// ALIGN_BOTTOM rules keep the side buttons on its bottom edge as it grows.
		mEditText.setMaxHeight(Utils.getRealPixel2(150));
		mEditText.setMinHeight(Utils.getRealPixel2(64));
		mEditText.addTextChangedListener(textWatcher);
		mEditText.setOnTouchListener(touchListener);
		mEditText.setId(Utils.generateViewId());
		mEditText.setPadding(Utils.getRealPixel2(10), Utils.getRealPixel2(4), 0, 0);
		setCursorDrawable(mEditText);
		RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editTextParams.addRule(RelativeLayout.LEFT_OF, emojiButton.getId());
		editTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Negative top and bottom margins let the field reach 4 scaled pixels past the container's
		// edges.
		editTextParams.setMargins(0, Utils.getRealPixel2(-4), Utils.getRealPixel2(20), Utils.getRealPixel2(-4));
		inputContainer.addView(mEditText, editTextParams);
		
		RelativeLayout.LayoutParams emojiParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		emojiParams.addRule(RelativeLayout.BELOW, contentPanel.getId());
		emojiLayout = new EmojiLayout(getContext());
		emojiLayout.setOnItemChooseListener(emojiChooseListener);
		addView(emojiLayout, emojiParams);
		
		// Must run after emojiLayout and emojiButton exist; with false it hides the panel and puts
		// the emoji icon on the toggle.
		isShowEmoji(emojiShown);
		// 显示 喜欢 控件
		mLikeBtn.setVisibility(View.VISIBLE);
		// 隐藏 发表 空间
		sendButton.setVisibility(View.GONE);
	}
	
	/**
	 * 隐藏键盘
	 * @param view
	 */
	private void hideKeyboard(View view) {
		// Hides only while the input method is active; the view's window token tells the manager
		// which window's keyboard to close.
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm.isActive()) {
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}
	
	/**
	 * 设置 光标颜色
	 * @param v
	 */
	private void setCursorDrawable(EditText v) {
		try {
			// Reflection sets TextView's private cursor resource so the caret uses the app
			// drawable; any failure, such as the field being absent on a platform, is swallowed
			// and the default caret stays.
			Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
			field.setAccessible(true);
			field.set(v, R.drawable.comment_edittext_cursor_color);
		} catch (Exception e) {
		}
	}

	private EmojiLayout.OnItemChooseListener emojiChooseListener = new EmojiLayout.OnItemChooseListener() {
		@Override
		public void onItemChoose(EmojiInfo sticker) {
			// Inserts the emoji's resName at the cursor end and re-parses the whole text through
			// smileyParser. Example: "abcd" with the cursor at 2 and a 4-character name gives
			// "ab"+name+"cd" with the cursor at 6.
			int start = mEditText.getSelectionEnd();			
			Editable editable = mEditText.getText();
			if (start < editable.length()) {
				mEditText.setText(smileyParser.replace4List(editable.subSequence(0, start) + sticker.resName
						+ editable.subSequence(start, editable.length())));
				mEditText.setSelection(start + sticker.resName.length());
			} else {
				// Cursor at the end: the name is appended and the cursor moves to the new end.
				mEditText.setText(smileyParser.replace4List(mEditText.getText() + sticker.resName));
				mEditText.setSelection(mEditText.getText().length());
			}
		}

		@Override
		public void onClickDel() {
			String text =  mEditText.getText().toString();
			// A delete is sent only when there is text to remove.
			if (text != null && text.length() > 0) {
				mEditText.onKeyDown(KeyEvent.KEYCODE_DEL, deleteKeyEvent);
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs on every edit: an empty field shows like and hides send, while any text does
			// the reverse. Clearing the field after a send comes through here and brings the like
			// button back.
			String text = s.toString();
			if(text.length() == 0) {
				// 显示 喜欢 控件
				mLikeBtn.setVisibility(View.VISIBLE);
				// 隐藏 发表 空间
				sendButton.setVisibility(View.GONE);				
			} else {
				// 隐藏 喜欢 控件
				mLikeBtn.setVisibility(View.GONE);
				// 显示 发表 空间
				sendButton.setVisibility(View.VISIBLE);
			}	
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {			
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if(v == sendButton) {
				// A non-empty login uid is treated as logged in.
				if(!Configure.getLoginUid().isEmpty()) {
					// The keyboard and the panel are closed first, and the listener reads the text
					// before the field is cleared below.
					hideKeyboard(mEditText);
					isShowEmoji(false);
					if (onBtnClickListener != null) {
						onBtnClickListener.onSendBtn(mEditText.getText().toString());
					}
					// Clearing fires textWatcher, which swaps the send button back to like.
					mEditText.setText("");
				} else {
					// Logged out: the typed text stays in the field. A login page prefilled with
					// the stored phone number is popped up; on login the app's onLogin runs and
					// the page closes, and cancelling does nothing.
					final IPage loginPage = PageLoader.loadPage(PageLoader.PAGE_LOGIN, getContext());
					loginPage.callMethod("setPhoneNum", Configure.getLoginPhoneNum());
					Main.getInstance().popupPage(loginPage);
					loginPage.callMethod("setOnLoginListener", new OnLoginListener() {

						@Override
						public void onLogin() {
							Main.getInstance().onLogin();
							Main.getInstance().closePopupPage(loginPage);
						}

						@Override
						public void onCancel() {
						}
						
					});
				}
			}
			
			// Reached only while the like button still has this listener, because isLike(true)
			// removes it.
			if(v == mLikeBtn) {
				if(onBtnClickListener != null) {
					onBtnClickListener.onLikeBtn();
				}
			}
			
			if(emojiButton == v) {
				// Each tap flips between the emoji panel and the keyboard icon state.
				emojiShown = !emojiShown;
				isShowEmoji(emojiShown);
			}		
		}
	};
	
	/**
	 * True sets the checked icons and detaches the click listener so later taps send no onLikeBtn;
	 * false only swaps the icons.
	 */
	public void isLike(boolean flag) {
		isLike = flag;
		if(isLike) {
			mLikeBtn.setButtonImage(R.drawable.home_page_like_check, R.drawable.home_page_like_check);
			mLikeBtn.setOnClickListener(null);
		} else {
			mLikeBtn.setButtonImage(R.drawable.home_page_like_uncheck, R.drawable.home_page_like_uncheck);
		}
	}
	
	/**
	 * The panel and the keyboard are exclusive: showing the panel hides the keyboard first and
	 * turns the toggle into a keyboard icon. Hiding only swaps visibility and icon; it does not
	 * open the keyboard itself.
	 */
	public void isShowEmoji(boolean flag) {
		if(flag) {
			emojiShown = true;
			hideKeyboard(mEditText);
			emojiLayout.setVisibility(View.VISIBLE);
			emojiButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.resourcedetail_input_keybroad_normal, R.drawable.resourcedetail_input_keybroad_press));
		} else {
			emojiShown = false;
			emojiLayout.setVisibility(View.GONE);
			emojiButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.resourcedetail_input_emoji_normal, R.drawable.resourcedetail_input_emoji_press));
		}
	}
	
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch on the field closes the emoji panel and pins the emoji button and the
			// action container to the bottom of the growing input, at a fixed 64-pixel action
			// height.
			if(v == mEditText) {
				isShowEmoji(false);
				RelativeLayout.LayoutParams emojiButtonParams = (RelativeLayout.LayoutParams)emojiButton.getLayoutParams();
				emojiButtonParams.addRule(RelativeLayout.ALIGN_BOTTOM, mEditText.getId());
				emojiButton.setLayoutParams(emojiButtonParams);
				
				RelativeLayout.LayoutParams actionContainerParams = (RelativeLayout.LayoutParams)actionContainer.getLayoutParams();
				actionContainerParams.addRule(RelativeLayout.ALIGN_BOTTOM, inputContainer.getId());
				actionContainerParams.height = Utils.getRealPixel2(64);
				actionContainer.setLayoutParams(actionContainerParams);
			}
			// Returning false leaves the touch to the EditText, so focus, caret placement and the
			// keyboard still work.
			return false;
		}
	};
	
	/**
	 * The text is shown as given even when it is not a number. For example, "1.2k" is displayed
	 * but leaves mLikeNumber at its old value.
	 */
	public void setLikeNumber(String value) {
		try {				
			mLikeNumber = Integer.parseInt(value);
		} catch (Exception e) {
		}
		mLikeBtn.setText(value);
	}
	
	public void setOnBtnClickListener(OnBtnClickListener b) {
		onBtnClickListener = b;
	}
}
