package com.gardenix.temp;

import android.view.View;

import com.gardenix.xiake.pro.R;

/**
 * Play button of VideoPlayerView. On a mobile network the view first shows only the cover: the tap
 * swaps it for the player and starts it. After the end it plays the video again; otherwise it
 * toggles pause and play.
 */
class VideoPlayerViewPlayClickListener implements View.OnClickListener {
	private VideoPlayerView view;
	
	VideoPlayerViewPlayClickListener(VideoPlayerView view) {
		this.view = view;
	}
	
	@Override
	public void onClick(View v) {
		if (view.playerView.getVisibility() != View.VISIBLE || view.coverImage.getVisibility() == View.VISIBLE) {
			view.coverImage.setVisibility(View.GONE);
			view.playerView.setVisibility(View.VISIBLE);
			view.bufferingLayout.setVisibility(View.VISIBLE);
			view.playButton.setVisibility(View.GONE);
			view.playButton.setBackgroundResource(R.drawable.video_pause_btn_normal);
			view.setStartPlay();
		} else if (view.isCompleted) {
			view.isCompleted = false;
			view.overlayLayout.setVisibility(View.GONE);
			view.playButton.setVisibility(View.GONE);
			view.playerView.seekTo(0);
			view.setStartPlay();
		} else {
			view.togglePlay();
			view.playButton.setVisibility(view.playerView.isPlaying() ? View.GONE : View.VISIBLE);
		}
	}
}
