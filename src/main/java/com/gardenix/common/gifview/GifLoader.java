/*
 * Decodes a GIF on a new thread per call. The Decoder reads the blocks in order, draws each image
 * onto a full-size screen buffer that carries over between frames, and copies the buffer, reduced
 * by sampleSize, into a new frame. Frames are appended to the shared GifResource under a lock on
 * its list. The first frame triggers onFirstFrame, and the end of decoding, with or without an
 * error, triggers onFinish. Both callbacks are posted to the main thread.
 */
package com.gardenix.common.gifview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a GIF file or resource on a worker thread into a GifResource. Frames are composed onto
 * the full logical screen (honouring disposal and transparency) and reduced by sampleSize. The
 * listener is called on the main thread: onFirstFrame once the first frame is ready (later frames
 * are appended to the same resource), onFinish when decoding ends.
 */
public class GifLoader {

	public interface GifLoaderListener {
		void onFirstFrame(GifResource resource);

		void onFinish(GifResource resource);
	}

	/**
	 * Every listener callback is posted through this main-looper handler, while decoding itself
	 * stays on the worker thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @param sampleSize each frame bitmap is this many times smaller on each side (1 keeps the size)
	 */
	public void loadGif(final String path, final int sampleSize, final GifLoaderListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream in = null;
				try {
					in = new FileInputStream(path);
				} catch (IOException e) {
				}
				// If the file or resource cannot be opened, the stream is null. decode then only
				// posts onFinish, with an empty resource whose width and height are -1.
				decode(in, sampleSize, listener);
			}
		}, "GifLoader").start();
	}

	public void loadGif(final Resources res, final int resId, final int sampleSize, final GifLoaderListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream in = null;
				try {
					in = res.openRawResource(resId);
				} catch (Resources.NotFoundException e) {
				}
				decode(in, sampleSize, listener);
			}
		}, "GifLoader").start();
	}

	private void decode(InputStream in, int sampleSize, final GifLoaderListener listener) {
		final GifResource resource = new GifResource();
		if (in != null) {
			try {
				// A sampleSize below 1 is treated as 1.
				new Decoder(new BufferedInputStream(in), sampleSize < 1 ? 1 : sampleSize, resource, new Runnable() {
					@Override
					public void run() {
						// onFirst runs on the decoder thread, so it only posts the listener call
						// to the main looper.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) listener.onFirstFrame(resource);
							}
						});
					}
				}).read();
			} catch (Exception e) {
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onFinish(resource);
			}
		});
	}

	/**
	 * A plain GIF87a/89a decoder (LZW).
	 */
	private static class Decoder {
		private final InputStream in;
		private final int sampleSize;
		private final GifResource resource;
		private final Runnable onFirst;
		private int[] globalTable;
		/**
		 * The composed canvas at the GIF's logical size, width * height ARGB pixels. Each image is
		 * drawn onto what the previous frames and their disposal left behind.
		 */
		private int[] screen;
		private int width;
		private int height;
		// graphic control extension for the next image
		private int disposal = 0;
		/**
		 * Delay in milliseconds, from the last graphic control extension. It is reset to 0 after
		 * each image.
		 */
		private int delay = 0;
		/**
		 * The palette index to skip when drawing, or -1 when the frame has none.
		 */
		private int transIndex = -1;

		Decoder(InputStream in, int sampleSize, GifResource resource, Runnable onFirst) {
			this.in = in;
			this.sampleSize = sampleSize;
			this.resource = resource;
			this.onFirst = onFirst;
		}

		private int readByte() throws IOException {
			int b = in.read();
			if (b < 0) throw new IOException("unexpected end of GIF");
			return b;
		}

		private int readShort() throws IOException {
			// GIF stores 16-bit values low byte first. For example, bytes 0x90 0x01 read as 400.
			return readByte() | (readByte() << 8);
		}

		private int[] readColorTable(int size) throws IOException {
			int[] table = new int[size];
			for (int i = 0; i < size; i++) {
				// Each entry is three bytes, red, green and blue, made fully opaque.
				table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
			}
			return table;
		}

		/**
		 * Reads data sub-blocks up to the terminator; returns them joined.
		 */
		private byte[] readSubBlocks() throws IOException {
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			int size;
			while ((size = readByte()) > 0) {
				byte[] block = new byte[size];
				int n = 0;
				while (n < size) {
					int r = in.read(block, n, size - n);
					if (r < 0) throw new IOException("unexpected end of GIF");
					n += r;
				}
				bos.write(block);
			}
			return bos.toByteArray();
		}

		void read() throws IOException {
			byte[] sig = new byte[6];
			for (int i = 0; i < 6; i++) sig[i] = (byte) readByte();
			// Only the "GIF" part of the signature is checked. The version bytes are read but not
			// compared.
			if (sig[0] != 'G' || sig[1] != 'I' || sig[2] != 'F') {
				return;
			}
			width = readShort();
			height = readShort();
			int packed = readByte();
			readByte(); // background colour index
			readByte(); // pixel aspect ratio
			if ((packed & 0x80) != 0) {
				// The table has 2^(n+1) entries for the low three bits n. For example, n = 7 gives
				// 256 colours.
				globalTable = readColorTable(2 << (packed & 7));
			}
			if (width <= 0 || height <= 0) {
				return;
			}
			resource.width = width;
			resource.height = height;
			screen = new int[width * height];

			// Each block starts with one byte: 0x21 is an extension, 0x2c an image descriptor, and
			// 0x3b, end of stream or an unknown byte ends the loop.
			while (true) {
				int code = in.read();
				if (code < 0 || code == 0x3b) {
					break;
				}
				if (code == 0x21) {
					int label = readByte();
					if (label == 0xf9) {
						byte[] gce = readSubBlocks();
						if (gce.length >= 4) {
							int flags = gce[0] & 0xff;
							disposal = (flags >> 2) & 7;
							// The file gives the delay in hundredths of a second. For example, 5
							// becomes 50 ms.
							delay = ((gce[1] & 0xff) | ((gce[2] & 0xff) << 8)) * 10;
							transIndex = (flags & 1) != 0 ? gce[3] & 0xff : -1;
						}
					} else {
						readSubBlocks();
					}
				} else if (code == 0x2c) {
					readImage();
				} else {
					break;
				}
			}
		}

		private void readImage() throws IOException {
			int ix = readShort();
			int iy = readShort();
			int iw = readShort();
			int ih = readShort();
			int packed = readByte();
			boolean interlace = (packed & 0x40) != 0;
			int[] table = globalTable;
			if ((packed & 0x80) != 0) {
				table = readColorTable(2 << (packed & 7));
			}
			int minCodeSize = readByte();
			byte[] data = readSubBlocks();
			// The image data is always read, even when there is no colour table, so the stream
			// stays at the start of the next block.
			byte[] indices = lzwDecode(data, minCodeSize, iw * ih);
			if (table == null) {
				return;
			}

			// Disposal 3 means the screen must return to its state before this image, so a
			// snapshot is taken before drawing.
			int[] previous = disposal == 3 ? screen.clone() : null;
			// draw the image's pixels onto the screen
			int pass = 0;
			int inc = interlace ? 8 : 1;
			int line = 0;
			// Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every
			// 4th from 2, then every 2nd from 1. For ih = 10, the rows are placed in the order 0,
			// 8, 4, 2, 6, 1, 3, 5, 7, 9. row keeps counting data in file order while y is where it
			// is drawn.
			for (int row = 0; row < ih; row++) {
				int y = row;
				if (interlace) {
					while (line >= ih) {
						pass++;
						switch (pass) {
							case 1: line = 4; inc = 8; break;
							case 2: line = 2; inc = 4; break;
							default: line = 1; inc = 2; break;
						}
					}
					y = line;
					line += inc;
				}
				int sy = iy + y;
				if (sy >= height) continue;
				for (int col = 0; col < iw; col++) {
					int sx = ix + col;
					if (sx >= width) continue;
					int index = indices[row * iw + col] & 0xff;
					// Transparent pixels and indices beyond the table leave the screen pixel that
					// was already there.
					if (index != transIndex && index < table.length) {
						screen[sy * width + sx] = table[index];
					}
				}
			}

			Bitmap bitmap = Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888);
			if (sampleSize > 1) {
				// The screen buffer stays full size and only the frame bitmap shrinks. For
				// example, 400 x 300 with sampleSize 2 gives 200 x 150, and each side is at least
				// 1.
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / sampleSize), Math.max(1, height / sampleSize), true);
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}
			// a delay of 0 shows as 100 ms, as browsers do
			GifDecoderFrame frame = new GifDecoderFrame(bitmap, delay > 0 ? delay : 100);
			boolean first;
			// Adding and the size check are done under the same lock readers use, so exactly one
			// frame sees itself as first.
			synchronized (resource.frames) {
				resource.frames.add(frame);
				first = resource.frames.size() == 1;
			}
			if (first) {
				onFirst.run();
			}

			// dispose before the next frame
			if (disposal == 2) {
				// the background is restored as transparent
				int bg = 0;
				for (int y = iy; y < Math.min(iy + ih, height); y++) {
					for (int x = ix; x < Math.min(ix + iw, width); x++) {
						screen[y * width + x] = bg;
					}
				}
			} else if (disposal == 3 && previous != null) {
				screen = previous;
			}
			disposal = 0;
			delay = 0;
			transIndex = -1;
		}

		private static byte[] lzwDecode(byte[] data, int minCodeSize, int pixelCount) {
			byte[] out = new byte[pixelCount];
			// With minCodeSize 8, the clear code is 256, end-of-information is 257, new entries
			// start at 258, and codes start 9 bits wide.
			int clear = 1 << minCodeSize;
			int eoi = clear + 1;
			short[] prefix = new short[4096];
			byte[] suffix = new byte[4096];
			byte[] stack = new byte[4097];
			for (int i = 0; i < clear; i++) {
				suffix[i] = (byte) i;
			}
			int codeSize = minCodeSize + 1;
			int codeMask = (1 << codeSize) - 1;
			int available = clear + 2;
			int oldCode = -1;
			int first = 0;
			int bits = 0;
			int datum = 0;
			int outPos = 0;
			int dataPos = 0;
			while (outPos < pixelCount) {
				while (bits < codeSize) {
					// If the data runs out, the pixels not yet written keep index 0.
					if (dataPos >= data.length) {
						return out;
					}
					// Codes are packed least significant bit first. Bytes are added above the bits
					// still held.
					datum |= (data[dataPos++] & 0xff) << bits;
					bits += 8;
				}
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				if (code == clear) {
					codeSize = minCodeSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				if (code == eoi) {
					break;
				}
				if (oldCode == -1) {
					if (code >= clear) {
						break;
					}
					out[outPos++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				int inCode = code;
				int top = 0;
				// The code is not in the table yet, so it stands for the previous string followed
				// by that string's own first byte, which is pushed first.
				if (code >= available) {
					stack[top++] = (byte) first;
					code = oldCode;
				}
				while (code >= clear) {
					if (code >= 4096) {
						return out;
					}
					stack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xff;
				stack[top++] = (byte) first;
				if (available < 4096) {
					prefix[available] = (short) oldCode;
					suffix[available] = (byte) first;
					available++;
					// The width grows when the next free code reaches a power of two. For example,
					// at 512 with a mask of 511, the code size becomes 10 and the mask 1023. No
					// code wider than 12 bits is read.
					if ((available & codeMask) == 0 && available < 4096) {
						codeSize++;
						codeMask += available;
					}
				}
				oldCode = inCode;
				while (top > 0 && outPos < pixelCount) {
					out[outPos++] = stack[--top];
				}
			}
			return out;
		}
	}
}
