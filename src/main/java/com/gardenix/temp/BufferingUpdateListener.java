package com.gardenix.temp;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * Shows how much of the video is buffered on the controller's seek bar.
 */
class BufferingUpdateListener implements PLMediaPlayer.OnBufferingUpdateListener {
	private VideoPlayerPage page;
	
	BufferingUpdateListener(VideoPlayerPage page) {
		this.page = page;
	}
	
	@Override
	public void onBufferingUpdate(PLMediaPlayer mp, int percent) {
		page.controller.setBufferPercent(percent);
	}
}
