/*
 * Uploads a batch of local image files through AliYun and returns their URLs in input order. When
 * maxThumbSize is positive, each image may first be re-encoded as a JPEG within a size limit. A
 * static map keyed by source path keeps items that already uploaded, so a later call with the same
 * path reuses the stored URL instead of uploading again. Progress goes to the listener on a 0–100
 * scale, with an equal share per image. The first compression or upload failure ends the call with
 * a message and success false.
 */
package com.gardenix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gardenix.yun.AliYun;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ImageUploader {
	private Context context;
	/**
	 * compressedPath names a temporary JPEG that is deleted after a successful upload; uploadUrl
	 * is set once the item has uploaded.
	 */
	private static class UploadItem
	{
		public String sourcePath;
		public String compressedPath;
		public String uploadUrl;
	}
	
	/**
	 * Static, so it is shared by all instances; items enter it only after their upload succeeded.
	 */
	private static HashMap<String, UploadItem> cache = new HashMap<String, UploadItem>();
	
	public ImageUploader(Context context) {
		this.context = context;
	}
	
	public static class UploadResponseInfo
	{
		public boolean success;
	    public String message;
	    /**
	     * Holds String URLs in input order; it stays null when compression fails, because the
	     * method returns before the list is created.
	     */
	    public ArrayList urls;
	}

	public static interface OnUploadProgressListener
	{
		/**
		 * p is a percentage of the whole batch, from 0 to 100.
		 */
		public void onProgress(int p);
		public void onUpload(String path, String url);
	}
	
	public UploadResponseInfo uploadImages(String[] imgPaths, int maxThumbSize, final OnUploadProgressListener listener) {
		UploadResponseInfo info = new UploadResponseInfo();

		
        //check path and cache
        final UploadItem[] uploadItems = new UploadItem[imgPaths.length];
        for (int i = 0; i < imgPaths.length; i++) {
			String imgPath = imgPaths[i];
			UploadItem uploadItem = cache.get(imgPath);
			if (uploadItem == null) {
				uploadItem = new UploadItem();
				uploadItem.sourcePath = imgPath;
			}
			uploadItems[i] = uploadItem;
		}
        
        // With maxThumbSize 0 or less, nothing is compressed and the source files are uploaded as
        // they are.
        if (maxThumbSize > 0) {
        	//thumb image
        	
            //compress image
	        int compressSize = maxThumbSize;
	        int maxPhotoSize = Utils.getMaxOutputPhotoSize();
	        if (compressSize > maxPhotoSize)
	        	compressSize = maxPhotoSize;
	        
            for(int i = 0; i < uploadItems.length; i++) {
            	UploadItem uploadItem = uploadItems[i];
            	
            	try {
            		boolean originCompress = false;
            		BitmapFactory.Options origOpts = new BitmapFactory.Options();
            		origOpts.inJustDecodeBounds = true;
            		BitmapFactory.decodeFile(uploadItem.sourcePath, origOpts);
            		// The original is kept when its longer side already fits and the decoder
            		// reports a non-GIF MIME type; for example, an 800x600 JPEG with limit 1024 is
            		// uploaded unchanged, while a GIF or a file whose bounds can't be read goes to
            		// re-encoding.
            		if (origOpts.outHeight > 0 && origOpts.outWidth > 0) {
            			int size = origOpts.outHeight > origOpts.outWidth ? origOpts.outHeight : origOpts.outWidth;
            			if (size <= compressSize && origOpts.outMimeType != null && !origOpts.outMimeType.equals("image/gif")) {
            				originCompress = true;
            			}
            		}            	
            		


            		if (!originCompress) {
                	
	            		
	            		String compressPath = null;
	            		String nameStr;
	            		
	            		SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
	            		Date date = new Date();
	            		nameStr = ft.format(date);
						// The temp name joins a timestamp, a random number from 0 to 9999 and the
						// loop index i, so files written in the same second differ.
						nameStr += String.format(Locale.CHINA, "%d", (int)(Math.random() * 10000)) + i + ".jpg";
	            		String reqFilePath = Utils.getSdcardPath()+"/Dowhat/appdata/cache";
	    				File dir = new File(reqFilePath);
	    				if (!dir.exists())
	    					dir.mkdirs();
	    				reqFilePath += "/" + nameStr;
	    				
	    				Bitmap bmp = Utils.decodeFile(uploadItem.sourcePath, compressSize);
	    				// The decoded bitmap is scaled again only if it still exceeds the limit on
	    				// either side; a null decode makes the whole call fail.
	    				if (bmp != null && (bmp.getWidth() > compressSize || bmp.getHeight() > compressSize)) {
	                        Bitmap scaledBitmap = Utils.scaleBitmap(bmp, compressSize);
	                        if (scaledBitmap != null)
	                            bmp = scaledBitmap;
	                    }
	    				
	    				if (bmp == null) {
	    					throw new Exception();
	    				}
	    				
                        FileOutputStream fos = new FileOutputStream(reqFilePath);
                        try {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                        } finally {
                            fos.close();
                        }
                        
                        compressPath = reqFilePath;
                        uploadItem.compressedPath = compressPath;
            		
            		}

            	}catch (Exception e) {
            		info.message = "上传失败，图片压缩失败";
            		return info;
				}
            }
        }
        

        
        try {
            // Each image gets 100000/n progress units; for example, with 4 images, halfway through
            // the second gives (12500+25000)*100/100000 = 37 percent.
            float maxProgress = 100000f / uploadItems.length;
            
            AliYun aliYun = new AliYun(context);
            
            info.success = true;
            info.urls = new ArrayList<String>();
            float baseProgress = 0;
            for (int i = 0; i < uploadItems.length; i++) {
            	UploadItem uploadItem = uploadItems[i];
            	
            	// A cached item is reported right away and adds its stored URL, but baseProgress
            	// is not advanced for it.
            	if (uploadItem.uploadUrl != null) {
            		info.urls.add(uploadItem.uploadUrl);
            		
            		if (listener != null)
                   		listener.onUpload(uploadItem.sourcePath, uploadItem.uploadUrl);
            	}else {
	            	
	            	String filePath = uploadItem.compressedPath != null ? uploadItem.compressedPath : uploadItem.sourcePath;
	            	final float base = baseProgress;
	            	uploadItem.uploadUrl = aliYun.uploadFile(filePath, new AliYun.OnUploadListener() {
						@Override
						public void onProgress(String srcPath, long uploadedBytes, long totalBytes) {
							float progress = maxProgress * uploadedBytes / totalBytes;
							if (listener != null) {
								listener.onProgress((int)((progress + base) * 100 / 100000f));
							}
						}
						
						@Override
						public void onComplete(String srcPath, String destPath, boolean isSuccess) {
							
						}
					});
	            	
	            	// A null URL means the upload failed; earlier items in the batch stay cached,
	            	// and info.urls holds only those.
	            	if (uploadItem.uploadUrl == null) {
	            		info.message = "上传图片失败";
	            		info.success = false;
	            		return info;
	            	}else {
	            		if (listener != null)
	                   		listener.onUpload(uploadItem.sourcePath, uploadItem.uploadUrl);
	            		
	            		info.urls.add(uploadItem.uploadUrl);
	            		
	            		// The item is cached only after success, keyed by its source path, and its
	            		// temporary JPEG is removed at this point.
	            		cache.put(uploadItem.sourcePath, uploadItem);
	            		baseProgress += maxProgress;
            			if (uploadItem.compressedPath != null) {
            				new File(uploadItem.compressedPath).delete();
            				uploadItem.compressedPath = null;
            			}
            			
	            	}
            	}
			}

        }catch (Exception e) {
        	info.message = "上传图片失败";
        	info.success = false;
		}
        
        return info;
	}
	

	
}
