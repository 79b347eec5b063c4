package com.gardenix.temp;

import android.view.View;

/**
 * "继续" of the mobile-data prompt: plays over the mobile network.
 */
class ContinueDialogListener implements View.OnClickListener {
	private VideoPlayerPage page;
	
	ContinueDialogListener(VideoPlayerPage page) {
		this.page = page;
	}
	
	@Override
	public void onClick(View v) {
		page.startPlay();
	}
}
