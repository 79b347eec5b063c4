package com.gardenix.temp;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.gardenix.utils.Utils;

/**
 * Takes a frame of PlayerPage's video off the main thread and shows it as the cover of the page's
 * player (used on mobile networks, where the video does not start by itself).
 */
class VideoThumbnailTask extends AsyncTask<Integer, Integer, Bitmap> {
	private PlayerPage page;
	
	VideoThumbnailTask(PlayerPage page) {
		this.page = page;
	}
	
	@Override
	protected Bitmap doInBackground(Integer... params) {
		return page.createVideoThumbnail(page.pageInfo, Utils.getScreenW(), Utils.getScreenW() * 9 / 16);
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (page.videoView != null)
			page.videoView.setBitmap(bitmap);
	}
}
