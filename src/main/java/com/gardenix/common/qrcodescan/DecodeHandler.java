package com.gardenix.common.qrcodescan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.gardenix.utils.PLog;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Decodes QR codes with zxing, off the main thread, and reports on the main thread.
 * <ul>
 * <li>decodeYuv: camera preview frames (the Y plane is read, so NV21/YUV420 data). While a frame is
 * being decoded, newer frames are dropped; a frame without a code gives no answer. After the first
 * code is found, further frames are ignored: one scan gives one answer.</li>
 * <li>decodeImg: an image file picked by the user. It always answers: the code's text, NOT_FOUND_TEXT
 * when the image holds no code, or "" when the image could not be read.</li>
 * </ul>
 * isDark() tells whether the last camera frame was too dark to scan (the flashlight is offered then).
 */
public class DecodeHandler {
	/**
	 * Text of the answer for an image without a code.
	 */
	public static final String NOT_FOUND_TEXT = "yue_err_404";
	/**
	 * Mean luminance (0-255) of the scan area below which a frame counts as dark.
	 */
	private static final int DARK_LUMINANCE = 40;
	/**
	 * Picked images are scaled down to at most this size on the long side before decoding.
	 */
	private static final int MAX_IMAGE_SIZE = 1200;

	// One worker for every scanner: frames and images are decoded one after another.
	private static HandlerThread sDecodeThread;
	private static Handler sDecodeHandler;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final MultiFormatReader reader = new MultiFormatReader();
	private final Map<DecodeHintType, Object> hints;
	private OnDecodeCompleteListener decodeCompleteListener;
	private volatile boolean decoding = false;
	private volatile boolean found = false;
	private volatile boolean dark = false;

	public interface OnDecodeCompleteListener {
		void onComplete(Result rawResult);
	}

	/**
	 * @param hints zxing hints, or null for QR codes in UTF-8
	 */
	public DecodeHandler(Map<DecodeHintType, Object> hints) {
		if (hints == null) {
			hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		}
		this.hints = hints;
		reader.setHints(hints);
	}

	private static synchronized Handler getDecodeHandler() {
		if (sDecodeHandler == null) {
			sDecodeThread = new HandlerThread("qrcode-decode");
			sDecodeThread.start();
			sDecodeHandler = new Handler(sDecodeThread.getLooper());
		}
		return sDecodeHandler;
	}

	public void setOnDecodeCompleteListener(OnDecodeCompleteListener listener) {
		decodeCompleteListener = listener;
	}

	public boolean isDark() {
		return dark;
	}

	/**
	 * A camera preview frame. The camera delivers landscape frames while the screen is portrait, so
	 * the frame is turned 90 degrees clockwise first; frame is the scan area in the turned image
	 * (x along the camera's height, y along its width). A null frame scans the whole image.
	 */
	public void decodeYuv(byte[] data, final int width, final int height, Rect frame) {
		if (data == null || decoding || found) {
			return;
		}
		decoding = true;
		// the camera reuses its buffer once the preview callback returns
		final byte[] yuv = data.clone();
		final Rect area = frame != null ? new Rect(frame) : null;
		getDecodeHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					Result result = decodeFrame(yuv, width, height, area);
					if (result != null && !found) {
						found = true;
						deliver(result);
					}
				} finally {
					decoding = false;
				}
			}
		});
	}

	/**
	 * An image file; always answers (see the class comment).
	 */
	public void decodeImg(final String path) {
		getDecodeHandler().post(new Runnable() {
			@Override
			public void run() {
				deliver(decodeImage(path));
			}
		});
	}

	private void deliver(final Result result) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (decodeCompleteListener != null) {
					decodeCompleteListener.onComplete(result);
				}
			}
		});
	}

	/**
	 * Turns the frame, measures its brightness and decodes the scan area; null when there is no code.
	 */
	Result decodeFrame(byte[] data, int width, int height, Rect frame) {
		if (data.length < width * height) {
			return null;
		}
		// rotate the Y plane 90 degrees clockwise: (x, y) -> (height - 1 - y, x)
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			int row = y * width;
			for (int x = 0; x < width; x++) {
				rotated[x * height + height - 1 - y] = data[row + x];
			}
		}
		int rw = height;
		int rh = width;
		Rect area = new Rect(0, 0, rw, rh);
		// a scan area outside the image leaves the whole image
		if (frame != null && !frame.isEmpty()) {
			area.intersect(frame);
		}
		dark = meanLuminance(rotated, rw, area) < DARK_LUMINANCE;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, rw, rh, area.left, area.top,
				area.width(), area.height(), false);
		return decode(source, false);
	}

	private static int meanLuminance(byte[] y, int rowWidth, Rect area) {
		long sum = 0;
		int count = 0;
		// every 4th pixel is enough to judge the light
		for (int row = area.top; row < area.bottom; row += 4) {
			int offset = row * rowWidth;
			for (int col = area.left; col < area.right; col += 4) {
				sum += y[offset + col] & 0xff;
				count++;
			}
		}
		return count == 0 ? 0 : (int) (sum / count);
	}

	Result decodeImage(String path) {
		Bitmap bitmap = null;
		if (path != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			int size = Math.max(opts.outWidth, opts.outHeight);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			while (size / opts.inSampleSize > MAX_IMAGE_SIZE) {
				opts.inSampleSize *= 2;
			}
			bitmap = BitmapFactory.decodeFile(path, opts);
		}
		if (bitmap == null) {
			PLog.out("decodeImg: can't read " + path);
			return new Result("", null, null, BarcodeFormat.QR_CODE);
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		bitmap.recycle();
		Result result = decode(new RGBLuminanceSource(w, h, pixels), true);
		if (result == null) {
			result = new Result(NOT_FOUND_TEXT, null, null, BarcodeFormat.QR_CODE);
		}
		return result;
	}

	/**
	 * Tries the local-threshold binarizer, then the global one (better for flat, evenly lit images).
	 * tryHarder spends more time, which only a single image can afford.
	 */
	private Result decode(LuminanceSource source, boolean tryHarder) {
		Map<DecodeHintType, Object> h = hints;
		if (tryHarder) {
			h = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			h.putAll(hints);
			h.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		}
		try {
			reader.setHints(h);
			try {
				return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				reader.reset();
			}
			try {
				return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
			} catch (ReaderException e) {
				return null;
			}
		} finally {
			reader.reset();
			if (tryHarder) {
				reader.setHints(hints);
			}
		}
	}
}
