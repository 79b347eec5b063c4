package com.gardenix.common.gifview;

import java.util.ArrayList;
import java.util.List;

/**
 * A decoded GIF: its size as given in the file and its frames. GifLoader appends frames while it
 * decodes, and readers lock on the frames list.
 */
public class GifResource {
	public int width = -1;
	public int height = -1;
	public final List<GifDecoderFrame> frames = new ArrayList<GifDecoderFrame>();
}
