/*
 * Owns one android.hardware.Camera for the app and switches it between photo preview and video
 * recording. init must run once before get returns anything. openCamera or openRecorder then
 * closes any recorder, releases the old camera and opens cameraId again: the photo path picks
 * preview and picture sizes from the owner's size, and the video path takes them from a
 * CamcorderProfile. startRecorder hands the camera to a MediaRecorder and stopRecorder takes it
 * back. Fields such as previewing, focusing, recording and recorderMode hold the shared state that
 * each method's guards read.
 */
package com.gardenix.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.gardenix.utils.PLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CameraManager{
	public static interface OnRecorderAutoFinishListener {
		public void onFinish();
	}
	
	private static CameraManager instance;
	/**
	 * The focus timeout runs on the main thread whichever thread calls autoFocus.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private boolean previewing = false;
	private boolean focusing = false;
	private Camera camera = null;
	private long  lastFocusTime = 0;
	private PreviewCallback previewCallback = null;
	private CamcorderProfile camcorderProfile;
	private SurfaceHolder surfaceHolder;
	/**
	 * The back and front facing constants are used directly as camera ids, as switchCamera shows.
	 */
	private int cameraId = CameraInfo.CAMERA_FACING_BACK;
	private Parameters cameraParameters = null;
	
	private MediaRecorder mediaRecorder = null;
	private long recordStartTime = 0;
	private boolean recording = false;
	private boolean recorderMode = false;
	/**
	 * Last chosen preview size, stored as width and height; getPreviewSize returns it when no
	 * camera is open.
	 */
	private Point previewSize;
	
	/**
	 * Clears focusing if the autofocus callback has not arrived, so later focus requests are not
	 * blocked for good.
	 */
	private Runnable focusTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			focusing = false;
		}
	};
	
	private CameraManager(Context context){
	}
	
	private void releaseCamera() {
		if(camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}
	
	/**
	 * Compares each size's height/width to the owner's x/y. E.g. an owner of 1080x1920 has ratio
	 * 0.5625 and area floor 1658880 (80% of 2073600); a 1920x1080 size gives diff 0 and area
	 * 2073600, so it wins. If no size is above the floor, the size whose area is nearest the
	 * owner's is taken.
	 */
	private void configureCamera(Camera c, Point owner) {
		cameraParameters = c.getParameters();
		List<Size> sizeList = cameraParameters.getSupportedPreviewSizes();
		if(sizeList != null) {
			int area = owner.x*owner.y;
			float ratio = ((float)owner.x)/((float)owner.y);
			int minArea = area*8/10;
			int optArea = Integer.MAX_VALUE;
			float optRatioDiff = 10f;
			Size optSize = null;
			for(Size size : sizeList) {
				float diff = Math.abs(ratio-((float)size.height)/(float)size.width);
				// Because the comparison is strict, the earliest listed size is kept among equal
				// ratios.
				if(diff<optRatioDiff && size.height*size.width>minArea) {
					optSize = size;
					optRatioDiff = diff;
				}
			}
			
			if(optSize == null) {
				for(Size size : sizeList) {
					int sa = Math.abs(size.height*size.width-area);
					if(sa<optArea) {
						optSize = size;
						optArea = sa;
					}
				}
			}
			
			if(optSize!=null) {
				// Uses the supported size exactly as reported by the camera.
				previewSize = new Point(optSize.width, optSize.height);
			}
			if(previewSize != null)
				cameraParameters.setPreviewSize(previewSize.x, previewSize.y);
		}
		
		List<Size> pictureSizes = cameraParameters.getSupportedPictureSizes();
		if(pictureSizes != null) {
			// Sorts widest first, so among equal ratios the widest picture size is kept.
			Collections.sort(pictureSizes, new Comparator<Size>() {
				@Override
				public int compare(Size a, Size b) {
					return a.width==b.width?0:a.width<b.width?1:-1;
				}
			});
			float RatioDiff = 10f;
			Size optSize = null;
			float ratio = ((float)previewSize.x)/((float)previewSize.y);
			for(Size size : pictureSizes) {
				// Compares picture width/height with the preview's x/y, which hold the preview's
				// width and height.
				float diff = Math.abs(ratio-((float)size.width)/(float)size.height);
				if(diff<RatioDiff) {
					optSize = size;
					RatioDiff = diff;
				}
			}
			cameraParameters.setPictureSize(optSize.width, optSize.height);
			cameraParameters.setRotation(90);
		}
		
		cameraParameters.setFlashMode("off");
		c.setDisplayOrientation(90);
		c.setParameters(cameraParameters);
	}
	
	public static CameraManager get() {
		return instance;
	}
	
	public static void init(Context context) {
		if(instance == null)
			instance = new CameraManager(context);
	}
	
	public void autoFocus(final AutoFocusCallback callback) {
		// Runs only with an open, previewing camera, at least 100 ms after preview started and no
		// focus in progress; other calls are dropped without a reply.
		if(camera != null && previewing && System.currentTimeMillis()-lastFocusTime>100 && !focusing) {
			focusing = true;
			try{
				camera.autoFocus(new AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						focusing = false;
						mainHandler.removeCallbacks(focusTimeoutRunnable);
						if(callback != null)
							callback.onAutoFocus(success, camera);
					}
				});
			} catch(Exception e) {
				focusing = false;
				mainHandler.removeCallbacks(focusTimeoutRunnable);
			}
			
			// Posted after the request, so a callback that never arrives still frees focusing
			// after 5 s.
			mainHandler.postDelayed(focusTimeoutRunnable, 5000);
		}
	}
	
	public void close() {
		// The recorder is closed first because it holds the unlocked camera.
		closeRecorder();
		releaseCamera();
	}
	
	public boolean closeFlashLight() {
		if(camera != null) {
			try {
				Parameters p = camera.getParameters();
				p.setFlashMode(Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);
				return true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public void closeRecorder() {
		stopRecorder();
		recorderMode = false;
	}
	
	public int getCameraId() {
		return cameraId;
	}
	
	public CameraInfo getCameraInfo() {
		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		return cameraInfo;
	}
	
	public Point getPreviewSize() {
		Point size = null;
		if(camera != null){
			Parameters parameters = camera.getParameters();
			Size temp = parameters.getPreviewSize();
			if(temp != null)
				size = new Point(temp.width, temp.height);
		}
		// Reads the live size when a camera is open, otherwise the size last picked by
		// configureCamera.
		return size==null?previewSize:size;
	}
	
	public long getRecorderTime() {
		return System.currentTimeMillis()-recordStartTime;
	}
	
	public List<String> getSupportFlashModes() {
		if(camera != null) {
		    // Reads the parameters cached when the camera was last configured.
		    return cameraParameters.getSupportedFlashModes();
		}
		return null;
	}

	/**
	 * Swaps the profile's frame width and height for portrait, e.g. 720x480 gives x 480 and y 720.
	 */
	public Point getVideoSize() {
		Point size = new Point();
		size.x = camcorderProfile.videoFrameHeight;
		size.y = camcorderProfile.videoFrameWidth;
		return size;
	}
	
	public boolean isOpen() {
		return camera != null;
	}
	
	public boolean isRecorder() {
		return recorderMode;
	}
	
	public boolean isRecording() {
		return recording;
	}
	
	public boolean openCamera(SurfaceHolder sh, Point owner) {
		return openCamera(sh, owner, cameraId);
	}
	
	/**
	 * Any recorder and the current camera are always released first, so camera is null at the
	 * check. Returns false, releasing the camera, if opening, binding the display or configuring
	 * fails.
	 */
	public boolean openCamera(SurfaceHolder sh, Point owner, int id) {
		this.surfaceHolder = sh;
		closeRecorder();
		releaseCamera();
		cameraId = id;
		if(camera == null) {
			try{
				camera = Camera.open(cameraId);
				if(camera == null)
					return false;
				camera.setPreviewDisplay(sh);
				configureCamera(camera, owner);
				startPreview();
			} catch(Exception e) {
				e.printStackTrace();
				releaseCamera();
				return false;
			}
		}
		return true;
	}

	public boolean openFlashLight() {
		try {
			Parameters p = camera.getParameters();
			p.setFlashMode(Parameters.FLASH_MODE_TORCH);
			camera.setParameters(p);
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean openRecorder(SurfaceHolder sh, Point owner) {
		surfaceHolder = sh;
		closeRecorder();
		releaseCamera();
		recorderMode = true;
		try{
			camera = Camera.open(cameraId);
			
			// Falls back from 480P to 720P to the highest quality the camera offers.
			if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P))
				camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
			else if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P))
				camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);
			else if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH))
				camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
			camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
			
			cameraParameters = camera.getParameters();
			// Preview uses the profile's frame size so it matches the recorded video.
			cameraParameters.setPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
			cameraParameters.setFlashMode("off");
			camera.setParameters(cameraParameters);
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(sh);
			camera.startPreview();
			previewing = true;
			// Restarts the 100 ms window that autoFocus waits out.
			lastFocusTime = System.currentTimeMillis();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			releaseCamera();
		}
		return false;
	}
	
	public boolean setFlashMode(String flashMode) {
		if(camera != null) {
			try{
				cameraParameters.setFlashMode(flashMode);
				camera.setParameters(cameraParameters);
				return true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public void setPreviewCallback(PreviewCallback callback) {
		previewCallback = callback;
		if(camera != null)
			camera.setPreviewCallback(callback);
	}
	
	public void startPreview() {
		if(camera != null && !previewing) {
			lastFocusTime = System.currentTimeMillis();
			// Reattaches the stored callback because stopPreview detaches it.
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			previewing = true;
		}
	}
	
	public boolean startRecorder(String outFile, int rotation, int duration, final OnRecorderAutoFinishListener finishListener) {
		// The camera must be unlocked before a MediaRecorder can use it; stopRecorder locks it
		// again.
		camera.unlock();
		// Limits under 2000 ms are raised to 2000.
		if(duration < 2000)
			duration = 2000;
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setProfile(camcorderProfile);
		// Bit rate is ten times the frame's pixel count, e.g. 640x480 gives 3072000.
		mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoFrameWidth*10*camcorderProfile.videoFrameHeight);
		mediaRecorder.setMaxDuration(duration);
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		
		CameraInfo info = getCameraInfo();
		// The front camera is mirrored, so rotation is subtracted from its sensor orientation; the
		// back camera adds it, e.g. 90 plus 180 gives 270.
		int orientation = info.facing==CameraInfo.CAMERA_FACING_FRONT?(360+info.orientation-rotation)%360:(info.orientation+rotation)%360;
		mediaRecorder.setOrientationHint(orientation);
		// On reaching the duration or file size limit, the listener is told first, then the
		// recorder is stopped and the camera relocked.
		mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					if(finishListener != null)
						finishListener.onFinish();
					stopRecorder();
				} else if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
					if(finishListener != null)
						finishListener.onFinish();
					stopRecorder();
				}
			}
		});
		
		try{
			mediaRecorder.setOutputFile(outFile);
			mediaRecorder.prepare();
			mediaRecorder.start();
			recordStartTime = System.currentTimeMillis();
			recording = true;
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			stopRecorder();
		}
		return false;
	}
	
	public void stopPreview() {
		if(camera != null && previewing) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}
	
	public void stopRecorder() {
		// MediaRecorder.stop throws a RuntimeException when nothing valid was recorded; it is
		// logged, and the release below still runs.
		if(mediaRecorder != null && recording) {
			try {
				mediaRecorder.stop();
			} catch(RuntimeException e) {
				e.printStackTrace();
			}
		}
		recording = false;
		if(mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
			if(camera != null)
				camera.lock();
		}
	}
	
	public boolean switchCamera(SurfaceHolder sh, Point owner) {
		// Toggles between the back and front ids; in recorder mode cameraId is set first because
		// openRecorder reads it.
		int id = cameraId==Camera.CameraInfo.CAMERA_FACING_BACK?Camera.CameraInfo.CAMERA_FACING_FRONT:Camera.CameraInfo.CAMERA_FACING_BACK;
		boolean success;
		if(!isRecorder())
			success = openCamera(sh, owner, id);
		else {
			cameraId = id;
			success = openRecorder(sh, owner);
		}
		return success;
	}
	
	public boolean switchCameraAndRecorder(SurfaceHolder sh, Point owner) {
		boolean success;
		// Flips between photo and video mode; if the recorder cannot open, the photo camera is
		// reopened but false is still returned.
		if(isRecorder()) {
			success = openCamera(sh, owner);
		} else {
			success = openRecorder(sh, owner);
			if(!success)
				openCamera(sh, owner);
		}
		return success;
	}
	
	public void takePicture(PictureCallback callback) {
		try{
			if(camera != null) {
				camera.takePicture(null, null, callback);
				// Android stops the preview after a picture is taken, so the flag is cleared and
				// startPreview must be called to resume.
				previewing = false;
			}
		} catch(Exception e) {
			PLog.out(e.getMessage());
		}
	}
}
