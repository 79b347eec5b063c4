/*
 * Plays one audio file, set with setSpxFile, through one of two backends. play probes the file
 * with SpeexDecoder and sends Speex files to an AudioPlayerHandler; anything else, including a
 * file the probe throws on, goes to a MediaPlayer. getInstance hands out one shared object, so the
 * file, the mode and the listeners are common to every caller. When either backend finishes, its
 * reference is cleared and notifyPlayComplete runs the single callback, then each listed one.
 * setSpxFile must come before play or getDuration, and pause, seekTo and stop act on the backend
 * chosen by the last play.
 */
package com.gardenix.audio;

import android.media.MediaPlayer;

import com.gardenix.utils.AudioFocusUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SpeexPlayer {
	private static SpeexPlayer instance;
	private ArrayList<Runnable> playCompleteCallbacks = new ArrayList<Runnable>();
	private MediaPlayer mediaPlayer = null;
	private AudioPlayerHandler audioPlayerHandler;
	private Runnable playCompleteCallback = null;
	private boolean spxMode;
	private String spxFile;
	
	public interface OnPlayCompleteListener {
		void onComplete();
	}
	
	/**
	 * The player shared by the list player and the views that play along with it.
	 */
	public static SpeexPlayer getInstance() {
		if(instance == null)
			instance = new SpeexPlayer();
		return instance;
	}
	
	/**
	 * Adding the same Runnable twice keeps one entry, so it runs once per completion.
	 */
	public void addPlayCompleteCallback(Runnable callback) {
		if(!playCompleteCallbacks.contains(callback))
			playCompleteCallbacks.add(callback);
	}
	
	public void removePlayCompleteCallback(Runnable callback) {
		playCompleteCallbacks.remove(callback);
	}
	
	/**
	 * The list is copied before iterating so a callback may remove itself, or add another, without
	 * disturbing the loop.
	 */
	private void notifyPlayComplete() {
		if(playCompleteCallback != null)
			playCompleteCallback.run();
		for(Runnable r : new ArrayList<Runnable>(playCompleteCallbacks))
			r.run();
	}
	
	public int getCurrentPosition() {
		if(spxMode) {
			if(audioPlayerHandler != null)
				return audioPlayerHandler.getCurrentPosition();
		} else {
			if(mediaPlayer != null) {
				return mediaPlayer.getCurrentPosition();
			}
		}
		return 0;
	}
	
	/**
	 * Uses the decoder's answer only if it is positive; otherwise it prepares a throwaway
	 * MediaPlayer just to read the length and releases it. Returns 0 when neither gives a length.
	 */
	public long getDuration() {
		try{
			File file = new File(spxFile);
			SpeexDecoder speexdec = new SpeexDecoder(file);
			long duration = speexdec.getDuration();
			if(duration > 0) {
				return duration;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(spxFile);
			mediaPlayer.prepare();
			long duration = (long) mediaPlayer.getDuration();
			mediaPlayer.release();
			return duration;
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
		}
		return 0;
	}
	
	public String getSpxFile() {
		return spxFile;
	}
	
	/**
	 * Checks mediaPlayer before the handler whatever spxMode says, and gives false once a backend
	 * has finished, since completion nulls its reference.
	 */
	public boolean isPlaying() {
		if(mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		} else if(audioPlayerHandler != null) {
			return audioPlayerHandler.isPlaying();
		}
		return false;
	}
	
	public void pause() {
		if(spxMode) {
			if(audioPlayerHandler != null) {
				audioPlayerHandler.pause();
			}
		} else {
			if(mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}
	}
	
	public void play() {
		AudioFocusUtils.getInstanse().requestAudioFocus();
		// Reset first so a probe that throws leaves the file on the MediaPlayer path.
		spxMode = false;
		try{
			SpeexDecoder speexdec = new SpeexDecoder(new File(spxFile));
			spxMode = speexdec.isSpxFile();
		}catch(Exception e) {
		}
		
		if(spxMode) {
			// A null handler means nothing is loaded, so playback starts from the file; otherwise
			// the existing handler resumes.
			if(audioPlayerHandler == null) {
				audioPlayerHandler = new AudioPlayerHandler();
				audioPlayerHandler.setPlayCompleteCallback(new Runnable() {
					@Override
					public void run() {
						// Clearing the reference makes the next play start the file afresh.
						audioPlayerHandler = null;
						notifyPlayComplete();
					}
				});
				audioPlayerHandler.startPlay(spxFile);
			} else {
				audioPlayerHandler.play();
			}
		} else {
			if(mediaPlayer == null) {
				// The handler's callback is detached before stopping it, so switching backends
				// fires no completion listeners.
				if(audioPlayerHandler != null) {
					audioPlayerHandler.setPlayCompleteCallback(null);
					audioPlayerHandler.stopPlayer();
					audioPlayerHandler = null;
				}
				
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mediaPlayer = null;
						notifyPlayComplete();
					}
				});
				try {
                    mediaPlayer.setDataSource(spxFile);
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (IOException e) {
					e.printStackTrace();
					mediaPlayer.release();
					mediaPlayer = null;
				}
			} else {
				mediaPlayer.start();
			}
		}
	}
	
	public void seekTo(int msec) {
		if(spxMode) {
			if(audioPlayerHandler != null)
				audioPlayerHandler.seekTo(msec);
		} else {
			if(mediaPlayer != null) {
				mediaPlayer.seekTo(msec);
			}
		}
	}
	
	public void setPlayCompleteCallback(Runnable callback) {
		playCompleteCallback = callback;
	}
	
	public void setSpxFile(String spxFile) {
		this.spxFile = spxFile;
	}
	
	/**
	 * Dropping the backend makes the next play start from the beginning rather than resume.
	 */
	public void stop() {
		if(spxMode) {
			if(audioPlayerHandler != null) {
				audioPlayerHandler.stopPlayer();
				audioPlayerHandler = null;
			}
		} else {
			if(mediaPlayer != null) {
				if(mediaPlayer.isPlaying())
					mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
}
