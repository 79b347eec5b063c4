package com.gardenix.temp;

import android.view.View;

import com.gardenix.xiake.pro.R;

/**
 * "取消" of the mobile-data prompt: nothing is played, the play button stays for a later start.
 */
class CancelDialogListener implements View.OnClickListener {
	private VideoPlayerPage page;
	
	CancelDialogListener(VideoPlayerPage page) {
		this.page = page;
	}
	
	@Override
	public void onClick(View v) {
		page.overlayLayout.setVisibility(View.VISIBLE);
		page.playButton.setVisibility(View.VISIBLE);
		page.playButton.setBackgroundResource(R.drawable.video_play_btn_normal);
	}
}
