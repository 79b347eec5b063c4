/*
 * Shows a placeholder bitmap in an ImageView while its remote image is fetched, then relies on a
 * memory cache so later calls for the same url show the image at once. into() looks up the url in
 * memoryCache; on a miss it shows the placeholder, tags the view with the url and hands the
 * download to DnImg with an ImageLoadCallback. mCancel gates every new download: cancel() sets it,
 * and update() clears it and refreshes the attached list's adapter. with() must run before
 * update(), which reads listView.
 */
package com.gardenix.metting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.msgs.MemoryCache;
import com.gardenix.utils.dn.DnImg;

public class UpdateLoader {
	private AbsListView listView;
	/**
	 * While true, neither into() nor downloadImage() starts a download; only update() sets it back
	 * to false.
	 */
	public volatile boolean mCancel = false;
	private DnImg imageDownloader = new DnImg();
	MemoryCache memoryCache = new MemoryCache();
	final void showBitmap(ImageView img, Bitmap b) {
		if (img instanceof RoundedImageView) {
			((RoundedImageView) img).setImageBitmap(b);
		}else {
			img.setImageBitmap(b);
		}
	}
	
	private void downloadImage(final String path, int size, final ImageView imageView) {
		if (!mCancel) {
			imageDownloader.dnImg(path, size, new ImageLoadCallback(this, imageView));
		}
		
	}
	
	public void cancel() {
		mCancel = true;
	}
	
	public void cleanAll() {
		memoryCache.clear();
		imageDownloader.stopAll();
	}
	
	public DnImg getDnImg() {
		return imageDownloader;
	}
	
	/**
	 * The placeholder is decoded once per resource id and cached under the id's decimal string,
	 * e.g. resid 2130837504 gives key "2130837504"; then it takes the same path as the Bitmap
	 * overload.
	 */
	public void into(ImageView imageView, int resid, String url, int size) {
		Bitmap bm = memoryCache.get(resid+"");
		if (bm == null) {
			bm = BitmapFactory.decodeResource(imageView.getContext().getResources(), resid);
			memoryCache.put(resid+"", bm);
		}
		into(imageView, bm, url, size);
	}
	
	public void into(ImageView imageView, Bitmap bm,  String  url, int size) {
		final Bitmap bitmap = memoryCache.get(url);
		
		if (bitmap != null) {
			showBitmap(imageView, bitmap);
		} else {
			showBitmap(imageView, bm);
			// The tag is set to the requested url only on a cache miss, just before the download
			// starts.
			imageView.setTag(url);
			if (!mCancel) {
				downloadImage(url, size, imageView);
			}
		}
	}
	
	public void setCachePoolSize(long size) {
		memoryCache.setLimit(size);
	}
	
    /**
     * Requires with() to have run first, since listView is read here without a check.
     */
    public void update() {
    	mCancel = false;
    	ListAdapter listAdapter = listView.getAdapter();
    	if (listAdapter != null && listAdapter instanceof BaseAdapter) {
    		((BaseAdapter)listAdapter).notifyDataSetChanged();
    	}
    }
	
	public void with(AbsListView listView) {
		this.listView = listView;
		this.listView.setOnScrollListener(new ListScrollListener(this));
	}
	
}
