/*
 * Uploads one queued resource (thumbnail, preview image and content files) to cloud storage, then
 * registers it with the server through a send request chosen by sendType. run drives the work:
 * entries without a resourceId go through processUpload, which uploads only what is still missing,
 * resumes from the count of stored URLs and then sends; entries that already have a resourceId go
 * to sendByType. Video chat messages take an m3u8 path, where M3u8UploaderImpl reports the stream
 * URL and completion through m3u8Listener, and the send and the stream upload may finish in either
 * order. Progress and state live in the shared mResourceInfo and are persisted through
 * ResourceConfig after each step; pause and delete flags, read through isInterrupt, stop the work
 * between steps.
 */
package com.gardenix.mine.resource.upload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.ctrls.Toast;
import com.gardenix.m3u8.M3u8UploaderImpl;
import com.gardenix.request.DataResult;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.request.bean.Result;
import com.gardenix.utils.MessageStateMonitor;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.yun.AliYun;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs its whole job in run(). Pause and delete arrive through the ResOperateActionListener
 * callbacks, and the flags they set are volatile so the running thread sees them between steps.
 */
public class UploadEntry implements ResOperateActionListener, Runnable {
    private Context context;
    /**
     * Shared record of this upload. Its URL fields, progress, messageState and messageHasSend are
     * the resume point, so changes are written back through saveResourceState.
     */
    public volatile ResourceInfo mResourceInfo;
    /**
     * Captured once at construction and passed to requestEntryFinish; it does not change when
     * sendResource later stores a new resourceId.
     */
    private boolean hasResourceId;
    /**
     * Client used for both single-piece and part uploads; onPause and onDelete forward to it.
     */
    private AliYun aliYun;
    /**
     * Set by onPause and onDelete and read only through isInterrupt, which also calls finish.
     */
    private volatile boolean paused, deleted;

    public UploadEntry(Context context, ResourceInfo resourceInfo) {
        this.context = context;
        this.mResourceInfo = resourceInfo;
        this.hasResourceId = !TextUtils.isEmpty(mResourceInfo.resourceId);
        aliYun = new AliYun(context);
    }

    /**
     * Uploads one file in a single piece and returns what uploadFile returns, which is stored as
     * the remote URL. An empty path returns null, which later makes the hasUrls check in
     * processUpload fail.
     */
    private String uploadFileToCloud(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return null;
        return aliYun.uploadFile(filePath, new AliYun.OnUploadListener() {

            @Override
            public void onProgress(String filePath, long uploadedSize, long total) {
            }

            @Override
            public void onComplete(String filePath, String netUrl, boolean success) {
                try {
                    // The local copy is removed only after a successful upload with no pause or
                    // delete pending; otherwise it is kept.
                    if (success && !isInterrupt())
                        Utils.delFiles(new String[]{filePath});
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Guards the one-time retry in sendResource: after a -20 result the entry is resent once
     * without customizeID and receiveId, and this flag blocks a second retry.
     */
    private volatile boolean sentAsWork = false;

    /**
     * Uploads whatever mResourceInfo still lacks, in the order thumbnail, image, content files,
     * then sends. An empty remote URL field marks a step still to do, so a rerun after a pause
     * skips steps that already have URLs. isInterrupt is checked between steps so a pause or
     * delete stops the work before the next network call.
     */
    private void processUpload() {
        if (isInterrupt())
            return;
        // The thumbnail is uploaded only when a local path exists and no remote URL is stored yet;
        // saving at once keeps the URL if a later step is paused.
        if (TextUtils.isEmpty(mResourceInfo.resourceThumbUrl) && (!TextUtils.isEmpty(mResourceInfo.resourceThumb))) {
            mResourceInfo.resourceThumbUrl = uploadFileToCloud(mResourceInfo.resourceThumb);
            saveResourceState(mResourceInfo);
        }

        if (isInterrupt())
            return;
        // Same rule for the preview image.
        if (TextUtils.isEmpty(mResourceInfo.imageUrl) && !TextUtils.isEmpty(mResourceInfo.image)) {
            mResourceInfo.imageUrl = uploadFileToCloud(mResourceInfo.image);
            saveResourceState(mResourceInfo);
        }
        if (isInterrupt())
            return;

        // Cleared when a missing non-duplicate file stops the part loop; it forces FAIL below even
        // when some URLs exist.
        boolean partUploadSuccess = true;

        // m3u8Mode is set in run for video chat messages. Here the content goes through
        // M3u8UploaderImpl, whose callbacks in m3u8Listener add the stream URL and decide when to
        // send.
        if (m3u8Mode) {
            // An m3u8IsComplete of 0 means the stream upload has not finished, so a fresh uploader
            // is created; otherwise only the send can be left, done here while messageHasSend is
            // still 0.
            if (mResourceInfo.m3u8IsComplete == 0) {
                if (m3u8Uploader != null)
                    m3u8Uploader = null;
                m3u8Uploader = new M3u8UploaderImpl(context);
                m3u8Uploader.setOnUpdateM3u8UrlListener(m3u8Listener);
                // Temp dir and key are set before uploadVideo, and only the first resource file is
                // handed to the uploader.
                m3u8Uploader.setTempDir(Utils.getSdcardPath() + "/Dowhat/appdata/temp");
                m3u8Uploader.setKey(mResourceInfo.key);
                if (mResourceInfo.resourceFiles != null && mResourceInfo.resourceFiles.size() > 0) {
                    boolean startSuccess = m3u8Uploader.uploadVideo(mResourceInfo.resourceFiles.get(0));
                    // A failed start, or an empty file list, marks the entry FAIL.
                    if (!startSuccess)
                        notifyMessageState(MessageStateMonitor.ResourceMsgState.FAIL);
                } else {
                    notifyMessageState(MessageStateMonitor.ResourceMsgState.FAIL);
                }
                if (isInterrupt())
                    return;
            } else if (mResourceInfo.messageHasSend == 0) {
                sendResource();
            }
        } else {
            // resourceFiles must be non-null here. The number of URLs already stored is the resume
            // index: with 3 files and 1 saved URL the loop starts at file index 1.
            if (mResourceInfo.resourceFiles.size() > 0 && (mResourceInfo.resourceUrls == null || mResourceInfo.resourceUrls.size() < mResourceInfo.resourceFiles.size())) {
                if (mResourceInfo.resourceUrls == null)
                    mResourceInfo.resourceUrls = new ArrayList<>();
                int currentLocation = 0;
                int fileCount = mResourceInfo.resourceFiles.size();
                currentLocation = mResourceInfo.resourceUrls.size();
                for (int i = currentLocation; i < fileCount; i++) {
                    // A successful upload appends its URL and is persisted at once, so a pause
                    // between files keeps the finished parts. A null URL is not appended, which
                    // leaves the URL count short.
                    if (new File(mResourceInfo.resourceFiles.get(i)).exists()) {
                        String url = uploadPartToCloud(mResourceInfo.resourceFiles.get(i));
                        if (url != null)
                            mResourceInfo.resourceUrls.add(url);
                        saveResourceState(mResourceInfo);
                    } else if (fileCount > 1) {
                        boolean repetition = false;
                        for (int j = 0; j < i; j++) {
                            if (mResourceInfo.resourceFiles.get(j).equals(mResourceInfo.resourceFiles.get(i))) {
                                repetition = true;
                            }
                        }
                        if (!repetition && (mResourceInfo.resourceUrls == null || mResourceInfo.resourceUrls.size() < 1)) {
                            partUploadSuccess = false;
                            mResourceInfo.messageState = MessageStateMonitor.ResourceMsgState.FAIL;
                            UploadSendManager.getInstance().OnUpLoadStateChangeCallBack(mResourceInfo);
                            break;
                        }
                    } else {
                        // A single missing file marks the entry FAIL and removes it from the
                        // stored upload list.
                        mResourceInfo.messageState = MessageStateMonitor.ResourceMsgState.FAIL;
                        UploadSendManager.getInstance().OnUpLoadStateChangeCallBack(mResourceInfo);
                        ResourceConfig.getInstance().deleteUploadResource(mResourceInfo);
                    }
                }
            }
            saveResourceState(mResourceInfo);
        }

        if (isInterrupt())
            return;

        // For voice and file types one content URL is enough; every other type also needs the
        // image and thumbnail URLs.
        boolean hasUrls = mResourceInfo.resourceUrls != null && mResourceInfo.resourceUrls.size() > 0 && !TextUtils.isEmpty(mResourceInfo.resourceUrls.get(0));

        if (!("voice".equals(mResourceInfo.resourceType)) && !("file".equals(mResourceInfo.resourceType))) {
            hasUrls = hasUrls && !TextUtils.isEmpty(mResourceInfo.imageUrl) && !TextUtils.isEmpty(mResourceInfo.resourceThumbUrl);
        }
        if (!hasUrls || !partUploadSuccess) { //某一个缩略图或缩略图为空时
            notifyMessageState(MessageStateMonitor.ResourceMsgState.FAIL);

        } else {

            //开始重新排序
            if (mResourceInfo.resourceUrls.size() != mResourceInfo.resourceFiles.size() && mResourceInfo.resourceFiles.size() > 1) {
                // Repeated paths are uploaded only once, so resourceUrls can be shorter than
                // resourceFiles; this rebuild copies the URL of each first occurrence into the
                // positions of its repeats. m counts the non-repeat files seen so far and so
                // indexes resourceUrls. Example: files [a, a, b] give URLs [A, B]; at i=0 a
                // Fillter {index 1, url A} is made, and inserting it yields [A, A, B].
                List<Fillter> fillters = new ArrayList<>();
                for (int i = 0, m = 0; i < mResourceInfo.resourceFiles.size(); i++, m++) {
                    String resUrl = mResourceInfo.resourceFiles.get(i);
                    boolean find = false;
                    for (Fillter fillter : fillters) {
                        if (fillter.index == i) {
                            find = true;
                            break;
                        }
                    }

                    // A position already recorded as a repeat has no URL of its own, so m is
                    // stepped back to cancel the loop's m++ and stay aligned with resourceUrls.
                    if (find) {
                        m--;
                        continue;
                    }

                    //左边顺序去第一个重复资源，并排重（相同图片出现多次）
                    for (int k = i + 1; k < mResourceInfo.resourceFiles.size(); k++) {
                        if (resUrl.equals(mResourceInfo.resourceFiles.get(k))) {
                            Fillter fillter = new Fillter();
                            fillter.index = k;

                            // When fewer URLs are stored than positions, the Fillter gets no URL
                            // and is skipped when inserting.
                            if (mResourceInfo.resourceUrls.size() > m) {
                                String url = mResourceInfo.resourceUrls.get(m);
                                fillter.url = url;
                            }
                            fillters.add(fillter);
                        }
                    }
                }
                if (fillters.size() > 0) {
                    // Ascending index order makes each insert land at its final position. Example:
                    // files [a, b, a] give URLs [A, B] and Fillter {2, A}; index 2 is not below
                    // size 2, so A is appended, giving [A, B, A].
                    Collections.sort(fillters, new Fillter());
                    for (Fillter fillter : fillters) {
                        if (!TextUtils.isEmpty(fillter.url)) {
                            if (fillter.index < mResourceInfo.resourceUrls.size())
                                mResourceInfo.resourceUrls.add(fillter.index, fillter.url);
                            else
                                mResourceInfo.resourceUrls.add(fillter.url);
                        }
                    }
                }
            }

            // Video chat messages are left out of the send here; in that mode the m3u8 listener
            // and the m3u8 branch above handle sending.
            if (ResourceInfo.SEND_TYPE_TRENDS == mResourceInfo.sendType) {
                sendTrend();
            } else if (ResourceInfo.SEND_TYPE_RESOURCE == mResourceInfo.sendType || ResourceInfo.SEND_TYPE_CUSTOMIZE == mResourceInfo.sendType) {
                sendResource();
            } else if (ResourceInfo.SEND_TYPE_MESSAGES == mResourceInfo.sendType && (!"video".equals(mResourceInfo.resourceType))) {
                sendResource();
            } else if (ResourceInfo.SEND_TYPE_ANSWER == mResourceInfo.sendType) {
                sendBounty();
            }
        }

        // When ResourceConfig holds no more uploads, the manager receives the HIDE state for this
        // entry.
        List<ResourceInfo> uploadingResources = ResourceConfig.getInstance().getUploadList();
        if (uploadingResources == null || uploadingResources.size() == 0) {
            UploadSendManager.getInstance().setMessageStae(mResourceInfo, MessageStateMonitor.ResourceMsgState.HIDE);
        }
    }

    /**
     * Sorts Fillter records by index ascending; an instance serves as the comparator itself.
     * compare returns 0 when either side is not a Fillter.
     */
    public static class Fillter implements Comparator<Object> {  //对象排序

        /**
         * Position in resourceFiles of a repeated path.
         */
        int index;
        /**
         * URL of the first occurrence of that path; null when no URL was stored for it.
         */
        String url;

        @Override
        public int compare(Object lhs, Object rhs) {
            if (lhs instanceof Fillter && rhs instanceof Fillter) {
                return (((Fillter) lhs).index - ((Fillter) rhs).index);
            }
            return 0;
        }
    }

    /**
     * While interrupted, the record is written only once, at the moment messageState is switched
     * to PAUSE; later saves during the pause are skipped, so the stored state stays PAUSE. Without
     * an interrupt every call writes through.
     */
    private void saveResourceState(ResourceInfo resourceInfo) {
        if (isInterrupt()) {
            if (mResourceInfo.messageState != MessageStateMonitor.ResourceMsgState.PAUSE) {
                mResourceInfo.messageState = MessageStateMonitor.ResourceMsgState.PAUSE;
                ResourceConfig.getInstance().updateUploadResource(resourceInfo);
            }
        } else {
            ResourceConfig.getInstance().updateUploadResource(resourceInfo);
        }
    }

    /**
     * Sets the state in memory, replaces it with PAUSE and persists when a pause or delete is
     * pending, then reports the record to UploadSendManager.
     */
    private void setMessageState(MessageStateMonitor.ResourceMsgState state) {
        mResourceInfo.messageState = state;
        if (isInterrupt() && mResourceInfo.messageState != MessageStateMonitor.ResourceMsgState.PAUSE) {
            mResourceInfo.messageState = MessageStateMonitor.ResourceMsgState.PAUSE;
            saveResourceState(mResourceInfo);
        }
        UploadSendManager.getInstance().OnUpLoadStateChangeCallBack(mResourceInfo);
    }

    /**
     * Like uploadFileToCloud but through partUploadFile for content files; the listener turns byte
     * counts into a percentage and removes the local file after success.
     */
    private String uploadPartToCloud(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return null;
        return aliYun.partUploadFile(filePath, new AliYun.OnUploadListener() {

            @Override
            public void onProgress(String filePath, long uploadedSize, long total) {
                // When fileLength is 1 the percentage comes from this file alone: 300 of 1000
                // bytes gives 30. Otherwise bytes of earlier files (currentLength) are added and
                // divided by fileLength: with currentLength 400, 300 bytes uploaded and fileLength
                // 1000, progress is 70.
                int progress = 100;
                if(mResourceInfo.fileLength == 1){
                    progress = (int) (uploadedSize * 100L / total);
                    // Persisting only when the whole-number percentage changes keeps writes to one
                    // per step of progress.
                    if (progress != mResourceInfo.progress) {
                        mResourceInfo.progress = progress;
                        saveResourceState(mResourceInfo);
                    }
                    if(!isInterrupt())
                        UploadSendManager.getInstance().OnUpLoadStateChangeCallBack(mResourceInfo, uploadedSize, total, 0);
                }else {
                    uploadedSize = mResourceInfo.currentLength + uploadedSize;
                    progress = (int) (uploadedSize * 100L / mResourceInfo.fileLength);
                    // Capped at 100, with the reported size clamped to fileLength, in case
                    // currentLength plus the running count exceeds it.
                    if(progress >= 100) {
                        progress = 100;
                        uploadedSize = mResourceInfo.fileLength;
                    }
                    if (progress != mResourceInfo.progress) {
                        mResourceInfo.progress = progress;
                        saveResourceState(mResourceInfo);
                    }
                    if (!isInterrupt())
                        UploadSendManager.getInstance().OnUpLoadStateChangeCallBack(mResourceInfo, uploadedSize, mResourceInfo.fileLength, 0);
                }
            }

            @Override
            public void onComplete(String filePath, String netUrl, boolean success) {
                try {
                    if (success) {
                        // currentLength grows by the finished file's size, so the next file's
                        // progress starts from that total.
                        long fileLength = 0;
                        File mFile = new File(filePath);
                        if (mFile.exists()) {
                            fileLength = mFile.length();
                            mResourceInfo.currentLength += fileLength;
                        }

                        // The local file is kept if another queued entry with a different localId
                        // has the same path as its first file; otherwise it is deleted. With no
                        // stored list it is deleted directly.
                        List<ResourceInfo> uploadResList = ResourceConfig.getInstance().getUploadList();
                        if(uploadResList != null) {
                            boolean needDelete = false;
                            for (ResourceInfo resourceInfo : uploadResList) {
                                if (resourceInfo.resourceFiles != null && resourceInfo.resourceFiles.size() > 0 &&
                                        filePath.equals(resourceInfo.resourceFiles.get(0)) && (!resourceInfo.localId.equals(mResourceInfo.localId))) {
                                    needDelete = true;
                                    break;
                                }
                            }
                            if(!needDelete)
                                Utils.delFiles(new String[]{filePath});
                        }else{
                            Utils.delFiles(new String[]{filePath});
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Used when the entry already has a resourceId: resource, customize and message types go
     * through sendMultiple, which sends the existing resource instead of uploading again.
     */
    private void sendByType() {
        if (ResourceInfo.SEND_TYPE_TRENDS == mResourceInfo.sendType) {
            sendTrend();
        } else if (ResourceInfo.SEND_TYPE_RESOURCE == mResourceInfo.sendType || ResourceInfo.SEND_TYPE_CUSTOMIZE == mResourceInfo.sendType) {
            sendMultiple();
        } else if (ResourceInfo.SEND_TYPE_MESSAGES == mResourceInfo.sendType) {
            sendMultiple();
        } else if (ResourceInfo.SEND_TYPE_ANSWER == mResourceInfo.sendType) {
            sendBounty();
        }

        List<ResourceInfo> uploadingResources = ResourceConfig.getInstance().getUploadList();
        if (uploadingResources == null || uploadingResources.size() == 0) {
            UploadSendManager.getInstance().setMessageStae(mResourceInfo, MessageStateMonitor.ResourceMsgState.HIDE);
        }
    }

    /**
     * setMessageState may replace the state with PAUSE; the requested state is then set again and
     * saved, and saveResourceState switches it back to PAUSE when interrupted. UploadSendManager
     * still receives the requested state through setMessageStae.
     */
    private void notifyMessageState(MessageStateMonitor.ResourceMsgState state) {
        setMessageState(state);
        mResourceInfo.messageState = state;
        saveResourceState(mResourceInfo);
        UploadSendManager.getInstance().setMessageStae(mResourceInfo, state);
    }

    /**
     * Posts the uploaded resource as an answer to requirementId. Success marks FINISH and removes
     * the entry from the upload list, a failed result marks FAIL, and an exception calls finish
     * before marking FAIL.
     */
    @SuppressLint("SimpleDateFormat")
    private void sendBounty() {
        if (isInterrupt())
            return;
        JSONObject jsonObject = new JSONObject();
        String title = "";
        try {
            // The fallback title is the current time to the minute in yyyyMMddHHmm form, used only
            // when mResourceInfo.title is empty.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
            Date now = new Date();
            title = simpleDateFormat.format(now);

            jsonObject.put("user_id", Configure.getLoginUid());
            jsonObject.put("location_id", Configure.getLocationId());
            jsonObject.put("requirement_id", mResourceInfo.requirementId);
            jsonObject.put("resource_type", mResourceInfo.resourceType);
            // resource_url starts as the first URL or "" and is replaced by a JSON array of all
            // URLs when any exist, so an empty list sends "".
            jsonObject.put("resource_url", (mResourceInfo.resourceUrls != null && mResourceInfo.resourceUrls.size() > 0) ? mResourceInfo.resourceUrls.get(0) : "");
            if (mResourceInfo.resourceUrls != null && mResourceInfo.resourceUrls.size() > 0) {
                Gson gson = new Gson();
                jsonObject.put("resource_url", new JSONArray(gson.toJson(mResourceInfo.resourceUrls)));
            }
            jsonObject.put("resource_thumb", mResourceInfo.resourceThumbUrl);
            jsonObject.put("image", mResourceInfo.imageUrl);
            jsonObject.put("resource_key", mResourceInfo.key);
            jsonObject.put("title", TextUtils.isEmpty(mResourceInfo.title) ? title : mResourceInfo.title);
            jsonObject.put("file_size", "" + mResourceInfo.fileLength);
            jsonObject.put("resource_md5", mResourceInfo.md5Num);
            jsonObject.put("preview_start", mResourceInfo.previewStartTime);
            jsonObject.put("preview_end", mResourceInfo.previewEndTime);
            jsonObject.put("resource_expire", mResourceInfo.resourceExpire);
            jsonObject.put("resource_duration", mResourceInfo.resourceDuration);

            jsonObject.put("to_group", mResourceInfo.toGroup);
            jsonObject.put("price", mResourceInfo.price);
            jsonObject.put("resource_level", mResourceInfo.resourceLevel);
            jsonObject.put("resource_id", mResourceInfo.resourceId);
            // description must hold a JSON array string; if it does not parse, an empty string is
            // sent instead.
            if (!TextUtils.isEmpty(mResourceInfo.description))
                try {
                    jsonObject.put("description", new JSONArray(mResourceInfo.description));
                } catch (Exception e) {
                    jsonObject.put("description", "");
                }
            Common data = RequestUtils.request("https://share-api.example/search/bounty_answer_attend.php", jsonObject
                , new TypeToken<Result<Common>>() {},context);
            if (data != null && DataResult.isSuccess(data.result)) {
                notifyMessageState(MessageStateMonitor.ResourceMsgState.FINISH);
                ResourceConfig.getInstance().deleteUploadResource(mResourceInfo);
            } else {
                notifyMessageState(MessageStateMonitor.ResourceMsgState.FAIL);
            }
        } catch (Exception e) {
            finish();
            notifyMessageState(MessageStateMonitor.ResourceMsgState.FAIL);
            e.printStackTrace();
        }
    }

    //发送动态
    @SuppressLint("SimpleDateFormat")
    private void sendTrend() {
        // Nothing is sent once paused or deleted. Unlike sendBounty, the fallback title is written
        // into mResourceInfo, so later sends reuse it.
        if (isInterrupt())
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", Configure.getLoginUid());
            if (TextUtils.isEmpty(mResourceInfo.title)) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                Date now = new Date();
                mResourceInfo.title = simpleDateFormat.format(now);
            }
            jsonObject.put("content", mResourceInfo.description);
            jsonObject.put("resource_type", mResourceInfo.resourceType);
            jsonObject.put("resource_url", (mResourceInfo.resourceUrls != null && mResourceInfo.resourceUrls.size() > 0) ? mResourceInfo.resourceUrls.get(0) : "");
            if (mResourceInfo.resourceUrls != null && mResourceInfo.resourceUrls.size() > 0) {
                Gson gson = new Gson();
                jsonObject.put("resource_url", new JSONArray(gson.toJson(mResourceInfo.resourceUrls)));
            }
            jsonObject.put("resource_thumb", mResourceInfo.resourceThumbUrl);
            jsonObject.put("image", mResourceInfo.imageUrl);
            jsonObject.put("title", mResourceInfo.title);
            jsonObject.put("file_size", "" + mResourceInfo.fileLength);
            jsonObject.put("resource_key", mResourceInfo.key);
            jsonObject.put("is_public", mResourceInfo.isPublic ? "1" : "0");
            jsonObject.put("resource_duration", mResourceInfo.resourceDuration);
            jsonObject.put("access_token", Configure.getLoginToken());

            ResourceData.Resource data = RequestUtils.request("https://share-api.example/user/trends_add.php", jsonObject
                , new TypeToken<Result<ResourceData.Resource>>() {},context);
            if (data != null && DataResult.isSuccess(data.result)) {
                notifyMessageState(MessageStateMonitor.ResourceMsgState.FINISH);
                // Success adds the entry to history before removing it from the upload list.
                ResourceConfig.getInstance().addToHistroy(mResourceInfo);
                ResourceConfig.getInstance().deleteUploadResource(mResourceInfo);
            } else {
                notifyMessageState(MessageStateMonitor.ResourceMsgState.FAIL);
            }
        } catch (Exception e) {
            finish();
            notifyMessageState(MessageStateMonitor.ResourceMsgState.FAIL);
            e.printStackTrace();
        }
    }

    private void sendMultiple() {
        // Resends an existing resource by resourceId to receiveId; without a resourceId it fails
        // at once. Success stores snapshot, sequence and message ids and sets messageHasSend to 1;
        // a failed result resets it to 0.
        if (!TextUtils.isEmpty(mResourceInfo.resourceId)) {
            try {
                JSONObject jSonObj = new JSONObject();
                jSonObj.put("user_id", Configure.getLoginUid());
                jSonObj.put("location_id", Configure.getLocationId());
                jSonObj.put("receive_id", mResourceInfo.receiveId);
                jSonObj.put("receive_type", mResourceInfo.receiveType);
                jSonObj.put("to_group", mResourceInfo.toGroup);
                jSonObj.put("resource_id", mResourceInfo.resourceId);
                jSonObj.put("price", mResourceInfo.price);
                jSonObj.put("preview_start", mResourceInfo.previewStartTime);
                jSonObj.put("preview_end", mResourceInfo.previewEndTime);
                jSonObj.put("resource_expire", mResourceInfo.resourceExpire);
                jSonObj.put("custom_id", mResourceInfo.customizeID);
                jSonObj.put("access_token", Configure.getLoginToken());
                jSonObj.put("resource_level", mResourceInfo.resourceLevel);
                if (!TextUtils.isEmpty(mResourceInfo.description)) {
                    try {
                        jSonObj.put("description", new JSONArray(mResourceInfo.description));
                    } catch (Exception err) {
                        jSonObj.put("description", "");
                    }
                }
                ResourceData.Resource data = RequestUtils.request("https://share-api.example/service/resource_send_multiple.php", jSonObj
                    , new TypeToken<Result<ResourceData.Resource>>() {},context);
                if (data != null && DataResult.isSuccess(data.result)) {
                    mResourceInfo.snapshotId = data.snapshot_id;
                    mResourceInfo.msg_seq = data.peer_seq;
                    mResourceInfo.serMsgId = data.msg_id;
                    mResourceInfo.messageHasSend = 1;
                    notifyMessageState(MessageStateMonitor.ResourceMsgState.FINISH);
                    ResourceConfig.getInstance().deleteUploadResource(mResourceInfo);
                } else {
                    mResourceInfo.messageHasSend = 0;
                    notifyMessageState(MessageStateMonitor.ResourceMsgState.FAIL);
                }
            } catch (JSONException e) {
                finish();
                notifyMessageState(MessageStateMonitor.ResourceMsgState.FAIL);
                e.printStackTrace();
            }
        } else {
            notifyMessageState(MessageStateMonitor.ResourceMsgState.FAIL);
        }

        // Same HIDE check as in processUpload; sendByType repeats it after this returns.
        List<ResourceInfo> uploadingResources = ResourceConfig.getInstance().getUploadList();
        if (uploadingResources == null || uploadingResources.size() == 0) {
            UploadSendManager.getInstance().setMessageStae(mResourceInfo, MessageStateMonitor.ResourceMsgState.HIDE);
        }
    }

    /**
     * Creates the resource on the server and links it to the local chat message. In m3u8 mode it
     * may run before or after the stream upload completes, and it finishes the entry only when
     * m3u8IsComplete is already set; otherwise onComplete in m3u8Listener finishes it.
     */
    @SuppressLint("SimpleDateFormat")
    private void sendResource() {
        if (isInterrupt())
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            if (TextUtils.isEmpty(mResourceInfo.title)) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                Date now = new Date();
                mResourceInfo.title = simpleDateFormat.format(now);
            }
            jsonObject.put("user_id", Configure.getLoginUid());
            jsonObject.put("location_id", Configure.getLocationId());
            jsonObject.put("receive_id", mResourceInfo.receiveId);
            jsonObject.put("receive_type", mResourceInfo.receiveType);
            jsonObject.put("to_group", mResourceInfo.toGroup);
            jsonObject.put("resource_type", mResourceInfo.resourceType);
            jsonObject.put("price", mResourceInfo.price);
            jsonObject.put("title", mResourceInfo.title);
            jsonObject.put("album_id", mResourceInfo.albumId);
            jsonObject.put("resource_url", (mResourceInfo.resourceUrls != null && mResourceInfo.resourceUrls.size() > 0) ? mResourceInfo.resourceUrls.get(0) : "");
            if (mResourceInfo.resourceUrls != null && mResourceInfo.resourceUrls.size() > 0) {
                Gson gson = new Gson();
                jsonObject.put("resource_url", new JSONArray(gson.toJson(mResourceInfo.resourceUrls)));
            }
            jsonObject.put("resource_thumb", mResourceInfo.resourceThumbUrl);
            jsonObject.put("image", mResourceInfo.imageUrl);
            jsonObject.put("resource_key", mResourceInfo.key);
            jsonObject.put("resource_md5", mResourceInfo.md5Num);
            jsonObject.put("preview_start", mResourceInfo.previewStartTime);
            jsonObject.put("preview_end", mResourceInfo.previewEndTime);
            jsonObject.put("resource_expire", mResourceInfo.resourceExpire);
            jsonObject.put("resource_level", mResourceInfo.resourceLevel);
            jsonObject.put("file_size", "" + mResourceInfo.fileLength);
            jsonObject.put("custom_id", mResourceInfo.customizeID);
            jsonObject.put("resource_duration", mResourceInfo.resourceDuration);
            jsonObject.put("access_token", Configure.getLoginToken());
            if (!TextUtils.isEmpty(mResourceInfo.description)) {
                try {
                    jsonObject.put("description", new JSONArray(mResourceInfo.description));
                } catch (Exception e) {
                    jsonObject.put("description", "");
                }
            }

            // Marked as sent before the request, so m3u8Listener, which sends only while
            // messageHasSend is 0, does not start a second send meanwhile; the failure branches
            // below reset it to 0.
            mResourceInfo.messageHasSend = 1;
            ResourceData.Resource data = RequestUtils.request("https://share-api.example/service/resource_send.php", jsonObject
                , new TypeToken<Result<ResourceData.Resource>>() {},context);
            if (data != null && DataResult.isSuccess(data.result)) {

                mResourceInfo.messageHasSend = 1;
                // The new resourceId and ids are saved at once, so a later run goes to sendByType
                // instead of uploading again.
                mResourceInfo.resourceId = data.resource_id;
                mResourceInfo.snapshotId = data.snapshot_id;
                mResourceInfo.serMsgId = data.msg_id;
                saveResourceState(mResourceInfo);

                List<MQTTChatMsg> mqttChatMsgs = null;
                boolean finded = false;
                // Chat messages of the logged-in user are scanned from newest to oldest, and every
                // one whose assistId equals localId is marked sent with the new ids; the list is
                // written back only if at least one matched.
                String path = Utils.buildDbDir(Configure.getLoginUid());
                mqttChatMsgs = MQTTChatMsgDb.getInstance().getMsgs(path);
                if (mqttChatMsgs != null && mqttChatMsgs.size() > 0) {

                    for (int i = (mqttChatMsgs.size() - 1); i >= 0; i--) {
                        if (mResourceInfo.localId.equals(mqttChatMsgs.get(i).assistId)) {
                            finded = true;
                            mqttChatMsgs.get(i).resMsgId = data.resource_id;
                            mqttChatMsgs.get(i).snapshotId = data.snapshot_id;
                            mqttChatMsgs.get(i).status = MQTTChatMsg.STATUS_SENDOK;
                        }
                    }
                    if (finded)
                        MQTTChatMsgDb.getInstance().update(mqttChatMsgs, path);
                }
                // In m3u8 mode the entry is finished here only if the stream upload already
                // completed.
                if (m3u8Mode) {
                    if (mResourceInfo.m3u8IsComplete != 0) {
                        notifyMessageState(MessageStateMonitor.ResourceMsgState.FINISH);
                        ResourceConfig.getInstance().addToHistroy(mResourceInfo);
                        ResourceConfig.getInstance().deleteUploadResource(mResourceInfo);
                    }
                } else {
                    notifyMessageState(MessageStateMonitor.ResourceMsgState.FINISH);
                    ResourceConfig.getInstance().addToHistroy(mResourceInfo);
                    ResourceConfig.getInstance().deleteUploadResource(mResourceInfo);
                }
            } else if (data != null && "-20".equals(data.result) && !sentAsWork) {
                PLog.out("**********定制取消，发为作品*********");
                mResourceInfo.customizeID = "";
                mResourceInfo.receiveId = "";
                sentAsWork = true;
                sendResource();
            } else {
                // For a -10 result a toast is posted to the main looper, so it is shown on the
                // main thread whatever thread this code runs on.
                if (data != null && "-10".equals(data.result) && context != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "云储存空间不足", 0).show();
                        }
                    });
                }
                mResourceInfo.messageHasSend = 0;
                notifyMessageState(MessageStateMonitor.ResourceMsgState.FAIL);
            }
        } catch (JSONException e) {
            mResourceInfo.messageHasSend = 0;
            finish();
            notifyMessageState(MessageStateMonitor.ResourceMsgState.FAIL);
            e.printStackTrace();
        }
    }

    /**
     * Tells UploadSendManager once that this entry is done; the finished flag turns repeat calls
     * from isInterrupt, onPause, run and the error paths into no-ops.
     */
    public void finish() {
        if (finished)
            return;
        finished = true;
        UploadSendManager.getInstance().requestEntryFinish(hasResourceId);
    }

    private volatile boolean finished;

    /**
     * Reports whether a pause or delete is pending and, if so, calls finish, so the first check
     * after a pause or delete releases the entry with the manager. Synchronized, so only one
     * thread runs the check at a time.
     */
    public synchronized boolean isInterrupt() {
        boolean result = paused || deleted;
        if (result)
            finish();
        return result;
    }

    /**
     * Stops both upload clients, then sets deleted; finish happens at the next isInterrupt check,
     * not here.
     */
    @Override
    public void onDelete() {
        if (aliYun != null)
            aliYun.onDelete();
        if (m3u8Uploader != null)
            m3u8Uploader.onDelete();
        deleted = true;
    }

    /**
     * Unlike onDelete, finish is called at once.
     */
    @Override
    public void onPause() {
        if (aliYun != null)
            aliYun.onPause();
        if (m3u8Uploader != null)
            m3u8Uploader.onPause();
        paused = true;
        finish();
    }

    @Override
    public void run() {
        // State goes to SENDING first. m3u8Mode is fixed here and read later by processUpload and
        // sendResource.
        if (mResourceInfo != null) {
            notifyMessageState(MessageStateMonitor.ResourceMsgState.SENDING);
            m3u8Mode = (ResourceInfo.SEND_TYPE_MESSAGES == mResourceInfo.sendType && "video".equals(mResourceInfo.resourceType));

            boolean hasCloudUid = !TextUtils.isEmpty(mResourceInfo.resourceId);
            // With a resourceId, only an m3u8 video whose stream is incomplete and whose local
            // file still exists is uploaded again; every other case goes straight to sendByType.
            if (hasCloudUid) {
                if (m3u8Mode) {
                    boolean fileExists = false;
                    if (mResourceInfo.resourceFiles != null && mResourceInfo.resourceFiles.size() > 0 && !TextUtils.isEmpty(mResourceInfo.resourceFiles.get(0)))
                        fileExists = new File(mResourceInfo.resourceFiles.get(0)).exists();
                    if ((mResourceInfo.m3u8IsComplete == 0) && fileExists) {
                        processUpload();
                    } else {
                        sendByType();
                    }
                } else {
                    sendByType();
                }
            } else { //empty resource id
                processUpload();
            }
        } else {
            UploadSendManager.getInstance().setMessageStae(mResourceInfo, MessageStateMonitor.ResourceMsgState.FAIL);
            setMessageState(MessageStateMonitor.ResourceMsgState.FAIL);
        }
        // Reached on each path that returns normally; repeated calls are ignored.
        finish();

    }

    /**
     * m3u8文件上传相关
     */
    private boolean m3u8Mode; //m3u8模式
    /**
     * Recreated each time processUpload starts a stream upload; onPause and onDelete forward to it
     * when present.
     */
    private M3u8UploaderImpl m3u8Uploader;
    /**
     * Callbacks from the m3u8 upload. The stream URL and completion can arrive before or after
     * sendResource succeeds, so each callback checks messageHasSend and the stored URLs before
     * sending or finishing.
     */
    private M3u8UploaderImpl.OnUpdateM3u8UrlListener m3u8Listener = new M3u8UploaderImpl.OnUpdateM3u8UrlListener() {

        @Override
        public void onM3u8UrlCreated(String m3u8Url) {
            // The stream URL is appended, and the resource is sent right away if image and
            // thumbnail URLs exist and nothing has been sent yet.
            if (mResourceInfo.resourceUrls == null)
                mResourceInfo.resourceUrls = new ArrayList<>();
            if (m3u8Url != null)
                mResourceInfo.resourceUrls.add(m3u8Url);
            saveResourceState(mResourceInfo);

            boolean success = mResourceInfo.resourceUrls.size() > 0 && !TextUtils.isEmpty(mResourceInfo.imageUrl) && !TextUtils.isEmpty(mResourceInfo.resourceThumbUrl)
                && mResourceInfo.messageHasSend == 0;
            if (success) {
                sendResource();
            }
        }

        @Override
        public void onProgress(String filePath, int progress) {
            // The percentage comes from the uploader, so the manager is given zero byte counts.
            if (progress != mResourceInfo.progress) {
                mResourceInfo.progress = progress;
                saveResourceState(mResourceInfo);
            }
            if(!isInterrupt())
                UploadSendManager.getInstance().OnUpLoadStateChangeCallBack(mResourceInfo, 0L, 0L, 0);
        }

        @Override
        public void onComplete(String filePath, boolean success) {
            PLog.out("**** m3u8 onComplete ******* ");
            // Marks the stream complete. If sendResource already succeeded, the entry is finished
            // here and the chat messages get the stored resourceId; otherwise it is sent now when
            // all URLs exist, and sendResource then finishes it because m3u8IsComplete is already
            // 1.
            if (success) {
                mResourceInfo.m3u8IsComplete = 1;
                saveResourceState(mResourceInfo);

                if (mResourceInfo.messageHasSend != 0) {
                    notifyMessageState(MessageStateMonitor.ResourceMsgState.FINISH);
                    ResourceConfig.getInstance().addToHistroy(mResourceInfo);
                    ResourceConfig.getInstance().deleteUploadResource(mResourceInfo);
                    List<MQTTChatMsg> mqttChatMsgs = null;
                    boolean finded = false;
                    String path = Utils.buildDbDir(Configure.getLoginUid());
                    mqttChatMsgs = MQTTChatMsgDb.getInstance().getMsgs(path);
                    if (mqttChatMsgs != null && mqttChatMsgs.size() > 0) {

                        for (int i = (mqttChatMsgs.size() - 1); i >= 0; i--) {
                            if (mResourceInfo.localId.equals(mqttChatMsgs.get(i).assistId)) {
                                finded = true;
                                mqttChatMsgs.get(i).resMsgId = mResourceInfo.resourceId;
                                mqttChatMsgs.get(i).status = MQTTChatMsg.STATUS_SENDOK;
                            }
                        }
                        if (finded)
                            MQTTChatMsgDb.getInstance().update(mqttChatMsgs, path);
                    }
                } else {
                    if ((mResourceInfo.resourceUrls == null || mResourceInfo.resourceUrls.size() <= 0 || TextUtils.isEmpty(mResourceInfo.resourceUrls.get(0)))
                        || (TextUtils.isEmpty(mResourceInfo.imageUrl) || TextUtils.isEmpty(mResourceInfo.resourceThumbUrl))) {
                    } else {
                        sendResource();
                    }
                }
            }
        }

    };

}
