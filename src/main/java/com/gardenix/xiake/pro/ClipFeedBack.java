/*
 * Watches the device image store for new screenshots and offers a small feedback popup for each.
 * start registers observers on the internal and external image URIs, and their callbacks run on a
 * background HandlerThread. Each change queries the newest row; if its path holds a screenshot
 * keyword and it was taken under 10 seconds ago, a thumbnail popup is posted to the main thread.
 * Tapping the popup, after login if needed, recompresses the image to a cache file and uploads it
 * on a worker thread under a progress dialog. It then opens a feedback page with the uploaded path
 * and deletes the uploaded local file.
 */
package com.gardenix.xiake.pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.login.OnLoginListener;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.utils.HttpExecutor;
import com.gardenix.utils.ImageUploader;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClipFeedBack {
	/**
	 * Shared instance, created lazily by getInstance.
	 */
	public static ClipFeedBack sInstance;
	/**
	 * Matched as substrings of the lower-cased file path, so any folder or file name containing
	 * one qualifies.
	 */
	private static final String[] KEYWORDS = {"screenshot", "screenshots", "screen_shot", "screen-shot", "screen shot",
			"screencapture", "screen_capture", "screen-capture", "screen capture", "screencap", "screen_cap", "screen-cap", "screen cap"};
	
	private Context context;
	/**
	 * Carries UI work from the observer and upload threads onto the main thread.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());
	private PopupWindow popupWindow;
	private HandlerThread observerThread;
	private Handler observerHandler;
	private ContentObserver internalObserver;
	private ContentObserver externalObserver;
	private ProgressDialog progressDialog;
	/**
	 * File path and capture time in milliseconds for each image row.
	 */
	private static final String[] MEDIA_COLUMNS = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN};
	
	public static ClipFeedBack getInstance(){
		if(sInstance == null){
			sInstance = new ClipFeedBack();
		}
		return sInstance;
	}

	/**
	 * Requires start to have run, since the context, observers and thread are set only there.
	 */
	public void onDestroy(){
		context.getContentResolver().unregisterContentObserver(internalObserver);
		context.getContentResolver().unregisterContentObserver(externalObserver);
		observerThread.quit();
	}
	/**
	 * Observer callbacks are delivered on observerHandler, so the media queries run off the main
	 * thread.
	 */
	public void start(Context context){
		this.context = context;
		observerThread = new HandlerThread("Screenshot_Observer");
		observerThread.start();
		observerHandler = new Handler(observerThread.getLooper());
		internalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, observerHandler);
		externalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, observerHandler);
		
		// notifyForDescendants is false, so only changes reported on these exact URIs trigger a
		// check.
		context.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, internalObserver);
		context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, externalObserver);
	}
	
	/**
	 * Remembers which store it watches, so handleMediaChange queries the one that changed.
	 */
	public class MediaContentObserver extends ContentObserver {
		private Uri contentUri;
		public MediaContentObserver(Uri contentUri, Handler handler) {
			super(handler);
			this.contentUri = contentUri;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			handleMediaChange(contentUri);
		}
	}
	
	private void handleMediaChange(Uri uri){
		Cursor cursor = null;
		try{
			// The sort clause returns only the most recently added image; a null cursor or no row
			// means there is nothing to check.
			cursor = context.getContentResolver().query(uri, MEDIA_COLUMNS, null, null, "date_added desc limit 1");
			if(cursor == null){
				return;
			}
			if(!cursor.moveToFirst()){
				return;
			}
			int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
			String data = cursor.getString(dataIndex);
			long dateTaken = cursor.getLong(dateTakenIndex);
			checkScreenshot(data, dateTaken);
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}
	
	/**
	 * Set to the longer side of the last decoded screenshot and passed to ImageUploader as its
	 * size argument; a 1080 by 2400 image makes it 2400.
	 */
	int maxImageSize = 640;
	private void compressAndUpload(String imagePath){
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		if(bitmap != null){
			maxImageSize = (bitmap.getHeight()>bitmap.getWidth()) ? bitmap.getHeight() : bitmap.getWidth();
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		
		// Writes into a cache folder under the sdcard path and creates the folder if absent.
		String dstFilePath = Utils.getSdcardPath() + "/Dowhat/appdata/cache";
		// The name is the current time to the second plus a random 0 to 9999 suffix, which lowers
		// the chance of two saves in the same second clashing.
		String filename = f.format(new Date()) + String.format(Locale.CHINA, "%d", (int) (Math.random() * 10000)) + ".jpg";
		
		File file = new File(dstFilePath);	
		if (!file.exists()){
			file.mkdirs();
		}
		
		String filePath = dstFilePath + "/" + filename;
		// If decoding failed, nothing is written or uploaded; a write error also skips the upload.
		if(bitmap != null){
			try {
				FileOutputStream fileOS = new FileOutputStream(filePath);
				// JPEG at quality 60 shrinks the file while keeping the full pixel size.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOS);
				fileOS.close();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			uploadScreenshots(new String[]{filePath});
		}
	}
	
	private void checkScreenshot(final String path, final long dateTaken){
		if(isScreenshotEvent(path, dateTaken)){
			// Runs on the observer thread, so the popup is posted to the main thread after a short
			// delay.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showCopyPopupWindow(path);
				}
			}, 300);
		}else{
			PLog.out("clipfeedback", "Not screenshot event");
		}
	}
	
	// A screenshot is a file whose path contains a screenshot keyword and that was taken less than 10 seconds ago
	private boolean isScreenshotEvent(final String path, final long dateTaken) {
		// Example: now 100000 ms and taken at 95000 ms gives 5000, under 10000, so a keyword match
		// counts; at 85000 the gap of 15000 fails for every keyword. The loop stops at the first
		// match.
		Long current_timestamp = System.currentTimeMillis();
		boolean ret = false;
		String pathLowerCase = path.toLowerCase();
		for (String keyWorkds : KEYWORDS) {
			ret = pathLowerCase.contains(keyWorkds) && (current_timestamp - dateTaken < 10000);
			if (ret)
				break;
		}
		return ret;
	}
	
	public void showCopyPopupWindow(String path){
		// A new popup is built only when none is showing, so screenshots taken while one is up get
		// no popup.
		if(popupWindow == null || !popupWindow.isShowing()){
			View view = createPopupView(context, path);
			popupWindow = new PopupWindow(view, Utils.getRealPixel2(162), Utils.getRealPixel2(250));
			popupWindow.setBackgroundDrawable(null);
			popupWindow.setTouchable(true);
			popupWindow.setFocusable(false);
			popupWindow.setOutsideTouchable(false);
			// Placed at the right edge with a 14-unit margin and centred vertically, over the top
			// page of Main.
			popupWindow.showAtLocation((View) Main.getInstance().getTopPage(), Gravity.TOP|Gravity.START, 
					Utils.getScreenW() - popupWindow.getWidth() - Utils.getRealPixel2(14),  
					(Utils.getScreenH() - popupWindow.getHeight()) / 2);
			// Auto-dismiss after 3 seconds.
			dismissPopupLater();
		}
	}
	

		/**
		 * Builds a rounded dark panel with the screenshot thumbnail above a label; tapping
		 * anywhere on the panel starts the feedback flow.
		 */
		private View createPopupView(final Context context, final String imagePath){
			RelativeLayout rlayout = new RelativeLayout(context);
			rlayout.setMinimumWidth(Utils.getRealPixel2(150));
			rlayout.setMinimumHeight(Utils.getRealPixel2(190));
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(0xE5333333);
			bg.setCornerRadius(8.0f);
			rlayout.setBackground(bg);

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(190));
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlp.topMargin = Utils.getRealPixel2(6);
			ImageView mImageView = new ImageView(context);
			
			mImageView.setId(Utils.generateViewId());
			Bitmap bitmap = Utils.decodeFile(imagePath, Utils.getRealPixel2(190));
			if(bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0){
				Matrix matrix = new Matrix();
				float scale = 0.0F;
				// This cross-multiplied aspect test scales by height when the image is wider than
				// the box and by width otherwise, so the box is covered and the overflow is
				// clipped. For example, with a 150 by 190 box and a 300 by 400 image, 57000 is not
				// above 60000, so the scale is 150/300 = 0.5, giving 150 by 200.
				if(bitmap.getWidth() * Utils.getRealPixel2(190) > bitmap.getHeight() * Utils.getRealPixel2(150)){
					scale = ((float) Utils.getRealPixel2(190)) / bitmap.getHeight();
				}else{
					scale = ((float) Utils.getRealPixel2(150)) / bitmap.getWidth();
				}
	            matrix.setScale(scale, scale);
	            mImageView.setImageMatrix(matrix);
	            mImageView.setScaleType(ScaleType.MATRIX);
			}else{
				// A null or zero-sized bitmap falls back to CENTER_CROP over the default
				// background.
				mImageView.setScaleType(ScaleType.CENTER_CROP);
			}
			mImageView.setBackgroundResource(R.drawable.default_image_bg);
	        mImageView.setImageBitmap(bitmap);
	        
			rlayout.addView(mImageView, rlp);

			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(162), Utils.getRealPixel2(60));
			// The label sits below the thumbnail by referring to its generated id.
			rlp2.addRule(RelativeLayout.BELOW, mImageView.getId());
			
			TextView mFeedBack = new TextView(context);
			mFeedBack.setGravity(Gravity.CENTER);
			mFeedBack.setTextColor(Color.WHITE);
			mFeedBack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			mFeedBack.setText("反馈");
			rlayout.addView(mFeedBack, rlp2);
			rlayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The popup is closed first so it does not stay up during upload or login.
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					// Logged-out users get the login page, and the upload runs only after onLogin;
					// cancelling drops it.
					if (Configure.isLogin()) {
						compressAndUpload(imagePath);
					}else{
						mainHandler.post(new Runnable() {
							
							@Override
							public void run() {
								final IPage page = PageLoader.loadPage(PageLoader.PAGE_LOGIN, context);
								page.callMethod("setPhoneNum", Configure.getLoginPhoneNum());
								Main.getInstance().popupPage(page);
								page.callMethod("setOnLoginListener", new OnLoginListener(){
									@Override
									public void onCancel() {
									}
									@Override
									public void onLogin() {
										// Notifies Main, closes the login page, then uploads the
										// same screenshot.
										Main.getInstance().onLogin();
										Main.getInstance().closePopupPage(page);
										compressAndUpload(imagePath);
									}
								});
							}
						});
					}
				}
			});
			return rlayout;
		}
	
	private void dismissPopupLater() {
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Does nothing if the user already tapped the popup away.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		}, 3 * 1000);
	}
	
	private void uploadScreenshots(final String[] paths) {
		// Any dialog left from an earlier upload is closed and replaced.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		final ProgressDialog dialog = ProgressDialog.show(context, "", "图片上传中...");
		progressDialog = dialog;
		progressDialog.show();
		// The upload runs on a new thread, and the dialog dismissal is posted back to the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				uploadAndOpenFeedback(paths, null);
				
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						// Clears the field only if no newer upload has replaced this dialog.
						if (progressDialog == dialog) {
							progressDialog = null;
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Returns ImageUploader's success flag; the callback below fires per uploaded file.
	 */
	private boolean uploadAndOpenFeedback(String[] images, HttpExecutor.HttpProgressListener httpProgressListener) {
		boolean ret = false;
			ImageUploader facehead_uploader = new ImageUploader(context);
			ret = facehead_uploader.uploadImages(images, maxImageSize, new ImageUploader.OnUploadProgressListener() {
				@Override
				public void onUpload(String inputFilePath, final String resultFilePath) {
					// A null result means that file gave no remote path, so no page opens for it.
					if(resultFilePath != null){
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								String feedBackUrl = null;
								// Encoded so the uploaded path survives as a single query value.
								String encodedUrl = URLEncoder.encode(resultFilePath.toString());
								// Joins with & when the base already has a query, otherwise starts
								// one with ?.
								if("http://share.feedback.example/pages/mine/lxkf.php".contains("?")){
									feedBackUrl = "http://share.feedback.example/pages/mine/lxkf.php" + "&" +  "image=" + encodedUrl;
								}else{
									feedBackUrl = "http://share.feedback.example/pages/mine/lxkf.php" + "?" + "image=" + encodedUrl;
								}
								PLog.out("clipfeedback", "打开feedBackUrl" + feedBackUrl);
								Main.getInstance().openLink(feedBackUrl);
							}
						});
					}
					// The local input file is deleted whether or not its upload returned a result.
					if(inputFilePath != null){
						File file = new File(inputFilePath);
						file.delete();
					}
				}

				@Override
				public void onProgress(int persent) {
				}
			}).success;
		return ret;
	}

}
