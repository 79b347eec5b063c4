/*
 * Reads the device's media through MediaStore into ImageInfo objects and keeps a disk cache of
 * JPEG thumbnails. getImages and getVideos share one query that keeps only rows whose file still
 * exists. getThumbnail looks up the cache file named by getThumbFile and builds the thumbnail on a
 * miss. It then writes the thumbnail back and records that file in info.thumb.
 */
package com.gardenix.common.photopicker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.gardenix.utils.MD5Utils;
import com.gardenix.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 设备上的图片/视频(MediaStore)，以及它们的缩略图缓存。
 */
public class ImageStore {
	/**
	 * 缩略图的最长边
	 */
	private static final int THUMB_SIZE = 240;

	public static class ImageInfo {
		/** 图片(或视频)文件路径，浏览时也可以是http地址 */
		public String image;
		/** 缩略图文件路径，getThumbnail生成后才有 */
		public String thumb;
		/** 原图的路径或地址，浏览时可以查看原图 */
		public String original;
		/** 浏览时显示的说明文字 */
		public String describe;
		/**
		 * Bytes from MediaStore's SIZE column, or the file length when the column is missing; it
		 * is also part of the thumbnail cache key.
		 */
		public long fileSize;
		public boolean isVideo;
		/**
		 * Changed in place by the picker and the browser as the user ticks images.
		 */
		public boolean selected;
		/** 聊天选图时选了"原图" */
		public boolean isSelOriginal;
	}

	/**
	 * 设备上的全部图片，新的在前；MediaStore里有但文件已不在的不算
	 */
	public static ArrayList<ImageInfo> getImages(Context context) {
		return query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
	}

	/**
	 * 设备上的全部视频，新的在前
	 */
	public static ArrayList<ImageInfo> getVideos(Context context) {
		return query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
	}

	private static ArrayList<ImageInfo> query(Context context, Uri uri, boolean isVideo) {
		ArrayList<ImageInfo> list = new ArrayList<ImageInfo>();
		String[] projection = {
			MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.SIZE
		};
		Cursor cursor = null;
		try {
			// The query sorts by DATE_MODIFIED descending, which gives the newest-first order of
			// the list.
			cursor = context.getContentResolver().query(uri, projection, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
			if (cursor != null) {
				int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
				while (cursor.moveToNext()) {
					String path = dataIndex >= 0 ? cursor.getString(dataIndex) : null;
					// Skips rows with no path or a missing file, so an outdated index entry makes
					// no empty tile.
					if (path == null || !new File(path).exists()) {
						continue;
					}
					ImageInfo info = new ImageInfo();
					info.image = path;
					info.fileSize = sizeIndex >= 0 ? cursor.getLong(sizeIndex) : new File(path).length();
					info.isVideo = isVideo;
					list.add(info);
				}
			}
		} catch (Exception e) {
			// 没有读存储的权限等
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * 缩略图缓存文件的路径，按原图路径和大小区分
	 */
	public static String getThumbFile(ImageInfo info) {
		// Because fileSize is in the key, a file replaced at the same path with a different size
		// gets a new cache entry.
		return Utils.getSdcardPath() + "/Dowhat/appdata/cache/thumbs/" + MD5Utils.md5sum(info.image + "_" + info.fileSize) + ".img";
	}

	/**
	 * 取缩略图：有缓存文件时读缓存，否则从原图(视频取一帧)生成并存到getThumbFile；成功时info.thumb为缓存文件。
	 * 读文件，不要在主线程调用。
	 */
	public static Bitmap getThumbnail(Context context, ImageInfo info) {
		if (info == null || info.image == null) {
			return null;
		}
		String thumbPath = getThumbFile(info);
		File thumbFile = new File(thumbPath);
		Bitmap bitmap = null;
		// A cache file that fails to decode leaves bitmap null, so the thumbnail is rebuilt from
		// the source below.
		if (thumbFile.exists()) {
			bitmap = Utils.decodeFile(thumbPath, THUMB_SIZE);
		}
		if (bitmap == null) {
			if (info.isVideo) {
				bitmap = ThumbnailUtils.createVideoThumbnail(info.image, MediaStore.Images.Thumbnails.MINI_KIND);
			} else {
				bitmap = Utils.decodeFile(info.image, THUMB_SIZE);
			}
			if (bitmap != null) {
				File dir = thumbFile.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(thumbFile);
					// JPEG at quality 85; if opening the file fails, any partial file is deleted
					// so it is not read later as a cache hit.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
				} catch (Exception e) {
					thumbFile.delete();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}
		// thumb is set only when the file exists, so a failed write leaves it unset while the
		// bitmap is still returned.
		if (bitmap != null && thumbFile.exists()) {
			info.thumb = thumbPath;
		}
		return bitmap;
	}
}
