package com.gardenix.temp;

import android.view.View;

import com.gardenix.xiake.pro.R;
import com.pili.pldroid.player.PLMediaPlayer;

/**
 * The video ended: dims it and shows the play button, which plays it again.
 */
class CompletionListener implements PLMediaPlayer.OnCompletionListener {
	private VideoPlayerPage page;
	
	CompletionListener(VideoPlayerPage page) {
		this.page = page;
	}
	
	@Override
	public void onCompletion(PLMediaPlayer mp) {
		if (page.isClosed || page.isError)
			return;
		page.isCompleted = true;
		VideoPlayerPage.mIsEnd = true;
		page.overlayLayout.setVisibility(View.VISIBLE);
		page.playButton.setVisibility(View.VISIBLE);
		page.playButton.setBackgroundResource(R.drawable.video_play_btn_normal);
		page.controller.show(0);
	}
}
