/*
 * Handles the end of VideoPlayerView's video by marking it completed and setting the shared static
 * end flag. The bar then stays up with no timeout.
 */
package com.gardenix.temp;

import android.view.View;

import com.gardenix.xiake.pro.R;
import com.pili.pldroid.player.PLMediaPlayer;

/**
 * VideoPlayerView's video ended: dims it and shows the play button, which plays it again.
 */
class VideoPlayerViewCompletionListener implements PLMediaPlayer.OnCompletionListener {
	private VideoPlayerView view;
	
	VideoPlayerViewCompletionListener(VideoPlayerView view) {
		this.view = view;
	}
	
	@Override
	public void onCompletion(PLMediaPlayer mp) {
		// Ends after closing or after any nonzero error code are ignored, so the reload prompt
		// stays shown.
		if (view.isClosed || view.isError != 0)
			return;
		view.isCompleted = true;
		VideoPlayerView.mIsEnd = true;
		view.overlayLayout.setVisibility(View.VISIBLE);
		view.playButton.setVisibility(View.VISIBLE);
		view.playButton.setBackgroundResource(R.drawable.video_play_btn_normal);
		view.controller.show(0);
	}
}
