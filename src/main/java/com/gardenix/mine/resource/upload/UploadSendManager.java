/*
 * Singleton that runs uploads in two lanes: resources with an empty resourceId go to the fresh
 * queue and the rest go to the remote queue, each lane served by its own one-thread executor.
 * sendResource records the resource in ResourceConfig, enqueues an UploadEntry and starts it if
 * its lane is idle, otherwise marks it WAITTING. Lanes advance through requestEntryFinish, which
 * decrements the lane counter and polls the next entry; requestEntryStart increments the counter
 * before execution. Resource listeners receive state, progress and failures, and a single message
 * listener receives coarse states.
 */
package com.gardenix.mine.resource.upload;

import android.content.Context;
import android.text.TextUtils;

import com.gardenix.utils.MessageStateMonitor;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 上传 发送 两种资源的统一入口。
 *
 */
public class UploadSendManager {
	private static volatile UploadSendManager instance; 
	/**
	 * Held softly; entries created before init, or after the Context is collected, receive null.
	 */
	private SoftReference<Context> contextRef;
	private final static int threadPoolSize = 1;
	/**
	 * Running count per lane. sendResource starts a lane only while it is below 1, and
	 * requestEntryFinish clamps it at 0.
	 */
	private volatile int freshRunning=0;//是否有新发资源运行
	private volatile int remoteRunning=0;//是否有远程资源运行
	/**
	 * Last entry polled in each lane. pause and delete match it by localId, and it is not cleared
	 * when the entry ends.
	 */
	private UploadEntry freshEntry;
	private UploadEntry remoteEntry;
	/**
	 * Maps localId to a percent string, e.g. progress 42 is stored as "42%"; nothing here ever
	 * removes entries.
	 */
	private ConcurrentHashMap<String, String> progressMap = new ConcurrentHashMap<String, String>();
	
	private List<OnResourceStateChangeListener> resourceStateListeners = new CopyOnWriteArrayList<OnResourceStateChangeListener>();
	private OnMessageStateMonitorChangeListener messageStateListener;
	public interface OnResourceStateChangeListener {
		        public void onLoading(ResourceInfo info, long currentSize, long totalSize, int rate);
		        public void onStateChange(ResourceInfo info);
		        public void onComplete(ResourceInfo info);//上传完成
		    }
	
	public interface OnMessageStateMonitorChangeListener {
        public void OnMessageStateMonitorChange(ResourceInfo info, MessageStateMonitor.ResourceMsgState stste, boolean upload);
    }
	
	public void addMessageStateMonitorChangeListener(OnMessageStateMonitorChangeListener listener) {
		// Single slot: a later call replaces the earlier listener.
		messageStateListener = listener;
	}
	

	
    /**
     * 通知所有监听者资源状态变化
     */
	public void OnUpLoadStateChangeCallBack(ResourceInfo info){

		// Iteration uses a snapshot of the copy-on-write list, so changes made during dispatch do
		// not disturb it; a null info reaches no listener.
		for (OnResourceStateChangeListener listener : resourceStateListeners) {
            if (listener != null && info != null) {
                listener.onStateChange(info);
            }
        }
	}

	public void OnUpLoadStateChangeCallBack(ResourceInfo info, long currentSize, long totalSize, int rate) {
		// info.localId is read before the loop's null check, so this variant needs a non-null
		// info.
		progressMap.put(info.localId, info.progress + "%");
		for (OnResourceStateChangeListener listener : resourceStateListeners) {
			if (listener != null && info != null) {
				listener.onLoading(info, currentSize, totalSize, rate);
			}
		}
	}

    private ConcurrentLinkedQueue<UploadEntry> freshQueue = new ConcurrentLinkedQueue<UploadEntry>();//新发送资源队列
    private ConcurrentLinkedQueue<UploadEntry> remoteQueue = new ConcurrentLinkedQueue<UploadEntry>();//需要上传资源队列
	private ExecutorService freshExecutor;
	private ExecutorService remoteExecutor;
	/**
	 * 私有构造函数
	 */
	private UploadSendManager() {
		// With pool size 1, each lane runs at most one entry at a time, in queue order.
		freshExecutor   = Executors.newFixedThreadPool(threadPoolSize);
		remoteExecutor = Executors.newFixedThreadPool(threadPoolSize);
	}

	public void init(Context ctx)
	{
		contextRef = new SoftReference<Context>(ctx);
		
	}
	
	public void addOnResourceStateChangeListener(OnResourceStateChangeListener listener) {
        if (!resourceStateListeners.contains(listener)) {
            resourceStateListeners.add(listener);
        }
    }

    /**
     * 移除资源监听
     * 
     */
    public void removeOnResourceStateChangeListener(OnResourceStateChangeListener listener) {
        if (resourceStateListeners.contains(listener)) {
            resourceStateListeners.remove(listener);
        }
    }
	
	/**
	 * 单例
	 * 
	 */
	public static UploadSendManager getInstance() {
		// Double-checked locking relies on instance being volatile so a fully built object is
		// published.
		if (instance == null) {
			synchronized (UploadSendManager.class) {
				if (instance == null)
					instance = new UploadSendManager();
			}
		}
		return instance;
	}
	
	/**
	 * 添加资源
	 * 
	 */
	public void sendResource(ResourceInfo info) {
		// Recorded before queueing, so the resource shows in the upload list while it waits; a
		// null or "" resourceId selects the fresh lane.
		ResourceConfig.getInstance().addUploadResource(info);
		if (TextUtils.isEmpty(info.resourceId)) {
			freshQueue.add(new UploadEntry(contextRef != null ? contextRef.get() : null, info));
			if (freshRunning <1)
			{
				startNextFresh();
			} else {
				if (info != null) {
					info.messageState = MessageStateMonitor.ResourceMsgState.WAITTING;
				}
				OnUpLoadStateChangeCallBack(info);
			}
		} else {
			remoteQueue.add(new UploadEntry(contextRef != null ? contextRef.get() : null, info));
			if (remoteRunning < 1)
			{
				startNextRemote();
			} else {
				if (info != null) {
					info.messageState = MessageStateMonitor.ResourceMsgState.WAITTING;
				}
				OnUpLoadStateChangeCallBack(info);
			}
		}
	}

	public String getProgress(String localId) {
		if (progressMap.containsKey(localId)) {
			return progressMap.get(localId);
		} else {
			return "";
		}
	}

	public synchronized void pause (ResourceInfo info) {
		if (info == null || info.localId == null) {
			return;
		}
		// PAUSE is reported up front and sent to the message listener, then the resource is
		// removed from whichever queue holds it or its running entry is paused; a queued match
		// reports PAUSE a second time.
		info.messageState = MessageStateMonitor.ResourceMsgState.PAUSE;
		OnUpLoadStateChangeCallBack(info);
		setMessageStae(info, MessageStateMonitor.ResourceMsgState.PAUSE);
		if (removeQueued(freshQueue, info)) {
			info.messageState = MessageStateMonitor.ResourceMsgState.PAUSE;
			OnUpLoadStateChangeCallBack(info);
		} else if (removeQueued(remoteQueue, info)) {
			info.messageState = MessageStateMonitor.ResourceMsgState.PAUSE;
			OnUpLoadStateChangeCallBack(info);
		} else {
			if (freshEntry != null && freshEntry.mResourceInfo.localId.equals(info.localId)) {
				info.messageState = MessageStateMonitor.ResourceMsgState.PAUSE;
				OnUpLoadStateChangeCallBack(info);
				freshEntry.onPause();
			} else if (remoteEntry != null && remoteEntry.mResourceInfo.localId.equals(info.localId)) {
				remoteEntry.onPause();
				info.messageState = MessageStateMonitor.ResourceMsgState.PAUSE;
				OnUpLoadStateChangeCallBack(info);
			} 
		}
	}
	
	/**
	 * Takes the waiting entry of the resource (same localId) out of the queue; false when it has
	 * none there.
	 */
	private boolean removeQueued(ConcurrentLinkedQueue<UploadEntry> queue, ResourceInfo info) {
		// Matches by localId rather than identity, so another ResourceInfo object for the same
		// resource also works; only the first match is removed.
		for (UploadEntry entry : queue) {
			if (info.localId.equals(entry.mResourceInfo.localId)) {
				return queue.remove(entry);
			}
		}
		return false;
	}
	
	public synchronized void pauseAll() {
		// Waiting entries are dropped from both lanes, not paused one by one, and they stay in
		// ResourceConfig; only running entries get onPause, and no callbacks fire here.
		freshQueue.clear();
		remoteQueue.clear();
		if (freshEntry != null) {
			freshEntry.onPause();
		}
		if (remoteEntry != null) {
			remoteEntry.onPause();
		}
	}
	
	/**
	 * 删除资源
	 * 
	 */
	public void deletResource(ResourceInfo info){
		if (info == null || info.localId == null) {
			return;
		}
		// Unlike pause, deleting sends no callbacks itself; it removes queued entries and calls
		// onDelete on a matching running entry in either lane.
		removeQueued(freshQueue, info);
		removeQueued(remoteQueue, info);
		if (freshEntry != null && freshEntry.mResourceInfo.localId.equals(info.localId)) {
			freshEntry.onDelete();
		} 
		if (remoteEntry != null && remoteEntry.mResourceInfo.localId.equals(info.localId)) {
			remoteEntry.onDelete();
		}
	}

	/**
	 * 设置资源状态
	 * 
	 */
	public void setMessageStae(ResourceInfo info, MessageStateMonitor.ResourceMsgState state) {
		if (messageStateListener != null) {
			messageStateListener.OnMessageStateMonitorChange(info, state, true);
		}
	}
	
	/**
	 * 结束所有
	 * 
	 */
	public void shutdownNow() {
		freshRunning=0;
		if (freshQueue != null) {
			freshQueue.clear();
		}
		if (freshExecutor != null) {
			// Executors are interrupted and nulled and instance is cleared, so the next
			// getInstance builds a manager with fresh executors, while a startNext call on the old
			// object takes the FAIL branch.
			freshExecutor.shutdownNow();
			freshExecutor = null;
		}
		if (remoteExecutor != null) {
			remoteExecutor.shutdownNow();
			remoteExecutor = null;
		}
		instance = null;
	}
	

    /**
     * Synchronized on the manager like requestEntryStart/Finish, so polling, the running counts
     * and the current-entry fields change together.
     */
    private synchronized void startNextFresh() {
		if (freshQueue.size()>0) {
			 UploadEntry entry = freshQueue.poll();
			 freshEntry = entry;
			 if(freshExecutor == null || freshExecutor.isShutdown())
			 {
				 exceptionCallback(entry.mResourceInfo);
			 }
			 else
			 {
				 try {
					 // The count is raised before execute, so a sendResource arriving meanwhile
					 // sees the lane busy and queues behind it.
					 requestEntryStart(false);
					 freshExecutor.execute(entry);
				 } catch(Exception e){
					 exceptionCallback(entry.mResourceInfo);
				 }
			 }
		 }	
	}
    
    private synchronized void startNextRemote() {
    	if (remoteQueue.size()>0) {
			 UploadEntry entry =remoteQueue.poll();
			 remoteEntry = entry;
			 if(remoteExecutor == null || remoteExecutor.isShutdown())
			 {
				 exceptionCallback(entry.mResourceInfo);
			 }
			 else
			 {
				 try {
					 requestEntryStart(true);
					 remoteExecutor.execute(entry);
				 } catch(Exception e){
					 exceptionCallback(entry.mResourceInfo);
				 }
			 } 
		 }	
	}
  
    
    
    
    
	public synchronized void requestEntryFinish(boolean remote)
	{
		//entry finish
		if(remote)
		{
			remoteRunning--;
			// Clamping keeps the count at 0 on an extra finish, e.g. when shutdownNow reset
			// freshRunning to 0 and a late finish would give -1.
			if(remoteRunning<0)remoteRunning=0;
			startNextRemote();
		}
		else
		{
			freshRunning--;
			if(freshRunning<0)freshRunning=0;
			startNextFresh();
		}
	}

	/**
	 * Marks the resource FAIL and notifies every non-null listener, even when the resource is
	 * null, unlike the state callback above.
	 */
	public void exceptionCallback(ResourceInfo entry) {
		if(entry!=null) {
			entry.messageState = MessageStateMonitor.ResourceMsgState.FAIL;
		}
		for (OnResourceStateChangeListener listener : resourceStateListeners) {
			if (listener != null) {
				listener.onStateChange(entry);
			}
		}
	}
	
	public synchronized void requestEntryStart(boolean remote) {
		if(remote)
		{
			remoteRunning++;
		}
		else
		{
			freshRunning++;
		}
	}
}
