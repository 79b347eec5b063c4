/*
 * Runs a live group chat page. Messages come from three places: the local database (loadHistory),
 * server history pages (loadMessages), and MQTT traffic (receiveListener and eventListener). They
 * are merged into shared lists: allMsgs holds every known message, displayMsgs holds the rows the
 * adapter shows, cachedMsgs queues voice clips for playback, and msgIds marks rows that carry a
 * time label. setParams or setGroupId request the group data, and the response runs setGroupData;
 * when the group has a meeting and the page is not yet active, setGroupData calls initGroup, which
 * registers the send, connection and resource listeners and then loads history. Outgoing text,
 * voice, image and resource messages go through MessageManager or the resource request, and its
 * callbacks update the matching visible rows. onClose stops timers, playback, loaders, the wake
 * lock and every listener the page registered.
 */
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
import com.gardenix.request.ResultCode;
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
import java.util.Collections;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.app.Dialog;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.utils.SharedPrefsUtils;
import android.view.animation.Animation.AnimationListener;
import com.gardenix.edit.ImageBrowserNoTitle;
import android.os.PowerManager;
import android.view.KeyEvent;
import com.gardenix.request.bean.GroupListData.GroupData;
import com.gardenix.request.bean.GroupListData.Meeting;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.widget.FrameLayout;
import com.gardenix.common.photopicker.ImageBrowser;

// Group chat page: message list handling, loading history, sorting and filtering messages,
// queueing sound downloads, voice recording, image scaling and opening the image browser.
@SuppressWarnings("deprecation")
public class ChatGroupPage extends BasePage {
    /**
     * Request code given to the camera capture intent; onActivityResult_2 handles only results
     * that carry this code.
     */
    private static final int CAMERA_REQUEST_CODE = 99;

    /**
     * Indicator inside the top bar's right-hand layout; the connect listener sets it to GONE once
     * a reconnection succeeds.
     */
    private MessageProgressBar messageProgressBar;
    /**
     * Opens GroupInfoPage for the loaded groupData when tapped; does nothing while groupData is
     * still null.
     */
    private ImageView groupInfoButton;
    /**
     * Set to false in onResume and to true in onStop; while true, each incoming chat message from
     * someone else also calls updateMsgNotification.
     */
    private boolean isRecording;
    /**
     * Message most recently started by playSound. playNextSound finds its successor in cachedMsgs,
     * and the back-to-playing button scrolls to its row.
     */
    private MQTTChatMsg playingMsg;
    private SpeexPlayer speexPlayer;
    /**
     * Set from the adapter's stopPlaySound argument. When the player's completion callback runs, a
     * true value suppresses advancing to the next voice message once, and the callback then clears
     * it.
     */
    private boolean skipNextReload;
    private StatusTips statusTips;
    private ImageView topButton;
    private ImageView bottomButton;
    /**
     * Target of the current reply. sendMessage reads its uid and time into the outgoing message's
     * card fields while isReplying is set.
     */
    private MQTTChatMsg replyMsg;
    /**
     * Text of the replied-to message, captured when the reply option is chosen, so later edits to
     * replyMsg.content do not change the quoted text.
     */
    private String replyContent;
    /**
     * Message whose recall request is in flight; callBackListener turns it into a recall tip once
     * the server reports success.
     */
    private MQTTChatMsg pendingWithdrawMsg;
    /**
     * Passed as the scroll flag for live messages. loadHistory sets it to false when stored
     * history exists and to true when none exists; refreshTeacherMessages sets it to true.
     */
    private boolean autoScroll;
    /**
     * Set when an older-history response returns no messages; loadMessages then only shows the
     * all-loaded toast for that direction.
     */
    private boolean isAllOldLoaded;
    private String chatTargetId;
    /**
     * Counterpart of isAllOldLoaded for newer history, set by newerMsgsListener on an empty page
     * and cleared by loadHistory.
     */
    private boolean isAllNewLoaded;
    /**
     * Keeps loadMessages from starting a second request. loadMessages sets it before a request,
     * the listeners' state callbacks mirror the request state, and handled responses clear it.
     */
    private volatile boolean isLoadingMsgs;
    /**
     * Resource picked from the owner's library. It is kept here so resourceListener can build the
     * outgoing resource card from it once the server accepts the send.
     */
    private ResourceInfo pendingResource;
    /**
     * True while the finger is outside the record area; passed to the voice tips with every
     * amplitude or countdown update.
     */
    private boolean recordMovedOut;
    /**
     * Recorder of the latest recording. startRecording replaces it, stopRecording stops it and
     * cancelRecording cancels it.
     */
    private Recorder recorder;
    private ChatPhotoPickerPage photoPicker;
    /**
     * Set from the group_id parameter, then overwritten with groupData.group_id in setGroupData.
     */
    private String groupId;
    /**
     * Current talk or silence status string. canSendMessage, the input layout and the silence tip
     * text all read it, and an ended live forces it to SILENCE_STATUS_ALL_ON.
     */
    private String groupDesc;
    private String userRole;
    /**
     * Latest group data applied by setGroupData. Its user field identifies the group owner, and
     * its member list grows as member pages arrive.
     */
    private GroupListData.GroupData groupData;
    /**
     * Meeting live status copied from groupData. The ended status changes how history is loaded,
     * how silence is shown and how many rows are revealed.
     */
    private String liveStatus;
    /**
     * Shared progress dialog for all requests, created lazily by whichever callback needs it
     * first.
     */
    private ProgressDialog progressDialog;
    /**
     * Set while a member-page chain runs; getMemberList sends nothing while it is set, and the
     * chain clears it when it ends.
     */
    private volatile boolean isLoadingMembers;
    /**
     * Set at the start of onClose, so member callbacks still in flight stop requesting further
     * pages or lookups.
     */
    private volatile boolean closing;
    /**
     * Pull-to-refresh container: pulling the top loads older history, and the bottom (enabled only
     * after the live ends) loads newer history.
     */
    private PullToRefreshLayout refreshLayout;
    /**
     * Side overlay shown only when a barrage group id was passed in; it resolves avatars and names
     * through this page.
     */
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
    /**
     * Downloads sound and image files and maps a remote path to its local copy through
     * getLocalPath.
     */
    private FileLoader fileLoader;
    private final String httpPrefix;
    /**
     * Bitmap cache keyed by icon URL or image thumb path; the adapter and getUserAvatar read it,
     * and onClose clears it.
     */
    private MemoryCache memoryCache;
    private Bitmap placeholderBitmap;
    /**
     * Which messages the list shows: VIS_TYPE_ALL shows everything, and VIS_TYPE_ADMIN shows only
     * the group owner's messages.
     */
    private String visType;
    // messages further apart than this (seconds) show a time label
    private long timeDisplayInterval;
    /**
     * Rows the adapter renders. Depending on visType and how much history has been revealed, it is
     * either a subset or a full copy of allMsgs.
     */
    private List<MQTTChatMsg> displayMsgs;
    /**
     * Voice messages queued for download and sequential playback, filled by addSoundToQueue;
     * playNextSound sorts it and steps through it.
     */
    private List<MQTTChatMsg> cachedMsgs;
    /**
     * Every message known for the group, oldest first. Being a CopyOnWriteArrayList, it can be
     * iterated on one thread while another adds without throwing ConcurrentModificationException.
     */
    private List<MQTTChatMsg> allMsgs;
    /**
     * Ids of messages that show a time label; the adapter's displayTime answers by membership in
     * this list.
     */
    private List<String> msgIds;
    /**
     * True between choosing the reply option and sending or cancelling; sendMessage applies reply
     * decoration only while it is set.
     */
    private boolean isReplying;
    private Event.OnEventListener eventListener;
    private Runnable playCompleteCallback;
    private ChatAdapter chatAdapter;
    /**
     * User id to User map, filled from managers, the owner, member pages and batch lookups. Names,
     * avatars and the manager check all read it.
     */
    private HashMap<String, User> userMap;
    /**
     * Ids seen on rows but missing from userMap. When member pages run out, the ids still here are
     * resolved in one batch lookup.
     */
    private ConcurrentHashMap<String, String> pendingUserIds;
    private DnImg imageLoader;
    boolean pageStarted;
    private OnResponseListener<GroupListData.GroupData> groupDataListener;
    /**
     * Offset of the next member page. It grows by the size of each page received, so pages of 100,
     * 100 and 37 leave it at 237.
     */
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
    /**
     * Read by olderMsgsListener: when it is set and rows are already displayed, that response is
     * dropped. Every older response clears it.
     */
    private boolean ignoreNextHistory;
    /**
     * Page value sent with older-history requests. It starts at 1, drops to 0 for a first request
     * with nothing held, and grows by the number of messages each response returns.
     */
    private int olderPageCount;
    /**
     * Same as olderPageCount, but for newer-history requests.
     */
    private int newerPageCount;
    private boolean canLoadMore;
    /**
     * Messages per history request in the normal view.
     */
    private int pageSize;
    /**
     * Messages per history request in the owner-only view, larger because most rows of a page may
     * be filtered out.
     */
    private int adminPageSize;
    private PullToRefreshLayout.OnRefreshListener refreshListener;
    /**
     * Path the camera was told to write the photo to, read back in onActivityResult_2.
     */
    private String cameraImagePath;
    private GroupChooseMoreList.OnItemChooseListener itemChooseListener;
    private GroupChatInputLayout.OnRecordLayoutListener recordLayoutListener;
    private GroupChatInputLayout.OnInputOperatListener inputOperatListener;
    private AudioRecordHandler.OnRecordListener recordListener;
    /**
     * Main-looper handler. Message what 1 carries an amplitude level and what 2 carries the
     * seconds left; it is also used to post any list or view work to the UI thread.
     */
    private Handler uiHandler;
    private View.OnClickListener clickListener;
    /**
     * Message id to progress text such as "40%". The adapter reads it, so a recycled image row can
     * show progress again.
     */
    private HashMap<String, String> imageProgressMap;
    private FileLoader.LoadSoundFinishListener loadSoundListener;
    /**
     * Tick period of the member timer in milliseconds. countdownTick subtracts delayMs / 1000
     * seconds per tick, which is 1 with the value 1000.
     */
    private int delayMs;
    private OnResponseListener<GroupMemberData> meetingJoinListener;
    boolean firstShow;
    private int lastPosition;
    boolean isActive;
    /**
     * True until the first onStart has run; that first onStart skips the history reload.
     */
    boolean firstStart;
    private TextView titleView;
    private ImageButton actionButton;
    private RelativeLayout emptyLayout;
    private ImageView loadButton;
    private ImageView coverImage;
    private CountdownView countdownView;
    private LiveStatusView liveStatusView;

	/**
	 * Current DelayTask, whose two counters hide the scroll buttons and the back-to-playing button
	 * after 2 s without a reset. A new task starts only when none is running.
	 */
	private DelayTask loadThread;
    /**
     * Set in onSizeChanged when the page height shrinks and cleared when it grows. It suppresses
     * the scroll buttons and chooses how a touch on the list hides the input.
     */
    private boolean isFirstLoad;
    /**
     * Default avatar that getUserAvatar returns until a user's icon is in memoryCache; recycled in
     * onClose.
     */
    private Bitmap cachedBitmap;
    /**
     * Copied from onScroll, as are totalCount and lastVisibleIndex; lastVisibleIndex holds the
     * visible item count, not a position.
     */
    private int firstVisibleIndex;
    private int totalCount;
    private int lastVisibleIndex;
    /**
     * True when the last visible row is within two rows of the end of the list; onSizeChanged then
     * keeps the list pinned to the newest message.
     */
    private boolean atBottom;
    private String pendingText;
    private FileLoader.LoadSoundFinishListener soundLoadListener;

    /**
     * Suffix of the per-user preference file; each user's file name is the login uid, an
     * underscore, then this value.
     */
    public static String PREFERENCE_FILE = "group_config";
    /**
     * Key holding the comma-separated ids of groups whose notice has already been shown.
     */
    public static String NOTICE_KEY = "group_list";
    /**
     * Key set to "1" once the recall-time warning has been shown to this user.
     */
    public static String WITH_DROW_KEY = "whih_drow";
    private ImageView imageView;
	/**
	 * Set by the notice dialog to true when its button with index 1 is pressed; onStart then shows
	 * the notice again, at most twice in total.
	 */
	private boolean isGroupOwner;
	/**
	 * End time for older-history requests. It is fixed on the first older request and reused while
	 * paging, and reset by loadHistory and by a detected sequence gap.
	 */
	private String oldHistoryEndTime;
	/**
	 * Start time for newer-history requests, fixed on the first newer request and cleared by
	 * loadHistory.
	 */
	private String newHistoryStartTime;
	private volatile boolean isLoadingHistory;
	/**
	 * Once set, loadMessages stops revealing locally held rows and goes to the server for more.
	 */
	private boolean isAllLocalShown;
	boolean isReady;
	private boolean isInitialized;
	private OnResponseListener<Common> newerHistoryListener;
	private OnResponseListener<Common> olderHistoryListener;

    private ImageStore.ImageInfo[] imageInfos;
    /**
     * Optional second group id from the page parameters. When set, the barrage overlay is shown
     * and a muted listener's text goes there.
     */
    private String barrageGroupId;
    private boolean isKeyboardShown;
    boolean isPending;

    private long lastRefreshTime;
    private String lastMsgId;

    private int normalVisType;
    private int adminVisType;
	/**
	 * Holds groupData.user_role, the login user's role in this group, which is compared with the
	 * admin and manager constants.
	 */
	private String ownerId;
	/**
	 * Timer and task started by startMemberTimer and cancelled in onClose.
	 */
	private Timer refreshTimer;
	private TimerTask refreshTask;
	/**
	 * Time of the last member request getMemberList allowed, used for its 5 second spacing.
	 */
	private long lastMemberRequestTime;
	private volatile boolean isSending;
	
	/**
	 * Wake lock created and taken during initViews; stopRecording and onClose release it.
	 */
	private PowerManager.WakeLock wakeLock;
	
	private ImageView btnPlayAnim;
	private TextView tvNewTips;
	
	private OnResponseListener<Common> leaveListener;
	private OnResponseListener<Common> muteListener;
	private OnResponseListener<Common> joinGroupListener;
	
	/**
	 * Number of times onStart has re-shown the notice; it stops at 2.
	 */
	private int noticeShownCount;

    /**
     * Wraps a message with its time so sortByTime can sort. The instance built without arguments
     * acts as the comparator and carries no message.
     */
    private class MsgTimeComparator implements Comparator<Object> {
        private MQTTChatMsg msg;
        private long time;

        public MsgTimeComparator() {}

        public MsgTimeComparator(MQTTChatMsg msg, long time) {
            this.msg = msg;
            this.time = time;
        }

        /**
         * Returns the difference of the two wrapped times, so earlier times sort first: times 100
         * and 40 give 60, which places the 100 entry after the 40 entry. Anything other than two
         * MsgTimeComparator wrappers compares as equal.
         */
        @Override
        public int compare(Object o, Object o1) {
            return o instanceof MsgTimeComparator && o1 instanceof MsgTimeComparator
                    ? (int) (((MsgTimeComparator) o).time - ((MsgTimeComparator) o1).time) : 0;
        }
    }

    /**
     * Every listener is created before initViews runs as the last step, because initViews hands
     * clickListener, the refresh, input and record listeners and the adapter to the views it
     * builds.
     */
    public ChatGroupPage(Context context) {
        super(context);
        httpPrefix = "http";
        memoryCache = new MemoryCache();
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.defaultpic);
        visType = GroupChatInputLayout.VIS_TYPE_ALL;
        // Message times are in seconds, so this is 4 minutes: times 1000 and 1300 differ by 300,
        // which is more than 240, so the later message gets its own label.
        timeDisplayInterval = 240L;
        displayMsgs = new ArrayList<MQTTChatMsg>();
        cachedMsgs = new ArrayList<MQTTChatMsg>();
        allMsgs = new CopyOnWriteArrayList<MQTTChatMsg>();
        msgIds = new CopyOnWriteArrayList<String>();
        isReplying = false;
        // Handles app-wide events. ADD_MSG appends this group's messages to both lists and scrolls
        // down. SILENCE_NOTIF applies the new talk status, and when silence turns on it also
        // refetches the group data.
        eventListener = new Event.OnEventListener() {
            @Override
            public void onEvent(EventId id, final Object[] args) {
                if(EventId.ADD_MSG == id){
                    // Posted to uiHandler, so the list and adapter changes run on the main thread
                    // whichever thread raised the event.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(args != null && args.length > 0){
                                for (int i = 0; i < args.length; i++) {
                                    if(args[i] instanceof MQTTChatMsg){
                                        MQTTChatMsg msg = (MQTTChatMsg) args[i];
                                        // Messages for other groups are ignored.
                                        if(groupId.equals(msg.groupId)){
                                            // Both contains checks keep a repeated event from
                                            // adding the same message object twice.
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
                                        // The status is applied to the view only once groupData is
                                        // known; before that, only groupDesc changes.
                                        if(groupData != null){
                                            groupData.talk_status = msg.groupState;
                                            setSilenceStatus(groupDesc);
                                            // When silence turns on, the group data is requested
                                            // again, and its response reapplies everything through
                                            // setGroupData.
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
        // Called by the player when a clip ends. It hops to the main looper because it touches
        // rows. It stops the finished row's animation, then plays the next queued voice message
        // unless a stop from the adapter set skipNextReload.
        playCompleteCallback = new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshPlayState();
                        if(!skipNextReload)
                            playNextSound();
                        else
                            setPlayTipVisible(false);
                        skipNextReload = false;
                    }
                });
            }
        };
        // Rows are laid out in LEFT_SIDE mode. Every data and action hook the adapter needs is
        // answered by this page's lists and methods.
        chatAdapter = new ChatAdapter(getContext(), ChatAdapter.MsgDisplayType.LEFT_SIDE) {

            // Stops the animation of every visible sound row whose file matches this id, or of
            // every sound row when it is null.
            @Override
            public void clearOnShowAnimation(String msgItemId) {
                stopSoundPlayback(msgItemId);
            }

            @Override
            public void displaySound(MQTTChatMsg msg, String path, boolean isOnload) {
                fileLoader.displaySound(msg, path, isOnload);
            }

            // A row shows a time label only when its id was recorded in msgIds.
            @Override
            public boolean displayTime(String msgId) {
                return msgIds.contains(msgId);
            }

            @Override
            public List<MQTTChatMsg> getChatDataList() {
                return displayMsgs;
            }

            // Chooses the bubble drawable from the direction, display type, sender's rank and
            // message type, where -1 means the default bubble. A received message gets a special
            // bubble only when its sender is the owner or a manager. A sent message in NORMAL or
            // RIGHT_SIDE mode gets one only when the login user is neither.
            @Override
            public int getChatItemBalloom(MQTTChatMsg msg) {
                if(msg != null){
                    int resId = -1;
                    ChatAdapter.MsgDisplayType msgDisplayType = getMsgDisplayType();
                    // 别人发的消息
                    if(msg.type == MQTTChatMsg.TYPE_RECEIVE){
                        // Rank of the sender for received messages.
                        boolean admin = isGroupOwner(msg.uid) || isManager(msg.uid);
                        if(msgDisplayType == ChatAdapter.MsgDisplayType.NORMAL || msgDisplayType == ChatAdapter.MsgDisplayType.LEFT_SIDE){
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
                        // For sent messages, the rank checked is that of the login user.
                        boolean admin = isGroupOwner(Configure.getLoginUid()) || isManager(Configure.getLoginUid());
                        if(msgDisplayType == ChatAdapter.MsgDisplayType.NORMAL || msgDisplayType == ChatAdapter.MsgDisplayType.RIGHT_SIDE){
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

            // Long-press menu. Text always offers copy, adds reply for received messages when the
            // login user is owner or manager, and adds recall for own messages that have a server
            // id. Any other type offers only recall, for own non-consult messages with a server
            // id; null means no menu.
            @Override
            public String[] getPopOptionsOnLongClick(MQTTChatMsg msg) {
                if(msg != null && "text".equals(msg.msgType)){
                    if(MQTTChatMsg.TYPE_RECEIVE == msg.type){
                        if(isGroupOwner(Configure.getLoginUid()) || isManager(Configure.getLoginUid()))
                            return new String[] { "复制", "回复" };
                        else
                            return new String[] { "复制" };
                    } else {
                        // A server id exists only after the server accepted the message, and the
                        // recall request needs that id.
                        if(!TextUtils.isEmpty(msg.serMsgId)){
                            return new String[] { "复制" , "撤回" };
                        } else {
                            return new String[] { "复制" };
                        }
                    }
                } else {
                    if(!"consult".equals(msg.msgType) && MQTTChatMsg.TYPE_SEND == msg.type && !TextUtils.isEmpty(msg.serMsgId)){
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

            // The player may hold either the raw sound path or the local copy that fileLoader
            // downloaded, so both are compared before the row counts as playing.
            @Override
            public boolean isPlayingSound(MQTTChatMsg msg) {
                if(speexPlayer != null && speexPlayer.getSpxFile() != null && speexPlayer.isPlaying()){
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

            // Returns false only for the group owner's icon, leaving that tap to the adapter. A
            // manager's icon opens a private chat for anyone; an ordinary member's icon does so
            // only when the login user is owner or manager. A manager tapping their own icon gets
            // a toast.
            @Override
            public boolean onClickUserIcon(View v, String uid) {
                if(!isGroupOwner(uid)) {
                    if (!uid.equals(Configure.getLoginUid())) {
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

            // Copy puts the text on the clipboard and recall goes through confirmSendMsg. Reply
            // stores the target and its text, shows the one-line reply bar and calls
            // changeToSoundInput on the input layout.
            @Override
            public void onPopOptionsSelect(MQTTChatMsg msg, String text) {
                if("复制".equals(text)){
                    ClipboardManager cmb = (ClipboardManager) ChatGroupPage.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if(msg != null && msg.content != null)
                        cmb.setText(msg.content);
                } else if("撤回".equals(text)){
                    confirmSendMsg(msg);
                } else if("回复".equals(text)){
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
                openImageBrowser2(msg);
            }

            @Override
            public boolean playSound(MQTTChatMsg msg) {
                return ChatGroupPage.this.playSound(msg);
            }

            @Override
            public void sendMsg(MQTTChatMsg msg) {
                sendMessage(msg, true);
            }

            // The flag is stored before the player stops, so the completion callback that follows
            // can read it and skip auto-advance.
            @Override
            public void stopPlaySound(boolean isStopRecord) {
                skipNextReload = isStopRecord;
                setPlayTipVisible(false);
                ChatGroupPage.this.speexPlayer.stop();
                refreshPlayState();
            }
        };
        userMap = new HashMap<>();
        pendingUserIds = new ConcurrentHashMap<>();
        imageLoader = new DnImg();
        pageStarted = false;
        // Group data requests. The progress dialog appears only while no meeting data is held, so
        // refreshes of an open page stay silent.
        groupDataListener = new OnResponseListener<GroupListData.GroupData>() {
            @Override
            public void onCacheCallback(GroupListData.GroupData data) {
            }

            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {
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
                    // A "-2" result closes this page and shows the server's message instead of
                    // applying the data.
                    if("-2".equals(data.result)){
                        Main.getInstance().closePopupPage(ChatGroupPage.this);
                        Toast.makeText(getContext(), data.message, 0).show();
                    } else {
                        if(ChatGroupPage.this.groupData != null){
                            // Carries the member list collected so far into the new object;
                            // without it, members fetched page by page would be lost on every
                            // refresh.
                            data.member = ChatGroupPage.this.groupData.member;
                        }
                        GroupManager.getInstance().updateGroupData(Configure.getLoginUid(), data);
                        ChatGroupPage.this.setGroupData(data);
                        // Member paging starts only after the data is applied, because
                        // memberListListener writes into groupData.member.
                        getMemberList();
                    }
                } else {
                    if(data==null || data.meeting==null) {
                        statusTips.showAccessFail();
                    }
                }
            }
        };
        memberCount = 0;
        // Loads members 100 at a time. Each non-empty page is merged into userMap and
        // groupData.member and triggers the next page at the new offset. An empty page ends the
        // chain, and any ids still pending are then resolved in one batch lookup.
        memberListListener = new OnResponseListener<MemberListData>() {
            @Override
            public void onCacheCallback(MemberListData memberListData) {
                // Cached pages fill only ids missing from userMap, and only while groupData has no
                // member list yet.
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
                        // Requests the next page straight away; the chain ends only when a page
                        // comes back empty.
                        RequestUtils.getGroupMemberData(groupId, memberCount, 100, memberListListener);
                    }
                } else {
                    if(pendingUserIds.size() > 0 && !closing){
                        // The batch lookup runs on a worker thread. Its results are applied on
                        // uiHandler as users with the member role.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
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
                                // Cleared whether or not the lookup threw, so a later
                                // getMemberList can start a new chain.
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
        // Response to a recall request; on success withdrawMsg turns the pending message into a
        // recall tip.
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
        // Shared by the silence toggle and by ending the live. Any response refetches the group
        // data and shows the server's message.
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
        // Response to sending a resource picked from the owner's library. On success it builds a
        // resource card from pendingResource and the server reply, stores it and shows it.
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
                        // Falls back to a locally built id when the server returned no message id.
                        mqttChatMsg.id = TextUtils.isEmpty(resource.msg_id) ? MQTTChat.getInstance().buildMsgId() : resource.msg_id;
                        mqttChatMsg.serMsgId = resource.msg_id;
                        mqttChatMsg.resMsgId = pendingResource.resourceId;
                        mqttChatMsg.snapshotId = resource.snapshot_id;
                        mqttChatMsg.resType = pendingResource.resourceType;
                        mqttChatMsg.thumb =  TextUtils.isEmpty(pendingResource.imageUrl) ? pendingResource.localThumb : pendingResource.imageUrl;
                        mqttChatMsg.resId = pendingResource.resourceId;
                        mqttChatMsg.type = MQTTChatMsg.TYPE_SEND;
                        mqttChatMsg.msgType = "resource";
                        mqttChatMsg.time = System.currentTimeMillis() / 1000;
                        if("group".equals(pendingResource.receiveType)){
                            mqttChatMsg.groupId = pendingResource.receiveId;
                            // For a group, the time comes from getNextMsgTime, so the card sorts
                            // after any held message whose time is ahead of the clock.
                            mqttChatMsg.time = getNextMsgTime(pendingResource.receiveId);
                        } else {
                            mqttChatMsg.uid = pendingResource.receiveId;
                        }
                        mqttChatMsg.content = Utils.getUBBFirstString(pendingResource.description);
                        mqttChatMsg.msgDst = pendingResource.receiveType;
                        mqttChatMsg.cardTitle = pendingResource.title;
                        mqttChatMsg.status = MQTTChatMsg.STATUS_READED;
                        mqttChatMsg.price = pendingResource.price;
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
        // Newer history. The response body is taken from getJsonString, not from the Common
        // argument; it must carry the success code, and each string in data.list is parsed with
        // stringToMsg. Messages that fail to parse are skipped.
        newerMsgsListener = new OnResponseListener<Common>() {
            @Override
            public void onCacheCallback(Common common) {
            }

            @Override
            public void onResponse(Common common, String errMsg, int msg) {
                String josn = getJsonString();
                PLog.out("msg json = "+josn);
                if(progressDialog != null)
                    progressDialog.dismiss();
                statusTips.hide();
                isLoadingNewMsgs = false;
                final ArrayList<MQTTChatMsg> mqttChatMsgs = new ArrayList<MQTTChatMsg>();
                if(!TextUtils.isEmpty(josn)){
                    JSONQuery jsonQuery = new JSONQuery(josn);
                    if(jsonQuery.getInt("code") == ResultCode.CODE_SUCCESS){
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
                    // The page value advances by the message count, so it tracks how many newer
                    // messages have been fetched.
                    newerPageCount += mqttChatMsgs.size();
                    allMsgs.addAll(mqttChatMsgs);
                    queueSoundDownloads(mqttChatMsgs);
                    for(int i=0; i<mqttChatMsgs.size(); i++){
                        mqttChatMsgs.get(i).status = MQTTChatMsg.STATUS_READED;
                    }
                    int gcount = 0;
                    for(int i=0; i<mqttChatMsgs.size(); i++){
                        // The first message of the page is always labelled; each later one is
                        // labelled when it is more than timeDisplayInterval from its predecessor.
                        // Times 100, 200 and 500 label the first and the third (gap 300).
                        if(i == 0){
                            msgIds.add(mqttChatMsgs.get(i).id);
                        } else if(Math.abs(mqttChatMsgs.get(i).time - mqttChatMsgs.get(i-1).time) > timeDisplayInterval){
                            msgIds.add(mqttChatMsgs.get(i).id);
                        }
                        if(isGroupOwner(mqttChatMsgs.get(i).uid))
                            gcount+=1;
                    }
                    // The statuses just set are written to the database on a worker thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MQTTChatMsgDb.getInstance().updateGroupMsgBySeq(mqttChatMsgs, Utils.buildGroupDbDir(Configure.getLoginUid()));
                        }
                    }).start();

                    // Owner-only view: when this page holds no owner message but an owner message
                    // exists elsewhere in allMsgs, another page of adminPageSize is requested at
                    // once instead of finishing the refresh.
                    if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)) {
                        int copyAdCount = 0;
                        for (MQTTChatMsg chatMsg : allMsgs){
                            if(isGroupOwner(chatMsg.uid)){
                                copyAdCount = 1;
                                break;
                            }
                        }
                        if(gcount < 1 && copyAdCount!=0){
                            loadMessages(false, adminPageSize);
                        } else {
                            refreshLayout.onRefreshFinish();
                        }
                    } else {
                        refreshLayout.onRefreshFinish();
                    }

                    // In the owner-only view, the rows are rebuilt only when this page added owner
                    // messages; in the full view, the page is appended directly.
                    if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)) {
                        if(gcount>0)
                            refreshTeacherMessages(false);
                    } else {
                        displayMsgs.addAll(mqttChatMsgs);
                        chatAdapter.notifyDataSetChanged();
                    }
                } else {
                    statusTips.hide();
                    isAllNewLoaded = true;
                    refreshLayout.onRefreshFinish();
                }
                isLoadingMsgs = false;
            }

            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {
                // Mirrors the request state, so loadMessages refuses new requests while this one
                // runs.
                isLoadingMsgs = RequestContoller.RequestState.FINISH != state;
                // The dialog is used only for an ended live with nothing shown yet.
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
        // Older history, parsed the same way as newer pages but prepended to allMsgs. After the
        // rebuild, the selection is set to the page size, so the row that was on top stays in
        // view.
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

                // A set ignoreNextHistory with rows already shown discards this response without
                // parsing it.
                if(ignoreNextHistory && displayMsgs.size()>0){
                    ignoreNextHistory = false;
                } else {
                    ignoreNextHistory = false;
                    final ArrayList<MQTTChatMsg> mqttChatMsgs = new ArrayList<MQTTChatMsg>();
                    if(!TextUtils.isEmpty(josn)){
                        JSONQuery jsonQuery = new JSONQuery(josn);
                        if(jsonQuery.getInt("code") == ResultCode.CODE_SUCCESS){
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
                        // Prepending keeps allMsgs oldest first, provided the page itself is in
                        // that order.
                        allMsgs.addAll(0, mqttChatMsgs);
                        queueSoundDownloads(mqttChatMsgs);
                        for(int i=0; i<mqttChatMsgs.size(); i++){
                            mqttChatMsgs.get(i).status = MQTTChatMsg.STATUS_READED;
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

                        if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)) {
                            int copyAdCount = 0;
                            for (MQTTChatMsg chatMsg : allMsgs){
                                if(isGroupOwner(chatMsg.uid)){
                                    copyAdCount = 1;
                                    break;
                                }
                            }
                            if(gcount < 1 && copyAdCount!=0){
                                loadMessages(true, adminPageSize);
                            } else {
                                refreshLayout.onRefreshFinish();
                            }
                        } else {
                            refreshLayout.onRefreshFinish();
                        }

                        if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)){
                            if(gcount>0){
                                refreshTeacherMessages(false);
                                // Positions the list just past the owner messages that came in
                                // with this page.
                                listView.setSelection(gcount);
                            }
                        } else {
                            displayMsgs.clear();
                            displayMsgs.addAll(allMsgs);
                            chatAdapter.notifyDataSetChanged();
                            // Setting the selection to the page size keeps the previous first row
                            // on screen: after 50 older messages arrive, it sits at position 50.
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
        // Callbacks from MessageManager for outgoing messages. Row updates are posted to the main
        // thread and apply only to rows currently on screen.
        sendMsgListener = new MessageManager.SendMsgListener(){

            @Override
            public void finish(final MQTTChatMsg msg, final boolean success) {
                // The progress entry is dropped first, so a row bound later no longer shows a
                // percentage.
                imageProgressMap.remove(msg.id);
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        int childCount = listView.getChildCount();
                        for (int j = 0; j < childCount; j++) {
                            View view = listView.getChildAt(j);
                            if (view instanceof ChatAdapter.BaseAction) {
                                MQTTChatMsg msg2 = ((ChatAdapter.BaseAction) view).getItemInfo();
                                if(msg2 != null && msg != null && msg.id!=null && msg.id.equals(msg2.id)){
                                    ChatAdapter.BaseAction baseAction = (ChatAdapter.BaseAction) view;
                                    if(!success){
                                        updateMsgStatus(msg.id, MQTTChatMsg.STATUS_SENDFAIL);
                                        PLog.out("发送失败 :");
                                        baseAction.setMessageState(ChatAdapter.MessageState.SEND_FAIL);
                                    } else {
                                        updateMsgStatus(msg.id, MQTTChatMsg.STATUS_SENDOK);
                                        PLog.out("发送成功:");
                                        // A sent message becomes playable only after success, when
                                        // it gets its server id, which isDownloadableSound
                                        // requires.
                                        addSoundToQueue(msg);
                                        baseAction.setMessageState(ChatAdapter.MessageState.NORMAL);
                                    }
                                }
                            }
                        }
                    }
                });
            }

            // Upload progress for image messages. The text is stored for the message id and the
            // matching visible image row is updated; the scan stops at the first match.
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
                                imageProgressMap.put(sendMsg.id,str);
                                MQTTChatMsg msg = ((ChatAdapter.BaseAction) view).getItemInfo();
                                if (sendMsg != null && sendMsg.msgType.equals("image") && sendMsg.id.equals(msg.id)) {
                                    if (view instanceof ChatAdapter.ImageAction) {
                                        ChatAdapter.ImageAction imageAction = (ChatAdapter.ImageAction) view;
                                        imageAction.onProgress(sendMsg, progress);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                });
            }
        };
        // Receives MQTT history batches and single live messages for the group.
        receiveListener = new MQTTChat.OnReceiveListener(){

            @Override
            public void onReceivedHistoryMsg(MQTTChatMsg[] msgs) {
                // The batch is accepted only when its first message is a group message for this
                // group.
                if(msgs != null && msgs.length > 0 && "group".equals(msgs[0].msgDst) && groupId.equals(msgs[0].groupId)){
                    if(allMsgs.size() > 0){
                        int lastPeerMsgSeq = 0;
                        // Scans from the newest held message for the last sequence number of at
                        // least 0; when none qualifies, the value left is that of the oldest
                        // message.
                        for (int i = allMsgs.size()-1; i >= 0; i--) {
                            lastPeerMsgSeq = allMsgs.get(i).msgSeq;
                            if(lastPeerMsgSeq >= 0){
                                break;
                            }
                        }
                        int tmpDis = msgs[0].msgSeq - lastPeerMsgSeq;
                        LogWriter.getInstance().print("onReceivedHistoryMsg 群聊聊天超过历史推送条数或者重连发现漏收  相隔 :"+tmpDis);
                        // A jump of 5 or more means held messages are missing, so the lists and
                        // older paging are reset. For example, last held seq 120 and incoming 126
                        // gives 6.
                        if(tmpDis >= 5){
                            isAllOldLoaded = false;
                            olderPageCount = 1;
                            oldHistoryEndTime = "";
                            cachedMsgs.clear();
                            allMsgs.clear();
                            displayMsgs.clear();
                            chatAdapter.notifyDataSetChanged();
                        }
                    }

                    for (int i = 0; i < msgs.length; i++) {
                        // The login user's own messages are skipped, because they were added
                        // locally when sent.
                        if (!Configure.getLoginUid().equals(msgs[i].uid)) {
                            boolean contain = false;
                            for(int k=allMsgs.size()-1; k>=0; k--){
                                // contain becomes true when any held message shares the incoming
                                // sequence number or id.
                                if(containsMessage(msgs[i])){
                                    contain = true;
                                    break;
                                }
                            }

                            // A withdraw notice turns its target into a recall tip and is never
                            // added as a row itself.
                            if("withdraw".equals(msgs[i].msgType)){
                                removeMessageById(msgs[i].typeId);
                                contain = true;
                            }
                            if(!contain){
                                msgs[i].status = MQTTChatMsg.STATUS_READED;
                                // In the full view the message is shown. In the owner-only view it
                                // is shown only when the owner sent it; otherwise it goes only
                                // into allMsgs, so switching back to the full view shows it.
                                if(GroupChatInputLayout.VIS_TYPE_ALL.equals(visType)){
                                    addMessage(msgs[i], true);
                                } else if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType) && groupData != null && groupData.user!=null && groupData.user.user_id.equals(msgs[i].uid)){
                                    addMessage(msgs[i], true);
                                } else {
                                    allMsgs.add(msgs[i]);
                                }
                            }
                        }
                    }
                    // The whole batch is written to the database, including entries skipped above.
                    saveMsgsToDb(msgs);
                }
            }

            @Override
            public void onReceivedMsg(MQTTChatMsg msg) {
                // Accepts any group-addressed message, and group_state changes for this group.
                if ("group".equals(msg.msgDst) || ("group_state".equals(msg.msgType) && groupId.equals(msg.groupId))) {
                    if("group_state".equals(msg.msgType)){
                        // Only silence-related states update the input and add a status tip row.
                        if(GroupListData.GroupData.isSlienceStatus(msg.groupState)){
                            groupDesc = msg.groupState;
                            setSilenceStatus(groupDesc);
                            addMessage(getSilenceMsg(), autoScroll);
                        }
                    } else if("withdraw".equals(msg.msgType)){
                        removeMessageById(msg.typeId);
                    } else {
                        if(!Configure.getLoginUid().equals(msg.uid)){
                            msg.status = MQTTChatMsg.STATUS_READED;
                            // Saved before the duplicate check, so a repeat is still written to
                            // the database.
                            saveMsgsToDb(new MQTTChatMsg[]{msg});
                            for(int i=allMsgs.size()-1; i>=0; i--){
                                if(containsMessage(msg))
                                    return;
                            }

                            if(GroupChatInputLayout.VIS_TYPE_ALL.equals(visType)){
                                addMessage(msg, autoScroll);
                            } else if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType) && groupData != null && groupData.user!=null && groupData.user.user_id.equals(msg.uid)){
                                addMessage(msg, autoScroll);
                            } else {
                                allMsgs.add(msg);
                            }
                            if(isRecording){
                                Main.getInstance().updateMsgNotification();
                            }
                        }
                    }
                }
            }
        };
        // After any reconnection the group data is requested again. After an automatic
        // reconnection the group is also re-added to GroupManager unless the live has ended.
        connectListener = new MQTTConnection.ConnectListener() {

            @Override
            public void onAutoReconnected(boolean isSucc) {
                if(messageProgressBar != null && isSucc) {
                    messageProgressBar.setVisibility(View.GONE);
                } else if(messageProgressBar != null) {
                }
                if(isSucc){
                    LogWriter.getInstance().print("onAutoReconnected success refresh... ");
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
        // Forwards resource upload progress and state changes to the resource rows on screen.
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
                            // A row is matched by the resource's localId, which the message stores
                            // as assistId.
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

                    // When a message-type resource send to this group finishes, a toast with an
                    // icon confirms it.
                    if(ResourceInfo.SEND_TYPE_MESSAGES==resourceInfo.sendType && resourceInfo.messageState== MessageStateMonitor.ResourceMsgState.FINISH &&  resourceInfo.receiveId.equals(groupId)){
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
        // Pulling at the top loads older history and the bottom loads newer; setGroupData enables
        // the bottom only after the live ends.
        refreshListener = new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onLoadMore() {
                loadMoreMessages(false);
            }

            @Override
            public void onRefresh() {
                loadMoreMessages(true);
            }

            @Override
            public void onSlidingFinish() {

            }
        };
        cameraImagePath = null;
        // Handles the input's extra actions: sending resources, sending images, toggling silence
        // and ending the live.
        itemChooseListener = new GroupChooseMoreList.OnItemChooseListener() {

            @Override
            public void onItemChoose(int pos) {
                switch (pos) {
                    case GroupChooseMoreList.CHOOSE_RESOURCE:
                        // Managers get a third option that picks from the group owner's library.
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
                                // Option 0 opens the camera record page with the group set as
                                // receiver.
                                if(pos == 0){ // 拍摄上传资源
                                    ResourceInfo resourceInfo = new ResourceInfo();
                                    resourceInfo.receiveId = groupId;
                                    resourceInfo.sendType = ResourceInfo.SEND_TYPE_MESSAGES;
                                    resourceInfo.receiveType = "group";
                                    SendMsgPage sendMsgPage = new SendMsgPage(getContext());
                                    sendMsgPage.setResourceInfo(resourceInfo);
                                    sendMsgPage.openCameraRecordPage();
                                    Main.getInstance().popupPage(sendMsgPage);
                                } else if(pos == 1){
                                    final AlbumListPage albumListPage = new AlbumListPage(getContext());
                                    albumListPage.setPageType(AlbumListPage.TYPE_SINGLE_CHOOSE);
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
                                                resourceInfo.sendType = ResourceInfo.SEND_TYPE_MESSAGES;
                                                resourceInfo.receiveType = "group";
                                                SendMsgPage sendMsgPage = new SendMsgPage(getContext());
                                                sendMsgPage.openResourcePreviewPage(resourceInfo);
                                                Main.getInstance().popupPage(sendMsgPage);
                                            }
                                        }
                                    });
                                } else if(pos == 2 && groupData != null && groupData.user!=null && !TextUtils.isEmpty(groupData.user.user_id)){
                                    final AlbumListPage albumListPage2 = new AlbumListPage(getContext());
                                    albumListPage2.setPageType(AlbumListPage.TYPE_SINGLE_CHOOSE);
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
                                                pendingResource.sendType = ResourceInfo.SEND_TYPE_MESSAGES;
                                                pendingResource.receiveType = "group";
                                                RequestUtils.sendServerResource(pendingResource, resourceListener);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        dialog3.show();
                        break;
                    case GroupChooseMoreList.CHOOSE_IMG: //图片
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
                                // Option 0 launches the system camera with an explicit output file
                                // in the camera folder.
                                if(pos == 0){
                                    File destDir = new File(Utils.getSdcardPath() + "/Dowhat/camera");
                                    if (!destDir.exists())
                                        destDir.mkdirs();
                                    String filePath = System.currentTimeMillis() + ".img";
                                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Utils.getSdcardPath() + "/Dowhat/camera", filePath)));
                                    ((Activity) getContext()).startActivityForResult(intent, CAMERA_REQUEST_CODE);
                                    // Same path as the one given in EXTRA_OUTPUT;
                                    // onActivityResult_2 reads the photo from here.
                                    cameraImagePath = Utils.getSdcardPath() + "/Dowhat/camera" + File.separator +filePath;
                                } else if(pos == 1){
                                    // Option 1 opens the picker with a limit of 9 images; the
                                    // chosen images go to sendImages.
                                    photoPicker = new ChatPhotoPickerPage(getContext());
                                    photoPicker.setMode(1);
                                    photoPicker.setDataType(1);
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
                    case GroupChooseMoreList.CHOOSE_SLIENCE:
                        // Only the admin or manager role may toggle. A current ON becomes OFF, and
                        // any other status, ALL_ON included, becomes ON.
                        if (GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(ownerId) || GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(ownerId)) {
                            RequestUtils.groupSilenceOperate(groupId, GroupListData.GroupData.SILENCE_STATUS_ON.equals(groupDesc) ? GroupListData.GroupData.SILENCE_STATUS_OFF : GroupListData.GroupData.SILENCE_STATUS_ON, silenceOperateListener);
                        }
                        break;

                    case GroupChooseMoreList.CHOOSE_LIVE:
                        // Ending the live is refused before it has started.
                        if(GroupListData.Meeting.STATUS_LIVE_BEFORE_START.equals(liveStatus)){
                            Toast.makeText(getContext(), "直播未开始", 0).show();
                        } else {
                            final AlertDialog dialog = new AlertDialog(getContext());
                            dialog.setMessage("结束直播后，所有人都不可以发言!是否结束直播？");
                            // The positive button carries the cancel label and only dismisses; the
                            // negative button confirms and sends the close request.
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
                                    // silenceOperateListener handles the reply, so the group data
                                    // refetched afterwards reflects the ended live.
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
        // Connects the record button's gestures to startRecording, finishRecording and
        // cancelRecording.
        recordLayoutListener = new GroupChatInputLayout.OnRecordLayoutListener(){

            @Override
            public void cancelRecord() {
                cancelRecording();
            }

            @Override
            public void onMoveOutSize(boolean isOutView) {
                // A move outside the area also resets the amplitude meter to 0, in its outside
                // state.
                recordMovedOut = isOutView;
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
                        // Chunk count rounds up: 1203 characters give 2 + 1 = 3 chunks, 0-500,
                        // 500-1000 and 1000-1203, while exactly 1000 characters give 2.
                        int len = content.length()/500 + (content.length()%500 == 0 ? 0:1);
                        String[] contentChunks = new String[len];
                        for(int i=0, j=0; i<content.length() && j<len; i+=500, j+=1){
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

            // Switching to owner-only filters the rows and returns false, leaving visType
            // unchanged, when no owner id is known. Switching back restores the full list and
            // returns true.
            @Override
            public boolean onVisMsgTypeChange(String type) {
                if(GroupChatInputLayout.VIS_TYPE_ADMIN.equals(type)) {
                    ThirdPartyStat.onEvent(getContext(), "1330013", "看讲师");
                    boolean succ = refreshTeacherMessages(true);
                    if(succ){
                        visType = type;
                        if(speexPlayer != null && playingMsg != null && speexPlayer.isPlaying()){
                            // A clip counts as the owner's when the owner sent it, or when it is
                            // an own message and the login user is the owner; any other clip is
                            // skipped.
                            boolean playMsgIsTeacher = isGroupOwner(playingMsg.uid) || (playingMsg.type == MQTTChatMsg.TYPE_SEND && isGroupOwner(Configure.getLoginUid()));
                            if(!playMsgIsTeacher)
                                playNextSound();
                        }
                    }
                    return succ;
                } else {
                    displayMsgs.clear();
                    displayMsgs.addAll(allMsgs);
                    chatAdapter.notifyDataSetChanged();
                    visType = type;
                    // Jumps to the newest row only while the live has not ended.
                    if(groupData.meeting != null && !GroupListData.Meeting.STATUS_LIVE_END.equals(liveStatus)){
                        listView.setSelection(displayMsgs.size()-1);
                    }
                    return true;
                }
            }
        };
        // Called by the recorder with each amplitude sample. It posts either a countdown or a
        // level to uiHandler.
        recordListener = new AudioRecordHandler.OnRecordListener() {

            @Override
            public void onAmplitudeChanged(int amplitude, short[] buffer, int size) {
                int leftTime = 11;
                if(recorder != null)
                    leftTime = (recorder.getMaxTime() - recorder.getRecordTime()) / 1000;
                if(leftTime <= 10){
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.arg1 = leftTime;
                    uiHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    // Scales the amplitude to a meter level: 8000 gives 8000 * 60 / 16000 = 30.
                    msg.arg1 = amplitude * 60 / 16000;
                    uiHandler.sendMessage(msg);
                }
            }

            @Override
            public void onTimeout() {
                // The timeout flag is set on the input before the recording is finished on the
                // main thread.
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
                    // what 1 updates the level meter and what 2 shows the seconds left; both pass
                    // the outside flag.
                    case 1:
                        recordVoiceTips.setAmplitudeLevelTips(msg.arg1, recordMovedOut);
                        break;
                    case 2:
                        recordVoiceTips.setTimeTips(""+msg.arg1, recordMovedOut);
                        break;
                    default:
                        break;
                }
            }

        };
        // One handler for the page's buttons, told apart by identity.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == actionButton){
                    ((Activity) getContext()).onBackPressed();
                } else if(v == groupInfoButton){
                    if(groupData != null){
                        GroupInfoPage page = new GroupInfoPage(getContext());
                        page.setGroupData(groupData);
                        Main.getInstance().popupPage(page, true);
                    }
                } else if(v == moveToLiveLayout){
                    ThirdPartyStat.onEvent(getContext(), "1330014", "回到播放位置");
                    // Scrolls back to the playing row only when that row is currently displayed.
                    if(playingMsg != null && displayMsgs.contains(playingMsg)){
                        int index = displayMsgs.indexOf(playingMsg);
                        listView.smoothScrollToPosition(index, index);
                        setPlayTipVisible(false);
                    }
                } else if(v == loadButton){
                    scrollToTop();
                } else if(v == bottomButton){
                    scrollToBottom();
                } else if(v == coverImage){
                    hideTips();
                } else if(v == replyText){
                    // Tapping the quoted text toggles between 1 and 3 lines.
                    if(replyText.getMaxLines() > 1){
                        replyText.setMaxLines(1);
                    } else {
                        replyText.setMaxLines(3);
                    }
                }
            }
        };
        imageProgressMap = new HashMap<>();
        // The current-load callback marks the finished sound row normal and updates its length.
        // The delayed-load callback adds the message to the list without scrolling.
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
                                // A row matches when its soundUrl equals the loaded URL or that
                                // URL's local copy.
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
                addMessage(msg, false);
            }
        };
        delayMs = 1000;
        // Applies a fresh participant count to the meeting and redraws the live status label.
        meetingJoinListener = new OnResponseListener<GroupMemberData>() {
            @Override
            public void onCacheCallback(GroupMemberData groupMemberData) {

            }

            @Override
            public void onResponse(GroupMemberData data, String errMsg, int msg) {
                if(data != null && !TextUtils.isEmpty(data.join_num)){
                    try {
                        if(groupData != null){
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
        firstStart = true;
        lastPosition = 0;
        // Views come last, because initViews needs every listener above.
        initViews(context);
    }


    /**
     * Returns the time of the first message whose msgSeq is positive, counted from the oldest
     * (isReverse false) or from the newest (true). When none is positive, it returns the end
     * element's time, and 0 for a null or empty list. History requests use this as their time
     * boundary.
     */
    private long getLatestMsgTime(List<MQTTChatMsg> cachedMsgs, boolean isReverse) {
        long time = 0;
        if (cachedMsgs != null && cachedMsgs.size() > 0) {
            if (isReverse) {
                for (int i = cachedMsgs.size() - 1; i >= 0; i--) {
                    if (cachedMsgs.get(i).msgSeq > 0) {
                        time = cachedMsgs.get(i).time;
                        break;
                    }
                }
            } else {
                for (MQTTChatMsg chatMsg : cachedMsgs) {
                    if (chatMsg.msgSeq > 0) {
                        time = chatMsg.time;
                        break;
                    }
                }
            }
            if (time == 0) {
                time = isReverse ? cachedMsgs.get(cachedMsgs.size() - 1).time : cachedMsgs.get(0).time;
            }
        }
        return time;
    }

    /**
     * Sorts the given list in place by time and returns the same list. Each message is wrapped,
     * the wrappers are sorted, and the list is refilled; Collections.sort is stable, so equal
     * times keep their order.
     */
    private List<MQTTChatMsg> sortByTime(List<MQTTChatMsg> cachedMsgs) {
        List<MQTTChatMsg> sortedMsgs = cachedMsgs;
        List<MsgTimeComparator> msgs = null;

        if (cachedMsgs != null) {
            msgs = new ArrayList<>();

            for (MQTTChatMsg entry : sortedMsgs) {
                msgs.add(new MsgTimeComparator(entry, entry.time));
            }
            Collections.sort(msgs, new MsgTimeComparator());

            sortedMsgs.clear();

            for (MsgTimeComparator item : msgs) {
                sortedMsgs.add(item.msg);
            }

        }
        return sortedMsgs;
    }

    /**
     * Plays the voice message after playingMsg in cachedMsgs, which is sorted first with
     * MQTTChatMsg's own ordering. When the queue has no successor, or the successor cannot play,
     * playback stops or the method returns.
     */
    private void playNextSound() {
        if (playingMsg != null) {
            Collections.sort(cachedMsgs, new MQTTChatMsg());
            int nextIndex = -1;

            // When the playing message is a different object than the queued one, its successor is
            // found by id; the owner-only filter is not applied on this path.
            if (!cachedMsgs.contains(playingMsg)) {
                for (int i = 0; i < cachedMsgs.size(); i++) {
                    if (cachedMsgs.get(i).id.equals(playingMsg.id)) {
                        nextIndex = i + 1;
                        break;
                    }
                }
            } else {
                nextIndex = cachedMsgs.indexOf(playingMsg) + 1;

                // In the owner-only view, the index advances to the next clip from the owner, or
                // to an own clip when the login user is the owner.
                if (GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)) {
                    boolean bePlay;
                    for (
                            ; nextIndex != -1 && cachedMsgs.size() > nextIndex; nextIndex++) {
                        MQTTChatMsg message = cachedMsgs.get(nextIndex);
                        bePlay = message != null
                                && (isGroupOwner(message.uid) || message.type == MQTTChatMsg.TYPE_SEND && isGroupOwner(Configure.getLoginUid()));

                        if (bePlay) {
                            break;
                        }
                    }
                }
            }

            if (nextIndex != -1 && cachedMsgs.size() > nextIndex) {
                boolean play = playSound(cachedMsgs.get(nextIndex));

                // playSound returned false because no local file is ready yet, and no row is
                // touched; for a remote clip a download has been started.
                if (!play) {
                    return;
                }
                // Starts the animation of the visible row whose sound equals the file the player
                // now holds.
                int childCount = listView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View itemView = listView.getChildAt(i);
                    if ((itemView instanceof ChatAdapter.SoundAction) && itemView instanceof ChatAdapter.BaseAction) {
                        MQTTChatMsg msg = ((ChatAdapter.BaseAction) itemView).getItemInfo();
                        ChatAdapter.SoundAction action = (ChatAdapter.SoundAction) listView.getChildAt(i);

                        if (!TextUtils.isEmpty(msg.sound) && msg.sound.equals(speexPlayer.getSpxFile())) {
                            action.play();
                            return;
                        }
                    }
                }
            } else {
                speexPlayer.stop();
                setPlayTipVisible(false);
            }
        }
    }

    /**
     * Restarts the hide timer of the scroll buttons first, as scrollToBottom does, so they stay up
     * while the scroll is pending.
     */
    private void scrollToLatest(int delay) {
        if (loadThread != null) {
            loadThread.resetRefreshTip();
        }

        listView.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Scrolls smoothly when fewer than 20 rows remain below the view: total 100, first
                // 70 and 12 visible leave 18. Otherwise setSelection jumps to the end first, so
                // the smooth scroll covers only a short distance.
                int to = displayMsgs.size() - 1;
                boolean scrollToLatest = false;
                if (totalCount - (firstVisibleIndex + lastVisibleIndex) < 20) {
                    scrollToLatest = true;
                }

                if (scrollToLatest) {
                    listView.smoothScrollToPosition(to, to);
                } else {
                    listView.setSelection(to);
                    listView.smoothScrollToPosition(to, to);
                }
            }
        }, delay);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(Context context) {
        fileLoader = new FileLoader();
        speexPlayer = new SpeexPlayer();
        // The player calls playCompleteCallback when a clip ends, which drives sequential
        // playback.
        speexPlayer.setPlayCompleteCallback(playCompleteCallback);
        fileLoader.setOnLoadSoundFinishListener(loadSoundListener);
        setBackgroundColor(0xfffafafa);
        cachedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.framework_user_icon);
        LayoutParams params;

        params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
        params.addRule(ALIGN_PARENT_TOP);
        topBar = new TopBar(context);
        topBar.setId(Utils.generateViewId());
        addView(topBar, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        titleView = new TextView(getContext());
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(0xff333333);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setMaxWidth(Utils.getRealPixel2(300));
        titleView.setSingleLine();
        titleView.setEllipsize(TruncateAt.END);
        topBar.addView(titleView, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(CENTER_VERTICAL);
        actionButton = new ImageButton(getContext());
        actionButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
        actionButton.setOnClickListener(clickListener);
        topBar.addView(actionButton, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(CENTER_VERTICAL);
        RelativeLayout headInfoLayout = new RelativeLayout(context);
        topBar.addView(headInfoLayout, params);

        params = new LayoutParams(Utils.getRealPixel2(50), Utils.getRealPixel2(50));
        params.addRule(CENTER_VERTICAL);
        params.rightMargin = Utils.getRealPixel2(15);
        // Starts hidden; the connect listener hides it again after a successful reconnect.
        messageProgressBar = new MessageProgressBar(context);
        messageProgressBar.setProgerssAnimation(R.drawable.progressbar_anim_dark);
        messageProgressBar.setVisibility(View.GONE);
        messageProgressBar.setId(Utils.generateViewId());
        headInfoLayout.addView(messageProgressBar, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, messageProgressBar.getId());
        groupInfoButton = new ImageView(context);
        groupInfoButton.setId(Utils.generateViewId());
        groupInfoButton.setOnClickListener(clickListener);
        groupInfoButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.group_info_btn_normal, R.drawable.group_info_btn_hover));
        headInfoLayout.addView(groupInfoButton, params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        bottomContainer = new RelativeLayout(context);
        bottomContainer.setId(Utils.generateViewId());
        addView(bottomContainer, params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Starts hidden; the reply option shows it and hideTips hides it.
        replyBar = new RelativeLayout(context);
        replyBar.setId(Utils.generateViewId());
        replyBar.setVisibility(GONE);
        replyBar.setBackgroundColor(0xfff3f6ff);
        replyBar.setPadding(Utils.getRealPixel2(25), Utils.getRealPixel2(20), Utils.getRealPixel2(24), Utils.getRealPixel2(20));
        bottomContainer.addView(replyBar, params);

        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.addRule(CENTER_VERTICAL);
        iconParams.addRule(ALIGN_PARENT_RIGHT);
        coverImage = new ImageView(context);
        coverImage.setId(Utils.generateViewId());
        coverImage.setOnClickListener(clickListener);
        coverImage.setBackground(Utils.newSelector(context, R.drawable.chat_reply_cancel_normal, R.drawable.chat_reply_cancel_hover));
        replyBar.addView(coverImage, iconParams);

        LayoutParams replyParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        replyParams.addRule(LEFT_OF, coverImage.getId());
        replyParams.rightMargin = Utils.getRealPixel2(37);
        replyText = new TextView(context);
        replyText.setMaxLines(1);
        replyText.setOnClickListener(clickListener);
        replyText.setTextColor(0xff6e97fe);
        replyText.setEllipsize(TruncateAt.END);
        replyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        replyBar.addView(replyText, replyParams);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, replyBar.getId());
        inputLayout = new GroupChatInputLayout(context);
        inputLayout.setId(R.id.chat_input_layout);
        inputLayout.setOnItemChooseListener(itemChooseListener);
        inputLayout.setOnInputOperatListener(inputOperatListener);
        inputLayout.setOnRecordListener(recordLayoutListener);
        bottomContainer.addView(inputLayout, params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, topBar.getId());
        countdownView = new CountdownView(getContext());
        countdownView.setVisibility(GONE);
        countdownView.setId(Utils.generateViewId());
        addView(countdownView, params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, countdownView.getId());
        params.addRule(ABOVE, bottomContainer.getId());
        refreshLayout = new PullToRefreshLayout(context);
        refreshLayout.setRefreshMode(2);
        // The same template class is used for the top and the bottom loading indicators.
        refreshLayout.setHeadStyle(new LoadingTemplate(context));
        refreshLayout.setFootStyle(new LoadingTemplate(context));
        refreshLayout.setOnRefreshListener(refreshListener);
        addView(refreshLayout, params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listView = new ListView(context);
        listView.setAdapter(chatAdapter);
        listView.setDividerHeight(0);
        listView.setFadingEdgeLength(0);
        listView.setVerticalScrollBarEnabled(false);
        ColorDrawable cd = new ColorDrawable();
        cd.setAlpha(0);
        listView.setSelector(cd);
        listView.setCacheColorHint(0);
        refreshLayout.addView(listView, params);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (isFirstLoad) {
                        Utils.hideInput((Activity) getContext());
                    } else {
                        inputLayout.hideInput();
                    }
                }
                return false;
            }
        });
        listView.setOnScrollListener(new ListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                firstVisibleIndex = firstVisibleItem;
                totalCount = totalItemCount;
                lastVisibleIndex = visibleItemCount;

                // True when the last visible row is within two rows of the end: first 90, 8
                // visible and total 100 give 100 ≥ 100.
                atBottom = firstVisibleItem + visibleItemCount + 2 >= totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // On scroll idle, the back-to-playing button is offered; setPlayTipVisible
                    // decides whether it actually shows.
                    setPlayTipVisible(true);
                } else if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    if (emptyLayout == null) {
                        return;
                    }
                    // While the scroll buttons are hidden, a manual drag shows the new-message
                    // tips. While they are shown, the drag restarts their hide timer instead.
                    if ((displayMsgs != null && emptyLayout.getVisibility() == View.GONE)) {
                        showNewMsgTips(true);
                    } else if (emptyLayout.getVisibility() == View.VISIBLE && loadThread != null) {
                        loadThread.resetRefreshTip();
                    }
                }
            }
        });

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(60));
        params.addRule(RelativeLayout.BELOW, topBar.getId());
        params.addRule(ALIGN_PARENT_RIGHT);
        params.topMargin = Utils.getRealPixel2(30);
        params.rightMargin = Utils.getRealPixel2(24);
        liveStatusView = new LiveStatusView(context);
        liveStatusView.setVisibility(GONE);
        addView(liveStatusView, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(82));
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ABOVE, bottomContainer.getId());
        params.bottomMargin = Utils.getRealPixel2(20);
        moveToLiveLayout = new RelativeLayout(context);
        moveToLiveLayout.setVisibility(View.GONE);
        moveToLiveLayout.setOnClickListener(clickListener);
        moveToLiveLayout.setBackgroundResource(R.drawable.group_move_to_live);
        addView(moveToLiveLayout, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = Utils.getRealPixel2(20);
        params.addRule(CENTER_VERTICAL);
        TextView textView = new TextView(context);
        textView.setText("回到播放位置");
        textView.setTextColor(0xffff9920);
        textView.setId(Utils.generateViewId());
        moveToLiveLayout.addView(textView, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = Utils.getRealPixel2(15);
        params.rightMargin = Utils.getRealPixel2(26);
        params.addRule(CENTER_VERTICAL);
        params.addRule(RelativeLayout.RIGHT_OF, textView.getId());
        ImageView iv = new ImageView(context);
        iv.setImageResource(R.drawable.group_move_icon);
        moveToLiveLayout.addView(iv, params);


        params = new LayoutParams(Utils.getRealPixel2(96), Utils.getRealPixel2(230));
        params.topMargin = Utils.getRealPixel2(180);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.BELOW, topBar.getId());
        params.rightMargin = Utils.getRealPixel2(16);
        // Despite the name, this holds the scroll-to-top and scroll-to-bottom buttons, shown by
        // showNewMsgTips.
        emptyLayout = new RelativeLayout(context);
        emptyLayout.setVisibility(View.GONE);
        emptyLayout.setBackgroundResource(R.drawable.chat_scroll_top_btm_bg);
        addView(emptyLayout, params);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = Utils.getRealPixel2(26);
        params.addRule(CENTER_HORIZONTAL);
        loadButton = new ImageView(context);
        loadButton.setBackgroundDrawable(Utils.newSelector(context, R.drawable.chat_scroll_top_normal, R.drawable.chat_scroll_top_hover));
        loadButton.setOnClickListener(clickListener);
        emptyLayout.addView(loadButton, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = Utils.getRealPixel2(26);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_BOTTOM);
        bottomButton = new ImageView(context);
        bottomButton.setBackgroundDrawable(Utils.newSelector(context, R.drawable.chat_scroll_btm_normal, R.drawable.chat_scroll_btm_hover));
        bottomButton.setOnClickListener(clickListener);
        emptyLayout.addView(bottomButton, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        statusTips = new StatusTips(context);
        statusTips.setVisibility(GONE);
        addView(statusTips, params);

        params = new LayoutParams(Utils.getRealPixel2(380), LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, topBar.getId());
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ABOVE, bottomContainer.getId());
        barrageLayout = new BarrageChatLayout(context) {

            @Override
            public Bitmap getUserIcon(String id) {
                return getUserAvatar(id);
            }

            @Override
            public User getUserInfo(String id) {
                return ChatGroupPage.this.getUserInfo(id);
            }

            @Override
            public void onScrolldispatchTouchEvent(MotionEvent ev) {
                // Touch events inside the barrage panel are also fed to the list's intercept
                // check.
                listView.onInterceptTouchEvent(ev);
            }
        };
        barrageLayout.setVisibility(View.GONE);
        addView(barrageLayout, params);

        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {

            @Override
            public void onRetry() {
                RequestUtils.getGroupData(groupId, groupDataListener);
            }

        });
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {

            @Override
            public void onVisibleChanged(boolean isVisible) {
                // While the status tips show, the list and the input are hidden.
                refreshLayout.setVisibility(isVisible ? GONE : VISIBLE);
                inputLayout.setVisibility(isVisible ? GONE : VISIBLE);
            }

        });

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ABOVE, bottomContainer.getId());
        recordVoiceTips = new RecordVoiceTips(context);
        recordVoiceTips.setOnClickListener(null);
        addView(recordVoiceTips, params);
        recordVoiceTips.setVisibility(GONE);

        // Removed again in onClose; until then the page receives ADD_MSG and SILENCE_NOTIF events.
        Event.addListener(eventListener);

        acquireWakeLock();
    }

    /**
     * The first recall by this user shows a warning that messages older than 2 minutes cannot be
     * recalled, and stores "1" so later recalls skip the dialog. Either way, the request needs the
     * server id.
     */
    private void confirmSendMsg(final MQTTChatMsg msg) {
        String whihDrowStr = SharedPrefsUtils.getStringPreference(getContext(), Configure.getLoginUid() + "_" + PREFERENCE_FILE, WITH_DROW_KEY);
        if (TextUtils.isEmpty(whihDrowStr) || !"1".equals(whihDrowStr)) {
            SharedPrefsUtils.setStringPreference(getContext(), Configure.getLoginUid() + "_" + PREFERENCE_FILE, WITH_DROW_KEY, "1");
            final AlertDialog dialog = new AlertDialog(getContext());
            dialog.setMessage("发送超过2分钟的消息将不可撤回哦", 16);
            dialog.setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(msg.serMsgId)) {
                        pendingWithdrawMsg = msg;
                        RequestUtils.callBackGroupMsg(groupId, msg.serMsgId, callBackListener);
                    }
                }
            });
            dialog.show();
        } else {
            if (!TextUtils.isEmpty(msg.serMsgId)) {
                pendingWithdrawMsg = msg;
                RequestUtils.callBackGroupMsg(groupId, msg.serMsgId, callBackListener);
            }
        }

    }

	/**
	 * Appends a message to the display and to allMsgs on the main thread, without a duplicate
	 * check. The time label is decided before the append, because addTimeMarkId compares against
	 * the current last row.
	 */
	private void addMessage(final MQTTChatMsg msg, final boolean isJump) {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				addTimeMarkId(msg);

				displayMsgs.add(msg);
				allMsgs.add(msg);
				chatAdapter.notifyDataSetChanged();
				
				if (msg.type == MQTTChatMsg.TYPE_RECEIVE) {
					// Only received messages are queued for sound download here; sent ones are
					// queued after the send succeeds.
					addSoundToQueue(msg);
				}

				if (isJump) {
					// The 50 ms delay lets the adapter lay out the new row before scrolling.
					scrollToLatest(50);
				}
			}
        });
	}
	
    /**
     * Records this group in the comma-separated list of groups whose notice was shown. The notice
     * always shows the first time for a group, and afterwards only when isShowImage is true. For
     * example, stored "g1,g2" with group g3 becomes "g1,g2,g3" and the notice shows.
     */
    private void showNotice(GroupListData.Notice notice,boolean isShowImage) {
        String noticeIds = SharedPrefsUtils.getStringPreference(getContext(), Configure.getLoginUid() + "_" + PREFERENCE_FILE, NOTICE_KEY);
        if (TextUtils.isEmpty(noticeIds)) {
            SharedPrefsUtils.setStringPreference(getContext(), Configure.getLoginUid() + "_" + PREFERENCE_FILE, NOTICE_KEY, groupId);
        } else {
            String[] idArs = noticeIds.split(",");
            boolean hasId = false;
            if (idArs != null && idArs.length > 0) {
                for (String id : idArs) {
                    if (!TextUtils.isEmpty(id) && id.equals(groupId)) {
                        hasId = true;
                        break;
                    }
                }
            }
            if (!hasId) {
                noticeIds = TextUtils.isEmpty(noticeIds) ? groupId : (noticeIds + "," + groupId);
                SharedPrefsUtils.setStringPreference(getContext(), Configure.getLoginUid() + "_" + PREFERENCE_FILE, NOTICE_KEY, noticeIds);
            } else {
                if(!isShowImage){
                    return;
                }
            }
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.getScreenW() - Utils.getRealPixel2(120), LinearLayout.LayoutParams.WRAP_CONTENT);
        final Dialog dialog = new Dialog(getContext(), com.gardenix.xiake.pro.R.style.dialog2);
        final NoticeView noticeView = new NoticeView(getContext());
        noticeView.setNoticeInfo(notice);
        noticeView.addOKButton();
        dialog.setContentView(noticeView, layoutParams);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        noticeView.setOnButtonClickListener(new NoticeView.onButtonClickListener() {

            @Override
            public void onClick(View view, int buttonIndex) {
                // Only the button with index 1 sets the flag that lets onStart show the notice
                // again.
                isGroupOwner = (buttonIndex == 1);
                dialog.dismiss();
            }
        });
    }

	/**
	 * Sets the status on every displayed row with this id. allMsgs sees the change wherever it
	 * holds the same objects.
	 */
	private void updateMsgStatus(String msgId, int status) {
		for (int i = 0; i < displayMsgs.size(); i++) {
			if (displayMsgs.get(i).id.equals(msgId)) {
				displayMsgs.get(i).status = status;
			}
		}
	}
	
	/**
	 * Shows or hides the scroll buttons. A show while isFirstLoad is set becomes a hide. A show
	 * also starts or resets the DelayTask that hides them 2 s later, and the buttons appear only
	 * when there are more rows than fit on screen.
	 */
	private void showNewMsgTips(boolean needShow) {
		if (isFirstLoad) {
			needShow = false;
		}
		if (needShow) {
			if(loadThread != null && !loadThread.isCancel()) {
				loadThread.resetRefreshTip();
			} else {
				loadThread = new DelayTask();
				new Thread(loadThread).start();
			};
		}

		if (needShow && (emptyLayout.getVisibility() == View.GONE) && displayMsgs.size() > lastVisibleIndex) {
			Animation animation = AnimationUtils.makeInAnimation(getContext(), false);
			emptyLayout.startAnimation(animation);
			emptyLayout.setVisibility(View.VISIBLE);
		} else if (!needShow && emptyLayout.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.makeOutAnimation(getContext(), true);
			emptyLayout.startAnimation(animation);
			emptyLayout.setVisibility(View.GONE);
		}
	}

	// Shows more of the locally held messages first; once they are all shown, asks the server for older or newer history.
	private void loadMessages(boolean isOlder, int count) {
		// With that direction exhausted, only the toast is shown and any pending refresh
		// indicators are closed.
		if (isAllOldLoaded && isOlder || !isOlder && isAllNewLoaded) {
			Toast.makeText(getContext(), "已加载全部记录", 0).show();
			refreshLayout.onRefreshFinish();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			statusTips.hide();
		} else if (!isLoadingMsgs) {
			isLoadingMsgs = true;
			// Once the live has ended, locally held rows are treated as fully shown, so each call
			// goes to the server; an older load in the full view first shows everything held.
			if (GroupListData.Meeting.STATUS_LIVE_END.equals(liveStatus)) {
				isAllLocalShown = true;
				if (isOlder && displayMsgs.size() != allMsgs.size() && !GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)) {
					displayMsgs.clear();
					displayMsgs.addAll(allMsgs);
					chatAdapter.notifyDataSetChanged();
				}
			}
			int displayCount = displayMsgs.size();
			// Number of held messages not yet displayed, also used as the list position to keep in
			// view.
			int selection = allMsgs.size() - displayCount;
			if (displayCount < allMsgs.size() && !isAllLocalShown) {
				if (GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)) {
					refreshTeacherMessages(false);
				} else if (isOlder && allMsgs.size() > displayCount) {
					int remaining = allMsgs.size() - displayCount - count;
					// Reveals up to count messages above the first displayed one. With 120 held,
					// rows from index 90 shown and count 50, indexes 40 to 90 are added and the
					// selection becomes 50.
					if (displayMsgs.size() > 0 && allMsgs.contains(displayMsgs.get(0))) {
						int firstIndex = allMsgs.indexOf(displayMsgs.get(0));
						int startIndex = firstIndex - count;
						if (firstIndex > count) {
							displayMsgs.addAll(0, allMsgs.subList(startIndex, firstIndex));
						} else {
							count = allMsgs.size() - displayCount;
							isAllLocalShown = true;
							displayMsgs.addAll(0, allMsgs.subList(0, firstIndex));
						}
					} else {
						// The first row is no longer in allMsgs, so the full list is shown and the
						// selection is set to the former hidden count.
						isAllLocalShown = true;
						displayMsgs.clear();
						displayMsgs.addAll(allMsgs);
						count = selection;
					}
					selection = count;
				} else if (!isOlder && allMsgs.size() > displayCount) {
					// Newer loads show everything held at once.
					isAllLocalShown = true;
					displayMsgs.clear();
					displayMsgs.addAll(allMsgs);
				}
				chatAdapter.notifyDataSetChanged();
				if (isOlder) {
					// Keeps the previous top row in place after rows were inserted above it.
					listView.setSelection(selection);
				}
				refreshLayout.onRefreshFinish();
				isLoadingMsgs = false;
			} else if (isOlder) {
				if (olderPageCount == 1 && allMsgs.size() == 0) {
					// With nothing held, the first older request uses page 0.
					olderPageCount = 0;
				}
				// The end time is fixed on the first older request and reused for later pages, so
				// paging stays anchored to one boundary.
				if (TextUtils.isEmpty(oldHistoryEndTime)) {
					long msgTime;
					if (allMsgs.size() > 0) {
						msgTime = getLatestMsgTime(allMsgs, false);
					} else {
						msgTime = System.currentTimeMillis();
					}
					// Falls back to the current time when no boundary could be found.
					oldHistoryEndTime = "" + (msgTime <= 0L ? System.currentTimeMillis() : msgTime);
				}
				RequestUtils.getGroupChatHistoryFromServer(groupId, true, "0", oldHistoryEndTime, olderPageCount, count, olderMsgsListener);
			} else {
				if (newerPageCount == 1 && allMsgs.size() == 0) {
					newerPageCount = 0;
				}
				if (TextUtils.isEmpty(newHistoryStartTime)) {
					long msgTime;
					if (allMsgs.size() > 0) {
						msgTime = getLatestMsgTime(allMsgs, true);
					} else {
						msgTime = 0L;
					}
					newHistoryStartTime = "" + (msgTime <= 0L ? 0L : msgTime);
				}
				// Newer history runs from the newest held boundary up to now.
				RequestUtils.getGroupChatHistoryFromServer(groupId, false, newHistoryStartTime, "" + System.currentTimeMillis(), newerPageCount, count, newerMsgsListener);
			}
		}
	}
	
	/**
	 * Loads a message image through fileLoader and updates the row on screen as progress and
	 * completion arrive. getChildAt returns null past the visible children, so the instanceof
	 * tests skip those indexes.
	 */
	private void displayMsgImage(final boolean isOriginal, final MQTTChatMsg chatMsg) {
		fileLoader.displayImage(isOriginal, chatMsg, new FileLoader.ImageLoadListener() {
			
			@Override
			public void onLoadFinish(MQTTChatMsg resObj, final Bitmap bitmap) {
				// The bitmap is cached under the thumb path, so the adapter can rebind it without
				// another load.
				memoryCache.put(resObj.thumb, bitmap);
				imageProgressMap.remove(resObj.id);
				
				int count = listView.getCount();
				View child;
				for (int i = 0; i < count; i ++) {
					child = listView.getChildAt(i);
					if (child instanceof ChatAdapter.BaseAction) {
						if (child instanceof ChatAdapter.ImageAction && !TextUtils.isEmpty(resObj.id) && resObj.id.equals(((ChatAdapter.BaseAction)child).getItemInfo().id)) {
							((ChatAdapter.ImageAction)child).onLoadFinish(resObj, bitmap);
							
							break;
						}
					}
				}
			}

			@Override
			public void onProgress(MQTTChatMsg resObj, final int downloadCount, int total) {
				if (total > downloadCount) {
					// Whole-number percentage: 300 of 1200 bytes gives 0.25 * 10000 / 100 = 25.
					int progress = (int) ((float)downloadCount / (float)total * 10000f / 100f);
					imageProgressMap.put(resObj.id, String.valueOf(progress) + "%");

					int count = listView.getCount();
					View child;
					for (int i = 0; i < count; i ++) {
						child = listView.getChildAt(i);
						if (child instanceof ChatAdapter.BaseAction) {
							if (child instanceof ChatAdapter.ImageAction && resObj.id.equals(((ChatAdapter.BaseAction)child).getItemInfo().id)) {
								((ChatAdapter.ImageAction)child).onProgress(resObj, progress);

								break;
							}
						}
					}
				}
			}

			@Override
			public void onProgressFinish(MQTTChatMsg resObj) {
				imageProgressMap.remove(resObj.id);
				int count = listView.getCount();
				View child;
				for (int i = 0; i < count; i ++) {
					child = listView.getChildAt(i);
					if (child instanceof ChatAdapter.BaseAction) {
						if (child instanceof ChatAdapter.ImageAction && resObj.id.equals(((ChatAdapter.BaseAction)child).getItemInfo().id)) {
							((ChatAdapter.ImageAction)child).onProgressFinish(resObj);
							
							break;
						}
					}
				}
			}
		});
		
	}



	/**
	 * Writes messages to the login user's group database on a worker thread.
	 */
	private void saveMsgsToDb(final MQTTChatMsg[] msgs) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				MQTTChatMsgDb.getInstance().update(msgs, Utils.buildGroupDbDir(Configure.getLoginUid()));
			}
		}).start();
	}

	/**
	 * Prepares and sends each picked image on a worker thread, skipping files that no longer
	 * exist. It writes a copy scaled to at most 1280 px, moves the thumbnail into the chat record
	 * folder with a timestamp prefix, then builds an image message.
	 */
	private void sendImages(final ImageStore.ImageInfo[] images) {
		if (images != null) {
			new Thread(new Runnable() {
				
				@SuppressLint("SimpleDateFormat")
				@Override
				public void run() {
					for (ImageStore.ImageInfo sndImg : images) {
						String orgFile = sndImg.image;
						File f = new File(orgFile);
						if (f.exists()) {
							String compressDir = Utils.getSdcardPath() + "/Dowhat/local/pageimgcache";
							File file = new File(compressDir);
							if (!file.exists()) {
								file.mkdirs();
							}
							String thumbDir = Utils.getSdcardPath() + "/Dowhat/appdata/chatrec";
							File thumbDirfile = new File(thumbDir);
							if (!thumbDirfile.exists()) {
								thumbDirfile.mkdirs();
							}

							String compressPath = getCompressPath(orgFile, 1280);
							
							ImageStore.ImageInfo info = new ImageStore.ImageInfo();
							info.image = orgFile;
							info.fileSize = new File(info.image).length();
							ImageStore.getThumbnail(getContext(), info);
							String cacheThumb = ImageStore.getThumbFile(info);

							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
							File oldFile = new File(cacheThumb);
							String newThumb = thumbDir + File.separator + dateFormat.format(new Date()) + oldFile.getName();
							int count = 0;
							boolean renameState = false;
							// Up to four rename attempts (count 0 to 3); if all fail, the message
							// keeps the original thumbnail path.
							while(!renameState && count <= 3){
								renameState = oldFile.renameTo(new File(newThumb));
								if(renameState){
									PLog.out("reName cacheThumb success");
								}else{
									PLog.out("reName cacheThumb fail");
								}
								count ++;
							}
							if(!renameState){
								PLog.out("reName cacheThumb fail:跳出");
								newThumb = cacheThumb;
							}
							
							uiHandler.post(new Runnable() {
								
								@Override
								public void run() {
								}
							});
							
							MQTTChatMsg sndMsg = new MQTTChatMsg();
							sndMsg.type = MQTTChatMsg.TYPE_SEND;
							sndMsg.groupId = groupId;
							sndMsg.msgDst = "group";
							sndMsg.id = MQTTChat.getInstance().buildMsgId();
							sndMsg.status = MQTTChatMsg.STATUS_READED;
							sndMsg.msgType = "image";
							sndMsg.time = System.currentTimeMillis() / 1000;
							sndMsg.image = orgFile;
							sndMsg.smallImage = compressPath;
							sndMsg.thumb = newThumb;
							
							// The original file is attached only when the user asked to send the
							// original.
							if (sndImg.isSelOriginal) {
								sndMsg.orgImage = orgFile;
							}
							
							// The one-argument addMessage sends; the two-argument call below
							// displays.
							addMessage(sndMsg);
							
							if (cacheThumb != null && compressPath != null) {
								// Shown only when both a thumbnail and a compressed path exist.
								addMessage(sndMsg, true);
							}
							
							PLog.out("compressPath == " + compressPath);
						}
					}
				}
				
			}).start();
		}
	}
	
	/**
	 * Returns null when there is no path or maxSize is below 1; otherwise returns the scaled
	 * copy's path, or the original when no copy was needed or writing failed.
	 */
	private String getCompressPath(String orgFile, int maxSize) {
		String compressPath = null;
		if (orgFile != null && maxSize >= 1) {
			compressPath = getCompressedImagePath(orgFile, maxSize);
		}
		
		return compressPath;
	}

	/**
	 * Stops the animation of the row that matches the playing file, or of every sound row when
	 * nothing is playing.
	 */
	private void refreshPlayState() {
		String playPath = null;
		speexPlayer.getSpxFile();
		
		if (speexPlayer.isPlaying()) {
			playPath = speexPlayer.getSpxFile();
		}

		stopSoundPlayback(playPath);
	}

	/**
	 * Turns a message into a recall tip in place: the type becomes tips, the state becomes
	 * withdraw, and the content names who recalled it. An unknown sender leaves the text empty.
	 * The change is saved to the database.
	 */
	private void withdrawMsg(MQTTChatMsg msg) {
		if (msg != null) {
			if (playingMsg != null && (playingMsg == msg || playingMsg.id.equals(msg.id))) {
				if (speexPlayer != null && speexPlayer.isPlaying()) {
					speexPlayer.stop();
					// Advances before the message is removed from cachedMsgs below, so
					// playNextSound can still find its position.
					playNextSound();
				}
			}

			if (cachedMsgs.contains(msg)) {
				cachedMsgs.remove(msg);
			}

			String curTxt = "";
			if (MQTTChatMsg.TYPE_SEND == msg.type) {
				curTxt = "你撤回了一条消息";
			} else {
				User user = getUserInfo(msg.uid);
				if (user != null) {
					if(user.user_id.equals(Configure.getLoginUid())) {
						curTxt = "你撤回了一条消息";
					} else {
						curTxt = user.nickname + " 撤回了一条消息";
					}
				}
			}

			msg.msgType = "tips";
			msg.typeState = "withdraw";
			msg.content = curTxt;

			// The row is the same object in the lists, so a redraw is enough to show the tip.
			if (allMsgs.contains(msg) || displayMsgs.contains(msg)) {
				chatAdapter.notifyDataSetChanged();
			}
			
			saveMsgsToDb(new MQTTChatMsg[] {msg});
		}
	}
	
	/**
	 * isNeedRefresh is false for a first send and true for a resend from the adapter, so only a
	 * first send of text or sound gets reply decoration. When sending is not allowed or no group
	 * id is set, the listener is told the send failed, so the row shows the failed state.
	 */
	private void sendMessage(MQTTChatMsg msg, boolean isNeedRefresh) {
		if (isReplying && !isNeedRefresh && replyMsg != null && (msg.msgType.equals("text") || msg.msgType.equals("sound"))) {
			if (userMap != null && userMap.containsKey(replyMsg.uid)) {
				// Falls back to the uid when the target's name is unknown.
				msg.cardText1 = userMap.get(replyMsg.uid).nickname;
			} else {
				msg.cardText1 = replyMsg.uid;
			}
			
			msg.cardTitle = replyMsg.uid;
			// The card carries the target's uid, time and the quoted text captured when reply was
			// chosen.
			msg.cardText2 = "" + replyMsg.time;
			msg.cardText3 = replyContent;
			
			if (msg.msgType.equals("text")) {
				msg.content = "回复：" + msg.content;
			}

			msg.msgType = "reply";
			hideTips();
		}
		
		if (groupId != null && canSendMessage()) {
			msg.groupId = groupId;
			MessageManager.getInstance(groupId).send(msg);
		} else {
			if (sendMsgListener != null) {
				sendMsgListener.finish(msg, false);
			}
		}
	}
	
	/**
	 * Runs once per page. isActive stops setGroupData from calling it again. It registers the
	 * send, connection and resource listeners, then loads history.
	 */
	private void initGroup(String chatId){
		isActive = true;
		MessageManager.setOnSendMsgListener(sendMsgListener);
		MQTTChat.getInstance().addConnectListener(connectListener);
		ResourceTransferClient.getInstance().addOnResourceStateChangeListener(resourceStateListener);

		if (!MQTTChat.getInstance().isConnected() && messageProgressBar != null) {
		}
		
		loadHistory(chatId);
	}

	/**
	 * List form of saveMsgsToDb, used to write back changed statuses.
	 */
	private void saveListToDb(final List<MQTTChatMsg> msgs) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				MQTTChatMsgDb.getInstance().update(msgs, Utils.buildGroupDbDir(Configure.getLoginUid()));
			}
		}).start();
	}

    /**
     * Shows or hides the back-to-playing button. A show is dropped when the playing row lies
     * strictly inside the visible range: first 10, 8 visible and the playing row at 14 keep it
     * hidden. A show also starts or resets the 2 s hide timer.
     */
    private void setPlayTipVisible(boolean visible) {
        if (visible && speexPlayer != null && speexPlayer.isPlaying()) {
            int playmsgIndex = displayMsgs.indexOf(playingMsg);
            if (playmsgIndex > firstVisibleIndex && playmsgIndex < firstVisibleIndex + lastVisibleIndex) {
                visible = false;
            }
        }
        if (visible) {
            if (loadThread != null && !loadThread.isCancel()) {
                loadThread.resetLoadTip();
            } else {
                loadThread = new DelayTask();
                new Thread(loadThread).start();
            }
        }
        // With an owner known and a clip playing, the button is animated in or out. Otherwise it
        // can only be hidden, and it is set to GONE after the fade finishes.
        if (groupData != null && groupData.user != null) {
            if (speexPlayer != null && speexPlayer.isPlaying()) {
                if (visible && moveToLiveLayout.getVisibility() == View.GONE) {
                    Animation animation = AnimationUtils.makeInAnimation(getContext(), true);
                    moveToLiveLayout.startAnimation(animation);
                } else if (!visible && moveToLiveLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.makeOutAnimation(getContext(), false);
                    moveToLiveLayout.startAnimation(animation);
                }
                moveToLiveLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            } else if (!visible && moveToLiveLayout.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.makeOutAnimation(getContext(), false);
                animation.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        moveToLiveLayout.setVisibility(View.GONE);
                    }
                });

                moveToLiveLayout.startAnimation(animation);
            }
        } else {
            if (!visible && moveToLiveLayout.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.makeOutAnimation(getContext(), false);
                animation.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        moveToLiveLayout.setVisibility(View.GONE);
                    }
                });

                moveToLiveLayout.startAnimation(animation);
            }
        }
    }

    /**
     * Re-encodes an image when either side exceeds len or its JPEG rotation is not 0. The copy is
     * a JPEG at quality 95 in the page image cache, named after the source file; "/a/b/photo.jpg"
     * becomes "…/pageimgcache/photo.img". On any failure the original path is returned.
     */
    private String getCompressedImagePath(String imagePath, int len) {
        String ret = imagePath;
        int rotation = Utils.getJpgRotation(imagePath);
        // A rotation of 360 reduces to 0, so such an image counts as unrotated.
        rotation %= 360;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded here, so the size check costs no pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        if (options.outWidth > len || options.outHeight > len || rotation != 0) {
            Bitmap bitmap = Utils.decodeFile(imagePath, len);
            if (bitmap != null) {
                File _f = new File(Utils.getSdcardPath() + "/Dowhat/local/pageimgcache");
                if (!_f.exists()) {
                    _f.mkdirs();
                }
                Bitmap b = Utils.scaleBitmap(bitmap, len);
                File f = new File(Utils.getSdcardPath() + "/Dowhat/local/pageimgcache");
                if (!f.exists()) {
                    f.mkdirs();
                }
                String filepath = Utils.getSdcardPath() + "/Dowhat/local/pageimgcache" + imagePath.substring(imagePath.lastIndexOf('/'), imagePath.lastIndexOf('.')) + ".img";
                try {
                    FileOutputStream output = new FileOutputStream(filepath);
                    try {
                        b.compress(Bitmap.CompressFormat.JPEG, 95, output);
                    } finally {
                        output.close();
                    }
                    ret = filepath;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return ret;
    }

    /**
     * Resets the hide timer so the scroll buttons stay while scrolling. The list scrolls smoothly
     * from within 20 rows, and otherwise jumps to the top and then finishes smoothly.
     */
    private void scrollToTop() {
        if (loadThread != null) {
            loadThread.resetRefreshTip();
        }
        listView.post(new Runnable() {

            @Override
            public void run() {
                boolean smoothScroll = firstVisibleIndex < 20;
                if (smoothScroll) {
                    listView.smoothScrollToPosition(0, 0);
                } else {
                    listView.setSelection(0);
                    listView.smoothScrollToPosition(0, 0);
                }
            }
        });
    }

    /**
     * Reads stored history on a worker thread, then resets the lists and paging state on the main
     * thread. Stored rows are shown when they apply; otherwise the server is asked. While the live
     * has not ended, after 100 ms the last rows are shown and the MQTT receiver is registered.
     */
    private void loadHistory(final String chatId) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(getContext());
                        }
                        progressDialog.setMessage("请稍候...");
                        progressDialog.show();
                    }
                });
                // The database read runs on the worker thread, between the two posts.
                final List<MQTTChatMsg> downMsgs = loadGroupMsgRecord(groupId);
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        allMsgs.clear();
                        cachedMsgs.clear();
                        newHistoryStartTime = null;
                        oldHistoryEndTime = null;
                        isAllNewLoaded = false;
                        isAllOldLoaded = false;
                        autoScroll = false;
                        if (downMsgs != null) {
                            allMsgs.addAll(downMsgs);
                            queueSoundDownloads(allMsgs);
                        }
                        if (downMsgs == null || downMsgs.size() == 0) {
                            autoScroll = true;
                        }
                        // After the live has ended, a run that reaches the start of the group is
                        // shown through initChatMsg(false). Otherwise the list is cleared and
                        // newer history is requested.
                        if (groupData != null && groupData.meeting != null && GroupListData.Meeting.STATUS_LIVE_END.equals(groupData.meeting.live_status)) {
                            // After the live has ended, stored history is shown only when its
                            // oldest message has msgSeq 0 to 2, meaning the contiguous run reaches
                            // the start of the group. Otherwise the list is cleared and messages
                            // are fetched through loadMoreMessages.
                            if (downMsgs != null && downMsgs.size() > 0 && downMsgs.get(0).msgSeq <= 2 && downMsgs.get(0).msgSeq >= 0) {
                                initChatMsg(downMsgs, false);
                            } else {
                                allMsgs.clear();
                                autoScroll = true;
                                loadMoreMessages(false);
                            }
                        } else if (downMsgs == null || downMsgs.size() == 0) {
                            allMsgs.clear();
                            autoScroll = true;
                            isKeyboardShown = true;
                            loadMoreMessages(true);
                        }

                        if (groupData != null && groupData.meeting != null && !GroupListData.Meeting.STATUS_LIVE_END.equals(groupData.meeting.live_status)) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initChatMsg(downMsgs, true);
                                    MQTTChat.getInstance().addReceiveListener(receiveListener, chatId);
                                }
                            }, 100L);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Queues voice messages from newest to oldest; playNextSound sorts the queue before using it.
     */
    private void queueSoundDownloads(List<MQTTChatMsg> messages) {
        if (messages != null) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                addSoundToQueue(messages.get(i));
            }
        }
    }

    /**
     * Admins use adminPageSize as the load count; everyone else uses pageSize.
     */
    private void loadMoreMessages(boolean isOlder) {
        int count = this.pageSize;
        if (GroupChatInputLayout.VIS_TYPE_ADMIN.equals(this.visType)) {
            count = this.adminPageSize;
        }
        loadMessages(isOlder, count);
    }

    /**
     * True for sound messages, or replies carrying a sound, that have both a remote URL and a
     * server id.
     */
    private boolean isDownloadableSound(MQTTChatMsg newMsg) {
        return (newMsg.msgType.equals("sound")
                || (newMsg.msgType.equals("reply") && !TextUtils.isEmpty(newMsg.sound)))
                && !TextUtils.isEmpty(newMsg.soundUrl)
                && !TextUtils.isEmpty(newMsg.serMsgId);
    }

    /**
     * Returns image messages that have an image path, in list order, without repeats.
     */
    private List<MQTTChatMsg> filterImageMessages(List<MQTTChatMsg> msgs) {
        List<MQTTChatMsg> imgMsgs = new ArrayList<MQTTChatMsg>();
        if (msgs != null) {
            for (MQTTChatMsg msg : msgs) {
                if (TextUtils.isEmpty(msg.image)) {
                    continue;
                }
                if (msg.msgType.equals("image") && !imgMsgs.contains(msg)) {
                    imgMsgs.add(msg);
                }
            }
        }
        return imgMsgs;
    }

    /**
     * Same scrolling rule as scrollToLatest, but posted without delay.
     */
    private void scrollToBottom() {
        if (loadThread != null) {
            loadThread.resetRefreshTip();
        }

        listView.post(new Runnable() {
            @Override
            public void run() {
                int lastIdx = displayMsgs.size() - 1;
                boolean smoothScroll = (totalCount - (firstVisibleIndex + lastVisibleIndex)) < 20;
                if (smoothScroll) {
                    listView.smoothScrollToPosition(lastIdx, lastIdx);
                } else {
                    listView.setSelection(lastIdx);
                    listView.smoothScrollToPosition(lastIdx, lastIdx);
                }
            }
        });
    }

    /**
     * Adds a voice message to the playback queue once. It starts a download only when the sound
     * field is a remote URL, so a local recording is queued without being downloaded.
     */
    private void addSoundToQueue(MQTTChatMsg newMsg) {
        if (isDownloadableSound(newMsg) && !cachedMsgs.contains(newMsg)) {
            cachedMsgs.add(newMsg);
            if (!TextUtils.isEmpty(newMsg.sound) && newMsg.sound.startsWith("http")) {
                fileLoader.displaySound(newMsg, newMsg.soundUrl, false);
            }
        }
    }

    /**
     * An ended live forces the all-silenced status. The all-silenced status with a meeting marks
     * the live ended and refreshes the label. The input is told whether a barrage group exists.
     */
    private void setSilenceStatus(String slienceStatus) {
        if (groupData != null && groupData.meeting != null && GroupListData.Meeting.STATUS_LIVE_END.equals(groupData.meeting.live_status)) {
            slienceStatus = GroupListData.GroupData.SILENCE_STATUS_ALL_ON;
        }

        if (GroupListData.GroupData.SILENCE_STATUS_ALL_ON.equals(slienceStatus) && groupData != null && groupData.meeting != null) {
            groupData.meeting.live_status = GroupListData.Meeting.STATUS_LIVE_END;
            liveStatus = GroupListData.Meeting.STATUS_LIVE_END;
            setLiveStatusMsg(groupData);
        }
        groupDesc = slienceStatus;
        inputLayout.setSlienceStatus(slienceStatus, !TextUtils.isEmpty(barrageGroupId));
    }

    /**
     * Shows only the group owner's messages, and returns false only when no owner id is known.
     * With none found and isNeedLoadMsgs set, it loads a page of adminPageSize: older while the
     * live runs, newer after it ends.
     */
    private boolean refreshTeacherMessages(boolean isNeedLoadMsgs) {
        boolean hasTeacher = true;
        if (groupData != null && groupData.user != null && !TextUtils.isEmpty(groupData.user.user_id)) {
            autoScroll = true;
            List<MQTTChatMsg> teacherMsgs = new ArrayList<MQTTChatMsg>();
            for (MQTTChatMsg msg : allMsgs) {
                if (isGroupOwner(msg.uid) && !teacherMsgs.contains(msg)) {
                    teacherMsgs.add(msg);
                }
            }
            displayMsgs.clear();
            displayMsgs.addAll(teacherMsgs);
            chatAdapter.notifyDataSetChanged();
            if (displayMsgs.size() == 0 && isNeedLoadMsgs) {
                statusTips.showLoading("请稍候...");
                loadMessages(!GroupListData.Meeting.STATUS_LIVE_END.equals(liveStatus), adminPageSize);
            } else {
                if (displayMsgs.size() == 0) {
                    Toast.makeText(getContext(), "无讲师聊天记录", 0).show();
                }
                statusTips.hide();
            }
        } else {
            statusTips.hide();
            hasTeacher = false;
        }
        return hasTeacher;
    }

    /**
     * Returns the current time in seconds. Each held message later than the value so far raises it
     * to that message's time plus 10: now 1000 with messages at 1005 and 1020 gives 1015, then
     * 1030.
     */
    private long getNextMsgTime(String chatId) {
        long time = System.currentTimeMillis() / 1000;
        if (allMsgs != null && allMsgs.size() != 0) {
            for (int i = 0; i < allMsgs.size(); i++) {
                if (allMsgs.get(i).time > time) {
                    time = allMsgs.get(i).time + 10;
                }
            }
        }
        return time;
    }

    /**
     * Records a voice message after the audio permission check. The new recorder goes into the
     * field and into a local variable, so the worker keeps its own recorder even if another
     * recording replaces the field.
     */
    private void startRecording() {
        if (Utils.checkPermission(getContext(), android.Manifest.permission.RECORD_AUDIO)) {
            recordVoiceTips.setVisibility(View.VISIBLE);
            final Recorder newRecorder = recorder = new Recorder();
            // Stops any playing clip, so the recording does not pick up playback.
            if (speexPlayer != null && speexPlayer.isPlaying()) {
                refreshPlayState();
                speexPlayer.stop();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    newRecorder.setOnRecordListener(recordListener);
                    final MQTTChatMsg msg = new MQTTChatMsg();
                    msg.type = MQTTChatMsg.TYPE_SEND;
                    msg.time = System.currentTimeMillis() / 1000;
                    // The message starts in the failed status.
                    msg.status = MQTTChatMsg.STATUS_SENDFAIL;
                    msg.sound = getSoundFileName();
                    msg.msgType = "sound";
                    msg.msgDst = "group";
                    msg.groupId = groupId;
                    msg.id = MQTTChat.getInstance().buildMsgId();
                    newRecorder.setSendingMessage(msg);
                    newRecorder.recordAndSend(null, msg.sound, null);

                    msg.soundLength = newRecorder.getDuration();
                    // Duration and cancel state are read right after recordAndSend returns. A
                    // cancelled or empty recording has its file deleted and nothing is shown.
                    if (newRecorder.isCanceled() || newRecorder.getDuration() == 0) {
                        PLog.out("cancel send sound");
                        File file = new File(msg.sound);
                        file.delete();
                    }

                    if (!newRecorder.isCanceled() && newRecorder.getDuration() > 0) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Shown first, then sent through the one-argument addMessage.
                                addMessage(msg, true);
                                addMessage(msg);
                                chatAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }).start();
        } else {
            Toast.makeText(getContext(), "录音权限已被禁止,请开启后再使用语音", 0).show();
        }
    }

    /**
     * msgIds holds the ids of messages that show a time mark. A message is marked when nothing is
     * displayed yet, or when its gap from the last displayed message exceeds timeDisplayInterval.
     */
    private void addTimeMarkId(MQTTChatMsg msg) {
        if (msgIds.size() > 0 && displayMsgs.size() > 0) {
            long lastDisplayTime = displayMsgs.get(displayMsgs.size() - 1).time;
            if (!msgIds.contains(msg.id) && Math.abs(msg.time - lastDisplayTime) > timeDisplayInterval) {
                // For example, last displayed time 500 and message time 800 differ by 300, which
                // exceeds 240, so the id is added.
                msgIds.add(msg.id);
            }
        } else {
            msgIds.add(msg.id);
        }
    }

    // Builds the contiguous tail of the stored history: messages with a negative sequence
    // number are merged in by time, and the walk stops at the first sequence gap.
    private List<MQTTChatMsg> loadGroupMsgRecord(String chatid) {
        List<MQTTChatMsg> localMsgs = null;
        List<MQTTChatMsg> ret = null;
        List<MQTTChatMsg> tempT = null;
        List<MQTTChatMsg> morethanTwoTempMsgs = new ArrayList<MQTTChatMsg>();
        List<MQTTChatMsg> msgs = new ArrayList<MQTTChatMsg>();
        localMsgs = MQTTChat.getGroupMsgRecord(Utils.getDbDir("group", Configure.getLoginUid()), chatid);
        if (localMsgs != null) {
            // Messages are ordered by MQTTChatMsg's own comparison, and the leading run with a
            // negative msgSeq is taken out and sorted by time.
            Collections.sort(localMsgs, new MQTTChatMsg());
            for (MQTTChatMsg tempT1 : localMsgs) {
                if (tempT1.msgSeq >= 0) {
                    break;
                }
                morethanTwoTempMsgs.add(tempT1);
            }
            for (MQTTChatMsg tempT1 : morethanTwoTempMsgs) {
                localMsgs.remove(tempT1);
            }
            if (morethanTwoTempMsgs != null && morethanTwoTempMsgs.size() > 0) {
                morethanTwoTempMsgs = sortByTime(morethanTwoTempMsgs);
            }
        } else {
            return null;
        }
        boolean isNeedDwonload = false;
        int j = 0;
        // Walks from the newest stored message back. Before each one is placed, every pending
        // negative-sequence message newer than it is inserted at the front in ascending time order
        // and removed from the pending list.
        for (int k = localMsgs.size() - 1; k >= 0; k--) {
            if (morethanTwoTempMsgs.size() > 0) {
                for (j = morethanTwoTempMsgs.size() - 1; j >= 0; j--) {
                    if (morethanTwoTempMsgs.get(j).time > localMsgs.get(k).time) {
                        msgs.add(0, morethanTwoTempMsgs.get(j));
                        isNeedDwonload = true;
                    }
                }
                if (isNeedDwonload) {
                    for (MQTTChatMsg msg : msgs) {
                        if (morethanTwoTempMsgs.contains(msg)) {
                            morethanTwoTempMsgs.remove(msg);
                        }
                    }
                    isNeedDwonload = false;
                }
            }

            // The newest stored message is always kept.
            if (k == localMsgs.size() - 1) {
                MQTTChatMsg msg = localMsgs.get(k);
                msgs.add(0, msg);
            } else {
                MQTTChatMsg msg;
                if (k != localMsgs.size() - 1) {
                    msg = localMsgs.get(k + 1);
                } else {
                    msg = msgs.get(0);
                }
                if (msg == null) {
                    continue;
                }
                // Sequence gaps of 1 or 2 are kept, a repeat (0) is skipped, and anything else
                // ends the walk. Seqs 40, 41, 43, 47 keep 47, then stop at 43 (gap 4). Pending
                // messages are inserted before this check, so those newer than the stopping
                // message are still included.
                int t = msg.msgSeq - localMsgs.get(k).msgSeq;
                if (t > 0 && t <= 2) {
                    msgs.add(0, localMsgs.get(k));
                } else if (t != 0) {
                    break;
                }
            }
        }

        tempT = new ArrayList<MQTTChatMsg>();
        for (j = 0; j < msgs.size(); j++) {

            MQTTChatMsg msg = msgs.get(j);
            // status 3 is reset to 2 and written back
            if (msg.status == MQTTChatMsg.STATUS_UNREADED) {
                tempT.add(msg);
                msg.status = MQTTChatMsg.STATUS_READED;
            }
            // The first message always gets a time mark. Each later one gets a mark only when its
            // time differs from the previous message by more than timeDisplayInterval.
            if (j == 0) {
                msgIds.add(msgs.get(j).id);
            } else if (j < msgs.size() && Math.abs(msgs.get(j).time - msgs.get(j - 1).time) > timeDisplayInterval) {
                msgIds.add(msgs.get(j).id);
            }
        }
        // Only the messages whose status changed are written back.
        saveListToDb(tempT);
        ret = msgs;
        return ret;
    }

    private void finishRecording() {
        stopRecording();
    }

    /**
     * Opens the full-screen browser on the tapped image, with every image message of allMsgs as
     * the gallery. indexOfImageMessage rebuilds imageInfos. When the message is not found, a
     * single-image gallery is opened instead.
     */
    private void openImageBrowser2(MQTTChatMsg msg) {
        ImageBrowserNoTitle imageBrowser = new ImageBrowserNoTitle(getContext());
        imageBrowser.showTitle(false);
        Animation anim = AnimationUtils.loadAnimation(getContext(), com.gardenix.xiake.pro.R.drawable.menu_animation_alpha_in);
        imageBrowser.startAnimation(anim);
        int index = indexOfImageMessage(msg.id);
        imageBrowser.setDownloadDir(Utils.getSdcardPath() + "/Dowhat/appdata/chatrec");
        if (index >= imageInfos.length) {
            index = 0;
        }
        if (index == -1) {
            ImageStore.ImageInfo info = new ImageStore.ImageInfo();
            // When the thumbnail is neither a local file nor a remote URL, the browser is given
            // the storage root path instead of msg.image.
            if (!new File(msg.thumb).exists() && !msg.thumb.startsWith("http")) {
                info.image = Utils.getSdcardPath();
            } else {
                info.image = msg.image;
            }
            imageBrowser.setImages(new ImageStore.ImageInfo[]{info}, 0);
        } else {
            if (imageInfos != null) {
                imageBrowser.setImages(imageInfos, index);
            }
        }
        Main.getInstance().popupPage(imageBrowser);
    }
	/**
	 * Releases the wake lock, hides the tips and stops the recorder. When the duration is under 1,
	 * a short-recording toast with an icon appears; sending is handled by the worker in
	 * startRecording.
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
	 * This one-argument overload only sends, as a first send through sendMessage; the two-argument
	 * overload displays.
	 */
	private void addMessage(MQTTChatMsg msg) {
		sendMessage(msg, false);
	}
	
	/**
	 * Finds the held message with this server id and turns the first match into a recall tip.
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
	 * Sends at most one request every 5000 ms, and none while isLoadingMembers is set. The timestamp is
	 * updated even when isLoadingMembers blocks the call, so the next try waits another full 5 seconds.
	 */
	private void getMemberList(){
		if(System.currentTimeMillis() - lastMemberRequestTime > 5000L){
			lastMemberRequestTime = System.currentTimeMillis();
			if(!isLoadingMembers){
				isLoadingMembers = true;
				RequestUtils.getGroupMemberData(groupId, memberCount, 100, memberListListener);
			}
		}
	}
	
	/**
	 * Builds a local tip row whose text follows groupDesc; an unrecognised status gives empty
	 * text.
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
		msg.type = MQTTChatMsg.TYPE_SEND;
		msg.msgType = "tips";
		msg.content = msgContent;
		msg.uid = Configure.getLoginUid();
		msg.time = System.currentTimeMillis()/1000;
		msg.status = MQTTChatMsg.STATUS_SENDOK;
		msg.msgDst = "group";
		msg.groupId = groupId;
		msg.id = MQTTChat.getInstance().buildMsgId();
		return msg;
	}
	
	/**
	 * Builds a new path in the voice folder from a timestamp and a random number from 0 to 99999,
	 * such as "…/voice/20240101120000_4821.spx".
	 */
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
		return tmpostpath + "/" + new File(src).getName() + ".spx";
	}

	/**
	 * Hides the tips and cancels the recorder; the recording worker then deletes the file and
	 * shows nothing.
	 */
	private void cancelRecording() {
		recordVoiceTips.setVisibility(View.GONE);
		if(recorder != null)
			recorder.cancel();
	}
	
	/**
	 * A message counts as held when any held message has the same msgSeq or the same id.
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

	/**
	 * False whenever the owner is unknown, so before the group data arrives no one is treated as
	 * owner.
	 */
	private boolean isGroupOwner(String uid){
		if(groupData != null && groupData.user != null && !TextUtils.isEmpty(groupData.user.user_id)){
			return groupData.user.user_id.equals(uid);
		}
		return false;
	}
	
	/**
	 * Ends the reply mode and hides the bar; replyMsg keeps its value but is no longer used.
	 */
	private void hideTips(){
		isReplying = false;
		replyBar.setVisibility(View.GONE);
	}
	
	/**
	 * True only for users in userMap whose role is the manager constant.
	 */
	private boolean isManager(String uid){
		return userMap.containsKey(uid) && GroupData.USER_IDENTIFY_MANAGER.equals(userMap.get(uid).user_role) ;
	}
	
	private void sendTextMessage(String content) {
		// Whitespace-only text is rejected with a toast.
		if (TextUtils.isEmpty(content) || content.trim().length() < 1) {
			Toast.makeText(getContext(), "请输入内容", 0).show();
			return;
		}
		MQTTChatMsg msg = new MQTTChatMsg();
		msg.type = MQTTChatMsg.TYPE_SEND;
		msg.status = canSendMessage() ? 2 : 0;
		msg.content = content;
		msg.msgDst = "group";
		msg.groupId = groupId;
		msg.id = MQTTChat.getInstance().buildMsgId();
		msg.time = System.currentTimeMillis() / 1000;

		// Muted listeners send into the barrage group instead of the main chat
		if(barrageLayout != null && !isManager(Configure.getLoginUid())  && !isGroupOwner(Configure.getLoginUid()) && GroupData.SILENCE_STATUS_ON.equals(groupDesc)){
			msg.groupId =barrageGroupId;
			barrageLayout.sendMsg(msg);
		}else{
			// Sent first, then shown and scrolled into view.
			addMessage(msg);
			addMessage(msg, true);
			scrollToBottom();
		}
	}

	/**
	 * Cancels the member timer and its task.
	 */
	private void cancelTimers() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		if (refreshTask != null) {
			refreshTask.cancel();
		}
	}

	/**
	 * Creates the wake lock once and acquires it only when it is not already held, so repeated
	 * calls do not stack acquisitions.
	 */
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
	 * All-silenced blocks everyone. Silence ON allows only the admin or manager role. Any other
	 * status allows sending.
	 */
	private boolean canSendMessage(){
		return !GroupData.SILENCE_STATUS_ALL_ON.equals(groupDesc) 
				&& (!GroupData.SILENCE_STATUS_ON.equals(groupDesc) 
				|| GroupData.USER_IDENTIFY_ADMIN.equals(ownerId) || GroupData.USER_IDENTIFY_MANAGER.equals(ownerId));
	}
	
	/**
	 * Applies fresh group data. It registers the group with GroupManager, copies the ids, role,
	 * title and talk status, and rebuilds userMap from the managers, the owner and the members. It
	 * also updates the countdown, the barrage panel and the live label, and on the first call with
	 * a meeting it starts the chat through initGroup.
	 */
	private void setGroupData(final GroupData groupData){
		if(groupData == null || TextUtils.isEmpty(groupData.group_id))
			return;
		
		GroupData groupData_cache = GroupManager.getInstance().getGroupData(groupData.group_id);
		
		// A group GroupManager does not know yet is added unless its live has ended; a known one
		// only triggers notifyTopics.
		if(groupData_cache == null){
			if(!TextUtils.isEmpty(barrageGroupId)){
				groupData.barrage_group_id = barrageGroupId;
			}
			if(groupData.meeting == null || !Meeting.STATUS_LIVE_END.equals(groupData.meeting.live_status))
				GroupManager.getInstance().addGroup(Configure.getLoginUid(), groupData);
		}else{
			if(!TextUtils.isEmpty(barrageGroupId)){
				groupData.barrage_group_id = barrageGroupId;
			}
			
			if(groupData.meeting == null || !Meeting.STATUS_LIVE_END.equals(groupData.meeting.live_status))
				GroupManager.getInstance().notifyTopics();
		}

		this.groupData = groupData;
		groupDesc = groupData.talk_status;
		groupId = groupData.group_id;
		ownerId = groupData.user_role;
		titleView.setText(groupData.title);
		inputLayout.setUserRole(ownerId);
		// Keeps the member list GroupManager already holds.
		if(groupData_cache != null && groupData_cache.member != null)
			this.groupData.member = groupData_cache.member;

		if(!TextUtils.isEmpty(barrageGroupId)){
			barrageLayout.setVisibility(View.VISIBLE);
			barrageLayout.setGroupId(barrageGroupId);
		}else{
			barrageLayout.setVisibility(View.GONE);
		}
		
		if(groupData.notice != null && groupData.notice.isResult()){
			showNotice(groupData.notice, false);
		}
		
		if(groupData.meeting != null){
			liveStatus = groupData.meeting.live_status;
			inputLayout.setLiveStatus(groupData.meeting.live_status);
			// An ended live forces the all-silenced status; otherwise the member timer starts.
			if(Meeting.STATUS_LIVE_END.equals(groupData.meeting.live_status)){
				groupDesc = GroupData.SILENCE_STATUS_ALL_ON;
			}else{
				startMemberTimer();
			}
		}
		setSilenceStatus(groupDesc);

		
		// Managers and the owner get their role forced before going into userMap. Members are put
		// last, so a member entry with the same id replaces the earlier one.
		if(this.groupData.manager != null){
			for(User user : this.groupData.manager){
				user.user_role = GroupData.USER_IDENTIFY_MANAGER;
				userMap.put(user.user_id, user);
				setUserIcon(user.user_icon);
			}
		}
		
		if(this.groupData.user != null){
			this.groupData.user.user_role = GroupData.USER_IDENTIFY_ADMIN;
			userMap.put(this.groupData.user.user_id, this.groupData.user);
			setUserIcon(this.groupData.user.user_icon);
		}
		
		if(this.groupData.member != null){
			for(User user : this.groupData.member){
				userMap.put(user.user_id, user);
			}
		}
		
		// The countdown shows only before the start and while time remains.
		if(groupData.meeting != null && Meeting.STATUS_LIVE_BEFORE_START.equals(groupData.meeting.live_status)
				&& groupData.meeting.getBeforeStartTime() > 0){
			countdownView.setVisibility(View.VISIBLE);
			countdownView.setRemainTime(groupData.meeting.getBeforeStartTime());
		}else{
			countdownView.hide();
		}
		setLiveStatusMsg(groupData);
		// Loading newer history from the bottom is enabled only after the live ends.
		if(groupData.meeting != null){
			if(!Meeting.STATUS_LIVE_END.equals(groupData.meeting.live_status)){
				refreshLayout.setBottomEnable(false);
			}else{
				refreshLayout.setBottomEnable(true);
			}
		}
		if(groupData.meeting != null && !isActive){
			initGroup(groupData.group_id);
		}
	
	}
	/**
	 * Sets the live label: "直播中" when live, "直播未开始" before the start, and "直播回看" otherwise,
	 * followed by the participant count. In barrage mode the badge is hidden and the count goes to
	 * the barrage panel.
	 */
	private void setLiveStatusMsg(GroupData groupData){
		if(groupData.meeting != null 
				&& !TextUtils.isEmpty(groupData.meeting.live_status)
			){
			String tips = "直播回看";
			
			if(Meeting.STATUS_LIVE_START.equals(groupData.meeting.live_status))
				tips = "直播中";
			else if(Meeting.STATUS_LIVE_BEFORE_START.equals(groupData.meeting.live_status))
				tips = "直播未开始";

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
	
	/**
	 * Downloads an icon at 100 scaled pixels, caches it under its key and redraws the list and the
	 * barrage panel on the main thread.
	 */
	private void setUserIcon(String path){
		imageLoader.dnImg(path, Utils.getRealPixel2(100), new DnImg.OnDnImgListener() {
			@Override
			public void onProgress(String key, int loaded, int total) {
				
			}
			
			@Override
			public void onFinish(String key, String path, Bitmap bm) {
				memoryCache.put(key, bm);
				if(key != null && bm != null){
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
	 * Returns the cached icon of a known user, starting a download when it is missing; for an
	 * unknown user it triggers a member fetch. Until an icon arrives, the default avatar is
	 * returned.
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
	 * Returns null for unknown users after recording the id as pending and asking for members, so
	 * a later redraw can find them.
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
	 * Rebuilds imageInfos from the image messages in allMsgs and returns the position of msgId, or
	 * -1. The original is the local orgImage file when the thumb is not that file; otherwise it is
	 * the remote orgImageUrl.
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
	
	/**
	 * Removes the connection and receive listeners registered during initGroup and loadHistory.
	 */
	private void unregisterMqttListeners() {
		if(MQTTChat.getInstance() != null){
			MQTTChat.getInstance().removeConnectListener(connectListener);
			MQTTChat.getInstance().removeReceiveListener(receiveListener);
		}
	}
	/**
	 * Creates the timer once. The first tick comes after 1 s and each later tick every delayMs.
	 * While remainTime is at least 0, the countdown ticks on the main thread.
	 */
	private void startMemberTimer() {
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
			// With delayMs 1000, the member count request goes out every 60 s.
			refreshTimer.schedule(refreshTask, 1000, delayMs);
		}
	}

	/**
	 * Stops the animation of sound rows matching the path or its local copy, or of every sound row
	 * when the path is null.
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
	 * After the live ends, the whole list is shown. During a live, only the last 5 non-withdraw
	 * messages are shown, so 12 stored messages show the final 5. A status tip is appended unless
	 * silence is off, and an optional scroll follows after 100 ms.
	 */
	public void initChatMsg(List<MQTTChatMsg> list, boolean needFirstScroll) {
		if (GroupListData.Meeting.STATUS_LIVE_END.equals(liveStatus)) {
			if (list != null && list.size() > 0) {
				displayMsgs.clear();
				displayMsgs.addAll(list);
				if(!GroupListData.GroupData.SILENCE_STATUS_OFF.equals(groupDesc))
					displayMsgs.add(getSilenceMsg());
			}
			chatAdapter.notifyDataSetChanged();
		}else{
			if (list != null && list.size() > 0) {
				displayMsgs.clear();
				// With 5 or fewer messages, all are shown, withdraw entries included.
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
	

	
	@Override
	public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		// cameraImagePath is where the capture launched with CAMERA_REQUEST_CODE was written.
		if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK && cameraImagePath != null) {
			File file = new File(cameraImagePath);
			
			if (file.exists()) {
				final ImageBrowser imageBrowser = new ImageBrowser(getContext());
				imageBrowser.setBtnBarVisible(true);
				imageBrowser.startAnimation(AnimationUtils.loadAnimation(getContext(), com.gardenix.xiake.pro.R.drawable.menu_animation_alpha_in));
				Main.getInstance().popupPage(imageBrowser);
				
				final ImageStore.ImageInfo imageInfo = new ImageStore.ImageInfo();
				imageInfo.selected = true;
				imageInfo.image = cameraImagePath;
				imageBrowser.setImages(new ImageStore.ImageInfo[]{imageInfo}, 0);
				imageBrowser.showCameraBar();
				imageBrowser.setOnSendClickListener(new ImageBrowser.OnSendClickListener() {
					@Override
					public void OnSendClick() {
						Main.getInstance().closePopupPage(imageBrowser);
						sendImages(new ImageStore.ImageInfo[]{imageInfo});
					}
				});
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onBack() {
		return inputLayout.onBack();
	}

	@Override
	public void onClose() {
		super.onClose();
		
		closing = true;
		
	    releaseWakeLock();
		
		// A recording still running is cancelled through the input layout.
		if (recorder != null && recorder.isRecording()) {
			inputLayout.cancelRecord();
		}
		
		cancelTimers();
		
		if(countdownView != null) {
			GroupListData.GroupData gd = GroupManager.getInstance().getGroupData(groupId);
			if(gd != null && gd.meeting != null)
				gd.meeting.time_remain = "" + countdownView.getRemainTime();
		}
		
		if(speexPlayer != null) {
			speexPlayer.stop();
		}
		
		if (imageLoader != null) 
			imageLoader.stopAll();
		
		
		if(fileLoader != null) 
			fileLoader.shutdown();
		if(memoryCache != null) memoryCache.clear();
		
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
		if(placeholderBitmap != null) {
			placeholderBitmap.recycle();
			placeholderBitmap = null;
		}

		if(barrageLayout != null) {
			barrageLayout.close();
		}
		unregisterMqttListeners();
		Utils.hideInput((Activity) getContext());
		Event.removeListener(eventListener);
		ResourceTransferClient.getInstance().removeOnResourceStateChangeListener(resourceStateListener);
		
		RequestUtils.removeOnResponseListener(leaveListener);
		RequestUtils.removeOnResponseListener(silenceOperateListener);
		RequestUtils.removeOnResponseListener(groupDataListener);
		RequestUtils.removeOnResponseListener(meetingJoinListener);
		RequestUtils.removeOnResponseListener(memberListListener);
		RequestUtils.removeOnResponseListener(resourceListener);
		
		MessageManager.removeOnSendMsgListener(sendMsgListener);
	}

	@Override
	public void onRestore() {

	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable parcelable) {
		super.onRestoreInstanceState(parcelable);
	}
	@Override
	public void onResume() {
		super.onResume();
		isRecording = false;
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		inputLayout.onPageSizeChanged(w, h, oldw, oldh);
		super.onSizeChanged(w, h, oldw, oldh);

		if (oldh > h) {
			isFirstLoad = true;
			showNewMsgTips(false);
		} else {
			isFirstLoad = false;
		}
		
		if (atBottom) {
			scrollToLatest(50);
		}
		if(barrageLayout != null)barrageLayout.onSizeChange();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if(isGroupOwner) {
			if(noticeShownCount < 2) {
				noticeShownCount++;
				showNotice(groupData.notice, true);
			}
		}
		// firstStart skips history loading for a single onStart and is then cleared.
		if (!firstStart) {
			if (!TextUtils.isEmpty(liveStatus) && !GroupListData.Meeting.STATUS_LIVE_END.equals(liveStatus) && (displayMsgs == null || displayMsgs.size() == 0) && groupId != null) loadHistory(groupId);	
		}
		firstStart = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (recorder != null && recorder.isRecording()) {
			inputLayout.cancelRecord();
		}
		Utils.hideInput((Activity) getContext());
		isRecording = true;
	}
	
	/**
	 * Countdown to the live start, shown in days, hours and minutes; its close button hides it.
	 */
	private class CountdownView extends RelativeLayout {
		/**
		 * One rounded tile with a number and a small unit label aligned to its bottom.
		 */
		private class TimeUnitView extends RelativeLayout {
			private TextView tvValue;
			private TextView tvUnit;
			public TimeUnitView(Context context) {
				super(context);
				setGravity(Gravity.CENTER);
				GradientDrawable bg = new GradientDrawable();
				bg.setColor(0xfffebf27);
				bg.setCornerRadius(Utils.getRealPixel2(6));
				setBackgroundDrawable(bg);
				
				LayoutParams lp  = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tvValue = new TextView(context);
				tvValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				tvValue.setTextColor(Color.WHITE);
				tvValue.setId(Utils.generateViewId());
				addView(tvValue, lp);
				
				lp  = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(ALIGN_BOTTOM, tvValue.getId());
				lp.addRule(RIGHT_OF, tvValue.getId());
				lp.bottomMargin = Utils.getRealPixel2(5);
				tvUnit = new TextView(context);
				tvUnit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
				tvUnit.setTextColor(Color.WHITE);
				addView(tvUnit, lp);
			}
			
			public void setValue(int value, String unit) {
				tvValue.setText("" + value);
				tvUnit.setText(unit);
			}
		}
		private TimeUnitView tuvDay;
		private TimeUnitView tuvHour;
		private TimeUnitView tuvMinute;
		private ImageView btnClose;
		/**
		 * Seconds left, -1 until set; the member timer ticks it while it is at least 0.
		 */
		private long remainTime = -1;

		public CountdownView(Context context) {
			super(context);
			
			setBackgroundColor(Color.WHITE);
			setPadding(0, Utils.getRealPixel2(22), 0, Utils.getRealPixel2(26));
			
			LayoutParams lp  = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(CENTER_HORIZONTAL);
			TextView tvLeft = new TextView(context);
			tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			tvLeft.setTextColor(0xffd6912c);
			tvLeft.setText("距离直播还剩");
			tvLeft.setId(Utils.generateViewId());
			addView(tvLeft, lp);
			
			lp  = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(CENTER_HORIZONTAL);
			lp.addRule(BELOW, tvLeft.getId());
			lp.topMargin = Utils.getRealPixel2(17);
			LinearLayout layout = new LinearLayout(context);
			addView(layout, lp);
			
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(86), Utils.getRealPixel2(50));
			tuvDay = new TimeUnitView(context);
			layout.addView(tuvDay, llp);
			
			llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(86), Utils.getRealPixel2(50));
			llp.leftMargin = Utils.getRealPixel2(20);
			tuvHour = new TimeUnitView(context);
			layout.addView(tuvHour, llp);
			
			llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(86), Utils.getRealPixel2(50));
			llp.leftMargin = Utils.getRealPixel2(20);
			tuvMinute = new TimeUnitView(context);
			layout.addView(tuvMinute, llp);

			lp  = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_RIGHT);
			lp.addRule(CENTER_VERTICAL);
			lp.rightMargin = Utils.getRealPixel2(30);
			btnClose = new ImageView(context);
			btnClose.setBackgroundDrawable(Utils.newSelector(context, 
					com.gardenix.xiake.pro.R.drawable.group_time_close_normal,
					com.gardenix.xiake.pro.R.drawable.group_time_close_hover));
			addView(btnClose, lp);
			btnClose.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setVisibility(View.GONE);
				}
			});
		}
		
		/**
		 * Subtracts one tick of seconds. On reaching exactly 0, it marks the live as started,
		 * updates the label and refetches the group data.
		 */
		public void countdownTick() {
			remainTime -= delayMs / 1000;
			setRemainTime(remainTime);
			if(remainTime == 0) {
				liveStatus = GroupListData.Meeting.STATUS_LIVE_START;
				if(groupData !=null && groupData.meeting != null) groupData.meeting.live_status = liveStatus;
				setLiveStatusMsg(groupData);
				RequestUtils.getGroupData(groupId, groupDataListener);
			}
		}

		/**
		 * Shows days, hours and minutes, counting a partial minute as a whole one, and starts the
		 * member timer. For example, 90061 s gives 1 day, 1 hour and 1 + 1 = 2 minutes. A value of
		 * 0 or less hides the view.
		 */
		public void setRemainTime(long remainTime) {
			this.remainTime = remainTime;
			if(this.remainTime > 0) {
				startMemberTimer();
				int day = (int) (this.remainTime / (24*60*60));
				int hour = (int) (this.remainTime% (24*60*60) / (60*60));
				// a partial minute counts as a whole one
				int minute = (this.remainTime % 60 > 0 ? 1 : 0) + (int) (this.remainTime %(60*60) / 60);
				// Rounding can reach 60 minutes: 3599 s gives 0 hours and 60 minutes, shown as 1
				// hour and 0 minutes.
				if (minute == 60) {
					hour++;
					minute = 0;
				}

				tuvDay.setValue(day, "天");
				tuvHour.setValue(hour, "时");
				tuvMinute.setValue(minute, "分");
				
			}else {
				hide();
			}
		}
		
		public long getRemainTime() {
			return remainTime;
		}
		
		public void hide() {
			setVisibility(View.GONE);
		}
	}
	
	/**
	 * Badge showing a colored dot and the live label.
	 */
	private class LiveStatusView extends RelativeLayout {
		private View vIndicator;
		private TextView tvStatus;

		public LiveStatusView(Context context) {
			super(context);
			
			GradientDrawable bg = new GradientDrawable();
			bg.setCornerRadius(Utils.getRealPixel2(5));
			bg.setColor(0x66000000);
			setBackgroundDrawable(bg);
			setPadding(Utils.getRealPixel2(18), 0, Utils.getRealPixel2(18), 0);

			LayoutParams lp  = new LayoutParams(Utils.getRealPixel2(10), Utils.getRealPixel2(10));
			lp.addRule(CENTER_VERTICAL);
			vIndicator = new View(context);
			vIndicator.setId(Utils.generateViewId());
			addView(vIndicator, lp);
			
			lp  = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(CENTER_VERTICAL);
			lp.leftMargin = Utils.getRealPixel2(7);
			lp.addRule(RIGHT_OF, vIndicator.getId());
			tvStatus = new TextView(context);
			tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			tvStatus.setTextColor(Color.WHITE);
			addView(tvStatus, lp);
		}
		
		/**
		 * The dot is red while live and grey for any other status.
		 */
		public void applyStatusStyle(String status) {
			GradientDrawable bg = new GradientDrawable();
			bg.setCornerRadius(Utils.getRealPixel2(5));
			if(GroupListData.Meeting.STATUS_LIVE_START.equals(status)) {
				bg.setStroke(1, 0xffdc3b3b);
				bg.setColor(0xffff5959);
			} else {
				bg.setStroke(1, 0xff777777);
				bg.setColor(0xffaaaaaa);
			}
			vIndicator.setBackgroundDrawable(bg);
		}
		
		public void setStatusText(String text) {
			tvStatus.setText(text);
		}
	}
	
	/**
	 * Header and footer for the pull-to-refresh list: a frame animation that starts as soon as it
	 * is added.
	 */
	private class LoadingTemplate extends PullToRefreshLayout.StyleTemplate {
		private ImageView loadingImage;
		private AnimationDrawable loadingDrawable;
		public LoadingTemplate(Context context) {
			super(context);
		}
		
		private void startLoadingAnim() {
			if(loadingDrawable != null) {
				loadingDrawable.start();
			}
		}
		
		@Override
		public void addChildView(Context context, FrameLayout parent) {
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
			RelativeLayout container = new RelativeLayout(context);
			parent.addView(container, flp);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			loadingImage = new ImageView(context);
			loadingImage.setImageResource(com.gardenix.xiake.pro.R.drawable.chat_progressbar_anim);
			container.addView(loadingImage, rlp);
			loadingDrawable = (AnimationDrawable) loadingImage.getDrawable();
			startLoadingAnim();
		}
		@Override
		public void onFinish() {
		}
		@Override
		public void onFootStateChange(int state) {
		}
		@Override
		public void onHeadStateChange(int state) {
		}
		@Override
		public void onRefresh() {
		}
		@Override
		public void onStart() {
		}
	}
	
	/**
	 * Always stops the current clip first. It picks a received clip's local copy, or an existing
	 * local path; for a remote clip it starts a download and returns false. It marks received
	 * clips as listened, saves them, plays, and records playingMsg.
	 */
	public boolean playSound(MQTTChatMsg msg) {
		speexPlayer.stop();
		if (msg != null) {
			refreshPlayState();
			if (msg.type == MQTTChatMsg.TYPE_RECEIVE && fileLoader.getLocalPath(msg.sound) != null) {
				speexPlayer.setSpxFile(fileLoader.getLocalPath(msg.sound));	
			} else if (!TextUtils.isEmpty(msg.sound)  && !msg.sound.startsWith("http")) {
				File file = new File(msg.sound);
				if (file.exists()) speexPlayer.setSpxFile(msg.sound);	
				else return false;
			} else if (!TextUtils.isEmpty(msg.sound)  && msg.sound.startsWith("http")){
				fileLoader.displaySound(msg, msg.soundUrl, false);
				return false;
			} else {
				return false;
			}
			
			if (msg.type == MQTTChatMsg.TYPE_RECEIVE) {
				msg.soundStatus = MQTTChatMsg.STATUS_READED;
				saveMsgsToDb(new MQTTChatMsg[]{msg});
			}
			speexPlayer.play();
			playingMsg = msg;
			return true;
		}
		return false;
	}

	/**
	 * Stores the id and requests the group data; the response handler applies it.
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
		this.setGroupIds(groupId, barrageGroupId);
	}

	public void setGroupIds(String groupId, String barrageGroupId) {
		RequestUtils.getGroupData(groupId, groupDataListener);
	}

	@Override
	public void setParams(HashMap<String, String> params) {
		// barrage_group_id is read first, so it is already set when setGroupId runs and when the
		// group data response is applied.
		if(params != null){
		if(params.containsKey("barrage_group_id"))
			barrageGroupId = params.get("barrage_group_id");
		if(params.containsKey("group_id"))
			setGroupId(params.get("group_id"));
		}
	}
	
	// Counts both timers up to their delay, then hides the new-message tip and the play tip on the UI thread
	private class DelayTask implements Runnable {
		/**
		 * Both limits are 2000 ms, counted in sleepTime steps of 50 ms.
		 */
		private static final int REFRESH_DELAY_TIME = 2000; // ms
		private static final int LOAD_DELAY_TIME = 2000; // ms
		private volatile int clickTime = 0; // ms
		private volatile int loadTime = 0; // ms
		private int sleepTime = 50; // ms
		
		private volatile boolean cancel = false;
		private volatile boolean startRefresh = true;
		private volatile boolean startLoad = true;
		
		/**
		 * Restarts the scroll-button countdown; a reset at 1500 ms hides the buttons at about 3500
		 * ms.
		 */
		public void resetRefreshTip() {
			clickTime = 0;
			startRefresh = true;
		}
		
		public void resetLoadTip() {
			loadTime = 0;
			startLoad = true;
		}
		
		public boolean isCancel() {
			return cancel;
		}

		/**
		 * Loops until both counters reach 2000. Once a counter is past its limit, a hide is posted
		 * on every 50 ms step until the loop ends. Afterwards cancel is set, so the next show
		 * starts a new task.
		 */
		@Override
		public void run() {
			resetRefreshTip();
			resetLoadTip();
			while (clickTime < REFRESH_DELAY_TIME || loadTime < LOAD_DELAY_TIME) {
				clickTime += sleepTime;
				loadTime += sleepTime;
				
				if (clickTime >= REFRESH_DELAY_TIME && startRefresh) {
					uiHandler.post(new Runnable() {
						
						@Override
						public void run() {
							showNewMsgTips(false);
						}
					});
				}
				
				if (loadTime >= LOAD_DELAY_TIME && startLoad) {
					uiHandler.post(new Runnable() {
						
						@Override
						public void run() {
							setPlayTipVisible(false);
						}
					});
				}
				
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			cancel = true;
		}
	}
}
