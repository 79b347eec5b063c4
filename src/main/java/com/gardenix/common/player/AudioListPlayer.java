/*
 * Keeps one shared playlist of voice resources and plays them one at a time through the shared
 * SpeexPlayer. Choosing an item (start, setCurSel, next, remove) sets currentIndex and
 * currentResource and calls playCurrent. playCurrent starts a worker thread that downloads the
 * file if there is no local copy, decrypts it when a key is set, and hands it to the player. While
 * playing, position is polled every 100 ms on the handler and passed to PlayTimePersistence and to
 * the listeners. start registers completeRunnable with the player, so finishing an item moves on
 * through next() only after start has been called.
 */
package com.gardenix.common.player;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gardenix.audio.SpeexPlayer;
import com.gardenix.encrypt.Decrypter;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.utils.dn.DnFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class AudioListPlayer {
	private static AudioListPlayer instance = null;
	public interface OnPlayListListener {
		public void onListChanged();
		public void onChanged(ResourceInfo info, int pos);
		public void onClear();
		public void onPause(ResourceInfo info);
		public void onComplete();
		public void onPlayProgress(long current, long total);
	}
	
	/**
	 * Listeners are held as SoftReferences; an entry whose referent has been cleared stays in the
	 * list and is skipped when notifying.
	 */
	private ArrayList<SoftReference<OnPlayListListener>> listeners = new ArrayList<SoftReference<OnPlayListListener>>();
	
	private List<ResourceInfo> playList = new ArrayList<ResourceInfo>();
	/**
	 * Index into playList of the selected item; remove shifts it down when an earlier item goes,
	 * so it keeps pointing at the same resource.
	 */
	private int currentIndex;
	private ResourceInfo currentResource;
	
	private SpeexPlayer speexPlayer = SpeexPlayer.getInstance();
	private DnFile dnFile = new DnFile();
	private boolean paused = false;
	/**
	 * Byte length of the file last handed to the player. play() compares the player's current file
	 * against it: after it is reset to 0, a 4096-byte file gives 4096 != 0, so the item is
	 * reloaded rather than resumed.
	 */
	private long lastFileLength = 0;
	/**
	 * Volatile so a worker sees the latest thread assigned on the handler thread when it checks
	 * whether it has been superseded.
	 */
	private volatile Thread playThread;
	
	/**
	 * Bound to the looper of the thread that first creates the instance, so the pause the worker
	 * posts runs there.
	 */
	private Handler handler = new Handler(Looper.myLooper());
	
	/**
	 * Replaced for each played item that has a URL, keyed by its first URL; an item without a URL
	 * leaves the previous one in place.
	 */
	private PlayTimePersistence playTimePersistence;
	
	private Runnable completeRunnable = new Runnable(){
		public void run() {
			if(playTimePersistence != null)
				playTimePersistence.onComplete();
			next();
		}
	};
	
	private Runnable progressRunnable = new Runnable(){
		public void run() {
			// Reposts itself before notifying, so polling continues every 100 ms until
			// removeCallbacks stops it.
			handler.postDelayed(progressRunnable, 100);
			notifyProgress();
		}
	};
		
	
	private AudioListPlayer() {
	}
	
	// Decrypts the file into a temp file when a key is given; returns null on failure
	private String decryptFile(String path, String key)
	{
		String file = null;
		if(key != null && key.length() > 0)
		{
			FileOutputStream fos = null;
			FileInputStream is = null;
			try {
				// AudioTempFile alternates between two names, so two decrypts in a row write to
				// different files.
				file = AudioTempFile.getTempFile();
				fos = new FileOutputStream(file);
				is = new FileInputStream(path);
				Decrypter decrypter = new Decrypter(is, key.getBytes());
				Decrypter.InputElement e = decrypter.nextElement();
				// A null first element means nothing was decrypted: the empty temp file is left
				// behind and the method returns null below.
				if(e != null)
				{
					byte[] buff;
					do{
						buff = e.read();
						if(buff != null)
							fos.write(buff);
					}while(buff != null);
				}
				is.close();
				fos.close();
				if(e == null)
				{
					return null;
				}
			} catch (Exception e) {
				return null;
			} finally {
				// Closes again in finally to cover the exception path; a second close of a stream
				// that is already closed has no effect.
				try { if(is != null) is.close(); } catch (Exception ex) {}
				try { if(fos != null) fos.close(); } catch (Exception ex) {}
			}
		}
		else
		{
			file = path;
		}
		return file;
	}
	
	private void stopProgressUpdates() {
		// This also unregisters the completion callback, so after clear() a finished item no
		// longer advances until start registers it again.
		speexPlayer.removePlayCompleteCallback(completeRunnable);
		handler.removeCallbacks(progressRunnable);
	}
	
	private void playCurrent()
	{
		// get throws if currentIndex is outside the list, for example after clear() when the index
		// was not reset.
		ResourceInfo info = playList.get(currentIndex);
		if(info != null)
		{
			currentResource = info;
			if(playThread != null)
			{
				// The old worker is not stopped by the interrupt itself; because playThread no
				// longer points to it, it returns at its check before it touches the player.
				playThread.interrupt();
				playThread = null;
			}
			
			playThread = new Thread(new Runnable(){
				public void run() {
					if(AudioListPlayer.this.currentResource != null)
					{
						ResourceInfo info = AudioListPlayer.this.currentResource;
						if(info.resourceUrls != null && info.resourceUrls.size() > 0)
							playTimePersistence = new PlayTimePersistence(info.resourceUrls.get(0));
						// A local file takes precedence over downloading from the first URL.
						if(info.resourceFiles != null && info.resourceFiles.size() > 0)
						{
							String file = info.resourceFiles.get(0);
							if(!TextUtils.isEmpty(info.key))
								file = decryptFile(file, info.key);
							
							// Skip playback if the user paused during decryption, if decryption
							// failed, or if a newer worker has taken over.
							if(paused || file == null || playThread != Thread.currentThread())
								return;
							
							// Records the length that play() later compares against to choose
							// between resume and reload.
							lastFileLength = new File(file).length();
							speexPlayer.setSpxFile(file);
							speexPlayer.play();
							handler.removeCallbacks(progressRunnable);
							handler.postDelayed(progressRunnable, 100);
						}
						else if(info.resourceUrls != null && info.resourceUrls.size() > 0)
						{
							String url = info.resourceUrls.get(0);
							// A blocking download on the worker thread; a null result leaves the
							// item silent and sends no notification.
							String file = dnFile.dnFileNoThread(url, null);
							if(file != null)
							{
								if(!TextUtils.isEmpty(info.key))
									file = decryptFile(file, info.key);
								
								if(paused || file == null || playThread != Thread.currentThread())
									return;
								lastFileLength = new File(file).length();
								speexPlayer.setSpxFile(file);
								speexPlayer.play();
								handler.removeCallbacks(progressRunnable);
								handler.postDelayed(progressRunnable, 100);
							}
						}
						else
						{
							// With neither a file nor a URL, pause is posted to the handler thread
							// so that listeners get onPause there.
							handler.post(new Runnable(){
								public void run() {
									pause();
								}
							});
						}
					}
				}
			});
			playThread.start();
		}
	}
	
	private void notifyListChanged()
	{
		// Notification runs over a copy so a listener may add or remove listeners inside its
		// callback; the other notify methods do the same.
		ArrayList<SoftReference<OnPlayListListener>> tmp = new ArrayList<SoftReference<OnPlayListListener>>();
		tmp.addAll(listeners);
		for(SoftReference<OnPlayListListener> sr : tmp)
		{
			if(sr.get() != null)
				sr.get().onListChanged();
		}
	}
	
	private void notifyComplete()
	{
		// currentResource is cleared before listeners run, so they see null from
		// getCurrentResource.
		currentResource = null;
		ArrayList<SoftReference<OnPlayListListener>> tmp = new ArrayList<SoftReference<OnPlayListListener>>();
		tmp.addAll(listeners);
		for(SoftReference<OnPlayListListener> sr : tmp)
		{
			if(sr.get() != null)
				sr.get().onComplete();
		}
	}
	
	private void notifyClear()
	{
		currentResource = null;
		ArrayList<SoftReference<OnPlayListListener>> tmp = new ArrayList<SoftReference<OnPlayListListener>>();
		tmp.addAll(listeners);
		for(SoftReference<OnPlayListListener> sr : tmp)
		{
			if(sr.get() != null)
				sr.get().onClear();
		}
	}
	
	private void notifyPause()
	{
		ArrayList<SoftReference<OnPlayListListener>> tmp = new ArrayList<SoftReference<OnPlayListListener>>();
		tmp.addAll(listeners);
		for(SoftReference<OnPlayListListener> sr : tmp)
		{
			if(sr.get() != null)
				sr.get().onPause(getCurrentResource());
		}
	}
	
	private void notifyChanged()
	{
		ArrayList<SoftReference<OnPlayListListener>> tmp = new ArrayList<SoftReference<OnPlayListListener>>();
		tmp.addAll(listeners);
		for(SoftReference<OnPlayListListener> sr : tmp)
		{
			if(sr.get() != null)
				sr.get().onChanged(currentResource, currentIndex);
		}
	}
	
	public static AudioListPlayer getInstance()
	{
		if(instance == null)
			instance = new AudioListPlayer();
		return instance;
	}
	
	private void notifyProgress()
	{
		ArrayList<SoftReference<OnPlayListListener>> tmp = new ArrayList<SoftReference<OnPlayListListener>>();
		tmp.addAll(listeners);
		// Position and duration are read once so that persistence and every listener get the same
		// pair of values.
		int pos = speexPlayer.getCurrentPosition();
		long duration = speexPlayer.getDuration();
		if(playTimePersistence != null)
			playTimePersistence.onProgress(pos, duration);
		for(SoftReference<OnPlayListListener> sr : tmp)
		{
			if(sr.get() != null)
				sr.get().onPlayProgress(pos, duration);
		}
	}
	
	public void addListener(OnPlayListListener listener)
	{
		boolean flag = true;
		for(SoftReference<OnPlayListListener> sr : listeners)
		{
			// Duplicates are detected by identity, so the same listener object is registered only
			// once.
			if(sr.get() == listener)
			{
				flag = false;
				break;
			}
		}
		if(flag)
			listeners.add(new SoftReference<OnPlayListListener>(listener));
	}
	
	public void clear()
	{
		stopProgressUpdates();
		// currentIndex keeps its old value; start resets it.
		playList.clear();
		notifyClear();
	}
	
	public long getCurrentDuration()
	{
		return speexPlayer.getDuration();
	}
	
	public int getCurrentIndex()
	{
		return currentIndex;
	}
	
	public int getCurrentPosition()
	{
		return speexPlayer.getCurrentPosition();
	}
	
	public ResourceInfo getCurrentResource() {
		return currentResource;
	}
	
	public List<ResourceInfo> getList() {
		// This returns the live list, so changes made through it reach no listener.
		return playList;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void next()
	{
		// Example with 3 items: at index 1 it moves to 2 and plays; at index 2 it wraps to 0,
		// selects item 0, then sends onChanged, onPause and onComplete, and the last of these
		// leaves currentResource null.
		if(currentIndex < playList.size() - 1)
		{
			currentIndex ++;
			playCurrent();
			notifyChanged();
		}
		else
		{
			currentIndex = 0;
			lastFileLength = 0;
			// With an empty list the index becomes 0 and no onChanged is sent.
			if(playList.size() > 0)
			{
				ResourceInfo info = playList.get(currentIndex);
				if(info != null)
				{
					currentResource = info;
				}
				
				notifyChanged();
			}
			pause();
			notifyComplete();
		}
	}
	
	public void pause()
	{
		// The worker also checks this flag, so a pause during a download or decrypt stops that
		// item from starting.
		paused = true;
		speexPlayer.pause();
		handler.removeCallbacks(progressRunnable);
		notifyPause();
	}
	public void play()
	{
		paused = false;
		String file = speexPlayer.getSpxFile();
		// The player's file size differing from lastFileLength means a different or reset item, so
		// it is reloaded; otherwise the paused audio resumes where it is.
		if(file != null && new File(file).length() != lastFileLength)
		{
			playCurrent();
			notifyChanged();
		}
		else
		{
			speexPlayer.play();
			notifyChanged();
			handler.removeCallbacks(progressRunnable);
			handler.postDelayed(progressRunnable, 100);
		}
	}
	
	public void remove(int pos)
	{
		// Out-of-range positions are ignored, including the -1 that remove(ResourceInfo) passes
		// for an unknown item.
		if(pos >= 0 && pos < playList.size())
		{
			playList.remove(pos);
			if(pos == currentIndex)
			{
				// The removed item's audio is released, so a later play() cannot resume it.
				speexPlayer.stop();
				// The next item has slid into the same index: it plays if playback was running,
				// otherwise it is only selected, with lastFileLength 0 so a later play() loads it.
				if(pos < playList.size())
				{
					if(!paused)
					{
						playCurrent();
						notifyChanged();
					}
					else
					{
						currentResource = playList.get(currentIndex);
						lastFileLength = 0;
						notifyChanged();
					}
				}
				else
				{
					// The last item was removed: select the new last item paused, or, if the list
					// is now empty, pause and report completion.
					if(currentIndex > 0)
					{
						currentIndex --;
						currentResource = playList.get(currentIndex);
						lastFileLength = 0;
						notifyChanged();
						pause();
						
					}
					else
					{
						pause();
						notifyComplete();
					}
				}
			}
			else if(pos < currentIndex)
				currentIndex --;
		}
	}
	
	public void remove(ResourceInfo info) {
		remove(playList.indexOf(info));
	}
	
	public void remove(String resourceId) {
		for (int i = 0; i < playList.size(); i ++) {
			ResourceInfo info = playList.get(i);
			// Only the first item with a matching resourceId is removed.
			if (info.resourceId.equals(resourceId)) {
				remove(i);
				break;
			}
		}
	}
	
	public void removeListener(OnPlayListListener listener)
	{
		for(SoftReference<OnPlayListListener> sr : listeners)
		{
			if(sr.get() == listener)
			{
				listeners.remove(sr);
				// The loop ends right after removing, so iteration does not go on over the changed
				// list.
				break;
			}
		}
	}
	
	public void setCurSel(int pos)
	{
		// The same index only resumes a paused item; for a new index paused is cleared even when
		// pos is out of range and nothing is played.
		if(pos == currentIndex)
		{
			if(paused)
				play();
		}
		else
		{
			paused = false;
			if(pos >= 0 && pos < playList.size())
			{
				currentIndex = pos;
				playCurrent();
				notifyChanged();
			}
		}
	}
	
	public void setCurSel(ResourceInfo info)
	{
		// Compared by identity here, while indexOf below matches with equals.
		if(info == currentResource)
		{
			if(paused)
				play();
		}
		else
		{
			paused = false;
			int pos = playList.indexOf(info);
			if(pos != -1)
			{
				currentIndex = pos;
				playCurrent();
				notifyChanged();
			}
		}
	}
	
	public void setPlayList(List<ResourceInfo> list) {
		playList.clear();
		for (ResourceInfo info : list) {
			// Only items of type "voice" are kept; currentIndex and the current playback are left
			// unchanged.
			if (info.resourceType.equals("voice")) {
				playList.add(info);
			}
		}
		notifyListChanged();
	}
	
	public void start(int pos)
	{
		start(pos, true);
	}
	
	public void start(int pos, boolean autoPlay)
	{
		if(playList.size() == 0)
			return;
		else
		{
			// An out-of-range pos falls back to the first item.
			if(pos >= 0 && pos < playList.size())
				currentIndex = pos;
			else
				currentIndex = 0;
			
			currentResource = playList.get(currentIndex);
			lastFileLength = 0;
			if(currentResource.resourceUrls != null && currentResource.resourceUrls.size() > 0)
				playTimePersistence = new PlayTimePersistence(currentResource.resourceUrls.get(0));
			
			speexPlayer.addPlayCompleteCallback(completeRunnable);
			handler.removeCallbacks(progressRunnable);
			handler.postDelayed(progressRunnable, 100);
			
			// If the player is already playing, it is not restarted and paused stays false; with
			// autoPlay false and an idle player, paused becomes true.
			if(autoPlay && !speexPlayer.isPlaying())
			{
				paused = false;
				playCurrent();
			}
			else
				paused = !speexPlayer.isPlaying();
			
			notifyChanged();
		}
	}
}
