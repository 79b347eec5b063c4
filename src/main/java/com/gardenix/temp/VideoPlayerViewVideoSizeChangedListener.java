package com.gardenix.temp;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * Fits a video whose size changed into VideoPlayerView's player again.
 */
class VideoPlayerViewVideoSizeChangedListener implements PLMediaPlayer.OnVideoSizeChangedListener {
	private VideoPlayerView view;
	
	VideoPlayerViewVideoSizeChangedListener(VideoPlayerView view) {
		this.view = view;
	}
	
	@Override
	public void onVideoSizeChanged(PLMediaPlayer mp, int width, int height) {
		view.playerView.setDisplayAspectRatioTry(view.aspectRatioFit);
	}
}
