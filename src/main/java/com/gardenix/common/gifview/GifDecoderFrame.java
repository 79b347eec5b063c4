package com.gardenix.common.gifview;

import android.graphics.Bitmap;

/**
 * One frame of a GIF: the whole picture at this frame and how long it shows.
 */
public class GifDecoderFrame {
	/**
	 * Display time in milliseconds.
	 */
	public int delay;
	private Bitmap image;

	public GifDecoderFrame(Bitmap image, int delay) {
		this.image = image;
		this.delay = delay;
	}

	public Bitmap getImage() {
		return image;
	}
}
