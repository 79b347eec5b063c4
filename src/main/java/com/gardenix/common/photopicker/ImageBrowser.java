/*
 * A full-screen pager over an array of ImageInfo, one ImageView per page, with a title bar and an
 * optional bottom button bar laid over it. setImages installs a fresh adapter and jumps to a page,
 * and each page change refreshes the index label and the select toggle through onCurrentChanged.
 * Images load on a two-thread pool: remote paths are downloaded through DownloadHelper, then the
 * file goes to Utils.decodeFile with the larger screen dimension. The bitmap is posted back to the
 * main thread, where the view's tag decides whether it is still wanted. onClose sets closed and
 * stops the pool, so results that arrive later are dropped.
 */
package com.gardenix.common.photopicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 大图浏览页：左右滑动看一组图片(本地路径或http地址，网络图片先下载到downloadDir)，顶部显示"第几张/共几张"。
 * 打开按钮栏(setBtnBarVisible)后可以逐张勾选/取消(ImageInfo.selected)并点"完成"；showCameraBar用于刚拍的照片，
 * 按钮为"取消"和"发送"。"完成"/"发送"都回调OnSendClickListener，由调用方关闭页面。
 */
public class ImageBrowser extends BasePage {
	public interface OnSendClickListener {
		void OnSendClick();
	}

	/**
	 * Never null, because setImages replaces a null array with an empty one, so length checks are
	 * enough.
	 */
	protected ImageStore.ImageInfo[] images = new ImageStore.ImageInfo[0];
	/**
	 * Read when each load task runs, so setDownloadDir affects loads that have not started yet.
	 */
	protected String downloadDir = Utils.getSdcardPath() + "/Dowhat/local/pageimgcache";
	protected ViewPager viewPager;
	protected RelativeLayout titleBar;
	protected RelativeLayout btnBar;
	private ImageButton backButton;
	private TextView indexText;
	private ImageView selectButton;
	private TextView leftButton;
	private TextView sendButton;
	/**
	 * Set by showCameraBar and never cleared, so the select toggle stays hidden from then on.
	 */
	private boolean cameraBar;
	private OnSendClickListener sendClickListener;
	/**
	 * Maps positions to the page views that currently exist; reloadImage uses it, and destroyItem
	 * removes entries.
	 */
	private SparseArray<ImageView> pageViews = new SparseArray<ImageView>();

	private Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * Checked by posted load results so no bitmap is set on a view after onClose.
	 */
	private boolean closed;

	public ImageBrowser(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		setBackgroundColor(0xff000000);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		viewPager = new ViewPager(context);
		addView(viewPager, lp);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				onCurrentChanged(position);
			}
		});

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleBar = new RelativeLayout(context);
		titleBar.setBackgroundColor(0xaa000000);
		addView(titleBar, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(context);
		backButton.setButtonImage(R.drawable.chat_back_btn_normal, R.drawable.chat_back_btn_hover);
		backButton.setOnClickListener(clickListener);
		titleBar.addView(backButton, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		indexText = new TextView(context);
		indexText.setTextColor(0xffffffff);
		indexText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		titleBar.addView(indexText, lp);

		lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(88), Utils.getRealPixel2(88));
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.rightMargin = Utils.getRealPixel2(10);
		selectButton = new ImageView(context);
		selectButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		selectButton.setOnClickListener(clickListener);
		// Stays hidden until updateSelectState finds the button bar visible outside camera mode.
		selectButton.setVisibility(GONE);
		titleBar.addView(selectButton, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnBar = new RelativeLayout(context);
		btnBar.setBackgroundColor(0xaa000000);
		btnBar.setVisibility(GONE);
		addView(btnBar, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftButton = new TextView(context);
		leftButton.setGravity(Gravity.CENTER);
		leftButton.setPadding(Utils.getRealPixel2(30), 0, Utils.getRealPixel2(30), 0);
		leftButton.setTextColor(0xffffffff);
		leftButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		leftButton.setText("取消");
		leftButton.setVisibility(GONE);
		leftButton.setOnClickListener(clickListener);
		btnBar.addView(leftButton, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		sendButton = new TextView(context);
		sendButton.setGravity(Gravity.CENTER);
		sendButton.setPadding(Utils.getRealPixel2(30), 0, Utils.getRealPixel2(30), 0);
		sendButton.setTextColor(0xfffebf27);
		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		sendButton.setText("完成");
		sendButton.setOnClickListener(clickListener);
		btnBar.addView(sendButton, lp);
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Back and Cancel both go through the activity's onBackPressed rather than closing the
			// page directly.
			if (v == backButton || v == leftButton) {
				((Activity) getContext()).onBackPressed();
			} else if (v == selectButton) {
				ImageStore.ImageInfo info = currentImage();
				if (info != null) {
					// Flips the flag on the caller's own ImageInfo; PhotoPickerPage, for example,
					// drops unticked images when its preview closes.
					info.selected = !info.selected;
					updateSelectState();
				}
			} else if (v == sendButton) {
				if (sendClickListener != null) {
					sendClickListener.OnSendClick();
				}
			}
		}
	};

	public void setDownloadDir(String dir) {
		downloadDir = dir;
	}

	public void setImages(ImageStore.ImageInfo[] images, int index) {
		this.images = images != null ? images : new ImageStore.ImageInfo[0];
		// The old views belong to the previous adapter; clearing the map keeps reloadImage off
		// them.
		pageViews.clear();
		viewPager.setAdapter(new ImagePagerAdapter());
		// An out-of-range index falls back to 0; with an empty array every index does.
		if (index < 0 || index >= this.images.length) {
			index = 0;
		}
		viewPager.setCurrentItem(index, false);
		// Called directly because ViewPager reports no page change when the index equals the
		// current one, e.g. index 0 on a fresh adapter.
		onCurrentChanged(index);
	}

	/**
	 * 显示底部按钮栏，并可以勾选当前图片
	 */
	public void setBtnBarVisible(boolean visible) {
		btnBar.setVisibility(visible ? VISIBLE : GONE);
		updateSelectState();
	}

	/**
	 * 刚拍的照片：按钮为"取消"和"发送"，不需要勾选
	 */
	public void showCameraBar() {
		cameraBar = true;
		btnBar.setVisibility(VISIBLE);
		leftButton.setVisibility(VISIBLE);
		// Only the label changes; the same send listener fires, and cameraBar keeps the toggle
		// hidden.
		sendButton.setText("发送");
		updateSelectState();
	}

	public void setOnSendClickListener(OnSendClickListener l) {
		sendClickListener = l;
	}

	protected ImageStore.ImageInfo currentImage() {
		int index = viewPager.getCurrentItem();
		// Null for an empty array or a position past the end.
		if (index >= 0 && index < images.length) {
			return images[index];
		}
		return null;
	}

	/**
	 * 翻到第index张
	 */
	protected void onCurrentChanged(int index) {
		// Shows a one-based position: index 2 of 5 images reads 3/5, and an empty array shows
		// nothing.
		indexText.setText(images.length > 0 ? (index + 1) + "/" + images.length : "");
		updateSelectState();
	}

	/**
	 * 点了图片
	 */
	protected void onImageClick(int index) {
	}

	private void updateSelectState() {
		ImageStore.ImageInfo info = currentImage();
		// The toggle needs all three: the bar visible, no camera mode, and a current image.
		if (btnBar.getVisibility() == VISIBLE && !cameraBar && info != null) {
			selectButton.setVisibility(VISIBLE);
			selectButton.setImageResource(info.selected ? R.drawable.main_preview_selected_icon : R.drawable.main_preview_unselected_icon);
		} else {
			selectButton.setVisibility(GONE);
		}
	}

	/**
	 * 把图片(本地文件或网络地址)载入imageView；在后台线程读图，读完后回到主线程。
	 */
	protected void loadImage(final ImageView imageView, final String path) {
		// The tag records the path this view wants now; a later call or destroyItem replaces it,
		// which makes older loads discard their result.
		imageView.setTag(path);
		// Clears the previous picture so a page does not show it while the new one loads.
		imageView.setImageBitmap(null);
		if (path == null || path.length() == 0) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String file = path;
				// Only http and https addresses are downloaded; anything else is treated as a
				// local file path.
				if (path.startsWith("http://") || path.startsWith("https://")) {
					file = new DownloadHelper(downloadDir).downloadImageToCache(path);
				}
				final Bitmap bitmap = file != null ? Utils.decodeFile(file, Math.max(Utils.getScreenW(), Utils.getScreenH())) : null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Drops the result after onClose, or when the view has since been given
						// another path or cleared by destroyItem.
						if (!closed && path.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * 第index张的图片地址变了，重新载入
	 */
	protected void reloadImage(int index) {
		ImageView imageView = pageViews.get(index);
		// Skips pages that do not exist right now; they load the new path when the adapter creates
		// them.
		if (imageView != null && index < images.length && images[index] != null) {
			loadImage(imageView, images[index].image);
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onImageClick(position);
				}
			});
			container.addView(imageView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			pageViews.put(position, imageView);
			// A null entry gives a blank page, since loadImage returns early for a null path.
			ImageStore.ImageInfo info = images[position];
			loadImage(imageView, info != null ? info.image : null);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView imageView = (ImageView) object;
			// Nulling the tag makes any load still running for this view discard its bitmap.
			imageView.setTag(null);
			imageView.setImageBitmap(null);
			container.removeView(imageView);
			// Removes the entry only if it still points at this view, since a newer view for the
			// same position may already be stored.
			if (pageViews.get(position) == imageView) {
				pageViews.remove(position);
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping old
			// ones.
			return POSITION_NONE;
		}
	}

	@Override
	public void onClose() {
		super.onClose();
		// Set before the pool stops, so results already posted to the handler are ignored.
		closed = true;
		executor.shutdownNow();
	}
}
