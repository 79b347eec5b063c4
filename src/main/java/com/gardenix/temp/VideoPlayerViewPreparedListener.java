package com.gardenix.temp;

import android.view.View;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * VideoPlayerView's video is ready: hides the spinner, goes back to the position of an earlier
 * error and shows the controls.
 */
class VideoPlayerViewPreparedListener implements PLMediaPlayer.OnPreparedListener {
	private VideoPlayerView view;
	
	VideoPlayerViewPreparedListener(VideoPlayerView view) {
		this.view = view;
	}
	
	@Override
	public void onPrepared(PLMediaPlayer mp) {
		view.isPrepared = true;
		view.isCompleted = false;
		VideoPlayerView.mIsEnd = false;
		view.bufferingLayout.setVisibility(View.GONE);
		if (view.lastPosition > 0) {
			view.playerView.seekTo(view.lastPosition);
			view.lastPosition = 0;
		}
		view.controller.show(3000);
	}
}
