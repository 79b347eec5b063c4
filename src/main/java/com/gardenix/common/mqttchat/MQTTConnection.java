/*
 * Runs one Paho MQTT client session over TLS for chat, with reconnects driven by connection loss,
 * network changes and group data changes. connectToSever sets the client id from a uid and runs a
 * blocking retry loop. In that loop each attempt builds the TLS options, connects, registers this
 * object as the callback and subscribes to the user's group topics plus its own ids. Arriving
 * messages go to ReceiveListener, but a "force_offline" message first tears the session down.
 * Connection loss either schedules an automatic reconnect or disconnects and reports the loss.
 * Connection state callbacks are posted to the main looper, and connect and disconnect are
 * synchronized on the instance.
 */
package com.gardenix.common.mqttchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gardenix.utils.LogWriter;
import com.gardenix.utils.PLog;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class MQTTConnection implements MqttCallback {
    public static final boolean MQTT_CLEAN_START = true;
    public static final int MQTT_QUALITY_OF_SERVICE = 1;
    public static final boolean MQTT_RETAINED_PUBLISH = false;
    /**
     * Passed as the persistence argument to every MqttClient created in connect(String).
     */
    public static MqttClientPersistence MQTT_PERSISTENCE = null;
    /**
     * Set once when the class loads, so the "/app/<timestamp>" suffix of the Paho client id stays
     * the same across reconnects within one process.
     */
    private static long sTimestamp = System.currentTimeMillis();
    public static final int RECONNECT_INTERVAL = 2000;
    public static short MQTT_KEEP_ALIVE_OFFLINE = 240;

    /**
     * Every call in the shown code is posted through mHandler, so these run on the main thread;
     * forceOffline is true only on the force_offline message path.
     */
    public interface ConnectListener {
        public void onConnectLost(boolean forceOffline);

        public void onAutoReconnecting();

        public void onAutoReconnected(boolean isConnected);
        public void onConnecting();
        public void onConnected(boolean isConnected);
    }

    /**
     * onReceiveMsg is called on the thread that delivers messageArrived, and onReceiveHistoryMsg
     * on a worker thread started by subscribeComplete, so neither runs on the main thread here.
     */
    public interface ReceiveListener{
        public void onReceiveMsg(byte[] payload);

        public void onReceiveHistoryMsg(byte[][] payloadArray, long timestamp);
    }

    private ConnectListener mConnectListener;
    private ReceiveListener mReceiveListener;

    /**
     * Bound to the main looper so that listener callbacks posted from worker and client threads
     * run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private IMqttClient mMqttClient = null;              // mqtt连接
    private boolean mAutoReconnect = false;               // 在被动掉线时，是否自动重连
    private boolean mConnecting = false;                  // 正在连接
    private boolean mClosed = false;                      // 已经被用户手动关闭
    private boolean mIsForceOffline = false;               // 推送强制下线

    private Context mContext = null;                      // 当前Context

    private String mHostForWifi = null;                   // 设置的连接域名(用于wifi)
    private String mHostForMobile = null;                 // 设置的连接域名(用于mobile)
    public short mMqttKeepAlive = 30;				// 每隔这么多秒，向服务器发送包，测试是否掉线

    /**
     * Client id that the current mMqttClient was built for; a new client is created only when an
     * attempt uses a different id.
     */
    private String mPreConnId;
    private String mClientId;
    private String mUid;

    /**
     * Set while an autoReconnect worker is running, so overlapping triggers start at most one
     * worker from this flag.
     */
    private boolean mAutoConnecting = false;

    /**
     * Reads the first four bytes as a big-endian int, e.g. {0x00,0x00,0x01,0x02} gives 258. Each
     * mask drops the sign extension of a shifted byte, so 0x80 in the second byte gives 0x800000
     * rather than 0xFF800000. The array needs at least four bytes or indexing throws.
     */
    public static int byteToInt(byte[] bRefArr) {
        int iOutcome;
        byte bLoop;

        iOutcome = 0;
        bLoop = 0;

        iOutcome = bRefArr[bLoop] << 24 & 0xFF000000 | bRefArr[bLoop + 1] << 16 & 0xFF0000 | bRefArr[bLoop + 2] << 8 & 0xFF00 | bRefArr[bLoop + 3] & 0xFF;

        return iOutcome;
    }

    /**
     * Decodes big-endian, the ByteBuffer default; a 3-byte array leaves too few bytes and getLong
     * throws BufferUnderflowException, and more than 8 bytes overflows the put.
     */
    public static long byteToLong(byte[] bs){
        ByteBuffer buffer = ByteBuffer.allocate(8);

        // The flip afterwards sets the limit to the bytes written and the position to 0, so
        // getLong reads from the start. The cast to Buffer calls the flip declared on Buffer
        // itself.
        buffer.put(bs, 0, bs.length);
        ((Buffer) buffer).flip();//need flip

        return buffer.getLong();
    }

    /**
     * Returns array1 itself when array2 is null or empty, and array2 itself (possibly null or
     * empty) when array1 is null or empty. Only when both have elements is a new array built, e.g.
     * {"a"} and {"b","c"} give {"a","b","c"}.
     */
    public static String[] concat(String[] array1, String[] array2){
        String[] array = null;
        if(array1==null && array2==null){
            array=null;
        }else if(array1!=null && array1.length>0){
            if(array2==null || array2.length<=0){
                array=array1;
            }else{
                array=new String[array1.length+array2.length];
                System.arraycopy(array1, 0, array, 0, array1.length);
                System.arraycopy(array2, 0, array, array1.length, array2.length);
            }
        }else{
            array=array2;
        }
        return array;
    }

    /**
     * Keeps the context it registered with so that unregistering uses the same one.
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {
        private Context mContext;
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!mClosed && intent != null) {
                ConnectivityManager connectivityManager;
                NetworkInfo info;
                String action = intent.getAction();
                if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    info = connectivityManager.getActiveNetworkInfo();
                    int type = -1;
                    // type stays -1 when there is no active network or it is not available, so a
                    // reconnect starts only once some network is up.
                    if(info != null && info.isAvailable()) {
                        type = info.getType();
                    }
                    // Skipped while a connect loop is running or the client is already connected;
                    // 60 attempts at RECONNECT_INTERVAL give about two minutes of sleeps plus the
                    // attempts themselves.
                    if(type != -1 && !isConnected() && !mConnecting) {
                        autoReconnect(60);
                    }
                }
            }
        }

        public void registerReceiver(Context context, IntentFilter filter){
            mContext = context;
            mContext.registerReceiver(this, filter);
        }

        public void unregisterReceiver(){
            if(mContext != null){
                // Android throws when unregistering a receiver that is not registered, and that
                // exception is swallowed here.
                try {
                    mContext.unregisterReceiver(this);
                } catch (Exception e) {

                }
                // Clearing the context makes further calls do nothing until registerReceiver runs
                // again.
                mContext = null;
            }
        }
    }

    private NetworkBroadcastReceiver mReceiver = new NetworkBroadcastReceiver();

    /**
     * Note the order: httpHost becomes the mobile host and httpHostForWifi the wifi host;
     * keep-alive defaults to 30 seconds.
     */
    public MQTTConnection(Context context, String httpHost, String httpHostForWifi) {
        this(context,httpHost,httpHostForWifi,(short)30);
    }

    /**
     * Registers a connectivity receiver right away, which stays registered until
     * unregisterReceiver is called, and adds the group listener that disconnect later removes.
     */
    public MQTTConnection(Context context, String httpHost, String httpHostForWifi, short keepAlive) {
        mContext = context;
        mHostForWifi = httpHostForWifi;
        mHostForMobile = httpHost;
        mMqttKeepAlive = keepAlive;

        // 监听网络状态改变事件
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mReceiver.registerReceiver(context, filter);

        // 监听群数据改变事件
        GroupManager.getInstance().addOnGroupDataChangeListener(mOnGroupDataChangeListener);
    }

    /**
     * Read in connectionLost to choose between reconnecting and reporting the loss.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        this.mAutoReconnect = autoReconnect;
    }

    public void setConnectListener(ConnectListener listener){
        mConnectListener = listener;
    }
    public void setReceiveListener(ReceiveListener listener){
        mReceiveListener = listener;
    }

    /**
     * Subscribes to changed group topics for the logged-in user on a new thread, because
     * subscribing blocks on the network.
     */
    private GroupManager.OnGroupDataChangeListener mOnGroupDataChangeListener = new GroupManager.OnGroupDataChangeListener() {
        @Override
        public void onGroupDataChange(final String[] topics, final String uid) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 当前用户群数据改变
                    String curUid = Configure.getLoginUid();
                    if((curUid).equals(uid)) {
                        // 尝试订阅（重试机制）
                        try {
                            // subscribeToTopic returns false when the client is not connected or
                            // topics is null, and in that case a single second attempt is made;
                            // exceptions are only printed.
                            boolean subed = subscribeToTopic(topics);
                            if(!subed){
                                subscribeToTopic(topics);
                            }
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    };

    /**
     * Runs one background reconnect cycle: it posts onAutoReconnecting, blocks in
     * connect(countTime), then reports the result. The guard flag is cleared only at the end, so
     * triggers during the cycle are ignored.
     */
    private void autoReconnect(int countTime){
        if(!mAutoConnecting) {
            mAutoConnecting = true;
            final int retryTime = countTime;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mConnectListener != null)
                                mConnectListener.onAutoReconnecting();
                        }
                    });
                    // connect is synchronized, so this waits for any other connect or disconnect
                    // on this instance before starting its attempts.
                    connect(retryTime);

                    LogWriter.getInstance().print("autoReconnect... ");

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing is reported once the connection was closed by disconnect;
                            // when still down, onConnectLost(false) follows
                            // onAutoReconnected(false).
                            if(mConnectListener != null && !mClosed) {
                                boolean isConnected = isConnected();
                                mConnectListener.onAutoReconnected(isConnected);
                                if(!isConnected)
                                    mConnectListener.onConnectLost(false);
                            }
                        }
                    });
                    mAutoConnecting = false;
                }
            }).start();
        }
    }

    /**
     * Blocks for the whole retry loop, so it is meant for a worker thread. Client id is "client/"
     * plus uid, e.g. "client/42"; up to 20 attempts with 2 s sleeps between failures.
     */
    public boolean connectToSever(String uid){
        // An open session for a different uid is closed first; disconnect sets mClosed, which the
        // next step clears so the loop is not cut short.
        if(isConnected() && !("client/"+uid).equals(mClientId))
            disconnect();
        mClosed = false;
        mUid = uid;
        mClientId = "client/"+uid;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mConnectListener != null)
                    mConnectListener.onConnecting();
            }
        });
        // The result is both returned and posted to onConnected, so the listener sees the same
        // value as the caller.
        final boolean isConnected = connect(20);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mConnectListener != null)
                    mConnectListener.onConnected(isConnected);
            }
        });
        return isConnected;
    }

    /**
     * 连接
     * @param countTime    尝试连接次数
     */
    private synchronized boolean connect(int countTime) {
        int count = 0;
        int cT = countTime;

        if(!mConnecting){
            mConnecting = true;
            while(!isConnected() && Configure.isLogin()){
                    if(connect(mClientId)) {
                    	// Re-adds the group listener after each successful attempt because
                    	// disconnect removes it.
                    	GroupManager.getInstance().addOnGroupDataChangeListener(mOnGroupDataChangeListener);
                    }
                count++;
                // The count is checked before sleeping, so no sleep follows the last attempt.
                if(count >= cT || mClosed){
                    break;
                }
                if(!isConnected()) {
                    try {
                        Thread.sleep(RECONNECT_INTERVAL);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

            mConnecting = false;
            return isConnected();
        }

        return count != 0;
    }

    /**
     * 连接到MQTT服务器
     */
    private synchronized boolean connect(String clientId) {
        boolean isConnected = false;
        if(clientId == null || clientId.equals("null") || clientId.startsWith("null"))
            return false;
        if (mMqttClient != null && clientId != null && !clientId.equals("null") && !clientId.startsWith("null")) {
            try {
                // The callback is detached first so events from the old session no longer reach
                // this object.
                if(mMqttClient.isConnected()) {
                    mMqttClient.setCallback(null);
                    PLog.out("conect-disconnecting");
                    mMqttClient.disconnect();
                    PLog.out("conect-disconnected");
                }
            } catch (Exception e) {

            }
        }

        MqttConnectOptions conOptions;

        PLog.out("connecting");

        try {
            conOptions = new MqttConnectOptions();
            // Builds a TLS 1.2 context from the client key in a BKS keystore in raw resources.
            // With null trust managers, SSLContext uses the platform default trust.
            try {
                KeyStore keyStore = KeyStore.getInstance("BKS");
                keyStore.load(mContext.getResources().openRawResource(R.raw.client), "KEYSTORE_PASSWORD".toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
                KeyManager[] kms = kmf.getKeyManagers();
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(kms, null, null);
                SSLSocketFactory sf = sslContext.getSocketFactory();
                conOptions.setSocketFactory(sf);
                conOptions.setUserName(clientId);
                // The password is set only when a non-empty token is returned for the current uid.
                String token = IMTokenHelper.getToken(mContext, mUid);
                if(!TextUtils.isEmpty(token))
                    conOptions.setPassword(token.toCharArray());
                conOptions.setCleanSession(MQTT_CLEAN_START);
                conOptions.setKeepAliveInterval(mMqttKeepAlive);
                // Connect timeout is 10 seconds, and keep-alive is mMqttKeepAlive seconds.
                conOptions.setConnectionTimeout(10);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String host = getHost(mContext);
            PLog.out(host);
            PLog.out(clientId+"/app/"+sTimestamp);
            // The host is chosen only when a client is created; later attempts with the same id
            // reuse the client and its server URI. The previous client is closed before being
            // replaced.
            if(TextUtils.isEmpty(mPreConnId) || !mPreConnId.equals(clientId)) {
                if(mMqttClient != null) {
                    try {
                        mMqttClient.close();
                    } catch (Exception e) {
                    }
                }
                // Paho client id looks like "client/42/app/<timestamp>", so it is distinct from
                // the plain "client/42" topic.
                mMqttClient = new MqttClient(host, clientId + "/app/" + sTimestamp, MQTT_PERSISTENCE);
                mPreConnId = clientId;
            }
            mMqttClient.connect(conOptions);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        try {
            mMqttClient.setCallback(this);
            // Subscribes to the user's group topics plus clientId and the per-process id; concat
            // keeps the two own ids even when there are no group topics.
            isConnected = subscribeToTopic(concat(GroupManager.getInstance().getGroupTopicByUser(Configure.getLoginUid()), new String[] { clientId, clientId+"/app/"+sTimestamp }));
        } catch (Exception e) {
            e.printStackTrace();
            PLog.out("connected Exception :" + e.getMessage());
        }

        PLog.out("connected:"+isConnected);
        LogWriter.getInstance().print("connected:"+isConnected);
        // A session without a working subscription is dropped, so the retry loop starts from a
        // fresh connect.
        if(!isConnected){
            try {
                PLog.out("conect-fail-disconnecting");
                mMqttClient.setCallback(null);
                mMqttClient.disconnect();
                PLog.out("conect-fail-disconnected");
            } catch (MqttException e) {
            }
        }
        return isConnected;
    }

    /**
     * The wifi host is used on wifi, or whenever the mobile host is null, but only if a wifi host
     * is set. On mobile with both set, the mobile host is returned; it may be null when neither is
     * set.
     */
    private String getHost(Context context){
        String host = mHostForMobile;
        if((ConnectivityManager.TYPE_WIFI == getNetworkType(context) || mHostForMobile == null) && mHostForWifi != null){
            host = mHostForWifi;
        }
        return host;
    }

    /**
     * Returns -1 for a null context or no active network; otherwise a ConnectivityManager.TYPE_
     * value such as TYPE_WIFI.
     */
    public static int getNetworkType(Context context) {
        if (context == null)
            return -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        int nType = -1;
        if (activeNetInfo != null) {
            nType = activeNetInfo.getType();
        }
        return nType;
    }

    /**
     * 断开连接
     */
    public synchronized void disconnect() {
        PLog.out("MQTTConnection disconnect...");
        try {
            GroupManager.getInstance().removeOnGroupDataChangeListener(mOnGroupDataChangeListener);
            mClosed = true;
            if(mMqttClient != null) {
                mMqttClient.setCallback(null);
                mMqttClient.disconnect(5000);
            }
        } catch (MqttException e) {
            if(e != null)
                PLog.out(e.getMessage() + "");
        }
    }

    /**
     * 是否已连接
     */
    public boolean isConnected() {
        if(mMqttClient != null)
            return mMqttClient.isConnected();

        return false;
    }

    /**
     * 是否正在连接
     */
    public boolean isConnecting() {
        return mConnecting;
    }

    /**
     * 订阅主题
     */
    public boolean subscribeToTopic(String newTopic) throws MqttException {
        if(TextUtils.isEmpty(newTopic)) {
            return false;
        }

        return subscribeToTopic(new String[] {newTopic});
    }

    /**
     * 订阅主题
     */
    public boolean subscribeToTopic(String[] newTopics) throws MqttException {
        PLog.out("MQTTConnection subscribeToTopic -- " + (newTopics != null ? Arrays.toString(newTopics) : "null"));

        boolean isSuccess = false;

        if (mMqttClient != null && mMqttClient.isConnected() && newTopics != null) {
            mMqttClient.subscribe(newTopics);
            isSuccess = true;
            try {
                String logValue = "";
                if(newTopics != null)
                    logValue = Arrays.toString(newTopics);
                // Topic lists containing "$" are left out of the LogWriter log.
                if(!logValue.contains("$"))
                    LogWriter.getInstance().print(newTopics == null ? "null" : logValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    @Override
    public void connectionLost(Throwable cause) {
        PLog.out("connectionLost ---- " + (cause == null?"null":cause.getMessage()));
        LogWriter.getInstance().print("connectionLost :" + (cause == null?"null":cause.getMessage()));

        if(!mIsForceOffline) {
            if (mAutoReconnect && !mClosed) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMqttClient.setCallback(null);
                        // The reconnect starts only if the client did not come back during the
                        // delay.
                        if (!mMqttClient.isConnected()) {
                            autoReconnect(60);
                        }
                    }
                }, 1000);
            } else {
                if (!mClosed)
                    disconnect();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mConnectListener != null)
                            mConnectListener.onConnectLost(false);
                    }
                });
            }
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void messageArrived(final String topic, MqttMessage message) {
        PLog.out("MQTTConnection messageArrived ..");
        if(message != null) {
            final byte[] payload = message.getPayload();
            if (payload != null) {
                // Decoded with the platform default charset.
                String content = new String(payload);
                LogWriter.getInstance().print(content);
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    String type = null;
                    if(jsonObject.has("type"))
                        type = jsonObject.getString("type");
                    if(type != null && type.equals("force_offline")){
                        // The callback is removed at once so no further messages or loss events
                        // reach this object. mIsForceOffline makes connectionLost do nothing until
                        // the background disconnect finishes.
                        if(mMqttClient != null)
                            mMqttClient.setCallback(null);
                        mIsForceOffline = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PLog.out("forceoffline-disconnecting");
                                disconnect();
                                mIsForceOffline = false;
                                PLog.out("forceoffline-disconnected");
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(mConnectListener != null)
                                            mConnectListener.onConnectLost(true);
                                    }
                                });
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(mReceiveListener != null) {
                    mReceiveListener.onReceiveMsg(payload);
                }
            }
        }
    }

    /**
     * Releases only the connectivity receiver; the MQTT session is not touched.
     */
    public void unregisterReceiver(){
        mReceiver.unregisterReceiver();
    }

    /**
     * Decodes a history blob into records, each with a 1-byte type, an 8-byte big-endian
     * timestamp, a 4-byte big-endian length and that many compressed bytes. A record with length
     * 100 takes 113 bytes, so the next starts at offset 113. Each non-empty record is passed to
     * onReceiveHistoryMsg separately, on a new thread.
     */
    public void subscribeComplete(String topic, final byte[] dataBytes) {
        if(dataBytes == null || dataBytes.length < 14)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(mReceiveListener != null) {
                    byte[] byteMsg;
                    int pos = 0;

                    // Loops while at least 13 bytes remain, enough for a record header.
                    while (pos + 12 < dataBytes.length) {
                        byte[] type = new byte[1];
                        type[0] = dataBytes[pos++];

                        byte[] timeBytes = new byte[8];
                        System.arraycopy(dataBytes, pos, timeBytes, 0, 8);
                        pos += 8;

                        long timestamp = byteToLong(timeBytes);

                        byte[] lengthBytes = new byte[4];
                        System.arraycopy(dataBytes, pos, lengthBytes, 0, 4);

                        pos += 4;

                        int zlibLen = byteToInt(lengthBytes);
                        byteMsg = new byte[zlibLen];
                        System.arraycopy(dataBytes, pos, byteMsg, 0, byteMsg.length);
                        pos += byteMsg.length;
                        PLog.out("*** subscribeComplete zlibLength = " + zlibLen);
                        // A zero-length record is skipped and sends nothing to the listener.
                        if(zlibLen > 0) {
                            // The decompressed data starts with a 4-byte message count, then holds
                            // that many length-prefixed messages. Two messages of 3 and 5 bytes
                            // take 4+4+3+4+5 = 20 bytes.
                            byte[] unzipedByte = ZipHelper.unZipByte(byteMsg);

                            byte[] numBytes = new byte[4];
                            System.arraycopy(unzipedByte, 0, numBytes, 0, 4);
                            int count = byteToInt(numBytes);
                            PLog.out("*** subscribeComplete unReadCount = " + count);
                            int currentPos = 4;
                            byte[][] msgByteArray = new byte[count][];
                            for(int i=0; i<count; i++){
                                byte[] msgLenBytes = new byte[4];
                                System.arraycopy(unzipedByte, currentPos, msgLenBytes, 0, 4);
                                int len = byteToInt(msgLenBytes);
                                currentPos += 4;

                                byte[] msgByte = new byte[len];
                                System.arraycopy(unzipedByte, currentPos, msgByte, 0, len);
                                currentPos += len;

                                msgByteArray[i] = msgByte;

                                String log = "historyMsg: " + new String(msgByte);
                                LogWriter.getInstance().print(log);

                                PLog.out("*** msgByte = " + new String(msgByte));
                            }

                            // All messages of one record share that record's timestamp.
                            mReceiveListener.onReceiveHistoryMsg(msgByteArray, timestamp);
                        }
                    }
                }
            }
        }).start();
    }
}
