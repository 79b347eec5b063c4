package com.gardenix.temp;

import android.view.View;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * Drops the cover and the still frame of VideoPlayerView once video frames render.
 */
class VideoPlayerViewInfoListener implements PLMediaPlayer.OnInfoListener {
	// MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
	private static final int VIDEO_RENDERING_START = 3;
	private VideoPlayerView view;
	
	VideoPlayerViewInfoListener(VideoPlayerView view) {
		this.view = view;
	}
	
	@Override
	public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
		if (what == VIDEO_RENDERING_START) {
			view.playerView.setCacheBitmapVisibility(View.GONE);
			view.coverImage.setVisibility(View.GONE);
		}
		return false;
	}
}
