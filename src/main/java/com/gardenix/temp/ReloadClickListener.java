package com.gardenix.temp;

import android.view.View;

/**
 * "加载失败，点击重新加载": opens the video again; PreparedListener goes back to the position the
 * error happened at.
 */
class ReloadClickListener implements View.OnClickListener {
	private VideoPlayerPage page;
	
	ReloadClickListener(VideoPlayerPage page) {
		this.page = page;
	}
	
	@Override
	public void onClick(View v) {
		page.reloadText.setVisibility(View.GONE);
		page.isError = false;
		page.isRetrying = true;
		page.startPlay();
	}
}
