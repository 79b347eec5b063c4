package com.gardenix.temp;

import android.view.View;

/**
 * Play button of VideoPlayerPage: opens the video when none is prepared, plays it again from the
 * start after its end, and otherwise toggles pause and play.
 */
class PlayClickListener implements View.OnClickListener {
	private VideoPlayerPage page;
	
	PlayClickListener(VideoPlayerPage page) {
		this.page = page;
	}
	
	@Override
	public void onClick(View v) {
		page.playerView.setCacheBitmapVisibility(View.GONE);
		if (!page.isPrepared) {
			// nothing opened yet (the mobile-data prompt was cancelled) or it failed
			page.startPlay();
		} else if (page.isCompleted) {
			page.isCompleted = false;
			page.playerView.seekTo(0);
			page.resumePlay();
		} else if (page.playerView.isPlaying()) {
			page.pausePlay();
			page.playButton.setVisibility(View.VISIBLE);
		} else {
			page.resumePlay();
		}
	}
}
