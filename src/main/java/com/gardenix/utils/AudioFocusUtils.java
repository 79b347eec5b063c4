/*
 * Keeps one process-wide instance that asks for long-term media audio focus and caches whether it
 * still holds it, so repeated requests skip the system call until the focus listener reports a
 * change.
 */
package com.gardenix.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * 播放或录音前申请音频焦点，让其它应用暂停或压低声音。initAudioFocus 在启动时记下 Context。
 */
public class AudioFocusUtils {

	private static AudioFocusUtils sInstance;
	/**
	 * Application context stored by initAudioFocus; the audio manager is only looked up from it on
	 * the first request, so initAudioFocus has to run before that.
	 */
	private static Context sContext;

	private AudioManager audioManager;
	private boolean hasFocus = false;

	private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// 失去焦点后下一次 requestAudioFocus 重新申请
			hasFocus = focusChange == AudioManager.AUDIOFOCUS_GAIN;
		}
	};

	public static void initAudioFocus(Context context) {
		sContext = context.getApplicationContext();
	}

	public static synchronized AudioFocusUtils getInstanse() {
		if (sInstance == null) {
			sInstance = new AudioFocusUtils();
		}
		return sInstance;
	}

	/**
	 * 申请长期的媒体音频焦点，返回是否得到；未 initAudioFocus 时返回 false。
	 */
	public boolean requestAudioFocus() {
		if (hasFocus) {
			return true;
		}
		// While sContext is still null the manager stays unset, and a later request after
		// initAudioFocus can still fetch it.
		if (audioManager == null && sContext != null) {
			audioManager = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
		}
		if (audioManager == null) {
			return false;
		}
		int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		return hasFocus;
	}
}
