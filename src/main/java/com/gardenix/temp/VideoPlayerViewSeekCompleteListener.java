package com.gardenix.temp;

import android.view.View;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * After a seek VideoPlayerView's spinner goes away and the video is no longer at its end.
 */
class VideoPlayerViewSeekCompleteListener implements PLMediaPlayer.OnSeekCompleteListener {
	private VideoPlayerView view;
	
	VideoPlayerViewSeekCompleteListener(VideoPlayerView view) {
		this.view = view;
	}
	
	@Override
	public void onSeekComplete(PLMediaPlayer mp) {
		view.bufferingLayout.setVisibility(View.GONE);
		if (view.isCompleted && view.playerView.getCurrentTime() < mp.getDuration()) {
			view.isCompleted = false;
			VideoPlayerView.mIsEnd = false;
		}
	}
}
