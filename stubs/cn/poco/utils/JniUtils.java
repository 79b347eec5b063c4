// Stand-in for cn.poco.utils.JniUtils, the maker's native library (a .so that cannot be had here),
// written in Java from what its callers need:
// - teaEncrypt / teaDecrypt: TEA (32 cycles, delta 0x9E3779B9) in place over each whole 8-byte block
//   of the buffer (ECB, words little-endian like the FET0 headers); a tail shorter than 8 bytes is
//   left as it is. The 128-bit key is the key bytes repeated to 16 bytes. The two are inverse, so
//   com.gardenix.encrypt.Encrypter (teaEncrypt) and Decrypter (teaDecrypt) agree on every block.
// - hwqDecrypt: the HWQ cipher is named nowhere in the code, so it refuses with an IOException
//   (Decrypter's read throws it).
// - glassBlur / glassBlur2: a real blur (three box-blur passes each way, close to a Gaussian) into a
//   new bitmap; the source is left untouched. Nothing tells the two apart, so they blur alike.
// - getTransRects: the fully transparent regions of a bitmap (4-connected pixels with alpha 0), each
//   as its bounding box left, top, right, bottom (inclusive, bitmap pixels), in the order a
//   top-to-bottom, left-to-right scan meets them.
package cn.poco.utils;

import android.graphics.Bitmap;

import java.io.IOException;

public class JniUtils {
	private static final int DELTA = 0x9E3779B9;
	private static final int CYCLES = 32;

	/* ---------- TEA ---------- */

	public static void teaEncrypt(byte[] data, byte[] key) {
		int[] k = teaKey(key);
		for (int off = 0; off + 8 <= data.length; off += 8) {
			int v0 = getInt(data, off), v1 = getInt(data, off + 4);
			int sum = 0;
			for (int i = 0; i < CYCLES; i++) {
				sum += DELTA;
				v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			}
			putInt(data, off, v0);
			putInt(data, off + 4, v1);
		}
	}

	public static void teaDecrypt(byte[] data, byte[] key) {
		int[] k = teaKey(key);
		for (int off = 0; off + 8 <= data.length; off += 8) {
			int v0 = getInt(data, off), v1 = getInt(data, off + 4);
			int sum = DELTA * CYCLES;
			for (int i = 0; i < CYCLES; i++) {
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			putInt(data, off, v0);
			putInt(data, off + 4, v1);
		}
	}

	public static void hwqDecrypt(byte[] data, byte[] key) throws IOException {
		throw new IOException("cannot decrypt HWQ data: the HWQ cipher is not available in this build");
	}

	private static int[] teaKey(byte[] key) {
		if (key == null || key.length == 0) {
			throw new IllegalArgumentException("TEA needs a non-empty key");
		}
		byte[] k16 = new byte[16];
		for (int i = 0; i < 16; i++) {
			k16[i] = key[i % key.length];
		}
		return new int[] { getInt(k16, 0), getInt(k16, 4), getInt(k16, 8), getInt(k16, 12) };
	}

	private static int getInt(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >>> 8);
		b[off + 2] = (byte) (v >>> 16);
		b[off + 3] = (byte) (v >>> 24);
	}

	/* ---------- blur ---------- */

	public static Bitmap glassBlur(Bitmap src, int radius) {
		if (src == null) {
			return null;
		}
		int w = src.getWidth(), h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		int box = Math.max(0, radius / 2);
		if (box > 0) {
			int[] tmp = new int[pixels.length];
			for (int pass = 0; pass < 3; pass++) {
				boxBlur(pixels, tmp, w, h, box, true);
				boxBlur(tmp, pixels, w, h, box, false);
			}
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	public static Bitmap glassBlur2(Bitmap src, int radius) {
		return glassBlur(src, radius);
	}

	/**
	 * One box-blur pass along rows (horizontal) or columns, each channel the mean of the 2r+1
	 * pixels around it, edges repeated.
	 */
	private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int div = 2 * r + 1;
		for (int line = 0; line < lines; line++) {
			int base = horizontal ? line * w : line;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int i = -r; i <= r; i++) {
				int p = in[base + clamp(i, len) * step];
				sa += p >>> 24;
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = (sa / div) << 24 | (sr / div) << 16 | (sg / div) << 8 | (sb / div);
				int add = in[base + clamp(i + r + 1, len) * step];
				int sub = in[base + clamp(i - r, len) * step];
				sa += (add >>> 24) - (sub >>> 24);
				sr += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
				sg += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
				sb += (add & 0xff) - (sub & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}

	/* ---------- transparent regions ---------- */

	public static int[] getTransRects(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		boolean[] seen = new boolean[w * h];
		int[] stack = new int[w * h];
		int[] rects = new int[16];
		int count = 0;
		for (int start = 0; start < pixels.length; start++) {
			if (seen[start] || (pixels[start] >>> 24) != 0) {
				continue;
			}
			int left = w, top = h, right = -1, bottom = -1;
			int sp = 0;
			stack[sp++] = start;
			seen[start] = true;
			while (sp > 0) {
				int p = stack[--sp];
				int x = p % w, y = p / w;
				if (x < left) left = x;
				if (x > right) right = x;
				if (y < top) top = y;
				if (y > bottom) bottom = y;
				if (x > 0 && !seen[p - 1] && (pixels[p - 1] >>> 24) == 0) { seen[p - 1] = true; stack[sp++] = p - 1; }
				if (x < w - 1 && !seen[p + 1] && (pixels[p + 1] >>> 24) == 0) { seen[p + 1] = true; stack[sp++] = p + 1; }
				if (y > 0 && !seen[p - w] && (pixels[p - w] >>> 24) == 0) { seen[p - w] = true; stack[sp++] = p - w; }
				if (y < h - 1 && !seen[p + w] && (pixels[p + w] >>> 24) == 0) { seen[p + w] = true; stack[sp++] = p + w; }
			}
			if (count + 4 > rects.length) {
				rects = java.util.Arrays.copyOf(rects, rects.length * 2);
			}
			rects[count++] = left;
			rects[count++] = top;
			rects[count++] = right;
			rects[count++] = bottom;
		}
		return java.util.Arrays.copyOf(rects, count);
	}
}
