/*
 * Runs a one-to-one chat screen. It lays out a top bar, a pull-to-refresh message list and an
 * input bar, fills the list from the local message store, keeps it updated through MQTT listeners,
 * and sends text, voice and image messages through MessageManager. setParams or setUserId must run
 * first. After a 500 ms delay, startChat loads user info, registers the listeners and reads local
 * history on a worker thread; onClose removes those registrations. chatMsgs is the list the
 * adapter reads, and timeShownIds names the messages that show a timestamp header. Worker threads
 * hand changes to both through the main-thread handler. Pulling down pages in older messages,
 * first from the local records and then from the server, 50 at a time.
 */
package com.gardenix.msgs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.audio.AudioRecordHandler;
import com.gardenix.audio.SpeexPlayer;
import com.gardenix.common.login.LoginPage;
import com.gardenix.common.login.OnLoginListener;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.common.mqttchat.MQTTConnection;
import com.gardenix.common.mqttchat.Recorder;
import com.gardenix.common.mqttchat.UserInfo;
import com.gardenix.common.photopicker.ChatPhotoPickerPage;
import com.gardenix.common.photopicker.ImageBrowser;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.richtextview.UBBParser;
import com.gardenix.ctrls.AlertBtmChooseDialog;
import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.TopBar;
import com.gardenix.edit.ImageBrowserNoTitle;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.mine.resource.AlbumListPage;
import com.gardenix.mine.resource.CustomizeCreatePage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.mine.resource.upload.UploadSendManager;
import com.gardenix.msgs.consult.CreateOrReplyPage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.ResultCode;
import com.gardenix.request.bean.AlbumsListData;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.request.bean.User;
import com.gardenix.sendmsg.SendMsgPage;
import com.gardenix.utils.JSONQuery;
import com.gardenix.utils.MessageStateMonitor;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.ConfigInfo;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Chat page hosted by the framework's page stack. onStart, onStop, onResume and onClose come from
 * BasePage and drive recording cancellation, background tracking and teardown.
 */
public class ChatPage extends BasePage {
	
	/**
	 * Read only by showResource. While it is null, the resource button depends on
	 * Configure.isLecturer() alone.
	 */
	private UserInfo myUserInfo;
	/**
	 * Filled from the local user lookup in loadUserInfo and replaced when network user info for
	 * targetUserId arrives; showConsult reads it to decide whether the consult button appears.
	 */
	private UserInfo otherUserInfo;
	
	//消息类
	private ArrayList<MQTTChatMsg> chatMsgs = new ArrayList<MQTTChatMsg>();

	private final String scheme = "http";
	private TopBar topBar;
	private IconButton backButton;

	/**
	 * Set once a server history request returns no messages; after that, pulling down only shows
	 * the "all loaded" toast.
	 */
	private boolean noMoreHistory;	
	/**
	 * Chooses the source for pull-to-refresh. It becomes true when the first local load yields
	 * fewer than 2 messages, or when local paging reaches the oldest local record.
	 */
	private boolean historyFromServer = false;
	
	private PullToRefreshListView listView;
	
	/**
	 * True while the finger has slid off the record button; it is passed with every amplitude or
	 * countdown update so the tips can show the moved-out state.
	 */
	private boolean recordMovedOut;
	/**
	 * Kept by the scroll listener; incoming messages and layout resizes only auto-scroll when this
	 * is true, so a user reading older messages is not pulled to the bottom.
	 */
	private boolean atBottom;
	private TextView titleView;
	private ImageView groupInfoButton;
	/**
	 * Id of the other participant; it keys the receive listener, the MessageManager instance,
	 * server history and every outgoing message's uid.
	 */
	private String targetUserId;
	/**
	 * Guessed from height changes in onSizeChanged: a shrink is taken as the soft keyboard
	 * opening.
	 */
	private boolean keyboardShown;

	/**
	 * True between onStop and onResume; while set, a received message also refreshes the system
	 * message notification.
	 */
	private boolean inBackground;

	/**
	 * Full local record list for this conversation, used as the source for local paging; it is
	 * assigned on the UI thread after each load.
	 */
	private List<MQTTChatMsg> historyRecords;
	/**
	 * Server paging anchor, computed once from the oldest listed message and reused for every
	 * later server page.
	 */
	private String lastHistoryTime;
	// 首次加载本地记录的条数
	private int initialLoadCount = 5;
	
	/**
	 * Blocks a second server history request while one is in flight; written by the request-state
	 * callback and by handleResponse.
	 */
	private volatile boolean requesting;
	private RecordVoiceTips recordTips;
	
	/**
	 * Bitmaps of loaded chat images keyed by the message's thumb path, served to the adapter
	 * through getMemoryCache.
	 */
	private MemoryCache imageCache = new MemoryCache();
	private String selfUserId;
	
	/**
	 * Threshold in seconds (240) between neighbouring messages' time values; a larger gap gives
	 * the later message a timestamp header.
	 */
	private long timeGapSeconds = 4 * 60;// 4分钟
	/**
	 * Ids of messages whose row shows a time header; the adapter's displayTime answers from this
	 * list.
	 */
	private ArrayList<String> timeShownIds = new ArrayList<String>();
	
	/**
	 * Recorder of the current or last voice recording; startRecording creates a new one each time.
	 */
	private Recorder recorder;
	
	private String chatTitle;
	private MessageProgressBar sendProgress;
	
	// for received message
	private Bitmap otherIcon;
	private Bitmap myIcon;
	/**
	 * Recycled and cleared in onClose along with the two icon bitmaps.
	 */
	private Bitmap defaultPic = BitmapFactory.decodeResource(getResources(), R.drawable.defaultpic);
	private String otherIconUrl;
	private String myIconUrl;
	private SpeexPlayer soundPlayer;
	/**
	 * Created lazily by acquireWakeLock and held only while recording.
	 */
	private PowerManager.WakeLock wakeLock;

	private FileLoader fileLoader;

	private Vibrator vibrator;

	/**
	 * Set in onClose; posted and delayed tasks check it so they do nothing once the page is
	 * closed.
	 */
	private volatile boolean destroyed;

	/**
	 * Image list for the full-screen browser, rebuilt by indexOfMsg on each open in the order of
	 * filterImageMsgs.
	 */
	private ImageStore.ImageInfo[] chatImages;

	private ChatInputLayout inputLayout;

	private ChatPhotoPickerPage photoPicker;
	
	/**
	 * Request code matched in onActivityResult_2 for the camera capture intent.
	 */
	private static final int CAMERA_REQUEST_CODE = 99;
	/**
	 * Handler message code for amplitude updates; arg1 carries the scaled level.
	 */
	private static final int AMPLITUDE_WHAT = 1;
	/**
	 * Handler message code for the countdown shown in the last seconds of a recording; arg1
	 * carries the seconds left.
	 */
	private static final int TIMER_WHAT = 2;
	
	/**
	 * Lets onStart skip the reload on the first start, because setUserId already triggers the
	 * initial history load.
	 */
	boolean firstStart = true;//第一次正常进入消息页面；

	/**
	 * Where the camera was told to write its picture, kept until onActivityResult_2 reads it.
	 */
	private String cameraImagePath; // 相机拍照图片的存储路径

	public ChatPage(Context context) {
		super(context);
		initViews(context);
	}
	
	/**
	 * Resets sound rows after playback changes. If the player is still playing, only rows for its
	 * current file are stopped; otherwise the null path makes stopSoundPlayback stop every visible
	 * sound row.
	 */
	private void refreshPlayingState() {
		String playFile = null;
		if(soundPlayer.isPlaying()) {
			playFile = soundPlayer.getSpxFile();
		}
		stopSoundPlayback(playFile);
	}	
	
	@SuppressLint("ClickableViewAccessibility")
	private void initViews(Context context) {
		fileLoader = new FileLoader();
		fileLoader.setOnLoadSoundFinishListener(loadSoundListener);
		setBackgroundColor(0xfffafafa);

		//sound 
		soundPlayer = new SpeexPlayer();
		// The completion callback may come from the player's thread, so it posts back to the main
		// looper before touching rows.
		soundPlayer.setPlayCompleteCallback(playCompleteCallback);

		//图标
		otherIcon = BitmapFactory.decodeResource(getResources(), R.drawable.framework_user_icon);
		myIcon = BitmapFactory.decodeResource(getResources(), R.drawable.framework_user_icon);
		
		// Top bar height comes from an integer resource converted through Utils.getRealPixel2,
		// like the other sizes here.
		RelativeLayout.LayoutParams topBarFrameParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
		topBarFrameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topBar = new TopBar(context);
		// A generated id is needed because the list is laid out BELOW this view.
		topBar.setId(Utils.generateViewId());
		
		addView(topBar, topBarFrameParams);
		
		RelativeLayout.LayoutParams topTitlBtm =new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		topTitlBtm.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(getContext());
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextColor(0xff333333);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleView.setMaxWidth(Utils.getRealPixel2(300));
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		topBar.addView(titleView, topTitlBtm);
		
		RelativeLayout.LayoutParams backBtmParams =new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		backBtmParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtmParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new IconButton(getContext());
		backButton.setButtonImage(R.drawable.chat_back_btn_normal, R.drawable.chat_back_btn_hover);
		backButton.setText("消息");
		backButton.setTextMarginLeft(Utils.getRealPixel2(5));
		backButton.setPadding(0, 0, Utils.getRealPixel2(30), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		backButton.setTextColor(0xff555555, 0Xffaaaaaa);
		backButton.setOnClickListener(clickListener);
		topBar.addView(backButton, backBtmParams);

		RelativeLayout.LayoutParams rltCallback = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rltCallback.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rltCallback.addRule(RelativeLayout.CENTER_VERTICAL);
		RelativeLayout rltCallbackRight = new RelativeLayout(context);
		topBar.addView(rltCallbackRight, rltCallback);
		
		
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(50), Utils.getRealPixel2(50));
		progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
		progressParams.rightMargin = Utils.getRealPixel2(15);
		// Starts hidden; the connect listener hides it again whenever a connect or automatic
		// reconnect succeeds.
		sendProgress = new MessageProgressBar(context);
		sendProgress.setProgerssAnimation(R.drawable.progressbar_anim_dark);
		sendProgress.setVisibility(View.GONE);
		sendProgress.setId(Utils.generateViewId());
		rltCallbackRight.addView(sendProgress, progressParams);
		
		RelativeLayout.LayoutParams routBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Placed RIGHT_OF the progress view inside the right-hand container, so the two share the
		// top bar's right edge.
		routBtnParams.addRule(RelativeLayout.RIGHT_OF, sendProgress.getId());
		groupInfoButton = new ImageView(context);
		groupInfoButton.setId(Utils.generateViewId());
		groupInfoButton.setOnClickListener(clickListener);
		groupInfoButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.group_info_btn_normal, R.drawable.group_info_btn_hover));
		rltCallbackRight.addView(groupInfoButton, routBtnParams);
		
		//inputLayout
		RelativeLayout.LayoutParams inputLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		inputLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		inputLayout = new ChatInputLayout(context);
		// A fixed id lets the list and the record tips both be positioned ABOVE the input bar.
		inputLayout.setId(R.id.chat_input_layout);
		inputLayout.setOnItemChooseListener(moreItemListener);
		inputLayout.setOnSendListener(sendListener);
		inputLayout.setOnRecordListener(recordLayoutListener);
		addView(inputLayout, inputLayoutParams);
		
		//listview
		RelativeLayout.LayoutParams listViewRltLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		listViewRltLayoutParam.addRule(RelativeLayout.BELOW, topBar.getId());
		listViewRltLayoutParam.addRule(RelativeLayout.ABOVE, inputLayout.getId());
		listView = new PullToRefreshListView(context, true, true);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		listView.setPullToRefreshEnable(true);
		listView.setHeadandTailViewViewBackgroundColor(0xfffafafa);
		listView.setPullToRefreshListener(refreshListener);
		listView.setFadingEdgeLength(0);
		listView.setScrollBarColor(0xaafebf27);
		listView.setVerticalScrollBarEnabled(false);
		// A fully transparent selector and a zero cache hint keep list rows from showing a press
		// highlight or a coloured scroll fade.
		ColorDrawable ic = new ColorDrawable();
		ic.setAlpha(0);
		listView.setSelector(ic);
		listView.setCacheColorHint(0);
		addView(listView, listViewRltLayoutParam);
		// Tapping the list hides the keyboard if it is open and consumes that touch, so the tap
		// does not also reach a row. Otherwise it collapses the input panel and lets the list
		// handle the touch.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) { 
				boolean intercept = false;
				if(keyboardShown) {
					Utils.hideInput((Activity) ChatPage.this.getContext());
					intercept = true;
				}else{
					inputLayout.hideInput();
					intercept = false;
				}
				return intercept;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Counts as at the bottom when the last visible row is within two rows of the end.
				// Example: 20 items, first visible 15, 3 visible gives 15+3+2 = 20 >= 20, so true.
				atBottom = firstVisibleItem + visibleItemCount + 2 >= totalItemCount;
			}
		});
		
		RelativeLayout.LayoutParams inputTipsLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		inputTipsLayoutParams.addRule(RelativeLayout.ABOVE, inputLayout.getId());
		recordTips = new RecordVoiceTips(context);
		// Passing a null click listener still marks the overlay clickable, so taps on it are
		// consumed and do not reach the list beneath.
		recordTips.setOnClickListener(null);
		addView(recordTips, inputTipsLayoutParams);
		recordTips.setVisibility(View.GONE);
		
		// Global event registration for ADD_MSG; onClose removes it.
		Event.addListener(eventListener);
		
		//震动
		if (vibrator == null) {
			vibrator = (Vibrator) ((Activity) context).getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	// 添加时间提示
	private void addTimeTip(MQTTChatMsg msg) {
		// 没有消息时 第一条消息为时间提示
		if(timeShownIds.size() > 0 && chatMsgs.size() > 0) {
			long lastAddTime = chatMsgs.get(chatMsgs.size() - 1).time;
			if(!timeShownIds.contains(msg.id) && Math.abs(msg.time - lastAddTime) > timeGapSeconds) {
				timeShownIds.add(msg.id);
			}
		}else{
			timeShownIds.add(msg.id);
		}
	}

	/**
	 * Posts to the main-thread handler so receivers, the image-sending worker and the recorder
	 * thread can all call it; the header check, the append and the adapter refresh happen together
	 * on the UI thread.
	 */
	private void addMsgToList(final MQTTChatMsg msg, final boolean scroll) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				addTimeTip(msg);
				chatMsgs.add(msg);
				adapter.notifyDataSetChanged();
				if (scroll) {
					scrollToLastMsg();
				}
			}
		});
	}
	
	/**
	 * Walks the whole list and sets the status on every entry with that id, not just the first
	 * one.
	 */
	private void updateMsgStatus(String msgId, int status) {
		for (int i = 0; i < chatMsgs.size(); i++) {
			if (chatMsgs.get(i).id.equals(msgId)) {
				chatMsgs.get(i).status = status;
			}
		}
	}

	/**
	 * Order matters here. User info is loaded first so the title and icons are set; the listeners
	 * are added; then local history loads on a worker. The receive listener, registered last, can
	 * deliver messages before that load ends, and initChatMsg keeps them after the history.
	 */
	private void startChat(String receiverName, String senderName) {
		loadUserInfo(receiverName, senderName);
		UserInfoLoader.addNetAccessListener(userInfoListener);
		MessageManager.setOnSendMsgListener(sendMsgListener);

		MQTTChat.getInstance().addConnectListener(connectListener);
		MQTTChat.getInstance().addBackgroundMsgReceiveListener(backgroundReceiveListener);

		ResourceTransferClient.getInstance().addOnResourceStateChangeListener(resourceStateListener);
		loadLocalHistory();
		MQTTChat.getInstance().addReceiveListener(receiveListener, targetUserId);
	}
	
	
	// 存本地历史消息
	private void saveMsgsAsync(final List<MQTTChatMsg> msgs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MQTTChatMsgDb.getInstance().update(msgs, Utils.buildDbDir(Configure.getLoginUid()));
			}
		}).start();
	}
	
	/**
	 * Relays image download events from fileLoader to the visible image row with the same message
	 * id. Looping to getCount is harmless past the visible children, because getChildAt then
	 * returns null and instanceof rejects it.
	 */
	private FileLoader.ImageLoadListener imageLoadListener = new FileLoader.ImageLoadListener() {

		@Override
		public void onLoadFinish(MQTTChatMsg msg, Bitmap bitmap) {
			// Caches the bitmap under the thumb path and drops the progress text, so rows rebound
			// later show the image instead of a percentage.
			imageCache.put(msg.thumb, bitmap);
			imageProgressMap.remove(msg.id);
			int count = listView.getCount();
			for (int i = 0; i < count; i++) {
				View view = listView.getChildAt(i);
				if (view instanceof ChatAdapter.BaseAction
						&& view instanceof ChatAdapter.ImageAction) {
					if (!TextUtils.isEmpty(msg.id)&& msg.id.equals(((ChatAdapter.BaseAction) view).getItemInfo().id)) {
						((ChatAdapter.ImageAction) view).onLoadFinish(msg,bitmap);
						break;
					}
				}
			}
		}

		@Override
		public void onProgressFinish(MQTTChatMsg msg) {
			imageProgressMap.remove(msg.id);
			int count = listView.getCount();
			for (int i = 0; i < count; i++) {
				View view = listView.getChildAt(i);
				if (view instanceof ChatAdapter.BaseAction
						&& view instanceof ChatAdapter.ImageAction) {
					if (msg.id.equals(((ChatAdapter.BaseAction) view).getItemInfo().id)) {
						((ChatAdapter.ImageAction) view).onProgressFinish(msg);
						break;
					}
				}
			}
		}

		@Override
		public void onProgress(MQTTChatMsg msg, int loaded, int total) {
			// A finished or overrun load is left to onLoadFinish and onProgressFinish.
			if (total <= loaded) {
				return;
			}
			// Integer percent from the byte counts. Example: 300 of 1200 gives 0.25 * 10000 / 100
			// = 25, shown as "25%".
			int percent =(int) (loaded / (float) total * 10000 / 100);
			String str = String.valueOf(percent) + "%";
			// Stored so rows rebound during scrolling read the latest percentage through
			// getImageProgress.
			imageProgressMap.put(msg.id, str);
			
			int count = listView.getCount();
			for (int i = 0; i < count; i++) {
				View view = listView.getChildAt(i);
				if (view instanceof ChatAdapter.BaseAction && view instanceof ChatAdapter.ImageAction) {
					if (msg.id.equals(((ChatAdapter.BaseAction) view).getItemInfo().id)) {
						((ChatAdapter.ImageAction) view).onProgress(msg,percent);
						break;
					}
				}
			}
		}
	};
	
	
	/**
	 * Playback completion can arrive off the main thread; refreshPlayingState touches list rows,
	 * so it is posted to the main looper.
	 */
	private Runnable playCompleteCallback = new Runnable() {
		@Override
		public void run() {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					refreshPlayingState();
				}
			});
		}
	};
	
	/**
	 * Bridges the adapter to this page's state. The adapter reads the live chatMsgs field, the
	 * timestamp ids, the icons, the image cache and the progress map through these overrides, and
	 * routes playback and sending back here.
	 */
	private ChatAdapter adapter = new ChatAdapter(getContext()) {

		@Override
		public void clearOnShowAnimation(String id) {
			stopSoundPlayback(id);
		}

		@Override
		public void displaySound(MQTTChatMsg msg, String id, boolean flag) {
			fileLoader.displaySound(msg, id, flag);
		}

		@Override
		public boolean displayTime(String id) {
			return timeShownIds.contains(id);
		}

		@Override
		public List<MQTTChatMsg> getChatDataList() {
			return chatMsgs;
		}

		@Override
		public int getChatItemBalloom(MQTTChatMsg info) {
			// The adapter gets -1 for every message.
			return -1;
		}

		@Override
		public HashMap<String, String> getImageProgress() {
			return imageProgressMap;
		}

		@Override
		public Bitmap getMemoryCache(String url) {
			return imageCache.get(url);
		}

		@Override
		public String[] getPopOptionsOnLongClick(MQTTChatMsg info) {
			// Only text messages offer the copy option; other types return null, which gives no
			// long-press menu.
			String[] options = null;
			if (info != null && "text".equals(info.msgType)) {
				options = new String[] { "复制" };
			}
			return options;
		}

		@Override
		public Bitmap getUserIcon(String id) {
			return  getUserIcon2(id);
		}

		@Override
		public User getUserInfo(String id) {
			return null;
		}

		@Override
		public boolean isOnload(String id) {
			return fileLoader.isOnload(id);
		}

		@Override
		public boolean isPlayingSound(MQTTChatMsg info) {
			// Matches the playing file against either the message's raw sound value or the local
			// copy fileLoader keeps for it, so both sent and downloaded clips show as playing.
			if (soundPlayer != null && soundPlayer.getSpxFile() != null && soundPlayer.isPlaying()) {
				String path = soundPlayer.getSpxFile();
				if(path.equals(info.sound) || path.equals(fileLoader.getLocalPath(info.sound))) {
					return true;
				}
			} 
			return false;
		}

		@Override
		public void loadImage(boolean isGif, MQTTChatMsg info) {
			loadImage2(isGif, info);
		}

		@Override
		public boolean onClickUserIcon(View v, String id) {
			return true;
		}

		@Override
		public void onPopOptionsSelect(MQTTChatMsg info, String option) {
			if ("复制".equals(option)) {
				ClipboardManager clipboardManager = (ClipboardManager) ChatPage.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				if (info != null && info.content != null) {
					clipboardManager.setText(info.content);
				}
			}
		}

		@Override
		public void openImageBrowser(MQTTChatMsg curImageMsg) {
			openImageBrowser3(curImageMsg);
		}

		@Override
		public boolean playSound(MQTTChatMsg mqttMsg) {
			// Stops whatever is playing and resets rows first. A received clip plays its
			// downloaded copy. Otherwise the sound must be an existing local file; a remote URL
			// with no local copy returns false without playing.
			boolean isPlay = false;
			soundPlayer.stop();
			refreshPlayingState();
			if (mqttMsg.type == MQTTChatMsg.TYPE_RECEIVE && fileLoader.getLocalPath(mqttMsg.sound) != null) {
				soundPlayer.setSpxFile(fileLoader.getLocalPath(mqttMsg.sound));
			} else {
				if(mqttMsg.sound.startsWith("http") || !new File(mqttMsg.sound).exists()) {
					return isPlay;
				}else{
					soundPlayer.setSpxFile(mqttMsg.sound);
				}
			}
			if(mqttMsg.type == MQTTChatMsg.TYPE_RECEIVE) {
				// Playing a received clip marks it listened and persists that at once.
				mqttMsg.soundStatus = MQTTChatMsg.STATUS_READED;
				saveMsgsArrayAsync(new MQTTChatMsg[]{mqttMsg});
			}
			soundPlayer.play();
			return true;
		}

		@Override
		public void sendMsg(MQTTChatMsg qMessage) {
			sendMsg2(qMessage);
		}

		@Override
		public void stopPlaySound(boolean exceptSelf) {
			// Stops playback no matter what exceptSelf says and clears this page's view animation.
			soundPlayer.stop();
			ChatPage.this.clearAnimation();
		}
	};
	
	/**
	 * MessageManager reports send progress and results here; both callbacks post to the handler
	 * before touching rows.
	 */
	private MessageManager.SendMsgListener sendMsgListener = new MessageManager.SendMsgListener() {
		
		@Override
		public void onWriteProgress(final MQTTChatMsg qMessage, final int percent) {
			// The percentage is written to imageProgressMap once the loop meets a visible image
			// row. The row whose message id matches also gets the live update.
			handler.post(new Runnable() {
				@Override
				public void run() {
					int count = listView.getChildCount();
					for (int i = 0; i < count; i++) {
						View view = listView.getChildAt(i);
						if (view instanceof ChatAdapter.BaseAction&& view instanceof ChatAdapter.ImageAction) {
							String str = String.valueOf(percent) + "%";
							imageProgressMap.put(qMessage.id, str);
							MQTTChatMsg info =((ChatAdapter.BaseAction) view).getItemInfo();
							if (qMessage != null&& qMessage.msgType.equals("image")&& qMessage.id.equals(info.id)) {
								if (view instanceof ChatAdapter.ImageAction) {
									((ChatAdapter.ImageAction)view).onProgress(qMessage,percent);
								}
								break;
							}
						}
					}
				}
			});
		}
		
		// The stored status is always updated, and only the visible row whose message id matches
		// is refreshed. Status 0 marks a failed send and 1 a successful one.
		@Override
		public void finish(final MQTTChatMsg qMessage, final boolean ack) {
			// Progress text is removed right away, before the posted status update runs.
			imageProgressMap.remove(qMessage.id);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (qMessage != null && qMessage.id != null) {
						updateMsgStatus(qMessage.id, ack ? MQTTChatMsg.STATUS_SENDOK : MQTTChatMsg.STATUS_SENDFAIL);
					}
					int count = listView.getChildCount();
					for (int i = 0; i < count; i++) {
						View child = listView.getChildAt(i);
						if (child instanceof ChatAdapter.BaseAction) {
							MQTTChatMsg info = ((ChatAdapter.BaseAction) child).getItemInfo();
							if (info != null&& qMessage != null && qMessage.id != null && qMessage.id.equals(info.id)) {
								ChatAdapter.BaseAction action = (ChatAdapter.BaseAction) child;
								if (!ack) {
									updateMsgStatus(qMessage.id, MQTTChatMsg.STATUS_SENDFAIL);
									PLog.out("发送失败 :");
									action.setMessageState(ChatAdapter.MessageState.SEND_FAIL);
								} else {
									updateMsgStatus(qMessage.id, MQTTChatMsg.STATUS_SENDOK);
									PLog.out("发送成功:");
									action.setMessageState(ChatAdapter.MessageState.NORMAL);
								}
							}
						}
					}
				}
			});
		}
	};
	
	private DnImg imageDownloader = new DnImg();
	/**
	 * Network user info arrives here for both participants. The target's row sets the title: its
	 * name when it is non-empty and not the string "null", otherwise its raw id. The target's row
	 * also refreshes the consult and resource buttons and its icon; the self row updates the self
	 * icon.
	 */
	private UserInfoLoader.NetAccessListener userInfoListener  = new UserInfoLoader.NetAccessListener() {
		
		@Override
		public void onGetUserInfo(final UserInfo[] userInfos) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(userInfos != null && userInfos.length > 0) {
						for(int i = 0; i < userInfos.length; i ++) {
							UserInfo userInfo = userInfos[i];
							if(userInfo != null) {
								if(userInfo.id.equals(targetUserId) && userInfo.name != null && !"null".equals(userInfo.name) && titleView != null && userInfo.name.length() > 0) {
									titleView.setText(userInfo.name);
								}else if(userInfo.id.equals(targetUserId) && titleView != null){
									titleView.setText(userInfo.id);
								}
								if(userInfo.id.equals(selfUserId)) {
									myIconUrl = userInfo.icon;
									setUserIcon(myIconUrl);
								}
								if(userInfo.id.equals(targetUserId)) {
									otherUserInfo = userInfo;
									inputLayout.showConsult(showConsult());
									inputLayout.showResource(showResource());
									otherIconUrl = userInfo.icon;
									setUserIcon(otherIconUrl);
								}
							}
						}
					}
				}
			});
		}
	};
	
	private long lastVibrateTime = 0;
	/**
	 * Read once when the page is built; the vibrate setting is not re-read for later messages.
	 */
	private ConfigInfo configInfo = Configure.getConfigInfo();
	/**
	 * Registered in startChat for targetUserId. Group messages are ignored, and the listed
	 * messages are marked read because the conversation is open.
	 */
	private MQTTChat.OnReceiveListener receiveListener = new MQTTChat.OnReceiveListener() {

		@Override
		public void onReceivedHistoryMsg(MQTTChatMsg[] msgs) {
			// For history batches, only messages whose uid differs from the login user are listed.
			// Those with a sound go to fileLoader.loadSound instead of straight into the list, and
			// the whole batch is saved afterwards.
			if (msgs != null && msgs.length > 0) {
				if (!"group".equals(msgs[0].msgDst)) {
					for (int i = 0; i < msgs.length; i++) {
						if (!Configure.getLoginUid().equals(msgs[i].uid)) {
							msgs[i].status = MQTTChatMsg.STATUS_READED;
							if (TextUtils.isEmpty(msgs[i].sound)) {
								addMsgToList(msgs[i], atBottom);
							} else {
								fileLoader.loadSound(msgs[i], MQTTChat.getInstance().getDBDir());
							}
						}
					}
					saveMsgsArrayAsync(msgs);
				}
			}
		}

		@Override
		public void onReceivedMsg(MQTTChatMsg msg) {
			if (!"group".equals(msg.msgDst)) {
				if (configInfo != null && configInfo.boolMsgVibrate && vibrator != null && vibrator.hasVibrator()) {
					// Vibrates at most once per 3000 ms, so a burst of messages gives one buzz.
					if (System.currentTimeMillis() - lastVibrateTime > 3000) {
						lastVibrateTime = System.currentTimeMillis();
						// Alternating off/on durations in milliseconds; the -1 repeat index plays
						// the pattern once.
						long pattern[] = { 200, 300, 200, 300 }; // 停止 开启 停止 开启
						vibrator.vibrate(pattern, -1);
					}
				}
				msg.status = MQTTChatMsg.STATUS_READED;
				saveMsgsArrayAsync(new MQTTChatMsg[] { msg });
				addMsgToList(msg, atBottom);
				if (inBackground) {
					// 更新消息通知
					Main.getInstance().updateMsgNotification();
				}
			}
		}
	};
	/**
	 * Every message arriving for any conversation only refreshes the unread count on the back
	 * button.
	 */
	private MQTTChat.OnReceiveListener backgroundReceiveListener = new MQTTChat.OnReceiveListener() {

		@Override
		public void onReceivedHistoryMsg(final MQTTChatMsg[] msgs) {
			updateUnreadCount();
		}

		@Override
		public void onReceivedMsg(final MQTTChatMsg msg) {
			updateUnreadCount();
		}
	};
	
	/**
	 * Only successful connects and reconnects do anything: they hide the progress view in the top
	 * bar.
	 */
	private MQTTConnection.ConnectListener connectListener = new MQTTConnection.ConnectListener() {

		@Override
		public void onAutoReconnected(boolean succeed) {
			if(sendProgress != null) {
				if (succeed) {
					sendProgress.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		public void onAutoReconnecting() {
		}
		
		@Override
		public void onConnectLost(boolean paramBoolean) {
		}

		@Override
		public void onConnected(boolean succeed) {
			if(sendProgress != null) {
				if (succeed) {
					sendProgress.setVisibility(View.GONE);
				}
			}
		}
		@Override
		public void onConnecting() {
		}
	};
	
	
	
	
	/*** 发送资源文件消息，如商品，相册，图片 等*/
	private UploadSendManager.OnResourceStateChangeListener resourceStateListener = new UploadSendManager.OnResourceStateChangeListener() {
		
		@Override
		public void onStateChange(final ResourceInfo info) {
			if(info != null){
				int count = listView.getChildCount();
				for(int i=0;i<count;i++){
					View view = listView.getChildAt(i);
					if(view != null && view instanceof ChatAdapter.ResourceAction){
						((ChatAdapter.ResourceAction) view).onResourceStateChange(info);
					}
				}
				//相册得预览发送成功的提示
				if(ResourceInfo.SEND_TYPE_MESSAGES == info.sendType 
						&& info.messageState == MessageStateMonitor.ResourceMsgState.FINISH 
							&& targetUserId.equals(info.receiveId)){
					ImageView img = new ImageView(getContext());
					img.setImageResource(R.drawable.chat_resource_send_icon);
					Toast toast = new Toast(getContext());
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(img);
					toast.show();
				}
			}
		}
		@Override
		public void onLoading(final ResourceInfo info, long loadSize, long fileSize,int percent) {
			if(info != null){
				int count = listView.getChildCount();
				for(int i=0;i<count;i++){
					View view = listView.getChildAt(i);
					if(view != null && view instanceof ChatAdapter.ResourceAction && view instanceof ChatAdapter.BaseAction ){
						MQTTChatMsg msg = ((ChatAdapter.BaseAction)view).getItemInfo();
						if(info.localId.equals(msg.assistId)){
							((ChatAdapter.ResourceAction) view).onResourceProgerssChange(info,info.progress);
							break;
						}
					}
				}
			}
		}
		@Override
		public void onComplete(ResourceInfo info) {
		}
	};
	
	
	private void loadImage2(final boolean isGif, final MQTTChatMsg mqttMsg) {
		fileLoader.displayImage(isGif, mqttMsg, imageLoadListener);
	}
	
	/**
	 * Page size for both local and server history paging.
	 */
	private int historyPageSize = 50;
	/**
	 * Each pull-down loads from the local records until they run out, then from the server.
	 */
	private PullToRefreshListView.PullToRefreshListener refreshListener = new PullToRefreshListView.PullToRefreshListener() {
		@Override
		public void needToRefresh() {
			if(historyFromServer){
				getHistoryFromServer();
			}else{
				getHistoryFromLocal();
			}
		}
	};
	
	
	/**
	 * Passed to the server request as the page value and advanced by the number of messages each
	 * response returns. Example: 1, then 51 after a 50-message page.
	 */
	private int historyPage = 1;	
	/**
	 * Message id to percentage text for images being sent or downloaded, read by the adapter when
	 * it binds rows.
	 */
	private HashMap<String, String> imageProgressMap = new HashMap<String, String>(); 

	/**
	 * The back button drops the user info listener before leaving. The group button opens the
	 * settings page, whose clear-history callback empties the shown list.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == backButton) {
				UserInfoLoader.removeNetAccessListener(userInfoListener);
				((Activity)ChatPage.this.getContext()).onBackPressed();
			}else
				if(v == groupInfoButton) {
					ChatSettingPage settingPage = new ChatSettingPage(ChatPage.this.getContext());
					settingPage.setUserId(targetUserId,titleView.getText().toString());
					settingPage.setOnClearHistoryListener(new ChatSettingPage.OnClearHistoryListener() {
						@Override
						public void OnClearHistory() {
							chatMsgs.clear();
							adapter.notifyDataSetChanged();
						}
					});
					Main.getInstance().popupPage(settingPage, true);
				
			}
		}
	};

	/**
	 * Reads the stored conversation on a worker thread and merges it on the UI thread, unless the
	 * page was closed meanwhile. Fewer than 2 stored messages switches paging to the server.
	 */
	private void loadLocalHistory() {
		new Thread(new Runnable() {
			public void run() {
				final List<MQTTChatMsg> msgs = loadHistoryRecords(selfUserId, targetUserId);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(destroyed) {
							return;
						}
						initChatMsg(msgs, true);
						if(msgs == null || msgs.size() < 2) {
							historyFromServer = true;
						}
						if (!MQTTChat.getInstance().isConnected() 
								&& sendProgress != null) {}
						// Recomputed after the load, since loading marks this conversation's
						// unread messages as read.
						updateUnreadCount();
					}
				});
			}
		}).start();
	}
	
	/**
	 * receiverName is the display title. Null, empty or the string "null" falls back to the stored
	 * name, then to the raw id.
	 */
	private void loadUserInfo(String receiverName, String mySelfName) {
		if(receiverName == null || receiverName.length() == 0 || receiverName.equals("null")) {
			UserInfo targetInfo = new UserInfo();
			targetInfo.id = targetUserId;
			com.gardenix.common.mqttchat.User.getUserInfo(targetInfo, false);//获取对方信息
			if(targetInfo != null && targetInfo.name != null && targetInfo.name.length() > 0) {
				chatTitle = targetInfo.name;
			}else{
				chatTitle = targetUserId;
			}
		}else {
			chatTitle = receiverName;
		}
		titleView.setText(chatTitle);
		// Looks the target up again regardless of the title branch, and keeps the result as
		// otherUserInfo even when the lookup fills nothing in.
		UserInfo targetInfo = new UserInfo();
		targetInfo.id = targetUserId;
		com.gardenix.common.mqttchat.User.getUserInfo(targetInfo, false);//获取对方信息
		otherUserInfo = targetInfo;
		if(targetInfo != null && targetInfo.icon != null) {
			if (targetInfo != null && targetInfo.icon != null) {
				otherIconUrl = targetInfo.icon;
				setUserIcon(otherIconUrl);
			}
		}
		UserInfo selfInfo = new UserInfo();
		selfInfo.id = selfUserId;
		com.gardenix.common.mqttchat.User.getUserInfo(selfInfo, false);//从本地获取自己的信息（图标）
		if(selfInfo != null && selfInfo.icon != null) {
			myIconUrl = selfInfo.icon;
			setUserIcon(myIconUrl);
		}
		//设置 消息框下边按钮的显示
		//此处 本地加载时 拿不到身份  会显示不全  按钮  在 异步加载 身份后  将重新放置位置
		inputLayout.showConsult(showConsult());
		inputLayout.showResource(showResource());
		// Asks the network for fresh info on both users; results come back through
		// userInfoListener, which may replace the title, the icons and the button layout.
		UserInfoLoader.getUserInfo(new UserInfo[]{targetInfo,selfInfo});
	}

	/**
	 * Main-looper handler. Besides running posted UI work, it receives the recorder's amplitude
	 * and countdown messages and forwards them to the record tips.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case AMPLITUDE_WHAT:{
					recordTips.setAmplitudeLevelTips(msg.arg1,recordMovedOut);
					break;
				}
				case TIMER_WHAT:{
					recordTips.setTimeTips(msg.arg1+"",recordMovedOut);
					break;
				}
				default:
					break;
			}
		}
	};
	
	/**
	 * Connects the input bar's press-and-hold record button to start, stop-and-send and cancel.
	 */
	private ChatInputLayout.OnRecordLayoutListener recordLayoutListener = new ChatInputLayout.OnRecordLayoutListener() {
		@Override
		public void onMoveOutSize(boolean value) {
			// Sliding out redraws the tips at level 0 in the moved-out state, before the next
			// amplitude update arrives.
			recordMovedOut = value;
			if(value) {
				recordTips.setAmplitudeLevelTips(0, value);
			}
		}

		@Override
		public void recordSound() {
			startRecording();
		}

		@Override
		public void upToStop() {
			stopRecordingAndSend();
		}

		@Override
		public void cancelRecord() {
			cancelRecording();
		}
	};
	
	/**
	 * Splits long text into 500-character messages sent in order. Example: 1250 chars gives
	 * 1250/500 = 2 > 0 and size 2 + 1 = 3, sent as chars 0–500, 500–1000 and 1000–1250. Exactly
	 * 500 gives one part; 499 is sent whole by the else branch.
	 */
	private ChatInputLayout.OnSendListener sendListener = new ChatInputLayout.OnSendListener() {
		
		@Override
		public void onSend(String text) {
			if (!TextUtils.isEmpty(text)) {
				int len = text.length();
				int maxLimit = 500;
				if (len / maxLimit > 0) {
					int size = len / maxLimit + (len % maxLimit == 0 ? 0 : 1);
					String[] parts = new String[size];
					for (int i = 0, j = 0; i < len && j < size; i+= maxLimit, j ++) {
						parts[j] = (i + maxLimit < len) ? text.substring(i, i + maxLimit) : text.substring(i, len);
					}
					
					for (String part : parts) {
						sendText(part);
					}
				}else{
					sendText(text);
				}
			}
		}
	};
	
	//用于 功能菜单
	private ChooseMoreList.OnItemChooseListener moreItemListener = new ChooseMoreList.OnItemChooseListener() {
		@Override
		public void onItemChoose(int index) {
			switch (index) {
			case ChooseMoreList.CHOOSE_RESOURCE:
			{
				final AlertBtmChooseDialog resourcListChoose = new AlertBtmChooseDialog(getContext());
				resourcListChoose.setChoooseItems(new String[]{"新建私货","从私货库选择",});
				resourcListChoose.setOnChooseListener(new AlertBtmChooseDialog.OnItemChooseListener() {
				
					@Override
					public void OnCancel() {
						resourcListChoose.dismiss();
					}

					@Override
					public void OnItemChoose(int position) {
						resourcListChoose.dismiss();
						// Position 0 records a new resource through SendMsgPage aimed at this
						// user; position 1 opens the album list in single-choose mode.
						if (position == 0) {
							SendMsgPage cameraRecordPage = new SendMsgPage(getContext());
							cameraRecordPage.openCameraRecordPage();
							cameraRecordPage.setSendType(ResourceInfo.SEND_TYPE_MESSAGES);
							cameraRecordPage.setToUserId(targetUserId);
							Main.getInstance().popupPage(cameraRecordPage);
						} else if (position == 1) {
							final AlbumListPage myAlbumPage = new AlbumListPage(getContext());
							myAlbumPage.setPageType(AlbumListPage.TYPE_SINGLE_CHOOSE);// 从聊天 功能页 进入私货库
							myAlbumPage.setUserId(selfUserId);
							//跳转到相册列表
							Main.getInstance().popupPage(myAlbumPage);
							//相册列表中选择具体资源
							myAlbumPage.setOnResourceChooseListener(new AlbumListPage.OnResourceChooseListener() {
								@Override
								public void onChooseResource(List<ResourceData.Resource> resources) {
									Main.getInstance().closePopupPage(myAlbumPage);
									if (resources != null && resources.size() > 0) {
										// Only the first chosen resource is used; its fields are
										// copied into a ResourceInfo for the preview page.
										ResourceData.Resource resource = resources.get(0);
										//预览//发送
										ResourceInfo info = new ResourceInfo();
										info.resourceId = resource.resource_id;
										info.resourceType = resource.resource_type;
										info.resourceLevel = resource.resource_level;
										info.price = resource.price;
										info.resourceUrls = resource.resource_urls;
										info.key = resource.resource_key;
										info.resourceThumbUrl = resource.resource_thumb;
										info.imageUrl = resource.image;
										info.albumId = resource.album_id;
										info.title = resource.title;
										info.md5Num = resource.resource_md5;
										info.m3u8IsComplete = 1;
										info.previewStartTime = resource.preview_start;
										info.previewEndTime = resource.preview_end;
										// The description is stored as rich-object JSON only when
										// UBB parsing succeeds; otherwise it stays unset.
										if(!TextUtils.isEmpty(resource.description)) {
											UBBParser parser = new UBBParser();
											if(parser.parse(resource.description)) {
												info.description = Utils.getUBBPostJson(parser.getRichObjects()).toString();
											}
										}
										info.receiveId = targetUserId;
										info.sendType = ResourceInfo.SEND_TYPE_MESSAGES;
										SendMsgPage previewPage = new SendMsgPage(getContext());
										previewPage.openResourcePreviewPage(info);
										Main.getInstance().popupPage(previewPage);
									}
								}
								@Override
								public void onChooseAlbum(List<AlbumsListData.Album> values) {
								}
							});
						}
					}
				});
				resourcListChoose.show();
			}
				break;
	
			case ChooseMoreList.CHOOSE_IMG:
				{
					//打开 相机  本地相册 两种方式
					final AlertBtmChooseDialog imglist = new AlertBtmChooseDialog(getContext());
					imglist.setChoooseItems(new String[]{"相机拍照","从本地相册选"});
					imglist.setOnChooseListener(new AlertBtmChooseDialog.OnItemChooseListener() {
						
						@Override
						public void OnCancel() {
							imglist.dismiss();
						}

						@Override
						public void OnItemChoose(int position) {
							imglist.dismiss();
							// The camera writes to a millisecond-timestamped ".img" file in the
							// camera directory; the same path is kept for onActivityResult_2.
							if(position == 0) {
								String cameraDir = Utils.getSdcardPath() + "/Dowhat/camera";
								File file = new File(cameraDir);
								if(!file.exists()) {
									file.mkdirs();
								}
								String data = System.currentTimeMillis() + ".img";
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Utils.getSdcardPath() + "/Dowhat/camera", data)));
								((Activity)getContext()).startActivityForResult(intent, CAMERA_REQUEST_CODE);
								
								//做临时 存储图片路径用
								cameraImagePath = Utils.getSdcardPath() + "/Dowhat/camera" + File.separator + data;
							} else if(position == 1) {
								// The picker allows up to 9 images. It closes itself on choose,
								// and the images are sent by sendPickedImages.
								photoPicker = new ChatPhotoPickerPage(getContext());
								photoPicker.setMode(1);
								photoPicker.setDataType(1);
								photoPicker.setChooseMaxNumber(9);
								photoPicker.setOnChooseListener(new ChatPhotoPickerPage.OnChooseImageListener() {
									@Override
									public void onChoose(ImageStore.ImageInfo[] images) {
										if(photoPicker != null) {
											Main.getInstance().closePopupPage(photoPicker);
										}
										if(images != null && images.length > 0) {
											sendPickedImages(images);
										}
									}
								});
								Main.getInstance().popupPage(photoPicker);
							}
						}
					});
					imglist.show();
				}
				break;
			// Opens the customize page addressed to this user.
			case ChooseMoreList.CHOOSE_CUSTOMIZE:
			{
				CustomizeCreatePage createPages = new CustomizeCreatePage(getContext());
				createPages.setToUserId(targetUserId);
				Main.getInstance().popupPage(createPages);
			}
				break;
			// Opens the consult page targeting this user.
			case ChooseMoreList.CHOOSE_CONSULT:
				{
					CreateOrReplyPage createPage = new CreateOrReplyPage(getContext());
					createPage.setTargetId(targetUserId);
					Main.getInstance().popupPage(createPage, true);
				}
				break;
			default:
				break;
			}
			
		}
	};
	
	/**
	 * Keeps messages with a non-empty image that are image messages, or image resources this user
	 * sent, skipping repeats by equals. The order follows the input.
	 */
	private List<MQTTChatMsg> filterImageMsgs(List<MQTTChatMsg> msgs) {
		List<MQTTChatMsg> list = new ArrayList<MQTTChatMsg>();
		if(msgs != null) {
			for(MQTTChatMsg msg : msgs) {
				if(!TextUtils.isEmpty(msg.image) && (msg.msgType.equals("image") || (msg.msgType.equals("resource")&& msg.type == MQTTChatMsg.TYPE_SEND && "image".equals(msg.resType)))) {
					if(!list.contains(msg)) {
						list.add(msg);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Pushes the current icons to the visible rows: received rows get otherIcon, all others
	 * myIcon.
	 */
	private void refreshIcons() {
		int childCount = listView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View item = listView.getChildAt(i);
			if (item instanceof ChatAdapter.BaseAction) {
				ChatAdapter.BaseAction action = (ChatAdapter.BaseAction) item;
				MQTTChatMsg qMessage = ((ChatAdapter.BaseAction) item).getItemInfo();
				if(qMessage != null) {
					if(qMessage.type == MQTTChatMsg.TYPE_RECEIVE) {
						action.setIcon(otherIcon);
					} else {
						action.setIcon(myIcon);
					}
				}
			}
		}
	}
	
	/**
	 * indexOfMsg rebuilds chatImages and returns the message's place in it. If the message isn't
	 * in that list, the browser opens with that single image.
	 */
	private void openImageBrowser3(MQTTChatMsg curImageMsg) {
		ImageBrowserNoTitle imageBrowser = new ImageBrowserNoTitle(getContext());
		imageBrowser.showTitle(false);
		Animation alphaInAnimation = AnimationUtils.loadAnimation(getContext(), R.drawable.menu_animation_alpha_in);
		imageBrowser.startAnimation(alphaInAnimation);
		int index = indexOfMsg(curImageMsg.id);
		imageBrowser.setDownloadDir(Utils.getSdcardPath() + "/Dowhat/appdata/chatrec");
		
		
		// Only clamps indexes past the end; -1 is never >= the length, so it falls through to the
		// single-image case.
		if(index >= chatImages.length) {
			index = 0;
		}
		if(index == -1) {
			ImageStore.ImageInfo imageInfo = new ImageStore.ImageInfo();
			//判断缩略图是否存在 否则 用虚位填充
			if(new File(curImageMsg.thumb).exists() || curImageMsg.thumb.startsWith("http")) {
				imageInfo.image = curImageMsg.image;
				imageInfo.original = curImageMsg.orgImageUrl;
			}else{
				imageInfo.image = Utils.getSdcardPath();
			}
			imageBrowser.setImages(new ImageStore.ImageInfo[]{imageInfo}, 0);
		}else{
			if(chatImages != null) {
				imageBrowser.setImages(chatImages, index);
			}
		}
		Main.getInstance().popupPage(imageBrowser);
	}
	
	/**
	 * Own messages are created read, timed in seconds, and listed before sending so they show at
	 * once; the send listener's finish later sets success or failure.
	 */
	private void sendText(String text) {
		MQTTChatMsg mqttMessage = new MQTTChatMsg();
		mqttMessage.type = MQTTChatMsg.TYPE_SEND;
		mqttMessage.status = MQTTChatMsg.STATUS_READED;
		mqttMessage.content = text;
		mqttMessage.uid = targetUserId;
		mqttMessage.id = MQTTChat.getInstance().buildMsgId();
		mqttMessage.time = System.currentTimeMillis() / 1000;
		addMsgToList(mqttMessage, true);
		sendMsg2(mqttMessage);
		scrollToLastMsg();
	}
	
	/**
	 * Requires the record permission. It stops any playback, holds a wake lock, then records on a
	 * new thread. The thread captures the current recorder, so a later startRecording that
	 * replaces the field does not change what this thread reads.
	 */
	private void startRecording() {
		if(Utils.checkPermission(getContext(), Manifest.permission.RECORD_AUDIO)){
			recordTips.setVisibility(View.VISIBLE);
			recorder = new Recorder();
			if(soundPlayer != null && soundPlayer.isPlaying()) {
				refreshPlayingState();
				soundPlayer.stop();
			}
			acquireWakeLock();
			new Thread(new Runnable() {
				final Recorder rec = recorder;
				public void run() {
					rec.setOnRecordListener(recordListener);
					final MQTTChatMsg msg = new MQTTChatMsg();
					msg.type = MQTTChatMsg.TYPE_SEND;
					msg.time = System.currentTimeMillis() / 1000;
					// A voice message starts as failed until the send listener reports success.
					msg.status = MQTTChatMsg.STATUS_SENDFAIL;
					msg.sound = getSoundFileName();
					msg.msgType = "sound";
					msg.uid = targetUserId;
					msg.id = MQTTChat.getInstance().buildMsgId();
					rec.setSendingMessage(msg);
					// After this returns, the message takes its duration from the same recorder.
					rec.recordAndSend(null, msg.sound, null);
					msg.soundLength = rec.getDuration();
					
					// delete sound if cancel to record;
					if (rec.isCanceled() || rec.getDuration() == 0) {
						PLog.out("cancel send sound");
						new File(msg.sound).delete();

					}
					
					if(!rec.isCanceled()&&rec.getDuration()>0){
						handler.post(new Runnable() {
							@Override
							public void run() {
								addMsgToList(msg, true);
								sendMsg2(msg);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}).start();
		}else{
			com.gardenix.ctrls.Toast.makeText(getContext(), "录音权限已被禁止,请开启后再使用语音", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Posted to the list so the selection is applied after the adapter's pending refresh has laid
	 * out the new rows.
	 */
	private void scrollToLastMsg() {
		listView.post(new Runnable() {
			@Override
			public void run() {
				int last = chatMsgs.size();
				listView.setSelection(last - 1);
			}
		});
	}
	
	/**
	 * Smooth-scrolls to position size, one past the last message index.
	 */
	private void scrollToEnd() {
		listView.post(new Runnable() {
			@Override
			public void run() {
				int last = chatMsgs.size();
				listView.smoothScrollToPosition(last, last);
			}
		});
	}

	private void stopRecordingAndSend() {
		finishRecord();
	}


	/**
	 * Stops the recorder, which lets the startRecording thread finish and send. Recordings under 1
	 * unit of getDuration get a short-recording icon toast instead.
	 */
	private void finishRecord() {
		recordTips.setVisibility(View.GONE);
		releaseWakeLock();
		if(recorder != null) {
			recorder.stop();
			if(!recorder.isCanceled() && recorder.getDuration() >= 1) {
				recorder.getSendingMessage();
				System.out.println("send--"+System.currentTimeMillis());
			} else if (recorder.getDuration() < 1) {
				ImageView img = new ImageView(getContext());
				img.setImageResource(R.drawable.chat_sound_short_time_icon);
				Toast toast = new Toast(getContext());
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setView(img);
				toast.show();
			}
		}
	}

	/**
	 * After cancel, isCanceled is true on the recorder, so the recording thread deletes the file.
	 */
	private void cancelRecording() {
		recordTips.setVisibility(View.GONE);
		releaseWakeLock();
		if(recorder != null) {
			recorder.cancel();
		}
	}


	/**
	 * A null path stops every visible sound row. Otherwise it stops rows whose sound equals the
	 * path or fileLoader's local path for it.
	 */
	private void stopSoundPlayback(String localPath) {
		int count = listView.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = listView.getChildAt(i);
			if (view instanceof ChatAdapter.SoundAction && view instanceof ChatAdapter.BaseAction) {
				MQTTChatMsg info = ((ChatAdapter.BaseAction) view).getItemInfo();
				ChatAdapter.SoundAction soundAction = (ChatAdapter.SoundAction) listView.getChildAt(i);
				if (localPath == null|| info.sound.equals(localPath) || info.sound.equals(fileLoader.getLocalPath(localPath))) {
					soundAction.stop();
				}
			}
		}
	}
	
	/**
	 * Removes only the MQTTChat registrations; onClose removes the other listeners separately.
	 */
	private void unregisterListeners() {
		if (MQTTChat.getInstance() != null) {
			MQTTChat.getInstance().removeConnectListener(connectListener);
			MQTTChat.getInstance().removeReceiveListener(receiveListener);
			MQTTChat.getInstance().removeBackgroundMsgReceiveListener(backgroundReceiveListener);
		}
	}

	/**
	 * Shows the unread count for the login user on the back button. Examples: 0 gives "消息", 7
	 * gives "消息(7)", 150 gives "消息(99+)".
	 */
	private void updateUnreadCount() {
		int unreadCount = MQTTChat.getUnreadMsgCount(Configure.getLoginUid());
		if(unreadCount > 0) {
			if(unreadCount > 99) {
				backButton.setText("消息(99+)");
			}else{
				backButton.setText("消息(" + String.valueOf(unreadCount) + ")");
			}
		}else{
			backButton.setText("消息");
		}
	}

	/**
	 * Array form of saveMsgsAsync: one new thread per call writes the messages to this login's
	 * database.
	 */
	private void saveMsgsArrayAsync(final MQTTChatMsg[] msgs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MQTTChatMsgDb.getInstance().update(msgs, Utils.buildDbDir(Configure.getLoginUid()));
			}
		}).start();
	}
	
	/**
	 * Prepares and sends each picked image on one worker thread. A null entry ends the loop, and a
	 * missing file is skipped. Each image is scaled to at most 1280, gets a thumbnail moved into
	 * the chat cache, and is sent. It is listed only when both the thumbnail and the scaled file
	 * exist.
	 */
	private void sendPickedImages(final ImageStore.ImageInfo[] images) {
		if(images != null) {
			new Thread(new Runnable() {
				@SuppressLint("SimpleDateFormat")
				public void run() {
					for(ImageStore.ImageInfo image : images) {
						if(image == null) {
							break;
						}
						
						final String origImgPath = image.image;
						File f = new File(origImgPath);
						if(f.exists()) {
							String cacheDir = Utils.getSdcardPath() + "/Dowhat/local/pageimgcache";
							File file = new File(cacheDir);
							if(!file.exists()) {
								file.mkdirs();
							}
							
							String cacheChat = Utils.getSdcardPath() + "/Dowhat/appdata/chatrec";
							File file1 = new File(cacheChat);
							if(!file1.exists()) {
								file1.mkdirs();
							}

							//压缩 本地图片
							String smallImg = scaleImageIfNeeded(origImgPath, 1280);
							
							ImageStore.ImageInfo imageInfo = new ImageStore.ImageInfo();
							imageInfo.image = origImgPath;
							imageInfo.fileSize = new File(imageInfo.image).length();
							ImageStore.getThumbnail(getContext(), imageInfo);
							String cacheThumb = ImageStore.getThumbFile(imageInfo);
							
							// The second-resolution time prefix separates thumbnails moved under
							// the same file name at different times.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
							String key = formatter.format(new Date());
							File thumbFile = cacheThumb != null ? new File(cacheThumb) : null;
							String newName = cacheThumb != null ? cacheChat + File.separator + key + thumbFile.getName() : null;
							// With no thumbnail the rename loop is skipped. Otherwise up to 4
							// attempts are made; if all fail, the thumbnail keeps its original
							// path.
							boolean renameSuc = cacheThumb == null;
							int tryTime = 0;
							while (!renameSuc) {
								renameSuc = thumbFile.renameTo(new File(newName));
								if(renameSuc) {
									PLog.out("reName cacheThumb success");
								}else{
									PLog.out("reName cacheThumb fail");
								}
								tryTime++;
								if(tryTime > 3) {
									if(!renameSuc) {
										PLog.out("reName cacheThumb fail:跳出");
										newName = cacheThumb;
									}
									break;
								}
							}
							MQTTChatMsg msg = new MQTTChatMsg();
							msg.type = MQTTChatMsg.TYPE_SEND;
							msg.uid = targetUserId;
							msg.id = MQTTChat.getInstance().buildMsgId();
							msg.status = MQTTChatMsg.STATUS_READED;
							msg.msgType = "image";
							msg.time = System.currentTimeMillis() / 1000;
							msg.image = origImgPath;
							msg.smallImage = smallImg;
							msg.thumb = newName;
							if(image.isSelOriginal) {
								msg.orgImage = origImgPath;
							}
							// Sending comes before listing, but addMsgToList posts to the UI
							// thread anyway, so the list update follows the send call.
							sendMsg2(msg);
							if(cacheThumb != null && smallImg != null) {
								addMsgToList(msg, true);
							}
							PLog.out("compressPath == " + smallImg);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Null paths and sizes below 1 return null, which keeps the image out of the shown list in
	 * sendPickedImages.
	 */
	private String scaleImageIfNeeded(String filePath, int newSize) {
		if(filePath != null && newSize >= 1) {
			return compressImageFile(filePath, newSize);
		}
		return null;
	}
	

	/**
	 * A bounds-only decode gives the size without loading pixels. The image is rewritten as JPEG
	 * quality 95 only if a side exceeds newSize or the JPEG has a rotation. Example:
	 * "/a/b/photo.jpg" gives "/photo", written as ".../pageimgcache/photo.img". Otherwise, or if
	 * decode or writing fails, the original path is returned.
	 */
	private String compressImageFile(String filePath, int newSize) {
		String compressPath = filePath;
		int rotation = Utils.getJpgRotation(filePath) % 360;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		if(opts.outWidth > newSize || opts.outHeight > newSize || rotation != 0) {
			Bitmap bitmap = Utils.decodeFile(filePath, newSize);
			if(bitmap != null) {
				String pageImgCache = Utils.getSdcardPath() + "/Dowhat/local/pageimgcache";
				File file = new File(pageImgCache);
				if(!file.exists()) {
					file.mkdirs();
				}
				Bitmap output = Utils.scaleBitmap(bitmap, newSize);
				
				pageImgCache = Utils.getSdcardPath() + "/Dowhat/local/pageimgcache";
				file = new File(pageImgCache);
				if(!file.exists()) {
					file.mkdirs();
				}
				// The substring runs from the last '/' up to the last '.', so the new name keeps
				// the leading slash and drops the extension.
				pageImgCache = Utils.getSdcardPath() + "/Dowhat/local/pageimgcache" + filePath.substring(filePath.lastIndexOf('/'), filePath.lastIndexOf('.')) + ".img";
				try {
					FileOutputStream fos = new FileOutputStream(pageImgCache);
					output.compress(Bitmap.CompressFormat.JPEG, 95, fos);
					fos.close();
					compressPath = pageImgCache;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return compressPath;
	}

	/**
	 * Rebuilds chatImages from filterImageMsgs and returns the index of the id in that filtered
	 * list, not in chatMsgs, or -1.
	 */
	private int indexOfMsg(String id) {
		int index = -1;
		List<MQTTChatMsg> list = filterImageMsgs(chatMsgs);
		if(list != null) {
			chatImages = new ImageStore.ImageInfo[list.size()];
			for(int i = 0; i < list.size(); i++) {
				MQTTChatMsg msg = list.get(i);
				if(!TextUtils.isEmpty(msg.image)) {
					ImageStore.ImageInfo imageInfo = new ImageStore.ImageInfo();
					// A missing local thumb that isn't a URL gets the storage root path in place
					// of the image.
					if(new File(msg.thumb).exists() || msg.thumb.startsWith("http")) {
						imageInfo.image = msg.image;
					}else{
						imageInfo.image = Utils.getSdcardPath();
					}
					// The local original is used only when its file exists and the thumb path
					// doesn't start with it; otherwise the original's URL is used when present.
					if(!TextUtils.isEmpty(msg.orgImage) && !msg.thumb.startsWith(msg.orgImage)) {
						if(new File(msg.orgImage).exists()) {
							imageInfo.original = msg.orgImage;
						}
					}else if(!TextUtils.isEmpty(msg.orgImageUrl)){
						imageInfo.original = msg.orgImageUrl;
					}
					chatImages[i] = imageInfo;
					if(id.equals(list.get(i).id)) {
						index = i;
					}
				}
			}
		}
		return index;
	}

	/**
	 * Runs on a worker thread. It marks the loaded unread records read, saves them back, and
	 * returns the slice to show; the full list and the header ids are handed to the fields on the
	 * UI thread.
	 */
	private List<MQTTChatMsg> loadHistoryRecords(String uid1, String uid2) {
		List<MQTTChatMsg> loadedHistory = null;
		// Built locally here and handed to the fields on the UI thread at the end.
		final List<MQTTChatMsg> historyRecords = MQTTChat.getMsgRecord(selfUserId, targetUserId);
		final ArrayList<String> timeShownIds = new ArrayList<String>();
		// Five or fewer records are all shown; the first one and any after a gap over 240 seconds
		// get headers.
		if(historyRecords != null && historyRecords.size() <= initialLoadCount) {
			for (int i = 0; i < historyRecords.size(); i++) {
				if(historyRecords.get(i).status == MQTTChatMsg.STATUS_UNREADED) {
					historyRecords.get(i).status = MQTTChatMsg.STATUS_READED;
				}
				if(i == 0) {
					timeShownIds.add(historyRecords.get(i).id);
				}else{
					if(i < historyRecords.size() && Math.abs(historyRecords.get(i).time - historyRecords.get(i - 1).time) > timeGapSeconds) {
						timeShownIds.add(historyRecords.get(i).id);
					}
				}
			}
			saveMsgsAsync(historyRecords);
			loadedHistory = historyRecords;
		}else if(historyRecords != null && historyRecords.size() > initialLoadCount){
			int size = historyRecords.size();
			//消息不能正确的分页加载  导致超过第一页的 所有 消息 全部忽略  所以 如果有发送中的消息  从发送中的消息处加载历史 否则按第一页加载
			int n =0;
			boolean existSend = false;
			// Scanning down from the end, n ends at the lowest index of an unread record. All
			// unread records are marked read on the way.
			for(int i = size -1; i >= 0; i --) {
				if(historyRecords.get(i).status == MQTTChatMsg.STATUS_UNREADED) {
					historyRecords.get(i).status = MQTTChatMsg.STATUS_READED;
					existSend = true;
					n=i;
				}
			}
			
			List<MQTTChatMsg> otherList = new ArrayList<MQTTChatMsg>();
			// The window starts two records before the earliest unread, but always shows at least
			// initialLoadCount records. Example with 20 records: earliest unread 12 gives n = 10
			// (10 shown); unread 18 gives 16, raised to 15; no unread gives 15. An unread at index
			// 0 loads all 20.
			if(n==0){
				if(!existSend){
					n=size-initialLoadCount;
				}
			}else{
				if(n-2>=0){
					n=n-2;
				}
				if(size-n<initialLoadCount){
					n=size-initialLoadCount;
				}
			}
			int count = size - n;
			for (int i = n, added = 0; i < historyRecords.size() && added < count; i++, added++) {
				otherList.add(historyRecords.get(i));
				if(historyRecords.get(i).status == MQTTChatMsg.STATUS_UNREADED) {
					historyRecords.get(i).status = MQTTChatMsg.STATUS_READED;
				}
				if(i == n) {
					timeShownIds.add(historyRecords.get(i).id);
				}else{
					if(i < historyRecords.size() && Math.abs(historyRecords.get(i).time - historyRecords.get(i - 1).time) > timeGapSeconds) {
						timeShownIds.add(historyRecords.get(i).id);
					}
				}
			}
			// Only the shown slice is saved back, with its new read statuses.
			saveMsgsAsync(otherList);
			loadedHistory = otherList;
		}

		// The full list and the header ids are applied on the UI thread, where getHistoryFromLocal
		// and the adapter read them.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ChatPage.this.historyRecords = historyRecords;
				ChatPage.this.timeShownIds.addAll(timeShownIds);
			}
		});
		return loadedHistory;
	}
	
	/**
	 * Does nothing until setUserId has set targetUserId; sending is done by the MessageManager
	 * instance for that user.
	 */
	private void sendMsg2(MQTTChatMsg mqttMessage) {
		if(targetUserId != null) {
			MessageManager.getInstance(targetUserId).send(mqttMessage);
		}
	}

	/**
	 * Delayed 500 ms so the refresh header is seen. It finds the first shown message in
	 * historyRecords and prepends up to 50 records before it. Example: index 120 prepends 70–119;
	 * index 30 prepends 0–29. If the first shown message is not found, index stays 0 and nothing
	 * is prepended.
	 */
	private void getHistoryFromLocal() {
		handler.postDelayed(new Runnable() {//向上推动 获取更多 本地消息历史纪录
			
			@Override
			public void run() {
				if( historyRecords != null && historyRecords.size() > 0 && chatMsgs.size() > 0) {
					if(!historyRecords.get(0).id.equals(chatMsgs.get(0).id)) {
						int index = 0;
						ArrayList<MQTTChatMsg> list = new ArrayList<MQTTChatMsg>();
						for(int i = 0; i < historyRecords.size(); i ++) {
							if(historyRecords.get(i).id.equals(chatMsgs.get(0).id)) {
								index = i;
								break;
							}
						}
						if(index < historyPageSize) {
							for(int i = 0; i < index; i ++) {
								if(i == 0) {
									timeShownIds.add(historyRecords.get(i).id);
								}else{
									if(i < index) {
										if(Math.abs(historyRecords.get(i).time - historyRecords.get(i - 1).time) > timeGapSeconds) {
											timeShownIds.add(historyRecords.get(i).id);
										}
									}
								}
								list.add(historyRecords.get(i));
							}
						}else{
							for(int i = index - historyPageSize; i < index; i ++) {
								if(i == index - historyPageSize) {
									timeShownIds.add(historyRecords.get(i).id);
								}else{
									if(i < index) {
										if(Math.abs(historyRecords.get(i).time - historyRecords.get(i - 1).time) > timeGapSeconds) {
											timeShownIds.add(historyRecords.get(i).id);
										}
									}
								}
								list.add(historyRecords.get(i));
							}
						}
						int oldSize = chatMsgs.size();
						list.addAll(chatMsgs);
						// Replaces the field with a new list; the adapter sees it because
						// getChatDataList returns the field each time.
						chatMsgs = list;//保存之前的 已经得到 消息  然后重新 加上本地历史来的
						listView.pullToRefreshFinish();
						adapter.notifyDataSetChanged();	
						// Selecting at the count of prepended rows keeps the previously top
						// message in place instead of jumping to the top.
						listView.setSelection(chatMsgs.size() - oldSize);
					} else {
						listView.pullToRefreshFinish();
						// The oldest local record is already shown, so the next pull-down asks the
						// server.
						historyFromServer = true;
					}
				}else{
					listView.pullToRefreshFinish();
				}
			}
		}, 500);
	}

	/**
	 * After history is exhausted, it shows a toast and ends the refresh. The anchor time comes
	 * from the oldest listed message, or the current time if the list is empty or that time is not
	 * positive; it is set only once.
	 */
	private void getHistoryFromServer() {
		if(noMoreHistory) {
			com.gardenix.ctrls.Toast.makeText(getContext(), "已加载全部记录", Toast.LENGTH_SHORT).show();
			listView.pullToRefreshFinish();
			return;
		}
		if(!requesting) {
			requesting = true;
		
			if (TextUtils.isEmpty(lastHistoryTime)) {
				long lastAddTime = chatMsgs.size() > 0 ?chatMsgs.get(0).time : System.currentTimeMillis();
				if(lastAddTime <= 0) {
					lastAddTime = System.currentTimeMillis();
				}
				lastHistoryTime = "" + lastAddTime;
			}
			RequestUtils.getChatHistoryFromServer(targetUserId, true,"0", lastHistoryTime, historyPage, historyPageSize, historyResponseListener);
		}
	}
	/**
	 * Parses the raw JSON: on a success code, each string under data.list is turned into a
	 * message. A non-empty page is prepended, and this conversation's stored records are rewritten
	 * as that page plus the current list, all read. An empty page ends server paging.
	 */
	private OnResponseListener<Common> historyResponseListener = new OnResponseListener() {
		public void handleResponse(Common data, String url, int requestCode) {
			String json = getJsonString();
			PLog.out("msg json = " + json);
			List<MQTTChatMsg> serverHistory = new ArrayList<MQTTChatMsg>();
			if(!TextUtils.isEmpty(json)) {
				JSONQuery jq = new JSONQuery(json);
				int code = jq.getInt("code");
				if(code == ResultCode.CODE_SUCCESS) {
					try {
						JSONArray array = jq.getJSONArray("data.list");
						if(array != null) {
							for(int i = 0; i < array.length(); i ++) {
								String str = array.getString(i);
								if(!TextUtils.isEmpty(str)) {
									MQTTChatMsg msg = MQTTChat.getInstance().stringToMsg(str);
									if(msg != null) {
										serverHistory.add(msg);
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			if(serverHistory != null && serverHistory.size() > 0) {
				if(serverHistory.size() > 0) {
					// Advanced by the number of messages returned, so the next request continues
					// past them.
					historyPage = historyPage + serverHistory.size();
					for(int i = 0; i < serverHistory.size(); i ++) {
						serverHistory.get(i).status = MQTTChatMsg.STATUS_READED;
						if("sound".equals(serverHistory.get(i).msgType)) {
							serverHistory.get(i).soundStatus = MQTTChatMsg.STATUS_READED;
						}
					}
					for(int i = 0; i < serverHistory.size(); i ++) {
						if(i == 0) {
							timeShownIds.add(serverHistory.get(i).id);
						}else{
							if(Math.abs(serverHistory.get(i).time - serverHistory.get(i - 1).time) > timeGapSeconds) {
								timeShownIds.add(serverHistory.get(i).id);
							}
						}
					}
					List<MQTTChatMsg> allMsgList = new ArrayList<MQTTChatMsg>();
					allMsgList.addAll(serverHistory);
					allMsgList.addAll(chatMsgs);
					
					// Deletes every stored record for this user before re-adding the merged list,
					// so the store ends up matching what is shown.
					MQTTChatMsgDb.getInstance().deleteByUserId(targetUserId, Utils.buildDbDir(Configure.getLoginUid()));
					MQTTChatMsg[] msgs_1 = new MQTTChatMsg[allMsgList.size()];
					for(int i = 0; i < allMsgList.size(); i ++) {
						msgs_1[i] = allMsgList.get(i);
						msgs_1[i].status = MQTTChatMsg.STATUS_READED;
					}
					MQTTChatMsgDb.getInstance().add(msgs_1, Utils.buildDbDir(Configure.getLoginUid()));
					
					chatMsgs.addAll(0, serverHistory);
					adapter.notifyDataSetChanged();
					
					// Keeps the previously top message on screen after the prepend.
					listView.setSelection(serverHistory.size());
					listView.pullToRefreshFinish();
				}else{
					noMoreHistory = true;
					listView.pullToRefreshFinish();
				}
			}else{
				noMoreHistory = true;
				listView.pullToRefreshFinish();
			}
			requesting = false;
		}
		public void handleCacheResult(Common data) {
		}
		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// Any request state other than FINISH keeps requesting true, which blocks another
			// pull-down request.
			requesting = RequestContoller.RequestState.FINISH != state;
		}
		@Override
		public void onCacheCallback(Object result) {
			handleCacheResult((Common) result);
		}
		@Override
		public void onResponse(Object object, String url, int requestCode) {
			handleResponse((Common) object, url, requestCode);
		}
	};


	/**
	 * Builds a new .spx path in the voice directory, named from the second-resolution time, an
	 * underscore and a random number below 100000, so recordings in the same second rarely
	 * collide.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getSoundFileName() {
		//语音存储路径
		String cameraDir = Utils.getSdcardPath() + "/Dowhat/appdata/voice";
		File file = new File(cameraDir);
		if(!file.exists()) {
			file.mkdirs();
		}
		String fileSeparator = "_";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String key = formatter.format(new Date()) + fileSeparator + (int)(Math.random()*100000.0);
		key = key.replaceAll(" ", "_");
		key = key.replaceAll(":", "_");
		String fileName = new File(key).getName();
		return cameraDir + "/" + fileName + ".spx";
	}
	
	/**
	 * Created once and acquired only if not already held. FULL_WAKE_LOCK with
	 * ACQUIRE_CAUSES_WAKEUP keeps the screen on during recording; ON_AFTER_RELEASE resets the
	 * screen timeout when it is released.
	 */
	private void acquireWakeLock() {
		if(wakeLock == null) {
			wakeLock = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Recorder Lock");
		}
		if(wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}
	
	/**
	 * Released by finishRecord, cancelRecording and onClose; checking isHeld keeps repeat calls
	 * harmless.
	 */
	private void releaseWakeLock() {
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Recorder callbacks. They go through the handler because they may come from the recording
	 * thread.
	 */
	private AudioRecordHandler.OnRecordListener recordListener = new AudioRecordHandler.OnRecordListener() {
		@Override
		public void onTimeout() {
			// Marks the input bar timed out, then stops and sends on the main thread, as if the
			// finger were lifted.
			inputLayout.setTimeOut(true);
			handler.post(new Runnable() {
				public void run() {
					stopRecordingAndSend();
				}
			});
		}

		@Override
		public void onAmplitudeChanged(int amplitude, short[] data, int size) {
			// Whole seconds left before the recorder's limit; the default of 11 keeps the
			// amplitude path when no recorder exists. Example: max 60000 ms and 51500 ms recorded
			// gives 8, shown as a countdown.
			int limitTime = 11;
			if (recorder != null) {
				limitTime = (recorder.getMaxTime() - recorder.getRecordTime()) / 1000;
			}
			if (limitTime <= 10) {
				//倒计时数字
				Message message = Message.obtain();
				message.what = TIMER_WHAT;
				message.arg1 = limitTime;
				handler.sendMessage(message);
			}else{
				Message message = Message.obtain();
				message.what = AMPLITUDE_WHAT;
				// Scales the amplitude to a level. Example: 8000 * 60 / 16000 = 30.
				message.arg1 = amplitude * 60 / 16000;
				handler.sendMessage(message);
			}
		}
	};

	/**
	 * Downloads an icon at 100 scaled pixels and assigns it by comparing the URL with both stored
	 * URLs; when both match, otherIcon wins. A fresh download is applied through the handler, a
	 * cached one directly.
	 */
	private void setUserIcon(String url) {
		imageDownloader.dnImg(url, Utils.getRealPixel2(100), new DnImg.OnDnImgCacheListener() {
			
			@Override
			public void onProgress(String url, int received, int totalSize) {
			}
			
			@Override
			public void onFinish(final String url, String savePath, final Bitmap bitmap) {
				if(url != null && bitmap != null) {
					handler.post(new Runnable() {
						public void run() {
							if (bitmap != null) {
								if(url.equals(otherIconUrl)) {
									otherIcon = bitmap;
								} else if (url.equals(myIconUrl)) {
									myIcon = bitmap;
								}
								refreshIcons();
							}
						}
					});
				}
			}
			
			@Override
			public void onCache(final String url, String savePath, final Bitmap bitmap) {
				if(bitmap != null && url != null) {
					if(url.equals(otherIconUrl)) {
						otherIcon = bitmap;
					} else if (url.equals(myIconUrl)) {
						myIcon = bitmap;
					}
				}
				refreshIcons();
			}
		});
	}

	/**
	 * Any id other than selfUserId gets the other participant's icon.
	 */
	protected Bitmap getUserIcon2(String id) {
		Bitmap icon = null;
		if (selfUserId.equals(id)) {
			icon = myIcon;
		} else {
			icon = otherIcon;
		}
		return icon;
	}
	
	/**
	 * Fills the shared list in place with clear and addAll, so the adapter keeps reading the same
	 * list object. A null or empty history leaves the list unchanged but still refreshes and
	 * scrolls.
	 */
	public void initChatMsg(List<MQTTChatMsg> chatMsgs, boolean scrollToEnd) {
		if (chatMsgs != null && chatMsgs.size() > 0) {
			// Messages listed meanwhile (received or sent during the load) stay after the history,
			// unless the history already holds their id.
			ArrayList<MQTTChatMsg> shown = new ArrayList<MQTTChatMsg>();
			for (MQTTChatMsg m : this.chatMsgs) {
				boolean inHistory = false;
				for (MQTTChatMsg h : chatMsgs) {
					if (h.id != null && h.id.equals(m.id)) {
						inHistory = true;
					}
				}
				if (!inHistory) {
					shown.add(m);
				}
			}
			this.chatMsgs.clear();
			this.chatMsgs.addAll(chatMsgs);
			this.chatMsgs.addAll(shown);
		}
		adapter.notifyDataSetChanged();
		if (scrollToEnd) {
			this.scrollToEnd();
		}
	}

	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Returns true only for this page's camera request with RESULT_OK and a saved path. The
	 * picture is previewed in a browser whose send button closes it and sends it like a picked
	 * image.
	 */
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		// 拍照
		boolean hasHanlded = true;
		if(requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK && cameraImagePath != null) {
			
			if(new File(cameraImagePath).exists()) {
				final ImageBrowser imageBrowser = new ImageBrowser(getContext());
				imageBrowser.setBtnBarVisible(true);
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
						sendPickedImages(new ImageStore.ImageInfo[]{imageInfo});
					}
				});
			}
		}else{
			hasHanlded = false;
		}

		return hasHanlded;
	}

	/**
	 * Back presses go to the input bar first, so an open panel or keyboard closes before the page.
	 */
	@Override
	public boolean onBack() {
		return inputLayout.onBack();
	}

	/**
	 * destroyed is set first so pending posts skip their work. Recording is cancelled and loaders
	 * and playback are stopped before the bitmaps are recycled. Then every registration made in
	 * initViews and startChat is removed.
	 */
	@Override
	public void onClose() {
		super.onClose();
		destroyed = true;
		releaseWakeLock();
		if(recorder != null && recorder.isRecording()) {
			inputLayout.cancelRecord();
		}
		if(vibrator != null) {
			vibrator.cancel();
		}
		if(imageDownloader != null) {
			imageDownloader.stopAll();
		}
		if(fileLoader != null) {
			fileLoader.shutdown();
		}
		if(soundPlayer != null) {
			soundPlayer.stop();
		}
		if(imageCache != null) {
			imageCache.clear();
		}
		if(otherIcon != null) {
			otherIcon.recycle();
			otherIcon = null;
		}
		if(myIcon != null) {
			myIcon.recycle();
			myIcon = null;
		}
		if(defaultPic != null) {
			defaultPic.recycle();
			defaultPic = null;
		}
		unregisterListeners();

		Event.removeListener(eventListener);
		Utils.hideInput((Activity) getContext());
		ResourceTransferClient.getInstance().removeOnResourceStateChangeListener(resourceStateListener);
		RequestUtils.removeOnResponseListener(historyResponseListener);
		UserInfoLoader.removeNetAccessListener(userInfoListener);
		MessageManager.removeOnSendMsgListener(sendMsgListener);
	}

	@Override
	public void onRestore() {
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
		inBackground = false;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	/**
	 * A smaller height than before is taken as the keyboard opening. If the list was at the
	 * bottom, it is scrolled there again after 50 ms so the last message stays visible.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		inputLayout.onPageSizeChanged(w, h, oldw, oldh);
		super.onSizeChanged(w, h, oldw, oldh);
		if(oldh > h) {
			keyboardShown = true;
		}else{
			keyboardShown = false;
		}
		if(atBottom) {
			scrollToBottomDelayed(50);
		}
	}
	
	private void scrollToBottomDelayed(int delay) {
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				int size = chatMsgs.size();
				listView.smoothScrollToPosition(size, size);
			}
		}, delay);
	}

	/**
	 * Skipped on the first start. On later starts it re-reads the stored conversation and clears
	 * the list if nothing is stored any more. The re-read also marks records read and saves them.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(!firstStart) {
			new Thread(new Runnable() {
				public void run() {
					final List<MQTTChatMsg> msgs = loadHistoryRecords(selfUserId, targetUserId);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(msgs == null || msgs.size() == 0) {
								chatMsgs.clear();
								adapter.notifyDataSetChanged();
							}
						}
					});
				}
			}).start();
		}
		firstStart = false;
	}
	
	/**
	 * Hides the keyboard and cancels an active recording through the input bar, so a recording
	 * never continues while the page is hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Utils.hideInput((Activity)getContext());
		if(recorder != null && recorder.isRecording()) {
			inputLayout.cancelRecord();
		}
		inBackground = true;
	}

	/**
	 * Adds ADD_MSG messages addressed to this user that aren't already listed by equals. Unlike
	 * addMsgToList, no timestamp header is considered.
	 */
	private Event.OnEventListener eventListener = new Event.OnEventListener() {
		@Override
		public void onEvent(EventId eventId, final Object... params) {
			if(EventId.ADD_MSG == eventId) {
				handler.post(new Runnable() {
					public void run() {
						if(params != null && params.length > 0) {
							for(int i = 0; i < params.length; i ++) {
								if(params[i] instanceof MQTTChatMsg) {
									MQTTChatMsg msg = (MQTTChatMsg)params[i];
									if(targetUserId.equals(msg.uid) && !chatMsgs.contains(msg)) {
										chatMsgs.add(msg);
										adapter.notifyDataSetChanged();
										if(atBottom) {
											scrollToLastMsg();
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

	/**
	 * fileLoader reports finished sound downloads here. The current-load callback updates the
	 * matching visible row's state and length; the delayed one lists the message and scrolls to
	 * it.
	 */
	private FileLoader.LoadSoundFinishListener loadSoundListener = new FileLoader.LoadSoundFinishListener() {
		@Override
		public void onCurrentLoadSoundFinish(final MQTTChatMsg info, boolean isPlay) {
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					int count = listView.getChildCount();
					for (int i = 0; i < count; i++) {
						View view = listView.getChildAt(i);
						if (view instanceof ChatAdapter.SoundAction&& view instanceof ChatAdapter.BaseAction) {
							ChatAdapter.BaseAction action = (ChatAdapter.BaseAction) view;
							MQTTChatMsg item = action.getItemInfo();
							
							// Rows are matched by soundUrl, or by fileLoader's local path for the
							// loaded message's URL.
							if(item != null && item.soundUrl != null && item.soundUrl.length() > 0 
									&& (item.soundUrl.equals(info.soundUrl) || item.soundUrl.equals(fileLoader.getLocalPath(info.soundUrl)))) {
								action.setMessageState(ChatAdapter.MessageState.NORMAL);
								((ChatAdapter.SoundAction)view).updateSoundLength(item.soundLength);
								break;
							}
						}
					}
				}
			});
		}
		
		@Override
		public void onDelayLoadSoundFinish(final MQTTChatMsg info, boolean isPlay) {
			addMsgToList(info, true);
		}
	};

	/**
	 * Needs receiver_id, or the page closes itself. Without a login it shows the login page:
	 * logging in opens the chat, and cancelling closes it.
	 */
	@Override
	public void setParams(HashMap<String, String> params) {
		if(params != null) {
			String receiverId = params.get("receiver_id");
			final String receiverName = params.get("receiver_name");
			if(receiverId != null && receiverId.length() > 0) {
				String loginUserId = Configure.getLoginUid();
				final String currentUserId = receiverId;
				// 如果当前没有登陆 需要弹出登陆页面 登陆完之后进聊天室
				if(loginUserId == null || loginUserId.length() <= 0) {
					handler.post(new Runnable() {
						public void run() {
							final LoginPage loginPage = new LoginPage(getContext());
							loginPage.setPhoneNum(Configure.getLoginPhoneNum());
							loginPage.setOnLoginListener(new OnLoginListener() {
								@Override
								public void onCancel() {
									Main.getInstance().closePopupPage(ChatPage.this);
								}

								@Override
								public void onLogin() {
									Main.getInstance().closePopupPage(loginPage);
									Main.getInstance().onLogin();
									setUserId(currentUserId, Configure.getLoginUid(), receiverName, Configure.getNickname());
								}
							});
							Main.getInstance().popupPage(loginPage);
						}
					});
				} else {
					setUserId(currentUserId, loginUserId, receiverName, Configure.getNickname());
				}
			} else {
				Main.getInstance().closePopupPage(this);
			}
		}
	}

	/**
	 * Sets the user id.
	 *
	 * @param otherUserId the other user id
	 * @param selfUserId the self user id
	 * @param otherUserName the receiver name
	 * @param mySelfName the sender name
	 */
	public void setUserId(String otherUserId, String selfUserId, final String otherUserName, final String mySelfName) {
		if(otherUserId != null) {
			// For ids longer than 5 characters, the chat guide is shown once, then its flag is
			// cleared.
			if (otherUserId.length() > 5) {
				if (Configure.queryHelpFlag("chat_guide_1.2")) {
					Main.getInstance().addGuide(R.drawable.guide_chat);
					Configure.clearHelpFlag("chat_guide_1.2");
				}
			}
			targetUserId = otherUserId;
			this.selfUserId = selfUserId;
			// Chatting with oneself is refused with a dialog, and dismissing it closes the page.
			if (targetUserId.equals(this.selfUserId)) {
				AlertDialog alertDialog = new AlertDialog(getContext());
				alertDialog.setText(null, "不能和自己聊天");
				alertDialog.setPositiveButton("确定", null);
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Main.getInstance().closePopupPage(ChatPage.this);
					}
				});
				alertDialog.show();
			} else {
				// The 500 ms delay lets the page settle before loading; if the page is closed in
				// that time, the chat never starts.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!destroyed) {
							startChat(otherUserName, mySelfName);
						}
					}
				}, 500);
			}
		}
	}
	/**
	 * The consult button shows only when the other user's info is known and marks them as a
	 * lecturer.
	 */
	public boolean showConsult() {
		boolean show =false;
		if (otherUserInfo != null && otherUserInfo.isLecturer()) {
			show =true;
		}
		return show;
	}
	/**
	 * The resource button shows when this user is a lecturer, by myUserInfo or by Configure.
	 */
	public boolean showResource() {
		boolean show=false;
		if ((myUserInfo != null && myUserInfo.isLecturer()) || Configure.isLecturer()) {
			show=true;
		}
		return show;
	}
}
