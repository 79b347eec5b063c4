package com.gardenix.m3u8;

/**
 * A video view that plays local files and (encrypted) m3u8 playlists: M3u8VideoView over
 * android.media.MediaPlayer, IjkM3u8VideoView over IjkVideoView. Positions and durations are in ms.
 */
public interface IM3u8Player {
	/**
	 * The prepared player handed to listeners and to the media controller.
	 */
	interface IM3u8MediaPlayer {
		int getDuration();
		int getCurrentPosition();
		void seekTo(int msec);
	}
	
	/**
	 * Controls shown over the player. setMediaPlayer gets the player once it has prepared, and null
	 * when playback stops.
	 */
	interface IMediaController {
		void setMediaPlayer(IM3u8MediaPlayer mediaPlayer);
		void show();
		void show(int timeout);
		void hide();
	}
	
	interface OnPreparedListener {
		void onPrepared(IM3u8MediaPlayer mp);
	}
	
	interface OnCompletionListener {
		void onCompletion(IM3u8MediaPlayer mp);
	}
	
	interface OnErrorListener {
		boolean onError(IM3u8MediaPlayer mp, int what);
	}
	
	interface OnInfoListener {
		boolean onInfo(IM3u8MediaPlayer mp, int what, int extra);
	}
	
	interface OnSeekCompleteListener {
		void onSeekComplete(IM3u8MediaPlayer mp);
	}
	
	interface OnBufferingUpdateListener {
		void onBufferingUpdate(IM3u8MediaPlayer mp, int percent);
	}
	
	void setMediaController(IMediaController controller);
	void setOnPreparedListener(OnPreparedListener l);
	void setOnCompletionListener(OnCompletionListener l);
	void setOnErrorListener(OnErrorListener l);
	void setOnInfoListener(OnInfoListener l);
	void setOnSeekCompleteListener(OnSeekCompleteListener l);
	void setOnBufferingUpdateListener(OnBufferingUpdateListener l);
	
	/**
	 * Opens a local video file; it prepares but does not start.
	 */
	void setVideoPath(String path);
	
	/**
	 * Opens a video url or m3u8 playlist whose pieces may be encrypted (FET) with key; it prepares
	 * but does not start.
	 */
	void setVideoUrl(String url, String key);
	
	void setVideoRotation(float degree);
	int getVideoWidth();
	int getVideoHeight();
	
	void start();
	void pause();
	/**
	 * Opens the source again and plays it from the start (after an end, an error or a stop).
	 */
	void restart();
	void stopPlayback();
	void release();
	void seekTo(int msec);
	
	boolean isPlaying();
	/**
	 * True while the source is open (preparing, prepared or paused) and not playing.
	 */
	boolean isPausing();
	/**
	 * True for a playlist that has no #EXT-X-ENDLIST yet (it still grows).
	 */
	boolean isLive();
	boolean isM3u8();
	int getCurrentPosition();
	int getDuration();
}
