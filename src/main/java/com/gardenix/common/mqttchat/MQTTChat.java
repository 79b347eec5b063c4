/*
 * Keeps one MQTT chat session per process for the logged-in user. connectServer registers a
 * connectivity receiver, posts device info over HTTPS for online sessions, prepares the message
 * store directories and opens an MQTTConnection wired to two inner listeners. Incoming live and
 * history payloads are parsed by stringToMsg, stored through MQTTChatMsgDb and acknowledged by
 * queuing read-point topics that a background SetMsgSeqRunnable subscribes to. They are then
 * posted to the main looper for filtered receive listeners, or for background listeners when none
 * matched. Outgoing messages go through sendMsg, which infers the type, uploads any media and
 * calls executeSendMsg for a signed HTTPS POST. close sets mClosed, which stops the read-point
 * loop, the retry loop and reconnect attempts.
 */
package com.gardenix.common.mqttchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.utils.HttpExecutor;
import com.gardenix.utils.LogWriter;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.yun.AliYun;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created lazily as a singleton. The listener lists and state fields are plain unsynchronized
 * members; only connectServer and postDeviceInfo(int) lock the instance.
 */
public class MQTTChat {
	/**
	 * Pairs of a listener and an optional filter. A null filter receives every message; a non-null
	 * filter receives only messages whose sender uid or group id equals it.
	 */
	private ArrayList<ReceiveListenerInfo> mReceiveListenerInfos = new ArrayList<MQTTChat.ReceiveListenerInfo>();
	private NetworkBroadcastReceiver mReceiver;

	/**
	 * External connection observers. mConnectListener forwards each MQTTConnection state callback
	 * to them in the order they were added.
	 */
	private ArrayList<MQTTConnection.ConnectListener> mConnectListeners = new ArrayList<MQTTConnection.ConnectListener>();
	
	/**
	 * Fallback listeners that are called only when no entry in mReceiveListenerInfos took the
	 * message.
	 */
	private ArrayList<OnReceiveListener> OnBgMsgReceiverListeners = new ArrayList<OnReceiveListener>();
	
	/**
	 * Set by connectServer from mSender. Group messages are stored here and one-to-one messages in
	 * mDbDir; both stay null until a connect gets past the device-info step.
	 */
	private String mGroupDbDir;
	private String mDbDir;
	/**
	 * uid of the current user. It is stamped as sender on outgoing JSON and passed to stringToMsg
	 * to recognise self-sent echoes.
	 */
	private String mSender;
	private MQTTConnection mMQTTConnection;
	/**
	 * When true: offline hosts and keep-alive are used, the device-info post is skipped, received
	 * messages are not stored, and close calls notifyServerToLogout.
	 */
	private boolean mIsOfflineServer;
	/**
	 * Set once postDeviceInfo succeeds so later connects skip the HTTP call; a successful
	 * notifyServerToLogout clears it.
	 */
	private boolean mIsInfoPosted;

	/**
	 * Window of one-to-one sequence numbers already uploaded, bounded at 100. setServerMsgSeq
	 * uploads a seq only when the window is empty or holds seq - 1. Example: with 41 in the
	 * window, 42 is uploaded and 44 is not.
	 */
	private Queue<Long> mMsgSeqs = new ArrayBlockingQueue<Long>(100);
	/**
	 * Read by the read-point worker, the connectivity receiver and the device-info retry loop on
	 * other threads; connectServer resets it to false.
	 */
	private volatile boolean mClosed = false; // 记录当前连接是否已经被主动关闭了
	/**
	 * The first connectServer call picks the online or offline pair. Both the plain host and its
	 * WIFI variant are handed to MQTTConnection.
	 */
	private static final String ONLINE_HOST = "ssl://im-on.messaging.example:3883";
	public static final String OFFLINE_HOST = "ssl://im-off.messaging.example:4883";
	private static final String ONLINE_HOST_WIFI = "ssl://im-on-wifi.messaging.example:3883";
	public static final String OFFLINE_HOST_WIFI = "ssl://im-off-wifi.messaging.example:4883";
	
	/**
	 * Each HTTPS endpoint has a WIFI variant, chosen when MQTTConnection.getNetworkType reports
	 * TYPE_WIFI; getJointHost appends token parameters before use.
	 */
	private static final String SET_BASE_INFO_HOST = "https://im-api.messaging.example/client/setUserInfo";
	private static final String SET_BASE_INFO_WIFI_HOST = "https://im-api-wifi.messaging.example/client/setUserInfo";
	private static final String LOGOUT_HOST = "https://im-api.messaging.example/client/logout";
	private static final String LOGOUT_WIFI_HOST = "https://im-api-wifi.messaging.example/client/logout";
	
	private static final String SEND_HOST = "https://im-send.messaging.example/imcore/sender";
	private static final String SEND_HOST_WIFI = "https://im-send-wifi.messaging.example/imcore/sender";
	
	/**
	 * Codes returned by the send endpoint: "0" is success and "33" means the sender is silenced in
	 * the group, which executeSendMsg turns into a silence event.
	 */
	public static final String CODE_SEND_SUCCESS = "0";
	public static final String CODE_SEND_SILENCE = "33";
	
	/**
	 * The current read-point worker. setMsgSeq replaces it with a new thread when it is null or
	 * its loop has ended.
	 */
	private SetMsgSeqRunnable mSetMsgSeqRunnable;
	
	private Context mContext = null;
	
	/**
	 * Device details collected by postDeviceInfo(int) and passed to postDeviceInfo(BaseInfo),
	 * which builds the request body from them.
	 */
	private class BaseInfo {
		public String uid;
		public String appType;
		public String os;
		public String appver;
		public String model;
		public String osver;
	}
	
	/**
	 * Builds a read-point topic "type/uid:seq". SetMsgSeqRunnable keys pending topics on the text
	 * before the last colon, so a newer seq for the same type and uid replaces an older one.
	 * Example: ("client", "u1", "42") gives "client/u1:42" with key "client/u1".
	 */
	public static String getSeqTopic(String type, String uid, String seq) {
		return type + "/" + uid + ":" + seq;
	}
	
	/**
	 * Returns the one-to-one records for uid from the directory that Utils.buildDbDir derives, as
	 * MQTTChatMsgDb reports them.
	 */
	public static List<MQTTChatMsg> getMsgRecord(String uid) {
		String dbDir = Utils.buildDbDir(uid);
		MQTTChatMsgDb db = MQTTChatMsgDb.getInstance();
		return db.getMsgs(dbDir);
	}
	
	/**
	 * Reads the store of selfUid from a fixed path under the sdcard and keeps only the records
	 * whose uid equals the peer uid. Null is returned both when the store gives null and when
	 * nothing matches.
	 */
	public static List<MQTTChatMsg> getMsgRecord(String selfUid, String uid) {
		String dbDir = Utils.getSdcardPath() + "/Dowhat/appdata/user/" + selfUid;
		MQTTChatMsgDb db = MQTTChatMsgDb.getInstance();
		List<MQTTChatMsg> list = db.getMsgs(dbDir);
		if (list!=null) {
			List<MQTTChatMsg> l = new ArrayList<MQTTChatMsg>();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).uid.equals(uid)) {
					l.add(list.get(i));
				}
			}
			list = l.size()>0? l : null;
		}
		return list;
	}
	
	/**
	 * Filters the group records in dbDir by groupId. Like the method above, it returns null
	 * instead of an empty list when nothing matches.
	 */
	public static List<MQTTChatMsg> getGroupMsgRecord(String dbDir, String groupId) {
		MQTTChatMsgDb db = MQTTChatMsgDb.getInstance();
		List<MQTTChatMsg> list = db.getGroupMsgs(dbDir);
		if (list!=null) {
			List<MQTTChatMsg> l = new ArrayList<MQTTChatMsg>();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).groupId.equals(groupId)) {
					l.add(list.get(i));
				}
			}
			list = l.size()>0? l : null;
		}
		return list;
	}
	
	/**
	 * Counts the records with STATUS_UNREADED in uid's one-to-one store. The result is 0 for a
	 * null or empty uid or a null record list.
	 */
	public static int getUnreadMsgCount(String uid) {
		int count = 0;
		if (uid != null && uid.length() != 0) {
			List<MQTTChatMsg> list = getMsgRecord(uid);
			if (list != null) {
				int size = list.size();
				for (int i = 0; i < size; i++) {
					if (list.get(i).status == MQTTChatMsg.STATUS_UNREADED) {
						count++;
					}
				}
			}
		}
		return count;
	}
	
	private static MQTTChat mMQTTChat;
	/**
	 * Locks on the class only while no instance exists, then re-checks inside the lock so a single
	 * instance is created.
	 */
	public static MQTTChat getInstance() {
		if (null == mMQTTChat) {
			synchronized(MQTTChat.class) {
				if (null == mMQTTChat) {
					mMQTTChat = new MQTTChat();
				}
			}
		}
		return mMQTTChat;
	}

	private MQTTChat() {}
	
	/**
	 * Relays every MQTTConnection state callback to mConnectListeners. Each method loops by index,
	 * so listeners are called in the order they were added.
	 */
	private MQTTConnection.ConnectListener mConnectListener = new MQTTConnection.ConnectListener() {
		
		@Override
		public void onConnecting() {
			if (mConnectListeners.size()>0) {
				for (int i = 0; i < mConnectListeners.size(); i++) {
					mConnectListeners.get(i).onConnecting();
				}
			}
		}
		
		@Override
		public void onConnectLost(boolean isAutoConnect) { 
			if (mConnectListeners.size()>0) {
				for (int i = 0; i < mConnectListeners.size(); i++) {
					mConnectListeners.get(i).onConnectLost(isAutoConnect);
				}
			}			
		}
		
		@Override
		public void onConnected(boolean isAutoConnect) {
			if (mConnectListeners.size()>0) {
				for (int i = 0; i < mConnectListeners.size(); i++) {
					mConnectListeners.get(i).onConnected(isAutoConnect);
				}
			}			
		}
		
		@Override
		public void onAutoReconnecting() {
			if (mConnectListeners.size()>0) {
				for (int i = 0; i < mConnectListeners.size(); i++) {
					mConnectListeners.get(i).onAutoReconnecting();
				}
			}	
		}
		
		@Override
		public void onAutoReconnected(boolean autoReconnect) {
			if (mConnectListeners.size()>0) {
				for (int i = 0; i < mConnectListeners.size(); i++) {
					mConnectListeners.get(i).onAutoReconnected(autoReconnect);
				}
			}			
			
		}
	};
	
	public String getDBDir() {
		return mDbDir;
	}
	
	public String getGroupDBDir() {
		return mGroupDbDir;
	}
	
	public String getSender() {
		return mSender;
	}
	
	/**
	 * Returns false until connectServer has created a connection object.
	 */
	public boolean isConnecting() {
		return mMQTTConnection != null? mMQTTConnection.isConnecting() : false;
	}
	
	/**
	 * Does nothing unless connected. Disconnect, receiver teardown and logout run on a new thread
	 * because they do network I/O. mClosed is set at once on the caller's thread, so the
	 * read-point loop and the connectivity receiver stop before that thread finishes.
	 * mMQTTConnection is kept, so a later connectServer reuses it.
	 */
	public void close() {
		if (mMQTTConnection != null && mMQTTConnection.isConnected()) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if (mMQTTConnection != null) {
						mMQTTConnection.disconnect();
						mMQTTConnection.unregisterReceiver();
						if (mReceiver!=null) {
							mReceiver.unregisterReceiver();
						}	
					}
					// Logout is sent only for offline-server sessions; a success there clears
					// mIsInfoPosted.
					if (mIsOfflineServer) {
						notifyServerToLogout();
					}
					// The token refresh runs after teardown in both server modes.
					IMTokenHelper.updateToken();
				}
			}).start();
			
			mClosed = true;	
			
			LogWriter.getInstance().print("Mqttchat close()");
		}				
	}
	
	/**
	 * Drops the MQTT link only; unlike close, it keeps the receivers registered and leaves mClosed
	 * unchanged.
	 */
	public void disconnect() {
		if (isConnected()) {
			mMQTTConnection.disconnect();
		}
	}
	
	public boolean isConnected() {
		return mMQTTConnection != null? mMQTTConnection.isConnected() : false;
	}
	
	/**
	 * Blocks the caller. For online sessions the device-info step can take 20 attempts with 19
	 * two-second sleeps, about 38 s plus request timeouts. mContext is stored before the uid
	 * check, so even a rejected call updates it.
	 */
	public synchronized boolean connectServer(Context context, String uid, boolean isOfflineServer) {
		boolean res = false;
		mContext = context;
		if (null == uid || uid.length() == 0) {
			return res;
		}		
		// The previous uid is kept so that a repeated connect for the same user returns early
		// below.
		String lastSender = mSender;
		mSender = uid;
		mIsOfflineServer = isOfflineServer;
		
		// The receiver is created and registered on the first call only; later calls keep it.
		if (mReceiver == null) {
			mReceiver = new NetworkBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mReceiver.registerReceiver(context, intentFilter);
		}
		
		// Already connected for the same uid: returns true without a token check or a device-info
		// post.
		if (mMQTTConnection != null && mMQTTConnection.isConnected() && uid.equals(lastSender)) {
			return true;
		}
		
		// The token is checked before the device-info post because getJointHost signs that
		// request's URL with it.
		IMTokenHelper.checkIMTokenAvailable(mContext, uid);
		
		// An online session needs a successful device-info post. On failure it returns false
		// before directories or the connection are touched.
		if (!isOfflineServer && !postDeviceInfo(20)) {
			return res;
		}
		// Clearing mClosed lets a session closed earlier run the read-point worker and the
		// connectivity receiver again.
		mClosed = false;
		mDbDir = Utils.buildDbDir(mSender);
		mGroupDbDir = Utils.buildGroupDbDir(mSender);
		// Only the group directory is created here; the one-to-one directory is not.
		File file = new File(mGroupDbDir);
		if (file != null && !file.exists()) {
			file.mkdirs();
		}
		try {
			// The connection object is built only once. Its host pair and keep-alive come from the
			// first call's isOfflineServer, and later calls with a different mode reuse them.
			if (mMQTTConnection == null) {
				String HOST = ONLINE_HOST;
				String WIFI_HOST = ONLINE_HOST_WIFI;
				if (isOfflineServer) {
					HOST = OFFLINE_HOST;
					WIFI_HOST = OFFLINE_HOST_WIFI;
				}
				if (mIsOfflineServer) {
					mMQTTConnection = new MQTTConnection(context, HOST, WIFI_HOST, MQTTConnection.MQTT_KEEP_ALIVE_OFFLINE);
				} else {
					mMQTTConnection = new MQTTConnection(context, HOST, WIFI_HOST);
				}
				// Received data flows to mMQTTReceiveListener and state changes to
				// mConnectListener, which fans them out.
				mMQTTConnection.setAutoReconnect(true);
				mMQTTConnection.setReceiveListener(mMQTTReceiveListener);
				mMQTTConnection.setConnectListener(mConnectListener);
			}
			// Any exception from construction or connect makes the result false.
			res = mMQTTConnection.connectToSever(mSender);
		} catch (Exception e) {
			res = false;
			e.printStackTrace();
		}
		return res;
	}
	
	private class ReceiveListenerInfo {
		public OnReceiveListener listener;
		public String filter;
	}
	
	/**
	 * Adding the same listener twice has no effect, by equals.
	 */
	public void addBackgroundMsgReceiveListener(OnReceiveListener listener) {
		if (!OnBgMsgReceiverListeners.contains(listener)) {
			OnBgMsgReceiverListeners.add(listener);
		}		
	}
	
	public void removeBackgroundMsgReceiveListener(OnReceiveListener listener) {
		if (OnBgMsgReceiverListeners.contains(listener)) {
			OnBgMsgReceiverListeners.remove(listener);
		}		
	}
	
	/**
	 * Removes earlier entries of this listener instance whose filter is equal (both null or equal
	 * strings), then appends a new one, so re-adding moves the pair to the end. The same listener
	 * with a different filter stays as a separate entry. i is decremented after a removal so the
	 * element shifted into its place is not skipped.
	 */
	public void addReceiveListener(OnReceiveListener listener, String filter) {
		if (null == listener) return;
		for (int i = 0; i < mReceiveListenerInfos.size(); i++) {
			ReceiveListenerInfo info = mReceiveListenerInfos.get(i);
			if (info.listener == listener) {
				if (info.filter == filter || (null != info.filter && null != filter && info.filter.equals(filter))) {
					mReceiveListenerInfos.remove(i);
					--i;
				}
			}
		}
		ReceiveListenerInfo info = new ReceiveListenerInfo();
		info.listener = listener;
		info.filter = filter;
		mReceiveListenerInfos.add(info);
	}
	
	/**
	 * Removes every entry of this listener whatever its filter. count and i are both decremented
	 * to follow the shrinking list.
	 */
	public void removeReceiveListener(OnReceiveListener listener) {
		if (null == listener) return;
		int count = mReceiveListenerInfos.size();
		if (count <= 0) return;
		for (int i = 0; i < count; i++) {
			ReceiveListenerInfo info = mReceiveListenerInfos.get(i);
			if (null != info) {
				if (info.listener == listener) {
					mReceiveListenerInfos.remove(i);
					--count;
					--i;
				}
			}
		}
	}
	
	/**
	 * Removing before adding keeps a single copy and moves it to the end.
	 */
	public void addConnectListener(MQTTConnection.ConnectListener listener) {
		if (listener != null) {
			mConnectListeners.remove(listener);
			mConnectListeners.add(listener);
		}
	}
	
	public void removeConnectListener(MQTTConnection.ConnectListener listener) {
		if (listener != null) {
			mConnectListeners.remove(listener);
		}
	}
	
	/**
	 * Parsing and store writes run on the thread that MQTTConnection calls on; listener dispatch
	 * is posted to the main looper.
	 */
	private MQTTConnection.ReceiveListener mMQTTReceiveListener = new MQTTConnection.ReceiveListener() {

		@Override
		public void onReceiveHistoryMsg(byte[][] msgData, long serverMsgSeq) {
			if (msgData == null) {
				setServerMsgSeq("client", mSender, serverMsgSeq);
			} else {
				PLog.out("onReceiveHistoryMsg ...");
				long maxSeq = 0;
				final ArrayList<MQTTChatMsg> list = new ArrayList<MQTTChatMsg>();
				
				Map<String, Integer> groupMsgSeqmap = new HashMap<String, Integer>();
				List<MQTTChatMsg> groupList = new ArrayList<MQTTChatMsg>();
				int count = msgData.length;
				for (int i = 0; i < count; i++) {
					// Entries that stringToMsg rejects come back null and are skipped entirely.
					MQTTChatMsg msg = stringToMsg(new String(msgData[i]));
					if (msg != null) {
						// Group messages feed the per-group maximum and the others feed maxSeq.
						// Example: group g1 with seqs 5, 9, 7 maps to 9; one-to-one seqs 3 and 8
						// give maxSeq 8.
						if ("group".equals(msg.msgDst)) {
							if (!TextUtils.isEmpty(msg.groupId)) {
								if (groupMsgSeqmap.containsKey(msg.groupId)) {
									if (msg.msgSeq > groupMsgSeqmap.get(msg.groupId)) {
										groupMsgSeqmap.put(msg.groupId, msg.msgSeq);
									}
								} else {
									groupMsgSeqmap.put(msg.groupId, msg.msgSeq);
								}
							}
						} else if (msg.msgSeq > maxSeq) {
							maxSeq = msg.msgSeq;
						}
						// Duplicates are detected by id within each kind's own list, and the first
						// copy of an id is kept.
						boolean isAlreadyExist = false;
						for (MQTTChatMsg temp : "group".equals(msg.msgDst) ? groupList : list) {
							if (temp.id.equals(msg.id)) {
								isAlreadyExist = true;
								break;
							}
						}
						if (!isAlreadyExist) {
							if ("group".equals(msg.msgDst)) {
								groupList.add(msg);
							} else {
								list.add(msg);
							}
						}
					}
				}
				
				// Queues one topic per group plus at most one client topic, all in a single
				// setMsgSeq batch.
				List<String> topics = new ArrayList<String>();
				if (!groupMsgSeqmap.isEmpty()) {
					Iterator<Map.Entry<String, Integer>> iterator = groupMsgSeqmap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Integer> entry = iterator.next();
						String topic = getSeqTopic("group", entry.getKey(), "" + entry.getValue());
						topics.add(topic);
					}
				}
				
				// maxSeq stays 0 when no one-to-one message had a positive seq, and then no client
				// topic is queued. Clearing the window means the next live one-to-one seq is
				// uploaded without the contiguity check.
				if (maxSeq != 0) {
					mMsgSeqs.clear();
					String topic = getSeqTopic("client", mSender, "" + maxSeq);
					topics.add(topic);
				}
				setMsgSeq(topics.toArray(new String[topics.size()]));
				PLog.out("historyMsgCount:" + msgData.length + ",maxSeq:" + maxSeq);
				
				// Offline sessions do not persist history.
				if (list.size() != 0) {
					MQTTChatMsg[] temp = list.toArray(new MQTTChatMsg[list.size()]);
					if (!mIsOfflineServer) {
						MQTTChatMsgDb db = MQTTChatMsgDb.getInstance();
						db.add(temp, mDbDir, true);
					}				
				}
				// Stores group history except the messages whose uid equals the login uid.
				if (groupList.size() != 0) {
					if (!mIsOfflineServer) {
						final MQTTChatMsg[] groupMsgList = groupList.toArray(new MQTTChatMsg[groupList.size()]);
						List<MQTTChatMsg> selfSend = new ArrayList<MQTTChatMsg>();
						for (int i = 0; i < groupMsgList.length; i++) {
							if (!Configure.getLoginUid().equals(groupMsgList[i].uid)) {
								selfSend.add(groupMsgList[i]);
							}
						}
						MQTTChatMsgDb db = MQTTChatMsgDb.getInstance();
						MQTTChatMsg[] temp = selfSend.toArray(new MQTTChatMsg[selfSend.size()]);
						db.add(temp, mGroupDbDir, true);
					}
				}
				
				// One-to-one messages come first, then group messages, in the array used for
				// dispatch.
				List<MQTTChatMsg> historyList = new ArrayList<MQTTChatMsg>();
				if (!list.isEmpty()) {
					historyList.addAll(list);
				}
				if (!groupList.isEmpty()) {	
					historyList.addAll(groupList);
				}
				
				PLog.out("historyMsgList size = " + historyList.size());
				
				final MQTTChatMsg[] historyMsgList = historyList.toArray(new MQTTChatMsg[historyList.size()]);
				
				// On the main thread, listeners with a null filter get the whole array, and that
				// stops the background fallback. Filtered listeners get only matching messages (by
				// sender uid, or by group id for group messages). Matches are removed from list,
				// so background listeners receive only the leftovers; filtered listeners do not
				// stop the fallback.
				Handler hand = new Handler(Looper.getMainLooper());
				hand.post(new Runnable() {
					
					@Override
					public void run() {
						boolean isBackgroundListener = true;
						if (mReceiveListenerInfos.size()>0) {
							for (int i = 0; i < mReceiveListenerInfos.size(); i++) {
								ReceiveListenerInfo info = mReceiveListenerInfos.get(i);
								if (info.filter == null) {
									info.listener.onReceivedHistoryMsg(historyMsgList);
									isBackgroundListener = false;
								} else {
									List<MQTTChatMsg> l = new ArrayList<MQTTChatMsg>();
									for (int j = 0; j < historyMsgList.length; j++) {
										if (info.filter.equals(historyMsgList[j].uid) || ("group".equals(historyMsgList[j].msgDst) && info.filter.equals(historyMsgList[j].groupId) )) {
											l.add(historyMsgList[j]);
											list.remove(historyMsgList[j]);
										}
									}
									if (l.size()>0) {
										info.listener.onReceivedHistoryMsg(l.toArray(new MQTTChatMsg[l.size()]));
									}
								}
							}
						}
						// Background listeners get the remaining one-to-one messages, only when no
						// null-filter listener ran; group-only history never reaches them. When
						// list still holds every history entry (no group messages and nothing
						// taken by a filter), the original array is passed.
						if (isBackgroundListener && list.size()>0) {
							if (OnBgMsgReceiverListeners.size()>0) {
								MQTTChatMsg[] bgListTemp;
								if (list.size() != historyMsgList.length) {
									bgListTemp = list.toArray(new MQTTChatMsg[list.size()]);
								} else {
									bgListTemp = historyMsgList;
								}
								Iterator iterator = OnBgMsgReceiverListeners.iterator();
								while(iterator.hasNext()) {
									OnReceiveListener listener = (OnReceiveListener)iterator.next();
									listener.onReceivedHistoryMsg(bgListTemp);
								}
							}
						}
					}
				});			
			}
		}

		@Override
		public void onReceiveMsg(final byte[] msgData) {
			String content = new String(msgData);
			PLog.out("onReceiveMsg = " + content);
			try {
				final MQTTChatMsg msg = stringToMsg(content);
				if (msg != null) {
					// Group read points are queued directly, without the contiguity window;
					// one-to-one seqs go through setServerMsgSeq. In each branch the ternary
					// resolves to groupId and mSender respectively.
					if ("group".equals(msg.msgDst)) {
						setMsgSeq(msg.msgDst,
								"group".equals(msg.msgDst) ? msg.groupId : mSender, "" + msg.msgSeq);
					} else {
						setServerMsgSeq(msg.msgDst,
								"group".equals(msg.msgDst) ? msg.groupId : mSender, msg.msgSeq);
					}
					// 服务器通知异常下线
					if (msg.msgType.equals("force_offline")) {
						// After close, nothing is stored or dispatched for this message.
						close();						
						return;
					}
					if ("group_state".equals(msg.msgType)) {
						// Only a silence state updates GroupManager and fires the event; other
						// group states are just logged.
						if (GroupListData.GroupData.isSlienceStatus(msg.groupState)) {
							GroupManager.getInstance().updateSilenceState(Configure.getLoginUid(), msg);
							// 被禁言发通知
							Event.sendEvent(EventId.SILENCE_NOTIF, msg);
						}
						LogWriter.getInstance().print(" - id : " + msg.groupId + " state: " + msg.groupState);					
					} 
					// Self-sent echoes and group_state messages are not stored, and nothing is
					// stored in offline sessions.
					boolean isSelfMsg = Configure.getLoginUid().equals(msg.uid);
					if (!mIsOfflineServer && !isSelfMsg && !"group_state".equals(msg.msgType)) {
						MQTTChatMsgDb db = MQTTChatMsgDb.getInstance();
						db.add(msg, "group".equals(msg.msgDst)? mGroupDbDir : mDbDir);
					}
					
					// Dispatch is skipped only for self-sent group messages; self-sent one-to-one
					// echoes still reach listeners.
					if (!isSelfMsg
							|| !"group".equals(msg.msgDst)) {
						// The stored original, looked up by typeId in the matching directory, is
						// turned into a tips entry with typeState "withdraw". The withdraw message
						// itself is still dispatched.
						if ("withdraw".equals(msg.msgType)) {
							PLog.out("MSGTYPE_WITHDRAW .......");
							if ("group".equals(msg.msgDst)) {
								MQTTChatMsg originalMsg = MQTTChatMsgDb.getInstance().getGroupMsgByMsgID(msg.typeId, mGroupDbDir);
								if (originalMsg != null) {
									originalMsg.msgType = "tips";
									originalMsg.typeState = "withdraw";
									MQTTChatMsgDb.getInstance().update(new MQTTChatMsg[] { originalMsg }, mGroupDbDir);
								}
							} else {
								MQTTChatMsg originalMsg = MQTTChatMsgDb.getInstance().getMsgByMsgID(msg.typeId, mDbDir);
								if (originalMsg != null) {
									originalMsg.msgType = "tips";
									originalMsg.typeState = "withdraw";
									MQTTChatMsgDb.getInstance().update(new MQTTChatMsg[] { originalMsg }, mDbDir);
								}
							}
						}
						// Dispatch needs a uid, a group id or the group_state type. Each listener
						// whose filter is null or equals the uid or the group id gets the message,
						// and any such match stops the background fallback.
						Handler hand = new Handler(Looper.getMainLooper());
						hand.post(new Runnable() {

							@Override
							public void run() {
								boolean isBackgroundListener = true;
								if (mReceiveListenerInfos.size() > 0
										&& (msg.uid != null || msg.groupId != null || "group_state"
												.equals(msg.msgType))) {
									for (int i = 0; i < mReceiveListenerInfos
											.size(); i++) {
										ReceiveListenerInfo info = mReceiveListenerInfos
												.get(i);
										if ((info.filter == null
												|| info.filter
														.equals(msg.uid) || info.filter
												.equals(msg.groupId))) {
											info.listener.onReceivedMsg(msg);
											isBackgroundListener = false;
										}
									}
								}
								if (isBackgroundListener
										&& OnBgMsgReceiverListeners.size() > 0) {
									Iterator iterator = OnBgMsgReceiverListeners
											.iterator();
									while (iterator.hasNext()) {
										OnReceiveListener listener = (OnReceiveListener) iterator
												.next();
										listener.onReceivedMsg(msg);
									}
								}
							}
						});
					}
				}				
			} catch (Exception e) {
				PLog.out("**** onReceivedMsg Exception info *****" + e.getMessage());
				e.printStackTrace();
			}
		}
		
	};
	
	/**
	 * Used by the read-point worker. It returns false when there is no connection or MqttException
	 * is thrown.
	 */
	private boolean sendCodeToSer(String[] data) {
		boolean res = false;
		if (mMQTTConnection != null) {
			try {
				PLog.out("im2.0 sendCodeToSer:" + (data != null ? Arrays.toString(data) : "null"));
				res = mMQTTConnection.subscribeToTopic(data);
			} catch (MqttException e) {
				PLog.out("sendCodeToSer : " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			PLog.out("sendCodeToSer : " + "mMQTTConnection is null");
		}
		return res;
	}
	
	/**
	 * Seqs of 0 or less are ignored. Example: with window {40, 41}, seq 42 is uploaded and added,
	 * while 45 is dropped because 44 is absent. When the window already holds 100 entries, offer
	 * fails, the oldest is polled and the new seq goes in.
	 */
	private void setServerMsgSeq(String type, String uid, long seq) {
		if (seq > 0) {
			boolean needUpload = false;
			if (mMsgSeqs.size() == 0) {
				needUpload = true;
			} else {
				Iterator<Long> iterator = mMsgSeqs.iterator();
				while (iterator.hasNext()) {
					if (seq - 1 == iterator.next()) {
						needUpload = true;
						break;
					}
				}
			}	
			if (needUpload) {
				setMsgSeq(type, uid, "" + seq);
				if (!mMsgSeqs.contains(seq)) {
					if (!mMsgSeqs.offer(seq)) {
						mMsgSeqs.poll();
						mMsgSeqs.offer(seq);
					}	
				}
			}			
		}
	}
	
	/**
	 * An empty uid drops the request.
	 */
	private void setMsgSeq(String type, String uid, String seq) {
		if (!TextUtils.isEmpty(uid)) {
			String topic = getSeqTopic(type, uid, seq);
			setMsgSeq(new String[] { topic });
		}
	}
	
	/**
	 * Starts a new worker when none exists or the previous one has ended, then hands it the topics
	 * to merge into its pending map.
	 */
	private void setMsgSeq(String[] topicsInfo) {
		if (topicsInfo !=null) {
			if (mSetMsgSeqRunnable==null || mSetMsgSeqRunnable.isStop()) {
				mSetMsgSeqRunnable = new SetMsgSeqRunnable();
				new Thread(mSetMsgSeqRunnable).start();
			}
			mSetMsgSeqRunnable.addTopic(topicsInfo);
		}
	}
	
	/**
	 * Runs until mClosed. While nothing is pending it sleeps 3 s; otherwise it takes one pending
	 * entry per pass, prefixes "$READPOINT/" and subscribes to it. When the loop ends it sets
	 * isStop, so setMsgSeq starts a new worker.
	 */
	private class SetMsgSeqRunnable implements Runnable {
		private volatile boolean isStop = false;
		/**
		 * Keyed by "type/uid"; each value is the full topic carrying the latest seq for that key.
		 */
		private ConcurrentHashMap<String, String> topicMap = new ConcurrentHashMap<String, String>();

		@Override
		public void run() {
			while (!mClosed) {
				if (topicMap.isEmpty()) {
					try {
						Thread.sleep(3000l);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				List<String> values = new ArrayList<String>();
				Iterator<Map.Entry<String, String>> iterator = topicMap.entrySet().iterator();
				// Only the first entry of the map is sent per pass; the rest wait for later
				// passes.
				if (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					values.add(entry.getValue());
				}
				String[] topics = new String[values.size()];
				for (int i = 0; i < values.size(); i++) {
					String value = values.get(i);
					topics[i] = "$READPOINT/" + value;

					String keyVal = getKey(value);
					// The entry is removed only if it still holds the sent value. Example:
					// "client/u1:42" is sent; if addTopic replaced it with "client/u1:43" in the
					// meantime, the values differ and 43 stays pending.
					if (topicMap.containsKey(keyVal)) {
						String topicVal = topicMap.get(keyVal);
						if (topicVal.equals(value)) {
							topicMap.remove(keyVal);
						}
					}
				}
				sendCodeToSer(topics);
			}
			isStop = true;
		}
		
		/**
		 * Takes the text before the last colon. Example: "group/g1:9" gives "group/g1"; a value
		 * with no colon, or an empty one, is its own key.
		 */
		private String getKey(String value) {
			String topicKey = value;
			if (!TextUtils.isEmpty(value) && value.contains(":")) {
				int index = value.lastIndexOf(":");
				topicKey = value.substring(0, index);
			}
			return topicKey;
		}
		
		/**
		 * A later topic with the same key overwrites an earlier one, so only the newest seq per
		 * type and uid waits.
		 */
		public void addTopic(String[] topicsInfo) {
			PLog.out("SetMsgSeqRunnable addTopic " + (topicsInfo != null ? Arrays.toString(topicsInfo) : "null"));
			for (final String topicInfo : topicsInfo) {
				topicMap.put(getKey(topicInfo), topicInfo);
			}
		}

		public boolean isStop() {
			return isStop;
		}
	}
	
	/**
	 * Starts connectServer on a new thread when a network is available, no connection is up, none
	 * was ever created, and the session is not closed. connectServer is the only shown place that
	 * creates mMQTTConnection and nothing here clears it, so this fires only while the object is
	 * still missing, for example after a failed device-info post.
	 */
	private class NetworkBroadcastReceiver extends BroadcastReceiver {
		private Context mContext;
		@Override
        public void onReceive(final Context context, Intent intent) {
			if (mClosed || intent == null) return;
			final String action = intent.getAction();
			if (action == null || !action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) return;
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			// -1 marks that no network is available.
			int networkType = (networkInfo != null && networkInfo.isAvailable()) ? networkInfo.getType() : -1;  
			if (networkType != -1 && !isConnected() && mMQTTConnection==null && !mClosed) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Uses the context saved by registerReceiver together with the last uid
						// and server mode.
						connectServer(mContext, mSender, mIsOfflineServer);
					}
				}).start();
			}			
		}
		
		public void registerReceiver(Context context, IntentFilter intentFilter) {
			mContext = context;
			// The context is kept both for unregistering and for the reconnect call.
			mContext.registerReceiver(this, intentFilter);
		}
		
		/**
		 * Errors from unregistering, such as the receiver already being gone, are swallowed.
		 * Clearing mContext makes a second call a no-op.
		 */
		public void unregisterReceiver() {
			if (mContext != null) {
				try {
					mContext.unregisterReceiver(this);
				} catch (Exception e) {}
				mContext = null;
			}
		}
	}
	
	/**
	 * POSTs a JSON body with 5 s connect and read timeouts and returns the response body as text.
	 * Any exception yields "", which the callers' JSONObject parse rejects with JSONException, so
	 * they report failure.
	 */
	private String httpToServer(String url, String post) {
		InputStream inputStream = null;
		String response = "";
		URL requestUrl = null;
		HttpURLConnection connection = null;
		DataOutputStream out = null;
		try {
			requestUrl = new URL(url);
			connection = (HttpURLConnection) requestUrl.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json"); //增加http头
			connection.setReadTimeout(5 * 1000);
			connection.setConnectTimeout(5 * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			out = new DataOutputStream(connection.getOutputStream());
			out.write(post.getBytes());
			out.flush();
			
			inputStream = connection.getInputStream();
			response = new String(readInputStream(inputStream));
			
			connection.disconnect();
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			response = "";
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}
	
	/**
	 * Reads in 1 KB chunks until end of stream and returns all the bytes.
	 */
	private byte[] readInputStream(InputStream inputStream) throws IOException {  
        byte[] buffer = new byte[1024];  
        int len = 0;  
        ByteArrayOutputStream bos = new ByteArrayOutputStream();  
        while ((len = inputStream.read(buffer)) != -1) {  
            bos.write(buffer, 0, len);  
        }  
        bos.close();  
        return bos.toByteArray();  
    }
	
	/**
	 * Appends identify, expire, access_key and access_token from the token JSON as query
	 * parameters. Without a token the raw URL is returned; a token missing any of these keys
	 * throws JSONException to the caller.
	 */
	private String getJointHost(String rawHost) throws JSONException {
		String jointHost = null;
		String token = IMTokenHelper.getToken(mContext, mSender);
		if (token != null) {
			JSONObject params = new JSONObject(token);
			String identify = params.getString("identify");
			String expire = params.get("expire")+"";
			String access_key = params.getString("access_key");
			String access_token = params.getString("access_token");
			jointHost = rawHost + "?identify=" + identify + "&expire=" + expire + "&access_key=" + access_key + "&access_token=" + access_token;
		} else {
			jointHost = rawHost;
		}
		return jointHost;
	}
	
	/**
	 * Returns the cached success at once when the info was already posted. Otherwise it tries up
	 * to trySet times, stops early when mClosed is set or the sleep is interrupted, waits 2 s
	 * after each failed try that is not the last, and caches the result. Example: trySet 20 with
	 * every try failing gives 20 requests and 19 sleeps.
	 */
	private synchronized boolean postDeviceInfo(int trySet) {
		boolean res = mIsInfoPosted;
		if (!mIsInfoPosted) {
			BaseInfo bi = new BaseInfo();
			bi.appType = "client";

			bi.appver = Utils.getAppVersionNoSuffix(mContext);
			bi.model = Build.MODEL;
			bi.os = "android";
			bi.osver = Build.VERSION.RELEASE;
			bi.uid = mSender;
			int i = 0;
			while(!res) {
				res = postDeviceInfo(bi);
				i++;
				if (i>=trySet || mClosed) {
					break;
				}
				// After a success, continue ends the loop because the while condition is now
				// false.
				if (res) {
					continue;
				}
				try {
					Thread.sleep(2000l);
				} catch (InterruptedException e) {
					break;
				}
			}
			mIsInfoPosted = res;
		}
		return res;
	}
	
	/**
	 * Builds a signed body {time, sign, params}, where params holds user_id, app_type and a nested
	 * device object with the OS type. The sign comes from ProtocolFormatUtils over params and the
	 * timestamp. Only a response code "0" counts as success.
	 */
	private boolean postDeviceInfo(BaseInfo bi) {
		try {
			String url = SET_BASE_INFO_HOST;
			if (ConnectivityManager.TYPE_WIFI == MQTTConnection.getNetworkType(mContext)) {
				url = SET_BASE_INFO_WIFI_HOST;
			}
			url = getJointHost(url);
			JSONObject params = new JSONObject();
			if (!TextUtils.isEmpty(bi.uid)) {
				params.put("user_id", bi.uid);
			}
			if (!TextUtils.isEmpty(bi.appType)) {
				params.put("app_type", bi.appType);
			}
			JSONObject device = new JSONObject();
			if (!TextUtils.isEmpty(bi.os)) {
				device.put("type", bi.os);
			}
			params.put("device", device);
			// Seconds since the epoch; the same value goes into the sign and the time field.
			long time = System.currentTimeMillis()/1000;
			JSONObject data = new JSONObject();
			data.put("time", time);
			data.put("sign", ProtocolFormatUtils.getSetBaseInfoSHA1Str(params, time));
			data.put("params", params);
			String responseResult = httpToServer(url, data.toString());
			JSONObject receive = new JSONObject(responseResult);
			if (receive.has("code") && receive.getString("code").equals("0")) {
				PLog.out("setBaseInfo Success");
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PLog.out("setBaseInfo Fail");
		return false;
		
	}
	
	/**
	 * Uses the same signed envelope as the device-info post, with app_type fixed to "client". Code
	 * "0" clears mIsInfoPosted, so the next online connect posts device info again.
	 */
	public boolean notifyServerToLogout() {
		boolean res = false;
		try {	
			String url = LOGOUT_HOST;
			if (ConnectivityManager.TYPE_WIFI == MQTTConnection.getNetworkType(mContext)) {
				url = LOGOUT_WIFI_HOST;
			} 
			url = getJointHost(url);
			JSONObject params = new JSONObject();
			params.put("user_id", mSender);
			params.put("app_type", "client");
			long time = System.currentTimeMillis()/1000;
			JSONObject data = new JSONObject();
			data.put("time", time);
			data.put("sign", ProtocolFormatUtils.getLogoutSHA1Str(params, time));
			data.put("params", params);
			String responseResult = httpToServer(url, data.toString());
			JSONObject receive = new JSONObject(responseResult);
			if (receive.has("code") && receive.getString("code").equals("0")) {
				PLog.out("logout Success");
				mIsInfoPosted = false;
				res = true;
			} else {
				PLog.out("logout Fail   "+ receive);
			}
		} catch (JSONException e) {
			PLog.out("logout Fail");
		}
		return res;
	}
	
	/**
	 * A random integer from 0 to 99999 followed by the current milliseconds, with no separator.
	 * Example: 4213 and 123456 give "4213123456".
	 */
	public String buildMsgId() {
		return "" + ((int) (Math.random() * 100000)) + (new Date().getTime());
	}
	
	/**
	 * The whitelist stringToMsg applies; "custom" passes here and then also needs a supported
	 * inner type.
	 */
	public static boolean isSupportedMsgType(String msgType) {
		if (msgType == null) {
			return false;
		}
		return (msgType.equals("image") || msgType.equals("text") || msgType.equals("sound") 
				|| msgType.equals("card") || msgType.equals("video") || msgType.equals("notify") 
				|| msgType.equals("location") || msgType.equals("tips") || msgType.equals("android_notify")
				|| msgType.equals("custom") || msgType.equals("resource") || msgType.equals("system_notify")
				|| msgType.equals("sysmsg")
				|| msgType.equals("share")
				|| msgType.equals("system_tips")
				|| msgType.equals("system_msg")
				|| msgType.equals("group_state")
				|| msgType.equals("reply")
				|| msgType.equals("customize")
				|| msgType.equals("withdraw")
				|| msgType.equals("consult"));
	}
	
	/**
	 * Card messages are accepted only with style 1, 2 or 3.
	 */
	public static boolean isSupportedCardStyle(int cardStyle) {
		return (cardStyle == 1 || cardStyle == 2 || cardStyle == 3);
	}
	
	/**
	 * Inner types accepted for custom messages; stringToMsg replaces msgType with this value.
	 */
	public static boolean isSupportedCustomType(String customType) {
		if (customType == null) {
			return false;
		}
		return (customType.equals("resource") || customType.equals("system_msg") 
				|| customType.equals("reply") || customType.equals("system_tips")
				|| customType.equals("share") || customType.equals("customize") 
				|| customType.equals("consult"));
	}
	
	/**
	 * Builds {time, sign, params}, where params holds from, items, peer (the group id for group
	 * messages, else the uid), sender, to and type. Items are filled for text, image, sound,
	 * video, share and reply; other types send empty items. Share and reply go out as type
	 * "custom", with the real type inside items.type, matching how stringToMsg unwraps custom. A
	 * JSONException gives "".
	 */
	private String msgToJsonStr(MQTTChatMsg msg, String sign) {
		JSONObject jsonItems = new JSONObject();
		JSONObject jsonParams = new JSONObject();
		JSONObject jsonObj = new JSONObject();
		String jsonStr = "";
		try {
			if (msg.msgType.equals("text")) {
					jsonItems.put("txt_content", msg.content);
				}
				
			if (msg.msgType.equals("image")) {
				jsonItems.put("img_thumb", msg.thumbUrl);
				jsonItems.put("img_url", msg.imageUrl);
				if (!TextUtils.isEmpty(msg.orgImageUrl)) {
					jsonItems.put("img_original_url", msg.orgImageUrl);
				}
			}
				
			if (msg.msgType.equals("sound")) {
				jsonItems.put("sound_url", msg.soundUrl);
			}
				
			if (msg.msgType.equals("video")) {
				jsonItems.put("video_url", msg.videoUrl);				
			}
			if (msg.msgType.equals("share")) {
				jsonItems.put("share_content", msg.content);
				jsonItems.put("share_thumb", msg.thumbUrl);
				jsonItems.put("share_title", msg.cardTitle);
				jsonItems.put("share_url", msg.url);
				jsonItems.put("type", "share");
			}
			if (msg.msgType.equals("reply")) {
				jsonItems.put("ask_user", msg.cardText1);
				jsonItems.put("ask_user_id", msg.cardTitle);
				jsonItems.put("reply_title", msg.cardText3);
				jsonItems.put("reply_content", msg.content);
				jsonItems.put("ask_time", msg.cardText2);
				jsonItems.put("sound_url", msg.soundUrl);
				jsonItems.put("type", "reply");
			}
			jsonParams.put("from", msg.msgSrc);
			jsonParams.put("items", jsonItems);
			jsonParams.put("peer", "group".equals(msg.msgDst) ? msg.groupId : msg.uid);
			jsonParams.put("sender", mSender);
			jsonParams.put("to", msg.msgDst);
			jsonParams.put("type", msg.msgType);
			if (msg.msgType.equals("share")
					|| msg.msgType.equals("reply")) {
				jsonParams.put("type", "custom");
			}
			jsonObj.put("time", msg.time);
			jsonObj.put("sign", sign);
			jsonObj.put("params", jsonParams);
			jsonStr = jsonObj.toString();
			return jsonStr;
		} catch (JSONException e) {
			// json error
		}
		return jsonStr;
	}
	
	/**
	 * Sends the serialized message as one "data" parameter through HttpExecutor.openUrl2 to the
	 * send endpoint with token parameters. On code "0" it copies the server time, peer_seq and
	 * msg_id back and marks STATUS_SENDOK; code "33" marks the group as silenced and fires
	 * SILENCE_NOTIF. Any other code, a null result or an exception returns false.
	 */
	public boolean executeSendMsg(MQTTChatMsg msg) {
		msg.msgSrc = "client";
		msg.msgDst = TextUtils.isEmpty(msg.msgDst) ? "client" : msg.msgDst;
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		String data = msgToJsonStr(msg, ProtocolFormatUtils.getSenderSHA1Str(msg, mSender));
		params.add(new Pair<String, String>("data", data));
		HttpExecutor executor = new HttpExecutor();
		try {
			String host = SEND_HOST;
			if (ConnectivityManager.TYPE_WIFI == MQTTConnection.getNetworkType(mContext)) {
				host = SEND_HOST_WIFI;
			} 
			String url = getJointHost(host);
			// 不把带有access_token的地址写进日志
			PLog.out("发送请求：" + host + data);
			String result = executor.openUrl2(url, "POST", params, null, null, null);
			PLog.out("发送返回：" + result);
			if (result != null) {
				JSONObject resultJson = new JSONObject(result);
				if (resultJson.has("code")) {
					String code = resultJson.getString("code");
					if (CODE_SEND_SUCCESS.equalsIgnoreCase(code)) {
						if (resultJson.has("time")) {
							// 这里是服务器时间
							msg.time = Long.parseLong(resultJson.getString("time"));
						}
						if (resultJson.has("peer_seq")) {
							msg.msgSeq = Integer.parseInt(resultJson.getString("peer_seq"));
						}
						if (resultJson.has("msg_id")) {
							msg.serMsgId = resultJson.getString("msg_id");
						}
						msg.status = MQTTChatMsg.STATUS_SENDOK;
						MQTTChatMsgDb db = MQTTChatMsgDb.getInstance();
						// Uses update rather than add on the directory that matches msgDst.
						db.update(new MQTTChatMsg[] {msg}, "group".equals(msg.msgDst) ? mGroupDbDir : mDbDir);
						return true;
					} else if (CODE_SEND_SILENCE.equalsIgnoreCase(code)) {
						msg.groupState = GroupListData.GroupData.SILENCE_STATUS_ON;
						// 被禁言发通知
						Event.sendEvent(EventId.SILENCE_NOTIF, msg);
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Fills in an id when it is empty, infers the type, uploads any media synchronously through
	 * AliYun.uploadFile, sets the resulting URLs, then calls executeSendMsg. Type priority:
	 * location when both lon and lat are set, then image, then sound unless the type is already
	 * reply, then video, then any existing type, else text. Example: lon, lat and an image path
	 * give location, and nothing is uploaded.
	 */
	public boolean sendMsg(MQTTChatMsg msg, AliYun.OnUploadListener listener) {
		String fileSuffix = null;
		String filePath = null;
		String videoPath = null;
		String soundPath = null;
		String lat = null;
		String lon = null;

		if (msg.id == null || msg.id.length() == 0) {
			msg.id = buildMsgId();
		}

		msg.msgSrc = "client";
		msg.msgDst = TextUtils.isEmpty(msg.msgDst) ? "client" : msg.msgDst;
		soundPath = msg.sound;
		filePath = msg.image;
		videoPath = msg.video;
		lon = msg.lon;
		lat = msg.lat;
		// orgImage takes precedence over smallImage, and smallImage over image, as the file to
		// upload.
		if (msg.orgImage != null) {
			filePath = msg.orgImage;			
		} else if (msg.smallImage != null) {
			filePath = msg.smallImage;
		}
		
		// A bounds-only decode reads just the header to get the MIME type. JPEG, PNG and GIF map
		// to their suffix; any other type, or an unreadable file, defaults to ".jpg".
		if (filePath != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opts);
	        if(opts.outMimeType!=null){        	
	        	if(opts.outMimeType.equals("image/jpeg")){
	        		fileSuffix = ".jpg";
	        	}else if(opts.outMimeType.equals("image/png")){
	        		fileSuffix = ".png";
	        	}else if(opts.outMimeType.equals("image/gif")){
	        		fileSuffix = ".gif";
	        	}else{
	        		fileSuffix = ".jpg";
	        	}
	        	
	        }else{
	        	
	        	fileSuffix = ".jpg";
	        }
	        
			
		} 
		
		// Any sound path sets ".ogg" and overrides an image suffix chosen above.
		if(soundPath!=null){
			fileSuffix = ".ogg";
		}
		
		if (!TextUtils.isEmpty(lon) && !TextUtils.isEmpty(lat)) {
			msg.msgType = "location";
		} else if (!TextUtils.isEmpty(filePath)) {
			msg.msgType = "image";
		} else if (!TextUtils.isEmpty(soundPath) && !"reply".equals(msg.msgType)) {
			msg.msgType = "sound";
		} else if (!TextUtils.isEmpty(videoPath)) {
			msg.msgType = "video";
		}
		

		if (TextUtils.isEmpty(msg.msgType)) {
			msg.msgType = "text";
		}
		
		// 媒体文件先上传，完成后再发送
		String aliurl = null;
		// Non-image types upload the sound file (for sound and reply), the video file, or nothing.
		if (!msg.msgType.equals("image")) {
			if (msg.msgType.equals("sound") || msg.msgType.equals("reply")) {
				filePath = soundPath;
			} else if (msg.msgType.equals("video")) {
				filePath = videoPath;
			} else {
				filePath = null;
			}
		}
		
		if (!TextUtils.isEmpty(filePath)) {
			// aliurl stays null when there is no file to upload.
			aliurl = AliYun.getInstance().uploadFile(filePath, fileSuffix, listener);
		}
		
		// Image URLs are derived from the upload URL by suffix. Example: upload "u" gives thumb
		// "u_s260" and image "u"; with orgImage, orgImageUrl is "u" and imageUrl is "u_l1280".
		if (msg.msgType.equals("image")) {
			msg.thumbUrl = aliurl + "_s260";
			msg.imageUrl = aliurl;
			if (msg.orgImage != null) {
				msg.orgImageUrl = aliurl;
				msg.imageUrl = aliurl + "_l1280";
			}
		} else if (msg.msgType.equals("sound") || "reply".equals(msg.msgType)) {
			msg.soundUrl = aliurl;
		} else if (msg.msgType.equals("video")) {
			msg.videoUrl = aliurl;
		}

		return executeSendMsg(msg);
	}
	
	/**
	 * Returns false for a null topic array, a missing connection or MqttException.
	 */
	public boolean subscribeToTopic(String[] topic) {
		boolean res = false;
		try {
			if (mMQTTConnection != null && topic != null) {
				res = mMQTTConnection.subscribeToTopic(topic);
			}
		} catch (MqttException e) {
			PLog.out("MQTTChat subscribeToTopic Exception ..." + e.getMessage());
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Uses the current mSender as the self id.
	 */
	public MQTTChatMsg stringToMsg(String jsonStr) {
		return stringToMsg(jsonStr, mSender);
	}
	
	/**
	 * Returns null for malformed JSON; a missing sender, except for group_state; an unsupported
	 * type or card style; an empty uid or id; an unsupported custom type; and a resource message
	 * lacking resource_id, price or restype. group_state and force_offline return right after
	 * items and property parsing, without the whitelist.
	 */
	public static MQTTChatMsg stringToMsg(String jsonStr, String mSelfId) {
		JSONObject jsonObj;
		MQTTChatMsg msg = null;
		try {
			jsonObj = new JSONObject(jsonStr);
			msg = new MQTTChatMsg();
			// Starts as a received message. A sender equal to the self id turns it into TYPE_SEND
			// with STATUS_SENDOK; any other sender gives STATUS_UNREADED.
			msg.type = MQTTChatMsg.TYPE_RECEIVE;
			if (jsonObj.has("from")) {
				msg.msgSrc = jsonObj.getString("from");
			}

			if (jsonObj.has("msg_id")) {
				msg.id = jsonObj.getString("msg_id");
				msg.serMsgId = msg.id;
			}
			if (jsonObj.has("peer_seq")) {
				msg.msgSeq = Integer.parseInt(jsonObj.getString("peer_seq"));
			}
			if (jsonObj.has("time")) {
				msg.time = jsonObj.getLong("time");
			}

			if (jsonObj.has("to")) {
				msg.msgDst = jsonObj.getString("to");
				// For group messages, peer carries the group id.
				if ("group".equals(msg.msgDst) && jsonObj.has("peer")) {
					msg.groupId = jsonObj.getString("peer");
				}
			}
			if (jsonObj.has("sender")) {
				msg.uid = jsonObj.getString("sender");				
				if (mSelfId.equals(msg.uid)) {
					msg.type = MQTTChatMsg.TYPE_SEND;
					msg.status = MQTTChatMsg.STATUS_SENDOK;	
				}else {
					msg.status = MQTTChatMsg.STATUS_UNREADED;
				}
				// For a self-sent one-to-one echo, uid becomes the peer so the record files under
				// the conversation partner. Example: self "a" sends to "b"; sender "a" and peer
				// "b" give uid "b" with TYPE_SEND.
				if (jsonObj.has("peer") && mSelfId.equals(msg.uid) && !"group".equals(msg.msgDst)) {
					msg.uid = jsonObj.getString("peer");
				}
			}
			if (jsonObj.has("type")) {
				msg.msgType = jsonObj.getString("type");
			}
			
			// group_state is marked read and is allowed without a sender.
			if ("group_state".equals(msg.msgType)) {
				msg.status = MQTTChatMsg.STATUS_READED;
			} else if ((msg.uid == null)) {
				return null;
			}	
			// 解析items字段
			JSONObject items = null;
			if (jsonObj.has("items")) {
				items = jsonObj.getJSONObject("items");
			}
			if (items != null) {
				// Each media URL is copied into both the URL field and the matching path field
				// (thumb, image, sound, video).
				if (items.has("img_thumb")) {
					msg.thumbUrl = items.getString("img_thumb");
					msg.thumb = msg.thumbUrl;
				}
				if (items.has("img_url")) {
					msg.imageUrl = items.getString("img_url");
					msg.image = msg.imageUrl;
				}
				if (items.has("img_original_url")) {
					msg.orgImageUrl = items.getString("img_original_url");
				}
				if (items.has("sound_url")) {
					msg.soundUrl = items.getString("sound_url");
					msg.sound = msg.soundUrl;
				}
				if (items.has("video_url")) {
					msg.videoUrl = items.getString("video_url");
					msg.video = msg.videoUrl;
				}
				if (items.has("loc_lon")) {
					msg.lon = items.getString("loc_lon");
				}
				if (items.has("loc_lat")) {
					msg.lat = items.getString("loc_lat");
				}
				// The body text comes from a key specific to the message type.
				if (msg.msgType.equals("system_notify")) {
					if (items.has("sysnot_content")) {
						msg.content = items.getString("sysnot_content");
					}	
				} else if (msg.msgType.equals("text")) {
					if (items.has("txt_content")) {
						msg.content = items.getString("txt_content");
					}
				} else if (msg.msgType.equals("sysmsg")) {
					if (items.has("sys_content")) {
						msg.content = items.getString("sys_content");
					}
				} else if (msg.msgType.equals("android_notify")) {
					if (items.has("andr_content")) {
						msg.content = items.getString("andr_content");
					}
				} else if (msg.msgType.equals("group_state")) {
					if (items.has("group_state")) {
						msg.groupState = items.getString("group_state");
					}
					if (jsonObj.has("stat_from")) {
						msg.msgSrc = jsonObj.getString("stat_from");
					}
					if (jsonObj.has("stat_id")) {
						msg.groupId = jsonObj.getString("stat_id");
					}
				} else if (msg.msgType.equals("withdraw")) {
					if (items.has("withdraw_msg_id")) {
						msg.typeId = items.getString("withdraw_msg_id");
					}
				}
			}
			// 解析property字段
			JSONObject property = null;
			if (jsonObj.has("property")) {
				property = jsonObj.getJSONObject("property");
			}
			// A withdraw property turns any message into a tips entry with a fixed notice. The
			// notice is prefixed with the sender id when the sender is not the login user.
			if (property != null && property.has("withdraw") && "1".equals(property.getString("withdraw"))) {
				msg.msgType = "tips";
				msg.typeState = "withdraw";
				if (jsonObj.has("sender")) {
					String senderId = jsonObj.getString("sender");
					if (!TextUtils.isEmpty(senderId) && senderId.equals(Configure.getLoginUid())) {
						msg.content = "你撤回了一条消息";
					} else {
						msg.content = senderId + " 撤回了一条消息";
					}
				}
			}
			// Only these two types skip the validation below.
			if ("group_state".equals(msg.msgType) || "force_offline".equals(msg.msgType)) {
				return msg;
			} else if ((msg.uid != null && msg.uid.length() != 0) && (msg.id != null && msg.id.length() != 0)
					&& isSupportedMsgType(msg.msgType)
					&& (!msg.msgType.equals("card") || isSupportedCardStyle(msg.cardStyle))) {
				// Custom messages are unwrapped: items.type becomes msgType and its fields are
				// read. Example: type "custom" with items.type "share" gives msgType "share", with
				// content, thumb, title and URL taken from the share_* keys.
				if (msg.msgType.equals("custom")) {
					String customType = "";
					if (items != null && items.has("type")) {
						customType = items.getString("type");
					}
					if (!isSupportedCustomType(customType)) {
						return null;
					} else {
						msg.msgType = customType;
					}
					if (customType.equals("resource")) {
						if (items.has("resource_lib_id")) {
							msg.resId = items.getString("resource_lib_id");
						}
						if (items.has("resource_id")) {
							msg.resMsgId = items.getString("resource_id");
						}
						if (items.has("snapshot_id")) {
							msg.snapshotId = items.getString("snapshot_id");
						}
						if (items.has("price")) {
							msg.price = items.getString("price");
						}
						if (items.has("restype")) {
							msg.resType = items.getString("restype");
						}
						if (items.has("title")) {
							msg.cardTitle = items.getString("title");
						}
						if (items.has("description")) {
							msg.content = items.getString("description");
						}
					} else if (msg.msgType.equals("share")) {
						if (items.has("share_content")) {
							msg.content = items.getString("share_content");
						}
						if (items.has("share_thumb")) {
							msg.thumbUrl = items.getString("share_thumb");
							msg.thumb = items.getString("share_thumb");
						}
						if (items.has("share_title")) {
							msg.cardTitle = items.getString("share_title");
						}
						if (items.has("share_url")) {
							msg.url = items.getString("share_url");;
						}
					} else if (customType.equals("customize")) {
						if (items.has("price")) {
							msg.price = items.getString("price");
						}
						if (items.has("customize_id")) {
							msg.typeId = items.getString("customize_id");
						}
						if (items.has("image")) {
							msg.thumbUrl = items.getString("image");
							msg.thumb = items.getString("image");
						}
						if (items.has("title")) {
							msg.cardTitle = items.getString("title");
						}
						if (items.has("content")) {
							msg.content = items.getString("content");
						}
						if (items.has("des")) {
							msg.typeDes = items.getString("des");
						}
						if (items.has("state")) {
							msg.typeState = items.getString("state");
						}
					} else if (customType.equals("consult")) {
						if (items.has("price")) {
							msg.price = items.getString("price");
						}
						if (items.has("consult_id")) {
							msg.typeId = items.getString("consult_id");
						}
						if (items.has("title")) {
							msg.cardTitle = items.getString("title");
						}
						if (items.has("content")) {
							msg.content = items.getString("content");
						}
						if (items.has("des")) {
							msg.typeDes = items.getString("des");
						}
						if (items.has("state")) {
							msg.typeState = items.getString("state");
						}
					} else if (customType.equals("system_msg") || customType.equals("system_tips")) {
						if (items.has("title")) {
							msg.cardTitle = items.getString("title");
						}
						if (items.has("content")) {
							msg.content = items.getString("content");
						}
						if (items.has("des")) {
							msg.des = items.getString("des");
						}
						// detail is kept as JSON array text; a detail that is not an array gives
						// "".
						if (items.has("detail")) {
						  try {
							  msg.systemMsgDetail = items.getJSONArray("detail").toString();
						  } catch (Exception e) {
							  msg.systemMsgDetail ="";
						  }
						}
						if (items.has("link")) {
							msg.url = items.getString("link");;
						}
					} else if (customType.equals("reply")) {
						if (items.has("ask_user")) {
							msg.cardText1 = items.getString("ask_user");
						}
						if (items.has("ask_user_id")) {
							msg.cardTitle = items.getString("ask_user_id");
						}
						if (items.has("ask_time")) {
							msg.cardText2 = items.getString("ask_time");
						}
						if (items.has("reply_title")) {
							msg.cardText3 = items.getString("reply_title");
						}
						if (items.has("reply_content")) {
							msg.content = items.getString("reply_content");
						}
						if (items.has("sound_url")) {
							msg.soundUrl = items.getString("sound_url");
							msg.sound = msg.soundUrl;
						}
					}
					// A resource message must carry resource_id, price and restype.
					if ("resource".equals(msg.msgType) && (msg.resMsgId == null ||
							msg.price == null  || msg.resType == null)) {
						return null; 
					}
				}	
			
			} else {
				return null;
			}
		} catch (JSONException e) {
			// Parse errors are logged and make the result null.
			e.printStackTrace();
			PLog.out("--" + e.getMessage());
			msg = null;
		}
		return msg;
	}
	
	/**
	 * Called on the main thread through the handler posts in mMQTTReceiveListener.
	 */
	public static interface OnReceiveListener {
		public void onReceivedMsg(final MQTTChatMsg msg);
		public void onReceivedHistoryMsg(final MQTTChatMsg[] msgList);
		
	}
	
	public static interface OnDownloadListener {

		public void onProgress(final String downloadID, int have, int total);

		public void onFinish(final String downloadID);
	}
	
	
}
