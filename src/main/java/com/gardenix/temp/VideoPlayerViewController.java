package com.gardenix.temp;

import android.content.Context;

/**
 * Controller of VideoPlayerView: its play/pause button toggles playback the way the view's own
 * play button does.
 */
class VideoPlayerViewController extends PlayerController {
	private VideoPlayerView view;
	
	VideoPlayerViewController(VideoPlayerView view, Context context) {
		super(context);
		this.view = view;
	}
	
	@Override
	void onPlayClick() {
		view.togglePlay();
		view.playButton.setVisibility(view.playerView.isPlaying() ? GONE : VISIBLE);
	}
}
