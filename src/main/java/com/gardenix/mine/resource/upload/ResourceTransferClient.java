/*
 * Keeps one client for a separate upload/download service: it starts and binds the service, sends
 * commands through the ITransferService binder, and gets progress and state callbacks through an
 * ITransferClient stub that it hands over at bind time. Each callback is re-posted to the main
 * thread and passed to a static listener list. A finished upload whose sendType is
 * SEND_TYPE_MESSAGES also marks the matching chat messages as sent in the chat database, on a
 * worker thread. Finished downloads are kept in a per-user JSON cache file, which is read once and
 * rewritten on each change. Most command methods first call ensureService, which starts or rebinds
 * the service while the binder is null, and return a default (false, null, empty string or HIDE)
 * when the remote call fails.
 */
package com.gardenix.mine.resource.upload;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.utils.MessageStateMonitor;
import com.gardenix.utils.MessageStateMonitor.ResourceMsgState;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * There is one instance from getInstance, and its context comes from startService, so startService
 * must run before exit, ensureService or the finish toasts can use it.
 */
public class ResourceTransferClient {
	private static ResourceTransferClient instance;
	private static final String LOCAL_CACHE_FILE_NAME = "resourceLocalCache.info";
	/**
	 * Stays null until the first getLocalCacheData call, then holds the entries of every uid that
	 * has ever been cached, not only the current one.
	 */
	private ResourceLocalCache localCache;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null, commands
	 * go through ensureService and the catch blocks give their defaults.
	 */
	private ITransferService service;
	/**
	 * Binder callbacks arrive on binder threads, so posting to this handler runs the listener code
	 * and the Toasts on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	/**
	 * It is static, so every caller shares it; the posted loops iterate it directly, so it must
	 * not change while one of those loops is running.
	 */
	private static List<UploadSendManager.OnResourceStateChangeListener> listeners = new ArrayList<UploadSendManager.OnResourceStateChangeListener>();
	/**
	 * The service gets this stub wrapped in a Messenger during onServiceConnected and calls its
	 * methods on binder threads.
	 */
	private ITransferClient.Stub clientStub = new ITransferClient.Stub() {

		@Override
		public void onResourceStateChange(final ResourceInfo info) throws RemoteException {
			// A new thread is used because the chat database is read and written here; listeners
			// are notified only after the update, so they read the new sent status.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// sendType 3: mark the matching chat messages as sent once the upload finishes
					synchronized (ResourceTransferClient.class) {
					// Only a finished upload whose sendType is SEND_TYPE_MESSAGES touches the
					// database; every other state still reaches the listeners below.
					if (info != null && ResourceMsgState.FINISH == info.messageState && ResourceInfo.SEND_TYPE_MESSAGES == info.sendType) {
						// The database directory depends on the receive type and on the uid logged
						// in at the moment the callback runs.
						String dbDir = Utils.getDbDir(info.receiveType, Configure.getLoginUid());
						List<MQTTChatMsg> msgs = null;
						if ("group".equals(info.receiveType)) {
							msgs = MQTTChatMsgDb.getInstance().getGroupMsgs(dbDir);
						} else {
							msgs = MQTTChatMsgDb.getInstance().getMsgs(dbDir);
						}
						
						if (msgs != null && msgs.size() > 0) {
							boolean needUpdate = false;
							// The loop runs backward over the whole list and updates every message
							// whose assistId matches, so duplicate assistIds are all marked as
							// sent.
							for (int i = msgs.size() - 1; i >= 0; i--) {
								if (info.localId.equals(msgs.get(i).assistId)) {
									MQTTChatMsg msg = msgs.get(i);
									// Only non-empty fields from the service overwrite, so an
									// empty id keeps the value the message already has.
									if (!TextUtils.isEmpty(info.resourceId)) {
										msg.resMsgId = info.resourceId;
									}
									if (!TextUtils.isEmpty(info.snapshotId)) {
										msg.snapshotId = info.snapshotId;
									}
									if (!TextUtils.isEmpty(info.serMsgId)) {
										msg.serMsgId = info.serMsgId;
									}
									if (!TextUtils.isEmpty(info.msg_seq)) {
										try {
											// If msg_seq does not parse (for example "12a"),
											// msgSeq is left unchanged and the message is still
											// marked as sent.
											msg.msgSeq = Integer.parseInt(info.msg_seq);
										} catch (Exception e) {
										}
									}
									msg.status = MQTTChatMsg.STATUS_SENDOK;
									needUpdate = true;
								}
							}
							
							// The whole list is written back, and only when at least one message
							// matched.
							if (needUpdate) {
								MQTTChatMsgDb.getInstance().update(msgs, dbDir);
							}
						}
					}
					
					}
					// This post is outside the synchronized block, so the listeners run on the
					// main thread without holding the class lock.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							for (UploadSendManager.OnResourceStateChangeListener listener : listeners) {
								if (listener != null && info != null) {
									listener.onStateChange(info);
								}
							}
						}
					});
				}
			}).start();

		}

		@Override
		public void setMessageStae(final ResourceInfo info, final int state, final boolean isUpload) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					ResourceMsgState messageState = toMessageState(state);
					MessageStateMonitor.getInstance().setMessageStae(info, messageState, isUpload);
					
					// A finished download is kept in the local cache (my downloads).
					if (ResourceMsgState.FINISH == messageState && !isUpload && info != null) {
						// A finished download replaces any cache entry with the same resourceId;
						// this file I/O runs on the main thread.
						addLocalCache(info);
					}
					
					// Message sends show no toast; their finish shows up as the chat message
					// status set in onResourceStateChange.
					if (ResourceMsgState.FINISH == messageState && context != null && info != null && ResourceInfo.SEND_TYPE_MESSAGES != info.sendType) {
						String tips;
						if (isUpload) {
							tips = "发布完成";
						} else {
							tips = "下载完成";
						}
						
						Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
						
					}
				}
			});
		}

		@Override
		public void onLoading(final ResourceInfo info, final long loaded, final long total, final int progress) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					for (UploadSendManager.OnResourceStateChangeListener listener : listeners) {
						if (listener != null && info != null) {
							listener.onLoading(info, loaded, total, progress);
						}
					}
				}
			});
		}

		@Override
		public void onComplete(final ResourceInfo info) throws RemoteException {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					for (UploadSendManager.OnResourceStateChangeListener listener : listeners) {
						if (null != listener && info != null) {
							listener.onComplete(info);
						}
					}
				}
			});
		}
		
		// This uses the same int-to-state mapping as getUploadState, so callback states and polled
		// states agree.
		private ResourceMsgState toMessageState(int state) {
			return MessageStateMonitor.getMessageState(state);
		}
		
	};
	private ResourceTransferClient() {}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			PLog.out("onServiceConnected");
			ResourceTransferClient.this.service = ITransferService.Stub.asInterface(service);
			Bundle data = new Bundle();
			// The binder of clientStub goes in under the key "client"; the service side reads it
			// from this Bundle to reach the callbacks.
			data.putParcelable("client", new Messenger(clientStub));
			try {
				// If this call fails, service stays set but no callbacks are registered, and no
				// progress or state changes will arrive.
				ResourceTransferClient.this.service.bindClient(data);
				
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With null info and HIDE, the monitor is told to hide its transfer state once the
			// service goes away.
			MessageStateMonitor.getInstance().setMessageStae(null, ResourceMsgState.HIDE, false);
			PLog.out("onServiceDisconnected");
			ResourceTransferClient.this.service = null;
		}
		
	};

	public void startService(Context context) {
		// The context is stored even when the service is already bound, because later calls to
		// exit and ensureService use it.
		ResourceTransferClient.this.context = context;
		if (service == null && context != null) {
			Intent intent = new Intent(context, ResourceTransferService.class);
			// Starting the service before binding keeps it running after the binding goes away,
			// until exit stops it.
			context.startService(intent);
			
			bindService(context);
		}
	}
	
	public static ResourceTransferClient getInstance() {
		if (instance == null) {
			// Double-checked locking on the class creates only one instance when several threads
			// call getInstance at once.
			synchronized(ResourceTransferClient.class) {
				if (instance == null) {
					instance = new ResourceTransferClient();
				}
			}
		}
		
		return instance;
	}
	
	public void uploadPause(ResourceInfo info) {
		ensureService();
		try {
			service.onUploadPause(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void downloadPause(ResourceInfo info) {
		ensureService();
		try {
			service.onDownloadPause(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteDownloadResource(ResourceInfo info) {
		ensureService();
		try {
			service.deleteDownloadResource(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deletUploadResource(ResourceInfo info) {
		// The chat messages are deleted on their own thread, so that deletion and the service call
		// below run at the same time.
		removeGroupMessages(info);
		ensureService();
		try {
			service.deletUploadResource(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void putSendResource(ResourceInfo info) {
		// This method does not call ensureService; while the service is unbound, the resource is
		// skipped without notice.
		if (info != null && service != null) {
			try {
				service.putSendResource(info);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean containsInUpload(String localid) {
		ensureService();
		boolean ret = false;
		try {
			ret = service.containsInUpload(localid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public boolean containsInDownload(String url) {
		ensureService();
		boolean ret = false;
		try {
			ret = service.containsInDownload(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public ResourceInfo getDownloadResourceInfo(String url) {
		ensureService();
		ResourceInfo info = null;
		try {
			info = service.getDownloadResourceInfo(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
	
	public void downloadResource(ResourceInfo info) {
		// This has the same rule as putSendResource: it does nothing while the service is null or
		// info is null.
		if (info != null && service != null) {
			try {
				service.downloadResource(info);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts each resource in turn, under the same rule as downloadResource.
	 */
	public void downloadResources(List<ResourceInfo> infos) {
		// Binding finishes later in onServiceConnected, so on a first call the service may still
		// be null and each resource is skipped.
		ensureService();
		if (infos != null) {
			for (ResourceInfo info : infos) {
				downloadResource(info);
			}
		}
	}
	
	/**
	 * True while the resource stands in the service's download list, unless it failed there.
	 */
	public boolean isDownloading(String resourceId) {
		// A failed or empty download list gives false.
		List<ResourceInfo> list = getDownloadList();
		if (list != null && resourceId != null) {
			for (ResourceInfo info : list) {
				if (resourceId.equals(info.resourceId) && ResourceMsgState.FAIL != info.messageState) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isInLocalCache(String resourceId) {
		if (resourceId != null) {
			// This iterates a fresh sorted copy, so a null resourceId or an empty cache gives
			// false.
			for (ResourceInfo info : getLocalCacheList()) {
				if (resourceId.equals(info.resourceId)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The finished downloads of the logged-in user, newest first.
	 */
	public synchronized List<ResourceInfo> getLocalCacheList() {
		// The copy keeps the sort and any changes by the caller away from the stored list.
		List<ResourceInfo> list = new ArrayList<ResourceInfo>(getLocalCacheData().resList);
		if (list.size() > 1) {
			// ResourceInfo is used here as the Comparator, so it decides the order.
			Collections.sort(list, new ResourceInfo());
		}
		return list;
	}
	
	/**
	 * Removes the resource from the logged-in user's cache and deletes its downloaded files.
	 */
	public synchronized void deleteLocalCache(String resourceId) {
		ResourceLocalCache.CacheData data = getLocalCacheData();
		// Walking backward keeps remove(i) from skipping the next element; every entry with the id
		// is removed, together with its files.
		for (int i = data.resList.size() - 1; i >= 0; i--) {
			ResourceInfo info = data.resList.get(i);
			if (resourceId != null && resourceId.equals(info.resourceId)) {
				data.resList.remove(i);
				if (info.resourceFiles != null) {
					try {
						Utils.delFiles(info.resourceFiles.toArray(new String[info.resourceFiles.size()]));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The file is saved even when nothing matched.
		saveLocalCache();
	}
	
	/**
	 * An entry with the same resourceId is replaced; the add time is the time of finishing.
	 */
	private synchronized void addLocalCache(ResourceInfo info) {
		ResourceLocalCache.CacheData data = getLocalCacheData();
		for (int i = data.resList.size() - 1; i >= 0; i--) {
			if (info.resourceId != null && info.resourceId.equals(data.resList.get(i).resourceId)) {
				data.resList.remove(i);
			}
		}
		// addTime is overwritten with the moment the download is cached, whatever the service set.
		info.addTime = System.currentTimeMillis();
		data.resList.add(info);
		saveLocalCache();
	}
	
	private File getLocalCacheFile() {
		// This is one file for all users, kept under Dowhat/appdata on the sdcard path.
		return new File(Utils.getSdcardPath() + "/Dowhat/appdata/" + LOCAL_CACHE_FILE_NAME);
	}
	
	/**
	 * Reads the cache file once, then returns (creating it if needed) the entry of the logged-in
	 * user.
	 */
	private ResourceLocalCache.CacheData getLocalCacheData() {
		// The file is parsed only the first time; after that the in-memory copy counts, and
		// saveLocalCache overwrites the file from it.
		if (localCache == null) {
			File file = getLocalCacheFile();
			if (file.exists()) {
				try {
					InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
					try {
						localCache = new Gson().fromJson(reader, ResourceLocalCache.class);
					} finally {
						reader.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (localCache == null) {
				localCache = new ResourceLocalCache();
			}
			if (localCache.list == null) {
				localCache.list = new ArrayList<ResourceLocalCache.CacheData>();
			}
		}
		// The uid is read on each call, so after a change of login the other user's entry is found
		// or created.
		String uid = Configure.getLoginUid();
		for (ResourceLocalCache.CacheData data : localCache.list) {
			if (uid != null && uid.equals(data.uid)) {
				if (data.resList == null) {
					data.resList = new ArrayList<ResourceInfo>();
				}
				return data;
			}
		}
		ResourceLocalCache.CacheData data = new ResourceLocalCache.CacheData();
		data.uid = uid;
		data.resList = new ArrayList<ResourceInfo>();
		localCache.list.add(data);
		return data;
	}
	
	/**
	 * The whole cache, for every uid, is written each time; mkdirs creates the appdata folder on
	 * the first save.
	 */
	private void saveLocalCache() {
		File file = getLocalCacheFile();
		file.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(new Gson().toJson(localCache).getBytes("UTF-8"));
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The list returned by the service is sorted in place with the ResourceInfo comparator; null
	 * is returned as it came.
	 */
	public List<ResourceInfo> getDownloadListBySort() {
		List<ResourceInfo> list = getDownloadList();
		
		if (list != null && list.size() > 1) {
			Collections.sort(list, new ResourceInfo());
		}
		
		return list;
	}
	
	public List<ResourceInfo> getDownloadList() {
		ensureService();
		List<ResourceInfo> list = null;
		try {
			list = service.getDownloadList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	public List<ResourceInfo> getHistoryList() {
		ensureService();
		List<ResourceInfo> list = null;
		try {
			list = service.getHistoryList();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}
	
	public ResourceInfo getUploadResource(String uid) {
		ensureService();
		ResourceInfo info = null;
		try {
			info = service.getUploadResource(uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	public ResourceInfo getHistroyResource(String md5) {
		ensureService();
		ResourceInfo info = null;
		try {
			info = service.getHistroyResource(md5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	public boolean containsInHistroy(String md5) {
		ensureService();
		boolean ret = false;
		try {
			ret = service.containsInHistroy(md5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public CharSequence getUploadProgress(String uid) {
		ensureService();
		String progress = "";
		try {
			progress = service.getUploadProgress(uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return progress;
	}
	
	/**
	 * This falls back to HIDE when the service call fails.
	 */
	public ResourceMsgState getUploadState(String localId) {
		ensureService();
		ResourceMsgState state = ResourceMsgState.HIDE;
		try {
			state = MessageStateMonitor.getMessageState(service.getUploadState(localId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return state;
	}
	
	public List<ResourceInfo> getUploadListBySort() {
		List<ResourceInfo> list = getUploadList();
		
		if (list != null && list.size() > 1) {
			Collections.sort(list, new ResourceInfo());
		}
		
		return list;
	}
	
	public List<ResourceInfo> getUploadList() {
		ensureService();
		List<ResourceInfo> list = null;
		try {
			list = service.getUploadList();
		} catch (Exception e) {
			// This second call only starts or binds for later calls; this call still returns null.
			ensureService();
			e.printStackTrace();
		}
		
		return list;
	}
	
	public void exit() {
		// The service is stopped only when no one is logged in or no uploads are pending; a failed
		// upload list counts as empty.
		boolean login = Configure.isLogin();
		List<ResourceInfo> list = getUploadList();
		
		if (!login || list == null || list.size() == 0) {
			Intent intent = new Intent(context, ResourceTransferService.class);
			context.stopService(intent);
		}
	}
	
	/**
	 * This compares the full class name with each running service the ActivityManager reports, and
	 * gives false if no context is set.
	 */
	private boolean isServiceRunning(String serviceName) {
		boolean ret = false;
		if (context != null) {
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			
			List<ActivityManager.RunningServiceInfo> svcList = am.getRunningServices(Integer.MAX_VALUE);
			
			for (ActivityManager.RunningServiceInfo serviceInfo : svcList) {
				ComponentName serviceCN = serviceInfo.service;
				if (serviceName.equals(serviceCN.getClassName())) {
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}
	
	public void logout() {
		ensureService();
		try {
			service.logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void login() {
		ensureService();
		try {
			service.login();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void bindService(Context context) {
		if (service == null) {
			Intent intent = new Intent(context, ResourceTransferService.class);
			context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * If the service is not running, startService both starts it and binds; if it runs but is
	 * unbound, only a bind is made. Both complete asynchronously, so the calling method may still
	 * see service as null.
	 */
	private void ensureService() {
		if (service == null) {
			if (!isServiceRunning(ResourceTransferService.class.getName())) {
				startService(context);
				PLog.out("reStart service ...");
			} else if (service == null){
				bindService(context);
			}
		}
	}
	
	public void addOnResourceStateChangeListener(UploadSendManager.OnResourceStateChangeListener listener) {
		listeners.add(listener);
	}
	
	public void removeOnResourceStateChangeListener(UploadSendManager.OnResourceStateChangeListener listener) {
		// remove drops only the first equal entry, so a listener that was added twice stays once.
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * The upload list is checked before the history list; an empty id or two failed lists give
	 * false.
	 */
	public boolean isAnswer(String requirementId){
		if(TextUtils.isEmpty(requirementId)){
			return false;
		}
		boolean isAnswer=false;
		List<ResourceInfo> resourceList=getUploadList();
		if(resourceList!=null){
			for(ResourceInfo resourceInfo:resourceList){
				if (requirementId.equals(resourceInfo.requirementId)) {
					return true;
				}
			}
		}
		resourceList=getHistoryList();
		if(resourceList!=null){
			for(ResourceInfo resourceInfo:resourceList){
				if (requirementId.equals(resourceInfo.requirementId)) {
					isAnswer=true;
					break;
				}
			}
		}
		return isAnswer;
	}
	

	/**
	 * This works like isAnswer but matches customizeID against the upload list and then the
	 * history list.
	 */
	public boolean isCustomizeReply(String customizeId){
		if(TextUtils.isEmpty(customizeId)){
			return false;
		}
		boolean isAnswer=false;
		List<ResourceInfo> resourceList=getUploadList();
		if(resourceList!=null){
			for(ResourceInfo resourceInfo:resourceList){
				if (customizeId.equals(resourceInfo.customizeID)) {
					return true;
				}
			}
		}
		resourceList=getHistoryList();
		if(resourceList!=null){
			for(ResourceInfo resourceInfo:resourceList){
				if (customizeId.equals(resourceInfo.customizeID)) {
					isAnswer=true;
					break;
				}
			}
		}
		return isAnswer;
	}
	
	/**
	 * For message sends, this deletes every chat message, group or not, whose assistId equals the
	 * resource's localId, on a worker thread.
	 */
	private void removeGroupMessages(final ResourceInfo info) {
		new Thread(new Runnable() {
					
					@Override
					public void run() {
						if (info != null && ResourceInfo.SEND_TYPE_MESSAGES == info.sendType) {
							String dbDir = Utils.getDbDir(info.receiveType, Configure.getLoginUid());
							List<MQTTChatMsg> msgs = null;
							if ("group".equals(info.receiveType)) {
								msgs = MQTTChatMsgDb.getInstance().getGroupMsgs(dbDir);
							} else {
								msgs = MQTTChatMsgDb.getInstance().getMsgs(dbDir);
							}
							
							if (msgs != null && msgs.size() > 0) {
								for (int i = msgs.size() - 1; i >= 0; i--) {
									if (info.localId.equals(msgs.get(i).assistId)) {
										MQTTChatMsgDb.getInstance().delete(msgs.get(i), dbDir);
									}
								}
								
							}
						}
					}
				}).start();
	}
}
