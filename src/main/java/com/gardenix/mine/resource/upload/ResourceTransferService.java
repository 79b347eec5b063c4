/*
 * Bound Android service whose binder lets a client queue uploads and downloads, pause or delete
 * them, and query lists, states and progress, delegating the work to the UploadSendManager and
 * DownloadManager singletons and to the ResourceConfig store. When bindClient receives a
 * Messenger, the service registers its two listeners with both managers and, while a client is
 * bound, forwards state changes, progress and completions to the client's ITransferClient.
 * notifyPendingState sends the first pending upload, or the first pending download if there are no
 * uploads, so the client can show a current state. It runs on bind, two seconds after login, and
 * three seconds after a FINISH if no newer state arrived. onCreate reads the configuration,
 * applies proxy properties and initialises the managers, then starts the token receiver and the
 * network monitor.
 */
package com.gardenix.mine.resource.upload;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.gardenix.framework.NetworkMonitor;
import com.gardenix.utils.MessageStateMonitor;
import com.gardenix.utils.PLog;
import com.gardenix.xiake.pro.ConfigIni;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.yun.AliYun;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;

public class ResourceTransferService extends Service{

	/**
	 * Callback proxy to the bound client. It is null until bindClient gets a Messenger, and every
	 * forwarding path checks it, so events raised before binding are dropped.
	 */
	private ITransferClient transferClient = null;
	private NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {

		@Override
		public void onNetworkChanged(int status) {
			// Any status other than -1 or TYPE_WIFI pauses every transfer, so a switch to a mobile
			// network stops them; returning to Wi-Fi does not resume anything here.
			if (status != -1 && status != ConnectivityManager.TYPE_WIFI) {
				UploadSendManager.getInstance().pauseAll();
				DownloadManager.getInstance().pauseAll();
			}
		}
	};
	/**
	 * Registered for the "supe.tokenupdate" action; it re-reads the configuration so a refreshed
	 * token reaches this process, and it logs the update even when the read failed.
	 */
	private BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			try {
				Configure.readConfig(arg0);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	PLog.out("service update token");
		}
	};
	private ITransferService.Stub binder = new ITransferService.Stub() {
		
		@Override
		public void onUploadPause(ResourceInfo info) throws RemoteException {
			UploadSendManager.getInstance().pause(info);
		}
		
		@Override
		public void putSendResource(ResourceInfo info) throws RemoteException {
			UploadSendManager.getInstance().sendResource(info);
		}
		
		@Override
		public void onDownloadPause(ResourceInfo info) throws RemoteException {
			DownloadManager.getInstance().pause(info);
		}

		// Re-reads the configuration and rebuilds ResourceConfig for the account, then posts
		// notifyPendingState to the main thread after 2000 ms; if either init step throws, no
		// delayed notification is scheduled.
		@Override
		public void login() throws RemoteException {
			Context ctx = ResourceTransferService.this;
			try {
				Configure.readConfig(ResourceTransferService.this);
				ResourceConfig.initConfig(ctx);
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					
					@Override
					public void run() {
						notifyPendingState();
					}
				}, 2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void logout() throws RemoteException {
			try {
				Configure.readConfig(ResourceTransferService.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Pausing still happens when the read above fails, because the try covers only the
			// read; a HIDE state with no resource and upload=true is then sent to the client.
			UploadSendManager.getInstance().pauseAll();
			DownloadManager.getInstance().pauseAll();
			ResourceConfig.getInstance().clear();
			if (messageStateListener != null) {
				messageStateListener.OnMessageStateMonitorChange(null, MessageStateMonitor.ResourceMsgState.HIDE, true);
			}
		}

		@Override
		public ResourceInfo getUploadResource(String localId)
				throws RemoteException {
			return ResourceConfig.getInstance().getResource(localId);
		}

		@Override
		public List<ResourceInfo> getUploadList() throws RemoteException {
			return ResourceConfig.getInstance().getUploadList();
		}

		@Override
		public ResourceInfo getDownloadResourceInfo(String url)
				throws RemoteException {
			return ResourceConfig.getInstance().getDownloadResourceInfo(url);
		}

		@Override
		public List<ResourceInfo> getDownloadList() throws RemoteException {
			return ResourceConfig.getInstance().getDownloadList();
		}

		// A RemoteException raised during dispatch is printed and answered with false instead of
		// propagating to the caller.
		@Override
		public boolean onTransact(int arg0, Parcel arg1, Parcel arg2, int arg3)
				throws RemoteException {
			try {
				return super.onTransact(arg0, arg1, arg2, arg3);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		public void deleteDownloadResource(ResourceInfo info)
				throws RemoteException {
			// The active or queued download is stopped before its record is removed, and HIDE with
			// upload=false is sent for that resource afterwards.
			DownloadManager.getInstance().deletResource(info);
			ResourceConfig.getInstance().deleteDownloadResource(info);
			List<ResourceInfo> list1 = ResourceConfig.getInstance().getDownloadList();
			List<ResourceInfo> list2 = ResourceConfig.getInstance().getUploadList();
			if((list1 == null || list1.size() == 0) && list2 != null && list2.size() != 0){
			}
			if (messageStateListener != null) {
				messageStateListener.OnMessageStateMonitorChange(info, MessageStateMonitor.ResourceMsgState.HIDE, false);
			}
		}
		
		@Override
		public void downloadResource(ResourceInfo info) throws RemoteException {
			DownloadManager.getInstance().downloadResource(info);
		}

		@Override
		public List<ResourceInfo> getHistoryList() throws RemoteException {
			return ResourceConfig.getInstance().getHistoryList();
		}

		@Override
		public ResourceInfo getHistroyResource(String md5)
				throws RemoteException {
			return ResourceConfig.getInstance().getHistroyResource(md5);
		}

		@Override
		public int getUploadState(String localId) throws RemoteException {
			// Converts the stored ResourceMsgState into the int code used across the binder by
			// MessageStateMonitor.getMessageState.
			return MessageStateMonitor.getMessageState(ResourceConfig.getInstance().getUploadState(localId));
		}

		@Override
		public boolean containsInDownload(String url) throws RemoteException {
			return ResourceConfig.getInstance().isContainsInDownload(url);
		}

		@Override
		public boolean containsInUpload(String localId) throws RemoteException {
			return ResourceConfig.getInstance().isContainsInUpload(localId);
		}

		@Override
		public void deletUploadResource(ResourceInfo info)
				throws RemoteException {
			// Same order as the download delete: stop the entry, drop its record, then send HIDE
			// with upload=true.
			UploadSendManager.getInstance().deletResource(info);
			ResourceConfig.getInstance().deleteUploadResource(info);
			List<ResourceInfo> list1 = ResourceConfig.getInstance().getDownloadList();
			List<ResourceInfo> list2 = ResourceConfig.getInstance().getUploadList();
			if((list1 == null || list1.size() == 0) && list2 != null && list2.size() != 0){
			}
			if (messageStateListener != null) {
				messageStateListener.OnMessageStateMonitorChange(info, MessageStateMonitor.ResourceMsgState.HIDE, true);
			}
		}

		@Override
		public String getUploadProgress(String localId) throws RemoteException {
			return UploadSendManager.getInstance().getProgress(localId);
		}

		@Override
		public void bindClient(Bundle bundle) throws RemoteException {
			// The field is cleared first, so a null bundle or a missing "client" parcelable leaves
			// no client bound. UploadSendManager skips duplicate resource listeners and keeps a
			// single message listener slot, so rebinding does not double its forwarding.
			transferClient = null;
			if (bundle != null) {
				Messenger client = (Messenger) bundle.getParcelable("client");
				if (client != null) {
					transferClient = ITransferClient.Stub.asInterface(client.getBinder());
					UploadSendManager.getInstance().addOnResourceStateChangeListener(resourceStateListener);
					UploadSendManager.getInstance().addMessageStateMonitorChangeListener(messageStateListener);
					DownloadManager.getInstance().addOnResourceStateChangeListener(resourceStateListener);
					DownloadManager.getInstance().addMessageStateMonitorChangeListener(messageStateListener);
					notifyPendingState();
				}
			}
		}

		@Override
		public boolean containsInHistroy(String md5) throws RemoteException {
			return ResourceConfig.getInstance().containsInHistroy(md5);
		}
	};
	/**
	 * Most recent delayed check. A new FINISH cancels it before replacing it, so only the latest
	 * check can re-notify.
	 */
	private DelayedStateCheck checkTask;
	
	/**
	 * 等待3秒后，若期间没有新的状态通知且未被取消，则重新通知待处理资源的状态
	 */
	private class DelayedStateCheck implements Runnable {
		
		/**
		 * Volatile because it is set on the listener's thread and read on the checker's own
		 * thread.
		 */
		private volatile boolean cancelled;
		
		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			try {
				// Sleeps 3000 ms on a separate thread; an interrupt ends the wait early and still
				// falls through to the check.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!stateBusy && !cancelled) {
				notifyPendingState();
			}
		}
		
	}
	/**
	 * Set true whenever a state is sent and set false only when a FINISH schedules a check, so any
	 * non-FINISH state arriving within the next 3 s keeps it true and stops that check from
	 * re-notifying.
	 */
	private volatile boolean stateBusy;
	
	private void notifyPendingState() {
		if (transferClient == null) {
			return;
		}
		try {
			List<ResourceInfo> list1 = ResourceConfig.getInstance().getUploadList();
			List<ResourceInfo> list2 = ResourceConfig.getInstance().getDownloadList();
			// Nothing is sent when both lists are null or empty. Uploads take priority: with 2
			// uploads and 5 downloads only the first upload is sent, with upload=true.
			if (!((list1 == null || list1.size() <= 0) && (list2 == null || list2.size() <= 0))) {
				if (list1 != null && list1.size() > 0) {
					PLog.out("*** upload : " + list1.size());
					transferClient.setMessageStae(list1.get(0), MessageStateMonitor.getMessageState(list1.get(0).messageState), true);
				} else {
					if (list2 != null && list2.size() > 0) {
						PLog.out("***  download : " + list2.size());
						transferClient.setMessageStae(list2.get(0), MessageStateMonitor.getMessageState(list2.get(0).messageState), false);
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Trace: upload A reaches FINISH, its state is sent, the older check is cancelled and a new
	 * thread starts; 3 s later, if no other state came in, the first remaining pending item is
	 * sent so the client shows the next one.
	 */
	private UploadSendManager.OnMessageStateMonitorChangeListener messageStateListener = new UploadSendManager.OnMessageStateMonitorChangeListener() {
		
		@Override
		public void OnMessageStateMonitorChange(ResourceInfo info, MessageStateMonitor.ResourceMsgState stste, boolean upload) {
			// If setMessageStae throws, stateBusy stays true and no check is scheduled.
			int state = MessageStateMonitor.getMessageState(stste); 
			if (transferClient != null) {
				try {
					stateBusy = true;
					transferClient.setMessageStae(info, state, upload);
					if (stste == MessageStateMonitor.ResourceMsgState.FINISH) {
						if (checkTask != null) {
							checkTask.cancel();
						}
						checkTask = new DelayedStateCheck();
						stateBusy = false;
						new Thread(checkTask).start();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} 
			
		}
	};
	/**
	 * Relays state, progress and completion only while a client is bound; a RemoteException is
	 * printed and that event is lost, not retried.
	 */
	private UploadSendManager.OnResourceStateChangeListener resourceStateListener = new UploadSendManager.OnResourceStateChangeListener() {
		
		@Override
		public void onStateChange(ResourceInfo info) {
			if (transferClient != null) {
				try {
					transferClient.onResourceStateChange(info);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onLoading(ResourceInfo info, long currentSize, long totalSize, int rate) {

			if (transferClient != null) {
				try {
					transferClient.onLoading(info, currentSize, totalSize, rate);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		}
		
		@Override
		public void onComplete(ResourceInfo info) {
			if (transferClient != null) {
				try {
					transferClient.onComplete(info);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind receives the same binder instance, which shares the one transferClient slot.
		return binder;
	}
	
	@Override
	public void onCreate() {
		
		// configRead turns false only when printing the read exception throws, so an ordinary read
		// failure still goes on to proxy and manager setup.
		boolean configRead = true;
		try{
			Configure.readConfig(this);
		}catch(Exception e){
			try{
				e.printStackTrace();
				
			}catch(Exception ex){
				configRead = false;
				PLog.out("读配置文件失败");
			}
		}
		
		if (configRead) {
			try{
				// The proxy is set before the managers start, so the system properties are in
				// place before transfers open connections; an exception here skips the remaining
				// setup but not the receiver or monitor below.
				proxySetting();
				UploadSendManager.getInstance().init(this);
				DownloadManager.getInstance().init(this);
				ResourceConfig.initConfig(this);

				AliYun.getInstance(this);
				
			}catch(Exception e){
				PLog.out("读配置文件失败");
			}
		}
		startTokenUpdateReceiver();
		NetworkMonitor.getInstance().addNetworkListener(networkListener);
		NetworkMonitor.getInstance().startMonitor(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		PLog.out("seivice onDestroy ....");
		NetworkMonitor.getInstance().removeNetworkListener(networkListener);
		NetworkMonitor.getInstance().stopMonitor();
		// Stops the upload executors and drops that singleton; killProcess then ends the whole
		// process, and every thread and static state in it.
		UploadSendManager.getInstance().shutdownNow();
		stopTokenUpdateReceiver();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try{
			// Each start command re-reads the configuration; the restart behaviour comes from the
			// superclass return value.
			Configure.readConfig(this);
		}catch(Exception e){
			try{
				e.printStackTrace();
				
			}catch(Exception ex){
				PLog.out("读配置文件失败");
			}
		}
		

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 设置代理
	 */
	public void proxySetting(){
		
		boolean debug = Configure.getConfigInfo().boolDebugMode;
		
		// In debug mode no proxy property is touched. The thread only resolves a host name and
		// discards the result, off the main thread because Android rejects network calls there.
		if(debug){ //debug模式下不设置代理
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						InetAddress.getByName("www.service.example").getHostAddress();
					}catch(UnknownHostException e) {
					}
				}
			}).start();
			return;
		}
		
		// System.getProperties is the live JVM-wide set, so these values affect every later URL
		// connection and socket in the process.
		Properties prop = System.getProperties();
		// "beta" is checked before "dev", so a miniVer that contains both gets the first proxy. A
		// null or other value removes the proxy properties so connections go direct.
		if (ConfigIni.miniVer != null && ConfigIni.miniVer.contains("beta")) {
			prop.setProperty("http.proxyHost","203.0.113.151");//设置http访问要使用的代理服务器的地址  
			prop.setProperty("http.proxyPort","31281");// 设置http访问要使用的代理服务器的端口   
			
			prop.setProperty("https.proxyHost","203.0.113.151");  //设置安全http访问要使用的代理服务器的地址  
			prop.setProperty("https.proxyPort","31281");// 设置安全http访问要使用的代理服务器的端口   
			
			prop.setProperty("socksProxyHost","203.0.113.151");//设置SOCKS访问要使用的代理服务器的地址 
			prop.setProperty("socksProxyPort","31281");//设置SOCKS访问要使用的代理服务器的端口

			prop.setProperty("http.proxyUser", "PROXY_USER"); 
			prop.setProperty("http.proxyPassword", "PROXY_PASSWORD"); 
			// The default Authenticator is process-wide, replaces any earlier one, and returns
			// these credentials only to the proxy.
			Authenticator.setDefault(new Authenticator() { 
				@Override 
				protected PasswordAuthentication getPasswordAuthentication() { 
					if (getRequestorType() != RequestorType.PROXY) return null;
					return new PasswordAuthentication("PROXY_USER", "PROXY_PASSWORD".toCharArray());   
				} 
			}); 
		} else if (ConfigIni.miniVer != null && ConfigIni.miniVer.contains("dev")) {
			prop.setProperty("http.proxyHost","203.0.113.149");//设置http访问要使用的代理服务器的地址
			prop.setProperty("http.proxyPort","31281");// 设置http访问要使用的代理服务器的端口   
			
			prop.setProperty("https.proxyHost","203.0.113.149");  //设置安全http访问要使用的代理服务器的地址
			prop.setProperty("https.proxyPort","31281");// 设置安全http访问要使用的代理服务器的端口   
			
			prop.setProperty("socksProxyHost","203.0.113.149");//设置SOCKS访问要使用的代理服务器的地址 
			prop.setProperty("socksProxyPort","31281");//设置SOCKS访问要使用的代理服务器的端口

			prop.setProperty("http.proxyUser", "PROXY_USER"); 
			prop.setProperty("http.proxyPassword", "PROXY_PASSWORD"); 
			Authenticator.setDefault(new Authenticator() { 
				@Override 
				protected PasswordAuthentication getPasswordAuthentication() { 
					if (getRequestorType() != RequestorType.PROXY) return null;
					return new PasswordAuthentication("PROXY_USER", "PROXY_PASSWORD".toCharArray());   
				} 
			}); 
		} else {
			prop.remove("http.proxyHost"); 
			prop.remove("http.proxyPort"); 
			prop.remove("https.proxyHost"); 
			prop.remove("https.proxyPort"); 
			prop.remove("socksProxyHost");
			prop.remove("socksProxyPort");
			prop.remove("http.proxyUser");
			prop.remove("http.proxyPassword");
		}
	}
	
	public void startTokenUpdateReceiver(){
        IntentFilter intentfilter = new IntentFilter();   
        intentfilter.addAction("supe.tokenupdate"); 
        registerReceiver(tokenReceiver, intentfilter);  
	}
	
	public void stopTokenUpdateReceiver(){
		// The null check and clearing the field make a second stop call do nothing instead of
		// unregistering twice.
		if(tokenReceiver != null){
			unregisterReceiver(tokenReceiver);
			tokenReceiver = null;
		}
	}

}
