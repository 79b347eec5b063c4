package com.gardenix.msgs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardenix.common.mqttchat.GroupManager;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTConnection;
import com.gardenix.common.mqttchat.Recorder;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.Toast;
import com.gardenix.framework.BasePage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.request.bean.GroupListData.GroupData;
import com.gardenix.request.bean.GroupListData.Meeting;
import com.gardenix.request.bean.GroupMemberData;
import com.gardenix.request.bean.MemberListData;
import com.gardenix.request.bean.User;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class ChatGroupPage extends BasePage {
	private ListView listView;
	private ChatAdapter chatAdapter;
	private GroupChatInputLayout inputLayout;
	private RelativeLayout replyBar;
	private TextView replyText;
	private RecordVoiceTips recordVoiceTips;
	private ImageButton actionButton;
	private ImageView coverImage;
	private RelativeLayout bottomContainer;
	private PullToRefreshLayout refreshLayout;
	private List<MQTTChatMsg> allMsgs;
	private List<MQTTChatMsg> displayMsgs;
	private TextView titleView;
	private Recorder recorder;
	private String ownerId;
	private Timer refreshTimer;
	private TimerTask refreshTask; 
	private DnImg imageLoader;
	private Bitmap cachedBitmap;
	private String groupDesc;
	boolean isActive;
	private int delayMs;
	private String groupId;
	private HashMap<String, User> userMap;
	private MemoryCache memoryCache;
	private LiveStatusView liveStatusView;
	private BarrageChatLayout barrageLayout;
	private CountdownView countdownView;
	private FileLoader fileLoader;
	private long lastMemberRequestTime;
	private volatile boolean isSending;
	private ConcurrentHashMap<String, String> pendingUserIds;
	private  final static int CAMERA_REQUEST_CODE = 99;
	boolean isActive2;
	private GroupListData.GroupData groupData;
	private int memberCount;
	private ImageStore.ImageInfo[] imageInfos;
	private boolean isInitialized;
	private String liveStatus;
	private OnResponseListener<MemberListData> memberListListener ;
	private MQTTChat.OnReceiveListener receiveListener;
	private MQTTConnection.ConnectListener connectListener;
	private OnResponseListener<GroupMemberData> meetingJoinListener;

	private Handler uiHandler;
	private String barrageGroupId;
	/**
	 * Releases the wake lock first. A recording shorter than 1 by getDuration() shows the
	 * short-time toast. A cancelled recording of 1 or more is dropped with no feedback.
	 */
	private void stopRecording() {
		releaseWakeLock();
		recordVoiceTips.setVisibility(View.GONE);
		if (recorder != null) {
			recorder.stop();

			if(!recorder.isCanceled() && recorder.getDuration() >= 1){
				recorder.getSendingMessage();
				System.out.println("send--"+System.currentTimeMillis());
			} else if (recorder.getDuration() < 1){
				ImageView imageView = new ImageView(getContext());
				imageView.setImageResource(R.drawable.chat_sound_short_time_icon);
				android.widget.Toast toast = new android.widget.Toast(getContext());
				toast.setDuration(android.widget.Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setView(imageView);
				toast.show();
			}
		}
	}

	
	/**
	 * compare() returns a non-zero result only when both arguments are MsgTimeComparator
	 * instances, and then orders them by time. Any other pair counts as equal.
	 */
	private class MsgTimeComparator implements Comparator<Object> {
		private MQTTChatMsg msg;
		private long time;
		public MsgTimeComparator(MQTTChatMsg msg, long time) {
			this.msg = msg;
			this.time = time;
		}
		
		public MsgTimeComparator() {
		}
		
		@Override
		public int compare(Object lhs, Object rhs) {
			if(lhs instanceof MsgTimeComparator && rhs instanceof MsgTimeComparator)
				return (int)(((MsgTimeComparator) lhs).time - ((MsgTimeComparator) rhs).time) ;

			return 0;
		}

	}

	private void addMessage(MQTTChatMsg msg) {
		sendMessage(msg, false);
	}
	
	/**
	 * Only the first message whose serMsgId matches is withdrawn. An empty id does nothing.
	 */
	private void removeMessageById(String msgId) {
		if(TextUtils.isEmpty(msgId))
			return;
		for (int i = 0; i < allMsgs.size(); i++) {
			MQTTChatMsg msg = allMsgs.get(i);
			if (msg != null && !TextUtils.isEmpty(msg.serMsgId) && msg.serMsgId.equals(msgId)) {
				withdrawMsg(msg);
				return;
			}
		}
	}
	
	/**
	 * Sends at most one request every 5000 ms, and none while isSending is set. The timestamp is
	 * updated even when isSending blocks the call, so the next try waits another full 5 seconds.
	 */
	private void getMemberList(){
		if(System.currentTimeMillis() - lastMemberRequestTime > 5000L){
			lastMemberRequestTime = System.currentTimeMillis();
			if(!isSending){
				isSending = true;
				RequestUtils.getGroupMemberData(groupId, memberCount, 100, memberListListener);
			}
		}
	}
	
	/**
	 * Builds a local tips message for the current talk status. A status other than the three
	 * checked leaves the content empty. Time is in seconds, the same unit sendTextMessage uses.
	 */
	private MQTTChatMsg getSilenceMsg(){
		String msgContent = "";
		if(GroupData.SILENCE_STATUS_OFF.equals(groupDesc))
			msgContent = "已解除禁言 ，可以发言";
		else if(GroupData.SILENCE_STATUS_ALL_ON.equals(groupDesc)){
			msgContent = "直播互动已结束";
		}else if(GroupData.SILENCE_STATUS_ON.equals(groupDesc))
			msgContent = "已开启禁言模式,听众不可以发言";
		
		MQTTChatMsg msg = new MQTTChatMsg();
		msg.type = 1;
		msg.msgType = "tips";
		msg.content = msgContent;
		msg.uid = Configure.getLoginUid();
		msg.time = System.currentTimeMillis()/1000;
		msg.status = 1;
		msg.msgDst = "group";
		msg.groupId = groupId;
		msg.id = MQTTChat.getInstance().buildMsgId();
		return msg;
	}
	
	private PowerManager.WakeLock wakeLock;
	
	@SuppressLint("SimpleDateFormat")
	private String getSoundFileName() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String tmpostpath = Utils.getSdcardPath() + "/Dowhat/appdata/voice";
		File f = new File(tmpostpath);
		if (!f.exists()) {
			f.mkdirs();
		}
		String src = df.format(new Date()) + "_"
				+ (int) (Math.random() * 100000);
		src = src.replaceAll(" ", "_").replaceAll(":", "_");
		// getName() keeps only the last path segment of the generated name.
		return tmpostpath + "/" + new File(src).getName() + ".spx";
	}

	private void cancelRecording() {
		recordVoiceTips.setVisibility(View.GONE);
		if(recorder != null)
			recorder.cancel();
	}
	
	/**
	 * A match on either msgSeq or id counts as a duplicate. The scan runs from the newest message
	 * backwards and stops at the first hit.
	 */
	private boolean containsMessage(MQTTChatMsg msg){
		boolean hasMsg = false;
		for(int i = allMsgs.size() -1 ;i >=0; i--){
			if(allMsgs.get(i).msgSeq == msg.msgSeq || allMsgs.get(i).id.equals(msg.id)){
				hasMsg = true;
				break;
			}
		}
		return hasMsg;
	}

	private boolean isGroupOwner(String uid){
		if(groupData != null && groupData.user != null && !TextUtils.isEmpty(groupData.user.user_id)){
			return groupData.user.user_id.equals(uid);
		}
		return false;
	}
	
	private void hideTips(){
		isInitialized = false;
		replyBar.setVisibility(View.GONE);
	}
	
	/**
	 * Only users entered into userMap with the manager role count. setGroupData gives the owner
	 * the admin role instead.
	 */
	private boolean isManager(String uid){
		return userMap.containsKey(uid) && GroupData.USER_IDENTIFY_MANAGER.equals(userMap.get(uid).user_role) ;
	}
	
	private void sendTextMessage(String content) {
		// Whitespace-only input is rejected the same way as empty input.
		if (TextUtils.isEmpty(content) || content.trim().length() < 1) {
			Toast.makeText(getContext(), "请输入内容", 0).show();
			return;
		}
		MQTTChatMsg msg = new MQTTChatMsg();
		msg.type = 1;
		// Status 2 when the role may currently speak, otherwise 0.
		msg.status = canSendMessage() ? 2 : 0;
		msg.content = content;
		msg.msgDst = "group";
		msg.groupId = groupId;
		msg.id = MQTTChat.getInstance().buildMsgId();
		msg.time = System.currentTimeMillis() / 1000;

		// Muted listeners send into the barrage group instead of the main chat
		if(barrageLayout != null && !isManager(Configure.getLoginUid())  && !isGroupOwner(Configure.getLoginUid()) && GroupData.SILENCE_STATUS_ON.equals(groupDesc)){
			// A redirected message goes only to the barrage layout and never into this page's
			// list.
			msg.groupId =barrageGroupId;
			barrageLayout.sendMsg(msg);
		}else{
			addMessage(msg);
			postMessage(msg, true);
			scrollToBottom();
		}
	}

	private void cancelTimers() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		if (refreshTask != null) {
			refreshTask.cancel();
		}
	}

	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Recorder Lock");
		}
		if (wakeLock != null && !wakeLock.isHeld())
			wakeLock.acquire();
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	/**
	 * ALL_ON blocks everyone. ON blocks everyone except the admin and manager roles. Any other
	 * status allows sending. ownerId holds the user's role, taken from groupData.user_role.
	 */
	private boolean canSendMessage(){
		return !GroupData.SILENCE_STATUS_ALL_ON.equals(groupDesc) 
				&& (!GroupData.SILENCE_STATUS_ON.equals(groupDesc) 
				|| GroupData.USER_IDENTIFY_ADMIN.equals(ownerId) || GroupData.USER_IDENTIFY_MANAGER.equals(ownerId));
	}
	
	private void setGroupData(final GroupData groupData){
		if(groupData == null || TextUtils.isEmpty(groupData.group_id))
			return;
		
		GroupData groupData_cache = GroupManager.getInstance().getGroupData(groupData.group_id);
		
		// On first sight the group is registered unless its live has ended. Later visits only
		// notify topics.
		if(groupData_cache == null){
			if(!TextUtils.isEmpty(barrageGroupId)){
				groupData.barrage_group_id = barrageGroupId;
			}
			if(!Meeting.STATUS_LIVE_END.equals(groupData.meeting.live_status))
				GroupManager.getInstance().addGroup(Configure.getLoginUid(), groupData);
		}else{
			if(!TextUtils.isEmpty(barrageGroupId)){
				groupData.barrage_group_id = barrageGroupId;
			}
			
			if(!Meeting.STATUS_LIVE_END.equals(groupData.meeting.live_status))
				GroupManager.getInstance().notifyTopics();
		}

		this.groupData = groupData;
		groupDesc = groupData.talk_status;
		groupId = groupData.group_id;
		ownerId = groupData.user_role;
		titleView.setText(groupData.title);
		inputLayout.setUserRole(ownerId);
		// Members already held in the cached entry replace those in the incoming data.
		if(groupData_cache != null && groupData_cache.member != null)
			this.groupData.member = groupData_cache.member;

		if(!TextUtils.isEmpty(barrageGroupId)){
			barrageLayout.setVisibility(View.VISIBLE);
			barrageLayout.setGroupId(barrageGroupId);
		}else{
			barrageLayout.setVisibility(View.GONE);
		}
		
		if(groupData.notice != null && groupData.notice.isResult()){
			postMessage(groupData.notice, false);
		}
		
		if(groupData.meeting != null){
			liveStatus = groupData.meeting.live_status;
			inputLayout.setLiveStatus(groupData.meeting.live_status);
			if(Meeting.STATUS_LIVE_END.equals(groupData.meeting.live_status)){
				// An ended live is treated as fully muted, so sending is blocked and the tips read
				// as interaction ended.
				groupDesc = GroupData.SILENCE_STATUS_ALL_ON;
			}else{
				startMemberTimer();
			}
		}
		setSilenceStatus(groupDesc);

		
		if(this.groupData.manager != null){
			for(User user : this.groupData.manager){
				user.user_role = GroupData.USER_IDENTIFY_MANAGER;
				userMap.put(user.user_id, user);
				setUserIcon(user.user_icon);
			}
		}
		
		if(this.groupData.user != null){
			// The owner is put in after the managers, so an owner who also appears as a manager
			// keeps the admin role.
			this.groupData.user.user_role = GroupData.USER_IDENTIFY_ADMIN;
			userMap.put(this.groupData.user.user_id, this.groupData.user);
			setUserIcon(this.groupData.user.user_icon);
		}
		
		// Members go in last, so a member entry with the same user_id replaces the manager or
		// owner entry put in above.
		if(this.groupData.member != null){
			for(User user : this.groupData.member){
				userMap.put(user.user_id, user);
			}
		}
		
		if(groupData.meeting != null && Meeting.STATUS_LIVE_BEFORE_START.equals(groupData.meeting.live_status)
				&& groupData.meeting.getBeforeStartTime() > 0){
			countdownView.setVisibility(View.VISIBLE);
			countdownView.setRemainTime(groupData.meeting.getBeforeStartTime());
		}else{
			countdownView.hide();
		}
		setLiveStatusMsg(groupData);
		if(groupData.meeting != null){
			if(!Meeting.STATUS_LIVE_END.equals(groupData.meeting.live_status)){
				// Loading from the bottom is allowed only for an ended live.
				refreshLayout.setBottomEnable(false);
			}else{
				refreshLayout.setBottomEnable(true);
			}
		}
		if(groupData.meeting != null && !isActive){
			initGroup(groupData.group_id);
		}
	
	}
	private void setLiveStatusMsg(GroupData groupData){
		if(groupData.meeting != null 
				&& !TextUtils.isEmpty(groupData.meeting.live_status)
			){
			// Any status other than started or not started is shown as replay. The text reads like
			// "直播中 12人".
			String tips = "直播回看";
			
			if(Meeting.STATUS_LIVE_START.equals(groupData.meeting.live_status))
				tips = "直播中";
			else if(Meeting.STATUS_LIVE_BEFORE_START.equals(groupData.meeting.live_status))
				tips = "直播未开始";

			// With a barrage group, the join count appears in the barrage layout instead of the
			// status view.
			if(TextUtils.isEmpty(barrageGroupId)){
				liveStatusView.setVisibility(View.VISIBLE);
				liveStatusView.setStatusText(tips + " " + groupData.meeting.join_num + "人");
				liveStatusView.applyStatusStyle(groupData.meeting.live_status);
			}else{
				liveStatusView.setVisibility(View.GONE);
			}
		
			if(barrageLayout != null){
				if(TextUtils.isEmpty(barrageGroupId)){
					barrageLayout.setVisibility(View.GONE);
				}else{
					barrageLayout.setVisibility(View.VISIBLE);
					barrageLayout.setJoinNum(groupData.meeting.join_num + "人");
				}
			}
		}else{
			liveStatusView.setVisibility(View.GONE);
		}
	}
	
	private void setUserIcon(String path){
		imageLoader.dnImg(path, Utils.getRealPixel2(100), new DnImg.OnDnImgListener() {
			@Override
			public void onProgress(String key, int loaded, int total) {
				
			}
			
			@Override
			public void onFinish(String key, String path, Bitmap bm) {
				memoryCache.put(key, bm);
				if(key != null && bm != null){
					// Adapter refreshes are posted to uiHandler so the views are updated on that
					// handler's thread.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if(barrageLayout != null)
								barrageLayout.notifyDataSetChanged();
							chatAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}

	/**
	 * Returns the placeholder bitmap while the icon loads. An unknown uid triggers a throttled
	 * member fetch.
	 */
	protected Bitmap getUserAvatar(String uid){
		Bitmap bm = null;
		User user = userMap.get(uid);
		if(user != null){
			bm = memoryCache.get(user.user_icon);
			if(bm == null){
				setUserIcon(user.user_icon);
			}
			if(bm == null){
				bm = cachedBitmap;
			}
		} else{
			getMemberList();
			bm = cachedBitmap;
		}
		return bm;
	}
	
	/**
	 * Returns null for an unknown uid and records the uid in pendingUserIds while members are
	 * fetched.
	 */
	public User getUserInfo(String uid){
		User user = null;
		if(userMap.containsKey(uid)){
			user = userMap.get(uid);
		}else{
			if(!TextUtils.isEmpty(uid))
				pendingUserIds.put(uid, uid);
			getMemberList();
		}
		return user;
	}
	
	/**
	 * Rebuilds imageInfos with one slot per image message. The returned index is the position
	 * within that filtered list, or -1 when msgId is not found. Entries with an empty image stay
	 * null.
	 */
	private int indexOfImageMessage(String msgId){
		int index = -1;
		List<MQTTChatMsg> list = filterImageMessages(allMsgs);
		if (list != null) {
			imageInfos = new ImageStore.ImageInfo[list.size()];
			for (int i = 0; i < list.size(); i++) {
				MQTTChatMsg msg = list.get(i);
				if (!TextUtils.isEmpty(msg.image)) {
					ImageStore.ImageInfo imageInfo = new ImageStore.ImageInfo();
					if (!new File(msg.thumb).exists() && !msg.thumb.startsWith("http")) {
						imageInfo.image = Utils.getSdcardPath();
					} else {
						imageInfo.image = msg.image;
					}
					if (!TextUtils.isEmpty(msg.orgImage) && !msg.thumb.startsWith(msg.orgImage)) {
						if (new File(msg.orgImage).exists()) {
							imageInfo.original = msg.orgImage;
						}
					}else if(!TextUtils.isEmpty(msg.orgImageUrl)){
						imageInfo.original = msg.orgImageUrl;
					}
					imageInfos[i] = imageInfo;
					if(msgId.equals(list.get(i).id))
						index = i;
				}
			}
		}
		return index;
	}
	
	private void unregisterMqttListeners() {
		if(MQTTChat.getInstance() != null){
			MQTTChat.getInstance().removeConnectListener(connectListener);
			MQTTChat.getInstance().removeReceiveListener(receiveListener);
		}
	}
	private void startMemberTimer() {
		// A timer is created only while refreshTask is null, so at most one runs for the page.
		if (refreshTask == null) {
			refreshTask = new TimerTask() {
				private int timerCount = 0;
				@Override
				public void run() {
					timerCount++;
					// Refresh the member count every 60 ticks
					if (timerCount > 0 && timerCount % 60 == 0) {
						RequestUtils.getGroupMemberNum(groupId, null, meetingJoinListener);
					}
					// TimerTask runs on the Timer's own thread, so the countdown view is updated
					// through uiHandler.
					if(countdownView.getRemainTime() >= 0){
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								countdownView.countdownTick();
							}
						});
					}
				}
			};

			refreshTimer = new Timer();
			refreshTimer.schedule(refreshTask, 1000, delayMs);
		}
	}

	/**
	 * A null source stops every visible sound view. Otherwise a view stops when it matches the
	 * remote source or its local path. Only rows currently on screen are checked.
	 */
	private void stopSoundPlayback(String sendSrc) {
		int count = listView.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = listView.getChildAt(i);
			if (v instanceof ChatAdapter.SoundAction && v instanceof ChatAdapter.BaseAction) {
				MQTTChatMsg msg = ((ChatAdapter.BaseAction) v).getItemInfo();
				ChatAdapter.SoundAction soundView = (ChatAdapter.SoundAction) listView.getChildAt(i);
				if (sendSrc == null || msg.sound.equals(sendSrc) || msg.sound.equals(fileLoader.getLocalPath(sendSrc))) {
					soundView.stop();
				}
			}
		}
	}
	
	/**
	 * An ended live shows the whole list. Otherwise only the latest 5 non-withdraw messages are
	 * shown, in their original order. For example, with 8 messages where the last is a withdraw,
	 * indices 2 to 6 are shown. Lists of 5 or fewer are shown whole, withdraws included. A null or
	 * empty list leaves displayMsgs unchanged.
	 */
	public void initChatMsg(List<MQTTChatMsg> list, boolean needFirstScroll) {
		if (GroupListData.Meeting.STATUS_LIVE_END.equals(liveStatus)) {
			if (list != null && list.size() > 0) {
				displayMsgs.clear();
				displayMsgs.addAll(list);
				// The silence tip is appended unless talking is open.
				if(!GroupListData.GroupData.SILENCE_STATUS_OFF.equals(groupDesc))
					displayMsgs.add(getSilenceMsg());
			}
			chatAdapter.notifyDataSetChanged();
		}else{
			if (list != null && list.size() > 0) {
				displayMsgs.clear();
				if(list.size() > 5){
					for(int i = list.size() - 1; i>= 0 ; i--){
						if(!list.get(i).msgType.equals("withdraw")) //添加到消息有多种，有部分是消息撤回
							displayMsgs.add(0, list.get(i));
						if(displayMsgs.size() >= 5)
							break;
					}
				}else{
					displayMsgs.addAll(list);
				}
				if(!GroupListData.GroupData.SILENCE_STATUS_OFF.equals(groupDesc))
					displayMsgs.add(getSilenceMsg());
			}
			chatAdapter.notifyDataSetChanged();
		}
		if(needFirstScroll){
			scrollToLatest(100);
		}
	}
	

	
	/**
	 * Returning false leaves key events unconsumed.
	 */
	@Override
	public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	
}
