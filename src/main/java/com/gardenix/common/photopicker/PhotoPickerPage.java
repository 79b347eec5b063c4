/*
 * A grid picker over device images or videos, in single or multi mode. Each attach to a window
 * clears the selection and reloads the media list on a single background thread, then posts it to
 * the main thread. The same thread later builds thumbnails for grid cells, and these land in an
 * in-memory LRU cache keyed by path. In multi mode a tap toggles ImageInfo.selected and
 * selectedImages together, up to chooseMaxNumber, and updateViews redraws the counter and buttons.
 * Preview opens an ImageBrowser over the selection, and closing it prunes the images unticked
 * there; chooseImages is the one exit that subclasses override.
 */
package com.gardenix.common.photopicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 从相册选图(或选视频)的页面。图片来自MediaStore(ImageStore)，新的在前。
 * mode 0：点一张就选定；mode 1：可勾选多张(最多chooseMaxNumber张)，点确定按钮选定，可先预览已选的图。
 * 选定后回调OnChooseImageListener，由调用方关闭页面；返回/取消时回调OnCancelListener，页面随返回键关闭。
 */
public class PhotoPickerPage extends BasePage {
	public interface OnChooseImageListener {
		void onChoose(ImageStore.ImageInfo[] images);
	}

	public interface OnCancelListener {
		void onCancel(View v);
	}

	/** 单选 */
	public static final int MODE_SINGLE = 0;
	/** 多选 */
	public static final int MODE_MULTI = 1;
	/** 图片 */
	public static final int DATA_IMAGE = 1;
	/** 视频 */
	public static final int DATA_VIDEO = 2;

	private int mode = MODE_SINGLE;
	private int dataType = DATA_IMAGE;
	/**
	 * Limit for multi mode; it also appears as the second number in the counter.
	 */
	private int chooseMaxNumber = 9;
	private String okBtnText = "确定";
	/**
	 * Drives the preview button and, through needBottomBar, whether the bottom bar shows at all.
	 */
	private boolean showPreview = true;

	private OnChooseImageListener chooseListener;
	private OnCancelListener cancelListener;

	private TopBar topBar;
	private ImageButton backButton;
	private TextView titleText;
	private TextView okButton;
	protected RelativeLayout bottomBar;
	private TextView previewButton;
	private GridView gridView;
	private TextView emptyText;
	private ImageBrowser previewPage;

	private ArrayList<ImageStore.ImageInfo> images = new ArrayList<ImageStore.ImageInfo>();
	/**
	 * Kept in step with each ImageInfo.selected flag; its order is tap order, and chooseImages
	 * receives the images in that order.
	 */
	private ArrayList<ImageStore.ImageInfo> selectedImages = new ArrayList<ImageStore.ImageInfo>();
	private ImageAdapter adapter = new ImageAdapter();
	/**
	 * Set by onClose and cleared on attach; posted results check it, so a closed page ignores late
	 * data.
	 */
	private volatile boolean closed;

	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Created on attach when absent and discarded on close, so a reopened page gets a new thread.
	 */
	private ExecutorService executor;
	/**
	 * Counts entries, not bytes, so at most 80 thumbnails stay in memory.
	 */
	private LruCache<String, Bitmap> thumbCache = new LruCache<String, Bitmap>(80);

	public PhotoPickerPage(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		setBackgroundColor(0xffffffff);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topBar = new TopBar(context);
		// The ids let the grid sit between the two bars through the BELOW and ABOVE rules.
		topBar.setId(Utils.generateViewId());
		addView(topBar, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(context);
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		backButton.setOnClickListener(clickListener);
		topBar.addView(backButton, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText = new TextView(context);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		titleText.setTextColor(getResources().getColor(R.color.page_title_color));
		topBar.addView(titleText, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		okButton = new TextView(context);
		okButton.setGravity(Gravity.CENTER);
		okButton.setPadding(Utils.getRealPixel2(30), 0, Utils.getRealPixel2(30), 0);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		okButton.setOnClickListener(clickListener);
		topBar.addView(okButton, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar = new RelativeLayout(context);
		bottomBar.setId(Utils.generateViewId());
		bottomBar.setBackgroundResource(R.drawable.photo_pick_sel_bar_bg);
		addView(bottomBar, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		previewButton = new TextView(context);
		previewButton.setGravity(Gravity.CENTER);
		previewButton.setPadding(Utils.getRealPixel2(30), 0, Utils.getRealPixel2(30), 0);
		previewButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		previewButton.setText("预览");
		previewButton.setOnClickListener(clickListener);
		bottomBar.addView(previewButton, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, topBar.getId());
		lp.addRule(RelativeLayout.ABOVE, bottomBar.getId());
		gridView = new GridView(context);
		gridView.setNumColumns(4);
		gridView.setHorizontalSpacing(Utils.getRealPixel2(4));
		gridView.setVerticalSpacing(Utils.getRealPixel2(4));
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setSelector(R.color.transparent);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
		addView(gridView, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		emptyText = new TextView(context);
		emptyText.setTextColor(0xff999999);
		emptyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		emptyText.setVisibility(GONE);
		addView(emptyText, lp);

		// Runs once with the defaults, and each setter calls it again so the bars show the new
		// setting.
		updateViews();
	}

	public void setMode(int mode) {
		this.mode = mode;
		updateViews();
	}

	/**
	 * 1 选图片，2 选视频；要在页面显示之前设置
	 */
	public void setDataType(int dataType) {
		this.dataType = dataType;
		updateViews();
	}

	public int getDataType() {
		return dataType;
	}

	public void setChooseMaxNumber(int max) {
		chooseMaxNumber = max;
		updateViews();
	}

	public void setOkBtnText(String text) {
		okBtnText = text;
		updateViews();
	}

	public void showPreViewBtn(boolean show) {
		showPreview = show;
		updateViews();
	}

	public void setOnChooseListener(OnChooseImageListener l) {
		chooseListener = l;
	}

	public void setOnCancelListener(OnCancelListener l) {
		cancelListener = l;
	}

	/**
	 * 多选时底部栏是否显示；子类有自己的按钮时覆盖
	 */
	protected boolean needBottomBar() {
		return showPreview;
	}

	private void updateViews() {
		titleText.setText(dataType == DATA_VIDEO ? "选择视频" : "选择图片");
		emptyText.setText(dataType == DATA_VIDEO ? "没有视频" : "没有图片");
		boolean multi = mode == MODE_MULTI;
		okButton.setVisibility(multi ? VISIBLE : GONE);
		// For example, text 确定 with 2 chosen and a limit of 9 shows 确定(2/9).
		okButton.setText(okBtnText + "(" + selectedImages.size() + "/" + chooseMaxNumber + ")");
		// With nothing selected both buttons are disabled, and the click handlers check the size
		// again anyway.
		boolean enabled = selectedImages.size() > 0;
		okButton.setEnabled(enabled);
		okButton.setTextColor(enabled ? 0xfffebf27 : 0xffaaaaaa);
		// Single mode never shows the bottom bar, whatever needBottomBar returns.
		bottomBar.setVisibility(multi && needBottomBar() ? VISIBLE : GONE);
		previewButton.setVisibility(showPreview ? VISIBLE : GONE);
		previewButton.setEnabled(enabled);
		previewButton.setTextColor(enabled ? 0xff333333 : 0xffaaaaaa);
	}

	/**
	 * 每次显示(同一个页面可以关了再弹出)都重新读相册，已选的清空
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reset because the same page object can be detached and attached again.
		closed = false;
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		selectedImages.clear();
		updateViews();
		loadImages();
	}

	private void loadImages() {
		// Takes dataType now, so a later setDataType does not change this load while it runs.
		final int type = dataType;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<ImageStore.ImageInfo> list = type == DATA_VIDEO
						? ImageStore.getVideos(getContext()) : ImageStore.getImages(getContext());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A page closed while the query ran discards the list.
						if (closed) {
							return;
						}
						images.clear();
						images.addAll(list);
						adapter.notifyDataSetChanged();
						emptyText.setVisibility(images.isEmpty() ? VISIBLE : GONE);
					}
				});
			}
		});
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				((Activity) getContext()).onBackPressed();
			} else if (v == okButton) {
				if (selectedImages.size() > 0) {
					chooseImages(selectedImages.toArray(new ImageStore.ImageInfo[selectedImages.size()]));
				}
			} else if (v == previewButton) {
				if (selectedImages.size() > 0) {
					openPreview();
				}
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ImageStore.ImageInfo info = images.get(position);
			// Single mode hands over the tapped item at once and leaves its selected flag alone.
			if (mode != MODE_MULTI) {
				chooseImages(new ImageStore.ImageInfo[]{info});
				return;
			}
			if (info.selected) {
				info.selected = false;
				selectedImages.remove(info);
			} else if (selectedImages.size() >= chooseMaxNumber) {
				Toast.makeText(getContext(), "最多只能选择" + chooseMaxNumber + (dataType == DATA_VIDEO ? "个视频" : "张图片"), Toast.LENGTH_SHORT).show();
				return;
			} else {
				info.selected = true;
				selectedImages.add(info);
			}
			// Redraws the tiles for the check marks, and the counter and buttons for the new
			// count.
			adapter.notifyDataSetChanged();
			updateViews();
		}
	};

	/**
	 * 把选定的图交给监听者
	 */
	protected void chooseImages(ImageStore.ImageInfo[] chosen) {
		// Subclasses override this to adjust the chosen array before calling through, as the chat
		// picker does.
		if (chooseListener != null) {
			chooseListener.onChoose(chosen);
		}
	}

	/**
	 * 预览已选的图，预览里可以取消勾选，点"完成"直接选定
	 */
	private void openPreview() {
		previewPage = new ImageBrowser(getContext());
		// The browser gets a copy of the selection in tap order; its toggle flips the shared
		// ImageInfo flags, not this list.
		previewPage.setImages(selectedImages.toArray(new ImageStore.ImageInfo[selectedImages.size()]), 0);
		previewPage.setBtnBarVisible(true);
		previewPage.setOnSendClickListener(new ImageBrowser.OnSendClickListener() {
			@Override
			public void OnSendClick() {
				// Closes first so unticked images are pruned before the rest are chosen; if every
				// image was unticked, nothing is chosen.
				closePreview();
				if (selectedImages.size() > 0) {
					chooseImages(selectedImages.toArray(new ImageStore.ImageInfo[selectedImages.size()]));
				}
			}
		});
		// The preview is added as a child on top of the grid, so onBack has to take it down.
		addView(previewPage, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private void closePreview() {
		if (previewPage != null) {
			removeView(previewPage);
			previewPage.onClose();
			previewPage = null;
			// 预览里取消勾选的图不再算已选
			for (int i = selectedImages.size() - 1; i >= 0; i--) {
				if (!selectedImages.get(i).selected) {
					selectedImages.remove(i);
				}
			}
			adapter.notifyDataSetChanged();
			updateViews();
		}
	}

	@Override
	public boolean onBack() {
		// With the preview open, back only closes the preview and consumes the press.
		if (previewPage != null) {
			closePreview();
			return true;
		}
		// Otherwise the cancel listener runs, and returning false leaves the back press to the
		// caller.
		if (cancelListener != null) {
			cancelListener.onCancel(backButton);
		}
		return false;
	}

	@Override
	public void onClose() {
		super.onClose();
		closed = true;
		if (executor != null) {
			// shutdownNow interrupts queued media and thumbnail loads; nulling the field stops
			// bind from queuing more and lets the next attach create a new executor.
			executor.shutdownNow();
			executor = null;
		}
		if (previewPage != null) {
			removeView(previewPage);
			previewPage.onClose();
			previewPage = null;
		}
	}

	private class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused and bound to the image at the new position.
			ImageItem item = (ImageItem) convertView;
			if (item == null) {
				item = new ImageItem(getContext());
			}
			item.bind(images.get(position));
			return item;
		}
	}

	/**
	 * 一格：方形缩略图，多选时右上角是勾选标记，视频有播放图标
	 */
	private class ImageItem extends RelativeLayout {
		private ImageView thumbView;
		private ImageView checkView;
		private ImageView videoIcon;
		private ImageStore.ImageInfo info;

		public ImageItem(Context context) {
			super(context);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			thumbView = new ImageView(context);
			thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			thumbView.setBackgroundColor(0xffeeeeee);
			addView(thumbView, lp);

			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			videoIcon = new ImageView(context);
			videoIcon.setImageResource(R.drawable.album_videoicon);
			addView(videoIcon, lp);

			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.topMargin = Utils.getRealPixel2(8);
			lp.rightMargin = Utils.getRealPixel2(8);
			checkView = new ImageView(context);
			addView(checkView, lp);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// 方形
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		}

		public void bind(final ImageStore.ImageInfo image) {
			// info marks the image this cell shows now; background tasks compare against it to
			// notice that the cell was reused.
			info = image;
			videoIcon.setVisibility(image.isVideo ? VISIBLE : GONE);
			if (mode == MODE_MULTI) {
				checkView.setVisibility(VISIBLE);
				checkView.setImageResource(image.selected ? R.drawable.chatpage_image_selected : R.drawable.chatpage_image_unselected);
			} else {
				checkView.setVisibility(GONE);
			}
			// A cache hit shows at once; a miss clears the old thumbnail and queues a load.
			Bitmap cached = thumbCache.get(image.image);
			thumbView.setImageBitmap(cached);
			if (cached == null && !closed && executor != null) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						if (info != image) {
							// 这一格已经换了别的图
							return;
						}
						// Runs on the single executor, so thumbnails are built one at a time in
						// the order cells were bound.
						final Bitmap bitmap = ImageStore.getThumbnail(getContext(), image);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (bitmap != null) {
									// Cached even if the cell has moved on, so the thumbnail shows
									// at once when that image is bound again.
									thumbCache.put(image.image, bitmap);
								}
								// Set only if the cell still shows this image; otherwise a reused
								// cell would show the wrong picture.
								if (info == image) {
									thumbView.setImageBitmap(bitmap);
								}
							}
						});
					}
				});
			}
		}
	}
}
