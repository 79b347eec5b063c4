package com.gardenix.common.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.gardenix.common.imageloader.request.Request;
import com.gardenix.utils.dn.DnFile;
import com.gardenix.utils.dn.DnReq;

/**
 * Downloads through DnFile, decodes on the download callback's thread and hands results to the
 * main thread.
 */
public class DnImg extends DnFile {

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /*
     * Draws the bitmap into a new one of a scaled size
     * @param bitmap the source bitmap
     * @param newWidth the new bitmap width
     * @param newHeight the new bitmap height
     * @param config the config of the new bitmap
     * @return the new scaled bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight, Bitmap.Config config) {
        // Bitmap.createBitmap rejects sizes below 1, so tiny scale results are clamped.
        if (newWidth < 1) newWidth = 1;
        if (newHeight < 1) newHeight = 1;
        Bitmap retBitmap = Bitmap.createBitmap(newWidth, newHeight, config);
        Canvas canvas = new Canvas(retBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
        Rect bounds = new Rect(0, 0, newWidth, newHeight);
        canvas.drawBitmap(bitmap, null, bounds, null);

        return retBitmap;
    }

    /*
     * Scale the bitmap so its longer side equals the specified limit
     * based on the bitmap's width/height ratio
     * @param bitmap the source bitmap
     * @param limit the width/height limit
     * @param config the config of the new bitmap
     * @param skipIfSmaller whether to keep a bitmap that is already smaller than the limit
     * @return the scaled bitmap. If skipIfSmaller is set and the source bitmap is already smaller than the limit, return the source bitmap.
     */
    public static Bitmap scaleBitmapToFit(Bitmap bitmap, int limit, Bitmap.Config config, boolean skipIfSmaller) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth;
        int newHeight;

        // Skips scaling only when both sides are under the limit.
        if (skipIfSmaller && (width<limit && height<limit)) return bitmap;

        float ratio = (float)width/(float)height;

        // A 200x400 bitmap with limit 100 becomes 50x100, and 400x200 becomes 100x50. Casts
        // truncate.
        if (ratio < 1) {
            newWidth = (int)((float)limit * ratio);
            newHeight = limit;
        } else {
            newWidth = limit;
            newHeight = (int)((float)newWidth/ratio);
        }

        return scaleBitmap(bitmap, newWidth, newHeight, config);
    }

    /*
     * Decode the image file
     * @param filePath the image file path to be decoded
     * @param width the requested width
     * @param height the requested height; the larger of width and height limits the decoded bitmap
     * @param config the config of the new bitmap, or null to pick one from the image type
     * @return the scaled bitmap. If the decoded bitmap is already smaller than the limit, return the decoded bitmap.
     */
    public static Bitmap decodeSampledFile(String filePath, int width, int height, Bitmap.Config config) {
        //获取文件头信息
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header sizes, without allocating pixels.
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(filePath, options);
        int wWidth = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
        int sampleSize = 1;
        int wh = width > height ? width : height;
        if (wWidth > wh) {
            // Integer division, e.g. a longest side of 1000 with wh 300 gives 3. The decoder may
            // round the sample size down to a power of two, and scaleBitmapToFit then brings the
            // result to 300.
            sampleSize = wWidth / wh;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        Bitmap temp_bitmap = BitmapFactory.decodeFile(filePath, options);
        Bitmap retBitmap = null;
        if (temp_bitmap != null) {
            if (config == null) {
                // PNG keeps ARGB_8888 for its alpha. Other types use RGB_565, which takes half the
                // memory and has no alpha.
                if (options.outMimeType != null && options.outMimeType.equals("image/png"))
                    config = Bitmap.Config.ARGB_8888;
                else
                    config = Bitmap.Config.RGB_565;
            }

            // Passing skipIfSmaller=true returns a sampled bitmap unchanged when both sides are
            // already under wh.
            retBitmap = scaleBitmapToFit(temp_bitmap, wh, config, true);
        }

        return retBitmap;
    }

    public void loadImage(String url, int width, int height, Request.ResourceCallback resourceCallback, OnDnImgFinish finishCallback) {
        dnFile(url, new DnListener(width, height, resourceCallback, finishCallback));
    }

    public interface OnDnImgFinish {
        void onFinish(String url, int width, int height, Bitmap bitmap, Request.ResourceCallback resourceCallback);
    }

    private class DnListener implements DnReq.OnDnListener {
        private int reqWidth;
        private int reqHeight;
        /**
         * Never assigned, so decodeSampledFile always chooses the config from the image type.
         */
        private Bitmap.Config config;
        private OnDnImgFinish finishCallback;
        private Request.ResourceCallback resourceCallback;

        public DnListener(int reqWidth, int reqHeight, Request.ResourceCallback resourceCallback, OnDnImgFinish finishCallback) {
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.finishCallback = finishCallback;
            this.resourceCallback = resourceCallback;
        }

        @Override
        public void onFinish(final String url, String filePath) {
            // A null filePath or a file that does not decode falls through to a null-bitmap callback.
            if (filePath != null) {
                try {
                    final Bitmap bitmap = decodeSampledFile(filePath, reqWidth, reqHeight, config);
                    if (bitmap != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finishCallback != null)
                                    finishCallback.onFinish(url, reqWidth, reqHeight, bitmap, resourceCallback);
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    if (e != null) e.printStackTrace();
                }
            }

            // Failures are reported as a null bitmap, also on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (finishCallback != null) finishCallback.onFinish(url, reqWidth, reqHeight, null, resourceCallback);
                }
            });
        }

        @Override
        public void onProgress(String url, int curSize, int totalSize) {

        }
    }
}
