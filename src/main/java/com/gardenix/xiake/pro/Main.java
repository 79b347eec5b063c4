/*
 * Hosts the app's pages and runs its lifecycle. Construction performs startup: window flags,
 * config, background services, chat connection, a home-key watcher, the intro or welcome page,
 * deep links, delayed storage checks and the launch intent. openLink is the central router: it
 * turns a Link into a tab switch, a popup page, an in-app web page or an external intent, and adds
 * login info for https app hosts. Chat callbacks, logout and badge updates do their blocking work
 * on worker threads and post UI changes through the shared handler. inBackground, exitPending and
 * the tjQueue/tjSending pair are the mutable state that several threads and timers share.
 */
package com.gardenix.xiake.pro;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.adv.AdvConfigure;
import com.gardenix.common.adv.AdvInfo;
import com.gardenix.common.login.OnLoginListener;
import com.gardenix.common.mqttchat.GroupManager;
import com.gardenix.common.mqttchat.IMTokenHelper;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTConnection;
import com.gardenix.common.mqttchat.PushMsgClient;
import com.gardenix.common.mqttchat.PushService;
import com.gardenix.common.player.PlayerTimeRecoder;
import com.gardenix.common.qrcodescan.OnHandleDecodeResultListener;
import com.gardenix.common.qrcodescan.ScanPage;
import com.gardenix.common.share.ShareReflect;
import com.gardenix.common.statistics.ThirdPartyStat;
import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.Toast;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.framework.IPage;
import com.gardenix.framework.NetworkMonitor;
import com.gardenix.framework.PluginBase;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.msgs.MessageListPage;
import com.gardenix.msgs.MsgListCache;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.ServiceUtils;
import com.gardenix.services.xiakeappupdate.AppUpdateClient;
import com.gardenix.setting.StorageMgrPage;
import com.gardenix.utils.AudioFocusUtils;
import com.gardenix.utils.LogWriter;
import com.gardenix.utils.PLog;
import com.gardenix.utils.StorageMgr;
import com.gardenix.utils.Utils;
import com.gardenix.utils.WebViewProxySetting;
import com.gardenix.utils.XiaKeInvoker;
import com.gardenix.utils.dn.DnFile;
import com.gardenix.yun.AliYun;
import com.yypay.sdk.YYPay;
import com.zxinsight.MLink;
import com.zxinsight.MagicWindowSDK;
import com.zxinsight.Session;
import com.zxinsight.mlink.MLinkCallback;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be created with an Activity as its Context, because initialize and several methods cast
 * getContext() to Activity.
 */
public class Main extends PluginBase {

	/**
	 * Both actions are handled by handleLaunchIntent. ACTION_MSGLIST is also the action of the
	 * chat notification's PendingIntent, so tapping that notification lands on the message tab.
	 */
	public static final String ACTION_MSGLIST = "poco.yuepai.msglist";
	public static final String ACTION_START_PUSH = "poco.yuepai.push";

	/**
	 * Its home-press callback sets inBackground and schedules autoCloseTask; onRelease detaches
	 * the listener.
	 */
	protected HomeWatcher homeWatcher;
	private RelativeLayout guideLayout;
	private ImageView guideImage;
	/**
	 * Bound to the looper of the thread that constructs Main. Worker threads in this class post
	 * every UI update through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Volatile because it is read in confirmExit and cleared by exitResetTask after a delay.
	 */
	private volatile boolean exitPending;
	/**
	 * Set on a home press and cleared in onStart. autoCloseTask and the failed-connect toast in
	 * connectListener both read it.
	 */
	protected boolean inBackground = false;
	/**
	 * Non-null only while a logout request is in flight; both logout outcomes dismiss it and reset
	 * it to null.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created hidden in initialize; only proxySetting makes it visible and changes its text.
	 */
	private TextView devModeLabel;

	/**
	 * Rereads the stored config whenever a "supe.tokenupdate" broadcast arrives, so Configure
	 * picks up a token written elsewhere. A read failure is only printed and the receiver returns
	 * normally.
	 */
	private BroadcastReceiver tokenUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Configure.readConfig(getContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			PLog.out("update token");
		}
	};

	/**
	 * Posted 30 minutes after a home press and removed in onStart. The inBackground check still
	 * guards the case where it runs after the app has returned to the foreground.
	 */
	private Runnable autoCloseTask = new Runnable() {
		@Override
		public void run() {
			if (inBackground) {
				PLog.out("app auto close");
				exit();
			}
		}
	};

	/**
	 * Both callbacks move their UI work onto the handler, so the notification and badge refresh
	 * run on the handler's thread whichever thread delivers the message.
	 */
	private MQTTChat.OnReceiveListener msgReceiveListener = new MQTTChat.OnReceiveListener() {

        @Override
        public void onReceivedHistoryMsg(MQTTChatMsg[] msgs) {
            // A null or empty batch does nothing. Only the first message's destination is checked,
            // so a batch whose first entry is a group message is skipped as a whole.
            if (msgs != null && msgs.length > 0) {
                if ("group".equals(msgs[0].msgDst)) return;// 忽略群消息
            } else {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateMsgNotification();
                    notifyMsgNumberChanged();
                }
            });
        }

        @Override
        public void onReceivedMsg(MQTTChatMsg msg) {
            if (msg == null) return;
            if ("group".equals(msg.msgDst)) return;// 忽略群消息
            handler.post(new Runnable() {

                @Override
                public void run() {

                    updateMsgNotification();
                    notifyMsgNumberChanged();

                }
            });
        }
    };

	/**
	 * onConnecting and onAutoReconnecting need no action; the other callbacks drive reconnects and
	 * the unread badge.
	 */
	private MQTTConnection.ConnectListener connectListener = new MQTTConnection.ConnectListener() {
		@Override
		public void onConnecting() {

		}

		@Override
		public void onAutoReconnecting() {

		}
		@Override
		public void onConnectLost(boolean forceDisconnect) {
			// A forced disconnect clears the login through notifyForceOffline. Any other loss
			// reconnects through startChatMsgMonitor, which reconnects only while a uid is stored.
			if (forceDisconnect) {
				notifyForceOffline();
			} else {
				startChatMsgMonitor();
				Toast.makeText(getContext(), "已掉线，重连中...", 0).show();
			}

		}

		@Override
		public void onConnected(boolean result) {
			if (!result) {
				if (!inBackground) {
					Toast.makeText(getContext(), "登陆失败，30秒后重试", 0).show();
				}
				// Retries after 30 000 ms, but only if the chat is still disconnected by then, so
				// an auto-reconnect that already succeeded is not followed by a second connect.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!MQTTChat.getInstance().isConnected()) {
							startChatMsgMonitor();
						}
					}
				}, 30*1000);
			} else {
				// A successful connect refreshes the unread-count badge.
				notifyMsgNumberChanged();
			}
		}

		@Override
		public void onAutoReconnected(boolean result) {
			if (result) {
				// After an automatic reconnect succeeds, group state is rebuilt for the current
				// uid.
				GroupManager.getInstance().initGroupManager(Configure.getLoginUid());
			}
		}
	};

	/**
	 * Casts the PluginBase singleton, so this throws ClassCastException if that singleton is not a
	 * Main.
	 */
	public static Main getInstance() {
		PluginBase p = PluginBase.getInstance();
		return (Main)p;
	}

	public Main(Context context) {
		super(context);
		initialize(context);
	}

    /**
     * URLs waiting for sendTj's worker, used FIFO. Access is synchronized on the list itself.
     * tjSending is true while a worker thread owns the draining loop.
     */
    private ArrayList<String> tjQueue = new ArrayList<String>();
    private boolean tjSending = false;

    /**
     * Parses text shaped like "{a=1, b=2}". The outer braces are stripped, the rest is split on
     * commas, and each side of the first '=' is trimmed, giving a→"1" and b→"2". A pair is skipped
     * if it has no '=', starts with '=', or has nothing after it ("c=" is dropped). A later
     * duplicate key overwrites the earlier one. Null or empty input returns an empty map.
     */
    private Map<String, String> parseKeyValues(String str) {
        Map<String, String> out = new HashMap<String, String>();
        if (TextUtils.isEmpty(str)) return out;

        if (str.charAt(0) == '{') {
            str = str.substring(1);
        }
        if (str.length() > 1 && str.charAt(str.length() - 1) == '}') {
            str = str.substring(0, str.length() - 1);
        }

        String[] strings = str.split(",");
        for (String pair : strings) {
            if (TextUtils.isEmpty(pair)) continue;
            int pos = pair.indexOf("=");
            if (pos <= 0 || pos + 1 >= pair.length()) continue;
            String key = pair.substring(0, pos).trim();
            String value = pair.substring(pos + 1, pair.length()).trim();
            out.put(key, value);
        }
        return out;
    }

    public void checkAppUpdate() {
        checkAppUpdate(null);
    }

    /**
     * Builds a new client on each call. A null listener is accepted; the no-argument overload
     * passes null.
     */
    public void checkAppUpdate(AppUpdateClient.OnCheckUpdateListener l) {
        AppUpdateClient c = new AppUpdateClient(getContext());
        c.setOnCheckFinishListener(l);
        c.checkUpdate();
    }

    /**
     * Runs the whole startup once from the constructor. Steps are ordered so the config is loaded
     * before anything reads Configure, and the home page is active before any popup is pushed over
     * it.
     */
    private void initialize(Context context) {
        Activity act = (Activity)context;

        // Sets the hardware-acceleration window flag through reflection. If the field or method is
        // missing, the exception is swallowed and startup continues.
        try {
            Field f = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED");
            if (f != null) {
                int flag = f.getInt(null);
                Method m = Window.class.getMethod("setFlags", int.class, int.class);
                if (m != null) {
                    m.invoke(act.getWindow(), flag, flag);
                }
            }
        } catch (Exception e) {
        }

        // WebView debugging is turned on only when the installed app is marked debuggable. The
        // method is static, so it is invoked with a null target.
        try {
            Method m = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
            if (m != null && (act.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                PLog.out("web debug mode");
                m.invoke(null, true);
            }
        } catch (Exception e) {
        }

        // The label sits centered over all pages and stays hidden until proxySetting decides to
        // show it.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		devModeLabel = new TextView(getContext());
		devModeLabel.setTextColor(Color.RED);
		devModeLabel.setText("开发者模式");
		addView(devModeLabel, lp);
		devModeLabel.setVisibility(View.GONE);
		
        // A failed read is only printed, and startup continues with whatever Configure already
        // holds.
        try {
			Configure.readConfig(getContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
        startTokenUpdateReceiver();

        ResourceTransferClient.getInstance().startService(getContext());

        AliYun.getInstance(getContext());
        AppInfo.checkAPPStatus();

        AudioFocusUtils.initAudioFocus(getContext());
        PlayerTimeRecoder.init(getContext());

        ThirdPartyStat.initStat(getContext());

        // Image cache on external storage. It is capped at 1024*1024*1024 bytes (1 GiB) and
        // fetched with 3 threads.
        DnFile.setDefaultCachePath(Utils.getSdcardPath() + "/Dowhat/local/pageimgcache");
        DnFile.setDefaultCacheSize(1024 * 1024 * 1024);
        DnFile.setDefaultThreadPool(3);
        
        Utils.init(act);
        // Does nothing unless a login uid is stored.
        openPushService();

        // Applies the process-wide proxy properties before the later network calls. Passing null
        // skips the WebView-specific proxy.
        proxySetting(null);

        // Registers the chat listeners even when logged out; the server connection is attempted
        // only with a uid.
        startChatMsgMonitor();

        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        homeWatcher = new HomeWatcher(context.getApplicationContext());
        homeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {

            @Override
            public void onHomePressed() {
                PLog.out("onHomePressed");
                inBackground = true;
                // 30*60*1000 = 1 800 000 ms, after which autoCloseTask exits if the app is still
                // in the background.
                handler.postDelayed(autoCloseTask, 30*60*1000); //半个小时自动退出application

                // Gives the active page a synthetic HOME key-down so it can react to leaving the
                // foreground.
                if (activePage != null) {
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
                    activePage.onActivityKeyDown(KeyEvent.KEYCODE_HOME, event);
                }

                Configure.saveConfig(getContext());
            }

            @Override
            public void onHomeLongPressed() {
                Configure.saveConfig(getContext());
            }
        });
        homeWatcher.startWatch();

        NetworkMonitor.getInstance().startMonitor(context);
        openHomePage();
        IPage bootPage;
        // The intro is shown on first run, or when a saved version exists and differs from the
        // current version without suffix. A null savedAppVer leaves only the first-run test.
        if (Configure.isFirstRun() || (Configure.savedAppVer != null && !Configure.savedAppVer.equals(Utils.getAppVersionNoSuffix(getContext())))) {
            IntroPage introPage = new IntroPage(context);
            introPage.setImageResources(new int[] {
					R.drawable.intro_1,
				    R.drawable.intro_2,
				    R.drawable.intro_3,
            });
            // Finishing the intro pops it and then checks for updates, so the update prompt does
            // not appear over the intro.
            introPage.setCompleteListener(new Runnable() {
                @Override
                public void run() {
                    popPopupPage();
                    checkAppUpdate();
                }
            });
            popupPage(introPage);
        } else {
            // Welcome page path. Display time defaults to 3000 ms; a boot-screen ad's timeShow
            // replaces it, clamped to 2000..10000, so 15000 becomes 10000 and 500 becomes 2000.
            bootPage = PageLoader.loadPage(PageLoader.PAGE_WELCOME, context);
            popupPage(bootPage);
            int bootTime = 3000;
            AdvInfo advInfo = AdvConfigure.getAdvInfo("bootscreen");
            if (advInfo != null) {
                bootPage.callMethod("setAdvInfo", advInfo);
                bootTime = advInfo.timeShow;
                if (bootTime > 10 * 1000) bootTime = 10 * 1000;
                if (bootTime < 2 * 1000) bootTime = 2 * 1000;
            }
            final IPage _bootPage = bootPage;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The update check is deferred until the welcome page closes.
                    closePopupPage(_bootPage);
                    checkAppUpdate(); //boot page关闭后，检测版本
                }
            }, bootTime);
        }

        Activity activity = (Activity) context;
        Session.setAutoSession(((Activity) context).getApplication());
        registerMLinkCallbacks(activity);
        // A launch URI is routed once and then cleared from the intent, so onResume does not route
        // it again. Without a URI, checkYYB runs instead.
        Uri uri = activity.getIntent().getData();
        if (uri != null) {
            MLink.getInstance(activity).router(activity, uri);
            activity.getIntent().setData(null);
        } else {
            MLink.getInstance(activity).checkYYB();
        }
        MLink.getInstance(activity).deferredRouter();

		// Storage-size warning after 2000 ms. The SD-card check below fires after 1000 ms, so its
		// message comes first.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkStorageWarning();    //是否空间不足
			}
		}, 2000);
		handler.postDelayed(new Runnable() { //SD卡是否可用
			@Override
			public void run() {
				if (!isSdCardReady()) {
					Utils.msgBox(getContext(), "SD卡不可用或未放置SD卡,部分功能可能无法正常使用");
				} else {
					// 50*1024*1024 = 52 428 800 bytes of free space is the warning threshold.
					if (Utils.getSdcardAvaiableSize() < 50*1024*1024) {
						Utils.msgBox(getContext(), "SD卡存储空间小于50M,部分功能可能无法正常使用");
					}
				}
			}
		}, 1000);
		
		XiaKeInvoker.check(context);
    
        RequestUtils.getAdList();

        // Handles an activity started from the chat notification or the push action.
        handleLaunchIntent(((Activity)context).getIntent());
	}

	/**
	 * Only the two message actions are handled, and only while logged in; any other intent is
	 * ignored.
	 */
	private void handleLaunchIntent(Intent intent) {
		// 处理消息弹出跳转消息提示页
		if (intent != null && (ACTION_MSGLIST.equals(intent.getAction())
				|| ACTION_START_PUSH.equals(intent.getAction()))) {
			if (Configure.isLogin()) {
                openHomePage(IndexPage.BottomNavigationBar.CHOOSE_MESSAGE);
			}
		}
	}

    /**
     * The type value goes to showTopBar. openLink passes 2 for inner_web links and 0 for untyped
     * links.
     */
    private void openWebPage(String url, int type) {
        IPage p = PageLoader.loadPage(PageLoader.PAGE_WEB, getContext());
        p.callMethod("loadUrl", url);
        p.callMethod("setPopupPage", true);
        p.callMethod("setBottomBarVisible", false);
        p.callMethod("showTopBar", type);
        popupPage(p);
    }

    /**
     * An "openLink" route with a "url" parameter is sent to openLink. Any route without a
     * registered key only logs.
     */
    private void registerMLinkCallbacks(Context context) {
        MLink mLink = MLink.getInstance(context);
        mLink.registerDefault(new MLinkCallback() {
            @Override
            public void execute(Map params, Uri uri, Context context) {
                PLog.out("-- execute default --");
            }
        });
        mLink.register("openLink", new MLinkCallback() {
            @Override
            public void execute(Map params, Uri uri, Context context) {
                String url = (String) params.get("url");
                if (url != null) {
                    openLink(url);
                }
            }
        });
    }

    /**
     * True only when storage is mounted and the configured save path exists and is writable; a
     * null save path counts as not ready.
     */
    private boolean isSdCardReady() {
    	boolean ready = false;
    	String state = Environment.getExternalStorageState();
    	if(Environment.MEDIA_MOUNTED.equals(state)) { //如果SD卡存在
    		 String savePath = Configure.getSavePath();
    		 if (savePath != null && new File(savePath).canWrite()) ready = true;
    	}
    	return ready;
    }
    
    /**
     * computeSize is started on a new thread. The callback removes itself on its first run, so one
     * compute shows at most one dialog.
     */
    private void checkStorageWarning() {
    	(new Thread(new Runnable() {
			@Override
			public void run() {
				StorageMgr.getInstance().computeSize();
				StorageMgr.getInstance().addComputeCallback(new Runnable() {
					@Override
					public void run() {
						StorageMgr.getInstance().removeComputeCallback(this);

						if (StorageMgr.getInstance().isWarning()) {
							String msg = "您的缓存文件大小已有"+StorageMgr.getInstance().formatFileSize(StorageMgr.getInstance().getCacheSize())+"，是否需要清理？";
							AlertDialog d = new AlertDialog(getContext());
							d.setText("缓存清理", msg);
							d.setPositiveButton("去清理", new View.OnClickListener() {
														
								@Override
								public void onClick(View view) {
									StorageMgrPage pp = new StorageMgrPage(getContext());
									popupPage(pp);
								}
							});
							d.setNegativeButton("取消", null);
							d.show();
						}
					}
				});
			}
		})).start();
    }
	
	/**
	 * Going back to a page reuses setActivePage with the given parameters.
	 */
	@Override
	protected IPage backToPage(int pageId, Object[] params) {
		return setActivePage(pageId, params);
	}

	/**
	 * The overlay is built once, lazily, as a translucent black layer with a full-width image 20
	 * real pixels shorter than the screen. Later calls only swap the image and show the layer
	 * again; tapping the image hides it.
	 */
	public void addGuide(int resId) {
		Context context = getContext();
		if (guideLayout == null) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	    	guideLayout = new RelativeLayout(context);
	    	guideLayout.setBackgroundColor(0xAA000000);
			addView(guideLayout, lp);
			
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(Utils.getScreenW(), Utils.getScreenH() - Utils.getRealPixel2(20));
			guideImage = new ImageView(context);
			guideImage.setScaleType(ImageView.ScaleType.FIT_XY);
			guideLayout.addView(guideImage, lp2);
			guideImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					guideLayout.setVisibility(View.GONE);
				}
			});
			
			guideLayout.setVisibility(View.GONE);
		}
		
		guideLayout.setVisibility(View.VISIBLE);	
		guideImage.setImageResource(resId);
	}
	
	@Override
	protected IPage createPage(int pageId) {
		return PageLoader.loadPage(pageId, getContext());
	}

	/**
	 * Cancels the notification that updateMsgNotification posts under the same id.
	 */
	public void clearMsgNotification() {
		NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(PushService.NOTIF_CHAT_ID);
	}

	/**
	 * Back-to-exit. The first press shows a toast and arms exitPending for 3000 ms; a second press
	 * inside that window exits, and after it the next press only warns again.
	 */
	public void confirmExit(Context context) {
		if (!exitPending) {
			Toast.makeText(context, "再按一次返回键将退出应用", 0).show();
			exitPending = true;
			Handler handler = new Handler();
			handler.postDelayed(exitResetTask, 3000);
		} else {
			exit();
		}
	}

	private Runnable exitResetTask = new Runnable() {
		@Override
		public void run() {
			exitPending = false;
		}
	};

	// 退出
	public void exit() {
		NetworkMonitor.getInstance().stopMonitor();
		stopChatMsgMonitor();
		ResourceTransferClient.getInstance().exit();
		RequestContoller.getInstance().stopAll();

		((Activity)getContext()).finish();
	}

	/**
	 * Shows the progress dialog, then calls the logout service on a worker thread. uid and token
	 * are sent only when config info exists; otherwise an empty JSON object is sent. The outcome
	 * is handled back on the handler.
	 */
	public void logout(final String uid, final String token) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		MessageListPage.clearUpdateHistoryState();
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getContext());
		}
		progressDialog.setMessage("正在退出...");
		progressDialog.show();
		(new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject result = new JSONObject();
				try {
					if (Configure.getConfigInfo(false) != null) {
						result.put("access_token", token);
						result.put("user_id", uid);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				final boolean logout = ServiceUtils.logout(result);

				handler.post(new Runnable() {
					@Override
					public void run() {
						// Local state is cleared only when the server logout succeeds; on failure
						// the user stays logged in and gets a retry toast. notifyMsgNumberChanged
						// runs after the login info is cleared, so the count it reads uses the
						// cleared uid.
						if (logout) {
							MsgListCache.getInstance().clear();

							closeAllPopupPage();
							stopPushService();
							stopChatMsgMonitor();
							Configure.clearLoginInfo();
							Configure.saveConfig(getContext());
							notifyMsgNumberChanged();
							openHomePage(IndexPage.BottomNavigationBar.CHOOSE_HOME);
							ResourceTransferClient.getInstance().logout();
                            GroupManager.getInstance().clear(uid);

							Event.sendEvent(EventId.LONGOUT_ACTION,"");
							// Refreshes the token straight after logout.
							IMTokenHelper.updateToken();			  //退出之后立即刷新token
							Toast.makeText(getContext(), "退出成功", 1).show();
							PushMsgClient.getInstance().notifyConfigChanged();
						} else {
							Toast.makeText(getContext(), "退出登录失败，请检查网络并重试", 1).show();
						}

						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				});
			}
		})).start();
	}

	/**
	 * uid and token are captured before clearLoginInfo wipes them, because the dialog's callbacks
	 * later pass them to logout. Push, chat and stored login are cleared before the dialog is
	 * shown.
	 */
	public void notifyForceOffline() {
		final String uid = Configure.getLoginUid();
		final String token = Configure.getLoginToken();
		stopPushService();
		stopChatMsgMonitor();
		notifyMsgNumberChanged();
		Configure.clearLoginInfo();
		Configure.saveConfig(getContext());

		AlertDialog dialog = new AlertDialog(getContext());
		dialog.setText("提示", "另一个用户正在登录此账号，你已被强制下线");
		dialog.setPositiveButton("重新登录", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAllPopupPage();
				openLoginPage();
			}
		});
		// The confirm button and a dialog cancel take the same route: home tab, then server
		// logout. Touching outside is disabled, so it cannot trigger that cancel path.
		dialog.setNegativeButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHomePage(IndexPage.BottomNavigationBar.CHOOSE_HOME);
				logout(uid, token);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				openHomePage(IndexPage.BottomNavigationBar.CHOOSE_HOME);
				logout(uid, token);
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Reads the unread count on a worker thread and applies it on the handler. If no IndexPage
	 * instance exists, the count is dropped.
	 */
	public void notifyMsgNumberChanged() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				final int unreadCount = MQTTChat.getUnreadMsgCount(Configure.getLoginUid());

				handler.post(new Runnable() {
					@Override
					public void run() {
						IndexPage indexPage = IndexPage.getInstance();
						if (indexPage != null) {
							indexPage.updateMsgNumber(unreadCount);
						}
					}
				});
			}
		})).start();
	}

	/**
	 * The payment SDK inspects the result first; the return value still comes from the base class.
	 */
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		YYPay.parseResult(requestCode, resultCode, data);
		return super.onActivityResult_2(requestCode, resultCode, data);
	}

	/**
	 * The top page gets the back key first. If it is unhandled on the index page with no popup, or
	 * if goBack finds nothing to return to, the exit confirmation runs. Returns true in every
	 * case.
	 */
	@Override
	public boolean onBack() {
		boolean handled = false;
		notifyMsgNumberChanged();

        if (topPage != null) {
            handled = topPage.onBack();
        }

        if (getCurrentPage() == PageLoader.PAGE_INDEX && topPopupPage == null && !handled) {
            confirmExit(getContext());
        }else if (!handled && !goBack()) {
            confirmExit(getContext());
		}

		return true;
	}

	/**
	 * Flushes logs and config and unregisters the receiver before killing the process; nothing
	 * placed after killProcess would run.
	 */
	@Override
	public void onClose() {
		super.onClose();
		PLog.out("supe onDestroy");
		LogWriter.getInstance().close();
		Configure.saveConfig(getContext());
		stopTokenUpdateReceiver();
		Session.onKillProcess();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Rebuilds per-user state after login: chat connection, push, message cache, transfers, app
	 * info, group list, then the login event.
	 */
	public void onLogin() {
		startChatMsgMonitor();
		openPushService();
		MsgListCache.getInstance().clear();
		MsgListCache.getInstance().read(getContext());
		PushMsgClient.getInstance().notifyConfigChanged();
		ResourceTransferClient.getInstance().login();
		AppInfo.updateFromServer();
        GroupManager.getInstance().getGroupListData(Configure.getLoginUid());
        Event.sendEvent(EventId.LONGIN_ACTION, "");
	}

	/**
	 * Also routes notification taps that reach a running activity.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ShareReflect.getInstance(getContext()).sinaResponseHandle(intent);
        handleLaunchIntent(intent);
	}
	
	/**
	 * Closes popups and the top page before removing views, then drops chat and the home-key
	 * listener.
	 */
	@Override
	public void onRelease() {
		closeAllPopupPage();
        if (topPage != null) {
            topPage.onClose();
        }
		this.removeAllViews();
		stopChatMsgMonitor();
		if (homeWatcher != null) {
			homeWatcher.setOnHomePressedListener(null);
		}
	}

    /**
     * The first onResume comes right after initialize, which has already routed the launch URI, so
     * deep-link handling is skipped that one time.
     */
    private boolean firstResume = true;

	@Override
	public void onResume() {
		Session.onResume(getContext());
		super.onResume();
		if (!firstResume) {
			Uri uri = ((Activity)getContext()).getIntent().getData();
			if (uri != null) {
				MagicWindowSDK.getMLink().router(uri);
				((Activity)getContext()).getIntent().setData(null);
			} else {
				MLink.getInstance(getContext()).checkYYB();
			}
		}
        firstResume = false;
	}

	/**
	 * Returning to the foreground cancels the pending auto-close.
	 */
	@Override
	public void onStart() {
		if (inBackground) {
			inBackground = false;
			handler.removeCallbacks(autoCloseTask);
		}
		super.onStart();
	}

	/**
	 * Does nothing while no login uid is stored. The caller's uid and name become the other party
	 * in the four-argument form.
	 */
	public void openChatPage(String uid, String userName) {
		String myUid = Configure.getLoginUid();
		String myName = Configure.getNickname();
		if (myUid == null || myUid.length() <= 0) return;

		openChatPage(myUid, uid, myName, userName);
	}

	public void openChatPage(String selfUserId, String otherUserId, String mySelfName, String otherUserName) {
		final IPage p = PageLoader.loadPage(PageLoader.PAGE_CHAT, getContext());
		// setUserId takes the other user's id first, then this user's id, then the names in the
		// same order.
		p.callMethod("setUserId", otherUserId, selfUserId, otherUserName, mySelfName);
		popupPage(p, true);
	}

	public void openHomePage() {
		openHomePage(-1);
	}

	/**
	 * A tabIndex of 0 or less, including the -1 from the no-argument form, leaves the current tab.
	 * A failing switchTo is ignored.
	 */
	public void openHomePage(int tabIndex) {
		closeAllPopupPage();
		IPage index = setActivePage(PageLoader.PAGE_INDEX, null);
		if (index != null && tabIndex > 0) {
			try {
				index.callMethod("switchTo", tabIndex);
			} catch (Exception e) {
			}
		}
	}

    public void openLink(String link) {
        openLink(new Link(link));
    }

    /**
     * Resolves the effective URL, appends query values, then dispatches on link.type; an empty or
     * null type opens an in-app web page.
     */
    public void openLink(Link link) {
        if (link == null) return;
        String _link = link.url;

        PLog.out("openLink:" + _link);

        if (!TextUtils.isEmpty(link.urlWifi) && ((Utils.isWifi() || TextUtils.isEmpty(_link)))) {
            _link = link.urlWifi;
        }

        if (_link == null) return;

        if (link.valuesForUrl != null) {
		for (Map.Entry<String, String> entry : link.valuesForUrl.entrySet()) {
			if (entry.getValue() != null) {
				_link = _link.contains("?") ? (_link+"&"+entry.getKey()+"="+URLEncoder.encode(entry.getValue())):(_link+"?"+entry.getKey()+"="+URLEncoder.encode(entry.getValue())); 
			}
		}
        }

        if (link != null && link.type != null && link.type.length() != 0) {

            if (link.values != null) {
                // A "tjurl" value is queued for a background GET before the link is opened.
                String tjUrl = link.values.get("tjurl");
                if (tjUrl != null && tjUrl.length() > 0) {
                    sendTj(tjUrl);
                }
            }

            if ((link.type.equals("inner_web") || link.type.equals("outside_web"))
                    && isAppHost(_link)) {
                JSONObject result = new JSONObject();
                try {
                    result.put("token", Configure.getLoginToken());
                    result.put("user_id", Configure.getLoginUid());
                    result.put("token_expirein", Configure.getLoginTokenExpireIn());
                    result.put("app_ver", Utils.getAppVersionNoSuffix(getContext()));
                } catch (JSONException e) {
                }

                String anchor = null;
                int os = _link.indexOf('#');
                if (os != -1) {
                    anchor = _link.substring(os);
                    _link = _link.substring(0, os);
                }
                String loginInfoValue = URLEncoder.encode(result.toString());
                if (_link.contains("?")) {
                    _link = _link + "&login_info=" + loginInfoValue;
                } else {
                    _link = _link + "?login_info=" + loginInfoValue;
                }

                if (anchor != null) {
                    _link += anchor;
                }
            }

            if (link.type.equals("inner_web")) {

                // Both versions are turned into floats by dropping the dots and placing one dot
                // after the first digit. "2.10.1" becomes 2.101 and "2.9.0" becomes 2.90, so 2.90
                // < 2.101 and the web page opens. If the app version is at least comp_ver,
                // comp_url is opened instead. A parse failure falls back to the web page.
                boolean compVerGreat = false;
                if (link.values != null) {
                    String comp_link = link.values.get("comp_url");
                    String comp_ver = link.values.get("comp_ver");

                    if (comp_link != null && comp_link.length() > 0 && comp_ver != null && comp_ver.length() > 0) {
                        comp_ver = comp_ver.replace(".", "");
                        if (comp_ver.length() > 1) {
                            String dot = comp_ver.substring(0, 1);
                            String prefix = comp_ver.substring(1);
                            comp_ver = dot + "." + prefix;
                        }
                        try {
                            String app_ver = Utils.getAppVersionNoSuffix(getContext()).replace(".", "");
                            if (app_ver.length() > 1) {
                                String dot = app_ver.substring(0, 1);
                                String prefix = app_ver.substring(1);
                                app_ver = dot + "." + prefix;
                            }
                            float current = Float.parseFloat(app_ver);
                            float comp = Float.parseFloat(comp_ver);
                            if (current >= comp) {
                                compVerGreat = true;
                                openLink(comp_link);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                if (!compVerGreat) {
                    openWebPage(_link, 2);
                }
            } else if (link.type.equals("outside_web")) {
                Uri uri = Uri.parse(_link);
                Intent it  = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    getContext().startActivity(it);
                } catch (Exception e) {
                }
            } else if (link.type.equals("inner_app")) {
                if (link.values != null) {
                    String pidString = link.values.get("pid");
                    if (pidString != null && pidString.length() > 0) {
                        try {
                            int pid = Integer.parseInt(pidString);
                            if (pid == PageLoader.PAGE_INDEX) {
                                openHomePage();
                            } else if (pid == PageLoader.PAGE_SHARE_HOME) {
                                openHomePage(IndexPage.BottomNavigationBar.CHOOSE_HOME);
                            } else if (pid == PageLoader.PAGE_MINE) {
                                openHomePage(IndexPage.BottomNavigationBar.CHOOSE_MINE);
                            } else if (pid == PageLoader.PAGE_MESSAGE) {
                                openHomePage(IndexPage.BottomNavigationBar.CHOOSE_MESSAGE);
                            } else if (pid == PageLoader.PAGE_STAR_HOME) {
                                openHomePage(IndexPage.BottomNavigationBar.CHOOSE_STAR_HOME);
                            } else {
                                IPage p = PageLoader.loadPage(pid, getContext());
                                if (p != null) {
                                    p.callMethod("setParams", link.values);
                                    popupPage(p, false);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }

            } else if (link.type.equals("outside_app")) {
            }

        } else {
            // 未指定跳转类型时用内置网页打开
            openWebPage(_link, 0);
        }
    }

    private static boolean isAppHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null || !"https".equalsIgnoreCase(Uri.parse(url).getScheme())) return false;
        return host.toLowerCase(Locale.US).endsWith(".app.example");
    }

	/**
	 * 弹出扫码页，扫到二维码时把结果交给listener，扫码页随即关闭
	 */
	public void openQRCodeScanPage(OnHandleDecodeResultListener listener) {
		// The listener is attached before the page is shown.
		ScanPage page = new ScanPage(getContext());
		page.setOnHandleDecodeResultListener(listener);
		popupPage(page, true);
	}

	/**
	 * 扫到的二维码：网址按链接打开，其它内容直接显示
	 */
	public void parseQRCode(String result) {
		if (TextUtils.isEmpty(result)) return;
		String text = result.trim();
		String lower = text.toLowerCase(Locale.US);
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			openLink(text);
		} else {
			Utils.msgBox(getContext(), text);
		}
	}

	/**
	 * The listener is attached after the popup is shown. A successful login runs this class's
	 * onLogin before the login page closes.
	 */
	public void openLoginPage() {
		final IPage p = PageLoader.loadPage(PageLoader.PAGE_LOGIN, getContext());
		p.callMethod("setPhoneNum", Configure.getLoginPhoneNum());
		popupPage(p);
		p.callMethod("setOnLoginListener", new OnLoginListener() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onLogin() {
				Main.this.onLogin();
				closePopupPage(p);
			}
		});
	}

	/**
	 * Only acts while logged in. The uid is committed synchronously as "deviceID" in multi-process
	 * preferences before the push service is started.
	 */
	public void openPushService() {
		String uid = Configure.getLoginUid();
		if (uid != null && uid.length() > 0) {
			SharedPreferences sp = getContext().getSharedPreferences("supepush", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("deviceID", uid);
			editor.commit();
			PushMsgClient.getInstance().startPushService(getContext());
		}
	}
	
	/**
	 * In debug mode, only the label changes and the proxy properties are left as they are.
	 * Otherwise miniVer decides: "beta" is checked before "dev", and each sets JVM-wide proxy
	 * properties, a default proxy Authenticator, the optional WebView proxy and the payment SDK
	 * proxy. Any other value removes the properties.
	 */
	public void proxySetting(WebView webview) {
		if (Configure.getConfigInfo().boolDebugMode) {
			devModeLabel.setVisibility(View.VISIBLE);
			devModeLabel.setText("开发者模式");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Name resolution blocks, so it runs off the main thread. An
						// UnknownHostException leaves the plain label text.
						String ip = InetAddress.getByName("www.app.example").getHostAddress();
						final String finalIp = ip;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (finalIp != null) {
									if (finalIp.equals("203.0.113.149")) {
										devModeLabel.setText("开发者模式-开发机");
									} else if (finalIp.equals("203.0.113.151")) {
										devModeLabel.setText("开发者模式-测试机");
									} else {
										devModeLabel.setText("开发者模式-正式环境");
									}
								}
							}
						});

					} catch (UnknownHostException e) {
					}
				}
			}).start();
		} else {
			Properties props = System.getProperties();
			if (ConfigIni.miniVer != null && ConfigIni.miniVer.contains("beta")) {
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
				        // Answers only proxy authentication requests; for any other requestor it
				        // returns null.
				        if (getRequestorType() != RequestorType.PROXY) return null;
				        return new PasswordAuthentication("PROXY_USER", "PROXY_PASSWORD".toCharArray());
				    }
				});
				
				if (webview != null) {
					WebViewProxySetting.setProxy(webview, "203.0.113.151", 31281, "my.Exception.CaughtApplication");
				}
				
				YYPay.proxySetting("203.0.113.151", "31281", "my.Exception.CaughtApplication");
				
				devModeLabel.setVisibility(View.VISIBLE);
				devModeLabel.setText("内测版");
			} else if (ConfigIni.miniVer != null && ConfigIni.miniVer.contains("dev")) {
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
				
				if (webview != null) {
					WebViewProxySetting.setProxy(webview, "203.0.113.149", 31281, "my.Exception.CaughtApplication");
				}
				
				YYPay.proxySetting("203.0.113.149", "31281", "my.Exception.CaughtApplication");
				
				devModeLabel.setVisibility(View.VISIBLE);
				devModeLabel.setText("开发版");
			} else {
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

    /**
     * Queues the URL and starts a worker only if none is running. Checking and setting tjSending
     * under the same lock as the queue means a concurrent call either has its URL picked up by the
     * running worker or starts the next one. Null or empty URLs are ignored.
     */
    public void sendTj(String url) {
        if (url == null || url.length() == 0) return;
        synchronized(tjQueue) {
            tjQueue.add(url);
            if (tjSending) {
                return;
            }
            tjSending = true;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Drains one URL per pass. tjSending is cleared under the lock only when the queue
                // is found empty.
                while (true) {
                    String url = null;
                    synchronized(tjQueue) {
                        if (tjQueue.size() == 0) {
                            // empty, stop
                            tjSending = false;
                            break;
                        }

                        url = tjQueue.remove(0);
                    }

                    // Each request uses 5000 ms connect and read timeouts, and the body is read
                    // and discarded. A failure is logged and the loop moves on to the next URL.
                    try {
                        PLog.out("sendTj:" + url);
                        URL _url = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
                        conn.setDoInput(true);
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        conn.setRequestMethod("GET");
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        byte[] buff = new byte[1024];
                        int read;
                        while ((read = is.read(buff)) != -1) {
                        }
                        is.close();
                        conn.disconnect();
                    } catch (Exception e) {
                        PLog.out("sendTj exception:" + e.getMessage());
                    }

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                        synchronized(tjQueue) {
                            tjSending = false;
                        }
                        break;
                    }
                }
            }
        });

        t.start();
    }

    /**
     * The message listener is removed before it is added, so repeated calls leave one
     * registration. Without a uid it returns before connecting; otherwise the connect runs on a
     * new thread.
     */
    public void startChatMsgMonitor() {
        final MQTTChat chat = MQTTChat.getInstance();
        chat.removeBackgroundMsgReceiveListener(msgReceiveListener);
        chat.addBackgroundMsgReceiveListener(msgReceiveListener);
        chat.addConnectListener(connectListener);

        final String uid = Configure.getLoginUid();
        if (uid == null || uid.length() <= 0) return;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                chat.connectServer(getContext(), uid, false);
            }
        });
        t.start();
    }

	public void startTokenUpdateReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("supe.tokenupdate");
		getContext().registerReceiver(tokenUpdateReceiver, intentFilter);
	}
	
	/**
	 * The listeners are removed before close(), so a connection callback fired during the close
	 * does not reach onConnectLost and its reconnect path.
	 */
	public void stopChatMsgMonitor() {
		final MQTTChat chat = MQTTChat.getInstance();
		if (chat != null) {
            chat.removeConnectListener(connectListener);
            chat.removeBackgroundMsgReceiveListener(msgReceiveListener);
			chat.close();
		}
	}

	public void stopPushService() {
		PushMsgClient.getInstance().stopPushService(getContext());
	}

	/**
	 * Nulling the field turns later calls into no-ops instead of unregistering twice.
	 */
	public void stopTokenUpdateReceiver() {
		if (tokenUpdateReceiver != null) {
			getContext().unregisterReceiver(tokenUpdateReceiver);
			tokenUpdateReceiver = null;
		}
	}
	
	/**
	 * Lights are always on; sound and vibration follow the user's settings. It counts unread
	 * messages and distinct senders, using the map as a set. Three unread from A and two from B
	 * give the text "2 contacts sent 5 messages". With nothing unread it returns without posting.
	 */
	@SuppressWarnings("deprecation")
	public void updateMsgNotification() {
		Notification notification = new Notification();
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		
		int defaultLights = Notification.DEFAULT_LIGHTS;
		ConfigInfo info = Configure.getConfigInfo();
		if(info.boolMsgSound) {
			defaultLights |= Notification.DEFAULT_SOUND;
		}
		if(info.boolMsgVibrate) {
			defaultLights |= Notification.DEFAULT_VIBRATE;
		}
		notification.defaults = defaultLights;
		notification.icon = R.drawable.ic_launcher;
		notification.when = System.currentTimeMillis();

		HashMap<String, Boolean> history = new HashMap<String, Boolean>();
		ArrayList<MQTTChatMsg> allMsgs = new ArrayList<MQTTChatMsg>();
		
		List<MQTTChatMsg> msgs = MQTTChat.getMsgRecord( Configure.getLoginUid());
		if (msgs != null) {
			for (int i=0; i<msgs.size(); i++) {
				if (msgs.get(i).status == MQTTChatMsg.STATUS_UNREADED) {
					if (!history.containsKey(msgs.get(i).uid)) {
						history.put(msgs.get(i).uid, true);
					}
					allMsgs.add(msgs.get(i));
				}
			}	
		}

		if (allMsgs.size() == 0 || history.size() == 0) return;

		String userList = history.size() + "个联系人发了" + allMsgs.size() + "条消息";
		String userInMsg = "收到" + allMsgs.size() + "条消息";
		notification.tickerText = userInMsg;

		// FLAG_UPDATE_CURRENT refreshes the existing PendingIntent and FLAG_IMMUTABLE locks its
		// contents. CLEAR_TOP reuses the running activity, which then reaches handleLaunchIntent.
		Intent intent = new Intent(getContext(), Supe.class);
		intent.setAction(ACTION_MSGLIST);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		notification = Notification.Builder.recoverBuilder(getContext(), notification).setContentTitle(getResources().getText(R.string.app_name)).setContentText(userList).setContentIntent(contentIntent).build();
		NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the fixed chat id replaces the previous chat notification instead of
		// stacking a new one.
		nm.notify(PushService.NOTIF_CHAT_ID, notification);
	}
}
