/*
 * Builds a page for writing a note that needs text, at least one uploaded picture and optional
 * task tags, then submits it. Caller parameters (book, task, share ids and a starting tag) go
 * through setParams or setPageInfo(String...) into getPageInfo, which fetches the tag list.
 * pageInfoListener then calls setPageInfo(SendNotePageInfo...), which binds the response to the
 * picture uploader and builds one row per tag. Edits run through textWatcher, which refreshes the
 * send button and recolours #topic# runs. The send button submits pageInfo through
 * sendResponseListener, and back navigation asks for confirmation while anything has been entered.
 */
package com.gardenix.notebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.ctrls.AlertPage;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.SendNotePageInfo;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SendNoteWorks extends BasePage {
	private StatusTips statusTips;
	private BuyerShow buyerShow;
	
	private EditText noteEdit;
	private TextView sendButton;
	private Handler handler = new Handler();
	private ProgressDialog progressDialog;
	private OnSendCallbackListener sendCallbackListener;

	private LinearLayout topicLayout;

	private ScrollView scrollView;

	private SendNotePageInfo pageInfo;

	private LinearLayout contentLayout;
	
	/**
	 * Runs on every edit, including edits made by setPageInfo and setTopic. highlightTopics
	 * replaces the text, so it unhooks this watcher first to avoid calling itself again.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			updateSendButton();
			highlightTopics();
		}
	};
	
	/**
	 * Lets the note field scroll its own text inside the outer ScrollView. While a touch is in
	 * progress on a field that has overflow, its ancestors are told not to intercept the gesture,
	 * and the hold is released on ACTION_UP. Returning false leaves normal EditText touch handling
	 * in place.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v == noteEdit && isScrollable(noteEdit)) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.getParent().requestDisallowInterceptTouchEvent(false);
				}
			}
			return false;
		}
	};
	
	
	
	/**
	 * The button stays clickable even when greyed out, so validateInput is the real gate. It shows
	 * a toast explaining what is missing, and only on success is the current text copied into
	 * pageInfo and the request sent.
	 */
	View.OnClickListener sendClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (validateInput()) {
				Utils.hideInput((Activity)getContext());

				pageInfo.description= noteEdit.getText().toString();
				RequestUtils.sendNoteWorks(pageInfo, sendResponseListener);
			} 
		}
	};
	
	/**
	 * The progress dialog is shown by onRequestStateChange and dismissed here. A result string of
	 * "1" counts as success: a toast shows the server message or a default text, a finish event is
	 * broadcast and this popup page is popped. Any other result only shows a toast. In both cases
	 * the optional callback receives the success flag.
	 */
	OnResponseListener<Common> sendResponseListener = new OnResponseListener<Common>() {
		
		@Override
		public void onResponse(Common responseObj, String responseStr, int responseCode) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (responseObj != null) {
				if (responseObj.getResult().equals("1")) {
					String msg;
					if (responseObj.message != null && responseObj.message.length() > 0) {
						msg = responseObj.message;
					} else {
						msg = "发布成功";
					}
					Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
					Event.sendEvent(EventId.SEND_NOTE_WORKS_FINISH);
					Main.getInstance().popPopupPage();
				} else {
					String msg;
					if (responseObj.message != null && responseObj.message.length() > 0) {
						msg = responseObj.message;
					} else {
						msg = "发布失败，请确认网络链接正常后重试！";
					}
					Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
				}
				if (sendCallbackListener != null) {
					sendCallbackListener.OnCallback(responseObj.getResult().equals("1"));
				}
			} 
			
		}
		
		@Override
		public void onCacheCallback(Common responseObj) {
			// Cached send responses go to handleResult, whose body is empty, so only the live
			// response in onResponse changes the page.
			handleResult(responseObj);
		}

		public void handleResult(Common info){};
		
		@Override
		public void onRequestStateChange(RequestContoller.RequestState requestState) {
			// Any state other than FINISH shows a fresh dialog, and an existing one is dismissed
			// first. This keeps at most one dialog referenced in progressDialog.
			if (requestState != RequestContoller.RequestState.FINISH) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				progressDialog = new ProgressDialog(getContext());
				progressDialog.setMessage("正在提交...");
				progressDialog.show();
			}
		}

	};
	
	/**
	 * These ids and the starting tag are held until the tag list arrives. pageInfoListener then
	 * copies them into the received SendNotePageInfo.
	 */
	String bookId;
	String taskId;
	String shareId;
	String tag;
	public SendNoteWorks(Context context) {
		super(context);
		initView(context);
	}
	
	public SendNoteWorks(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SendNoteWorks(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}
	
	
	/**
	 * Layout order: a top bar with cancel and send buttons, then a ScrollView below it that holds
	 * the note field, the picture uploader, a section title and the tag rows. StatusTips is laid
	 * over the centre, and contentLayout is hidden while the tips are visible. The final
	 * updateSendButton call runs before pageInfo exists. This is harmless here because the field
	 * is still empty, so the first condition fails before pageInfo is read.
	 */
	private void initView(Context context) {
		setBackgroundColor(Color.WHITE);
		
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(getContext());
		topBar.setId(Utils.generateViewId());
		addView(topBar, params);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView titleLable = new TextView(context);
		titleLable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleLable.setTextColor(Color.BLACK);
		titleLable.setText("");
		topBar.addView(titleLable, params);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = Utils.getRealPixel2(30);
		TextView cancelButton = new TextView(context);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		cancelButton.setTextColor(Utils.createColorStateList(0xff555555, 0xffaaaaaa));
		cancelButton.setText("取消");
		topBar.addView(cancelButton, params);
		
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel goes through the Activity's back handling, which presumably reaches
				// onBack and therefore the unsaved-content prompt.
				Utils.hideInput((Activity)getContext());
				((Activity)getContext()).onBackPressed();
			}
		});
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.rightMargin = Utils.getRealPixel2(30);
		sendButton = new TextView(context);
		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		sendButton.setTextColor(Utils.createColorStateList(0xfffead20, 0xffffd690));
		sendButton.setText("发送");
		topBar.addView(sendButton, params);
		sendButton.setOnClickListener(sendClickListener);
		
		


		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, topBar.getId());
		scrollView = new ScrollView(context);
		scrollView.setFadingEdgeLength(0);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setVerticalFadingEdgeEnabled(false);
		addView(scrollView, params);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(params1);
		scrollView.addView(contentLayout);

		LinearLayout.LayoutParams classParams;

		classParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final LinearLayout classNoteLayout = new LinearLayout(context);
		classNoteLayout.setOrientation(LinearLayout.VERTICAL);
		classNoteLayout.setBackgroundColor(Color.WHITE);
		contentLayout.addView(classNoteLayout, classParams);

		classParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout noteEditLayout1 = new LinearLayout(context);
		noteEditLayout1.setBackgroundColor(Color.WHITE);
		classNoteLayout.addView(noteEditLayout1, classParams);

		classParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(220));
		noteEdit = new EditText(context);
		noteEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		noteEdit.setTextColor(0xff333333);
		noteEdit.setHintTextColor(0xffaaaaaa);
		noteEdit.setHint("打上任务标签才算完成任务哦~");
		noteEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		noteEdit.setBackground(null);
		noteEditLayout1.addView(noteEdit, classParams);
		noteEdit.addTextChangedListener(textWatcher);
		noteEdit.setOnTouchListener(touchListener);
		noteEdit.setVerticalScrollBarEnabled(true);
		noteEdit.setPadding(Utils.getRealPixel2(30), Utils.getRealPixel2(30), Utils.getRealPixel2(30), 0);

		classParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buyerShow = new BuyerShow(context);
		classNoteLayout.addView(buyerShow, classParams);
		buyerShow.setWorksTitle(null);
		// Adding or removing pictures changes whether sending is allowed, so the button state is
		// recomputed.
		buyerShow.setOnChangeListener(new BuyerShow.ImageNumChangeListener() {
			
			@Override
			public void onChange() {
				updateSendButton();
			}
		});
		

		classParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
		final TextView classTitle = new TextView(context);
		classTitle.setTextColor(0xff666666);
		classTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		classTitle.setPadding(Utils.getRealPixel2(27), 0, 0, 0);
		classTitle.setGravity(Gravity.CENTER_VERTICAL);
		classTitle.setText("任务标签");
		classTitle.setBackgroundColor(0xfff7f7f9);
		classNoteLayout.addView(classTitle, classParams);

		classParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		topicLayout = new LinearLayout(context);
		topicLayout.setOrientation(LinearLayout.VERTICAL);
		classNoteLayout.addView(topicLayout, classParams);

		RelativeLayout.LayoutParams statusTipsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		statusTipsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(context);
		addView(statusTips, statusTipsParams);
		statusTips.setVisibility(GONE);
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {

			@Override
			public void onRetry() {
				// Retry simply repeats the tag-list fetch with the ids already stored.
				getPageInfo();
			}
		});
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {

			@Override
			public void onVisibleChanged(boolean show) {
				contentLayout.setVisibility(show ? GONE : VISIBLE);
			}
		});

		updateSendButton();
		highlightTopics();	
	}
	
	
	/**
	 * Shows the loading state and requests the tag list for the stored bookId and shareId. The
	 * result arrives in pageInfoListener.
	 */
	public void getPageInfo() {
		statusTips.showLoading();
		RequestUtils.getTaskTagList(bookId, shareId, pageInfoListener);
	}


	/**
	 * One run of note text: either plain text or a topic run that includes its enclosing #
	 * characters.
	 */
	private class Segment {
		public static final int TYPE_PLAIN = 1;
		public static final int TYPE_TOPIC = 2;
		public int type;
		public String text;
	}
	
	// Splits the text into plain parts and #topic# parts
	private void parseSegments(String text, ArrayList<Segment> segments) {
		// Worked example: "ab#x#cd#e" gives plain "ab", then topic "#x#", then a recursive call on
		// "cd#e". That call gives plain "cd" and plain "#e", because a # with no closing # stays
		// plain. "##" becomes a topic with nothing between the marks. There is one level of
		// recursion per topic found.
		if (text == null || text.length() <= 0) {
			return;
		}
		int index = text.indexOf("#");
		if (index != -1) {
			if (index > 0) {
				Segment lastSegement = new Segment();
				lastSegement.type = Segment.TYPE_PLAIN;
				lastSegement.text = text.substring(0, index);
				segments.add(lastSegement);
			}
			int index2 = text.indexOf("#", index + 1);
			if (index2 != -1) {
				Segment topicSegement = new Segment();
				topicSegement.type = Segment.TYPE_TOPIC;
				topicSegement.text = text.substring(index, index2 + 1);
				segments.add(topicSegement);
				parseSegments(text.substring(index2 + 1), segments);
			} else {
				Segment lastSegement = new Segment();
				lastSegement.type = Segment.TYPE_PLAIN;
				lastSegement.text = text.substring(index);
				segments.add(lastSegement);
			}
		} else {
			Segment lastSegement = new Segment();
			lastSegement.type = Segment.TYPE_PLAIN;
			lastSegement.text = text;
			segments.add(lastSegement);
		}
	}
	
	/**
	 * Sending needs non-blank text (after trim) and at least one picture URL. When both are
	 * present, the button is made clickable and given its two-state colours. Otherwise only its
	 * colour changes, to a single faded tone.
	 */
	private boolean updateSendButton() {
		boolean ret = false;
		if (sendButton != null) {
			if (noteEdit.getText().toString().trim().length() > 0 && pageInfo.mUploadInfo!=null && pageInfo.mUploadInfo.picUrl != null && pageInfo.mUploadInfo.picUrl.size() > 0) {
				ret = true;
				sendButton.setClickable(true);
				sendButton.setTextColor(Utils.createColorStateList(0xfffead20, 0xffffd690));
			} else {
				ret = false;
				sendButton.setTextColor(Utils.createColorStateList(0xffffd690, 0xffffd690));
			}
		}
		return ret;
	}
	
	/**
	 * scrollRange is the height of the laid-out text minus the visible content height (view height
	 * minus compound top and bottom padding). Example: text 500px tall in a 220px view with 30px
	 * top padding gives 190 visible and a range of 310. At offset 0, the check 0 < 309 holds, so
	 * the field counts as scrollable. Short text gives a negative range, and at offset 0 neither
	 * comparison holds.
	 */
	private boolean isScrollable(EditText editText) {
		boolean ret = false;
		int offset = editText.getScrollY();
	    int scrollRange = editText.getLayout().getHeight() - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());
        if ( scrollRange != 0 && ( offset > 0 || offset < scrollRange-1 ) ) {
    		ret = true;
        }
		return ret;
	}
	
	/**
	 * Uses the same two conditions as updateSendButton. When both fail, only the empty-content
	 * message is shown, because that check comes first.
	 */
	private boolean validateInput() {
		boolean ret = false;

		String content = noteEdit.getText().toString().trim();
		if (content.length() > 0 && pageInfo.mUploadInfo!=null && pageInfo.mUploadInfo.picUrl != null && pageInfo.mUploadInfo.picUrl.size() > 0) {
			ret = true;
		} else {
			if (content.length() <= 0) {
				Toast.makeText(getContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
			} else if (!(pageInfo.mUploadInfo!=null && pageInfo.mUploadInfo.picUrl != null && pageInfo.mUploadInfo.picUrl.size() > 0)) {
				Toast.makeText(getContext(), "请上传图片", Toast.LENGTH_SHORT).show();
			}
		}
		
		return ret;
	}
	
	/**
	 * Rebuilds the whole text on each change. Plain runs are copied unchanged, and each topic run
	 * gets an accent ForegroundColorSpan over exactly its characters. Empty text yields no
	 * segments, so nothing is replaced.
	 */
	private void highlightTopics() {
		String text = noteEdit.getText().toString();
		ArrayList<Segment> segments = new ArrayList<Segment>();
		parseSegments(text, segments);
		if (segments.size() > 0) {
			SpannableStringBuilder textData = new SpannableStringBuilder();
			for (Segment seg : segments) {
				if (seg.type == Segment.TYPE_PLAIN) {
					textData.append(seg.text);
						
				} else if (seg.type == Segment.TYPE_TOPIC) {
					int start = textData.length();
					textData.append(seg.text);
					textData.setSpan(new ForegroundColorSpan(0xfffead20), start, textData.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			
			// Plain parts are joined as they are and each #topic# part gets a colour span,
			// so topics show in the accent colour. The text is rebuilt from the full string.
			Spanned htmlText = textData;
			noteEdit.removeTextChangedListener(textWatcher);
			// setTextKeepState keeps the cursor and selection where they were, so typing is not
			// disturbed by the rebuild.
			noteEdit.setTextKeepState(htmlText);
			noteEdit.addTextChangedListener(textWatcher);
		}
	}
	
	/**
	 * Unlike the send checks, this does not trim. Whitespace alone, or a picture alone, counts as
	 * content and triggers the leave prompt.
	 */
	private boolean hasContent() {
		String noteText = noteEdit.getText().toString();
		if ((noteText != null && noteText.length() > 0) || (pageInfo != null && pageInfo.mUploadInfo!=null && pageInfo.mUploadInfo.picUrl != null && pageInfo.mUploadInfo.picUrl.size() > 0)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Shows a confirmation popup. Negative closes only the popup. Positive closes the popup and
	 * then this page, skipping onBack.
	 */
	private void confirmExit() {
		Utils.hideInput((Activity)getContext());
		final AlertPage alertPage = new AlertPage(getContext());
		alertPage.setText("", "作业还未发布，你确定要离开？");
		alertPage.setNegativeButton("取消", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Main.getInstance().closePopupPage(alertPage);
			}
		});
		
		alertPage.setPositiveButton("确定", new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Main.getInstance().closePopupPage(alertPage);
				Main.getInstance().closePopupPage(SendNoteWorks.this);
			}
		});
		Main.getInstance().popupPage(alertPage);
	}



	String customTopicTag = "自定义标签";
	/**
	 * The row's tag holds the tag text. A tag already found anywhere in the note is rejected with
	 * a toast. The custom row inserts an empty "##" pair for the user to fill in, and every other
	 * row inserts its own text.
	 */
	View.OnClickListener topicClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String topic = (String) v.getTag();

			if (noteEdit.getText().toString().contains(topic)) {
				Toast.makeText(getContext(), "有重复标签哦", Toast.LENGTH_SHORT).show();
				return;
			}

			if (topic != null) {
				if (topic.equals(customTopicTag)) {
					setTopic("##");
				} else {
					setTopic(topic);
				}
			}
			
		}
	};
	

	/**
	 * Prepends the topic to the current text. For the custom "##" pair, the cursor goes to index
	 * 1, between the two marks, and the keyboard opens. For a ready-made tag, the cursor goes to
	 * the end of the text and the scroll view returns to the top so the field is in view.
	 */
	private void setTopic(String topic) {
		if (topic != null) {
			String newTopicText = topic + noteEdit.getText().toString();
			noteEdit.setTextKeepState(newTopicText);
			if (topic.equals("##")) {
				noteEdit.setSelection(1);
				Utils.showInput(noteEdit);
			} else {
				noteEdit.setSelection(newTopicText.length());
				noteEdit.setFocusable(true);
				noteEdit.requestFocus();
				scrollView.scrollTo(0, 0);
			}
		}
	}
	
	/**
	 * Inserts the custom-tag entry at index 0 of the given list itself, so a non-null
	 * pageInfo.list gains that entry. Each entry then becomes a clickable TopicItem appended to
	 * topicLayout, in list order.
	 */
	private void setTopics(List<String> topics) {
		if (topics == null) {
			topics = new ArrayList<String>();
		}
		topics.add(0, customTopicTag);
		
		for (int i=0; i<topics.size(); i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			TopicItem topicItem = new TopicItem(getContext());
			topicItem.setItemInfo(topics.get(i));
			topicItem.setTag(topics.get(i));
			topicLayout.addView(topicItem, params);
			topicItem.setOnClickListener(topicClickListener);
			
		}
	}

	/**
	 * A full-width row scaled to 90 units tall. It has a pressed/normal background selector, a
	 * left-aligned label and a 1-unit divider along the bottom.
	 */
	public class TopicItem extends RelativeLayout {
		private TextView label;
		public TopicItem(Context context) {
			super(context);
			initView(context);
		}
		
		private void initView(Context context) {
			RelativeLayout.LayoutParams params;
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
			RelativeLayout itemLayout = new RelativeLayout(context);
			itemLayout.setBackground(Utils.newSelector(Utils.getGradientDrawable(Color.WHITE, 0f), Utils.getGradientDrawable(0xfff6f6f9, 0f)));
			addView(itemLayout, params);
			
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.leftMargin = params.rightMargin = Utils.getRealPixel2(27);
			label = new TextView(context);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			label.setTextColor(0xff333333);
			itemLayout.addView(label, params);
			
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.leftMargin = Utils.getRealPixel2(30);
			View lineView = new View(context);
			lineView.setBackgroundColor(0xffebebeb);
			itemLayout.addView(lineView, params);
		}
		
		public void setItemInfo(String info) {
			label.setText(info);
		}
	}
	
	/**
	 * A live response hides the tips and fills the page. A null response switches the tips to the
	 * access-failure view, which offers retry. Cached responses reach handleInfo, whose body is
	 * empty.
	 */
	private OnResponseListener<SendNotePageInfo> pageInfoListener = new OnResponseListener<SendNotePageInfo>() {
		
		@Override
		public void onResponse(SendNotePageInfo responseObj, String responseStr, int responseCode) {
			statusTips.hide();
			if (responseObj != null) {
				setPageInfo(responseObj, bookId,taskId,tag, shareId);
			} else {
				statusTips.showAccessFail();
			}
		}
		
		@Override
		public void onCacheCallback(SendNotePageInfo responseObj) {
			handleInfo(responseObj);
		}

		public void handleInfo(SendNotePageInfo info){};
		
		@Override
		public void onRequestStateChange(RequestContoller.RequestState requestState) {
			// Every state except FINISH keeps the loading indicator showing.
			if (requestState != RequestContoller.RequestState.FINISH) {
				statusTips.showLoading();
			}
		}
	};
	
	
	@Override
	public boolean onBack() {
		boolean ret;
		if (hasContent()) {
			confirmExit();
			ret = true;
		} else {
			ret = super.onBack();
		}
		return ret;
	}

	@Override
	public void onClose() {
		// The send listener is detached first, so a response arriving after close does not touch
		// this page.
		RequestUtils.removeOnResponseListener(sendResponseListener);
		Utils.hideInput((Activity)getContext());
		super.onClose();
	}
	
	/**
	 * Receives true only when the send response carried result "1".
	 */
	public interface OnSendCallbackListener {
		void OnCallback(boolean sendSucess);
	}
	
	public void setOnSendCallbackListener(OnSendCallbackListener listener) {
		sendCallbackListener = listener;
	}
	

	/**
	 * A null info is ignored and leaves the page unchanged. Otherwise the ids passed in overwrite
	 * those in the info. A new upload record with picNum 9 and picSize 640 is shared with
	 * buyerShow, so uploaded pictures land in pageInfo.mUploadInfo, which the send checks read.
	 * Setting the tag text last fires textWatcher, which recolours the tag and rechecks the button
	 * now that pageInfo exists.
	 */
	public void setPageInfo(SendNotePageInfo pageInfo, String bookId, String taskId, String tag, String shareId){
		if(pageInfo!=null) {
			this.pageInfo = pageInfo;
			this.pageInfo.book_id = bookId;
			this.pageInfo.taskId = taskId;
			this.pageInfo.share_id = shareId;

			this.pageInfo.mUploadInfo = new BuyerShow.UpLoadImageInfo();
			this.pageInfo.mUploadInfo.picNum = 9;
			this.pageInfo.mUploadInfo.picSize = 640;
			buyerShow.setUploadInfo(this.pageInfo.mUploadInfo);

			setTopics(this.pageInfo.list);
			noteEdit.setText(tag);
		}
	}
	/**
	 * Stores the ids and tag for later use and starts the fetch. The page is filled only when the
	 * response arrives.
	 */
	public void setPageInfo(String bookId, String taskId, String tag, String shareId){
		this.bookId = bookId;
		this.taskId = taskId;
		this.tag = tag;
		this.shareId = shareId;
		getPageInfo();
	}

	@Override
	public void setParams(HashMap<String, String> params) {
		// Only keys that are present overwrite the stored values, and missing keys keep their
		// earlier values. The fetch runs even when params is null.
		if (params != null) {
			if (params.containsKey("book_id")) {
				bookId = params.get("book_id");
			}
			if (params.containsKey("task_id")) {
				taskId = params.get("task_id");
			}
			if (params.containsKey("tag")) {
				tag = params.get("tag");
			}
			if (params.containsKey("share_id")) {
				shareId = params.get("share_id");
			}


		}
		getPageInfo();
	}
}
