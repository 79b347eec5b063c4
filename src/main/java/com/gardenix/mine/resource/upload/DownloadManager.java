/*
 * Queues DownloadEntry tasks and runs them one at a time on a single-thread executor, passing
 * their progress and state on to registered listeners and one monitor listener. downloadResource
 * enqueues an entry unless its first URL is already current or waiting, and startNext hands the
 * head of the queue to the executor while runningCount is below MAX_CONCURRENT. Each entry calls
 * requestEntryFinish when it stops, which frees the slot and starts the next one. pause and
 * deletResource match by localId and either drop the entry from the queue or stop the current one;
 * shutdownNow discards the singleton.
 */
package com.gardenix.mine.resource.upload;

import android.content.Context;

import com.gardenix.mine.resource.upload.UploadSendManager.OnMessageStateMonitorChangeListener;
import com.gardenix.mine.resource.upload.UploadSendManager.OnResourceStateChangeListener;
import com.gardenix.utils.MessageStateMonitor.ResourceMsgState;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
	
	/**
	 * volatile makes the double-checked creation in getInstance publish a fully built object.
	 */
	private static volatile DownloadManager instance;
	private static final int MAX_CONCURRENT = 1;
	/**
	 * Raised in startNext before execute and lowered by requestEntryFinish.
	 */
	private volatile int runningCount = 0;
	/**
	 * The entry last handed to the executor; pause, deletResource and setMessageStae set it back
	 * to null.
	 */
	private DownloadEntry currentEntry;
	
	private SoftReference<Context> contextRef;
	private ExecutorService executor = Executors.newFixedThreadPool(MAX_CONCURRENT);
	/**
	 * Maps a first URL to a percent string such as "42%" for getProgress.
	 */
	private ConcurrentHashMap<String, String> progressMap = new ConcurrentHashMap<String, String>();
	private List<OnResourceStateChangeListener> stateListeners = new CopyOnWriteArrayList<OnResourceStateChangeListener>();
	private ConcurrentLinkedQueue<DownloadEntry> waitingQueue = new ConcurrentLinkedQueue<DownloadEntry>();
	private OnMessageStateMonitorChangeListener monitorListener;
	
	public static DownloadManager getInstance() {
		if (instance == null) {
			synchronized (DownloadManager.class) {
				if (instance == null) {
					instance = new DownloadManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Only one monitor is held; adding another replaces it.
	 */
	public void addMessageStateMonitorChangeListener(OnMessageStateMonitorChangeListener monitorListener) {
		this.monitorListener = monitorListener;
	}

	public void addOnResourceStateChangeListener(OnResourceStateChangeListener listener) {
		// Duplicates are ignored, so a listener is called once per event.
		if (!stateListeners.contains(listener)) {
			stateListeners.add(listener);
		}
	}

	/**
	 * The current entry is only flagged here; its slot is released later by its own finish().
	 */
	public void deletResource(ResourceInfo item) {
		if (item == null || item.localId == null) {
			return;
		}
		
		removeQueued(item);
		
		if (currentEntry != null) {
			if (currentEntry.getResourceInfo().localId.equals(item.localId)) {
				currentEntry.onDelete();
				currentEntry = null;
			}
		}
	}

	public void downloadResource(ResourceInfo resourceInfo) {
		if (null == resourceInfo || resourceInfo.resourceUrls == null || resourceInfo.resourceUrls.size() == 0) {
			return;
		}
		ResourceConfig.getInstance().addDownloadResource(resourceInfo);
		boolean iscurr = false;
		boolean isWaiting = false;
		// Duplicates are found by first URL, unlike pause and delete which use localId; a repeat
		// request does nothing beyond the addDownloadResource call above.
		if(null != currentEntry && null != currentEntry.getResourceInfo().resourceUrls && currentEntry.getResourceInfo().resourceUrls.size() > 0){
			iscurr = resourceInfo.resourceUrls.get(0).equals(currentEntry.getResourceInfo().resourceUrls.get(0));
		}
		isWaiting = isQueued(resourceInfo);
		if(!iscurr && !isWaiting){
			DownloadEntry downLoadItemEntry = new DownloadEntry((null == contextRef) ? null : contextRef.get(), resourceInfo);
			waitingQueue.add(downLoadItemEntry);
			// With the slot free, the head of the queue starts at once; otherwise listeners are
			// told the new resource is WAITTING.
			if (runningCount < MAX_CONCURRENT) {
				startNext();
			} else {
			    if(resourceInfo != null) {
				       resourceInfo.messageState = ResourceMsgState.WAITTING;
				}
			    onDownLoadStateChangeCallBack(resourceInfo);
			}
		}
		return;

	}

	/**
	 * Takes the waiting entry of the resource (same localId) out of the queue; false when it has
	 * none there.
	 */
	private boolean removeQueued(ResourceInfo resourceInfo) {
		for (DownloadEntry entry : waitingQueue) {
			if (resourceInfo.localId.equals(entry.getResourceInfo().localId)) {
				return waitingQueue.remove(entry);
			}
		}
		return false;
	}

	/**
	 * Compares first URLs only; false for a resource without URLs.
	 */
	private boolean isQueued(ResourceInfo resourceInfo) {
		if (resourceInfo != null && resourceInfo.resourceUrls != null && resourceInfo.resourceUrls.size() != 0) {
			Iterator<DownloadEntry> iterator = waitingQueue.iterator();

			while (iterator.hasNext()) {
				DownloadEntry item = iterator.next();
				if(null != item && null != item.getResourceInfo().resourceUrls && item.getResourceInfo().resourceUrls.size() != 0){
					if (resourceInfo.resourceUrls.get(0).equals(item.getResourceInfo().resourceUrls.get(0))) {
						return true;
					}
				}
			}

		}
		return false;
	}

	public String getProgress(String url) {
		if (progressMap.containsKey(url)) {
			return progressMap.get(url);
		}
		return "";
	}

	public void init(Context context) {
		contextRef = new SoftReference<Context>(context);
	}

	/**
	 * Each listener gets onStateChange, plus onComplete when the state is FINISH; a null resource
	 * returns without calling anyone.
	 */
	public void onDownLoadStateChangeCallBack(ResourceInfo resourceInfo) {
		for (OnResourceStateChangeListener l : stateListeners) {
			if (l != null) {
				if(null == resourceInfo){
					return;
				}
				l.onStateChange(resourceInfo);
				if (resourceInfo.messageState == ResourceMsgState.FINISH) {
					l.onComplete(resourceInfo);
				}
			}
		}
	}
	
	/**
	 * Stores progress as a percent string before notifying; e.g. progress 42 stores "42%" under
	 * the first URL.
	 */
	public void onDownLoadStateChangeCallBack(ResourceInfo resourceInfo, long downloadedBytes, long totalLength, int speed) {
		if(resourceInfo.resourceUrls != null && resourceInfo.resourceUrls.size() > 0){
			progressMap.put(resourceInfo.resourceUrls.get(0), resourceInfo.progress + "%");
		}
		for (OnResourceStateChangeListener l : stateListeners) {
			if (l != null) {
				if(null != resourceInfo){
					l.onLoading(resourceInfo, downloadedBytes, totalLength, speed);
				}
			}
		}
	}

	/**
	 * Listeners and the monitor hear PAUSE first, whether or not the resource is queued or
	 * running. A running entry is only flagged; runningCount drops when that entry calls finish().
	 */
	public synchronized void pause(ResourceInfo resourceInfo) {
		if (resourceInfo == null || resourceInfo.localId == null) {
			return;
		}
		resourceInfo.messageState = ResourceMsgState.PAUSE;
		onDownLoadStateChangeCallBack(resourceInfo);
		setMessageStae(resourceInfo, ResourceMsgState.PAUSE);
		
		if (removeQueued(resourceInfo)) {
			resourceInfo.messageState = ResourceMsgState.PAUSE;
			onDownLoadStateChangeCallBack(resourceInfo);
		} else if (currentEntry != null && currentEntry.getResourceInfo().localId.equals(resourceInfo.localId)) {
			resourceInfo.messageState = ResourceMsgState.PAUSE;
			onDownLoadStateChangeCallBack(resourceInfo);
			currentEntry.onPause();
			currentEntry = null;
		}

	}

	/**
	 * Queued entries are dropped without any state callback; only the current entry is told to
	 * pause, and currentEntry stays set.
	 */
	public synchronized void pauseAll() {
		waitingQueue.clear();
		if (currentEntry != null) {
			currentEntry.onPause();
		}
	}

	public void removeOnResourceStateChangeListener(OnResourceStateChangeListener listener) {
		if (stateListeners.contains(listener)) {
			stateListeners.remove(listener);
		}
	}

	/**
	 * Called by Entry when run() is finished. Decrements the running count
	 * and starts the next queued entry.
	 */
	public synchronized void requestEntryFinish() {
		// Clamped at zero so an extra finish cannot leave room for more entries than
		// MAX_CONCURRENT.
		runningCount--;
		if (runningCount < 0) {
			runningCount = 0;
		}
		startNext();
	}

	/**
	 * Called before an entry is handed to the executor
	 */
	public synchronized void requestEntryStart() {
		runningCount++;
	}

	/*
	 * 此方法仅支持按顺序下载时
	 */
	private synchronized void startNext() {
		// FIFO order; the count is raised before execute, and a rejecting or shut-down executor
		// reports the entry as FAIL instead of running it.
		if (waitingQueue.size() > 0) {
			DownloadEntry entry = waitingQueue.poll();
			currentEntry = entry;
			if (executor != null && !executor.isShutdown()) {
				try {
					requestEntryStart();
					executor.execute(entry);
				} catch (Exception e) {
					markFailed(entry.getResourceInfo());
				}
			} else {
				if (executor == null || executor.isShutdown()) {
					markFailed(entry.getResourceInfo());
				}
			}
		}
	}
	
	public void setMessageStae(ResourceInfo resourceInfo , ResourceMsgState messageState) {
		if(monitorListener != null){
			// This manager always passes false for the upload flag.
			monitorListener.OnMessageStateMonitorChange(resourceInfo, messageState ,false);
		}
		// Because && binds tighter than ||, a FAIL clears currentEntry for any resource, while
		// FINISH clears it only when the localId matches the current entry.
		if (ResourceMsgState.FAIL == messageState || ResourceMsgState.FINISH == messageState
				&& currentEntry != null && resourceInfo.localId.equals(currentEntry.getResourceInfo().localId)) {
			currentEntry = null;
		}
	}
	
	/**
	 * Only onStateChange is called, with no onComplete; a null resource is still passed on.
	 */
	private void markFailed(ResourceInfo resourceInfo) {
		if (resourceInfo != null) {
			resourceInfo.messageState = ResourceMsgState.FAIL;
		}
		for (OnResourceStateChangeListener l : stateListeners) {
			if (l != null) {
			    l.onStateChange(resourceInfo);
			}
		}
	}
	
	/**
	 * shutdownNow interrupts running workers, which the download loop checks through
	 * Thread.interrupted(); the next getInstance() builds a fresh manager.
	 */
	public void shutdownNow() {
		runningCount = 0;
		if (waitingQueue != null) {
			waitingQueue.clear();
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		instance = null;

	}

}
