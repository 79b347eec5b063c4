package com.gardenix.ar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ArPage's AR engine, in plain Java (the app's native AR library is not part of this project).
 * <ul>
 * <li>nativeInit opens the back camera; every preview frame (NV21: the luminance plane leads the
 * buffer) goes to the listener's onFrameImage and to the {@link Renderer} of the GL view.</li>
 * <li>nativeLoadImages learns a target image under a name; nativeLoadNetWork tells which video
 * belongs to each name.</li>
 * <li>In AR mode (nativeOnSelectItem(true)) each frame's scan window - the centred square of the
 * picture as the screen shows it - is compared with every target: a grid of mean luminances,
 * normalised for light and contrast, correlated with the target's. A target is seen when the
 * correlation reaches {@link #MATCH_SCORE}; the engine then plays its video and calls
 * onArScanOkCallBack(true), and onArScanOkCallBack(false) once the target is lost.</li>
 * </ul>
 * QR codes are decoded by the page from onFrameImage; this engine reports none through onQrScanOkCallBack.
 */
public class ArNativeMethod
{
	private static final String TAG = "ArNativeMethod";

	public interface ArListener
	{
		/** A camera frame: dw x dh NV21, the first dw * dh bytes the luminance plane (channels 1). */
		void onFrameImage(byte[] buff, int dw, int dh, int channels);

		/** true when a target comes into view, false when it is lost. */
		void onArScanOkCallBack(boolean scanAR);

		void onQrScanOkCallBack(String result);
	}

	/** Side of the scan window in percent of the picture's shorter side. */
	static final int WINDOW_PERCENT = 70;
	/** Cells per side of the luminance grid a picture is compared by. */
	private static final int GRID = 16;
	/** Lowest correlation (-1..1) of window and target that counts as the target seen. */
	static final float MATCH_SCORE = 0.85f;

	private static ArNativeMethod current;

	private ArListener listener;
	Camera camera;
	private SurfaceTexture previewTexture;
	private boolean arMode;
	private boolean flashOn;
	// targets arrive from download threads while frames are matched on the camera's thread
	private final Map<String, float[]> targets = new ConcurrentHashMap<String, float[]>();
	private final Map<String, String> videos = new ConcurrentHashMap<String, String>();
	private String seenTarget;
	private MediaPlayer videoPlayer;

	// the latest frame for the renderer (GL thread); guarded by this
	byte[] frameLuma;
	int frameWidth, frameHeight;
	boolean portrait = true;

	/** The engine whose camera is open, for the GL view's renderer; null when none is. */
	static synchronized ArNativeMethod running()
	{
		return current;
	}

	public void nativeSetListener(ArListener listener)
	{
		this.listener = listener;
	}

	public void nativeInit()
	{
		camera = Camera.open();
		if(camera == null)
		{
			Log.e(TAG, "no back camera");
			return;
		}
		// preview frames are only delivered to a camera that has somewhere to draw them
		previewTexture = new SurfaceTexture(0);
		try
		{
			camera.setPreviewTexture(previewTexture);
		}
		catch(IOException e)
		{
			Log.e(TAG, "camera preview", e);
		}
		final Camera.Size size = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(new Camera.PreviewCallback()
		{
			@Override
			public void onPreviewFrame(byte[] data, Camera camera)
			{
				onFrame(data, size.width, size.height);
			}
		});
		camera.startPreview();
		synchronized(ArNativeMethod.class)
		{
			current = this;
		}
		applyFlash();
	}

	private void onFrame(byte[] data, int width, int height)
	{
		synchronized(this)
		{
			frameLuma = Arrays.copyOf(data, width * height);
			frameWidth = width;
			frameHeight = height;
		}
		if(listener != null)
			listener.onFrameImage(data, width, height, 1);
		if(arMode && !targets.isEmpty())
			track(data, width, height);
	}

	private void track(byte[] data, int width, int height)
	{
		float[] window = windowGrid(data, width, height);
		String best = null;
		float bestScore = MATCH_SCORE;
		for(Map.Entry<String, float[]> target : targets.entrySet())
		{
			float score = correlate(window, target.getValue());
			if(score >= bestScore)
			{
				bestScore = score;
				best = target.getKey();
			}
		}
		if(best != null && !best.equals(seenTarget))
		{
			stopVideo();
			seenTarget = best;
			playVideo(videos.get(best));
			if(listener != null)
				listener.onArScanOkCallBack(true);
		}
		else if(best == null && seenTarget != null)
		{
			loseTarget();
		}
	}

	private void loseTarget()
	{
		seenTarget = null;
		stopVideo();
		if(listener != null)
			listener.onArScanOkCallBack(false);
	}

	/**
	 * The scan window's grid. In portrait the screen shows the landscape frame turned 90 degrees
	 * clockwise: screen (x, y) is frame (y, height - 1 - x).
	 */
	private float[] windowGrid(byte[] data, int width, int height)
	{
		int viewW = portrait ? height : width;
		int viewH = portrait ? width : height;
		int side = Math.min(viewW, viewH) * WINDOW_PERCENT / 100;
		int left = (viewW - side) / 2;
		int top = (viewH - side) / 2;
		float[] grid = new float[GRID * GRID];
		for(int gy = 0; gy < GRID; gy++)
		{
			for(int gx = 0; gx < GRID; gx++)
			{
				int sum = 0, count = 0;
				for(int y = top + gy * side / GRID; y < top + (gy + 1) * side / GRID; y += 2)
				{
					for(int x = left + gx * side / GRID; x < left + (gx + 1) * side / GRID; x += 2)
					{
						int fx = portrait ? y : x;
						int fy = portrait ? height - 1 - x : y;
						sum += data[fy * width + fx] & 0xff;
						count++;
					}
				}
				grid[gy * GRID + gx] = count == 0 ? 0 : (float)sum / count;
			}
		}
		return normalise(grid);
	}

	/** Zero mean, unit length: the correlation of two grids is then their dot product. A flat grid stays all zero. */
	private static float[] normalise(float[] grid)
	{
		float mean = 0;
		for(float v : grid)
			mean += v;
		mean /= grid.length;
		float norm = 0;
		for(int i = 0; i < grid.length; i++)
		{
			grid[i] -= mean;
			norm += grid[i] * grid[i];
		}
		norm = (float)Math.sqrt(norm);
		for(int i = 0; i < grid.length; i++)
			grid[i] = norm == 0 ? 0 : grid[i] / norm;
		return grid;
	}

	private static float correlate(float[] a, float[] b)
	{
		float dot = 0;
		for(int i = 0; i < a.length; i++)
			dot += a[i] * b[i];
		return dot;
	}

	private void playVideo(String url)
	{
		if(url == null || url.length() == 0)
			return;
		videoPlayer = new MediaPlayer();
		videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mp.setLooping(true);
				mp.start();
			}
		});
		try
		{
			videoPlayer.setDataSource(url);
			videoPlayer.prepareAsync();
		}
		catch(IOException e)
		{
			Log.e(TAG, "video " + url, e);
			stopVideo();
		}
	}

	private void stopVideo()
	{
		if(videoPlayer != null)
		{
			videoPlayer.release();
			videoPlayer = null;
		}
	}

	/** QR mode (false) leaves tracking off: a seen target is lost. */
	public void nativeOnSelectItem(boolean ar)
	{
		arMode = ar;
		if(!ar && seenTarget != null)
			loseTarget();
	}

	/** portrait: the display is at ROTATION_0, so the landscape camera frame is shown turned. */
	public synchronized void nativeRotationChange(boolean portrait)
	{
		this.portrait = portrait;
	}

	public void nativeOpenFlashLight(boolean open)
	{
		flashOn = open;
		applyFlash();
	}

	private void applyFlash()
	{
		if(camera == null)
			return;
		Camera.Parameters params = camera.getParameters();
		List<String> modes = params.getSupportedFlashModes();
		// a camera without a torch has no light to switch
		if(modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH))
			return;
		params.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(params);
	}

	/** Learns the target image at path under name; an unreadable image is left out. */
	public void nativeLoadImages(String path, String name)
	{
		Bitmap image = BitmapFactory.decodeFile(path);
		if(image == null)
		{
			Log.e(TAG, "target image unreadable: " + path);
			return;
		}
		Bitmap small = Bitmap.createScaledBitmap(image, GRID, GRID, true);
		float[] grid = new float[GRID * GRID];
		for(int y = 0; y < GRID; y++)
		{
			for(int x = 0; x < GRID; x++)
			{
				int c = small.getPixel(x, y);
				grid[y * GRID + x] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000f;
			}
		}
		targets.put(name, normalise(grid));
	}

	/** The videos of the targets: each bean's video plays while its target is seen. */
	public void nativeLoadNetWork(List<ArBean> beans)
	{
		for(ArBean bean : beans)
		{
			// a target without a video is still tracked
			if(bean.getTargetVideoUrl() != null)
				videos.put(bean.getTargetName(), bean.getTargetVideoUrl());
		}
	}

	public void nativeDestory()
	{
		stopVideo();
		seenTarget = null;
		if(camera != null)
		{
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if(previewTexture != null)
		{
			previewTexture.release();
			previewTexture = null;
		}
		synchronized(ArNativeMethod.class)
		{
			if(current == this)
				current = null;
		}
	}
}
