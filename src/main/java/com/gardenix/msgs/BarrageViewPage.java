/*
 * Shows a group's chat history as a scrolling list inside a bottom sheet with rounded top corners,
 * over a dimmed backdrop, and fetches the history from a server one page at a time. setGroudID
 * stores the group id and slides the sheet in; the first loadMore request is sent only when that
 * animation ends. Pull gestures call loadMore or refresh, and their response listeners parse each
 * returned string into an MQTTChatMsg and put it into the shared messages list, which the adapter
 * reads. Subclasses supply nicknames and avatars through getUserInfo and getUserIcon. Tapping the
 * backdrop, tapping the close button or pressing back plays a slide-out and then closes the popup,
 * and onClose unregisters both listeners.
 */
package com.gardenix.msgs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.share.ReportPage;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.framework.BasePage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.ResultCode;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.User;
import com.gardenix.utils.JSONQuery;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("SimpleDateFormat") public abstract class BarrageViewPage extends BasePage {
	/**
	 * Shared by both response listeners and the adapter, and index 0 is the top row. The load-more
	 * path appends to the end and the refresh path inserts at the front; nothing here removes
	 * entries.
	 */
	private final ArrayList<MQTTChatMsg> messages = new ArrayList<MQTTChatMsg>();
	/**
	 * Counts the raw entries received by load-more responses, including blank or unparsable ones,
	 * and is sent as the offset of the next load-more request. For example, two full pages of 10
	 * leave it at 20.
	 */
	private int loadedCount=0;
	/**
	 * Starts at 1 and grows by the raw entry count of each refresh response. It fills the same
	 * request argument that loadedCount fills for load-more.
	 */
	private int pageIndex=1;
	private int pageSize=10;
	/**
	 * initTime is set once in initViews, so every load-more request carries the same time bound.
	 * refreshTime is reset to the current millis on each refresh.
	 */
	private String initTime,refreshTime;
	private String groupId;
	private RelativeLayout container, titleBar;
	private TextView titleView;
	private ImageView closeButton;
	private View titleDivider, bottomBar;
	private PullToRefreshLayout refreshLayout;
	private ListView listView;
	private MessageAdapter adapter;
	private StatusTips statusTips;

	/**
	 * Empty until the first refresh, which copies the top message's time into it. It is assigned
	 * only while empty, so later refreshes reuse that first value.
	 */
	private String lastMsgTime = "";


	private PullToRefreshLayout.OnRefreshListener pullListener = new PullToRefreshLayout.OnRefreshListener() {
		@Override public void onLoadMore() {
			loadMore();
		}

		@Override public void onRefresh() {
			refresh();
		}
		@Override
		public void onSlidingFinish() {
			// Redraws the list once the pull gesture settles, so rows added during the gesture
			// appear.
			adapter.notifyDataSetChanged();
		}
	};

	private OnResponseListener<Common> loadMoreListener = new OnResponseListener<Common>() {

		@Override
		public void onCacheCallback(Common object) {
		}

		@Override public void onRequestStateChange(RequestContoller.RequestState state) {
			// Shows the spinner only while the list is empty, so rows already on screen stay
			// visible while another page loads.
			if (state!=RequestContoller.RequestState.FINISH) {
				if(messages!=null&&messages.size()==0) {
					showLoading();
				}
			}
		}

		@Override
		public void onResponse(Common object, String errorMsg, int statusCode) {
			hideLoading();
			String jsonString= getJsonString();
			ArrayList<MQTTChatMsg> tmp= new ArrayList<MQTTChatMsg>();
			String str;
			PLog.out("msg json = " + jsonString);
			// Failure case: the body is empty or its code is not a success. The failure tip
			// appears only if nothing has been loaded yet, and the pull animation is ended here
			// because the success block below re-checks the same conditions and skips.
			if (TextUtils.isEmpty(jsonString) || new JSONQuery(jsonString).getInt("code") != ResultCode.CODE_SUCCESS) {
				if (messages.size() == 0) {
					showAccessFail();
				}
				refreshLayout.onRefreshFinish();
			}
			if (!TextUtils.isEmpty(jsonString)) {
				JSONQuery j = new JSONQuery(jsonString);
				if (j.getInt("code") == ResultCode.CODE_SUCCESS) {
					try {
						JSONArray data = j.getJSONArray("data.list");
						if (data != null){
							tmp.clear();
							for (int i = 0; i < data.length(); i++) {
								str = data.getString(i);
								if (!TextUtils.isEmpty(str)) {
									PLog.out("his msg = " + str);
									MQTTChatMsg msg = MQTTChat.getInstance().stringToMsg(str);
									if (msg != null) {
										// Inserting at index 0 reverses the page before it is
										// appended below the existing rows. For example, a server
										// array [A,B,C] becomes tmp [C,B,A], so A ends up last.
										tmp.add(0,msg);
									}
								}
							}

							if (tmp != null && tmp.size() > 0) {
								messages.addAll(tmp);
							}

							// An empty page while rows are already shown means there is no older
							// history, and a toast says so. An empty page on an empty list falls
							// through to the no-content tip.
							if (data.length() == 0 && messages.size() > 0){
								Toast.makeText(getContext(), "没有更多记录", Toast.LENGTH_SHORT).show();
							}
							if(data.length()>0) {
								// Adds the raw array length rather than the parsed count, so the
								// offset follows the server's position even when some entries are
								// skipped.
								loadedCount = loadedCount + data.length();
							}
							if(messages!=null&&messages.size()==0){
								showNoContent();
							}

						}else{
							if(messages!=null&&messages.size()==0){
								showAccessFail();
							}
						}
						// Reached only when no JSONException was thrown, whether or not the array
						// was present.
						refreshLayout.onRefreshFinish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}
	};

	/**
	 * Handles refresh responses. Each parsed entry is inserted at the front of messages, and
	 * pageIndex advances instead of loadedCount.
	 */
	private OnResponseListener<Common> refreshListener = new OnResponseListener<Common>() {

		@Override
		public void onCacheCallback(Common object) {
		}

		@Override public void onRequestStateChange(RequestContoller.RequestState state) {
			if (state!=RequestContoller.RequestState.FINISH) {
				if(messages!=null&&messages.size()==0) {
					showLoading();
				}
			}
		}

		@Override
		public void onResponse(Common object, String errorMsg, int statusCode) {
			hideLoading();
			String jsonString= getJsonString();
			String str;
			PLog.out("msg json = " + jsonString);
			if (!TextUtils.isEmpty(jsonString)) {
				JSONQuery j = new JSONQuery(jsonString);
				if (j.getInt("code") == ResultCode.CODE_SUCCESS) {
					try {
						JSONArray data = j.getJSONArray("data.list");
						if (data != null){
							for (int i = 0; i < data.length(); i++) {
								str = data.getString(i);
								if (!TextUtils.isEmpty(str)) {
									PLog.out("his msg = " + str);
									MQTTChatMsg msg = MQTTChat.getInstance().stringToMsg(str);
									if (msg != null) {
										// Each entry is inserted at index 0 in array order, so the
										// array's last entry ends up on top. For example, [A,B,C]
										// added to existing rows [X] gives [C,B,A,X].
										messages.add(0, msg);
									}
								}
							}
							if (data.length() == 0 && messages.size() > 0){
								Toast.makeText(getContext(), "没有更多记录", Toast.LENGTH_SHORT).show();
							}
							if(data.length()>0){
								pageIndex = pageIndex+data.length();
							}
							if(messages!=null&&messages.size()==0){
								showNoContent();
							}

						}else{
							if(messages!=null&&messages.size()==0){
								showAccessFail();
							}
						}
						refreshLayout.onRefreshFinish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}
	};

	/**
	 * Every constructor builds the view tree at once, so container, adapter and statusTips exist
	 * before setGroudID or any listener uses them.
	 */
	public BarrageViewPage(Context context) {
		super(context);
		initViews(context);
	}

	public BarrageViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public BarrageViewPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Turns epoch milliseconds into a label that depends on how many local calendar days lie
	 * between the message and now. If the message is at least one calendar day ahead of now, no
	 * branch matches and the label is empty.
	 */
	private String formatTime(Long str) {
		String timeStr = "";
		SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
		SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd HH:mm");
		Date messageTime = toDate(str);
		// toDate returns null only when its parse fails, and the label is then empty.
		if (messageTime == null) {
			return timeStr;
		}
		Calendar calendar = Calendar.getInstance();
		long dTime = messageTime.getTime();
		long cTime = calendar.getTimeInMillis();
		// Day numbers come from dividing local-time epoch milliseconds by 86,400,000, so day
		// boundaries fall at local midnight.
		long to = (cTime + TimeZone.getDefault().getOffset(cTime)) / (60 * 60 * 24 * 1000);
		long from = (dTime + TimeZone.getDefault().getOffset(dTime)) / (60 * 60 * 24 * 1000);
		long check = to-from;
		if (check == 0) {// 当天
			// On the same day and under an hour ago, whole minutes are shown. For example, 125,000
			// ms ago gives 2 minutes, "2分钟前", and anything under 60,000 ms rounds to 0, giving
			// "刚刚".
			if (cTime - dTime < 3600000) {
				long t = (cTime - dTime) / 60000;
				if (t == 0) {
					timeStr = "刚刚";
				} else {
					timeStr = (cTime - dTime) / 60000 + "分钟前";
				}
			} else {
				timeStr = "今天  " + hourFormat.format(messageTime);
			}
		} else if (check == 1) {// 昨天
			timeStr = "昨天  " + hourFormat.format(messageTime);
		} else if (check >= 2 && check <= 3) {
			timeStr = check + "天前  " + hourFormat.format(messageTime);
		} else if (check > 3) {
			timeStr = dayFormat.format(messageTime);
		}
		return timeStr;
	}

	private void loadMore(){
		// Requests the next page at offset loadedCount, with initTime as the fixed time bound. The
		// literal true and "0" arguments pass through unchanged on every call.
		RequestUtils.getGroupChatHistoryFromServer(groupId, true, "0", initTime, loadedCount, pageSize, loadMoreListener);
	}

	private void initViews(Context context) {
		// The page itself is the semi-transparent backdrop, and a tap on it closes the popup.
		setBackgroundColor(0x99000000);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		RelativeLayout.LayoutParams params;

		int radius = Utils.getRealPixel2(15);
		GradientDrawable gradientDrawable = new GradientDrawable();
		// GradientDrawable takes one radius pair per corner, in the order top-left, top-right,
		// bottom-right, bottom-left. This rounds only the top corners, by 15 scaled pixels.
		gradientDrawable.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, 0, 0 });
		gradientDrawable.setColor(0xffffffff);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(901));
		params.addRule(ALIGN_PARENT_BOTTOM);
		container = new RelativeLayout(context);
		container.setBackground(gradientDrawable);
		// Setting even a null click listener makes the container clickable, so taps inside the
		// sheet are consumed and do not reach the backdrop's close listener.
		container.setOnClickListener(null);
		addView(container, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(91));
		titleBar = new RelativeLayout(context);
		// A generated id lets refreshLayout use BELOW against the title bar. Views without an id
		// cannot be targets of RelativeLayout rules.
		titleBar.setId(Utils.generateViewId());
		container.addView(titleBar, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		titleView = new TextView(context);
		titleView.setTextSize(16);
		titleView.setTextColor(0xff333333);
		titleView.setText("弹幕区");
		titleBar.addView(titleView, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = Utils.getRealPixel2(30);
		params.addRule(ALIGN_PARENT_RIGHT);
		closeButton = new ImageView(context);
		closeButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.framework_closebtn_normal, R.drawable.framework_closebtn_hover));
		closeButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				close();
			}
		});
		titleBar.addView(closeButton, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		params.addRule(ALIGN_PARENT_BOTTOM);
		titleDivider = new View(context);
		titleDivider.setBackgroundColor(getResources().getColor(R.color.line_color));
		titleBar.addView(titleDivider, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(BELOW, titleBar.getId());
		refreshLayout = new PullToRefreshLayout(context);
		refreshLayout.setRefreshMode(2);
		refreshLayout.setOnRefreshListener(pullListener);
		container.addView(refreshLayout, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20));
		params.addRule(ALIGN_PARENT_BOTTOM);
		bottomBar = new View(context);
		bottomBar.setId(Utils.generateViewId());
		bottomBar.setBackgroundColor(0xFFFFFFFF);
		refreshLayout.addView(bottomBar, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The list sits above the white bottom strip, and the scroll listener below toggles that
		// strip.
		params.addRule(RelativeLayout.ABOVE, bottomBar.getId());
		listView = new ListView(context);
		listView.setDividerHeight(0);
		listView.setFadingEdgeLength(0);
		listView.setVerticalScrollBarEnabled(false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

				// The strip is visible only when the last row is on screen, that is, when the
				// first visible index plus the visible count reaches the total.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					bottomBar.setVisibility(View.VISIBLE);
				} else {
					bottomBar.setVisibility(View.GONE);
				}
			}
		});
		refreshLayout.addView(listView, params);
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		statusTips = new StatusTips(context);
		container.addView(statusTips, params);
		// The sheet opens in the loading state. While any tip is visible, the listener below hides
		// refreshLayout so the tip and the list never show together.
		statusTips.showLoading();
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
			@Override public void onVisibleChanged(boolean isVisible) {
				if (refreshLayout != null) {
					refreshLayout.setVisibility(isVisible ? GONE : VISIBLE);
				}
			}
		});
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			@Override
			public void onRetry() {
				// Retry re-sends loadMore with the current loadedCount, so it repeats the request
				// that failed.
				statusTips.showLoading();
				loadMore();
			}
		});

		// Stored as a decimal string because the request helper takes the time bound as text.
		initTime = ""+System.currentTimeMillis();
	}

	private void refresh(){
		// With nothing loaded there is no top message to anchor on, so no request is sent.
		if (messages == null || messages.size() == 0){
			return;
		}
		refreshTime = ""+System.currentTimeMillis();
		int count = messages.size();
		if (count > 0){
			if (lastMsgTime == null || lastMsgTime.length() == 0){
				// messages.get(0) is the top row, the one that refreshed entries will be placed
				// above.
				lastMsgTime = ""+messages.get(0).time;
			}
		}
		// Unlike loadMore, this passes false, the lastMsgTime anchor and pageIndex in place of the
		// fixed arguments.
		RequestUtils.getGroupChatHistoryFromServer(groupId, false, lastMsgTime, refreshTime, pageIndex, pageSize, refreshListener);
	}

	/**
	 * Reads messages directly. getItem returns null, so row data must come from messages rather
	 * than from the adapter.
	 */
	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages != null && messages.size() > 0 ? messages.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A recycled view is reused only if its class is exactly MessageItemView; anything
			// else is replaced with a new row.
			if (convertView == null || convertView.getClass() != MessageItemView.class) {
				view = new MessageItemView(getContext());
			} else {
				view = convertView;
			}

			final MessageItemView item = (MessageItemView) view;
			// The last row hides its divider, so no line is drawn under the final message.
			if (position == getCount() - 1) {
				item.setDividerVisible(false);
			} else {
				item.setDividerVisible(true);
			}
			item.bind(messages.get(position));
			return view;
		}
	}

	/**
	 * One message row: a round avatar on the left, and on its right the nickname, a time line with
	 * an optional report link, and the message text, with a divider along the bottom.
	 */
	private class MessageItemView extends RelativeLayout {

		private RelativeLayout contentLayout;
		private RoundedImageView avatar;
		private TextView nicknameView, timeView,reportView, contentView;
		private RelativeLayout infoLayout,bodyLayout;
		private View divider;

		public MessageItemView(Context context) {
			super(context);
			initViews(context);
		}

		private void initViews(Context context) {
			RelativeLayout.LayoutParams params;

			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			contentLayout = new RelativeLayout(context);
			contentLayout.setBackgroundColor(0xffffffff);
			contentLayout.setPadding(Utils.getRealPixel2(30), Utils.getRealPixel2(23), Utils.getRealPixel2(50), 0);
			addView(contentLayout, params);

			params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
			params.topMargin = Utils.getRealPixel2(7);
			avatar = new RoundedImageView(context);
			avatar.setOval(true);
			avatar.setId(Utils.generateViewId());
			avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
			contentLayout.addView(avatar, params);

			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = Utils.getRealPixel2(20);
			params.addRule(RIGHT_OF, avatar.getId());
			bodyLayout = new RelativeLayout(context);
			bodyLayout.setId(Utils.generateViewId());
			contentLayout.addView(bodyLayout, params);

			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			infoLayout = new RelativeLayout(context);
			infoLayout.setId(Utils.generateViewId());
			bodyLayout.addView(infoLayout, params);

			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nicknameView = new TextView(context);
			nicknameView.setId(Utils.generateViewId());
			nicknameView.setTextSize(14);
			nicknameView.setTextColor(0xff333333);
			nicknameView.setSingleLine();
			nicknameView.setEllipsize(TextUtils.TruncateAt.END);
			infoLayout.addView(nicknameView, params);

			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = Utils.getRealPixel2(7);
			params.addRule(BELOW,nicknameView.getId());
			timeView = new TextView(context);
			timeView.setId(Utils.generateViewId());
			timeView.setTextSize(12);
			timeView.setTextColor(0xffaaaaaa);
			timeView.setSingleLine();
			timeView.setEllipsize(TextUtils.TruncateAt.END);
			infoLayout.addView(timeView, params);

			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(BELOW,nicknameView.getId());
			params.addRule(RIGHT_OF,timeView.getId());
			params.topMargin = Utils.getRealPixel2(7);
			params.leftMargin = Utils.getRealPixel2(45);
			reportView = new TextView(context);
			reportView.setTextSize(12);
			reportView.setText("举报");
			reportView.setTextColor(0xff666666);
			reportView.setSingleLine();
			// Starts hidden, and bind sets its visibility on every call.
			reportView.setVisibility(View.GONE);
			reportView.setEllipsize(TextUtils.TruncateAt.END);
			infoLayout.addView(reportView, params);

			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(BELOW, infoLayout.getId());
			params.topMargin = Utils.getRealPixel2(14);
			contentView = new TextView(context);
			contentView.setPadding(0,0,0,Utils.getRealPixel2(25));
			contentView.setId(Utils.generateViewId());
			contentView.setTextSize(14);
			contentView.setTextColor(0xff555555);
			bodyLayout.addView(contentView, params);


			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			params.addRule(ALIGN_PARENT_BOTTOM);
			params.leftMargin = Utils.getRealPixel2(30);
			divider = new View(context);
			divider.setBackgroundColor(getResources().getColor(R.color.line_color));
			addView(divider, params);
		}

		/**
		 * Sets every field on each call, including the fallback avatar, empty text and a null
		 * listener, because recycled rows still carry the previous message's values.
		 */
		public void bind(final MQTTChatMsg msg) {
			if (msg.uid != null && msg.uid.length() > 0) {
				if(getUserIcon(msg.uid)!=null){
					// getUserIcon is called twice for a found icon, once to test it and once to
					// set it.
					avatar.setImageBitmap(getUserIcon(msg.uid));
				}else{
					avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
				}
			} else {
				avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
			}

			if (msg.uid != null && msg.uid.length() > 0) {
				User userInfo = getUserInfo(msg.uid);
				if(userInfo!=null&&userInfo.nickname!=null&&userInfo.nickname.length()>0){
					nicknameView.setText(userInfo.nickname);
				}else{
					// Falls back to the raw uid when the subclass returns no user or an empty
					// nickname.
					nicknameView.setText(msg.uid);
				}
			} else {
				nicknameView.setText("");
			}

			// msg.time is multiplied by 1000, so it is treated as seconds and converted to the
			// milliseconds formatTime expects.
			timeView.setText(formatTime(msg.time*1000L));

			if (msg.content != null && msg.content.length() > 0) {
				SmileyParser sp = new SmileyParser(getContext());
				contentView.setText(sp.replace4List(msg.content));
			} else {
				contentView.setText("");
			}

			// Messages of type TYPE_SEND have no report link, and all other types show it.
			if (msg.type == MQTTChatMsg.TYPE_SEND){
				reportView.setVisibility(GONE);
			}else{
				reportView.setVisibility(VISIBLE);
			}

			if(msg.uid!=null&&msg.uid.length()>0){
				// The report link opens a ReportPage for this uid as a new popup. A row without a
				// uid has its old listener cleared.
				reportView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						ReportPage reportPage = new ReportPage(getContext());
						reportPage.setReportParams("user", msg.uid);
						Main.getInstance().popupPage(reportPage);
					}
				});
			} else {
				reportView.setOnClickListener(null);
			}
		}

		public void setDividerVisible(boolean visible) {
			if (!visible) {
				divider.setVisibility(View.GONE);
			} else {
				divider.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Null or empty ids are ignored. Apart from retry, this is the only place the first loadMore
	 * is started, so nothing loads until it is called.
	 */
	public void setGroudID(String id){
		if(id!=null&&id.length()>0){
			groupId = id;
			try {
				Animation animation;
				animation = AnimationUtils.makeInChildBottomAnimation(getContext());
				animation.setDuration(300);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {
					}

					@Override public void onAnimationEnd(Animation animation) {
						// Loading starts only after the slide-in ends. If the animation cannot be
						// built, the catch loads at once instead.
						loadMore();
					}

					@Override public void onAnimationRepeat(Animation animation) {

					}
				});
				container.startAnimation(animation);
			} catch (Exception e) {
				loadMore();
			}

		}
	}
	@Override
	public boolean onBack() {
		close();
		return true;
	}

	private void close() {
		try {
			// Looks up the platform's slide_out_down animation by name at run time. Any exception
			// while building or starting it closes the popup without animation.
			int anim_slide_out_down = Resources.getSystem().getIdentifier("slide_out_down", "anim", "android");
			Animation animation;
			animation = AnimationUtils.loadAnimation(getContext(), anim_slide_out_down);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(300);
			animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {

				}

				@Override public void onAnimationEnd(Animation animation) {
					// The popup is removed only when the slide-out finishes, so the sheet stays
					// visible while it moves.
					Main.getInstance().closePopupPage(BarrageViewPage.this);
				}

				@Override public void onAnimationRepeat(Animation animation) {

				}
			});
			container.startAnimation(animation);
		} catch (Exception e) {
			Main.getInstance().closePopupPage(this);
		}
	}

	/**
	 * Subclasses may return null from either hook, and bind then falls back to the uid or the
	 * default head icon.
	 */
	public abstract User getUserInfo(String id);

	public abstract Bitmap getUserIcon(String id);

	public void showLoading() {
		statusTips.showLoading();
	}

	public void showNoContent() {
		statusTips.showNoContent("暂无内容");
	}

	public void showAccessFail() {
		statusTips.showAccessFail();
	}

	public void hideLoading() {
		statusTips.hide();
	}

	@Override
	public void onClose() {
		// Unregistering both listeners keeps responses that arrive after closing from touching
		// this page's views.
		RequestUtils.removeOnResponseListener(loadMoreListener);
		RequestUtils.removeOnResponseListener(refreshListener);
		super.onClose();
	}

	public void notifyDataSetChanged() {
		// Rebinds the visible rows, which also asks getUserInfo and getUserIcon again for each of
		// them.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Formats the millis as a seconds-precision local time string and parses it back, which drops
	 * the milliseconds. For example, 12,345 ms past a whole second becomes 12,000. Returns null if
	 * parsing throws.
	 */
	public static Date toDate(Long time){
		Date date = null;
		try{
			SimpleDateFormat sb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String timeStr = sb.format(time);
			date = sb.parse(timeStr);
		}catch (ParseException e) {
		}
		return date;
	}


}
