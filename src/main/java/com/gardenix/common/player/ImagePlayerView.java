/*
 * A full-size pager of pictures. setImages swaps in a new list, returns to the first page and
 * starts a background thread that loads each entry in turn. Each loaded bitmap is posted back
 * through handler to the thread that built the view. The adapter reads images and bitmaps
 * directly, so both arrays are replaced together. Pages already on screen are found by their
 * position tag and updated in place, and the page listener keeps the corner counter in step with
 * swipes.
 */
package com.gardenix.common.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.encrypt.EncryptUtils;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnFile;

/**
 * Shows the pictures of an "image" resource one page each, swiped sideways, with "page/count"
 * in the corner. Entries are local paths or urls (downloaded first); pictures encrypted in the FET
 * format are decrypted with the key.
 */
public class ImagePlayerView extends RelativeLayout {
	private ViewPager viewPager;
	private TextView indexText;
	private String[] images = new String[0];
	private String key;
	/**
	 * One slot per entry of images. A slot is null, showing a blank page, until its picture loads,
	 * and it stays null if loading fails.
	 */
	private Bitmap[] bitmaps = new Bitmap[0];
	/**
	 * Bound to the looper of the thread that constructs the view, so bitmaps and the ImageViews
	 * are only touched on that thread.
	 */
	private Handler handler = new Handler();
	
	public ImagePlayerView(Context context) {
		super(context);
		setBackgroundColor(0xff111111);
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateIndex(position);
			}
		});
		
		indexText = new TextView(context);
		indexText.setTextColor(Color.WHITE);
		indexText.setTextSize(14);
		indexText.setGravity(Gravity.CENTER);
		LayoutParams indexParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		indexParams.addRule(ALIGN_PARENT_BOTTOM);
		indexParams.addRule(ALIGN_PARENT_RIGHT);
		indexParams.rightMargin = Utils.getRealPixel2(30);
		indexParams.bottomMargin = Utils.getRealPixel2(20);
		addView(indexText, indexParams);
	}
	
	/**
	 * key is null or empty for pictures that are not encrypted.
	 */
	public void setImages(String[] images, String key) {
		// A null list counts as empty. bitmaps is resized before the adapter is told, because
		// instantiateItem indexes it by position.
		this.images = images != null ? images : new String[0];
		this.key = key;
		bitmaps = new Bitmap[this.images.length];
		adapter.notifyDataSetChanged();
		viewPager.setCurrentItem(0);
		updateIndex(0);
		// Captured so the worker and its posted runnables can tell whether their list is still the
		// current one.
		final String[] list = this.images;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each setImages call starts its own thread, which loads entries strictly in
				// order. An older thread keeps running after a newer call, but the identity check
				// below drops its results.
				for (int i = 0; i < list.length; i++) {
					final Bitmap bmp = load(list[i]);
					final int index = i;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// a later setImages replaced the list meanwhile
							if (list != images)
								return;
							bitmaps[index] = bmp;
							// Pages are tagged with their Integer position, so only a page the
							// pager currently holds is found. Pages created later read the bitmap
							// from bitmaps.
							ImageView view = (ImageView) viewPager.findViewWithTag(index);
							if (view != null)
								view.setImageBitmap(bmp);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Runs on the worker thread and returns null when there is nothing to show.
	 */
	private Bitmap load(String image) {
		// A url is first downloaded synchronously, which is acceptable on this thread, and the
		// downloaded path is used instead.
		String path = image;
		if (image != null && (image.startsWith("http://") || image.startsWith("https://")))
			path = new DnFile().dnFileNoThread(image, null);
		// Covers both a null entry and a failed download.
		if (path == null)
			return null;
		// Decryption is tried only with a non-empty key on a file in the FET format. Anything else
		// is decoded as a plain image.
		if (key != null && key.length() > 0 && EncryptUtils.isFETFile(path))
			return EncryptUtils.decrypterImage(path, key.getBytes());
		return Utils.decodeFile(path, Utils.getRealPixel2(640));
	}
	
	private void updateIndex(int position) {
		// Counts from 1, so page 0 of 3 shows "1/3". An empty list clears the text.
		indexText.setText(images.length > 0 ? (position + 1) + "/" + images.length : "");
	}
	
	private PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return images.length;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Every page is reported as gone, so the notifyDataSetChanged in setImages rebuilds
			// all pages rather than keeping those of the old list.
			return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView view = new ImageView(getContext());
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setTag(position);
			view.setImageBitmap(bitmaps[position]);
			container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	};
}
