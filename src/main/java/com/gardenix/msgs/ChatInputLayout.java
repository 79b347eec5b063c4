/*
 * Builds the whole chat input bar in code and turns taps and touches on it into listener calls.
 * onClick switches between the text row and the hold-to-talk row and opens or closes the two
 * panels through setEmojiVisibility and setChooseMoreVisibility; each of these closes the other
 * panel before opening its own. isShrunk is shared state: the host page must forward its size
 * changes to onPageSizeChanged, and both panel setters read the flag to decide whether to hide the
 * keyboard and open a moment later. A text watcher swaps the send and more buttons. The
 * hold-to-talk touch listener drives OnRecordLayoutListener using three flags that cancelRecord()
 * and setTimeOut() also write.
 */
package com.gardenix.msgs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * Input bar of the one-to-one chat page: a text row (voice toggle, edit box with emoji button,
 * send or more button), a hold-to-talk row, and below them the emoji panel and the ChooseMoreList
 * panel. At most one panel is open at a time.
 */
public class ChatInputLayout extends LinearLayout implements View.OnClickListener {

	/**
	 * Both rows sit in the same RelativeLayout; the sound row starts hidden, and the two toggle
	 * buttons in onClick show one row and hide the other.
	 */
	private LinearLayout textInputRow;
	private RelativeLayout soundInputRow;
	/**
	 * emojiBtn and keyboardToggleBtn share one spot inside the edit box: keyboardToggleBtn shows
	 * while the emoji panel is open, emojiBtn otherwise. moreBtn and soundMoreBtn both toggle the
	 * more panel.
	 */
	private ImageView soundToggleBtn, emojiBtn, keyboardToggleBtn, soundKeyboardBtn, soundMoreBtn, moreBtn;
	private EditText contentEdit;
	/**
	 * sendBtn and moreBtn share sendLayout, and the text watcher shows only one of them.
	 */
	private TextView sendBtn, holdToTalkBtn;
	private EmojiLayout emojiLayout;
	private ChooseMoreList chooseMoreList;

	private ChooseMoreList.OnItemChooseListener chooseItemListener;
	private OnSendListener sendListener;
	private OnRecordLayoutListener recordListener;

	/**
	 * True when the last size change made the page shorter, meaning the soft keyboard is up.
	 */
	private boolean isShrunk;
	/**
	 * Gesture flags: cancelRecordFlag is set by finger moves, isTimeOut by setTimeOut,
	 * recordCancelled by cancelRecord(). Every ACTION_DOWN clears all three.
	 */
	private boolean cancelRecordFlag;
	private boolean isTimeOut;
	private boolean recordCancelled;

	public ChatInputLayout(Context context) {
		super(context);
		setGravity(Gravity.BOTTOM);
		setOrientation(VERTICAL);

		// Light fill with a 1 px grey top-and-side stroke for the whole bar.
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xfffafafa);
		bg.setStroke(1, 0xffe2e2e2);
		setBackgroundDrawable(bg);

		initViews(context);
	}

	private void initViews(Context context) {
		// normalBg and pressBg make the send button's pressed selector; contentBg is the grey
		// rounded box behind the edit text.
		GradientDrawable normalBg = new GradientDrawable();
		normalBg.setCornerRadius(Utils.getRealPixel2(10));
		normalBg.setColor(0xfffebf27);
		GradientDrawable pressBg = new GradientDrawable();
		pressBg.setCornerRadius(Utils.getRealPixel2(10));
		pressBg.setColor(0xfffeb268);
		GradientDrawable contentBg = new GradientDrawable();
		contentBg.setCornerRadius(Utils.getRealPixel2(10));
		contentBg.setColor(0xffeeeeee);

		LayoutParams paramsTR = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout inputLayout = new RelativeLayout(context);
		// Keeps the bar at least 98 scaled pixels tall even when a row is short, so switching rows
		// does not change its height.
		inputLayout.setMinimumHeight(Utils.getRealPixel2(98));
		addView(inputLayout, paramsTR);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textInputRow = new LinearLayout(context);
		textInputRow.setGravity(Gravity.BOTTOM);
		textInputRow.setPadding(Utils.getRealPixel2(18), Utils.getRealPixel2(15), Utils.getRealPixel2(14), Utils.getRealPixel2(14));
		inputLayout.addView(textInputRow, params);

		LinearLayout.LayoutParams paramsR = new LinearLayout.LayoutParams(Utils.getRealPixel2(64), Utils.getRealPixel2(64));
		paramsR.bottomMargin = Utils.getRealPixel2(3);
		soundToggleBtn = new ImageView(context);
		soundToggleBtn.setOnClickListener(this);
		soundToggleBtn.setBackgroundDrawable(Utils.newSelector(context,
				R.drawable.chatpage_text_change_to_record_btn_normal,
				R.drawable.chatpage_text_change_to_record_btn_press));
		textInputRow.addView(soundToggleBtn, paramsR);

		// The box is the screen width minus 226 scaled pixels, which leaves room for the toggle
		// button, the send slot and their margins.
		paramsR = new LinearLayout.LayoutParams(Utils.getScreenW() - Utils.getRealPixel2(226), LayoutParams.WRAP_CONTENT);
		paramsR.leftMargin = Utils.getRealPixel2(16);
		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setBackgroundDrawable(contentBg);
		textInputRow.addView(contentLayout, paramsR);

		// The edit text is 87 scaled pixels (313 - 226) narrower than its box, which makes room
		// for the 64-wide emoji button and its 16 + 5 margins.
		paramsR = new LinearLayout.LayoutParams(Utils.getScreenW() - Utils.getRealPixel2(313), LayoutParams.WRAP_CONTENT);
		contentEdit = new EditText(context);
		contentEdit.setBackgroundColor(0);
		contentEdit.setTextSize(14);
		contentEdit.setMinHeight(Utils.getRealPixel2(70));
		contentEdit.setPadding(Utils.getRealPixel2(12), Utils.getRealPixel2(10), Utils.getRealPixel2(5), Utils.getRealPixel2(5));
		// The box grows with the text up to five lines, then scrolls.
		contentEdit.setMaxLines(5);
		contentEdit.addTextChangedListener(contentTextWatcher);
		contentEdit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tapping the edit box brings the keyboard back, so both panels close.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setEmojiVisibility(false);
					setChooseMoreVisibility(false);
				}
				// Returning false lets the EditText handle the touch itself, so focus, the cursor
				// and the keyboard still work.
				return false;
			}
		});
		contentLayout.addView(contentEdit, paramsR);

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
		// Hidden until the emoji panel opens; showEmojiPanel swaps it in for emojiBtn.
		keyboardToggleBtn.setVisibility(View.GONE);
		keyboardToggleBtn.setBackgroundDrawable(Utils.newSelector(context,
				R.drawable.chatpage_record_change_to_text_btn_normal,
				R.drawable.chatpage_record_change_to_text_btn_press));
		contentLayout.addView(keyboardToggleBtn, paramsR);

		paramsR = new LinearLayout.LayoutParams(Utils.getRealPixel2(92), Utils.getRealPixel2(70));
		paramsR.leftMargin = Utils.getRealPixel2(17);
		paramsR.rightMargin = Utils.getRealPixel2(16);
		RelativeLayout sendLayout = new RelativeLayout(context);
		textInputRow.addView(sendLayout, paramsR);

		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(92), Utils.getRealPixel2(70));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		sendBtn = new TextView(context);
		sendBtn.setOnClickListener(this);
		sendBtn.setText("发送");
		// Starts hidden because the box starts empty; the text watcher shows it once there is
		// text.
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

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		soundInputRow = new RelativeLayout(context);
		soundInputRow.setPadding(Utils.getRealPixel2(18), 0, 0, 0);
		soundInputRow.setVisibility(View.GONE);
		inputLayout.addView(soundInputRow, params);

		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(64), Utils.getRealPixel2(64));
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		soundKeyboardBtn = new ImageView(context);
		// These ids exist so the hold-to-talk button can be placed between the two with RIGHT_OF
		// and LEFT_OF.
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
		soundMoreBtn.setOnClickListener(this);
		soundMoreBtn.setBackgroundDrawable(Utils.newSelector(context,
				R.drawable.chatpage_more_btn_normal,
				R.drawable.chatpage_more_btn_press));
		moreLayout.addView(soundMoreBtn, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(70));
		params.leftMargin = Utils.getRealPixel2(16);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.LEFT_OF, moreLayout.getId());
		params.addRule(RelativeLayout.RIGHT_OF, soundKeyboardBtn.getId());
		holdToTalkBtn = new TextView(context);
		holdToTalkBtn.setGravity(Gravity.CENTER);
		// newDrawable() gives the hold button its own drawable instance, so later background
		// changes on it do not touch the edit box.
		holdToTalkBtn.setBackgroundDrawable(contentBg.getConstantState().newDrawable());
		holdToTalkBtn.setText("按住 说话");
		holdToTalkBtn.setTextColor(0xff666666);
		holdToTalkBtn.setOnTouchListener(holdTouchListener);
		soundInputRow.addView(holdToTalkBtn, params);

		paramsR = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		emojiLayout = new EmojiLayout(context);
		emojiLayout.setVisibility(View.GONE);
		emojiLayout.setOnItemChooseListener(emojiChooseListener);
		addView(emojiLayout, paramsR);

		paramsR = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		chooseMoreList = new ChooseMoreList(context);
		chooseMoreList.setVisibility(View.GONE);
		// The more panel closes before the choice goes on, so the host sees it already closed.
		// With no listener set, choosing only closes the panel.
		chooseMoreList.setOnItemChooseListener(new ChooseMoreList.OnItemChooseListener() {
			@Override
			public void onItemChoose(int type) {
				setChooseMoreVisibility(false);
				if (chooseItemListener != null) {
					chooseItemListener.onItemChoose(type);
				}
			}
		});
		addView(chooseMoreList, paramsR);
	}

	/**
	 * The false branch never calls the other setter, so the two setters calling each other with
	 * false cannot loop.
	 */
	private void setChooseMoreVisibility(boolean visible) {
		if (visible) {
			setEmojiVisibility(false);
			// While the keyboard is up the page is shrunk: the keyboard goes down first and the
			// panel opens a little later, so it does not open under the keyboard.
			if (isShrunk) {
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
			// Closing is always immediate, even while the keyboard is up.
			chooseMoreList.setVisibility(View.GONE);
		}
	}

	/**
	 * Same pattern as setChooseMoreVisibility. Closing also puts emojiBtn back in place of
	 * keyboardToggleBtn.
	 */
	private void setEmojiVisibility(boolean visible) {
		if (visible) {
			setChooseMoreVisibility(false);
			if (isShrunk) {
				Utils.hideInput((Activity) getContext());
				postDelayed(new Runnable() {
					@Override
					public void run() {
						showEmojiPanel();
					}
				}, 100);
			} else {
				showEmojiPanel();
			}
		} else {
			emojiLayout.setVisibility(View.GONE);
			emojiBtn.setVisibility(View.VISIBLE);
			keyboardToggleBtn.setVisibility(View.GONE);
		}
	}

	private void showEmojiPanel() {
		emojiLayout.setVisibility(View.VISIBLE);
		emojiBtn.setVisibility(View.GONE);
		keyboardToggleBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Press starts a recording, release sends it, and a release after moving more than the slop
	 * away cancels it. After setTimeOut(true) the release sends nothing, since the page has
	 * already finished the recording.
	 */
	private View.OnTouchListener holdTouchListener = new View.OnTouchListener() {
		private int touchSlop = Utils.getRealPixel2(60);
		private float touchStartY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A new drawable is built for each event: pressed grey on down, the normal grey on
			// release.
			GradientDrawable drawable = new GradientDrawable();
			drawable.setCornerRadius(Utils.getRealPixel2(10));
			switch (event.getAction()) {
			// Clearing the flags here keeps a cancel or timeout from the last gesture from
			// changing how this one ends. onMoveOutSize(false) comes before recordSound so the
			// host starts in the inside state.
			case MotionEvent.ACTION_DOWN:
				cancelRecordFlag = false;
				isTimeOut = false;
				recordCancelled = false;
				touchStartY = event.getY();
				drawable.setColor(0xffe2e2e2);
				holdToTalkBtn.setBackgroundDrawable(drawable);
				holdToTalkBtn.setText("松开 发送");
				if (recordListener != null) {
					recordListener.onMoveOutSize(false);
					recordListener.recordSound();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				drawable.setColor(0xffeeeeee);
				holdToTalkBtn.setBackgroundDrawable(drawable);
				holdToTalkBtn.setText("按住 说话");
				if (recordListener != null) {
					// Example: slop is 60 scaled px, press at y=200, last move at y=120: the
					// distance is 80 > 60, so release calls cancelRecord. If the last move had
					// been at y=170, release calls upToStop, unless a timeout was set. After
					// cancelRecord() from outside, neither is called. onMoveOutSize(false) is
					// always sent last.
					if (cancelRecordFlag && !recordCancelled) {
						recordListener.cancelRecord();
					} else if (!isTimeOut && !recordCancelled) {
						recordListener.upToStop();
					}
					recordListener.onMoveOutSize(false);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Only the vertical distance counts, in either direction, and each move recomputes
				// it, so moving back within the slop clears the cancel.
				cancelRecordFlag = Math.abs(event.getY() - touchStartY) > touchSlop;
				if (recordListener != null) {
					recordListener.onMoveOutSize(cancelRecordFlag);
				}
				break;
			}
			// Consuming ACTION_DOWN is what makes the view receive the MOVE and UP events of the
			// same gesture.
			return true;
		}
	};

	/**
	 * Ends a recording from outside (page closed or stopped): the button is reset and the listener
	 * is told to cancel.
	 */
	public void cancelRecord() {
		// Resets the button just as a release would. recordCancelled keeps the later real release
		// of this gesture from calling cancelRecord or upToStop again.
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
	 * Closes an open panel and returns whether one was open.
	 */
	public boolean hideInput() {
		// Both panels are checked, so this returns true if either was open. The soft keyboard is
		// left alone.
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

	public boolean onBack() {
		// True means a panel was closed by this back press.
		return hideInput();
	}

	@Override
	public void onClick(View v) {
		if (v == soundToggleBtn) {
			// Going to voice input hides the keyboard and closes any open panel.
			Utils.hideInput((Activity) getContext());
			soundInputRow.setVisibility(View.VISIBLE);
			textInputRow.setVisibility(View.GONE);
			hideInput();
		} else if (v == soundKeyboardBtn) {
			// Going back to text closes both panels and then hands the edit box to
			// Utils.showInput.
			soundInputRow.setVisibility(View.GONE);
			textInputRow.setVisibility(View.VISIBLE);
			setEmojiVisibility(false);
			setChooseMoreVisibility(false);
			Utils.showInput(contentEdit);
		} else if (v == sendBtn) {
			if (sendListener != null) {
				// The box is cleared whether or not a listener is set. Clearing fires the text
				// watcher, which swaps the more button back in.
				sendListener.onSend(contentEdit.getText().toString());
			}
			contentEdit.setText("");
		} else if (v == emojiBtn) {
			setEmojiVisibility(true);
		} else if (v == keyboardToggleBtn) {
			setEmojiVisibility(false);
			setChooseMoreVisibility(false);
			Utils.showInput(contentEdit);
		} else if (v == moreBtn || v == soundMoreBtn) {
			// Both more buttons toggle the panel based on its current visibility.
			setChooseMoreVisibility(chooseMoreList.getVisibility() != View.VISIBLE);
		}
	}

	public void onPageSizeChanged(int w, int h, int oldw, int oldh) {
		// The page shrinks when the soft keyboard comes up; the panels give way to it.
		if (oldh > h) {
			setEmojiVisibility(false);
			setChooseMoreVisibility(false);
		}
		isShrunk = oldh > h;
	}

	public void setOnItemChooseListener(ChooseMoreList.OnItemChooseListener listener) {
		chooseItemListener = listener;
	}

	public void setOnSendListener(OnSendListener listener) {
		sendListener = listener;
	}

	public void setOnRecordListener(OnRecordLayoutListener listener) {
		recordListener = listener;
	}

	public void setTimeOut(boolean isTimeout) {
		// Read only when the finger lifts; the next ACTION_DOWN clears it.
		this.isTimeOut = isTimeout;
	}

	public void showConsult(boolean show) {
		// Both show methods pass through to ChooseMoreList.
		chooseMoreList.showConsult(show);
	}

	public void showResource(boolean show) {
		chooseMoreList.showResource(show);
	}

	private EmojiLayout.OnItemChooseListener emojiChooseListener = new EmojiLayout.OnItemChooseListener() {
		@Override
		public void onItemChoose(EmojiInfo emojiInfo) {
			// The emoji name goes in at the cursor and the cursor moves past it.
			Editable text = contentEdit.getText();
			// A negative selection end means there is no cursor, so the name is added at the end.
			// Example: "ab" with the cursor at 1 becomes "a" + name + "b", and the cursor ends at
			// 1 plus the name's length.
			int curPos = contentEdit.getSelectionEnd();
			if (curPos < 0) {
				curPos = text.length();
			}
			StringBuffer temp = new StringBuffer();
			temp.append(text.subSequence(0, curPos)).append(emojiInfo.resName).append(text.subSequence(curPos, text.length()));
			// setText replaces the content and fires the text watcher, which is why the cursor is
			// set again on the next line.
			contentEdit.setText(new SmileyParser(getContext()).replace4List(temp));
			contentEdit.setSelection(curPos + emojiInfo.resName.length());
		}

		@Override
		public void onClickDel() {
			if (contentEdit.getText().length() > 0) {
				// Sending a DEL key event makes the box delete the same way a keyboard backspace
				// would. Nothing is sent when the box is empty.
				contentEdit.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			}
		}
	};

	private TextWatcher contentTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Send and more share one slot: send while there is text to send, more otherwise.
			boolean valid = Utils.isValidString(s.toString());
			sendBtn.setVisibility(valid ? View.VISIBLE : View.GONE);
			moreBtn.setVisibility(valid ? View.GONE : View.VISIBLE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	/**
	 * Gets the edit box text as a plain String when send is tapped.
	 */
	public interface OnSendListener {
		void onSend(String text);
	}

	/**
	 * onMoveOutSize(true) while the finger is beyond the slop (release will cancel), false on
	 * press, release and return within it.
	 */
	public interface OnRecordLayoutListener {
		/**
		 * recordSound on press, upToStop on a normal release, cancelRecord on a release beyond the
		 * slop or when cancelRecord() is called from outside.
		 */
		void recordSound();
		void upToStop();
		void cancelRecord();
		void onMoveOutSize(boolean outSize);
	}
}
