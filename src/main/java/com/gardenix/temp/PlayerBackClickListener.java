package com.gardenix.temp;

import android.app.Activity;
import android.view.View;

/**
 * Back button of PlayerPage's top bar: goes back as the system back key does.
 */
class PlayerBackClickListener implements View.OnClickListener {
	private PlayerPage page;
	
	PlayerBackClickListener(PlayerPage page) {
		this.page = page;
	}
	
	@Override
	public void onClick(View v) {
		((Activity) page.getContext()).onBackPressed();
	}
}
