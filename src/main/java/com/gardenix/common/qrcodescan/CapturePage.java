/*
 * A scan page that opens the camera only when two flags allow it. surfaceReady follows the
 * SurfaceHolder callbacks and paused follows onResume and onPause. openCamera runs only when both
 * allow it, and surfaceDestroyed, onPause and onClose each release the camera. For every preview
 * frame, the scan rectangle is mapped from view coordinates into the turned preview and passed
 * with the raw bytes to decodeHandler. Its completion listener forwards non-empty text to the
 * page's listener. onClose also detaches that listener, so a result still in flight reaches
 * nobody.
 */
package com.gardenix.common.qrcodescan;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;

import java.util.List;

/**
 * QR scan page: the back camera's preview in portrait, the scan frame drawn by ScanView over it, and
 * every preview frame handed to DecodeHandler. The first code found goes to the
 * OnHandleDecodeResultListener. The camera is held only while the preview surface exists and the
 * page is not paused.
 */
@SuppressWarnings("deprecation")
public class CapturePage extends BasePage implements SurfaceHolder.Callback {
	private SurfaceView surfaceView;
	private ScanView scanView;
	private Camera camera;
	private boolean surfaceReady = false;
	private boolean paused = false;
	/**
	 * Null hints give QR-only decoding in UTF-8. Since found is never reset, a page reports at
	 * most one camera code.
	 */
	private DecodeHandler decodeHandler = new DecodeHandler(null);
	private OnHandleDecodeResultListener decodeResultListener;

	public CapturePage(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		setBackgroundColor(0xff000000);

		surfaceView = new SurfaceView(context);
		surfaceView.getHolder().addCallback(this);
		addView(surfaceView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// The square frame is 484 scaled units wide, centred horizontally and placed 286 units
		// from the top. The tip text sits 60 units below it.
		int size = Utils.getRealPixel2(484);
		int left = (Utils.getScreenW() - size) / 2;
		int top = Utils.getRealPixel2(286);
		scanView = new ScanView(context);
		scanView.setFrameRect(new Rect(left, top, left + size, top + size));
		addView(scanView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.topMargin = top + size + Utils.getRealPixel2(60);
		TextView tips = new TextView(context);
		tips.setText("将取景框对准二维码，即可扫描。");
		tips.setTextColor(0xffffffff);
		tips.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		addView(tips, lp);

		decodeHandler.setOnDecodeCompleteListener(new DecodeHandler.OnDecodeCompleteListener() {
			@Override
			public void onComplete(Result rawResult) {
				String text = rawResult.getText();
				// Empty or missing text is dropped, and so is any result when no page listener is
				// set.
				if (text != null && text.length() > 0 && decodeResultListener != null) {
					decodeResultListener.onHandleDecodeResult(text);
				}
			}
		});
	}

	public void setOnHandleDecodeResultListener(OnHandleDecodeResultListener listener) {
		decodeResultListener = listener;
	}

	private void openCamera() {
		// The guard makes the call safe to repeat in any order: whichever of surfaceCreated or
		// onResume comes last actually opens the camera.
		if (camera != null || !surfaceReady || paused) {
			return;
		}
		try {
			camera = Camera.open();
			// Camera.open() returns null on a device without a back camera, so that case takes the
			// same failure path as an exception.
			if (camera == null) {
				throw new RuntimeException("no back camera");
			}
			// Turns only what is shown on screen to portrait. Callback data stays landscape, which
			// is why the frame rect is remapped and DecodeHandler rotates the bytes.
			camera.setDisplayOrientation(90);
			Camera.Parameters params = camera.getParameters();
			List<String> focusModes = params.getSupportedFocusModes();
			// Continuous focus is set only when the device lists it; otherwise the default
			// parameters stay.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(params);
			}
			camera.setPreviewDisplay(surfaceView.getHolder());
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
		} catch (Exception e) {
			PLog.out("open camera failed: " + e.getMessage());
			// A half-set-up camera is released so a later openCamera can try again.
			releaseCamera();
			Toast.makeText(getContext(), "无法打开摄像头，请检查拍摄权限", Toast.LENGTH_SHORT).show();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame arrives for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			Camera.Size size = cam.getParameters().getPreviewSize();
			Rect scanFrame = scanView.getFrameRect();
			int viewWidth = scanView.getWidth();
			int viewHeight = scanView.getHeight();
			// Example: preview 1280x720, view 1080x1920 and frame left 300, top 429 give
			// 300*720/1080 = 200 and 429*1280/1920 = 286.
			Rect frame = null;
			// With no frame rect, or before layout while the view size is 0, frame stays null and
			// the whole image is scanned.
			if (scanFrame != null && viewWidth > 0 && viewHeight > 0) {
				// the preview is turned for portrait: the view's x runs along the frame's height
				frame = new Rect(scanFrame.left * size.height / viewWidth, scanFrame.top * size.width / viewHeight,
						scanFrame.right * size.height / viewWidth, scanFrame.bottom * size.width / viewHeight);
			}
			// width and height are the camera's landscape size. DecodeHandler drops this frame if
			// it is still busy with the previous one.
			decodeHandler.decodeYuv(data, size.width, size.height, frame);
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		releaseCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		openCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		// onResume reopens the camera, but only once the surface exists again.
		releaseCamera();
	}

	@Override
	public void onClose() {
		releaseCamera();
		scanView.clear();
		decodeHandler.setOnDecodeCompleteListener(null);
		super.onClose();
	}
}
