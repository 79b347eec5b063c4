package com.gardenix.temp;

import android.view.View;

/**
 * "加载失败，点击重新加载" of VideoPlayerView: opens the video again; VideoPlayerViewPreparedListener goes back to the
 * position the error happened at.
 */
class VideoPlayerViewReloadClickListener implements View.OnClickListener {
	private VideoPlayerView view;
	
	VideoPlayerViewReloadClickListener(VideoPlayerView view) {
		this.view = view;
	}
	
	@Override
	public void onClick(View v) {
		view.reloadText.setVisibility(View.GONE);
		view.bufferingLayout.setVisibility(View.VISIBLE);
		view.isError = 0;
		view.setVideoSource(view.videoPath);
		view.setStartPlay();
	}
}
