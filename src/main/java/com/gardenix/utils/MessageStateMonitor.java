/*
 * Holds one app-wide transfer status (a state, the resource it concerns and whether it is an
 * upload) and pushes each change to registered listeners. The status fields are static and
 * volatile, so callers read the latest values set by setMessageStae. On first getInstance the
 * status is seeded from pending work: UNFINISH when the transfer client or ResourceConfig lists
 * uploads or ResourceConfig lists downloads, with the first config upload, else the first config
 * download, as the current resource. The two getMessageState overloads convert states to integer
 * codes and back.
 */
package com.gardenix.utils;

import com.gardenix.mine.resource.upload.ResourceConfig;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.mine.resource.upload.ResourceTransferClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageStateMonitor {
	private static MessageStateMonitor instance;
	private static volatile ResourceMsgState state = ResourceMsgState.HIDE;
	private static volatile ResourceInfo resourceInfo = null;
	private static volatile boolean upload = false;
	
	public enum ResourceMsgState {
		/**
		 * 等待上传
		 */
		WAITTING,
		/**
		 * 正在上传
		 */
		SENDING,
		/**
		 * 正在下载
		 */
		LOADING,
		/**
		 * 暂停上传
		 */
		PAUSE,
		/**
		 * 失败
		 */
		FAIL,
		/**
		 * 全部上传/下载成功
		 */
		FINISH,
		/**
		 * 隐藏
		 */
		HIDE,
		/**
		 * 还有未上传/下载完的资源
		 */
		UNFINISH
	}
	
	public interface OnMessageStateChangeListener {
		public void onMessageStateChange(ResourceInfo resHandler, ResourceMsgState messageState, boolean upload);
	}
	
	/**
	 * Keyed by hashCode, so adding the same listener twice keeps one entry, and two listeners with
	 * equal hash codes replace each other. The concurrent map lets setMessageStae iterate while
	 * other threads add or remove listeners.
	 */
	private ConcurrentHashMap<Integer, OnMessageStateChangeListener> listeners = new ConcurrentHashMap<Integer, OnMessageStateChangeListener>();
	
	private MessageStateMonitor() {
	}
	
	public static MessageStateMonitor getInstance() {
		if (instance == null) {
			synchronized(MessageStateMonitor.class) {
				if (instance == null) {
					instance = new MessageStateMonitor();
					//传输客户端中有待上传资源
					List<ResourceInfo> resourceInfos = ResourceTransferClient.getInstance().getUploadList();
					// Pending uploads in the transfer client only mark the state UNFINISH; they do
					// not set resourceInfo or upload.
					if (resourceInfos != null && resourceInfos.size() > 0) {
						state = ResourceMsgState.UNFINISH;
					} 
					
					//configure中有待上传资源
					List<ResourceInfo> resourceinfoList = ResourceConfig.getInstance().getUploadList();
					//configure中有待下载资源
					List<ResourceInfo> loadList = ResourceConfig.getInstance().getDownloadList();
					if ((resourceinfoList != null && resourceinfoList.size() > 0) || (loadList != null && loadList.size() > 0)) {
						state = ResourceMsgState.UNFINISH;
						if (resourceinfoList != null && resourceinfoList.size() > 0) {
							resourceInfo = resourceinfoList.get(0);
							upload = true;
						} else if(loadList != null && loadList.size() > 0){
							resourceInfo = loadList.get(0);
							upload = false;
						}
					}
				}
			}
		}
		return instance;
	}
	
	/**
	 * Codes: WAITTING 1, SENDING 2, FAIL 3, FINISH 4, UNFINISH 6, PAUSE 7, LOADING 8; HIDE falls
	 * to the default 5.
	 */
	public static int getMessageState(ResourceMsgState state) {
		int s = 5;
		switch(state) {
		case WAITTING:
			s = 1;
			break;
		case SENDING:
			s = 2;
			break;
		case FAIL:
			s = 3;
			break;
		case FINISH:
			s = 4;
			break;
		case UNFINISH:
			s = 6;
			break;
		case PAUSE:
			s = 7;
			break;
		case LOADING:
			s = 8;
			break;
		default:
			break;
		}
		return s;
	}
	
	/**
	 * Inverse of the mapping above; any code outside 1 to 8, such as 0, yields HIDE.
	 */
	public static ResourceMsgState getMessageState(int s) {
		ResourceMsgState state = ResourceMsgState.HIDE;
		switch(s) {
		case 1:
			state = ResourceMsgState.WAITTING;
			break;
		case 2:
			state = ResourceMsgState.SENDING;
			break;
		case 3:
			state = ResourceMsgState.FAIL;
			break;
		case 4:
			state = ResourceMsgState.FINISH;
			break;
		case 5:
			state = ResourceMsgState.HIDE;
			break;
		case 6:
			state = ResourceMsgState.UNFINISH;
			break;
		case 7:
			state = ResourceMsgState.PAUSE;
			break;
		case 8:
			state = ResourceMsgState.LOADING;
		default:
			break;
		}
		return state;
	}
	
	public void addOnMessageStateChangeListener(OnMessageStateChangeListener l) {
		if (l != null) 
			listeners.put(l.hashCode(), l);
	}
	
	public ResourceInfo getResourceInfo() {
		return resourceInfo;
	}
	
	public ResourceMsgState getState() {
		return state;
	}
	
	public boolean isUpload() {
		return upload;
	}
	
	public void removeOnMessageStateChangeListener(OnMessageStateChangeListener l) {
		if (l != null)
			listeners.remove(l.hashCode());
	}
	
	public void setMessageStae(ResourceInfo resHandler, ResourceMsgState s, boolean upload) {
		// WAITTING and null are dropped without changing the status or notifying anyone.
		if (s == ResourceMsgState.WAITTING || s == null) {
			return;
		}
		state = s;
		resourceInfo = resHandler;
		MessageStateMonitor.upload = upload;
		// Listeners run synchronously on the caller's thread, each getting the new status.
		for (Map.Entry<Integer, OnMessageStateChangeListener> entry : listeners.entrySet()) {
			entry.getValue().onMessageStateChange(resHandler, s, upload);
		}
	}
}
