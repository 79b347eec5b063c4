package com.gardenix.temp;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * Fits a video whose size changed into the player again.
 */
class VideoSizeChangedListener implements PLMediaPlayer.OnVideoSizeChangedListener {
	private VideoPlayerPage page;
	
	VideoSizeChangedListener(VideoPlayerPage page) {
		this.page = page;
	}
	
	@Override
	public void onVideoSizeChanged(PLMediaPlayer mp, int width, int height) {
		page.playerView.setDisplayAspectRatioTry(page.aspectRatioFit);
	}
}
