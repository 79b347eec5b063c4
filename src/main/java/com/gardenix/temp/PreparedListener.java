package com.gardenix.temp;

import android.view.View;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * The video is ready: a reload goes back to where the error happened, the controls show.
 */
class PreparedListener implements PLMediaPlayer.OnPreparedListener {
	private VideoPlayerPage page;
	
	PreparedListener(VideoPlayerPage page) {
		this.page = page;
	}
	
	@Override
	public void onPrepared(PLMediaPlayer mp) {
		page.isPrepared = true;
		page.isError = false;
		page.isCompleted = false;
		VideoPlayerPage.mIsEnd = false;
		page.reloadText.setVisibility(View.GONE);
		if (page.isRetrying) {
			page.isRetrying = false;
			if (page.lastPosition > 0)
				page.playerView.seekTo(page.lastPosition);
		}
		page.controller.show(3000);
	}
}
