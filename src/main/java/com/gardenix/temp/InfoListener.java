package com.gardenix.temp;

import android.view.View;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * Drops the still frame kept from onPause as soon as video frames render again.
 */
class InfoListener implements PLMediaPlayer.OnInfoListener {
	// MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
	private static final int VIDEO_RENDERING_START = 3;
	private VideoPlayerPage page;
	
	InfoListener(VideoPlayerPage page) {
		this.page = page;
	}
	
	@Override
	public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
		if (what == VIDEO_RENDERING_START)
			page.playerView.setCacheBitmapVisibility(View.GONE);
		return false;
	}
}
