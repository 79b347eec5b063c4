package com.gardenix.metting;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.gardenix.utils.dn.DnImg;

/**
 * Download callback of UpdateLoader: keeps the image in the loader's memory cache under its url
 * and shows it when the view still asks for that url (rows are reused while the list scrolls).
 */
class ImageLoadCallback implements DnImg.OnDnImgListener {
	private UpdateLoader loader;
	private ImageView imageView;

	ImageLoadCallback(UpdateLoader loader, ImageView imageView) {
		this.loader = loader;
		this.imageView = imageView;
	}

	@Override
	public void onFinish(String url, String filePath, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		loader.memoryCache.put(url, bitmap);
		if (url != null && url.equals(imageView.getTag())) {
			loader.showBitmap(imageView, bitmap);
		}
	}

	@Override
	public void onProgress(String url, int curSize, int totalSize) {
	}
}
