package com.gardenix.temp;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * Fits a video whose size changed into VideoPlayerView's player again.
 */
class VideoSizeChangedListener2 implements PLMediaPlayer.OnVideoSizeChangedListener {
	private VideoPlayerView view;
	
	VideoSizeChangedListener2(VideoPlayerView view) {
		this.view = view;
	}
	
	@Override
	public void onVideoSizeChanged(PLMediaPlayer mp, int width, int height) {
		view.playerView.setDisplayAspectRatioTry(view.aspectRatioFit);
	}
}
