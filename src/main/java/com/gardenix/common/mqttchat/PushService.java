/*
 * Keeps an MQTT push connection alive in a background service and turns incoming "android_notify"
 * chat messages into status-bar notifications. actionStart, actionStop and checkAlive send START,
 * STOP and RECONNECT intents, which onStartCommand routes to start, stop and reconnectIfNecessary.
 * start registers a connectivity receiver whose broadcasts pass through the main-looper handler to
 * either reconnect or disconnect. connect runs on worker threads and records the started flag in
 * shared preferences; on failure it arms an AlarmManager RECONNECT alarm whose back-off interval
 * is stored under PREF_RETRY. A received message goes from the listener to the handler, then to a
 * worker thread for decoding and sender lookup, and back to the handler to be shown; onCreate must
 * run first because it sets main, mPrefs and the system managers.
 */
package com.gardenix.common.mqttchat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.gardenix.utils.PLog;
import com.gardenix.xiake.pro.ConfigInfo;
import com.gardenix.xiake.pro.ConfigIni;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.R;
import com.gardenix.xiake.pro.Supe;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;
import java.util.Properties;

public class PushService extends Service{

	public static final String TAG = "supepush";
	public static String NOTIF_TITLE = "SUPE";
	
	private static final String ACTION_START = "pushservice.START";
	private static final String ACTION_STOP = "pushservice.STOP";
	private static final String ACTION_RECONNECT = "pushservice.RECONNECT";
	
	public static final String PREF_STARTED = "isStarted";
	public static final String PREF_DEVICE_ID = "deviceID";
	public static final String PREF_RETRY = "retryInterval";
	
	/**
	 * First retry delay of 10 seconds, also restored whenever a failure comes after the stored
	 * interval has already passed since mStartTime.
	 */
	private static final long INITIAL_RETRY_INTERVAL = 1000 * 10;
	/**
	 * Upper bound of 10 minutes for the quadrupling back-off in scheduleReconnect.
	 */
	private static final long MAXIMUM_RETRY_INTERVAL = 1000 * 60 * 10;
	
	public static final int NOTIF_CHAT_ID = 1001;

	private ConnectivityManager mConnMan;
    private NotificationManager mNotifMan;
	
	private SharedPreferences mPrefs;
	/**
	 * Written by worker threads in connect and stop and read on the main looper in
	 * reconnectIfNecessary, hence volatile.
	 */
	private volatile boolean mStarted;
	
	/**
	 * Set once in onCreate and passed to scheduleReconnect, so back-off is measured from service
	 * creation and not from the previous attempt.
	 */
	private long mStartTime;
	/**
	 * Points at this service once onCreate runs; the binder stub and receiver registration use it
	 * as their Context.
	 */
	public PushService main;
	
	/**
	 * What codes for mHanlder: the first two carry a received message through decoding to display,
	 * the last two carry connectivity changes.
	 */
	private final int MSG_ID_GETUSERINFO = 1;
	private final int MSG_ID_SENDNOTIFY = 2;
	
	private final int RECEIVE_NETWORK_DISCON = 3;
	private final int RECEIVE_NETWORK_CONN = 4;
	
	
	private mNetWorkBroadcastRec mConnectivityChanged = null;
	/**
	 * Rereads the configuration on each "supe.tokenupdate" broadcast; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver mTokenUpdateBroadcastReceiver=new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
				            // 读取配置
				            Configure.readConfig(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
				PLog.out(" push service update token");
			}
		};
	
	/**
	 * Binder returned by onBind; notifyConfigChanged reloads configuration through main, and
	 * stopPushService runs the same stop path as an ACTION_STOP intent.
	 */
	private IPushMsgService.Stub mStub = new IPushMsgService.Stub() {

        @Override
        public void bindClient(Bundle msgr) throws RemoteException {
            if (msgr != null && (Messenger) msgr.getParcelable("msgr") != null) {
            }
        }

        @Override
        public void notifyConfigChanged() throws RemoteException {
            PLog.out(PushService.TAG, "设置提醒方式,重新读取配置");
            try {
                Configure.readConfig(main);
            } catch (Exception e) {

            }
        }

        @Override
        public void stopPushService() throws RemoteException {
            stop();
        }

    };
	
	public static void actionStart(Context ctx) {
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_START);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startService(i);
	}

	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}

	/**
	 * onStartCommand acts on this RECONNECT intent only when a network is up and MQTT is neither
	 * connecting nor connected.
	 */
	public static void checkAlive(Context ctx) {
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_RECONNECT);
		ctx.startService(i);
	}
	
	/**
	 * Runs on the main looper so that network events and finished notifications are handled one at
	 * a time; decoding and the user lookup are pushed onto a new thread, and the result returns as
	 * MSG_ID_SENDNOTIFY so showNotification runs back on this looper.
	 */
	Handler mHanlder = new Handler(Looper.getMainLooper()){
		
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ID_GETUSERINFO:{
                    final MQTTChatMsg mMsgStr = (MQTTChatMsg)msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Group messages never produce a notification.
                            if(!"group".equals(mMsgStr.msgDst)){//群消息不用解析
                                final PushMessage decodedMessage = decodePushMsg(mMsgStr);
                                if(decodedMessage != null){
                                    // The lookup result is not checked, so a notification is still
                                    // posted; showNotification then falls back to the sender id
                                    // when no name was filled in.
                                    getUserInfo(decodedMessage);
                                    Message msg = new Message();
                                    msg.what = MSG_ID_SENDNOTIFY;
                                    msg.obj = decodedMessage;
                                    mHanlder.sendMessage(msg);
                                }
                            }
                        }
                    }).start();                    
                }
                break;
                
                case MSG_ID_SENDNOTIFY:{
                    PushMessage message = (PushMessage) msg.obj;
                    showNotification(message);
                }break;
                // Disconnecting and cancelling the pending alarm run off the main looper.
                case RECEIVE_NETWORK_DISCON:{
                    new Thread(new Runnable() {
                        public void run() {
                            MQTTChat.getInstance().disconnect();
                            cancelReconnect();
                        }
                    }).start();
                }break;
                
                case RECEIVE_NETWORK_CONN:{
                    reconnectIfNecessary();
                }break;

                default:
                    break;
            }
        }		
	};
	
	/**
	 * Synchronized so the threads started by start and reconnectIfNecessary cannot connect at the
	 * same time. The device ID comes from preferences, falling back to the login uid. The listener
	 * is removed before it is added so it stays registered once. setStarted(true) runs even when
	 * the connection fails, so later connectivity broadcasts still reach reconnectIfNecessary.
	 */
	private synchronized void connect() {
		PLog.out(TAG, "Connecting...");
	
		String deviceID = mPrefs.getString(PREF_DEVICE_ID, Configure.getLoginUid());
		
		// Drops any existing session before the connecting and connected checks below.
		MQTTChat.getInstance().disconnect();
		
		if (deviceID == null || deviceID.length() == 0) {
			PLog.out(TAG, "Device ID not found.");
		}
		else if(!MQTTChat.getInstance().isConnecting() && !MQTTChat.getInstance().isConnected()) {

			MQTTChat.getInstance().removeReceiveListener(mReceiveListener);
			MQTTChat.getInstance().addReceiveListener(mReceiveListener, null);
			
			boolean isSuccess = MQTTChat.getInstance().connectServer(this, deviceID, true);
			PLog.out(TAG, "push service 连接成功 ? " + isSuccess);
			setStarted(true);
			
			// On failure, the retry alarm is armed only when a network is active; otherwise the
			// next connectivity broadcast triggers the reconnect.
			if(!isSuccess){
				MQTTChat.getInstance().disconnect();
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if(isNetworkAvailable())
						{
							scheduleReconnect(mStartTime);
						}
						
					}
				});
					
			}
		}
	}
	
	
	/**
	 * Fills message.mUser with the sender id and lets User.getUserInfo complete it; returns
	 * whether that lookup succeeded.
	 */
	private boolean getUserInfo(PushMessage message){
        message.mUser = new UserInfo();
        message.mUser.id = message.fromId;
        boolean isSuccess = User.getUserInfo(message.mUser, false);
        if(!isSuccess){
            return false;
        }
        return true;
    }
	
	private boolean isNetworkAvailable()
	{
		NetworkInfo info = mConnMan.getActiveNetworkInfo();
		if(info == null)
		{	
			return false;
		}
		
		return info.isConnected();
	}
	
	private void reconnectIfNecessary() {
		// Does nothing unless a connect has been attempted (mStarted) and stop() has not cleared it.
		if (mStarted == true && !MQTTChat.getInstance().isConnecting() && !MQTTChat.getInstance().isConnected()) {
			PLog.out(TAG, "重连...");
			
			// connect is synchronized and is called here from the main looper, so it runs on its
			// own thread.
			new Thread(new Runnable() {
            public void run() {
                connect();
            }
        }).start();
		}
	}
	
	/**
	 * Throttles sound and vibration: the first notification enables them and clears this flag, and
	 * mNotifyRunnable sets it again 3000 ms later, so notifications in between only flash lights.
	 */
	private static boolean mShouldNotifyFlag = true;//防止短时间内收到多次通知
	Runnable mNotifyRunnable = new Runnable() {
        
        @Override
        public void run() {
            mShouldNotifyFlag = true;
        }
    };
	/**
	 * Request code for each PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the extras of
	 * a notification still showing; codes run 0 to 1000 and then wrap to 0.
	 */
	int mPendingIntentId = 0;
	
	/**
	 * Every message reuses NOTIF_CHAT_ID, so only the latest one stays in the status bar. Tapping
	 * it opens Supe with the message type and a "paramlist" bundle holding the receiver id, web
	 * URL and sender id.
	 */
	private void showNotification(PushMessage message) {
		Notification n = new Notification ();
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		int defaults = Notification.DEFAULT_LIGHTS;
		
		if(mShouldNotifyFlag){
		    ConfigInfo configInfo = Configure.getConfigInfo();
		    
		    if(configInfo.boolMsgSound){
		        defaults |= Notification.DEFAULT_SOUND;
		    }
		    if(configInfo.boolMsgVibrate){
		        defaults |= Notification.DEFAULT_VIBRATE;
		    }
		    mShouldNotifyFlag = false;
		    mHanlder.postDelayed(mNotifyRunnable, 3000);
		}
		
		n.defaults = defaults;
		n.icon = R.drawable.ic_launcher;
		
		// A sendtime of zero or less, which decodePushMsg leaves by default, shows the current
		// time instead.
		n.when = message.sendtime > 0 ? message.sendtime : System.currentTimeMillis();
		PendingIntent pi = null;
		Intent I = new Intent(this, Supe.class);
		I.setAction("poco.yuepai.push");
		Bundle bundle = new Bundle();
		bundle.putString("type", message.type);    // 消息类型
		Bundle listBundle = new Bundle();   // 请求参数
		bundle.putBundle("paramlist", listBundle);
		listBundle.putString("recId", message.recevieId);    // 此处传入接受者的Id
		listBundle.putString("url", message.webUrl);    // 网页
		listBundle.putString("senderid", message.fromId);
		I.putExtras(bundle);
		
		I.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		pi = PendingIntent.getActivity(this, mPendingIntentId++, I,
				PendingIntent.FLAG_UPDATE_CURRENT);
		if(mPendingIntentId > 1000){
		    mPendingIntentId = 0;
		}
		
		// Shows "name:text" when the sender's name is known, otherwise "id:text".
		if(!TextUtils.isEmpty(message.mUser.name)){
	        n.setLatestEventInfo(this, message.msgTitle,
	                message.mUser.name+":"+message.message, pi);
		}else{
		    n.setLatestEventInfo(this, message.msgTitle,
                    message.mUser.id+":"+message.message, pi);
		}
		
		mNotifMan.notify(NOTIF_CHAT_ID, n);
	}
	
	/**
	 * Connects on a worker thread, then registers the connectivity receiver with maximum priority;
	 * the null check keeps a repeated START from registering it twice.
	 */
	private void start() {
		PLog.out(TAG, "Starting service..."+mStarted);
		
		mPrefs = getSharedPreferences(TAG, MODE_MULTI_PROCESS);
		new Thread(new Runnable() {
            public void run() {
                connect();
            }
        }).start();
		
		if (mConnectivityChanged == null) {
		mConnectivityChanged = new mNetWorkBroadcastRec();
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.setPriority(Integer.MAX_VALUE);
        main.registerReceiver(mConnectivityChanged, intentFilter);
		}
	}

	/**
	 * Token update runs on the caller's thread; the rest runs on a worker thread and returns early
	 * if no connection was started. Clearing PREF_DEVICE_ID makes the next connect fall back to
	 * the login uid. stopSelf then leads to onDestroy, which kills the process.
	 */
	private void stop() {
		PLog.out(TAG, "stop");
		IMTokenHelper.updateToken();
		new Thread(new Runnable() {
            public void run() {
                if (mStarted == false) {
        		    PLog.out(TAG, "Attempt to stop connection not active.");
        			return;
        		}
        		setStarted(false);
        		mPrefs.edit().putString(PREF_DEVICE_ID, null).commit();
        		// Unbind the connectivityChanged receiver
        		if(mConnectivityChanged != null){
        		    try {
        		        main.unregisterReceiver(mConnectivityChanged);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
        		   
        		    mConnectivityChanged = null;
        		}
        
        		cancelReconnect();
        		// Destroy the MQTT connection if there is one
        		MQTTChat.getInstance().disconnect();
        		PushService.this.stopSelf();
            }
        }).start();
	}

	/**
	 * Persists the flag with a synchronous commit as well as keeping it in memory.
	 */
	private void setStarted(boolean started) {
		mPrefs.edit().putBoolean(PREF_STARTED, started).commit();
		mStarted = started;
	}

	/**
	 * Reads the flag persisted by setStarted, defaulting to false.
	 */
	private boolean wasStarted() {
		return mPrefs.getBoolean(PREF_STARTED, false);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mStub;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PLog.out(TAG, "Creating service");
		main = this;
		try {
            Configure.readConfig(this);
        } catch (Exception e) {
        }
		proxySetting();
		NOTIF_TITLE = getResources().getString(R.string.app_name);
		mStartTime = System.currentTimeMillis();
		mPrefs = getSharedPreferences(TAG, MODE_MULTI_PROCESS);
		
		mConnMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		mNotifMan = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		WatchDog.watch(PushService.this, PushService.class, 120);
		startTokenUpdateReceiver();
	}

	@Override
	public void onDestroy() {
	    stopTokenUpdateReceiver();
		PLog.out(TAG, "Service destroyed (started=" + mStarted + ")");
		
		Process.killProcess(Process.myPid());
		
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		PLog.out(TAG, "Service onStart with intent=" + intent);
		
		// Do an appropriate action based on the intent.
		try {
            Configure.readConfig(this);
        } catch (Exception e) {
		    e.printStackTrace();
        }
		
		if (intent!=null && intent.getAction().equals(ACTION_STOP) == true) {
			this.stop();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PLog.out(TAG, "Service onStartCommand with intent=" + intent);
		try {
            Configure.readConfig(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

		// Do an appropriate action based on the intent.
		if(intent!=null && intent.getAction() != null){
		    if (intent.getAction().equals(ACTION_START) == true) {
	            if(!MQTTChat.getInstance().isConnecting() && !MQTTChat.getInstance().isConnected())
	            {
	                this.start();
	            }
	        } else if (intent.getAction().equals(ACTION_STOP) == true) {
	            this.stop();
	        } else if (intent.getAction().equals(ACTION_RECONNECT) == true) {
	            if (isNetworkAvailable() && !MQTTChat.getInstance().isConnecting() && !MQTTChat.getInstance().isConnected())
	            {
	                this.reconnectIfNecessary();
	            }
	        }
		}else{
			// 判定了 确实因为 mqtt异常掉下去了
		    if(!MQTTChat.getInstance().isConnecting() && !MQTTChat.getInstance().isConnected())
	        {
	            this.start();
	        }
		}
		
		return START_STICKY;
	}

    /**
     * Reads the NetworkInfo extra from the broadcast; a missing extra counts as disconnected. All
     * work is forwarded to mHanlder.
     */
    private class mNetWorkBroadcastRec extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            boolean networkUp = (networkInfo != null && networkInfo.isConnected());
            PLog.out(TAG, "Connectivity changed: connected=" + networkUp);
            PLog.out(TAG, "MQTT connect:" + MQTTChat.getInstance().isConnected());
            
            if (networkUp)
            {
                Message msg = new Message();
                msg.what = RECEIVE_NETWORK_CONN;
                mHanlder.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = RECEIVE_NETWORK_DISCON;
                mHanlder.sendMessage(msg);
            }
        }
    }

	/**
	 * Builds a PendingIntent with the same class, action and request code 0 as scheduleReconnect,
	 * so it matches and cancels that alarm.
	 */
	public void cancelReconnect() {
		
		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	/**
	 * Example: created at t=0 with no stored value, a failure at 5 s gives elapsed 5000 < 10000,
	 * so the interval becomes 40000. A failure at 50 s has elapsed 50000 ≥ 40000, which resets it
	 * to 10000. Repeated early failures give 40000, then 160000, then 600000 (640000 capped). The
	 * alarm uses RTC_WAKEUP and fires a RECONNECT intent.
	 */
	public void scheduleReconnect(long startTime) {
		
		long interval = mPrefs.getLong(PREF_RETRY, INITIAL_RETRY_INTERVAL);
		long now = System.currentTimeMillis();
		long elapsed = now - startTime;
		
		if (elapsed < interval) {
			interval = Math.min(interval * 4, MAXIMUM_RETRY_INTERVAL);
		}
		else {
			interval = INITIAL_RETRY_INTERVAL;
		}
		
		PLog.out(TAG, "Rescheduling connection in " + interval + "ms.");
		
		mPrefs.edit().putLong(PREF_RETRY, interval).commit();

		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, now + interval, pi);
	}
	
	/**
	 * True only when the active network exists and is Wi-Fi.
	 */
	public boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Copies only content and sender uid and sets the title to the app name; type, webUrl,
	 * recevieId and sendtime keep their defaults.
	 */
	public PushMessage decodePushMsg(MQTTChatMsg message)
    {
        PushMessage pushMsg = new PushMessage();
        pushMsg.message = message.content;
        pushMsg.fromId = message.uid;
        pushMsg.msgTitle = NOTIF_TITLE;
        return pushMsg;
    }
	
	public class PushMessage{
        public String soundUrl;
        public String imageUrl;
        private String type = "";
        private String webUrl = "";
        private String recevieId = "";
        private String fromId;
        private long sendtime;
        public String message = "信息解析失败";
        public String msgTitle;
        public UserInfo mUser;
    }
	
	/**
	 * Called from onCreate; stopTokenUpdateReceiver is its counterpart.
	 */
	public void startTokenUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("supe.tokenupdate");
        registerReceiver(mTokenUpdateBroadcastReceiver, filter);
    }

    /**
     * Nulling the field makes a second call a no-op.
     */
    public void stopTokenUpdateReceiver() {
        if (mTokenUpdateBroadcastReceiver != null) {
            unregisterReceiver(mTokenUpdateBroadcastReceiver);
            mTokenUpdateBroadcastReceiver = null;
        }
    }
    
    /**
     * Only messages with msgType "android_notify" go on, and they are handed to mHanlder so
     * processing starts on the main looper.
     */
    private MQTTChat.OnReceiveListener mReceiveListener = new MQTTChat.OnReceiveListener() {
        
        @Override
        public void onReceivedMsg(MQTTChatMsg msg) {
            PLog.out("PushService onReceiveMsg ..");
            if(msg!= null && "android_notify".equals(msg.msgType)){
                PLog.out("PushService onReceiveMsg .." + msg.content);
                Message outMsg = new Message();
                outMsg.what = MSG_ID_GETUSERINFO;
                outMsg.obj = msg;
                mHanlder.sendMessage(outMsg);
            }
        }
        
        @Override
        public void onReceivedHistoryMsg(MQTTChatMsg[] obj) {
            
        }
    };
    
    /**
     * In debug mode it only resolves a host name on a background thread and discards the address.
     * Otherwise it sets process-wide JVM proxy properties and a default Authenticator when
     * ConfigIni.miniVer contains "beta" or "dev", and removes those properties for any other
     * value. The Authenticator answers only proxy requests and returns null for all others.
     */
    public void proxySetting()
    {
        if(Configure.getConfigInfo().boolDebugMode)
        {
            // 初始化dns
            Thread thread=new Thread(new Runnable()
            {
                public void run()
                {
                    try {
                        String address=InetAddress.getByName("www.service.example").getHostAddress();
                    } catch (UnknownHostException e) {
                    }
                }
            });
            thread.start();
            
        }
        else{
            Properties props= System.getProperties();
            String path = ConfigIni.miniVer;
            if(path != null && path.contains("beta")){
                props.setProperty("http.proxyHost", "203.0.113.151");
                props.setProperty("http.proxyPort", "31281");
                props.setProperty("https.proxyHost", "203.0.113.151");
                props.setProperty("https.proxyPort", "31281");
                props.setProperty("socksProxyHost", "203.0.113.151");
                props.setProperty("socksProxyPort", "31281");
                props.setProperty("http.proxyUser", "PROXY_USER");
                props.setProperty("http.proxyPassword", "PROXY_PASSWORD");
                
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (getRequestorType() != RequestorType.PROXY) return null;
                        return new PasswordAuthentication("PROXY_USER", "PROXY_PASSWORD".toCharArray());
                    }
                });
            } else if (path != null && path.contains("dev")) {
                props.setProperty("http.proxyHost", "203.0.113.149");
                props.setProperty("http.proxyPort", "31281");
                props.setProperty("https.proxyHost", "203.0.113.149");
                props.setProperty("https.proxyPort", "31281");
                props.setProperty("socksProxyHost", "203.0.113.149");
                props.setProperty("socksProxyPort", "31281");
                props.setProperty("http.proxyUser", "PROXY_USER");
                props.setProperty("http.proxyPassword", "PROXY_PASSWORD");
                
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (getRequestorType() != RequestorType.PROXY) return null;
                        return new PasswordAuthentication("PROXY_USER", "PROXY_PASSWORD".toCharArray());
                    }
                });
            }
            else{
                props.remove("http.proxyHost");
                props.remove("http.proxyPort");
                props.remove("https.proxyHost");
                props.remove("https.proxyPort");
                props.remove("socksProxyHost");
                props.remove("socksProxyPort");
                props.remove("http.proxyUser");
                props.remove("http.proxyPassword");
            }
        }
    }
}
