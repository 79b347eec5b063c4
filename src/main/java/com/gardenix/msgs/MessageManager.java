/*
 * Queues outgoing chat messages and sends them on background threads, at most one image or video
 * and one other message in flight at a time. send() records the message as pending, stores it in
 * the message database and queues it by type. It starts a sender thread only if that lane is idle.
 * Each SendRunnable calls MQTTChat.sendMsg, then clears the pending entry, reports to the single
 * global listener and starts the next message in its lane. The queues and busy flags are static
 * and guarded by the Manager.class lock, so every Manager shares them.
 */
package com.gardenix.msgs;

import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.yun.AliYun;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.util.TextUtils;

public class MessageManager {
    public interface SendMsgListener{
        public void finish(MQTTChatMsg msg, boolean ok);
        public void onWriteProgress(MQTTChatMsg msg, int progress);
    }
    /**
     * One global listener for all sends from every Manager; a later setOnSendMsgListener replaces
     * the earlier one.
     */
    public static SendMsgListener mSendMsgListener;

    /**
     * Pending messages keyed by message id. send() adds an entry, and SendRunnable removes it once
     * sendMsg returns.
     */
    private static ConcurrentHashMap<String, MQTTChatMsg> onSendMsgs = new ConcurrentHashMap<String, MQTTChatMsg>();
    private static ConcurrentHashMap<String, Manager> managers = new ConcurrentHashMap<String, Manager>();

    /**
     * Scans every pending message and keeps those whose uid equals the argument; a null uid
     * matches nothing.
     */
    public static ArrayList<MQTTChatMsg> getOnSendList(String uid) {
        final ArrayList<MQTTChatMsg> result = new ArrayList<MQTTChatMsg>();
        for (Map.Entry<String, MQTTChatMsg> entry : onSendMsgs.entrySet()) {
            MQTTChatMsg msg = entry.getValue();
            if (msg != null && msg.uid != null && msg.uid.equals(uid)) {
                result.add(msg);
            }
        }
        return result;
    }

    /**
     * Null or empty ids count as not pending.
     */
    public static boolean isOnSend(final String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        return onSendMsgs.containsKey(id);
    }

    public static void removeOnSendMsgListener(SendMsgListener listener) {
        mSendMsgListener = null;
    }

    public static void setOnSendMsgListener(SendMsgListener listener) {
        mSendMsgListener = listener;
    }

    /**
     * Returns one Manager per uid, creating it on first request; a null uid yields null.
     */
    public static Manager getInstance(final String uid) {
        if (uid != null) {
            if (managers.containsKey(uid)) {
                return managers.get(uid);
            }
            if (!managers.containsKey(uid)) {
                managers.put(uid, new Manager());
                return managers.get(uid);
            }
        }
        return null;
    }

    public static class Manager {
        /**
         * These are static, so the Managers for different uids feed the same two lanes.
         */
        private static Queue<MQTTChatMsg> textQueue = new LinkedList<MQTTChatMsg>();
        private static Queue<MQTTChatMsg> mediaQueue = new LinkedList<MQTTChatMsg>();
        /**
         * Read and written only while holding the Manager.class lock, either through the static
         * synchronized methods or the block in send().
         */
        private static boolean mediaSending = false;
        private static boolean textSending = false;

        private static class SendRunnable implements Runnable {
            private MQTTChatMsg msg;

            public SendRunnable(MQTTChatMsg msg) {
                this.msg = msg;
            }

            @Override
            public void run() {
                // Runs on the thread started for this message, so sendMsg can block here; its
                // boolean return is the outcome passed to finish below.
                boolean result = MQTTChat.getInstance().sendMsg(msg, new AliYun.OnUploadListener() {
                    @Override
                    public void onProgress(String filePath, long currentSize, long totalSize) {
                        // Integer percent, for example 512 of 2048 bytes gives 51200 / 2048 = 25.
                        int progress = (int) (currentSize * 100 / totalSize);
                        if (mSendMsgListener != null) {
                            mSendMsgListener.onWriteProgress(msg, progress);
                        }
                    }

                    @Override
                    public void onComplete(String filePath, String objectKey, final boolean result) {
                        if (mSendMsgListener != null) {
                            mSendMsgListener.finish(msg, result);
                        }
                    }
                });
                // Removing the entry before notifying lets isOnSend report false inside the
                // listener, and lets the same id be sent again.
                onSendMsgs.remove(msg.id);
                if (mSendMsgListener != null) {
                    mSendMsgListener.finish(msg, result);
                }
                // Hands off to the next message in the same lane only after this one has finished.
                if ("image".equals(msg.msgType) || "video".equals(msg.msgType)) {
                    sendNextMedia();
                } else {
                    sendNextText();
                }
            }
        }

        /**
         * Caller must hold the Manager.class lock. The flag stays true while a queued message is
         * handed to a new thread and is cleared only when the lane is empty.
         */
        private static synchronized void sendNextMedia() {
            if (mediaQueue.size() > 0) {
                mediaSending = true;
                new Thread(new SendRunnable(mediaQueue.poll())).start(); // Send file message
            } else {
                mediaSending = false;
            }
        }

        private static synchronized void sendNextText() {
            if (textQueue.size() > 0) {
                textSending = true;
                new Thread(new SendRunnable(textQueue.poll())).start(); // Send text message
            } else {
                textSending = false;
            }
        }

        public void send(MQTTChatMsg msg) {
            // A message whose id is already pending is ignored, so a repeated tap does not queue
            // it twice.
            if (!MessageManager.isOnSend(msg.id)) {
                onSendMsgs.put(msg.id, msg);

                msg.type = MQTTChatMsg.TYPE_SEND;
                // Stored with the send-failed status before any attempt is made, under the
                // database directory for the recipient and the logged-in user.
                msg.status = MQTTChatMsg.STATUS_SENDFAIL;
                MQTTChatMsgDb.getInstance().add(msg, Utils.getDbDir(msg.msgDst, Configure.getLoginUid()));

                synchronized (Manager.class) {
                    if ("image".equals(msg.msgType) || "video".equals(msg.msgType)) {
                        mediaQueue.offer(msg);
                        // Starts a send only when no send is in progress; later ones are
                        // picked up when a send finishes.
                        if (!mediaSending) {
                            sendNextMedia();
                        }
                    } else {
                        textQueue.offer(msg);
                        if (!textSending) {
                            sendNextText();
                        }
                    }
                }
            }
        }
    }
}
