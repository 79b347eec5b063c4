package com.gardenix.msgs;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.gardenix.audio.AudioRecordHandler;
import com.gardenix.audio.SpeexPlayer;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.Recorder;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.edit.ImageBrowserNoTitle;
import com.gardenix.framework.BasePage;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Group chat page: message list handling, loading history, sorting and filtering messages,
// queueing sound downloads, voice recording, image scaling and opening the image browser.
public class ChatGroupPage extends BasePage {

    private ListView listView;
    private TopBar topBar;
    private ProgressDialog progressDialog;
    private ChatAdapter chatAdapter;
    private PullToRefreshLayout refreshLayout;
    private RelativeLayout bottomContainer;
    private ImageButton actionButton;

    private StatusTips statusTips;
    private RecordVoiceTips recordVoiceTips;

    private ImageStore.ImageInfo[] imageInfos;
    private GroupChatInputLayout inputLayout;

    private String groupId;
    private String groupDesc;
    private String barrageGroupId;
    private String visType;
    private String liveStatus;
    private GroupListData.GroupData groupData;

    private List<MQTTChatMsg> allMsgs;
    private List<MQTTChatMsg> cachedMsgs;
    private List<MQTTChatMsg> displayMsgs;

    private RelativeLayout moveToLiveLayout;
    private Recorder recorder;

    private DelayTask loadThread;

    private boolean isAllOldLoaded;
    private boolean isAllNewLoaded;
    private boolean autoScroll;
    private boolean isKeyboardShown;

    boolean isActive;
    boolean isPending;

    private Handler uiHandler;
    private FileLoader fileLoader;

    private MQTTChatMsg playingMsg;
    private SpeexPlayer speexPlayer;

    private int firstVisibleIndex;
    private int lastVisibleIndex;
    private int totalCount;

    private long lastRefreshTime;
    private String lastMsgId;
    private String chatTargetId;

    private List<String> msgIds;

    private MQTTChat.OnReceiveListener receiveListener;
    private AudioRecordHandler.OnRecordListener recordListener;

    private int normalVisType;
    private int adminVisType;

    /**
     * Orders by time only when both arguments are MsgTimeComparator instances. Any other pair
     * compares as equal.
     */
    private class MsgTimeComparator implements Comparator<Object> {
        private MQTTChatMsg msg;
        private long time;

        public MsgTimeComparator() {
        }

        public MsgTimeComparator(MQTTChatMsg msg2, long time2) {
            msg = msg2;
            time = time2;
        }

        @Override
        public int compare(Object object1, Object object2) {
            if (object1 instanceof MsgTimeComparator && object2 instanceof MsgTimeComparator) {
                // The time difference is narrowed to int before it is returned.
                return (int) (((MsgTimeComparator) object1).time - ((MsgTimeComparator) object2).time);
            } else {
                return 0;
            }
        }
    }

    private void setPlayTipVisible(boolean visible) {
        if (visible && speexPlayer != null && speexPlayer.isPlaying()) {
            int playmsgIndex = displayMsgs.indexOf(playingMsg);
            // The playing message counts as on screen when its index lies strictly between
            // firstVisibleIndex and firstVisibleIndex + lastVisibleIndex. With 10 and 8, indexes
            // 11 to 17 suppress the tip.
            if (playmsgIndex > firstVisibleIndex && playmsgIndex < firstVisibleIndex + lastVisibleIndex) {
                visible = false;
            }
        }
        // A running DelayTask has its counter reset instead of getting a second thread started
        // beside it.
        if (visible) {
            if (loadThread != null && !loadThread.isFinished()) {
                loadThread.resetLoadCounter();
            } else {
                loadThread = new DelayTask();
                new Thread(loadThread).start();
            }
        }
        if (groupData != null && groupData.user != null) {
            if (speexPlayer != null && speexPlayer.isPlaying()) {
                if (visible && moveToLiveLayout.getVisibility() == View.GONE) {
                    Animation animation = AnimationUtils.makeInAnimation(getContext(), true);
                    moveToLiveLayout.startAnimation(animation);
                } else if (!visible && moveToLiveLayout.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.makeOutAnimation(getContext(), false);
                    moveToLiveLayout.startAnimation(animation);
                }
                // Visibility is set right after the animation starts. The layout is shown or
                // hidden whether or not it animated.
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
     * Returns imagePath unchanged unless the image is wider or taller than len, or carries a
     * non-zero JPEG rotation. In those cases a scaled JPEG at quality 95 is written to the page
     * cache and its path is returned. If writing fails, the original path is returned.
     */
    private String getCompressedImagePath(String imagePath, int len) {
        String ret = imagePath;
        int rotation = Utils.getJpgRotation(imagePath);
        // A rotation of 360 reduces to 0 and does not force re-encoding on its own.
        rotation %= 360;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are read here; no pixels are decoded.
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
                // The file name runs from the last '/' to the last '.', so imagePath needs a '.'
                // after its last '/'. For example, /x/photo.jpg becomes
                // <sdcard>/Dowhat/local/pageimgcache/photo.img.
                String filepath = Utils.getSdcardPath() + "/Dowhat/local/pageimgcache" + imagePath.substring(imagePath.lastIndexOf('/'), imagePath.lastIndexOf('.')) + ".img";
                try {
                    FileOutputStream output = new FileOutputStream(filepath);
                    b.compress(Bitmap.CompressFormat.JPEG, 95, output);
                    output.close();
                    ret = filepath;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return ret;
    }

    /**
     * The scroll is posted so it runs after the list has laid out its current data.
     */
    private void scrollToTop() {
        if (loadThread != null) {
            loadThread.resetRefreshCounter();
        }
        listView.post(new Runnable() {

            @Override
            public void run() {
                // Within 20 rows of the top it scrolls smoothly. From farther away it jumps to row
                // 0 first and then settles smoothly.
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
     * History is read from the database off the UI thread. The dialog and all list state are
     * touched only in runnables posted to uiHandler.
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
                final List<MQTTChatMsg> downMsgs = loadGroupMsgRecord(groupId);
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // All paging and scroll state is reset before the new history is applied,
                        // so nothing carries over from a previous load.
                        allMsgs.clear();
                        cachedMsgs.clear();
                        lastMsgId = null;
                        chatTargetId = null;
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
                        if (groupData != null && groupData.meeting != null && GroupListData.Meeting.STATUS_LIVE_END.equals(groupData.meeting.live_status)) {
                            // After the live has ended, stored history is shown only when its
                            // oldest message has msgSeq 0 to 2, meaning the contiguous run reaches
                            // the start of the group. Otherwise the list is cleared and messages
                            // are fetched through updateInputVisibility.
                            if (downMsgs != null && downMsgs.size() > 0 && downMsgs.get(0).msgSeq <= 2 && downMsgs.get(0).msgSeq >= 0) {
                                initChatMsg(downMsgs, false);
                            } else {
                                allMsgs.clear();
                                autoScroll = true;
                                updateInputVisibility(false);
                            }
                        } else if (downMsgs == null || downMsgs.size() == 0) {
                            allMsgs.clear();
                            autoScroll = true;
                            isKeyboardShown = true;
                            updateInputVisibility(true);
                        }

                        // For a group whose live has not ended, the receive listener is registered
                        // only after initChatMsg has run with the loaded history, 100 ms later.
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
     * Messages are queued newest first.
     */
    private void queueSoundDownloads(List<MQTTChatMsg> messages) {
        if (messages != null) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                addSoundToQueue(messages.get(i));
            }
        }
    }

    /**
     * Admins use adminVisType as the load count; everyone else uses normalVisType.
     */
    private void updateInputVisibility(boolean show) {
        int count = this.normalVisType;
        if (GroupChatInputLayout.VIS_TYPE_ADMIN.equals(this.visType)) {
            count = this.adminVisType;
        }
        loadMessages(show, count);
    }

    /**
     * Only sound messages, or replies carrying a sound, that have both a soundUrl and a server
     * message id qualify.
     */
    private boolean isDownloadableSound(MQTTChatMsg newMsg) {
        return (newMsg.msgType.equals("sound")
                || (newMsg.msgType.equals("reply") && !TextUtils.isEmpty(newMsg.sound)))
                && !TextUtils.isEmpty(newMsg.soundUrl)
                && !TextUtils.isEmpty(newMsg.serMsgId);
    }

    /**
     * Keeps image messages with a non-empty image, dropping duplicates as judged by equals.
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

    private void scrollToBottom() {
        if (loadThread != null) {
            loadThread.resetRefreshCounter();
        }

        listView.post(new Runnable() {
            @Override
            public void run() {
                int lastIdx = displayMsgs.size() - 1;
                // Smooth scrolling is used when fewer than 20 rows lie past the visible window.
                // For example, with totalCount 100, first 60 and visible count 15, 25 rows remain,
                // so the list jumps first.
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
     * cachedMsgs keeps a message from being queued twice. A download starts only when sound is an
     * http address, but messages without one are still recorded as queued.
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
     * An ended live forces the all-on silence status. All-on in turn marks the meeting as ended,
     * and nothing here moves it back.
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
     * Returns false when the group has no owner user id. Otherwise the list shows only the owner's
     * messages.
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
            // With no owner messages and loading allowed, messages are fetched with the admin
            // visibility count.
            if (displayMsgs.size() == 0 && isNeedLoadMsgs) {
                statusTips.showLoading("请稍候...");
                loadMessages(!GroupListData.Meeting.STATUS_LIVE_END.equals(liveStatus), adminVisType);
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
     * Returns a time in seconds that is not earlier than now. A stored message stamped later than
     * the device clock pushes the result to that message's time plus 10.
     */
    private long getNextMsgTime(String chatId) {
        long time = System.currentTimeMillis() / 1000;
        if (allMsgs != null && allMsgs.size() != 0) {
            for (int i = 0; i < allMsgs.size(); i++) {
                // Once time has been raised, a later message counts only if it exceeds the raised
                // value. For example, with now 1000 and stored times 1005 and 1012, the result is
                // 1015.
                if (allMsgs.get(i).time > time) {
                    time = allMsgs.get(i).time + 10;
                }
            }
        }
        return time;
    }

    /**
     * Any playing sound is stopped before recording begins. Recording runs off the UI thread.
     */
    private void startRecording() {
        if (Utils.checkPermission(getContext(), android.Manifest.permission.RECORD_AUDIO)) {
            recordVoiceTips.setVisibility(View.VISIBLE);
            // The thread works on its own Recorder reference, so a later assignment to recorder
            // does not affect it.
            final Recorder newRecorder = recorder = new Recorder();
            if (speexPlayer != null && speexPlayer.isPlaying()) {
                refreshPlayState();
                speexPlayer.stop();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    newRecorder.setOnRecordListener(recordListener);
                    final MQTTChatMsg msg = new MQTTChatMsg();
                    msg.type = 1;
                    msg.time = System.currentTimeMillis() / 1000;
                    msg.status = 0;
                    msg.sound = getSoundFileName();
                    msg.msgType = "sound";
                    msg.msgDst = "group";
                    msg.groupId = groupId;
                    msg.id = MQTTChat.getInstance().buildMsgId();
                    newRecorder.setSendingMessage(msg);
                    newRecorder.recordAndSend(null, msg.sound, null);

                    msg.soundLength = newRecorder.getDuration();
                    // Duration and cancel state are read after recordAndSend returns. A cancelled
                    // or zero-length recording has its file deleted and is never posted.
                    if (newRecorder.isCanceled() || newRecorder.getDuration() == 0) {
                        PLog.out("cancel send sound");
                        File file = new File(msg.sound);
                        file.delete();
                    }

                    if (!newRecorder.isCanceled() && newRecorder.getDuration() > 0) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                addMessage(msg, true);
                                onMessageSent(msg);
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
     * displayed yet, or when its gap from the last displayed message exceeds lastRefreshTime.
     */
    private void addTimeMarkId(MQTTChatMsg msg) {
        if (msgIds.size() > 0 && displayMsgs.size() > 0) {
            long lastDisplayTime = displayMsgs.get(displayMsgs.size() - 1).time;
            if (!msgIds.contains(msg.id) && Math.abs(msg.time - lastDisplayTime) > lastRefreshTime) {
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
            // Sorting with the MQTTChatMsg comparator places messages with a negative msgSeq
            // first. The loop collects only that leading run and stops at the first message with
            // msgSeq of zero or more.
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
                // The negative-sequence messages are taken out of localMsgs and ordered by time,
                // so they can be merged into the sequence walk by timestamp.
                morethanTwoTempMsgs = sortByTime(morethanTwoTempMsgs);
            }
        } else {
            return null;
        }
        boolean isNeedDwonload = false;
        int j = 0;
        // This walks from the newest stored message back to the oldest and prepends to msgs, so
        // msgs ends up oldest first.
        for (int k = localMsgs.size() - 1; k >= 0; k--) {
            if (morethanTwoTempMsgs.size() > 0) {
                // Any pending negative-sequence message newer than the current stored message is
                // prepended here. It is then removed from the pending list, so each one is
                // inserted only once.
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

            // The newest stored message is always kept and starts the chain.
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
                // A step of 1 or 2 between neighbouring msgSeq values continues the chain. An
                // equal msgSeq is skipped, and any other difference ends the walk. For example,
                // seqs 10, 9, 7, 4 keep 10, 9 and 7 and stop at 4, because the gap there is 3.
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
            if (msg.status == 3) {
                tempT.add(msg);
                msg.status = 2;
            }
            // The first message always gets a time mark. Each later one gets a mark only when its
            // time differs from the previous message by more than lastRefreshTime.
            if (j == 0) {
                msgIds.add(msgs.get(j).id);
            } else if (j < msgs.size() && Math.abs(msgs.get(j).time - msgs.get(j - 1).time) > lastRefreshTime) {
                msgIds.add(msgs.get(j).id);
            }
        }
        // The list passed here holds only the messages whose status was changed, and it may be
        // empty.
        saveListToDb(tempT);
        ret = msgs;
        return ret;
    }

    private void reloadMessages() {
        stopRecording();
    }

    private void openImageBrowser2(MQTTChatMsg msg) {
        ImageBrowserNoTitle imageBrowser = new ImageBrowserNoTitle(getContext());
        imageBrowser.showTitle(false);
        Animation anim = AnimationUtils.loadAnimation(getContext(), com.gardenix.xiake.pro.R.drawable.menu_animation_alpha_in);
        imageBrowser.startAnimation(anim);
        int index = indexOfImageMessage(msg.id);
        imageBrowser.setDownloadDir(Utils.getSdcardPath() + "/Dowhat/appdata/chatrec");
        // An index past the end of imageInfos falls back to the first image.
        if (index >= imageInfos.length) {
            index = 0;
        }
        // A message not found among the image infos is shown on its own as a single image.
        if (index == -1) {
            ImageStore.ImageInfo info = new ImageStore.ImageInfo();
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
}
