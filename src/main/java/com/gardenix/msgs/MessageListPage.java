package com.gardenix.msgs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.imageloader.ImageLoader;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.common.mqttchat.MQTTChatMsgDb.ChatListInfo;
import com.gardenix.common.mqttchat.User;
import com.gardenix.common.mqttchat.UserInfo;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.msgs.MsgRecordList.MsgRecord;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * 消息页(首页的"消息"标签)：单聊会话列表。会话来自本地消息库(MQTTChatMsgDb.getChatList)，
 * 没有名字的联系人向服务器取资料；会话记进MsgListCache；缓存里有、库里已没有消息的会话也列出(只有名字和时间)。按最后消息时间倒序，
 * 显示未读数，点一项打开ChatPage，长按可删除会话。
 * 每次登录后第一次显示时请求一次历史消息列表(RequestUtils.getHistoryMsgList，历史消息经消息通道补发)，
 * 退出登录时Main调clearUpdateHistoryState，下次登录再请求。
 */
public class MessageListPage extends BasePage {
	private static boolean historyUpdated = false;

	public static void clearUpdateHistoryState() {
		historyUpdated = false;
	}

	/**
	 * 列表的一项：库里的会话(info)或只在缓存里的会话(record)
	 */
	private static class ChatItem {
		String uid;
		String name;
		String icon;
		long time;
		MQTTChatMsg lastMsg;
		int unread;
	}

	private ListView listView;
	private LinearLayout emptyLayout;
	private ChatListAdapter adapter = new ChatListAdapter();
	private ArrayList<ChatItem> items = new ArrayList<ChatItem>();
	private Handler handler = new Handler(Looper.getMainLooper());
	private SmileyParser smileyParser;
	private volatile boolean closed;
	private boolean loading;
	private boolean reloadPending;

	public MessageListPage(Context context) {
		super(context);
		initViews(context);
		Event.addListener(eventListener);
		MQTTChat.getInstance().addBackgroundMsgReceiveListener(receiveListener);
	}

	private void initViews(Context context) {
		setBackgroundColor(getResources().getColor(R.color.app_bg_color));
		smileyParser = new SmileyParser(context);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TopBar topBar = new TopBar(context);
		topBar.setId(Utils.generateViewId());
		addView(topBar, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView titleText = new TextView(context);
		titleText.setText("消息");
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		titleText.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(titleText, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, topBar.getId());
		// 底部导航栏盖在页面上
		lp.bottomMargin = Utils.getRealPixel2(97);
		listView = new ListView(context);
		listView.setDivider(null);
		listView.setCacheColorHint(0x00000000);
		listView.setSelector(new ColorDrawable(0x00000000));
		listView.setVerticalScrollBarEnabled(false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		addView(listView, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		emptyLayout = new LinearLayout(context);
		emptyLayout.setOrientation(LinearLayout.VERTICAL);
		emptyLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		emptyLayout.setVisibility(GONE);
		addView(emptyLayout, lp);

		ImageView emptyImage = new ImageView(context);
		emptyImage.setImageResource(R.drawable.framework_no_message);
		emptyLayout.addView(emptyImage);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.topMargin = Utils.getRealPixel2(20);
		TextView emptyText = new TextView(context);
		emptyText.setText("暂无消息");
		emptyText.setTextColor(0xff999999);
		emptyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		emptyLayout.addView(emptyText, llp);
	}

	/**
	 * 在后台读会话列表，读完回主线程刷新；正在读时再要求刷新，读完后再读一次
	 */
	private void reload() {
		if (closed) {
			return;
		}
		if (!Configure.isLogin()) {
			items.clear();
			adapter.notifyDataSetChanged();
			emptyLayout.setVisibility(VISIBLE);
			return;
		}
		if (loading) {
			reloadPending = true;
			return;
		}
		loading = true;
		final String uid = Configure.getLoginUid();
		final Context context = getContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<ChatItem> list = loadChatItems(context, uid);
				handler.post(new Runnable() {
					@Override
					public void run() {
						loading = false;
						if (closed) {
							return;
						}
						items.clear();
						items.addAll(list);
						adapter.notifyDataSetChanged();
						emptyLayout.setVisibility(items.isEmpty() ? VISIBLE : GONE);
						if (reloadPending) {
							reloadPending = false;
							reload();
						}
					}
				});
			}
		}).start();
	}

	private static ArrayList<ChatItem> loadChatItems(Context context, String uid) {
		ArrayList<ChatItem> list = new ArrayList<ChatItem>();
		MsgListCache cache = MsgListCache.getInstance();
		HashSet<String> uids = new HashSet<String>();
		List<ChatListInfo> chats = MQTTChatMsgDb.getInstance().getChatList(Utils.buildDbDir(uid));
		if (chats != null) {
			// 本地没有资料(名字)的联系人向服务器取一次，取到的存进用户库
			ArrayList<UserInfo> unknown = new ArrayList<UserInfo>();
			for (ChatListInfo info : chats) {
				if (TextUtils.isEmpty(info.user.name)) {
					unknown.add(info.user);
				}
			}
			if (!unknown.isEmpty()) {
				User.getUserInfo(unknown.toArray(new UserInfo[unknown.size()]), true);
			}
			for (ChatListInfo info : chats) {
				cache.add(info);
				ChatItem item = new ChatItem();
				item.uid = info.user.id;
				item.name = info.user.name;
				item.icon = info.user.icon;
				item.lastMsg = info.lastMsg;
				item.time = info.lastMsg != null ? info.lastMsg.time : 0;
				item.unread = info.unreadMsgCount;
				list.add(item);
				uids.add(item.uid);
			}
			cache.save(context);
		}
		for (MsgRecord record : cache.getMapList()) {
			if (!uids.contains(record.uid)) {
				ChatItem item = new ChatItem();
				item.uid = record.uid;
				item.name = record.name;
				item.icon = record.icon;
				item.time = record.time;
				list.add(item);
			}
		}
		Collections.sort(list, new Comparator<ChatItem>() {
			@Override
			public int compare(ChatItem lhs, ChatItem rhs) {
				return lhs.time == rhs.time ? 0 : (lhs.time < rhs.time ? 1 : -1);
			}
		});
		return list;
	}

	/**
	 * 每次登录只请求一次历史消息
	 */
	private void updateHistory() {
		if (!historyUpdated && Configure.isLogin()) {
			RequestUtils.getHistoryMsgList(historyListener);
		}
	}

	private OnResponseListener<Common> historyListener = new OnResponseListener<Common>() {
		@Override
		public void onCacheCallback(Common result) {
		}

		@Override
		public void onResponse(Common result, String errorString, int code) {
			if (result != null && "1".equals(result.result)) {
				historyUpdated = true;
			}
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState requestState) {
		}
	};

	private MQTTChat.OnReceiveListener receiveListener = new MQTTChat.OnReceiveListener() {
		@Override
		public void onReceivedMsg(MQTTChatMsg msg) {
			if (msg != null && !"group".equals(msg.msgDst)) {
				reload();
			}
		}

		@Override
		public void onReceivedHistoryMsg(MQTTChatMsg[] msgList) {
			reload();
		}
	};

	private Event.OnEventListener eventListener = new Event.OnEventListener() {
		@Override
		public void onEvent(EventId eventId, Object[] params) {
			if (eventId == EventId.ADD_MSG || eventId == EventId.LONGIN_ACTION || eventId == EventId.LONGOUT_ACTION) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						reload();
					}
				});
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ChatItem item = items.get(position);
			Main.getInstance().openChatPage(item.uid, item.name);
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final ChatItem item = items.get(position);
			new AlertDialog.Builder(getContext())
					.setMessage("删除与" + (TextUtils.isEmpty(item.name) ? item.uid : item.name) + "的聊天？")
					.setNegativeButton("取消", null)
					.setPositiveButton("删除", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteChat(item);
						}
					})
					.show();
			return true;
		}
	};

	/**
	 * 删除会话：本地的消息和缓存记录都删掉
	 */
	private void deleteChat(final ChatItem item) {
		items.remove(item);
		adapter.notifyDataSetChanged();
		emptyLayout.setVisibility(items.isEmpty() ? VISIBLE : GONE);
		final String uid = Configure.getLoginUid();
		final Context context = getContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				MQTTChatMsgDb.getInstance().deleteByUserId(item.uid, Utils.buildDbDir(uid));
				MsgListCache.getInstance().removeByUid(item.uid);
				MsgListCache.getInstance().save(context);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Main.getInstance().notifyMsgNumberChanged();
					}
				});
			}
		}).start();
	}

	private static String formatTime(long seconds) {
		if (seconds <= 0) {
			return "";
		}
		Date date = new Date(seconds * 1000L);
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
			if (days == 0) {
				return new SimpleDateFormat("HH:mm").format(date);
			} else if (days == 1) {
				return "昨天";
			}
			return new SimpleDateFormat("MM-dd").format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 会话里最后一条消息的摘要
	 */
	private static String getMsgSummary(MQTTChatMsg msg) {
		if (msg == null) {
			return "";
		}
		String type = msg.msgType;
		if (MQTTChatMsg.MSGTYPE_IMAGE.equals(type)) {
			return "[图片]";
		} else if (MQTTChatMsg.MSGTYPE_SOUND.equals(type)) {
			return "[语音]";
		} else if (MQTTChatMsg.MSGTYPE_VIDEO.equals(type)) {
			return "[视频]";
		} else if (MQTTChatMsg.MSGTYPE_LOCATION.equals(type)) {
			return "[位置]";
		}
		return msg.content != null ? msg.content : "";
	}

	private class ChatListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatItemView view = (ChatItemView) convertView;
			if (view == null) {
				view = new ChatItemView(getContext());
			}
			view.bind(items.get(position));
			return view;
		}
	}

	private class ChatItemView extends RelativeLayout {
		private RoundedImageView avatarView;
		private TextView nameView;
		private TextView timeView;
		private TextView contentView;
		private TextView badgeView;

		public ChatItemView(Context context) {
			super(context);
			setBackgroundDrawable(Utils.newSelector(context, R.color.white, R.color.chat_item_cilck));
			setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(140)));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(90), Utils.getRealPixel2(90));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.leftMargin = Utils.getRealPixel2(24);
			avatarView = new RoundedImageView(context);
			avatarView.setId(Utils.generateViewId());
			avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			avatarView.setOval(true);
			addView(avatarView, lp);

			lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(36), Utils.getRealPixel2(36));
			lp.addRule(RelativeLayout.ALIGN_TOP, avatarView.getId());
			lp.addRule(RelativeLayout.ALIGN_RIGHT, avatarView.getId());
			lp.topMargin = -Utils.getRealPixel2(6);
			lp.rightMargin = -Utils.getRealPixel2(6);
			badgeView = new TextView(context);
			badgeView.setGravity(Gravity.CENTER);
			badgeView.setTextColor(0xffffffff);
			badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			GradientDrawable badgeBg = new GradientDrawable();
			badgeBg.setShape(GradientDrawable.OVAL);
			badgeBg.setColor(0xfffe4a49);
			badgeView.setBackgroundDrawable(badgeBg);
			addView(badgeView, lp);

			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_TOP, avatarView.getId());
			lp.rightMargin = Utils.getRealPixel2(24);
			timeView = new TextView(context);
			timeView.setId(Utils.generateViewId());
			timeView.setTextColor(0xffaaaaaa);
			timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			addView(timeView, lp);

			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
			lp.addRule(RelativeLayout.LEFT_OF, timeView.getId());
			lp.addRule(RelativeLayout.ALIGN_TOP, avatarView.getId());
			lp.leftMargin = Utils.getRealPixel2(20);
			nameView = new TextView(context);
			nameView.setSingleLine();
			nameView.setEllipsize(TextUtils.TruncateAt.END);
			nameView.setTextColor(0xff333333);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			addView(nameView, lp);

			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, avatarView.getId());
			lp.leftMargin = Utils.getRealPixel2(20);
			lp.rightMargin = Utils.getRealPixel2(24);
			contentView = new TextView(context);
			contentView.setSingleLine();
			contentView.setEllipsize(TextUtils.TruncateAt.END);
			contentView.setTextColor(0xff999999);
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			addView(contentView, lp);

			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.leftMargin = Utils.getRealPixel2(134);
			View divider = new View(context);
			divider.setBackgroundColor(0xffebebeb);
			addView(divider, lp);
		}

		public void bind(ChatItem item) {
			nameView.setText(TextUtils.isEmpty(item.name) ? item.uid : item.name);
			timeView.setText(formatTime(item.time));
			contentView.setText(smileyParser.replace4List(getMsgSummary(item.lastMsg)));
			if (item.unread > 0) {
				badgeView.setText(item.unread > 99 ? "99+" : String.valueOf(item.unread));
				badgeView.setVisibility(VISIBLE);
			} else {
				badgeView.setVisibility(GONE);
			}
			avatarView.setImageResource(R.drawable.head_icon);
			if (!TextUtils.isEmpty(item.icon)) {
				ImageLoader.with(getContext()).load(item.icon).placeholder(R.drawable.head_icon).error(R.drawable.head_icon)
						.size(Utils.getRealPixel2(90), Utils.getRealPixel2(90))
						.into(avatarView, true);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		updateHistory();
	}

	@Override
	public void onResume() {
		super.onResume();
		reload();
	}

	@Override
	public void onRestore() {
		super.onRestore();
		reload();
	}

	@Override
	public void onClose() {
		super.onClose();
		closed = true;
		Event.removeListener(eventListener);
		MQTTChat.getInstance().removeBackgroundMsgReceiveListener(receiveListener);
		RequestUtils.removeOnResponseListener(historyListener);
	}
}
