package com.gardenix.temp;

import android.view.View;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * Playback failed: keeps the position for a reload and shows "加载失败，点击重新加载". Errors after the
 * page was closed are ignored.
 */
class ErrorListener implements PLMediaPlayer.OnErrorListener {
	private VideoPlayerPage page;
	
	ErrorListener(VideoPlayerPage page) {
		this.page = page;
	}
	
	@Override
	public boolean onError(PLMediaPlayer mp, int errorCode) {
		if (page.isClosed)
			return true;
		if (page.isPrepared)
			page.lastPosition = page.playerView.getCurrentTime();
		page.isError = true;
		page.isPrepared = false;
		page.playButton.setVisibility(View.GONE);
		page.reloadText.setVisibility(View.VISIBLE);
		return true;
	}
}
