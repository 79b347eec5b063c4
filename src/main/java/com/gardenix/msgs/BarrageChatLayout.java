/*
 * Shows the newest few text messages of one chat group as right-aligned bubbles stacked above a
 * bar that toggles them and opens a detail page. setGroupId starts everything: it subscribes to
 * the group topic, loads history on a background thread, and posts the result to the main thread.
 * History comes from the local store, or from the server when the store has no text messages.
 * After that it registers an MQTT receive listener for live messages. Every path ends in
 * addMessage, which trims the shared messages list and redraws the fixed bubble rows through
 * notifyDataSetChanged. Subclasses supply touch handling, user lookup and avatar bitmaps.
 */
package com.gardenix.msgs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.ResultCode;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.User;
import com.gardenix.utils.JSONQuery;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BarrageChatLayout extends RelativeLayout{
	private ScrollView scrollView;
	private LinearLayout container;
	/**
	 * Caps both the length of messages and the number of bubble rows. It is read by initLayout
	 * during construction, so the field initializer has already set it to 3 by then.
	 */
	private int maxItems = 3;
	/**
	 * Ordered oldest first. notifyDataSetChanged maps its last element to the bottom row.
	 */
	private List<MQTTChatMsg> messages = new ArrayList<MQTTChatMsg>();
	/**
	 * Main-looper handler, so results loaded on worker threads are applied to views on the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private String groupId;
	private JoinBar joinBar;
	/**
	 * Starts true to match the scroll view's initial visibility. displayBarrage keeps the two in
	 * step.
	 */
	private boolean barrageVisible = true;
	
	public BarrageChatLayout(Context context) {
		super(context);
		initLayout(context);
	}
	
	private void initLayout(Context context) {
		LayoutParams joinBar_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		joinBar_params.addRule(ALIGN_PARENT_BOTTOM);
		joinBar_params.addRule(ALIGN_PARENT_RIGHT);
		joinBar_params.rightMargin = Utils.getRealPixel2(30);
		joinBar_params.topMargin = Utils.getRealPixel2(24);
		joinBar_params.bottomMargin = Utils.getRealPixel2(30);
		joinBar = new JoinBar(context);
		joinBar.setId(Utils.generateViewId());
		addView(joinBar, joinBar_params);
		
		LayoutParams scrollView_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The bubble column sits directly above the join bar, so the newest bubble appears just
		// over it.
		scrollView_params.addRule(ABOVE, joinBar.getId());
		scrollView_params.rightMargin = Utils.getRealPixel2(30);
		// Never calls super, so the scroll view and its bubbles get no touch at all. The gesture
		// only reaches the subclass hook, and the view scrolls only through fullScroll in
		// onFocusDown.
		scrollView = new ScrollView(getContext()) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				onScrolldispatchTouchEvent(ev);
				return false;
			}
		};
		scrollView.setVerticalScrollBarEnabled(false);
		addView(scrollView, scrollView_params);
		
		LinearLayout.LayoutParams container_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		container = new LinearLayout(context);
		container.setEnabled(false);
		container.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(container, container_params);
		
		// Creates exactly maxItems rows up front, all hidden. notifyDataSetChanged later reuses
		// them instead of adding or removing views.
		for(int i = 0; i < maxItems; ++i) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			BarrageItem item = new BarrageItem(context);
			item.setVisibility(View.GONE);
			item.setEnabled(false);
			container.addView(item, params);
		}
	}
	
	/**
	 * Must be called before messages can arrive, because loadGroupHistory registers the receive
	 * listener and the listener compares against groupId.
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
		
		MQTTChat.getInstance().subscribeToTopic(new String[]{"group/" + groupId}); //订阅群消息
		loadGroupHistory(groupId);
	}
	
	/**
	 * Drops the oldest entry once the cap is reached. With 3 shown, a fourth message evicts index
	 * 0 and the list stays at 3.
	 */
	private void addMessage(MQTTChatMsg msg) {
		if(messages.size() >= maxItems) {
			messages.remove(0);
		}
		messages.add(msg);
		notifyDataSetChanged();
		onFocusDown();
	}
	/**
	 * Reads the local store off the main thread, then hands the list back to the UI thread through
	 * handler after a 100 ms delay.
	 */
	private void loadGroupHistory(final String groupId) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final List<MQTTChatMsg> localMsgs = getLocalMessages(BarrageChatLayout.this.groupId);
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// An empty or null local result, for example a store with no text
						// messages, falls through to a server request whose reply goes to
						// historyListener.
						if(localMsgs != null && localMsgs.size() > 0) {
							messages.clear();
							messages.addAll(localMsgs);
							notifyDataSetChanged();
						} else {
							RequestUtils.getGroupChatHistoryFromServer(BarrageChatLayout.this.groupId, true, "0", "" + System.currentTimeMillis(), 0, 10, historyListener); 
						}
						// Registered only after local history has been copied in. Live messages
						// are therefore appended after it rather than wiped by messages.clear().
						MQTTChat.getInstance().addReceiveListener(receiveListener, groupId);
					}
				}, 100);
			}
		}).start();
		
	}
	/**
	 * Parses the server history reply and shows it only if nothing is on screen yet. It writes the
	 * parsed messages back to the local store in every case.
	 */
	private OnResponseListener<Common> historyListener = new OnResponseListener<Common>() {
		
		@Override
		public void onResponse(Common result, String error, int flag) {
			//获取群聊更多历史
			String json = this.getJsonString();
			PLog.out("msg json = " + json);
			final List<MQTTChatMsg> list = new ArrayList<MQTTChatMsg>();
			if(!TextUtils.isEmpty(json)) {
				JSONQuery jq = new JSONQuery(json);
				// Any code other than success leaves list empty, so nothing is shown or stored.
				int code = jq.getInt("code");
				
				if(code == ResultCode.CODE_SUCCESS) { //正确响应 
					try {
						JSONArray msgArray = jq.getJSONArray("data.list");
						if(msgArray != null) {
							// Collects every text message, then keeps the newest maxItems in
							// ascending order, as the local store path does.
							for(int i = msgArray.length() - 1; i >= 0; --i) {	
								String msgString = msgArray.getString(i);
								if(!TextUtils.isEmpty(msgString)){
									PLog.out("his msg = " + msgString);
									// Each array element is a message string turned into an
									// MQTTChatMsg. Entries that fail to parse or are not of type
									// "text" are skipped.
									MQTTChatMsg msg = MQTTChat.getInstance().stringToMsg(msgString);
									if(msg != null && !TextUtils.isEmpty(msg.msgType) && msg.msgType.equals("text")) {
										list.add(msg);
									}
								}
							}
							Collections.sort(list, new MQTTChatMsg());
							while(list.size() > maxItems) {
								list.remove(0);
							}
						}
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
			
			if(list != null && list.size() > 0) {
				// Skipped when live or local messages already filled the list, so the server reply
				// never replaces them. The database write below still runs.
				if(messages.size() == 0) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							for(int i = 0; i < list.size(); ++i) {
								addMessage(list.get(i));
							}
						}
					});
					
				}
				
				// Runs on its own thread so the database update by msgSeq stays off whatever
				// thread delivered the response.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						MQTTChatMsgDb.getInstance().updateGroupMsgBySeq(list, Utils.buildGroupDbDir(Configure.getLoginUid()));
					}
				}).start();
			}
		
		}
		
		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			
		}

		@Override
		public void onCacheCallback(Common result) {
		}
	};
	
	/**
	 * Fire-and-forget write on a new thread. Callers get no result and no ordering guarantee
	 * between two calls.
	 */
	private void saveMessages(final List<MQTTChatMsg> msgs) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				MQTTChatMsgDb.getInstance().update(msgs, Utils.buildGroupDbDir(Configure.getLoginUid()));
			}
		}).start();
	}
	private void saveMessageArray(final MQTTChatMsg[] msgs) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				MQTTChatMsgDb.getInstance().update(msgs, Utils.buildGroupDbDir(Configure.getLoginUid()));
			}
		}).start();
	}
	/**
	 * Returns up to maxItems text messages, oldest first, after marking any unread ones among them
	 * as read. It returns null only when the store gives back no record list.
	 */
	private List<MQTTChatMsg> getLocalMessages(String groupId) {
		List<MQTTChatMsg> msgList_tmp = MQTTChat.getGroupMsgRecord(Utils.getDbDir("group", Configure.getLoginUid()), groupId);
		List<MQTTChatMsg> old_msgList = new ArrayList<MQTTChatMsg>();
		List<MQTTChatMsg> new_msgList = new ArrayList<MQTTChatMsg>();
		if(msgList_tmp != null) {
			Collections.sort(msgList_tmp, new MQTTChatMsg());
			// After sorting with the MQTTChatMsg comparator, the leading run of entries with
			// negative msgSeq, up to the first non-negative one, is removed before picking
			// messages to show.
			for(MQTTChatMsg m : msgList_tmp) {
				if(m.msgSeq >= 0)
					break;
				old_msgList.add(m);
			}
			
			for(MQTTChatMsg m : old_msgList) {
				msgList_tmp.remove(m);
			}
			// keep only the newest text messages, oldest first
			for(int i = msgList_tmp.size() - 1; i >= 0; --i) {
				MQTTChatMsg m = msgList_tmp.get(i);
				if(m.msgType.equals("text")) {
					new_msgList.add(0, m);
					if(new_msgList.size() >= maxItems)
						break;
				}
			}
			
			// Only the messages about to be displayed are switched from unread to read. Just those
			// are written back, through saveMessages.
			List<MQTTChatMsg> pendingMsgs = new ArrayList<MQTTChatMsg>();
			for (int i = 0; i < new_msgList.size(); i++) {
				if (new_msgList.get(i).status == MQTTChatMsg.STATUS_UNREADED) {
					pendingMsgs.add(new_msgList.get(i));
					new_msgList.get(i).status = MQTTChatMsg.STATUS_READED;
				}
			}
			
			saveMessages(pendingMsgs);
			
			return new_msgList;
		}
		return null;
	}
	
	/**
	 * Handles live and batched MQTT messages for this group. It stores them, skips ones already on
	 * screen, and displays text messages.
	 */
	private MQTTChat.OnReceiveListener receiveListener = new MQTTChat.OnReceiveListener() {
		
		@Override
		public void onReceivedMsg(MQTTChatMsg m) {
			// Accepts any message whose msgDst is "group", or a "group_state" message for this
			// groupId. In both cases the sender's uid must differ from the logged-in user.
			if (("group".equals(m.msgDst) || //普通群消息
					"group_state".equals(m.msgType) && groupId.equals(m.groupId)) && //群通知消息
					!Configure.getLoginUid().equals(m.uid)) {
				
				m.status = MQTTChatMsg.STATUS_READED;
				MQTTChatMsg[] msgs = new MQTTChatMsg[1]; //先保存新到消息，再进行过滤
				msgs[0] = m;
				saveMessageArray(msgs);
				// The message is already stored before this check, so a duplicate is still written
				// but not shown twice.
				for(int i = messages.size() - 1; i >= 0; --i) {
					if(containsMessage(m)) { 
						return;
					}
				}
				// Other accepted types, such as group_state notices, are stored but never become
				// bubbles.
				if(m.msgType.equals("text")) {
					addMessage(m);
				}
			}
		}
		
		@Override
		public void onReceivedHistoryMsg(MQTTChatMsg[] msg) {
			if(msg != null && msg.length > 0) {
				if("group".equals(msg[0].msgDst)) {
					if(groupId.equals(msg[0].groupId)) {
						for(int i = 0; i < msg.length; ++i) {
							if(!Configure.getLoginUid().equals(msg[i].uid)) {
								boolean contains = false;
								for(int j = messages.size() - 1; j >= 0; --j) {
									if(containsMessage(msg[i])) {
										contains = true;
										break;
									}
								}
								if(!contains && msg[i].msgType.equals("text")) {
									msg[i].status = MQTTChatMsg.STATUS_READED;
									addMessage(msg[i]);
								}
							}
						}
						// The entire batch is stored, including the user's own and non-text
						// messages that were not displayed.
						saveMessageArray(msg);
					}
				}
				
			}
		}
	};
	
	/**
	 * Treats a message as already shown when either msgSeq or id matches an entry in messages. A
	 * copy with the same id but a new seq still counts as shown.
	 */
	private boolean containsMessage(MQTTChatMsg msg) {
		for(int i = messages.size() - 1; i >= 0; --i) {
			if(messages.get(i).msgSeq == msg.msgSeq
					|| messages.get(i).id.equals(msg.id)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Unregisters the two callbacks that setGroupId sets up, the MQTT receive listener and the
	 * server history listener.
	 */
	public void close() {
		MQTTChat.getInstance().removeReceiveListener(receiveListener);
		RequestUtils.removeOnResponseListener(historyListener);
	}
	
	public abstract void onScrolldispatchTouchEvent(MotionEvent ev); 
	/**
	 * Posted rather than run directly, so the scroll happens after the rows changed by
	 * notifyDataSetChanged have been laid out.
	 */
	public void onFocusDown() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}
	
	/**
	 * One bubble row with message text and a round avatar. Both are aligned right inside
	 * bubbleContainer, so the avatar overlaps the text's right end.
	 */
	private class BarrageItem extends RelativeLayout {
		private TextView contentText;
		private RoundedImageView avatar;
		private RelativeLayout bubbleContainer;
		public BarrageItem(Context context) {
			super(context); 
			initViews(context);
		}
		
		private void initViews(Context context){
			LayoutParams bubbleContainer_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			bubbleContainer_params.addRule(ALIGN_PARENT_RIGHT);
			bubbleContainer_params.topMargin = Utils.getRealPixel2(17);
			bubbleContainer = new RelativeLayout(context);
			addView(bubbleContainer, bubbleContainer_params);
			
			float roundRadius = Utils.getRealPixel2(30);
			
			GradientDrawable bk = new GradientDrawable();
			bk.setColor(0x99333333);
			// GradientDrawable radii come in pairs for top-left, top-right, bottom-right and
			// bottom-left. The top-right corner next to the avatar is kept nearly square at 3.
			bk.setCornerRadii(new float[]{roundRadius, roundRadius, 3, 3, roundRadius, roundRadius, roundRadius, roundRadius});
			
			LayoutParams textView_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textView_params.addRule(ALIGN_PARENT_RIGHT);
			// The 30 margin plus 45 right padding gives 75 of clearance, enough for the 60-wide
			// avatar that sits over the bubble's right side.
			textView_params.rightMargin = Utils.getRealPixel2(30);
			contentText = new TextView(context);
			contentText.setMaxLines(2);
			contentText.setBackgroundDrawable(bk);
			contentText.setEllipsize(TextUtils.TruncateAt.END);
			contentText.setLineSpacing(1.f, 1.3f);
			contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			contentText.setTextColor(0xffffffff);
			contentText.setGravity(Gravity.CENTER_VERTICAL);
			// Matches the 60-high avatar, so a one-line bubble is never shorter than the icon.
			contentText.setMinHeight(Utils.getRealPixel2(60));
			contentText.setPadding(Utils.getRealPixel2(20), Utils.getRealPixel2(10), Utils.getRealPixel2(45), Utils.getRealPixel2(10));
			bubbleContainer.addView(contentText, textView_params);
			
			LayoutParams avatar_params = new LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
			avatar_params.addRule(ALIGN_PARENT_RIGHT);
			avatar = new RoundedImageView(context);
			avatar.setOval(true);
			avatar.setBorderWidth(Utils.getRealPixel2(2));
			avatar.setBorderColor(0xfff2f2f2);
			bubbleContainer.addView(avatar, avatar_params);
		}
		public void showMessage(MQTTChatMsg msg) {
			SmileyParser sp = new SmileyParser(BarrageChatLayout.this.getContext());
			contentText.setText(sp.replace4List(msg.content));
			// Sent messages carry the logged-in user's avatar. Received ones use the sender's uid.
			avatar.setImageBitmap(getUserIcon(msg.type == MQTTChatMsg.TYPE_SEND ? Configure.getLoginUid(): msg.uid));
			// getLineCount is only meaningful after layout, hence the post. A single-line bubble
			// gets a tighter bottom-right corner of 5, while multi-line text keeps the full
			// radius.
			contentText.post(new Runnable() {
				
				@Override
				public void run() {
					if(contentText.getLineCount() <= 1) {
						float roundRadius = Utils.getRealPixel2(30);
						GradientDrawable bk = new GradientDrawable();
						bk.setColor(0x99333333);
						bk.setCornerRadii(new float[]{roundRadius, roundRadius, 3, 3, 5, 5, roundRadius, roundRadius});
						contentText.setBackgroundDrawable(bk);
					} else {
						float roundRadius = Utils.getRealPixel2(30);
						GradientDrawable bk = new GradientDrawable();
						bk.setColor(0x99333333);
						bk.setCornerRadii(new float[]{roundRadius, roundRadius, 3, 3, roundRadius, roundRadius, roundRadius, roundRadius});
						contentText.setBackgroundDrawable(bk);
					}
				}
			});
		}
	}

	/**
	 * Refreshes the open detail page if there is one, then fills rows from the bottom up.
	 */
	public void notifyDataSetChanged() {
		if(viewPage != null) {
			viewPage.notifyDataSetChanged();
		}
		synchronized (messages) {
			// j counts from the newest message. With 2 messages and 3 rows, row 2 shows
			// messages[1], row 1 shows messages[0], and row 0 gets index -1 and is hidden.
			for(int i = container.getChildCount() - 1, j = 1; i >= 0; --i, ++j) {
				View childView = container.getChildAt(i); 
				if(childView != null && childView instanceof BarrageItem) {
					BarrageItem item = (BarrageItem)childView;
					item.setVisibility(View.VISIBLE);
					if(messages.size() > 0 && (messages.size() - j >= 0)) {
						item.showMessage(messages.get(messages.size() - j));
					} else {
						item.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Set each time the detail button is pressed, so later notifyDataSetChanged calls also refresh
	 * that page.
	 */
	private BarrageViewPage viewPage;
	/**
	 * Bottom bar holding the join count and the toggle arrow inside a rounded panel, plus a
	 * separate detail button overlaid at its right.
	 */
	private class JoinBar extends RelativeLayout implements View.OnClickListener {
		private TextView joinNumText;
		private ImageView detailButton;
		private RelativeLayout panel;
		private ImageView closeArrow;
		public JoinBar(Context context) {
			super(context);
			initViews(context);
		}
		private void initViews(Context context) {
			GradientDrawable bk = new GradientDrawable();
			bk.setColor(0x99333333);
			bk.setCornerRadius(Utils.getRealPixel2(30));
			
			// Height 60 with corner radius 30 makes the panel a pill shape.
			LayoutParams panel_params = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(60));			
			panel_params.addRule(ALIGN_PARENT_RIGHT);
			panel_params.addRule(CENTER_VERTICAL);
			panel = new RelativeLayout(context);
			// The 80 right padding leaves room for the 72-wide detail button, which is added to
			// JoinBar rather than the panel and sits over its right end.
			panel.setPadding(Utils.getRealPixel2(24), 0, Utils.getRealPixel2(80), 0);
			panel.setBackgroundDrawable(bk);
			panel.setOnClickListener(this);
			addView(panel, panel_params);
			
			LayoutParams closeArrow_params = new LayoutParams(Utils.getRealPixel2(18), Utils.getRealPixel2(18));
			closeArrow_params.addRule(CENTER_VERTICAL);
			closeArrow = new ImageView(context);
			closeArrow.setId(Utils.generateViewId());
			closeArrow.setImageResource(R.drawable.chat_barrage_close_arrows);
			panel.addView(closeArrow, closeArrow_params);
			
			LayoutParams textView_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textView_params.addRule(CENTER_VERTICAL);
			textView_params.addRule(RIGHT_OF, closeArrow.getId());
			textView_params.leftMargin =  Utils.getRealPixel2(10);
			joinNumText = new TextView(context);
			joinNumText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			joinNumText.setTextColor(0xffffffff);
			panel.addView(joinNumText, textView_params);
			
			LayoutParams detailButton_params = new LayoutParams(Utils.getRealPixel2(72), Utils.getRealPixel2(72));			
			detailButton_params.addRule(ALIGN_PARENT_RIGHT);
			detailButton_params.addRule(CENTER_VERTICAL);
			detailButton = new ImageView(context);
			detailButton.setBackgroundDrawable(Utils.newSelector(context, R.drawable.chat_barrage_detail_btn_normal, R.drawable.chat_barrage_detail_btn_hover));
			detailButton.setOnClickListener(this);
			addView(detailButton, detailButton_params);
		}
		/**
		 * Only reopens a hidden barrage and never hides it. sendMsg uses this so sending a message
		 * brings the bubbles back.
		 */
		public void refreshCloseArrow(){
			if(!barrageVisible) {
				if(displayBarrage(!barrageVisible)) {
					closeArrow.setImageResource(barrageVisible ? R.drawable.chat_barrage_close_arrows : R.drawable.chat_barrage_open_arrows);
				}
			}
		}
		public void setJoinText(String numStr) {
			joinNumText.setText(numStr);
		}
		
		@Override
		public void onClick(View v) {
			if(v == detailButton) {

				// A new page is built on every press. Its user lookups delegate to the outer
				// layout's abstract methods.
				viewPage = new BarrageViewPage(getContext()) {
					@Override
					public User getUserInfo(String uid) {
						return BarrageChatLayout.this.getUserInfo(uid);
					}
					
					@Override
					public Bitmap getUserIcon(String uid) {
						return BarrageChatLayout.this.getUserIcon(uid);
					}
				};
				viewPage.setGroudID(groupId);
				Main.getInstance().popupPage(viewPage);
			} else if(v == panel) {
				// The arrow image changes only if displayBarrage actually started an animation.
				if(displayBarrage(!barrageVisible)) {
					closeArrow.setImageResource(barrageVisible ? R.drawable.chat_barrage_close_arrows : R.drawable.chat_barrage_open_arrows);
				}
			}
		}
	}
	public void setJoinNum(String numStr) {
		joinBar.setJoinText(numStr);
	}

	public abstract User getUserInfo(String uid);
	public abstract Bitmap getUserIcon(String uid);
	
	/**
	 * Returns true only when visibility really changed and an animation started. Calling it with
	 * the current state just records the flag.
	 */
	public boolean displayBarrage(boolean display) {
		boolean refreshArrow = false;
		if(display) {
			notifyDataSetChanged();
			onFocusDown();
		}
		if(scrollView != null) {
			// Stored before the visibility checks, so the flag follows the request even when no
			// animation is needed.
			barrageVisible = display;
			if(barrageVisible && scrollView.getVisibility() != View.VISIBLE) {
				// makeInAnimation with fromLeft false slides in from the right. makeOutAnimation
				// with toRight true slides out to the right.
				Animation anim = AnimationUtils.makeInAnimation(getContext(), false);
				scrollView.startAnimation(anim);
				scrollView.setVisibility(View.VISIBLE);
				refreshArrow = true;
			} else if(!barrageVisible && scrollView.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.makeOutAnimation(getContext(), true);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					// GONE is set only when the slide-out ends, so the view stays drawn while it
					// animates away.
					@Override
					public void onAnimationEnd(Animation animation) {
						scrollView.setVisibility(View.GONE);
					}
				});
				scrollView.startAnimation(anim);
				refreshArrow = true;
			}
		}
		return refreshArrow;
	}
	
	public void onSizeChange() {
		onFocusDown();
	}
	
	/**
	 * Stamps the current group on the message before handing it to the group's MessageManager.
	 */
	public void sendMsg(MQTTChatMsg msg) {
		msg.groupId = groupId;
		MessageManager.getInstance(groupId).send(msg);
		joinBar.refreshCloseArrow();
		// Added locally because the receive listener ignores messages from the logged-in user, so
		// the user's own message would never come back through it.
		addMessage(msg);
	}
	
	/**
	 * Returns the live backing list rather than a copy. Changes made by callers show after the
	 * next notifyDataSetChanged.
	 */
	public List<MQTTChatMsg> getMessageList() {
		return messages;
	}
}
