/*
 * Lets the user pick a cover bitmap from a video or a set of images. setVideoFile or setImages
 * records the media type and starts a worker thread. That thread fills the lock-guarded thumbs
 * list and posts to the handler to append one strip view per entry. The first entry is selected
 * automatically. A tap selects a thumbnail and loads a full-size preview into selectedBitmap,
 * which the confirm button hands to the listener. onClose releases the shared
 * MediaMetadataRetriever.
 */
package com.gardenix.sendmsg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public class VideoThumbSetPage extends BasePage {

	/**
	 * Number of evenly spaced times at which video frames are sampled.
	 */
	private final static int FRAME_COUNT = 30;

	private LinearLayout container;
	private LinearLayout thumbStrip;
	private HorizontalScrollView stripScroll;
	private ImageView previewView;
	private ImageButton backButton;
	private TextView hintView;
	private RelativeLayout confirmButton;
	/**
	 * Created in initViews and used both by the loader thread and by setSelected to fetch the
	 * full-size frame.
	 */
	private MediaMetadataRetriever retriever;
	private String mediaType;
	private Bitmap selectedBitmap;
	/**
	 * Bound to the looper of the constructing thread, so posted view updates run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Each entry holds a thumbnail and its frame time in microseconds, 0 for images. Entry i backs
	 * strip child i, and entries are added under a lock from the worker thread.
	 */
	private ArrayList<Pair<Bitmap, Long>> thumbs = new ArrayList<Pair<Bitmap, Long>>();
	private ArrayList<String> imagePaths = new ArrayList<String>();
	private OnThumbSelectedListener selectedListener;

	private View.OnClickListener topClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The back button requires the page's context to be an Activity, since it is cast
			// directly.
			if (v == backButton) {
				((Activity) getContext()).onBackPressed();
			} else if (v == confirmButton) {
				// selectedBitmap is still null if no thumbnail has been selected yet.
				if (selectedListener != null) { 
					selectedListener.onSelected(selectedBitmap);
				}
			}
		}
	};
	private View.OnClickListener thumbClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Finds the tapped view's position in the strip, falling back to 0 if it is not found.
			int index = 0;
			int cnt = thumbStrip.getChildCount();
			for (int i = 0; i < cnt; i++) {
				if (v == thumbStrip.getChildAt(i)) {
					index = i;
					break;
				}
			}
			setSelected(index);
		}
	};

	public interface OnThumbSelectedListener {
		public void onSelected(Bitmap bitmap);
	};

	public VideoThumbSetPage(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Decodes each path at the size given by Utils.getRealPixel2(150) and scales it again. Paths
	 * that fail to decode are skipped, and any exception ends the loop silently, keeping the
	 * thumbnails already added.
	 */
	private void loadImageThumbs() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					for (int i = 0; i < imagePaths.size(); ++i) {
						Bitmap bmp = Utils.decodeFile(imagePaths.get(i), Utils.getRealPixel2(150));
						if (bmp != null) {
							bmp = Utils.scaleBitmap(bmp, Utils.getRealPixel2(150));
						}
						if (bmp != null) {
							synchronized (thumbs) {
								thumbs.add(new Pair(bmp, 0L));
							}
							handler.post(new Runnable() {

								@Override
								public void run() {
									addThumbView();
								}
							});

							// The first stored thumbnail schedules selection of index 0 after its
							// addThumbView post, so the strip child exists when setSelected runs.
							if (thumbs.size() == 1) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										setSelected(0);
									}
								});
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	private void initViews(Context context) {

		retriever = new MediaMetadataRetriever();

		RelativeLayout.LayoutParams params = null;

		// Top bar holding the back button, a centred title and a right-aligned confirm area; the
		// container below is positioned by its id.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(88));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout topBar = new RelativeLayout(context);
		topBar.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
		topBar.setId(Utils.generateViewId());
		addView(topBar, params);

		{
			params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			backButton = new ImageButton(getContext());
			backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
			backButton.setOnClickListener(topClickListener);
			topBar.addView(backButton, params);
		}

		{
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			TextView tv = new TextView(context);
			tv.setText("选择封面");
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.page_title_text_size));
			tv.setTextColor(getResources().getColor(R.color.page_title_color));
			topBar.addView(tv, params);
		}
		{
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			confirmButton = new RelativeLayout(context);
			topBar.addView(confirmButton, params);
			confirmButton.setOnClickListener(topClickListener);

			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.rightMargin = Utils.getRealPixel2(25);
			TextView tv = new TextView(context);
			tv.setText("完成");
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tv.setTextColor(0xff555555);
			confirmButton.addView(tv, params);
		}

		// One-pixel translucent divider directly under the top bar.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		params.addRule(RelativeLayout.BELOW, topBar.getId());
		View split = new View(context);
		split.setBackgroundColor(0x26000000);
		addView(split, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, topBar.getId());
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		addView(container, params);

		LinearLayout.LayoutParams p2 = null;
		{
			// The preview is square: its height equals the screen width and the bitmap is
			// centre-cropped.
			p2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getScreenW());
			previewView = new ImageView(context);
			previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			container.addView(previewView, p2);
		}

		{
			// Strip of thumbnails inside a horizontal scroller; setImages may later switch its
			// width to wrap content.
			p2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
			p2.topMargin = Utils.getRealPixel2(60);
			p2.gravity = Gravity.CENTER_HORIZONTAL;
			stripScroll = new HorizontalScrollView(context);
			stripScroll.setHorizontalScrollBarEnabled(false);
			stripScroll.setHorizontalFadingEdgeEnabled(false);
			container.addView(stripScroll, p2);

			thumbStrip = new LinearLayout(context);
			thumbStrip.setOrientation(LinearLayout.HORIZONTAL);
			stripScroll.addView(thumbStrip);
		}
		
		{
			p2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p2.gravity = Gravity.CENTER_HORIZONTAL;
			p2.topMargin = Utils.getRealPixel2(25);
			hintView = new TextView(context);
			hintView.setText("滑动可选择一张封面");
			hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			hintView.setTextColor(0xff999999);
			container.addView(hintView, p2);
		}
	}

	private void loadVideoThumbs(final String path) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					retriever.setDataSource(path);
					// duration in milliseconds converted to microseconds
					long duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
					// For a duration of 15000 ms, duration is 15,000,000 µs and gap 500,000 µs, so
					// frames are taken at 0, 0.5 s and so on up to 14.5 s. A missing duration
					// makes parsing throw and no thumbnails load.
					long gap = duration / FRAME_COUNT;
					for (int i = 0; i < FRAME_COUNT; ++i) {
						// Frames that come back null are skipped, so fewer than FRAME_COUNT
						// thumbnails may appear.
						Bitmap bmp = retriever.getFrameAtTime(i * gap);
						if (bmp != null) {
							bmp = Utils.scaleBitmap(bmp, Utils.getRealPixel2(150));
						}
						if (bmp != null) {
							synchronized (thumbs) {
								thumbs.add(new Pair(bmp, i * gap));
							}
							handler.post(new Runnable() {

								@Override
								public void run() {
									addThumbView();
								}
							});

							if (thumbs.size() == 1) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										setSelected(0);
									}
								});
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Appends at most one view, for the thumbs entry at the current child count, so the posted
	 * calls add thumbnails in order. A call made when the counts already match does nothing.
	 */
	private void addThumbView() {
		int cnt = thumbStrip.getChildCount();
		if (thumbs.size() > cnt) {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(100));
			ThumbItemView v = new ThumbItemView(getContext());
			v.setBitmap(thumbs.get(cnt).first);
			thumbStrip.addView(v, p);
			v.setOnClickListener(thumbClickListener);
		}
	}

	/**
	 * Toggles the border of every strip child, then loads the preview. For video that is the full
	 * frame at the stored time; for images it is the file decoded at screen width. An index out of
	 * range keeps the previous selectedBitmap. mediaType must already be set by setVideoFile or
	 * setImages.
	 */
	private void setSelected(int index) {
		final int cnt = thumbStrip.getChildCount();
		for (int i = 0; i < cnt; ++i) {
			ThumbItemView v = (ThumbItemView) thumbStrip.getChildAt(i);
			v.setSelected(i == index);
		}

		if (mediaType.equals("video")) {
			if (index >= 0 && index < thumbs.size()) {
				selectedBitmap = retriever.getFrameAtTime(thumbs.get(index).second);
			}
		} else if (mediaType.equals("image")) {
			if (index >= 0 && index < imagePaths.size()) {
				selectedBitmap = Utils.decodeFile(imagePaths.get(index), Utils.getScreenW());
			}
		}
		previewView.setImageBitmap(selectedBitmap);
	}

	@Override
	public void onClose() {
		// Release failures are ignored so that super.onClose always runs.
		try {
			if (retriever != null) {
				retriever.release();
			}
		} catch (Exception ex) {
		}
		super.onClose();
	}

	public void setImages(List<String> paths) {
		mediaType = "image";
		imagePaths.clear();
		imagePaths.addAll(paths);
		// Fewer than 7 images (for example 6) lets the strip wrap its content, centred, with the
		// hint hidden. With 7 or more it fills the width and the scroll hint is shown.
		if (paths.size() < 7) {
			ViewGroup.LayoutParams lp = stripScroll.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			stripScroll.setLayoutParams(lp);
			hintView.setVisibility(GONE);
		} else {
			ViewGroup.LayoutParams lp = stripScroll.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			stripScroll.setLayoutParams(lp);
			hintView.setVisibility(VISIBLE);
		}
		loadImageThumbs();
	}

	public void setOnThumbSelectedListener(OnThumbSelectedListener listener) {
		selectedListener = listener;
	}

	public void setVideoFile(String path) {
		mediaType = "video";
		loadVideoThumbs(path);
	}

	/**
	 * Square thumbnail with a 4-unit amber stroke overlaid, visible only while the item is
	 * selected.
	 */
	private class ThumbItemView extends FrameLayout {

		private ImageView imageView;
		private View borderView;

		public ThumbItemView(Context context) {
			super(context);

			android.widget.FrameLayout.LayoutParams params = null;
			params = new android.widget.FrameLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(100));
			params.gravity = Gravity.CENTER;
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(imageView, params);

			params = new android.widget.FrameLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(100));
			params.gravity = Gravity.CENTER;
			borderView = new View(context);
			addView(borderView, params);

			GradientDrawable gd = new GradientDrawable();
			gd.setStroke(Utils.getRealPixel2(4), 0xfffebf27);
			borderView.setBackgroundDrawable(gd);
			borderView.setVisibility(View.GONE);
		}

		public void setBitmap(Bitmap bitmap) {
			imageView.setImageBitmap(bitmap);
		}

		@Override
		public void setSelected(boolean selected) {
			super.setSelected(selected);
			borderView.setVisibility(selected ? View.VISIBLE : View.GONE);
		}

	}
}
