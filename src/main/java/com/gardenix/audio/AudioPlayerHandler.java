/*
 * Decodes and plays a Speex file on a worker thread while callers steer it from other threads
 * through volatile flags and one lock. Each startPlay makes its new thread the current one; an
 * older thread then sees it is no longer playThread and ends. Only the current thread publishes
 * audioTrack or clears playing. pause and play go through the lock so that a paused worker waiting
 * on it wakes, and seekTo only records a target sample that the worker applies before its next
 * decode.
 */
package com.gardenix.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Plays one Ogg Speex file: a thread decodes it with SpeexDecoder and writes the PCM into an
 * AudioTrack. The play-complete callback is posted to the main thread when the file has been
 * played to its end (not after stopPlayer).
 */
public class AudioPlayerHandler {
	/**
	 * Guards audioTrack and the pause, stop and thread changes; a paused worker waits on it.
	 */
	private final Object lock = new Object();
	private Handler handler = new Handler(Looper.getMainLooper());
	private volatile Runnable playCompleteCallback;
	private AudioTrack audioTrack;
	private volatile Thread playThread;
	private volatile boolean playing = false;
	private volatile boolean paused = false;
	private volatile boolean stopped = false;
	/**
	 * Pending seek target in samples; -1 means none.
	 */
	private volatile long seekSample = -1;
	private volatile long playedSamples = 0;
	/**
	 * Replaced by the file's own rate when playback opens, so position and seek use it.
	 */
	private volatile int sampleRate = AudioRecordHandler.SAMPLE_RATE;
	
	public int getCurrentPosition() {
		// For example, 12000 samples at 8000 Hz gives 1500 ms.
		return (int) (playedSamples * 1000 / sampleRate);
	}
	
	public boolean isPlaying() {
		return playing && !paused;
	}
	
	public void pause() {
		synchronized (lock) {
			paused = true;
			if (audioTrack != null)
				audioTrack.pause();
		}
	}
	
	/**
	 * Resumes after pause().
	 */
	public void play() {
		synchronized (lock) {
			paused = false;
			if (audioTrack != null)
				audioTrack.play();
			lock.notifyAll();
		}
	}
	
	public void seekTo(int msec) {
		seekSample = (long) msec * sampleRate / 1000;
	}
	
	public void setPlayCompleteCallback(Runnable callback) {
		playCompleteCallback = callback;
	}
	
	public void startPlay(final String file) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				playFile(file);
			}
		});
		synchronized (lock) {
			playThread = thread;
			stopped = false;
			paused = false;
			playing = true;
			playedSamples = 0;
			lock.notifyAll();
		}
		thread.start();
	}
	
	private boolean isStopped() {
		// A thread replaced by a later startPlay counts as stopped, so it ends without touching
		// the new playback.
		return stopped || playThread != Thread.currentThread();
	}
	
	public void stopPlayer() {
		synchronized (lock) {
			stopped = true;
			paused = false;
			lock.notifyAll();
		}
	}
	
	private void playFile(String file) {
		boolean completed = false;
		SpeexDecoder decoder = null;
		AudioTrack track = null;
		try {
			decoder = new SpeexDecoder(new File(file));
			decoder.open();
			sampleRate = decoder.getSampleRate();
			int channels = decoder.getChannels();
			int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			byte[] pcm = new byte[640 * 2 * channels * 4];
			long written = 0;
			synchronized (lock) {
				track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, pcm.length), AudioTrack.MODE_STREAM);
				// A stale thread keeps its track private, so pause and play act only on the
				// current one.
				if (playThread == Thread.currentThread())
					audioTrack = track;
				if (!paused)
					track.play();
			}
			while (!isStopped()) {
				synchronized (lock) {
					while (paused && !isStopped())
						lock.wait();
				}
				if (isStopped())
					break;
				long seek = seekSample;
				if (seek >= 0) {
					seekSample = -1;
					// Reopening restarts at the first audio packet; skip stops on a packet
					// boundary, so playedSamples can fall short of the request.
					decoder.open();
					playedSamples = decoder.skip(seek);
					synchronized (lock) {
						track.pause();
						track.flush();
						// flush drops unplayed data, so the written count restarts at the head for
						// the end-of-file wait.
						written = track.getPlaybackHeadPosition();
						if (!paused)
							track.play();
					}
				}
				int n = decoder.decode(pcm);
				if (n < 0) {
					completed = true;
					break;
				}
				track.write(pcm, 0, n);
				// Each frame is 2 bytes per channel: 640 mono bytes add 320 frames.
				written += n / (2 * channels);
				playedSamples += n / (2 * channels);
			}
			// waits (at most 2 s) until the track has played what was written to it
			for (int i = 0; completed && !isStopped() && i < 100 && track.getPlaybackHeadPosition() < written; i++) {
				Thread.sleep(20);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (decoder != null)
				decoder.close();
			synchronized (lock) {
				if (track != null) {
					try {
						// in stream mode stop() lets the written data play out
						track.stop();
					} catch (IllegalStateException e) {
					}
					track.release();
					if (audioTrack == track)
						audioTrack = null;
				}
			}
			// A replaced thread leaves playing to the thread that replaced it.
			if (playThread == Thread.currentThread())
				playing = false;
		}
		// Only a file played to its end by the still-current thread triggers the callback.
		if (completed && !isStopped()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Runnable callback = playCompleteCallback;
					if (callback != null)
						callback.run();
				}
			});
		}
	}
}
