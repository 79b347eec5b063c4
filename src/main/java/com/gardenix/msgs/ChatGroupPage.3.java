package com.gardenix.msgs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.gardenix.audio.SpeexPlayer;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.common.mqttchat.MQTTConnection;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.framework.BasePage;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.mine.resource.upload.UploadSendManager;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.request.bean.User;
import com.gardenix.utils.PLog;
import com.gardenix.utils.SharedPrefsUtils;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChatGroupPage extends BasePage {
	
	private static final int CAMERA_REQUEST_CODE = 99;

    public static String PREFERENCE_FILE = "group_config";
    public static String NOTICE_KEY = "group_list";
    public static String WITH_DROW_KEY = "whih_drow";

    private MessageProgressBar messageProgressBar;
	private int newerPageCount;
	private MQTTChatMsg playingMsg;
    private SpeexPlayer speexPlayer;

	private boolean isFirstLoad;
	
	
	private PullToRefreshLayout refreshLayout;
    private ListView listView;
    private ChatAdapter chatAdapter;
	private GroupChatInputLayout inputLayout;
    
    private StatusTips statusTips;
    private MQTTChatMsg replyMsg;
    private String replyContent;
    private RelativeLayout replyBar;
    private RelativeLayout emptyLayout;
    private ImageButton actionButton;
    private ImageView imageView;
    private String liveStatus;

    private MQTTChatMsg pendingWithdrawMsg;

	private String groupId;
	private boolean isGroupOwner;
	private boolean isAllOldLoaded;
	private boolean isAllNewLoaded;
	private String oldHistoryEndTime;
	private String newHistoryStartTime;
	private volatile boolean isLoadingHistory;
	private int olderPageCount;
	private boolean isAllLocalShown;
	private Handler uiHandler;
	private HashMap<String, User> userMap;
	private List<MQTTChatMsg> cachedMsgs;
	boolean isReady;

	private HashMap<String, String> imageProgressMap;

    /**
     * Orders entries by their time field. Anything that is not a MsgTimeComparator compares as
     * equal, so lists of other objects keep their order.
     */
    private class MsgTimeComparator implements Comparator<Object>{
            private long time;
            private MQTTChatMsg msg;
            public MsgTimeComparator(MQTTChatMsg msg, long time){
                    this.msg = msg;
                    this.time = time;
            }
            public MsgTimeComparator(){
            }
			@Override
			public int compare(Object o1, Object o2) {
				int result = 0;
				if (o1 instanceof MsgTimeComparator && o2 instanceof MsgTimeComparator) {
					result = (int) (((MsgTimeComparator) o1).time - ((MsgTimeComparator) o2).time);
				}
				return result;
			}
    }

    /**
     * Asks for confirmation the first time only. The "1" flag is stored per login user, under a
     * preferences file named from the uid plus "_group_config". Later calls send the withdraw
     * request directly.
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
                    // A withdraw needs the server-side id, so a message without serMsgId is left
                    // alone. pendingWithdrawMsg is set before the request so callBackListener can
                    // tell which message it answers.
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
	 * All list changes run through uiHandler, so this may be called from worker threads. The time
	 * mark is added before the message so it can be checked against the earlier entries.
	 */
	private void addMessage(final MQTTChatMsg msg, final boolean isJump) {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				addTimeMarkId(msg);

				displayMsgs.add(msg);
				allMsgs.add(msg);
				chatAdapter.notifyDataSetChanged();
				
				if (msg.type == 2) {
					addSoundToQueue(msg);
				}

				if (isJump) {
					scrollToLatest(50);
				}
			}
        });
	}
	
    /**
     * NOTICE_KEY holds a comma-separated list of group ids whose notice this login user has
     * already seen. For example, "12,34" becomes "12,34,56" on the first visit to group 56. A
     * group already in the list shows the dialog again only when isShowImage is true.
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
                isGroupOwner = (buttonIndex == 1);
                dialog.dismiss();
            }
        });
    }

	/**
	 * Every matching entry is updated, not just the first. The adapter is not notified here, so
	 * the caller must refresh the list.
	 */
	private void updateMsgStatus(String msgId, int status) {
		for (int i = 0; i < displayMsgs.size(); i++) {
			if (displayMsgs.get(i).id.equals(msgId)) {
				displayMsgs.get(i).status = status;
			}
		}
	}

	private List<MQTTChatMsg> displayMsgs;
	private MemoryCache memoryCache;
	private String visType;
	private List<MQTTChatMsg> allMsgs;
	private int lastVisibleIndex;
	private boolean isInitialized;
	
	/**
	 * The hint is never shown during the first load. A running DelayTask has its counter reset
	 * rather than a second one being started.
	 */
	private void showNewMsgTips(boolean needShow) {
		if (isFirstLoad) {
			needShow = false;
		}
		if (needShow) {
			if(loadThread != null && !loadThread.isFinished()) {
				loadThread.resetRefreshCounter();
			} else {
				loadThread = new DelayTask();
				new Thread(loadThread).start();
			};
		}

		// The hint slides in only if it is hidden and messages exist beyond lastVisibleIndex. The
		// out animation runs only if it is currently visible.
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
	private void loadMoreHistory(boolean isOlder, int count) {
		// && binds tighter than ||, so this reads (older and all old loaded) or (newer and all new
		// loaded).
		if (isAllOldLoaded && isOlder || !isOlder && isAllNewLoaded) {
			Toast.makeText(getContext(), "已加载全部记录", 0).show();
			refreshLayout.onRefreshFinish();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			statusTips.hide();
		} else if (!isLoadingHistory) {
			isLoadingHistory = true;
			// Once a live session has ended, local paging is skipped. Non-admin views are filled
			// with every local message at once, and further pages come from the server.
			if (GroupListData.Meeting.STATUS_LIVE_END.equals(liveStatus)) {
				isAllLocalShown = true;
				if (isOlder && displayMsgs.size() != allMsgs.size() && !GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)) {
					displayMsgs.clear();
					displayMsgs.addAll(allMsgs);
					chatAdapter.notifyDataSetChanged();
				}
			}
			int displayCount = displayMsgs.size();
			// selection starts as the number of local messages not yet shown.
			int selection = allMsgs.size() - displayCount;
			if (displayCount < allMsgs.size() && !isAllLocalShown) {
				if (GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)) {
					refreshTeacherMessages(false);
				} else if (isOlder && allMsgs.size() > displayCount) {
					int remaining = allMsgs.size() - displayCount - count;
					if (displayMsgs.size() > 0 && allMsgs.contains(displayMsgs.get(0))) {
						int firstIndex = allMsgs.indexOf(displayMsgs.get(0));
						int startIndex = firstIndex - count;
						// Worked example: with firstIndex 30 and count 20, items 10..29 are
						// prepended and the list is positioned at row 20. The row that was on top
						// stays in place.
						if (firstIndex > count) {
							displayMsgs.addAll(0, allMsgs.subList(startIndex, firstIndex));
						} else {
							// Fewer than count older items are left, so all of them are prepended
							// and later requests go to the server.
							count = allMsgs.size() - displayCount;
							isAllLocalShown = true;
							displayMsgs.addAll(0, allMsgs.subList(0, firstIndex));
						}
					} else {
						isAllLocalShown = true;
						displayMsgs.clear();
						displayMsgs.addAll(allMsgs);
						count = selection;
					}
					selection = count;
				} else if (!isOlder && allMsgs.size() > displayCount) {
					isAllLocalShown = true;
					displayMsgs.clear();
					displayMsgs.addAll(allMsgs);
				}
				chatAdapter.notifyDataSetChanged();
				if (isOlder) {
					listView.setSelection(selection);
				}
				refreshLayout.onRefreshFinish();
				isLoadingHistory = false;
			} else if (isOlder) {
				// With nothing held locally, paging restarts at page 0.
				if (olderPageCount == 1 && allMsgs.size() == 0) {
					olderPageCount = 0;
				}
				if (TextUtils.isEmpty(oldHistoryEndTime)) {
					long msgTime;
					if (allMsgs.size() > 0) {
						msgTime = getLatestMsgTime(allMsgs, false);
					} else {
						msgTime = System.currentTimeMillis();
					}
					// The end time falls back to now when there are no local messages or the
					// latest time is not positive.
					oldHistoryEndTime = "" + (msgTime <= 0L ? System.currentTimeMillis() : msgTime);
				}
				RequestUtils.getGroupChatHistoryFromServer(groupId, true, "0", oldHistoryEndTime, olderPageCount, count, olderHistoryListener);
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
					// A start time of "0" requests newer history from the beginning.
					newHistoryStartTime = "" + (msgTime <= 0L ? 0L : msgTime);
				}
				RequestUtils.getGroupChatHistoryFromServer(groupId, false, newHistoryStartTime, "" + System.currentTimeMillis(), newerPageCount, count, newerHistoryListener);
			}
		}
	}

	private DelayTask loadThread;
	private FileLoader fileLoader;
	private Bitmap placeholderBitmap;
	private ProgressDialog progressDialog;
	private OnResponseListener<Common> callBackListener;
	private OnResponseListener<Common> newerHistoryListener;
	private OnResponseListener<Common> olderHistoryListener;
	
	private void displayMsgImage(final boolean isOriginal, final MQTTChatMsg chatMsg) {
		fileLoader.displayImage(isOriginal, chatMsg, new FileLoader.ImageLoadListener() {
			
			@Override
			public void onLoadFinish(MQTTChatMsg resObj, final Bitmap bitmap) {
				memoryCache.put(resObj.thumb, bitmap);
				imageProgressMap.remove(resObj.id);
				
				// getChildAt only returns the rows on screen and null beyond them; instanceof
				// skips those nulls. Only the visible row for the message is updated.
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
					// Percentage from 0 to 99. For example, 512 of 2048 bytes gives 25. Nothing is
					// reported once downloadCount reaches total.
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
	 * The database write runs off the UI thread, in a directory keyed by the login uid.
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
	 * Runs on a worker thread. Files that no longer exist are skipped without a message.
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

							// 1280 is the maxSize passed on. The result is null when the input is
							// null.
							String compressPath = getCompressPath(orgFile, 1280);
							
							ImageStore.ImageInfo info = new ImageStore.ImageInfo();
							info.image = orgFile;
							info.fileSize = new File(info.image).length();
							ImageStore.getThumbnail(getContext(), info);
							String cacheThumb = ImageStore.getThumbFile(info);

							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
							File oldFile = new File(cacheThumb);
							// The timestamp prefix keeps thumbnails of the same name from
							// colliding in chatrec.
							String newThumb = thumbDir + File.separator + dateFormat.format(new Date()) + oldFile.getName();
							int count = 0;
							boolean renameState = false;
							// Up to four rename attempts (count 0 to 3). If all fail, the message
							// keeps pointing at the cached thumbnail.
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
							sndMsg.type = 1;
							sndMsg.groupId = groupId;
							sndMsg.msgDst = "group";
							sndMsg.id = MQTTChat.getInstance().buildMsgId();
							sndMsg.status = 2;
							sndMsg.msgType = "image";
							// Time is stored in seconds, not milliseconds.
							sndMsg.time = System.currentTimeMillis() / 1000;
							sndMsg.image = orgFile;
							sndMsg.smallImage = compressPath;
							sndMsg.thumb = newThumb;
							
							if (sndImg.isSelOriginal) {
								sndMsg.orgImage = orgFile;
							}
							
							addMessage(sndMsg);
							
							if (cacheThumb != null && compressPath != null) {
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
	 * Returns null for a null file or a maxSize below 1.
	 */
	private String getCompressPath(String orgFile, int maxSize) {
		String compressPath = null;
		if (orgFile != null && maxSize >= 1) {
			compressPath = getCompressedImagePath(orgFile, maxSize);
		}
		
		return compressPath;
	}

	/**
	 * playPath stays null when nothing is playing, and stopSoundPlayback receives it as it is.
	 */
	private void refreshPlayState() {
		String playPath = null;
		speexPlayer.getSpxFile();
		
		if (speexPlayer.isPlaying()) {
			playPath = speexPlayer.getSpxFile();
		}

		stopSoundPlayback(playPath);
	}

	private void withdrawMsg(MQTTChatMsg msg) {
		if (msg != null) {
			// Matches by reference or by id. If the withdrawn message is playing, playback stops
			// and moves on to the next queued sound.
			if (playingMsg != null && (playingMsg == msg || playingMsg.id.equals(msg.id))) {
				if (speexPlayer != null && speexPlayer.isPlaying()) {
					speexPlayer.stop();
					playNextSound();
				}
			}

			if (cachedMsgs.contains(msg)) {
				cachedMsgs.remove(msg);
			}

			String curTxt = "";
			// Type 1 messages get the self-withdraw text. For others, an unknown user leaves the
			// content empty.
			if (1 == msg.type) {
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

			// The message is rewritten in place as a withdraw tip and persisted, so the change
			// survives a reload.
			msg.msgType = "tips";
			msg.typeState = "withdraw";
			msg.content = curTxt;

			if (allMsgs.contains(msg) || displayMsgs.contains(msg)) {
				chatAdapter.notifyDataSetChanged();
			}
			
			saveMsgsToDb(new MQTTChatMsg[] {msg});
		}
	}
	
	private void sendMessage(MQTTChatMsg msg, boolean isNeedRefresh) {
		// The reply card is attached only after initialization, outside a refresh, with a reply
		// target set, and only to text or sound. The nickname falls back to the raw uid.
		if (isInitialized && !isNeedRefresh && replyMsg != null && (msg.msgType.equals("text") || msg.msgType.equals("sound"))) {
			if (userMap != null && userMap.containsKey(replyMsg.uid)) {
				msg.cardText1 = userMap.get(replyMsg.uid).nickname;
			} else {
				msg.cardText1 = replyMsg.uid;
			}
			
			msg.cardTitle = replyMsg.uid;
			// The reply target's time, stored as a string.
			msg.cardText2 = "" + replyMsg.time;
			msg.cardText3 = replyContent;
			
			if (msg.msgType.equals("text")) {
				msg.content = "回复：" + msg.content;
			}

			msg.msgType = "reply";
			hideTips();
		}
		
		// Without a group or without permission to send, the listener is told the send failed
		// instead of the message being queued.
		if (groupId != null && canSendMessage()) {
			msg.groupId = groupId;
			MessageManager.getInstance(groupId).send(msg);
		} else {
			if (sendMsgListener != null) {
				sendMsgListener.finish(msg, false);
			}
		}
	}
	private MessageManager.SendMsgListener sendMsgListener;
	
	/**
	 * Listeners are registered before history loads so that events arriving during the load are
	 * not missed.
	 */
	private void initGroup(String lastSndId){
		isActive = true;
		MessageManager.setOnSendMsgListener(sendMsgListener);
		MQTTChat.getInstance().addConnectListener(connectListener);
		ResourceTransferClient.getInstance().addOnResourceStateChangeListener(resourceStateListener);

		if (!MQTTChat.getInstance().isConnected() && messageProgressBar != null) {
		}
		
		loadHistory(lastSndId);
	}

	boolean isActive;
	private MQTTConnection.ConnectListener connectListener;
	private UploadSendManager.OnResourceStateChangeListener resourceStateListener;

	/**
	 * Same as saveMsgsToDb, but for a list. The list is read on the worker thread, so callers
	 * should not change it afterwards.
	 */
	private void saveListToDb(final List<MQTTChatMsg> msgs) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				MQTTChatMsgDb.getInstance().update(msgs, Utils.buildGroupDbDir(Configure.getLoginUid()));
			}
		}).start();
	}
}
