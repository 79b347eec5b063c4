package com.gardenix.msgs;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.audio.AudioRecordHandler;
import com.gardenix.audio.SpeexPlayer;
import com.gardenix.common.mqttchat.GroupManager;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.common.mqttchat.MQTTConnection;
import com.gardenix.common.mqttchat.Recorder;
import com.gardenix.common.mqttchat.UserInfo;
import com.gardenix.common.photopicker.ChatPhotoPickerPage;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.richtextview.UBBParser;
import com.gardenix.common.statistics.ThirdPartyStat;
import com.gardenix.ctrls.AlertBtmChooseDialog;
import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.mine.resource.AlbumListPage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.mine.resource.upload.UploadSendManager;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.AlbumsListData;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.request.bean.GroupMemberData;
import com.gardenix.request.bean.MemberListData;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.request.bean.User;
import com.gardenix.sendmsg.SendMsgPage;
import com.gardenix.utils.JSONQuery;
import com.gardenix.utils.LogWriter;
import com.gardenix.utils.MessageStateMonitor;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ChatGroupPage extends BasePage {
    private static final int CAMERA_REQUEST_CODE = 99;

    private MessageProgressBar messageProgressBar;
    private ImageView groupInfoButton;
    private boolean isRecording;
    private MQTTChatMsg playingMsg;
    private SpeexPlayer speexPlayer;
    private boolean skipNextReload;
    private StatusTips statusTips;
    private ImageView topButton;
    private ImageView bottomButton;
    private MQTTChatMsg replyMsg;
    private String replyContent;
    private MQTTChatMsg pendingWithdrawMsg;
    private boolean autoScroll;
    private boolean isAllOldLoaded;
    private String chatTargetId;
    private boolean isAllNewLoaded;
    private volatile boolean isLoadingMsgs;
    private ResourceInfo pendingResource;
    private boolean isSendingVoice;
    private Recorder recorder;
    private ChatPhotoPickerPage photoPicker;
    private String groupId;
    private String groupDesc;
    private String userRole;
    private GroupListData.GroupData groupData;
    private String liveStatus;
    private ProgressDialog progressDialog;
    private volatile boolean isLoadingMembers;
    private volatile boolean closing;
    private PullToRefreshLayout refreshLayout;
    private BarrageChatLayout barrageLayout;
    private ListView listView;
    private TopBar topBar;
    private ImageButton backButton;
    private RelativeLayout bottomContainer;
    private GroupChatInputLayout inputLayout;
    private RelativeLayout replyBar;
    private TextView replyText;
    private ImageView cancelReplyButton;
    private RecordVoiceTips recordVoiceTips;
    private ChatGroupPanel panel;
    private RelativeLayout moveToLiveLayout;
    private FileLoader fileLoader;
    private final String httpPrefix;
    private MemoryCache memoryCache;
    private Bitmap placeholderBitmap;
    private String visType;
    // messages further apart than this (seconds) show a time label
    private long timeDisplayInterval;
    /**
     * The adapter's list. It equals allMsgs in "all" mode and holds only the teacher's messages in
     * teacher-only mode.
     */
    private List<MQTTChatMsg> displayMsgs;
    private List<MQTTChatMsg> cachedMsgs;
    /**
     * Every message of this chat, in time order. This list is written from several callbacks and
     * iterated at the same time, so a CopyOnWriteArrayList lets iteration run without failing
     * during concurrent changes.
     */
    private List<MQTTChatMsg> allMsgs;
    /**
     * Ids of the messages that show a time label above them.
     */
    private List<String> msgIds;
    private boolean isReplying;
    private Event.OnEventListener eventListener;
    private Runnable playCompleteCallback;
    private ChatAdapter chatAdapter;
    private HashMap<String, User> userMap;
    /**
     * Sender ids not yet found in any member list. This map is read from a background thread.
     */
    private ConcurrentHashMap<String, String> pendingUserIds;
    private DnImg imageLoader;
    boolean pageStarted;
    private OnResponseListener<GroupListData.GroupData> groupDataListener;
    private int memberCount;
    private OnResponseListener<MemberListData> memberListListener;
    private OnResponseListener<Common> callBackListener;
    private OnResponseListener<Common> silenceOperateListener;
    private OnResponseListener<ResourceData.Resource> resourceListener;
    private volatile boolean isLoadingNewMsgs;
    private OnResponseListener<Common> newerMsgsListener;
    private OnResponseListener<Common> olderMsgsListener;
    private MessageManager.SendMsgListener sendMsgListener;
    private MQTTChat.OnReceiveListener receiveListener;
    private MQTTConnection.ConnectListener connectListener;
    private UploadSendManager.OnResourceStateChangeListener resourceStateListener;
    private boolean ignoreNextHistory;
    private int olderPageCount;
    private int newerPageCount;
    private boolean canLoadMore;
    private int pageSize;
    private int adminPageSize;
    private PullToRefreshLayout.OnRefreshListener refreshListener;
    private String cameraImagePath;
    private GroupChooseMoreList.OnItemChooseListener itemChooseListener;
    private GroupChatInputLayout.OnRecordLayoutListener recordLayoutListener;
    private GroupChatInputLayout.OnInputOperatListener inputOperatListener;
    private AudioRecordHandler.OnRecordListener recordListener;
    private Handler uiHandler;
    private View.OnClickListener clickListener;
    private HashMap<String, String> imageProgressMap;
    private FileLoader.LoadSoundFinishListener loadSoundListener;
    private int delayMs;
    private OnResponseListener<GroupMemberData> meetingJoinListener;
    boolean firstShow;
    private int lastPosition;

    private class MsgTimeComparator implements Comparator<Object> {
        private MQTTChatMsg msg;
        private long time;

        public MsgTimeComparator() {}

        public MsgTimeComparator(MQTTChatMsg msg, long time) {
            this.msg = msg;
            this.time = time;
        }

        @Override
        public int compare(Object o, Object o1) {
            // Orders by time ascending. Any object that is not a MsgTimeComparator compares as
            // equal.
            return o instanceof MsgTimeComparator && o1 instanceof MsgTimeComparator
                    ? (int) (((MsgTimeComparator) o).time - ((MsgTimeComparator) o1).time) : 0;
        }
    }

    public ChatGroupPage(Context context) {
        super(context);
        httpPrefix = "http";
        memoryCache = new MemoryCache();
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.defaultpic);
        visType = GroupChatInputLayout.VIS_TYPE_ALL;
        timeDisplayInterval = 240L;
        displayMsgs = new ArrayList<MQTTChatMsg>();
        cachedMsgs = new ArrayList<MQTTChatMsg>();
        allMsgs = new CopyOnWriteArrayList<MQTTChatMsg>();
        msgIds = new ArrayList<String>();
        isReplying = false;
        eventListener = new Event.OnEventListener() {
            @Override
            public void onEvent(EventId id, final Object[] args) {
                // Events can come from any thread, so list changes and adapter updates are posted
                // to the main thread. Events for other groups are ignored, and already present
                // messages are not added twice.
                if(EventId.ADD_MSG == id){
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(args != null && args.length > 0){
                                for (int i = 0; i < args.length; i++) {
                                    if(args[i] instanceof MQTTChatMsg){
                                        MQTTChatMsg msg = (MQTTChatMsg) args[i];
                                        if(groupId.equals(msg.groupId)){
                                            if(!allMsgs.contains(msg))
                                                allMsgs.add(msg);
                                            if(!displayMsgs.contains(msg)){
                                                displayMsgs.add(msg);
                                            }
                                            chatAdapter.notifyDataSetChanged();
                                            scrollToBottom();
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else if(EventId.SILENCE_NOTIF == id){
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(args != null && args.length > 0){
                                if(args[0] instanceof MQTTChatMsg){
                                    MQTTChatMsg msg = (MQTTChatMsg) args[0];
                                    if(groupId.equals(msg.groupId)){
                                        groupDesc = msg.groupState;
                                        if(groupData != null){
                                            groupData.talk_status = msg.groupState;
                                            setSilenceStatus(groupDesc);
                                            // When silence is switched on, the group data is
                                            // fetched again to refresh the rest of the group
                                            // state.
                                            if(GroupListData.GroupData.SILENCE_STATUS_ON.equals(msg.groupState)){
                                                RequestUtils.getGroupData(groupId, groupDataListener);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        };
        playCompleteCallback = new Runnable() {
            @Override
            public void run() {
                // Playback completion is not assumed to run on the main thread, so the UI work is
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        stopSoundAnimations();
                        // stopPlaySound(true) sets skipNextReload so that one completion does not
                        // start the next sound. The flag is cleared after use, so only that one
                        // completion is affected.
                        if(!skipNextReload)
                            playNextSound();
                        else
                            setPlayTipVisible(false);
                        skipNextReload = false;
                    }
                });
            }
        };
        chatAdapter = new ChatAdapter(getContext(), ChatAdapter.MsgDisplayType.LEFT_SIDE) {

            @Override
            public void clearOnShowAnimation(String msgItemId) {
                clearShowAnimation(msgItemId);
            }

            @Override
            public void displaySound(MQTTChatMsg msg, String path, boolean isOnload) {
                fileLoader.displaySound(msg, path, isOnload);
            }

            @Override
            public boolean displayTime(String msgId) {
                // A row shows a time label only when its id was placed in msgIds by the paging
                // code.
                return msgIds.contains(msgId);
            }

            @Override
            public List<MQTTChatMsg> getChatDataList() {
                return displayMsgs;
            }

            @Override
            public int getChatItemBalloom(MQTTChatMsg msg) {
                if(msg != null){
                    int resId = -1;
                    ChatAdapter.MsgDisplayType msgDisplayType = getMsgDisplayType();
                    // 别人发的消息
                    if(msg.type == 2){
                        boolean admin = isGroupOwner(msg.uid) || isManager(msg.uid);
                        if(msgDisplayType == ChatAdapter.MsgDisplayType.NORMAL || msgDisplayType == ChatAdapter.MsgDisplayType.LEFT_SIDE){
                            // Messages from others get a balloon only when the sender is the owner
                            // or a manager. -1 means the row draws no balloon.
                            if(admin){
                                if("text".equals(msg.msgType) || "reply".equals(msg.msgType) || "sound".equals(msg.msgType)){
                                    resId = R.drawable.chat_group_l_balloom;
                                } else if("image".equals(msg.msgType)){
                                    resId = R.drawable.chat_group_l_balloom_other;
                                } else if("resource".equals(msg.msgType) || "share".equals(msg.msgType)){
                                    resId = R.drawable.chat_group_l_balloom_card;
                                }
                            }
                        } else {
                            if(admin){
                                if("text".equals(msg.msgType) || "reply".equals(msg.msgType) || "sound".equals(msg.msgType)){
                                    resId = R.drawable.chat_group_r_balloom;
                                } else if("image".equals(msg.msgType)){
                                    resId = R.drawable.chat_r_balloom_other;
                                } else if("resource".equals(msg.msgType) || "share".equals(msg.msgType)){
                                    resId = R.drawable.chat_r_balloom_card;
                                }
                            }
                        }
                    } else {
                        boolean admin = isGroupOwner(Configure.getLoginUid()) || isManager(Configure.getLoginUid());
                        if(msgDisplayType == ChatAdapter.MsgDisplayType.NORMAL || msgDisplayType == ChatAdapter.MsgDisplayType.RIGHT_SIDE){
                            // Own messages on the right get a balloon only for a non-admin user,
                            // and only for text and sound.
                            if(!admin){
                                if("text".equals(msg.msgType) || "sound".equals(msg.msgType))
                                    resId = R.drawable.chat_group_r_balloom;
                            }
                        } else {
                            if(admin){
                                if("text".equals(msg.msgType) || "reply".equals(msg.msgType) || "sound".equals(msg.msgType)){
                                    resId = R.drawable.chat_group_l_balloom;
                                } else if("image".equals(msg.msgType)){
                                    resId = R.drawable.chat_group_l_balloom_other;
                                } else if("resource".equals(msg.msgType)){
                                    resId = R.drawable.chat_group_l_balloom_card;
                                }
                            } else {
                                if("text".equals(msg.msgType) || "reply".equals(msg.msgType) || "sound".equals(msg.msgType)){
                                    resId = R.drawable.chat_l_balloom;
                                }
                            }
                        }
                    }
                    // -1 when no rule matches the type, side or role.
                    return resId;
                }
                return -1;
            }

            @Override
            public HashMap<String, String> getImageProgress() {
                return imageProgressMap;
            }

            @Override
            public Bitmap getMemoryCache(String uid){
                return memoryCache.get(uid);
            }

            @Override
            public String[] getPopOptionsOnLongClick(MQTTChatMsg msg) {
                if(msg != null && "text".equals(msg.msgType)){
                    // Only the group owner and managers can reply to others' text messages.
                    // Everyone else can only copy.
                    if(2 == msg.type){
                        if(isGroupOwner(Configure.getLoginUid()) || isManager(Configure.getLoginUid()))
                            return new String[] { "复制", "回复" };
                        else
                            return new String[] { "复制" };
                    } else {
                        // Own text can be withdrawn only once the server has assigned serMsgId.
                        if(!TextUtils.isEmpty(msg.serMsgId)){
                            return new String[] { "复制" , "撤回" };
                        } else {
                            return new String[] { "复制" };
                        }
                    }
                } else {
                    // Non-text messages offer only withdraw, and only for own (type 1) non-consult
                    // messages that have a server id. A null result means no menu is shown.
                    if(!"consult".equals(msg.msgType) && 1 == msg.type && !TextUtils.isEmpty(msg.serMsgId)){
                        return new String[] { "撤回" };
                    } else {
                        return null;
                    }
                }
            }

            @Override
            public Bitmap getUserIcon(String uid) {
                return getUserAvatar(uid);
            }

            @Override
            public User getUserInfo(String uid){
                return ChatGroupPage.this.getUserInfo(uid);
            }

            @Override
            public boolean isOnload(String path) {
                return fileLoader.isOnload(path);
            }

            @Override
            public boolean isPlayingSound(MQTTChatMsg msg) {
                if(speexPlayer != null && speexPlayer.getSpxFile() != null && speexPlayer.isPlaying()){
                    // A sound counts as playing when the player's file is either the message's
                    // sound URL or its downloaded local path.
                    if(speexPlayer.getSpxFile().equals(msg.sound) || speexPlayer.getSpxFile().equals(fileLoader.getLocalPath(msg.sound))){
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void loadImage(boolean b, MQTTChatMsg msg) {
                displayMsgImage(b, msg);
            }

            @Override
            public boolean onClickUserIcon(View v, String uid) {
                // false is returned only for the group owner's avatar. Every other avatar is
                // handled here, even when nothing opens.
                if(!isGroupOwner(uid)) {
                    if (!uid.equals(Configure.getLoginUid())) {
                        // Managers can be chatted with privately by anyone. Ordinary members can
                        // be opened only by the owner or a manager.
                        if (isManager(uid)) {
                            User user = userMap.get(uid);
                            String usrName = user == null ? null : user.nickname;
                            Main.getInstance().openChatPage(uid, usrName);
                        } else {
                            if(isGroupOwner(Configure.getLoginUid()) || isManager(Configure.getLoginUid())) {
                                User user = userMap.get(uid);
                                String usrName = user == null ? null : user.nickname;
                                Main.getInstance().openChatPage(uid, usrName);
                            }
                        }
                    } else {
                        // Clicking one's own avatar gives feedback only when the logged-in user is
                        // a manager. Otherwise the click does nothing.
                        if (isManager(uid)) {
                            if(uid.equals(Configure.getLoginUid())) {
                                Toast.makeText(ChatGroupPage.this.getContext(), "不能与自己聊天", 0).show();
                            }
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPopOptionsSelect(MQTTChatMsg msg, String text) {
                if("复制".equals(text)){
                    ClipboardManager cmb = (ClipboardManager) ChatGroupPage.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if(msg != null && msg.content != null)
                        cmb.setText(msg.content);
                } else if("撤回".equals(text)){
                    requestWithdraw(msg);
                } else if("回复".equals(text)){
                    // Reply mode keeps the original message and its content for the next send. The
                    // reply bar starts collapsed to one line.
                    isReplying = true;
                    replyMsg = msg;
                    replyContent = replyMsg.content;
                    replyText.setMaxLines(1);
                    replyText.setText("回复："+msg.content);
                    replyBar.setVisibility(View.VISIBLE);
                    inputLayout.changeToSoundInput();
                }
            }

            @Override
            public void openImageBrowser(MQTTChatMsg msg) {
                showImageBrowser(msg);
            }

            @Override
            public boolean playSound(MQTTChatMsg msg) {
                return ChatGroupPage.this.playSound(msg);
            }

            @Override
            public void sendMsg(MQTTChatMsg msg) {
                sendMessage(msg, true);
            }

            @Override
            public void stopPlaySound(boolean isStopRecord) {
                // The flag is consumed by playCompleteCallback when the stopped player reports
                // completion.
                skipNextReload = isStopRecord;
                setPlayTipVisible(false);
                ChatGroupPage.this.speexPlayer.stop();
                stopSoundAnimations();
            }
        };
        userMap = new HashMap<>();
        pendingUserIds = new ConcurrentHashMap<>();
        imageLoader = new DnImg();
        pageStarted = false;
        groupDataListener = new OnResponseListener<GroupListData.GroupData>() {
            @Override
            public void onCacheCallback(GroupListData.GroupData data) {
            }

            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {
                // The blocking dialog is used only while no group or meeting data exists yet.
                // Later refreshes update silently.
                if(groupData == null || groupData.meeting == null){
                    if(RequestContoller.RequestState.FINISH != state){
                        if(progressDialog == null)
                            progressDialog = new ProgressDialog(getContext());
                        progressDialog.setMessage("请稍候...");
                        progressDialog.show();
                    } else {
                        if(progressDialog != null)
                            progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onResponse(GroupListData.GroupData data, String errorMsg, int requestId) {
                if(progressDialog != null)
                    progressDialog.dismiss();

                statusTips.hide();
                if(data != null){
                    // Result "-2" closes this page and shows the server message instead of
                    // updating the group.
                    if("-2".equals(data.result)){
                        Main.getInstance().closePopupPage(ChatGroupPage.this);
                        Toast.makeText(getContext(), data.message, 0).show();
                    } else {
                        if(ChatGroupPage.this.groupData != null){
                            // The server response does not carry the member list, so the one
                            // already gathered is moved onto the new object before it replaces
                            // groupData.
                            data.member = ChatGroupPage.this.groupData.member;
                        }
                        GroupManager.getInstance().updateGroupData(Configure.getLoginUid(), data);
                        ChatGroupPage.this.setGroupData(data);
                        getMemberList();
                    }
                } else {
                    // Reached only when data is null, so the failure tips are always shown here.
                    if(data==null || data.meeting==null) {
                        statusTips.showAccessFail();
                    }
                }
            }
        };
        memberCount = 0;
        memberListListener = new OnResponseListener<MemberListData>() {
            @Override
            public void onCacheCallback(MemberListData memberListData) {
                // Cached members are used only when no fresh member list has reached groupData
                // yet, and they never replace an entry already in userMap.
                if(memberListData != null && memberListData.list != null && groupData!=null && groupData.member==null){
                    for(User user :memberListData.list){
                        if(!userMap.containsKey(user.user_id))
                            userMap.put(user.user_id, user);
                    }
                    chatAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onResponse(MemberListData memberListData, String errMsg, int requestId) {
                if(progressDialog != null)
                    progressDialog.dismiss();
                if(memberListData != null && memberListData.list != null && memberListData.list.size()>0){
                    for(User user :memberListData.list){
                        userMap.put(user.user_id, user);
                        // Users found in a member page no longer need a separate profile lookup.
                        pendingUserIds.remove(user.user_id); // 列表里找到了用户资料
                    }
                    if(groupData != null){
                        if(groupData.member == null)
                            groupData.member = new ArrayList<>();
                        groupData.member.addAll(memberListData.list);
                        if(barrageLayout != null)
                            barrageLayout.notifyDataSetChanged();
                        GroupManager.getInstance().updateGroupData(Configure.getLoginUid(), groupData);
                    }
                    memberCount += memberListData.list.size();
                    chatAdapter.notifyDataSetChanged();
                    if(!closing){
                        // Member pages are fetched 100 at a time, using memberCount as the offset,
                        // until a page comes back empty. Example: after 250 members are loaded the
                        // next request starts at 250. closing stops the chain.
                        RequestUtils.getGroupMemberData(groupId, memberCount, 100, memberListListener);
                    }
                } else {
                    // After the last member page, any senders still unknown are looked up in one
                    // call on a background thread. The results are applied on the main thread, and
                    // only if the page is not closing.
                    if(pendingUserIds.size() > 0 && !closing){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A copy of the ids is taken, so the ConcurrentHashMap can
                                    // shrink on the main thread while this lookup runs.
                                    final UserInfo[] infos = com.gardenix.common.mqttchat.User.updateUserInfos(new ArrayList<String>(pendingUserIds.values()));
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            List<User> tmp = new ArrayList<>();
                                            if(!closing && infos != null){
                                                for (UserInfo info : infos) {
                                                    if(info != null && !TextUtils.isEmpty(info.id)){
                                                        User user = new User();
                                                        user.user_id = info.id;
                                                        // Users found this way get the plain member role, so
                                                        // isGroupOwner and isManager never match them.
                                                        user.user_role = GroupListData.GroupData.USER_IDENTIFY_MEMBER;
                                                        user.nickname = info.name;
                                                        user.user_icon = info.icon;
                                                        userMap.put(info.id, user);
                                                        pendingUserIds.remove(info.id);
                                                        tmp.add(user);
                                                    }
                                                }
                                                if(groupData != null){
                                                    if(barrageLayout != null)
                                                        barrageLayout.notifyDataSetChanged();

                                                    if(tmp.size() > 0){
                                                        if(groupData.member == null)
                                                            groupData.member = new ArrayList<>();
                                                        groupData.member.addAll(tmp);
                                                        GroupManager.getInstance().updateGroupData(Configure.getLoginUid(), groupData);
                                                    }

                                                    chatAdapter.notifyDataSetChanged();
                                                    GroupManager.getInstance().updateGroupData(Configure.getLoginUid(), groupData);
                                                }
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                }
                                // The flag is cleared whether the lookup succeeds or throws. On
                                // success it is cleared before the posted result runs.
                                isLoadingMembers = false;
                            }
                        }).start();
                    } else {
                        isLoadingMembers = false;
                    }
                }
            }

            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {

            }
        };
        callBackListener = new OnResponseListener<Common>() {
            @Override
            public void onCacheCallback(Common common) {
            }

            @Override
            public void onResponse(Common common, String errMsg, int msg) {
                if(progressDialog != null)
                    progressDialog.dismiss();
                if(common != null){
                    if(DataResult.isSuccess(common.result)){
                        // The message is removed locally only after the server confirms the
                        // withdraw. A failure shows the server message and leaves the list
                        // unchanged.
                        if(pendingWithdrawMsg != null){
                            withdrawMsg(pendingWithdrawMsg);
                        }
                    } else {
                        Toast.makeText(getContext(), common.message, 0).show();
                    }
                }
            }

            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {
                if(RequestContoller.RequestState.FINISH != state){
                    if(progressDialog == null)
                        progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage("请稍候...");
                    progressDialog.show();
                }
            }
        };
        silenceOperateListener = new OnResponseListener<Common>() {
            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {
                if(RequestContoller.RequestState.FINISH != state){
                    if(progressDialog == null)
                        progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage("请稍候...");
                    progressDialog.show();
                }
            }

            @Override
            public void onResponse(Common common, String errMsg, int msg) {
                if(progressDialog != null)
                    progressDialog.dismiss();
                if(common != null){
                    // Group data is fetched again whatever the result, so the silence and live
                    // state shown follow the server. The toast always shows the server message.
                    if(DataResult.isSuccess(common.result)){
                        setSilenceStatus(groupDesc);
                    }
                    RequestUtils.getGroupData(groupId, groupDataListener);
                    Toast.makeText(getContext(), common.message, 0).show();
                }
            }

            @Override
            public void onCacheCallback(Common common) {
            }
        };
        resourceListener = new OnResponseListener<ResourceData.Resource>() {

            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {
                if(RequestContoller.RequestState.FINISH != state){
                    if(progressDialog == null)
                        progressDialog = new ProgressDialog(getContext());
                    if(!progressDialog.isShowing()){
                        progressDialog.setMessage("请稍候...");
                        progressDialog.show();
                    }
                }
            }

            @Override
            public void onResponse(ResourceData.Resource resource, String errMsg, int msg) {
                if(progressDialog != null)
                    progressDialog.dismiss();
                if(resource != null){
                    if(DataResult.isSuccess(resource.result)){
                        MQTTChatMsg mqttChatMsg = new MQTTChatMsg();
                        // The server msg_id is used when present. Otherwise a locally built id
                        // keeps the message addressable. serMsgId stays empty in that case, so
                        // withdraw is not offered for it.
                        mqttChatMsg.id = TextUtils.isEmpty(resource.msg_id) ? MQTTChat.getInstance().buildMsgId() : resource.msg_id;
                        mqttChatMsg.serMsgId = resource.msg_id;
                        // pendingResource is the one set just before sendServerResource in the
                        // teacher-album branch. This listener relies on that field still holding
                        // the same request.
                        mqttChatMsg.resMsgId = pendingResource.resourceId;
                        mqttChatMsg.snapshotId = resource.snapshot_id;
                        mqttChatMsg.resType = pendingResource.resourceType;
                        // The remote image is used when known, and the local thumbnail otherwise.
                        mqttChatMsg.thumb =  TextUtils.isEmpty(pendingResource.imageUrl) ? pendingResource.localThumb : pendingResource.imageUrl;
                        mqttChatMsg.resId = pendingResource.resourceId;
                        mqttChatMsg.type = 1;
                        mqttChatMsg.msgType = "resource";
                        mqttChatMsg.time = System.currentTimeMillis() / 1000;
                        if("group".equals(pendingResource.receiveType)){
                            mqttChatMsg.groupId = pendingResource.receiveId;
                            // Group messages take their time from getNextMsgTime rather than the
                            // clock value set above. Only direct messages keep the plain current
                            // time.
                            mqttChatMsg.time = getNextMsgTime(pendingResource.receiveId);
                        } else {
                            mqttChatMsg.uid = pendingResource.receiveId;
                        }
                        mqttChatMsg.content = Utils.getUBBFirstString(pendingResource.description);
                        mqttChatMsg.msgDst = pendingResource.receiveType;
                        mqttChatMsg.cardTitle = pendingResource.title;
                        mqttChatMsg.status = 2;
                        mqttChatMsg.price = pendingResource.price;
                        // The message is stored before it is shown, so it is already persisted
                        // when addMessage runs.
                        MQTTChatMsgDb.getInstance().add(mqttChatMsg, Utils.buildGroupDbDir(Configure.getLoginUid()));
                        addMessage(mqttChatMsg, true);
                    }
                    Toast.makeText(getContext(), resource.message, 0).show();
                }
            }

            @Override
            public void onCacheCallback(ResourceData.Resource resource) {
            }
        };
        isLoadingNewMsgs = false;
        newerMsgsListener = new OnResponseListener<Common>() {
            @Override
            public void onCacheCallback(Common common) {
            }

            @Override
            public void onResponse(Common common, String errMsg, int msg) {
                // The response body is read through getJsonString() rather than the parsed Common
                // object. Messages come from "data.list" as JSON strings and are used only when
                // "code" is 200. Entries that fail to parse are skipped.
                String josn = getJsonString();
                PLog.out("msg json = "+josn);
                if(progressDialog != null)
                    progressDialog.dismiss();
                statusTips.hide();
                isLoadingNewMsgs = false;
                final ArrayList<MQTTChatMsg> mqttChatMsgs = new ArrayList<MQTTChatMsg>();
                if(!TextUtils.isEmpty(josn)){
                    JSONQuery jsonQuery = new JSONQuery(josn);
                    if(jsonQuery.getInt("code") == 200){
                        try {
                            JSONArray jsonArray = jsonQuery.getJSONArray("data.list");
                            if(jsonArray != null){
                                for(int i=0; i<jsonArray.length(); i++){
                                    String json = jsonArray.getString(i);
                                    if(!TextUtils.isEmpty(json)){
                                        MQTTChatMsg chatMsg = MQTTChat.getInstance().stringToMsg(json);
                                        if(chatMsg != null)
                                            mqttChatMsgs.add(chatMsg);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(mqttChatMsgs != null && mqttChatMsgs.size() > 0){
                    newerPageCount += mqttChatMsgs.size();
                    allMsgs.addAll(mqttChatMsgs);
                    queueSoundDownloads(mqttChatMsgs);
                    for(int i=0; i<mqttChatMsgs.size(); i++){
                        // Messages loaded from the server get status 2, the same value given to
                        // received messages, before they are stored or shown.
                        mqttChatMsgs.get(i).status = 2;
                    }
                    // The first message of each page always gets a time label. Every later one
                    // gets a label when it is more than timeDisplayInterval seconds from its
                    // predecessor. Example: times 100, 200 and 500 label 100 and 500 (500 - 200 =
                    // 300 > 240), but not 200.
                    int gcount = 0;
                    for(int i=0; i<mqttChatMsgs.size(); i++){
                        if(i == 0){
                            msgIds.add(mqttChatMsgs.get(i).id);
                        } else if(Math.abs(mqttChatMsgs.get(i).time - mqttChatMsgs.get(i-1).time) > timeDisplayInterval){
                            msgIds.add(mqttChatMsgs.get(i).id);
                        }
                        if(isGroupOwner(mqttChatMsgs.get(i).uid))
                            gcount+=1;
                    }
                    // The database write runs on a separate thread. The list is final and is not
                    // modified after this point, so the thread and the UI code can share it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MQTTChatMsgDb.getInstance().updateGroupMsgBySeq(mqttChatMsgs, Utils.buildGroupDbDir(Configure.getLoginUid()));
                        }
                    }).start();

                    // Same rule as for older pages, but it continues towards newer messages
                    // (loadHistory(false, ...)).
                    if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)) {
                        int copyAdCount = 0;
                        for (MQTTChatMsg chatMsg : allMsgs){
                            if(isGroupOwner(chatMsg.uid)){
                                copyAdCount = 1;
                                break;
                            }
                        }
                        if(gcount < 1 && copyAdCount!=0){
                            loadHistory(false, adminPageSize);
                        } else {
                            refreshLayout.onRefreshFinish();
                        }
                    } else {
                        refreshLayout.onRefreshFinish();
                    }

                    if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)) {
                        if(gcount>0)
                            refreshTeacherMessages(false);
                    } else {
                        // Newer messages are appended only in "all" mode. In teacher-only mode,
                        // refreshTeacherMessages rebuilds displayMsgs from allMsgs instead.
                        displayMsgs.addAll(mqttChatMsgs);
                        chatAdapter.notifyDataSetChanged();
                    }
                } else {
                    statusTips.hide();
                    // An empty or failed page marks the newest end as reached. Here the server
                    // gave no messages at all.
                    isAllNewLoaded = true;
                    refreshLayout.onRefreshFinish();
                }
                isLoadingMsgs = false;
            }

            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {
                // isLoadingMsgs follows the request state, so it is cleared on FINISH even when
                // onResponse returns early.
                isLoadingMsgs = RequestContoller.RequestState.FINISH != state;
                // A blocking progress dialog is shown only for an ended live session with nothing
                // displayed yet. Otherwise the pull-to-refresh indicator is the only feedback.
                if(GroupListData.Meeting.STATUS_LIVE_END.equals(liveStatus) && displayMsgs.size() == 0){
                    if(RequestContoller.RequestState.FINISH != state){
                        if(progressDialog == null)
                            progressDialog = new ProgressDialog(getContext());
                        progressDialog.setMessage("请稍候...");
                        progressDialog.show();
                    } else {
                        progressDialog.dismiss();
                    }
                }

            }
        };
        olderMsgsListener = new OnResponseListener<Common>() {
            @Override
            public void onCacheCallback(Common common) {
            }

            @Override
            public void onResponse(Common common, String errMsg, int msg) {
                String josn = getJsonString();
                PLog.out("msg json = "+josn);
                statusTips.hide();
                if(progressDialog != null)
                    progressDialog.dismiss();

                // When ignoreNextHistory is set and rows are already shown, this one response is
                // dropped unparsed. The flag is cleared on both branches, so only a single
                // response is ever skipped.
                if(ignoreNextHistory && displayMsgs.size()>0){
                    ignoreNextHistory = false;
                } else {
                    ignoreNextHistory = false;
                    final ArrayList<MQTTChatMsg> mqttChatMsgs = new ArrayList<MQTTChatMsg>();
                    if(!TextUtils.isEmpty(josn)){
                        JSONQuery jsonQuery = new JSONQuery(josn);
                        if(jsonQuery.getInt("code") == 200){
                            try {
                                JSONArray jsonArray = jsonQuery.getJSONArray("data.list");
                                if(jsonArray != null){
                                    for(int i=0; i<jsonArray.length(); i++){
                                        String json = jsonArray.getString(i);
                                        if(!TextUtils.isEmpty(json)){
                                            PLog.out("his msg = "+json);
                                            MQTTChatMsg chatMsg = MQTTChat.getInstance().stringToMsg(json);
                                            if(chatMsg != null)
                                                mqttChatMsgs.add(chatMsg);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(mqttChatMsgs != null && mqttChatMsgs.size() > 0){
                        olderPageCount += mqttChatMsgs.size();
                        // Older pages are prepended, so allMsgs stays in ascending time order with
                        // the oldest message first.
                        allMsgs.addAll(0, mqttChatMsgs);
                        queueSoundDownloads(mqttChatMsgs);
                        for(int i=0; i<mqttChatMsgs.size(); i++){
                            mqttChatMsgs.get(i).status = 2;
                        }

                        int gcount = 0;
                        for(int i=0; i<mqttChatMsgs.size(); i++){
                            if(i == 0){
                                msgIds.add(mqttChatMsgs.get(i).id);
                            } else if(Math.abs(mqttChatMsgs.get(i).time - mqttChatMsgs.get(i-1).time) > timeDisplayInterval){
                                msgIds.add(mqttChatMsgs.get(i).id);
                            }
                            if(isGroupOwner(mqttChatMsgs.get(i).uid))
                                gcount+=1;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MQTTChatMsgDb.getInstance().updateGroupMsgBySeq(mqttChatMsgs, Utils.buildGroupDbDir(Configure.getLoginUid()));
                            }
                        }).start();

                        // In teacher-only mode, a page with no owner messages would add nothing
                        // visible. If allMsgs holds at least one owner message, another, larger
                        // page (adminPageSize, 100) is requested in the same direction. Otherwise
                        // the pull-to-refresh is finished.
                        if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)) {
                            int copyAdCount = 0;
                            for (MQTTChatMsg chatMsg : allMsgs){
                                if(isGroupOwner(chatMsg.uid)){
                                    copyAdCount = 1;
                                    break;
                                }
                            }
                            if(gcount < 1 && copyAdCount!=0){
                                loadHistory(true, adminPageSize);
                            } else {
                                refreshLayout.onRefreshFinish();
                            }
                        } else {
                            refreshLayout.onRefreshFinish();
                        }

                        if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)){
                            if(gcount>0){
                                refreshTeacherMessages(false);
                                // In teacher-only mode, only the gcount prepended teacher rows
                                // move above the current view, so the selection shifts by gcount
                                // rather than by the page size.
                                listView.setSelection(gcount);
                            }
                        } else {
                            displayMsgs.clear();
                            displayMsgs.addAll(allMsgs);
                            chatAdapter.notifyDataSetChanged();
                            // Keeps the row that was on top before the prepend in place. Example:
                            // after 50 older messages are inserted, the former first row is now at
                            // index 50.
                            listView.setSelection(mqttChatMsgs.size());
                        }
                    } else {
                        isAllOldLoaded = true;
                        refreshLayout.onRefreshFinish();
                    }
                    isLoadingMsgs = false;
                }
            }

            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {
                isLoadingMsgs = RequestContoller.RequestState.FINISH != state;
                if(GroupListData.Meeting.STATUS_LIVE_END.equals(liveStatus) && displayMsgs.size() == 0){
                    if(RequestContoller.RequestState.FINISH != state){
                        if(progressDialog == null)
                            progressDialog = new ProgressDialog(getContext());
                        progressDialog.setMessage("请稍候...");
                        progressDialog.show();
                    } else {
                        progressDialog.dismiss();
                    }
                }
                if(RequestContoller.RequestState.FINISH == state && progressDialog != null){
                    progressDialog.dismiss();
                }
            }
        };
        sendMsgListener = new MessageManager.SendMsgListener(){

            @Override
            public void finish(final MQTTChatMsg msg, final boolean success) {
                // The progress entry is dropped before the UI update, so a rebound row does not
                // show a stale percentage.
                imageProgressMap.remove(msg.id);
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Only the visible row is updated directly. updateMsgStatus records the
                        // result (0 failed, 1 sent) so rows bound later show the right state.
                        int childCount = listView.getChildCount();
                        for (int j = 0; j < childCount; j++) {
                            View view = listView.getChildAt(j);
                            if (view instanceof ChatAdapter.BaseAction) {
                                MQTTChatMsg msg2 = ((ChatAdapter.BaseAction) view).getItemInfo();
                                if(msg2 != null && msg != null && msg.id!=null && msg.id.equals(msg2.id)){
                                    ChatAdapter.BaseAction baseAction = (ChatAdapter.BaseAction) view;
                                    if(!success){
                                        updateMsgStatus(msg.id, 0);
                                        PLog.out("发送失败 :");
                                        baseAction.setMessageState(ChatAdapter.MessageState.SEND_FAIL);
                                    } else {
                                        updateMsgStatus(msg.id, 1);
                                        PLog.out("发送成功:");
                                        // A sent message joins the sound queue only after the send
                                        // succeeds.
                                        addSoundToQueue(msg);
                                        baseAction.setMessageState(ChatAdapter.MessageState.NORMAL);
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onWriteProgress(final MQTTChatMsg sendMsg, final int progress) {
                uiHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        int childCount = listView.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View view = listView.getChildAt(i);
                            if (view instanceof ChatAdapter.BaseAction && view instanceof ChatAdapter.ImageAction) {
                                String str= String.valueOf(progress)+"%";
                                // The percentage is kept per message id, so a row that scrolls
                                // back into view can show it through getImageProgress.
                                imageProgressMap.put(sendMsg.id,str);
                                MQTTChatMsg msg = ((ChatAdapter.BaseAction) view).getItemInfo();
                                if (sendMsg != null && sendMsg.msgType.equals("image") && sendMsg.id.equals(msg.id)) {
                                    if (view instanceof ChatAdapter.ImageAction) {
                                        ChatAdapter.ImageAction imageAction = (ChatAdapter.ImageAction) view;
                                        imageAction.onProgress(sendMsg, progress);
                                    }
                                    // Message ids are unique, so the scan stops at the first
                                    // matching row.
                                    return;
                                }
                            }
                        }
                    }
                });
            }
        };
        receiveListener = new MQTTChat.OnReceiveListener(){

            @Override
            public void onReceivedHistoryMsg(MQTTChatMsg[] msgs) {
                // Only the first message decides whether the batch belongs to this group chat.
                // Mixed batches are not filtered per message.
                if(msgs != null && msgs.length > 0 && "group".equals(msgs[0].msgDst) && groupId.equals(msgs[0].groupId)){
                    if(allMsgs.size() > 0){
                        int lastPeerMsgSeq = 0;
                        // Scans from the newest message backwards and takes the first msgSeq that
                        // is not negative. If every seq is negative, the loop ends holding the seq
                        // of the oldest message.
                        for (int i = allMsgs.size()-1; i >= 0; i--) {
                            lastPeerMsgSeq = allMsgs.get(i).msgSeq;
                            if(lastPeerMsgSeq >= 0){
                                break;
                            }
                        }
                        // A gap of five or more sequence numbers between the first pushed message
                        // and the newest local one means messages were missed. Local state is then
                        // thrown away and paging restarts. Example: newest local seq 120 and
                        // pushed seq 126 gives 6, so everything resets; pushed seq 124 gives 4, so
                        // the messages are appended.
                        int tmpDis = msgs[0].msgSeq - lastPeerMsgSeq;
                        LogWriter.getInstance().print("onReceivedHistoryMsg 群聊聊天超过历史推送条数或者重连发现漏收  相隔 :"+tmpDis);
                        if(tmpDis >= 5){
                            isAllOldLoaded = false;
                            olderPageCount = 1;
                            // Clearing chatTargetId and resetting olderPageCount to 1 makes the
                            // next history request start again from the newest page.
                            chatTargetId = "";
                            cachedMsgs.clear();
                            allMsgs.clear();
                            displayMsgs.clear();
                            chatAdapter.notifyDataSetChanged();
                        }
                    }

                    for (int i = 0; i < msgs.length; i++) {
                        // Messages sent by the logged-in user are skipped for display, but the
                        // whole batch, own messages included, is saved below.
                        if (!Configure.getLoginUid().equals(msgs[i].uid)) {
                            boolean contain = false;
                            for(int k=allMsgs.size()-1; k>=0; k--){
                                if(containsMessage(msgs[i])){
                                    contain = true;
                                    break;
                                }
                            }

                            // A withdraw notice removes the message named by typeId and is never
                            // shown itself.
                            if("withdraw".equals(msgs[i].msgType)){
                                removeMessageById(msgs[i].typeId);
                                contain = true;
                            }
                            if(!contain){
                                msgs[i].status = 2;
                                if(GroupChatInputLayout.VIS_TYPE_ALL.equals(visType)){
                                    addMessage(msgs[i], true);
                                } else if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType) && groupData != null && groupData.user!=null && groupData.user.user_id.equals(msgs[i].uid)){
                                    addMessage(msgs[i], true);
                                } else {
                                    // Hidden in teacher-only mode but kept in allMsgs so it
                                    // appears when the view switches back to "all".
                                    allMsgs.add(msgs[i]);
                                }
                            }
                        }
                    }
                    saveMsgsToDb(msgs);
                }
            }

            @Override
            public void onReceivedMsg(MQTTChatMsg msg) {
                // Group messages pass here, and so do group_state messages addressed to this
                // group. Among state changes, only silence statuses are handled.
                if ("group".equals(msg.msgDst) || ("group_state".equals(msg.msgType) && groupId.equals(msg.groupId))) {
                    if("group_state".equals(msg.msgType)){
                        if(GroupListData.GroupData.isSlienceStatus(msg.groupState)){
                            groupDesc = msg.groupState;
                            setSilenceStatus(groupDesc);
                            addMessage(getSilenceMsg(), autoScroll);
                        }
                    } else if("withdraw".equals(msg.msgType)){
                        removeMessageById(msg.typeId);
                    } else {
                        // Messages whose uid is the logged-in user are ignored here, because this
                        // page adds its own sent messages locally.
                        if(!Configure.getLoginUid().equals(msg.uid)){
                            msg.status = 2;
                            // The message is written to the database before the duplicate check,
                            // so a repeated message is still saved. Only its display is skipped.
                            saveMsgsToDb(new MQTTChatMsg[]{msg});
                            for(int i=allMsgs.size()-1; i>=0; i--){
                                if(containsMessage(msg))
                                    return;
                            }

                            // In "all" mode every message is shown. In teacher-only mode only
                            // messages from groupData.user are shown. The rest go into allMsgs
                            // alone, so switching back to "all" shows them.
                            if(GroupChatInputLayout.VIS_TYPE_ALL.equals(visType)){
                                addMessage(msg, autoScroll);
                            } else if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType) && groupData != null && groupData.user!=null && groupData.user.user_id.equals(msg.uid)){
                                addMessage(msg, autoScroll);
                            } else {
                                allMsgs.add(msg);
                            }
                            // While a voice recording is in progress, the app-level message
                            // notification is updated for each new message.
                            if(isRecording){
                                Main.getInstance().updateMsgNotification();
                            }
                        }
                    }
                }
            }
        };
        connectListener = new MQTTConnection.ConnectListener() {

            @Override
            public void onAutoReconnected(boolean isSucc) {
                if(messageProgressBar != null && isSucc) {
                    messageProgressBar.setVisibility(View.GONE);
                } else if(messageProgressBar != null) {
                }
                if(isSucc){
                    LogWriter.getInstance().print("onAutoReconnected success refresh... ");
                    // After a reconnect, the group is joined again only while the live session has
                    // not ended. Group data is always fetched again.
                    if(!GroupListData.Meeting.STATUS_LIVE_END.equals(groupData.meeting.live_status))
                        GroupManager.getInstance().addGroup(Configure.getLoginUid(), groupId);
                    RequestUtils.getGroupData(groupId, groupDataListener);
                }
            }

            @Override
            public void onAutoReconnecting() {
                if(messageProgressBar != null) {
                }
            }

            @Override
            public void onConnectLost(boolean isReconnect) {
            }

            @Override
            public void onConnected(boolean isReconnect) {
                if(messageProgressBar != null && isReconnect) {
                    messageProgressBar.setVisibility(View.GONE);
                } else if(messageProgressBar != null) {
                }
                if(isReconnect){
                    RequestUtils.getGroupData(groupId, groupDataListener);
                }
            }

            @Override
            public void onConnecting() {
                if(messageProgressBar != null) {
                }
            }
        };
        resourceStateListener = new UploadSendManager.OnResourceStateChangeListener() {
            @Override
            public void onComplete(ResourceInfo resourceInfo) {

            }

            @Override
            public void onLoading(ResourceInfo resourceInfo, long loadLength, long totalLength, int length) {
                if(resourceInfo != null){
                    int childCount = listView.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View view = listView.getChildAt(i);
                        if (view != null && view instanceof ChatAdapter.ResourceAction && view instanceof ChatAdapter.BaseAction) {
                            ChatAdapter.BaseAction baseAction = (ChatAdapter.BaseAction)view;
                            MQTTChatMsg msg = baseAction.getItemInfo();
                            // Upload progress is matched through the local resource id that the
                            // message carries in assistId.
                            if(resourceInfo.localId.equals(msg.assistId)){
                                ChatAdapter.ResourceAction resourceAction = (ChatAdapter.ResourceAction)view;
                                resourceAction.onResourceProgerssChange(resourceInfo, resourceInfo.progress);
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public void onStateChange(ResourceInfo resourceInfo) {
                if(resourceInfo != null){
                    int childCount = listView.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View view = listView.getChildAt(i);
                        if (view != null && view instanceof  ChatAdapter.ResourceAction) {
                            ChatAdapter.ResourceAction resourceAction = (ChatAdapter.ResourceAction)view;
                            resourceAction.onResourceStateChange(resourceInfo);
                        }
                    }

                    // sendType 3 is the value this page gives group sends. The icon toast appears
                    // only when such a send to this group finishes.
                    if(3==resourceInfo.sendType && resourceInfo.messageState== MessageStateMonitor.ResourceMsgState.FINISH &&  resourceInfo.receiveId.equals(groupId)){
                        ImageView iconImageView = new ImageView(getContext());
                        iconImageView.setImageResource(R.drawable.chat_resource_send_icon);
                        android.widget.Toast toast = new android.widget.Toast(getContext());
                        toast.setDuration(android.widget.Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setView(iconImageView);
                        toast.show();
                    }
                }
            }
        };
        ignoreNextHistory = false;
        olderPageCount = 1;
        newerPageCount = 1;
        canLoadMore = true;
        pageSize = 50;
        adminPageSize = 100;
        refreshListener = new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onLoadMore() {
                loadMessages(false);
            }

            @Override
            public void onRefresh() {
                loadMessages(true);
            }

            @Override
            public void onSlidingFinish() {

            }
        };
        cameraImagePath = null;
        itemChooseListener = new GroupChooseMoreList.OnItemChooseListener() {

            @Override
            public void onItemChoose(int pos) {
                switch (pos) {
                    case 1:
                        // The third option, choosing from the teacher's album, is offered only to
                        // managers. It also needs groupData.user before it acts.
                        final String[] items2 = isManager(Configure.getLoginUid()) ? new String[]{"新建私货", "从私货库选择", "讲师私货"} : new String[]{"新建私货", "从私货库选择"};
                        final AlertBtmChooseDialog dialog3 = new AlertBtmChooseDialog(getContext());
                        dialog3.setChoooseItems(items2);
                        dialog3.setOnChooseListener(new AlertBtmChooseDialog.OnItemChooseListener() {
                            @Override
                            public void OnCancel() {
                                dialog3.dismiss();
                            }

                            @Override
                            public void OnItemChoose(int pos) {
                                dialog3.dismiss();
                                if(pos == 0){ // 拍摄上传资源
                                    ResourceInfo resourceInfo = new ResourceInfo();
                                    resourceInfo.receiveId = groupId;
                                    resourceInfo.sendType = 3;
                                    resourceInfo.receiveType = "group";
                                    SendMsgPage sendMsgPage = new SendMsgPage(getContext());
                                    sendMsgPage.setResourceInfo(resourceInfo);
                                    sendMsgPage.openCameraRecordPage();
                                    Main.getInstance().popupPage(sendMsgPage);
                                } else if(pos == 1){
                                    final AlbumListPage albumListPage = new AlbumListPage(getContext());
                                    albumListPage.setPageType(2);
                                    albumListPage.showPrivete(true); // 设置私有相册显示
                                    albumListPage.setUserId(Configure.getLoginUid());
                                    Main.getInstance().popupPage(albumListPage);
                                    albumListPage.setOnResourceChooseListener(new AlbumListPage.OnResourceChooseListener() {
                                        @Override
                                        public void onChooseAlbum(List<AlbumsListData.Album> albums) {
                                        }

                                        @Override
                                        public void onChooseResource(List<ResourceData.Resource> resources) {
                                            Main.getInstance().closePopupPage(albumListPage);
                                            if(resources != null && resources.size() > 0){
                                                ResourceInfo resourceInfo = new ResourceInfo();
                                                ResourceData.Resource resource = resources.get(0);
                                                resourceInfo.resourceId = resource.resource_id;
                                                resourceInfo.resourceType = resource.resource_type;
                                                resourceInfo.resourceLevel = resource.resource_level;
                                                resourceInfo.price = resource.price;
                                                resourceInfo.resourceUrls = resource.resource_urls;
                                                resourceInfo.key = resource.resource_key;
                                                resourceInfo.resourceThumbUrl = resource.resource_thumb;
                                                resourceInfo.imageUrl = resource.image;
                                                resourceInfo.albumId = resource.album_id;
                                                resourceInfo.title = resource.title;
                                                resourceInfo.md5Num = resource.resource_md5;
                                                resourceInfo.m3u8IsComplete = 1;
                                                resourceInfo.previewStartTime = resource.preview_start;
                                                resourceInfo.previewEndTime = resource.preview_end;
                                                if(!TextUtils.isEmpty(resource.description)){
                                                    UBBParser ubbParser = new UBBParser();
                                                    if(ubbParser.parse(resource.description)){
                                                        resourceInfo.description = Utils.getUBBPostJson(ubbParser.getRichObjects()).toString();
                                                    }
                                                }
                                                resourceInfo.receiveId = groupId;
                                                resourceInfo.sendType = 3;
                                                resourceInfo.receiveType = "group";
                                                SendMsgPage sendMsgPage = new SendMsgPage(getContext());
                                                // Resources from the user's own album go to a
                                                // preview page first instead of being sent
                                                // immediately.
                                                sendMsgPage.openResourcePreviewPage(resourceInfo);
                                                Main.getInstance().popupPage(sendMsgPage);
                                            }
                                        }
                                    });
                                } else if(pos == 2 && groupData != null && groupData.user!=null && !TextUtils.isEmpty(groupData.user.user_id)){
                                    final AlbumListPage albumListPage2 = new AlbumListPage(getContext());
                                    albumListPage2.setPageType(2);
                                    albumListPage2.showPrivete(true); // 设置私有相册显示
                                    albumListPage2.setUserId(groupData.user.user_id);
                                    Main.getInstance().popupPage(albumListPage2);
                                    albumListPage2.setOnResourceChooseListener(new AlbumListPage.OnResourceChooseListener() {
                                        @Override
                                        public void onChooseAlbum(List<AlbumsListData.Album> albums) {
                                        }

                                        @Override
                                        public void onChooseResource(List<ResourceData.Resource> resources) {
                                            Main.getInstance().closePopupPage(albumListPage2);
                                            if(resources != null && resources.size() > 0){
                                                pendingResource = new ResourceInfo();
                                                ResourceData.Resource resource = resources.get(0);
                                                pendingResource.resourceId = resource.resource_id;
                                                pendingResource.resourceType = resource.resource_type;
                                                pendingResource.resourceLevel = resource.resource_level;
                                                pendingResource.price = resource.price;
                                                pendingResource.resourceUrls = resource.resource_urls;
                                                pendingResource.key = resource.resource_key;
                                                pendingResource.resourceThumbUrl = resource.resource_thumb;
                                                pendingResource.imageUrl = resource.image;
                                                pendingResource.albumId = resource.album_id;
                                                pendingResource.title = resource.title;
                                                pendingResource.previewStartTime = resource.preview_start;
                                                pendingResource.previewEndTime = resource.preview_end;
                                                if(!TextUtils.isEmpty(resource.description)){
                                                    UBBParser ubbParser = new UBBParser();
                                                    if(ubbParser.parse(resource.description)){
                                                        pendingResource.description = Utils.getUBBPostJson(ubbParser.getRichObjects()).toString();
                                                    }
                                                }
                                                pendingResource.receiveId = groupId;
                                                pendingResource.sendType = 3;
                                                pendingResource.receiveType = "group";
                                                // Unlike the own-album branch, this sends directly
                                                // to the server, and the result arrives in
                                                // resourceListener through pendingResource.
                                                RequestUtils.sendServerResource(pendingResource, resourceListener);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        dialog3.show();
                        break;
                    case 2: //图片
                        final AlertBtmChooseDialog dialog2 = new AlertBtmChooseDialog(getContext());
                        dialog2.setChoooseItems(new String[]{"相机拍照", "从本地相册选"});
                        dialog2.setOnChooseListener(new AlertBtmChooseDialog.OnItemChooseListener() {
                            @Override
                            public void OnCancel() {
                                dialog2.dismiss();
                            }

                            @Override
                            public void OnItemChoose(int pos) {
                                dialog2.dismiss();
                                if(pos == 0){
                                    File destDir = new File(Utils.getSdcardPath() + "/Dowhat/camera");
                                    if (!destDir.exists())
                                        destDir.mkdirs();
                                    String filePath = System.currentTimeMillis() + ".img";
                                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                    // The camera writes to this file, and cameraImagePath must
                                    // name the same file so the result for CAMERA_REQUEST_CODE can
                                    // be read back. getContext() must be an Activity.
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Utils.getSdcardPath() + "/Dowhat/camera", filePath)));
                                    ((Activity) getContext()).startActivityForResult(intent, CAMERA_REQUEST_CODE);
                                    cameraImagePath = Utils.getSdcardPath() + "/Dowhat/camera" + File.separator +filePath;
                                } else if(pos == 1){
                                    photoPicker = new ChatPhotoPickerPage(getContext());
                                    photoPicker.setMode(1);
                                    photoPicker.setDataType(1);
                                    // Up to 9 images can be chosen at once.
                                    photoPicker.setChooseMaxNumber(9);
                                    photoPicker.setOnChooseListener(new ChatPhotoPickerPage.OnChooseImageListener() {
                                        @Override
                                        public void onChoose(ImageStore.ImageInfo[] imageInfos) {
                                            if(photoPicker != null)
                                                Main.getInstance().closePopupPage(photoPicker);
                                            if(imageInfos != null && imageInfos.length > 0){
                                                sendImages(imageInfos);
                                            }
                                        }
                                    });
                                    Main.getInstance().popupPage(photoPicker);
                                }
                            }
                        });
                        dialog2.show();
                        break;
                    case 3:
                        if (GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(userRole) || GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(userRole)) {
                            // Toggles between ON and OFF based on the last known groupDesc. Only
                            // admin and manager roles can send the request.
                            RequestUtils.groupSilenceOperate(groupId, GroupListData.GroupData.SILENCE_STATUS_ON.equals(groupDesc) ? GroupListData.GroupData.SILENCE_STATUS_OFF : GroupListData.GroupData.SILENCE_STATUS_ON, silenceOperateListener);
                        }
                        break;

                    case 4:
                        // Ending is refused before the live session starts. Otherwise it needs
                        // confirmation, which the "确定" button gives through the negative-button
                        // slot.
                        if(GroupListData.Meeting.STATUS_LIVE_BEFORE_START.equals(liveStatus)){
                            Toast.makeText(getContext(), "直播未开始", 0).show();
                        } else {
                            final AlertDialog dialog = new AlertDialog(getContext());
                            dialog.setMessage("结束直播后，所有人都不可以发言!是否结束直播？");
                            dialog.setPositiveButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setNegativeButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // The close request reuses silenceOperateListener, so group
                                    // data is fetched again afterwards.
                                    RequestUtils.closeMettingOperate(null, groupId, silenceOperateListener);
                                }
                            });
                            dialog.show();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        recordLayoutListener = new GroupChatInputLayout.OnRecordLayoutListener(){

            @Override
            public void cancelRecord() {
                cancelRecording();
            }

            @Override
            public void onMoveOutSize(boolean isOutView) {
                isSendingVoice = isOutView;
                if(isOutView){
                    recordVoiceTips.setAmplitudeLevelTips(0, isOutView);
                }
            }

            @Override
            public void recordSound() {
                startRecording();
            }

            @Override
            public void upToStop() {
                finishRecording();
            }
        };
        inputOperatListener = new GroupChatInputLayout.OnInputOperatListener() {
            @Override
            public void onSend(String content) {
                if(!TextUtils.isEmpty(content)){
                    // long text is sent in chunks of 500 characters
                    if(content.length()/500 > 0){
                        int len = content.length()/500 + (content.length()%500 == 0 ? 0:1);
                        String[] contentChunks = new String[len];
                        for(int i=0, j=0; i<content.length() && j<len; i+=500, j+=1){
                            // The last chunk is cut at the end of the string, so substring never
                            // goes past content.length().
                            if(i+500 < content.length()){
                                contentChunks[j] = content.substring(i, i+500);
                            } else {
                                contentChunks[j] = content.substring(i, content.length());
                            }
                        }
                        for (String contentChunk : contentChunks) {
                            sendTextMessage(contentChunk);
                        }
                    } else {
                        sendTextMessage(content);
                    }
                }
            }

            @Override
            public boolean onVisMsgTypeChange(String type) {
                if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(type)) {
                    ThirdPartyStat.onEvent(getContext(), "1330013", "看讲师");
                    // Teacher-only mode is entered only if refreshTeacherMessages succeeds. The
                    // return value tells the input layout whether to switch.
                    boolean succ = refreshTeacherMessages(true);
                    if(succ){
                        visType = type;
                        if(speexPlayer != null && playingMsg != null && speexPlayer.isPlaying()){
                            // A playing message counts as the teacher's when the owner sent it, or
                            // when it is the user's own message and the user is the owner.
                            // Anything else is skipped by playing the next sound.
                            boolean playMsgIsTeacher = isGroupOwner(playingMsg.uid) || (playingMsg.type == 1 && isGroupOwner(Configure.getLoginUid()));
                            if(!playMsgIsTeacher)
                                playNextSound();
                        }
                    }
                    return succ;
                } else {
                    // Returning to "all" rebuilds the display from allMsgs, which also holds the
                    // messages hidden in teacher-only mode.
                    displayMsgs.clear();
                    displayMsgs.addAll(allMsgs);
                    chatAdapter.notifyDataSetChanged();
                    visType = type;
                    // The view jumps to the newest message only while the session has not ended.
                    if(groupData.meeting != null && !GroupListData.Meeting.STATUS_LIVE_END.equals(liveStatus)){
                        listView.setSelection(displayMsgs.size()-1);
                    }
                    return true;
                }
            }
        };
        recordListener = new AudioRecordHandler.OnRecordListener() {

            @Override
            public void onAmplitudeChanged(int amplitude, short[] buffer, int size) {
                // A value of 11 makes the branch below show the amplitude whenever there is no
                // recorder. The countdown appears only in the last 10 seconds.
                int leftTime = 11;
                if(recorder != null)
                    leftTime = (recorder.getMaxTime() - recorder.getRecordTime()) / 1000;
                if(leftTime <= 10){
                    // what 1 carries the amplitude level and what 2 the seconds left. Both go
                    // through uiHandler because this callback is not assumed to run on the main
                    // thread.
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.arg1 = leftTime;
                    uiHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    // Scales the raw amplitude to the tips level. Example: 8000 * 60 / 16000 = 30.
                    // The multiplication happens first, so integer division does not drop
                    // everything to 0.
                    msg.arg1 = amplitude * 60 / 16000;
                    uiHandler.sendMessage(msg);
                }
            }

            @Override
            public void onTimeout() {
                // The input layout is told about the timeout before finishRecording runs on the
                // main thread, so it can tell a timeout from a user release.
                inputLayout.setTimeOut(true);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishRecording();
                    }
                });
            }
        };
        uiHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        recordVoiceTips.setAmplitudeLevelTips(msg.arg1, isSendingVoice);
                        break;
                    case 2:
                        recordVoiceTips.setTimeTips(""+msg.arg1, isSendingVoice);
                        break;
                    default:
                        break;
                }
            }

        };
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == backButton){
                    ((Activity) getContext()).onBackPressed();
                } else if(v == groupInfoButton){
                    if(groupData != null){
                        GroupInfoPage page = new GroupInfoPage(getContext());
                        page.setGroupData(groupData);
                        Main.getInstance().popupPage(page, true);
                    }
                } else if(v == moveToLiveLayout){
                    ThirdPartyStat.onEvent(getContext(), "1330014", "回到播放位置");
                    // The view scrolls only when the playing message is currently displayed.
                    if(playingMsg != null && displayMsgs.contains(playingMsg)){
                        int index = displayMsgs.indexOf(playingMsg);
                        listView.smoothScrollToPosition(index, index);
                        setPlayTipVisible(false);
                    }
                } else if(v == topButton){
                    scrollToTop();
                } else if(v == bottomButton){
                    scrollToBottom();
                } else if(v == cancelReplyButton){
                    cancelReply();
                } else if(v == replyText){
                    // Tapping the reply bar toggles between one line and three lines.
                    if(replyText.getMaxLines() > 1){
                        replyText.setMaxLines(1);
                    } else {
                        replyText.setMaxLines(3);
                    }
                }
            }
        };
        imageProgressMap = new HashMap<>();
        loadSoundListener = new FileLoader.LoadSoundFinishListener() {
            @Override
            public void onCurrentLoadSoundFinish(final MQTTChatMsg msg, boolean success) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int childCount = listView.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View view = listView.getChildAt(i);
                            if (view instanceof ChatAdapter.SoundAction && view instanceof ChatAdapter.BaseAction) {
                                ChatAdapter.BaseAction action = (ChatAdapter.BaseAction) view;
                                MQTTChatMsg itemInfo = action.getItemInfo();
                                if(itemInfo != null && itemInfo.soundUrl != null && itemInfo.soundUrl.length() > 0
                                        && (itemInfo.soundUrl.equals(msg.soundUrl) || itemInfo.soundUrl.equals(fileLoader.getLocalPath(msg.soundUrl)))){
                                    action.setMessageState(ChatAdapter.MessageState.NORMAL);
                                    ((ChatAdapter.SoundAction) view).updateSoundLength(itemInfo.soundLength);
                                    return;
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onDelayLoadSoundFinish(MQTTChatMsg msg, boolean success) {
                // Sounds finished by a delayed download are added without scrolling, so the
                // reading position is kept.
                addMessage(msg, false);
            }
        };
        delayMs = 1000;
        meetingJoinListener = new OnResponseListener<GroupMemberData>() {
            @Override
            public void onCacheCallback(GroupMemberData groupMemberData) {

            }

            @Override
            public void onResponse(GroupMemberData data, String errMsg, int msg) {
                if(data != null && !TextUtils.isEmpty(data.join_num)){
                    try {
                        if(groupData != null){
                            // A missing meeting object is created so the join count can still be
                            // shown.
                            if(groupData.meeting == null)
                                groupData.meeting = new GroupListData.Meeting();
                            groupData.meeting.join_num = data.join_num;
                            setLiveStatusMsg(groupData);
                        }
                    } catch (Exception e) {}
                }
            }

            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {

            }
        };
        firstShow = true;
        lastPosition = 0;
        // initViews runs last because the views it builds use the listeners and fields created
        // above.
        initViews(context);
    }
}
