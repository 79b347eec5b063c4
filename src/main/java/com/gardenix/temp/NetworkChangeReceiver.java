package com.gardenix.temp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.gardenix.utils.Utils;

/**
 * Connectivity changes seen by VideoPlayerView: leaving Wi-Fi pauses a playing video (so it does
 * not go on over mobile data unasked), and a network coming back reloads a video that failed.
 */
class NetworkChangeReceiver extends BroadcastReceiver {
	private VideoPlayerView view;
	
	NetworkChangeReceiver(VideoPlayerView view) {
		this.view = view;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Utils.hasNetwork(context))
			return;
		if (!Utils.isWifi()) {
			PlayerPage.mIsWifi = false;
			if (view.playerView.isPlaying()) {
				view.togglePlay();
				view.playButton.setVisibility(View.VISIBLE);
			}
		} else {
			PlayerPage.mIsWifi = true;
		}
		if (view.isError != 0 && view.videoPath != null) {
			view.reloadText.setVisibility(View.GONE);
			view.bufferingLayout.setVisibility(View.VISIBLE);
			view.isError = 0;
			view.setVideoSource(view.videoPath);
			view.setStartPlay();
		}
	}
}
