package com.gardenix.temp;

import android.view.View;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * VideoPlayerView's playback failed: isError holds the error code, the position is kept for a
 * reload and "加载失败，点击重新加载" shows.
 */
class VideoPlayerViewErrorListener implements PLMediaPlayer.OnErrorListener {
	private VideoPlayerView view;
	
	VideoPlayerViewErrorListener(VideoPlayerView view) {
		this.view = view;
	}
	
	@Override
	public boolean onError(PLMediaPlayer mp, int errorCode) {
		if (view.isClosed)
			return true;
		if (view.isPrepared)
			view.lastPosition = view.playerView.getCurrentTime();
		view.isError = errorCode != 0 ? errorCode : -1;
		view.isPrepared = false;
		view.bufferingLayout.setVisibility(View.GONE);
		view.playButton.setVisibility(View.GONE);
		view.reloadText.setVisibility(View.VISIBLE);
		return true;
	}
}
