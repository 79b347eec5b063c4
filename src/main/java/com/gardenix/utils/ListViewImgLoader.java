/*
 * Loads bitmaps for list rows on background threads and hands each result to its listener on the
 * main thread. loadImage queues one task per imageId and shares one ImageSource per path, so all
 * rows showing the same path reuse its held bytes. Three worker runnables drain the shared
 * pendingTasks list: one removes whatever task sits at currentIndex, one takes only tasks whose
 * url the downloader reports as cached, and one takes only tasks whose source already holds bytes.
 * loadBitmap decodes held bytes or downloads, then keeps a JPEG copy in a size-bounded memory
 * cache. Setting stopped through pause or close ends each worker after its current task.
 */
package com.gardenix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.gardenix.utils.dn.DnImg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ListViewImgLoader {

	/**
	 * Results are posted here so every onFinish call runs on the main thread, whichever worker
	 * produced the bitmap.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Each running flag is set before its thread starts, so repeated start calls do not spawn a
	 * second copy; the worker clears it as it exits.
	 */
	private boolean loaderRunning = false;
	private boolean stopped = false;
	/**
	 * loadImage sets this to the queue size minus visibleItemCount, floored at 0; with 25 queued
	 * tasks and 10 visible it becomes 15, so work starts near the newest requests. Workers clamp
	 * it to the last index when the queue has shrunk.
	 */
	private int currentIndex = 0;
	/**
	 * Budget in bytes for the cached JPEG copies; zero or less turns off caching of downloads.
	 */
	private int memoryCacheSize = 1024*1024;//Byte
	private int cacheBytes = 0;
	/**
	 * Workers set this to true when the task they last took had no bytes; loadImage reads it to
	 * decide whether to start the bytes worker.
	 */
	private boolean needsDownload = false;
	
	private int visibleItemCount = 10;
	
	private DnImg imageDownloader = new DnImg();
	
	/**
	 * Guarded by its own monitor, which also covers reads and clamps of currentIndex inside the
	 * workers.
	 */
	private ArrayList<LoadTask> pendingTasks = new ArrayList<LoadTask>();
	
	/**
	 * One queued request; imageId identifies the row, so a row asking again replaces its request
	 * instead of adding another.
	 */
	private class LoadTask {
		public ImageSource source;
		public int imageId;
		public int size;
		public DnImg.OnDnImgListener listener;
		
	}
	
	/**
	 * Shared by all tasks for the same path; data holds the cached JPEG bytes and goes back to
	 * null on eviction or clearCache.
	 */
	private class ImageSource {
		public String url;
		public byte[] data;
		
	}
	
	private ArrayList<ImageSource> sources = new ArrayList<ImageSource>();
	
	private Runnable taskLoader = new Runnable() {
		
		@Override
		public void run() {
			do {
				final LoadTask task;
				synchronized(pendingTasks) {
					if (pendingTasks.size() == 0) {
						break;
					}
					if (currentIndex >= pendingTasks.size()) {
						currentIndex = pendingTasks.size() - 1;
					}
					// The index is left unchanged, so the next pass takes the task that slid into
					// this position.
					task = pendingTasks.remove(currentIndex);
				}
				if(task.source.data==null)
					needsDownload = true;
				else
					needsDownload = false;
				
				final Bitmap bitmap = loadBitmap(task.source, task.size);
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (task.listener != null) {
							task.listener.onFinish(task.source.url, null, bitmap);
						}
					}
				});
				
				// Pauses one millisecond between tasks; an interrupt is ignored and the loop goes
				// on.
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {}
				
			} while (!stopped);
			loaderRunning = false;
		}
		
	};
	
	private boolean cachedLoaderRunning = false;
	/**
	 * Scans circularly starting one past currentIndex for the first task whose url is cached; with
	 * 4 tasks and currentIndex 2 it checks 3, 0, 1, 2. It exits when no cached task is found, even
	 * if tasks remain for the main worker.
	 */
	private Runnable cachedTaskLoader = new Runnable() {
		
		@Override
		public void run() {
			do {
				final LoadTask task;
				synchronized(pendingTasks) {
					if (pendingTasks.size() == 0) {
						break;
					}
					if (currentIndex >= pendingTasks.size()) {
						currentIndex = pendingTasks.size() - 1;
					}
					
					LoadTask found = null;
					int index = currentIndex;
					for (int i = 0; i < pendingTasks.size(); ++i) {
						index = (index + 1) % pendingTasks.size();
						LoadTask t = pendingTasks.get(index);
						if (imageDownloader.isCached(t.source.url)) {
							found = pendingTasks.remove(index);
							break;
						}
					}
					// Nothing cached is pending, so this worker ends and leaves the rest to
					// taskLoader.
					if (found == null) {
						break;
					}
					task = found;
				}
				if(task.source.data==null)
					needsDownload = true;
				else
					needsDownload = false;
				
				final Bitmap bitmap = loadBitmap(task.source, task.size);
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (task.listener != null) {
							task.listener.onFinish(task.source.url, null, bitmap);
						}
					}
				});
				
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {}
				
			} while (!stopped);
			cachedLoaderRunning = false;
		}
		
	};
	
	
	
	private boolean bytesLoaderRunning = false;
	private Runnable bytesTaskLoader = new Runnable() {
		
		@Override
		public void run() {
			do {
				final LoadTask task;
				synchronized(pendingTasks) {
					if (pendingTasks.size() == 0) {
						break;
					}
					if (currentIndex >= pendingTasks.size()) {
						currentIndex = pendingTasks.size() - 1;
					}
					// the last inspected task is kept even when it has no data, and ends the loop below
					LoadTask found = null;
					int index = currentIndex;
					for (int i = 0; i < pendingTasks.size(); ++i) {
						index = (index + 1) % pendingTasks.size();
						found = pendingTasks.get(index);
						if (found.source.data != null) {
							pendingTasks.remove(index);
							break;
						}
					}
					if (found.source.data == null) {
						break;
					}
					task = found;
				}				
				final Bitmap bitmap = loadBitmap(task.source, task.size);
				
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (task.listener != null) {
							task.listener.onFinish(task.source.url, null, bitmap);
						}
					}
				});
				
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {}
				
			} while (!stopped);
			bytesLoaderRunning = false;
		}
		
	};
	
	/**
	 * With held bytes it only decodes them. Otherwise it downloads at the requested size and, when
	 * caching is on, evicts the oldest cached sources first until cacheBytes is within
	 * memoryCacheSize, then adds this one. Eviction runs before the add, so the total can exceed
	 * the budget by the newest entry until the next download.
	 */
	private Bitmap loadBitmap(ImageSource source, int size) {
		Bitmap bitmap;
		byte[] data = source.data;
		if (data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} else {
			bitmap = imageDownloader.dnImg(source.url, size);
			if (bitmap != null && memoryCacheSize > 0) {
				synchronized (cachedSources) {
					while (cacheBytes > memoryCacheSize && cachedSources.size() > 0) {
						ImageSource tmp = cachedSources.get(0);
						if (tmp != null && tmp.data != null) {
							cacheBytes -= tmp.data.length;
							tmp.data = null;
						}
						cachedSources.remove(0);
					}
				}
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The cached copy is a JPEG at quality 90, so later loads of this path decode
					// that lossy copy rather than the downloaded bitmap.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
					source.data = baos.toByteArray();
					baos.close();					
				} catch (IOException e) {}
				synchronized (cachedSources) {
					cacheBytes += source.data.length;
					cachedSources.add(source);
				}
			}
		}
		return bitmap;
	}
	
	private ArrayList<ImageSource> cachedSources = new ArrayList<ListViewImgLoader.ImageSource>();
	
	/**
	 * Every request also starts the cached worker, so tasks whose images are already on hand are
	 * not held up behind downloads.
	 */
	private void startLoading() {
		if (!loaderRunning) {
			loaderRunning = true;
			new Thread(taskLoader).start();
		}
		startCachedLoading();
	}
	
	private void startCachedLoading() {
		if (!cachedLoaderRunning) {
			cachedLoaderRunning = true;
			new Thread(cachedTaskLoader).start();
		}
	}
	
	private void startBytesLoading() {
		if (!bytesLoaderRunning) {
			bytesLoaderRunning = true;
			new Thread(bytesTaskLoader).start();
		}
	}
	
	/**
	 * The ImageSource objects stay in sources, so later requests for these paths find no bytes and
	 * download again.
	 */
	public void clearCache() {
		synchronized (cachedSources) {
			for (int i = 0; i < cachedSources.size(); ++i) {
				cachedSources.get(i).data = null;
			}
			cachedSources.clear();
			cacheBytes = 0;
		}
	}
	
	public void close() {
		clearCache();
		synchronized(pendingTasks) {
			pendingTasks.clear();
		}
		// Workers notice this only after finishing their current task; clearing the queue first
		// makes them exit at their next pass.
		stopped = true;	
	}
	
	/**
	 * A null path is ignored and no callback follows.
	 */
	public void loadImage(int imageId, String imagePath, int size, DnImg.OnDnImgListener listener) {
		if (imagePath == null) {
			return;
		}
		ImageSource source = null;
		synchronized(sources) {
			for (int i = 0, count = sources.size(); i < count; ++i) {
				ImageSource tmp = sources.get(i);
				if (tmp.url.equals(imagePath)) {
					source = tmp;
					break;
				}
			}
			if (source == null) {
				source = new ImageSource();
				source.url = imagePath;
				sources.add(source);
			}
		}
		synchronized(pendingTasks) {
			LoadTask task = null;
			for (int i = 0, count = pendingTasks.size(); i < count; ++i) {
				LoadTask tmp = pendingTasks.get(i);
				if (tmp.imageId == imageId) {
					task = tmp;
					break;
				}
			}
			// A row that asks again keeps its place in the queue and only gets the new size,
			// source and listener; currentIndex is not moved.
			if (task != null) {
				task.size = size;
				task.source = source;
				task.listener = listener;
				startLoading();
				return;
			}
			task = new LoadTask();
			task.source = source;
			task.size = size;
			task.imageId = imageId;
			task.listener = listener;
			pendingTasks.add(task);
			currentIndex = pendingTasks.size() - visibleItemCount;
			if (currentIndex < 0) {
				currentIndex = 0;
			}
			startLoading();
			// The bytes worker starts only when this source already holds bytes and the last task
			// a worker took had none.
			if (source.data != null && needsDownload) {
				startBytesLoading();
			}
		}
	}
	
	/**
	 * Also drops cached bytes, so loads after resume download those paths again.
	 */
	public void pause() {
		stopped = true;
		clearCache();
	}
	
	public void resume() {
		stopped = false;
		// Restarts the main and cached workers; the bytes worker starts again only from loadImage.
		startLoading();
	}
	
	public void setMemoryCacheSize(int size) {
		memoryCacheSize = size;
	}
	
	public void setVisibleItemCount(int count) {
		visibleItemCount = count;
	}
}
