package com.gardenix.msgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardenix.audio.SpeexPlayer;
import com.gardenix.common.mqttchat.GroupManager;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.Recorder;
import com.gardenix.common.photopicker.ImageBrowser;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.mine.resource.upload.UploadSendManager;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.request.bean.MemberListData;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class ChatGroupPage extends BasePage {
	
	private static final int REQUEST_CODE_CAMERA = 99;
	
	private volatile boolean closing;
	
	private boolean isFirstLoad;
	private boolean isGroupOwner;
	private boolean isRecording;
	private boolean atBottom;
	
	private int delayMs;
	
	private GroupListData.GroupData groupData;
	private String groupId;
	private String barrageGroupId;
	private String liveStatus;
	private String pendingText;
	
	private MQTTChatMsg playingMsg;
	private SpeexPlayer speexPlayer;
	
	private PullToRefreshLayout refreshLayout;
	private BarrageChatLayout barrageLayout;
	private LiveStatusView liveStatusView;
	private CountdownView countdownView;
	
	private Recorder recorder;
	private RecordVoiceTips recordVoiceTips;
	
	private ImageView btnPlayAnim;
	private TextView tvNewTips;
	
	private GroupChatInputLayout inputLayout;
	
	private List<MQTTChatMsg> displayMsgs;
	
	private MessageManager.SendMsgListener sendMsgListener;
	private UploadSendManager.OnResourceStateChangeListener resourceStateListener;

	private FileLoader fileLoader;
	
	private OnResponseListener<Common> leaveListener;
	private OnResponseListener<Common> muteListener;
	private OnResponseListener<GroupListData.GroupData> groupDataListener;
	private OnResponseListener<MemberListData> memberListListener;
	private OnResponseListener<Common> joinGroupListener;
	private OnResponseListener<ResourceData.Resource> resourceListener;
	
	private Event.OnEventListener eventListener;
	
	private Handler uiHandler;
	
	private Bitmap placeholderBitmap;
	private Bitmap cachedBitmap;
	
	private DnImg imageLoader;
	private MemoryCache memoryCache;
	private ListView listView;
	
	private String cameraImagePath;
	
	private int noticeShownCount;

    boolean isActive2;
    boolean isActive;
	
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		// REQUEST_CODE_CAMERA must match the code used to launch the camera. cameraImagePath is
		// where that capture was written.
		if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK && cameraImagePath != null) {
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
						// The browser is closed before the image is queued for sending.
						Main.getInstance().closePopupPage(imageBrowser);
						sendImages(new ImageStore.ImageInfo[]{imageInfo});
					}
				});
			}
			// A camera result is consumed even when the file is missing, so no other handler sees
			// it.
			return true;
		}
		return false;
	}

	@Override
	public boolean onBack() {
		// The input layout decides whether back is consumed, for example to close an open panel
		// first.
		return inputLayout.onBack();
	}

	@Override
	public void onClose() {
		super.onClose();
		
		// Set first so work running on other threads can see the page is going away.
		closing = true;
		
	    releaseWakeLock();
		
		if (recorder != null && recorder.isRecording()) {
			inputLayout.cancelRecord();
		}
		
		cancelTimers();
		
		// The remaining seconds are written back into the shared GroupManager data, so a reopened
		// page resumes from them.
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
		
		// Bitmaps are recycled and nulled so nothing draws a recycled bitmap later.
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
		// Every listener registered by this page is removed, so no callback reaches it after
		// close.
		unregisterMqttListeners();
		Utils.hideInput((Activity) getContext());
		Event.removeListener(eventListener);
		ResourceTransferClient.getInstance().removeOnResourceStateChangeListener(resourceStateListener);
		
		RequestUtils.removeOnResponseListener(leaveListener);
		RequestUtils.removeOnResponseListener(muteListener);
		RequestUtils.removeOnResponseListener(groupDataListener);
		RequestUtils.removeOnResponseListener(joinGroupListener);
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
		// The input layout is told before super, so it sees the size change first.
		inputLayout.onPageSizeChanged(w, h, oldw, oldh);
		super.onSizeChanged(w, h, oldw, oldh);

		// A shrinking height, such as the soft keyboard opening, hides the new-message tip.
		if (oldh > h) {
			isFirstLoad = true;
			showNewMsgTips(false);
		} else {
			isFirstLoad = false;
		}
		
		// Keeps the newest message in view after the resize when the list was already at the
		// bottom.
		if (atBottom) {
			scrollToLatest(50);
		}
		if(barrageLayout != null)barrageLayout.onSizeChange();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if(isGroupOwner) {
			// The owner sees the notice at most twice per page instance.
			if(noticeShownCount < 2) {
				noticeShownCount++;
				showNotice(groupData.notice, true);
			}
		}
		// isActive2 skips history loading for a single onStart and is then cleared.
		if (!isActive2) {
			// History loads only when the live status is known and not ended, and no messages are
			// shown yet.
			if (!TextUtils.isEmpty(liveStatus) && !GroupListData.Meeting.STATUS_LIVE_END.equals(liveStatus) && (displayMsgs == null || displayMsgs.size() == 0) && groupId != null) loadHistory(groupId);	
		}
		isActive2 = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (recorder != null && recorder.isRecording()) {
			inputLayout.cancelRecord();
		}
		Utils.hideInput((Activity) getContext());
		// Stays set until onResume clears it.
		isRecording = true;
	}
	
	private class CountdownView extends RelativeLayout {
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
				// The unit sits to the right of the number, aligned to its baseline edge.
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
					// Only hides the view; the countdown value is kept and still saved on close.
					setVisibility(View.GONE);
				}
			});
		}
		
		public void countdownTick() {
			// Integer division, so a delayMs below 1000 subtracts nothing. With delayMs 1000 each
			// tick removes one second.
			remainTime -= delayMs / 1000;
			setRemainTime(remainTime);
			// setRemainTime(0) above has already hidden the view. Here, at exactly zero, the page
			// switches to live and refetches the group data.
			if(remainTime == 0) {
				liveStatus = GroupListData.Meeting.STATUS_LIVE_START;
				if(groupData !=null && groupData.meeting != null) groupData.meeting.live_status = liveStatus;
				setLiveStatusMsg(groupData);
				RequestUtils.getGroupData(groupId, groupDataListener);
			}
		}

		/**
		 * remainTime is in seconds. Any value of zero or less hides the view. The starting value
		 * of -1 means no time has been set yet.
		 */
		public void setRemainTime(long remainTime) {
			this.remainTime = remainTime;
			if(this.remainTime > 0) {
				// This runs on every positive update, including each tick.
				startMemberTimer();
				int day = (int) (this.remainTime / (24*60*60));
				int hour = (int) (this.remainTime% (24*60*60) / (60*60));
				// a partial minute counts as a whole one
				int minute = (int) (this.remainTime % 60 > 0 ? 1 : 0) + (int) (this.remainTime %(60*60) / 60);
				// Worked example for 3599 s: 3599 % 3600 / 60 = 59, and the 59 s remainder adds 1,
				// giving 60. That becomes 1 hour 0 minutes. For 3725 s the display is 0 days, 1
				// hour, 3 minutes.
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
		
		public void applyStatusStyle(String status) {
			GradientDrawable bg = new GradientDrawable();
			bg.setCornerRadius(Utils.getRealPixel2(5));
			// A started live shows a red indicator; every other status shows grey.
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
			// Assumes chat_progressbar_anim is an AnimationDrawable; otherwise this cast throws.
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
	
	private class MsgTimeComparator implements Comparator<Object>{
		private MQTTChatMsg msg;
		private long time;
		
		public MsgTimeComparator() {
		}
		
		public MsgTimeComparator(MQTTChatMsg msg, long time) {
			this.msg = msg;
			this.time = time;
		}

		@Override
		public int compare(Object object1, Object object2) {
			// Objects that are not MsgTimeComparator instances compare as equal.
			if(!(object1 instanceof MsgTimeComparator && object2 instanceof MsgTimeComparator))
				return 0;
			MsgTimeComparator mtc1 = (MsgTimeComparator) object1;
			MsgTimeComparator mtc2 = (MsgTimeComparator) object2;
			return (int) (mtc1.time - mtc2.time);
		}
	}
	
	public boolean playSound(MQTTChatMsg msg) {
		// Any current playback is stopped before the new message is checked, even if the new one
		// cannot play.
		speexPlayer.stop();
		if (msg != null) {
			refreshPlayState();
			// Source order: a downloaded copy for type 2, then an existing local path, then an
			// http URL, which only starts a download and does not play.
			if (msg.type == 2 && fileLoader.getLocalPath(msg.sound) != null) {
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
			
			// A played type 2 message gets soundStatus 2, and this is saved before playback
			// starts.
			if (msg.type == 2) {
				msg.soundStatus = 2;
				saveMsgsToDb(new MQTTChatMsg[]{msg});
			}
			speexPlayer.play();
			playingMsg = msg;
			// Returns true only when playback has started.
			return true;
		}
		return false;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
		this.setGroupIds(groupId, barrageGroupId);
	}

	public void setGroupIds(String object_id, String group_id) {
		// The group data reply arrives on groupDataListener.
		RequestUtils.getGroupData(object_id, groupDataListener);
	}

	@Override
	public void setParams(HashMap<String, String> params) {
		if(params != null){
		// barrage_group_id is read first so it is already set when setGroupId passes it on.
		if(params.containsKey("barrage_group_id"))
			barrageGroupId = params.get("barrage_group_id");
		if(params.containsKey("group_id"))
			setGroupId(params.get("group_id"));
		}
	}
	
	// Counts both timers up to their delay, then hides the new-message tip and the play tip on the UI thread
	private class DelayTask implements Runnable {
		private static final int REFRESH_DELAY_TIME = 2000; // ms
		private static final int LOAD_DELAY_TIME = 2000; // ms
		private volatile int clickTime = 0; // ms
		private volatile int loadTime = 0; // ms
		private int sleepTime = 50; // ms
		
		private volatile boolean cancel = false;
		private volatile boolean startRefresh = true;
		private volatile boolean startLoad = true;
		
		/**
		 * Restarts the 2 s window for the new-message tip.
		 */
		public void resetRefreshTip() {
			clickTime = 0;
			startRefresh = true;
		}
		
		/**
		 * Restarts the 2 s window for the play tip.
		 */
		public void resetLoadTip() {
			loadTime = 0;
			startLoad = true;
		}
		
		public boolean isCancel() {
			return cancel;
		}

		@Override
		public void run() {
			resetRefreshTip();
			resetLoadTip();
			// Both counters advance by 50 ms per pass and both limits are 2000 ms. With no reset,
			// both tips are hidden on the same last pass. A reset sets its counter back to 0 and
			// keeps the loop running.
			while (clickTime < REFRESH_DELAY_TIME || loadTime < LOAD_DELAY_TIME) {
				clickTime += sleepTime;
				loadTime += sleepTime;
				
				if (clickTime >= REFRESH_DELAY_TIME && startRefresh) {
					// This runs off the UI thread, so view changes are posted to uiHandler.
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
			// Tells the owner the loop has finished, so a new task is needed for later tips.
			cancel = true;
		}
	}

}
