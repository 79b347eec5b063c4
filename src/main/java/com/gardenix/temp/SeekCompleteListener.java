package com.gardenix.temp;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * After a seek the video is no longer at its end.
 */
class SeekCompleteListener implements PLMediaPlayer.OnSeekCompleteListener {
	private VideoPlayerPage page;
	
	SeekCompleteListener(VideoPlayerPage page) {
		this.page = page;
	}
	
	@Override
	public void onSeekComplete(PLMediaPlayer mp) {
		if (page.isCompleted && page.playerView.getCurrentTime() < mp.getDuration()) {
			page.isCompleted = false;
			VideoPlayerPage.mIsEnd = false;
		}
	}
}
