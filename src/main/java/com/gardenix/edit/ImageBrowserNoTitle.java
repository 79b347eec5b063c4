/*
 * Full-screen image viewer built on ImageBrowser, with its title bar hidden and three overlays
 * added: an index label centered at the bottom, a description above it, and an original-image
 * button at the bottom right. onCurrentChanged refreshes all three whenever the shown image
 * changes, using the titleShown flag set by showTitle. The button calls showOriginal, which swaps
 * the current ImageInfo to its original and reloads that page. Tapping an image leaves through the
 * Activity's back handling.
 */
package com.gardenix.edit;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.photopicker.ImageBrowser;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.utils.Utils;

/**
 * 全屏看大图，没有标题栏：点图片关闭；底部显示"第几张/共几张"(showTitle控制)和图片说明，
 * 图片有原图(ImageInfo.original)时可点"查看原图"换成原图。网络图片下载到setDownloadDir的目录。
 */
public class ImageBrowserNoTitle extends ImageBrowser {
	private TextView indexText;
	private TextView describeText;
	private TextView originalButton;
	/**
	 * Remembered so that later page changes keep the index hidden after showTitle(false).
	 */
	private boolean titleShown = true;

	public ImageBrowserNoTitle(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		titleBar.setVisibility(GONE);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.bottomMargin = Utils.getRealPixel2(40);
		indexText = new TextView(context);
		// The generated id lets describeText be placed above this label with the ABOVE rule.
		indexText.setId(Utils.generateViewId());
		indexText.setTextColor(0xffffffff);
		indexText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		addView(indexText, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ABOVE, indexText.getId());
		lp.leftMargin = Utils.getRealPixel2(30);
		lp.rightMargin = Utils.getRealPixel2(30);
		lp.bottomMargin = Utils.getRealPixel2(20);
		describeText = new TextView(context);
		describeText.setTextColor(0xffffffff);
		describeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// Hidden until onCurrentChanged finds a non-empty description.
		describeText.setVisibility(GONE);
		addView(describeText, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(60));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.rightMargin = Utils.getRealPixel2(30);
		lp.bottomMargin = Utils.getRealPixel2(30);
		originalButton = new TextView(context);
		originalButton.setGravity(Gravity.CENTER);
		originalButton.setPadding(Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20), 0);
		originalButton.setBackgroundColor(0x66000000);
		originalButton.setTextColor(0xffffffff);
		originalButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		originalButton.setText("查看原图");
		originalButton.setVisibility(GONE);
		originalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOriginal();
			}
		});
		addView(originalButton, lp);
	}

	/**
	 * 是否显示"第几张/共几张"
	 */
	public void showTitle(boolean show) {
		titleShown = show;
		// The index shows only with more than one image, so a single image never shows it even
		// when show is true.
		indexText.setVisibility(show && images.length > 1 ? VISIBLE : GONE);
	}

	public void setImages(String[] paths, int index) {
		// A null array gives an empty set. Each path becomes an ImageInfo holding only image, so
		// neither a description nor the original button appears for these.
		ImageStore.ImageInfo[] infos = new ImageStore.ImageInfo[paths != null ? paths.length : 0];
		for (int i = 0; i < infos.length; i++) {
			infos[i] = new ImageStore.ImageInfo();
			infos[i].image = paths[i];
		}
		setImages(infos, index);
	}

	@Override
	protected void onCurrentChanged(int index) {
		super.onCurrentChanged(index);
		// Positions are shown counting from 1: index 2 of 5 images reads 3/5.
		indexText.setText((index + 1) + "/" + images.length);
		indexText.setVisibility(titleShown && images.length > 1 ? VISIBLE : GONE);
		ImageStore.ImageInfo info = currentImage();
		if (info != null && !TextUtils.isEmpty(info.describe)) {
			describeText.setText(info.describe);
			describeText.setVisibility(VISIBLE);
		} else {
			describeText.setVisibility(GONE);
		}
		// An original equal to the shown image counts as absent. After showOriginal copies
		// original into image this stays false, so returning to that page keeps the button hidden.
		boolean hasOriginal = info != null && !TextUtils.isEmpty(info.original) && !info.original.equals(info.image);
		originalButton.setVisibility(hasOriginal ? VISIBLE : GONE);
	}

	/**
	 * 当前图换成原图
	 */
	private void showOriginal() {
		ImageStore.ImageInfo info = currentImage();
		if (info == null || TextUtils.isEmpty(info.original)) {
			return;
		}
		// Changes the shared ImageInfo itself, so the swap persists when the user pages away and
		// back.
		info.image = info.original;
		reloadImage(viewPager.getCurrentItem());
		originalButton.setVisibility(GONE);
	}

	/**
	 * Casts the context to an Activity; any tap on an image closes the viewer through the
	 * Activity's back handling.
	 */
	@Override
	protected void onImageClick(int index) {
		((Activity) getContext()).onBackPressed();
	}
}
