/*
 * Lets the user take or pick pictures, optionally crops the first one round or rectangular,
 * uploads them on a background thread and hands thumbnails, URLs and local paths to a listener.
 * Each public entry method stores the sizes, may set clipMode, and opens a camera-or-gallery
 * sheet. Camera captures come back through onActivityResult_2 as a fixed temp file, gallery picks
 * arrive through the picker listener, and both meet in dispatchClip. Crop modes upload the saved
 * crop alone, while the no-crop mode uploads every picked picture in one batch. A shared
 * ProgressDialog is updated through uiHandler, and cancels, failures and finished uploads close
 * this page through Main.
 */
package com.gardenix.edit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.gardenix.common.clip.ClipPage;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.ctrls.AlertBtmChooseDialog;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.HttpExecutor;
import com.gardenix.utils.ImageUploader;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.yun.PocoYunUpload;

import java.io.File;
import java.util.ArrayList;

public class ImageUploadHelper extends BasePage
{
	private final String tag = "ImageUploadHelper";

	/**
	 * Request code sent with the camera intent; onActivityResult_2 acts only on this value.
	 */
	public static final int UPLOAD_RESULTCODE = 1;
	private String worksTitle;

    public interface OnBitmapReturnListener
    {
        void onReturn(ArrayList<Bitmap> bitmaps, String[] yunUrls, String[] localImages);
    }

    private OnBitmapReturnListener returnListener;
	private Context hostContext;
    private int clipSize;
	private int thumbSize;
	private String worksId;
	/**
	 * Fixed path the camera writes to; startCamera deletes any old file first, so
	 * onActivityResult_2 goes on only when a new capture exists.
	 */
	private String tempImagePath = Utils.getSdcardPath() + "/Dowhat/appdata/cache/webtemp.img";

	public ImageUploadHelper(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
		hostContext = context;
		setBackgroundColor(0x00000000);
	}

	public ImageUploadHelper(Context context, AttributeSet attr)
	{
		super(context, attr);
		hostContext = context;
		setBackgroundColor(0x00000000);
	}

	public ImageUploadHelper(Context context)
	{
		super(context);
		hostContext = context;
		setBackgroundColor(0x00000000);
	}


	/**
	 * clipMode stays 0 (no crop, upload everything) until modifyCover or modifyHeader sets one of
	 * these, and it keeps that value on this instance.
	 */
	private final int modeRound = 1;
	private final int modeRect = 2;
	private int clipMode;

	/**
	 * Bound to the main looper so the upload thread can post toasts, progress text and the
	 * listener call to the UI thread.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());


	private boolean clipEnabled = true;

	// 发布作品
	public void uploadWorks(int chooseNumber, int clipSize, int thumbSize, String worksId, String worksTitle) {
		// chooseNumber only limits the gallery; clipMode is left as is, so on a new helper the
		// picks are uploaded uncropped.
		this.thumbSize = thumbSize;
		this.clipSize = clipSize;
		this.worksId = worksId;
		this.worksTitle = worksTitle;
		showChooseDialog(chooseNumber);
	}

	// 修改封面
	public void modifyCover(int clipSize, int thumbSize, String worksId, String worksTitle) {
		clipMode = modeRect;
		this.thumbSize = thumbSize;
		this.clipSize = clipSize;
		this.worksId = worksId;
		this.worksTitle = worksTitle;
		showChooseDialog(1);
	}

    /**
     * Same as modifyCover but without setting clipMode; on a helper where nothing set it, the
     * cover is uploaded as picked, with no crop page.
     */
    public void modifyCoverNoclip(int clipSize, int thumbSize, String worksId, String worksTitle) {
        this.thumbSize = thumbSize;
        this.clipSize = clipSize;
        this.worksId = worksId;
        this.worksTitle = worksTitle;
        showChooseDialog(1);
    }

	// 修改头像
	public void modifyHeader(int clipSize, int thumbSize, String worksId, String worksTitle) {
		clipMode = modeRound;
		this.thumbSize = thumbSize;
		this.clipSize = clipSize;
		this.worksId = worksId;
		this.worksTitle = worksTitle;
		clipEnabled = false;
		showChooseDialog(1);
	}

	public void setOnBitmapReturnListener(OnBitmapReturnListener listener)
	{
		this.returnListener = listener;
	}

	/**
	 * Any cancelled result closes the helper before the request code is checked, and is reported
	 * as not handled.
	 */
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent dataIntent)
	{
		if(resultCode == Activity.RESULT_CANCELED)
		{
			Main.getInstance().closePopupPage(this);
			return false;
		}
		switch(requestCode)
		{
			case UPLOAD_RESULTCODE:
				// Returns true for the camera request whether or not the capture file exists; with
				// no file nothing is dispatched and the page stays open.
				File file = new File(tempImagePath);
				if(resultCode == Activity.RESULT_OK && file.exists())
				{
					dispatchClip(new String[]{tempImagePath},clipSize);
				}
				return true;
		}
		return false;
	}

	/**
	 * Creates the cache directory and clears any old capture. Any failure to launch the camera,
	 * including a hostContext that is not an Activity, shows a message and closes the page.
	 */
	private void startCamera() {
		File sdcardFileDir = new File(Utils.getSdcardPath()+"/Dowhat/appdata/cache");
		if(!sdcardFileDir.exists())
			sdcardFileDir.mkdirs();
		File imageCacheFile = new File(tempImagePath);
		if(imageCacheFile.exists()) {
			imageCacheFile.delete();
		}

		// EXTRA_OUTPUT asks the camera app to write the picture to the temp file, which is why the
		// result intent's data is never read.
		Uri uri = Uri.fromFile(imageCacheFile);
		Intent aintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		aintent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		aintent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		try
		{
			((Activity)hostContext).startActivityForResult(aintent,UPLOAD_RESULTCODE);
		}
		catch (Exception e)
		{
			Toast.makeText(hostContext, "无法打开相机！", Toast.LENGTH_SHORT).show();
			Main.getInstance().closePopupPage(this);
		}
	}

	/**
	 * The parameter is used only as the gallery selection limit.
	 * Dismissing the dialog without a choice closes the helper.
	 */
	private void showChooseDialog(final int maxNumber)
	{
		String[] choogseItems = {"拍摄", "从相册选择"};
		AlertBtmChooseDialog dialog = new AlertBtmChooseDialog(getContext());
		dialog.setChoooseItems(choogseItems);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnChooseListener(new AlertBtmChooseDialog.OnItemChooseListener() {
			@Override
			public void OnItemChoose(int position)
			{
				switch (position)
				{
					// Position 0 is the camera, which passes a single path on; position 1 opens
					// the gallery with the maxNumber limit.
					case 0:
						startCamera();
						break;
					case 1:
						openPhotoPicker(maxNumber);
						break;
				}
			}

			@Override
			public void OnCancel()
			{
				Main.getInstance().closePopupPage(ImageUploadHelper.this);
			}
		});
	}

	/**
	 * A cropped picture (avatar, cover) is images[0] alone; works pictures are all uploaded. The
	 * listener receives the URLs together with the full array of local paths. Any earlier progress
	 * dialog is dismissed first so that only one is shown.
	 */
	private void uploadImage(final String[] images) {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
		progressDialog = ProgressDialog.show(hostContext, "", "图片上传中...");
		progressDialog.show();

		new Thread(new Runnable() {
			public void run() {
				// Runs off the main thread. A null URL means the upload failed. Works pictures
				// (uploadWorks: no crop) are all uploaded, re-encoded within clipSize, and handed
				// back with their thumbnails at the size uploadWorks was given.
				String[] urls = null;
				ArrayList<Bitmap> thumbs = null;
				if (clipMode == 0) {
					ImageUploader.UploadResponseInfo info = new ImageUploader(getContext()).uploadImages(images, clipSize, worksProgressListener);
					if (info.success) {
						urls = (String[]) info.urls.toArray(new String[info.urls.size()]);
						thumbs = new ArrayList<Bitmap>();
						for (String image : images)
							thumbs.add(Utils.decodeFile(image, thumbSize));
					}
				} else {
					// Crop modes upload only images[0], the saved crop, through uploadUserIcon; no
					// thumbnails are made, so the listener gets null bitmaps.
					String icon = uploadUserIcon(getContext(), images[0]);
					if (icon != null)
						urls = new String[]{icon};
				}
				final String[] url = urls;
				final ArrayList<Bitmap> bitmaps = thumbs;
				if(url == null) {
					uiHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(hostContext, "上传失败！", Toast.LENGTH_SHORT).show();
							Main.getInstance().closePopupPage(ImageUploadHelper.this);
						}
					});
				} else {
					// The helper page is closed before the listener runs, and the listener
					// receives the local paths the upload started from.
					uiHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(hostContext, "上传成功！", Toast.LENGTH_SHORT).show();
							Main.getInstance().closePopupPage(ImageUploadHelper.this);
							if(returnListener != null)
								returnListener.onReturn(bitmaps, url, images);
						}
					});
				}
				// Dismissed by the worker once the result is posted; the cleared field also turns
				// later progress posts into no-ops.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}).start();

	}

	private String uploadUserIcon(Context context, String imgFilePath)
	{
		return PocoYunUpload.postUserIcon(imgFilePath, context, progressListener);
	}

	/**
	 * At most one dialog is held: uploadImage dismisses any earlier one before showing a new one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Passes 100 as the total, so ImageUploader's percent goes through unchanged: p = 37 gives 37
	 * * 100 / 100 = 37. Per-file completions are ignored.
	 */
	private ImageUploader.OnUploadProgressListener worksProgressListener = new ImageUploader.OnUploadProgressListener() {
		public void onProgress(int p) {
			progressListener.onWriteProgress(100, p);
		}

		public void onUpload(String path, String url) {
		}
	};

	private HttpExecutor.HttpProgressListener progressListener = new HttpExecutor.HttpProgressListener() {
		public void onWriteProgress(int totalSize, int writeSize) {
			// Integer percent, shown capped at 99: 1990 of 2000 bytes gives 99, and 2000 of 2000
			// gives 100 but still shows 99.
			final int percent = writeSize * 100 / totalSize;
			uiHandler.post(new Runnable() {
				public void run() {
					if(progressDialog != null) {
						progressDialog.setMessage("图片上传中..." + (percent > 99 ? 99 : percent) + "%");
					}
				}
			});
		}
		public void onReadProgress(int totalSize, int readSize) {
		}
	};


	/**
	 * Round and rectangular modes open a crop page on the first path; any other value, 0 by
	 * default, uploads all paths directly.
	 */
	private void dispatchClip(String[] images, int clipSize)
	{
        switch (clipMode) {
            case modeRound:
                openRoundClipPage(images, clipSize);
                break;
            case modeRect:
                openRectClipPage(images, clipSize);
                break;
            default:
                uploadImage(images);
                break;
        }
	}

	private void openPhotoPicker(int maxNumber)
	{
		final PhotoPickerPage imagePage = new PhotoPickerPage(hostContext);
		imagePage.setDataType(PhotoPickerPage.DATA_IMAGE);
		imagePage.setChooseMaxNumber(maxNumber);
		if(maxNumber > 1)
			imagePage.setMode(PhotoPickerPage.MODE_MULTI);
		else
			imagePage.setMode(PhotoPickerPage.MODE_SINGLE);
		imagePage.setOnCancelListener(new PhotoPickerPage.OnCancelListener()
		{
			@Override
			public void onCancel(View v)
			{
				Main.getInstance().closePopupPage(ImageUploadHelper.this);
			}
		});
		imagePage.setOnChooseListener(new PhotoPickerPage.OnChooseImageListener() {
			@Override
			public void onChoose(ImageStore.ImageInfo[] imageList)
			{
				// The picker closes itself first; a null or empty selection stops here and leaves
				// this helper open.
				Main.getInstance().closePopupPage(imagePage);
				if (imageList != null && imageList.length > 0)
				{
					String[] images = new String[imageList.length];
					for(int i = 0; i < imageList.length; i++)
						images[i] = imageList[i].image;
					dispatchClip(images,clipSize);
				}
			}
		});
		Main.getInstance().popupPage(imagePage);
	}


	private void openRoundClipPage(String[] images, int clipSize)
	{
		if(images != null)
		{
			final ClipPage clipImagePage = new ClipPage(hostContext);
			clipImagePage.setRoundImage(images[0], clipSize);
			clipImagePage.addOnClipListener(new ClipPage.OnClipListener(){
				@Override
				public void onCancel()
				{
					Main.getInstance().closePopupPage(ImageUploadHelper.this);
				}

				@Override
				public void onClipComplete(Bitmap bmp)
				{
					// On completion the crop page closes, the crop is saved to a temp file and
					// that file is uploaded; a failed crop or save shows a toast.
					Main.getInstance().closePopupPage(clipImagePage);
					if(bmp!=null)
					{
						String path = Utils.saveTempImage(bmp);
						if(path != null)
							uploadImage(new String[]{path});
						else
							Toast.makeText(hostContext, "保存临时图片失败！", Toast.LENGTH_LONG).show();
					}else
						Toast.makeText(hostContext, "图片裁剪失败！", Toast.LENGTH_LONG).show();
					// The helper closes right away, whether or not an upload started; the upload
					// thread still posts its result and listener call.
					Main.getInstance().closePopupPage(ImageUploadHelper.this);
				}
			});
			Main.getInstance().popupPage(clipImagePage);
		}
	}

	private void openRectClipPage(String[] images, int clipSize)
	{
		final ClipPage clipImagePage = new ClipPage(hostContext);
        // Only images[0] is cropped; 2.4f and clipSize are handed to setRectangleImage as given.
        clipImagePage.setRectangleImage(images[0], 2.4f, clipSize);
        clipImagePage.addOnClipListener(new ClipPage.OnClipListener()
        {
            @Override
            public void onCancel()
            {
                Main.getInstance().closePopupPage(ImageUploadHelper.this);
            }

            @Override
            public void onClipComplete(Bitmap bmp)
            {
                Main.getInstance().closePopupPage(clipImagePage);
                if(bmp!=null)
                {
                    String path = Utils.saveTempImage(bmp);
                    if(path != null)
                        uploadImage(new String[]{path});
					else
						Toast.makeText(hostContext, "保存临时图片失败！", Toast.LENGTH_LONG).show();
                }else
                    Toast.makeText(hostContext, "图片裁剪失败！", Toast.LENGTH_LONG).show();
                Main.getInstance().closePopupPage(ImageUploadHelper.this);
            }
        });
        Main.getInstance().popupPage(clipImagePage);
	}
}
