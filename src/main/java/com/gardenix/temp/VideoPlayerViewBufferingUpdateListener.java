package com.gardenix.temp;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * Shows how much of VideoPlayerView's video is buffered on the controller's seek bar.
 */
class VideoPlayerViewBufferingUpdateListener implements PLMediaPlayer.OnBufferingUpdateListener {
	private VideoPlayerView view;
	
	VideoPlayerViewBufferingUpdateListener(VideoPlayerView view) {
		this.view = view;
	}
	
	@Override
	public void onBufferingUpdate(PLMediaPlayer mp, int percent) {
		view.controller.setBufferPercent(percent);
	}
}
