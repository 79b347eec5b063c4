// Stand-in for com.zxing.BarcodeUtils.BarcodeUtil, a QR helper bundled with the app's SDKs that no
// registry here serves. It encodes for real over ZXing core (com.google.zxing:core) and paints the
// code into an android Bitmap, black modules on white.
package com.zxing.BarcodeUtils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeUtil {
	private static final int BLACK = 0xff000000;
	private static final int WHITE = 0xffffffff;

	/**
	 * A size x size QR code with the low error correction level (L), which keeps the modules
	 * largest. withMargin adds the one-module quiet zone around it.
	 */
	public static Bitmap createLELQRCode(String content, int size, boolean withMargin) throws WriterException {
		BitMatrix matrix = encode(content, size, ErrorCorrectionLevel.L, withMargin ? 1 : 0);
		return Bitmap.createBitmap(toPixels(matrix), matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
	}

	/**
	 * A size x size QR code with the highest error correction level (H) and the logo laid over
	 * its centre, scaled down to at most a quarter of the side so the code still reads. The logo
	 * is only read: the caller may recycle it afterwards.
	 */
	public static Bitmap createLogoQRCode2(String content, int size, Bitmap logo) throws WriterException {
		BitMatrix matrix = encode(content, size, ErrorCorrectionLevel.H, 1);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = toPixels(matrix);
		if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
			int max = Math.min(width, height) / 4;
			float scale = Math.min(1f, Math.min((float) max / logo.getWidth(), (float) max / logo.getHeight()));
			int lw = Math.max(1, Math.round(logo.getWidth() * scale));
			int lh = Math.max(1, Math.round(logo.getHeight() * scale));
			Bitmap scaled = (lw == logo.getWidth() && lh == logo.getHeight()) ? logo : Bitmap.createScaledBitmap(logo, lw, lh, true);
			int[] logoPixels = new int[lw * lh];
			scaled.getPixels(logoPixels, 0, lw, 0, 0, lw, lh);
			if (scaled != logo) {
				scaled.recycle();
			}
			int left = (width - lw) / 2;
			int top = (height - lh) / 2;
			for (int y = 0; y < lh; y++) {
				for (int x = 0; x < lw; x++) {
					int i = (top + y) * width + left + x;
					pixels[i] = over(logoPixels[y * lw + x], pixels[i]);
				}
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	private static BitMatrix encode(String content, int size, ErrorCorrectionLevel level, int margin) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, level);
		hints.put(EncodeHintType.MARGIN, margin);
		return new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
	}

	private static int[] toPixels(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? BLACK : WHITE;
			}
		}
		return pixels;
	}

	/** src drawn over an opaque dst, by src's alpha. */
	private static int over(int src, int dst) {
		int a = src >>> 24;
		if (a == 0xff) return src;
		if (a == 0) return dst;
		int r = (((src >> 16) & 0xff) * a + ((dst >> 16) & 0xff) * (255 - a)) / 255;
		int g = (((src >> 8) & 0xff) * a + ((dst >> 8) & 0xff) * (255 - a)) / 255;
		int b = ((src & 0xff) * a + (dst & 0xff) * (255 - a)) / 255;
		return 0xff000000 | (r << 16) | (g << 8) | b;
	}
}
