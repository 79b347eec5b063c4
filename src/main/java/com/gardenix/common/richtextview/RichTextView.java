/*
 * Renders UBB markup in a scroll view. UBBParser turns the string into RichObjects, and runs of
 * neighbouring objects that share the same type and alignment become one view each: a TextView
 * with combined spans for a text run, or one RichImageView per image. All of these are stacked in
 * a single vertical LinearLayout. Images load lazily: after layout, on this view's own scroll, and
 * on any window scroll, each image view checks whether it is visible. Visible ones start a
 * download through a shared DnImg, and hidden ones drop their bitmap. Link and image taps are
 * passed to optional listeners.
 */
package com.gardenix.common.richtextview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;

import java.util.ArrayList;

public class RichTextView extends ScrollView{
	private ArrayList<RichObject> richObjects = null;
	private DnImg imageDownloader = new DnImg();
	private LinearLayout contentLayout = null;
	private URLClickListener urlClickListener;
	private ArrayList<RichImageView> imageViews = new ArrayList<RichTextView.RichImageView>();
	private boolean textSelectable = true;
	private ImgClickListener imgClickListener;
	private ViewTreeObserver treeObserver;
	
	private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		
		@Override
		public void onScrollChanged() {
			updateImageLoading(getScrollY());
		}
	};
	
	public RichTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public RichTextView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Groups objects into runs, for example types [0,1,1,0] with equal alignment give runs [0],
	 * [1,1], [0]. Line breaks next to an image are trimmed first. This is safe even though the
	 * previous text object is already in a run, because the runs hold the same object references
	 * and views are built only afterwards.
	 */
	private void refreshContent() {
		if (richObjects == null || richObjects.size() <= 0) {
			contentLayout.removeAllViews();
			imageViews.clear();
			return;
		}
		ArrayList<ArrayList<RichObject>> renderObjList = new ArrayList<ArrayList<RichObject>>();
		
		ArrayList<RichObject> tmpObjs = new ArrayList<RichObject>();
		RichObject obj = null;
		ArrayList<RichObject> objs = null;
		int lastType = richObjects.get(0).type;
		int lastAlign = richObjects.get(0).align;
		int size = richObjects.size();
		for (int i = 0; i < size; i++) {	
			RichObject richObject = richObjects.get(i);
			if (richObject.type != lastType || richObject.align != lastAlign) {
				renderObjList.add(tmpObjs);
				tmpObjs = new ArrayList<RichObject>();
				lastType = richObject.type;
				lastAlign = richObject.align;
			}
			
			// type 1: image, type 0: text
			if (richObject.type == 1) {
				RichObject nextObj;
				// Removes one leading CRLF or LF from the text after the image, and below one
				// trailing line break from the text before it. Otherwise a blank line would be
				// left next to the image's own view.
				if (i + 1 < size) {
					nextObj = richObjects.get(i + 1);
					if (nextObj.type == 0 && nextObj.string != null
							&& (nextObj.string.startsWith("\r\n") || nextObj.string.startsWith("\n"))) {
						if (nextObj.string.startsWith("\r\n")) {
							nextObj.string = nextObj.string.substring(2);
						} else if (nextObj.string.startsWith("\n")) {
							nextObj.string = nextObj.string.substring(1);
						}
					}
				}
				if (i - 1 >= 0) {
					nextObj = richObjects.get(i - 1);
					if (nextObj.type == 0 && nextObj.string != null
							&& (nextObj.string.endsWith("\r\n") || nextObj.string.endsWith("\n"))) {
						if (nextObj.string.endsWith("\r\n")) {
							nextObj.string = nextObj.string.substring(0, nextObj.string.length() - 2);
						} else if (nextObj.string.endsWith("\n")) {
							nextObj.string = nextObj.string.substring(0, nextObj.string.length() - 1);
						}
					}
				}
			}
			
			tmpObjs.add(richObject);
		}
		renderObjList.add(tmpObjs);
		
		contentLayout.removeAllViews();
		imageViews.clear();
		
		obj = null;
		// Each run gets the first object of the previous run, which addObjectsToLayout uses to
		// decide the spacing between text and images.
		for (int i = 0; i < renderObjList.size(); i++) {
			objs = renderObjList.get(i);
			addObjectsToLayout(objs, contentLayout, obj);
			obj = objs.get(0);
		}
	}
	
	/**
	 * getLocalVisibleRect returns false when no part of the view is on screen. The check itself
	 * does not use the scroll offset.
	 */
	private void updateImageLoading(int scrollY) {
		if (imageViews.size() <= 0) {
			return;
		}
		RichImageView imgView;
		int size = imageViews.size();
		for (int i = 0; i < size; i++) {
			imgView = imageViews.get(i);
			Rect r = new Rect();
			if (!imgView.getLocalVisibleRect(r)) {
				if (imgView.isLoaded()) {
					imgView.unloadImage();
				}
			} else {
				if (!imgView.isLoaded()) {
					imgView.startLoading();
				}
			}
		}
	}
	
	private void init(Context context) {
		setVerticalFadingEdgeEnabled(false);
		setVerticalScrollBarEnabled(false);
		contentLayout = new LinearLayout(context);
		addView(contentLayout);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * In the text branch, every object's whole string gets its own spans. After the loop, obj is
	 * the run's last object, and since a run shares one alignment, its align stands for the whole
	 * run.
	 */
	private void addObjectsToLayout(ArrayList<RichObject> objs, LinearLayout layout, RichObject lastObj) {
		RichObject obj = objs.get(0);
		RichObject richObject;
		if (obj.type == 0) {
			SpannableStringBuilder sp = new SpannableStringBuilder();
			for (int i = 0; i < objs.size(); i++) {
				obj = objs.get(i);
				SpannableString subSp = new SpannableString(obj.string);
				subSp.setSpan(new ForegroundColorSpan(obj.color), 0, obj.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				subSp.setSpan(new BackgroundColorSpan(obj.bgClr), 0, obj.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The size is multiplied by Utils.sDensity, so obj.size is given in
				// density-independent units.
				subSp.setSpan(new AbsoluteSizeSpan((int) (obj.size * Utils.sDensity)), 0, obj.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (obj.underLine) {
					subSp.setSpan(new UnderlineSpan(), 0, obj.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (obj.bold) {
					StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
					subSp.setSpan(styleSpan, 0, obj.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (obj.italic) {
					StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
					subSp.setSpan(styleSpan, 0, obj.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (obj.strikeOut) {
					subSp.setSpan(new StrikethroughSpan(), 0, obj.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (obj.link != null && obj.link.length() > 0) {
					URLSpan urlSpan = new URLClickSpan(obj.link);
					subSp.setSpan(urlSpan, 0, obj.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				sp.append(subSp);
			}
			
			TextView txtView = new TextView(getContext());
			txtView.setText(sp);
			txtView.setLineSpacing(10, 1);
			txtView.setTextIsSelectable(textSelectable);
			txtView.setMovementMethod(LinkMovementMethod.getInstance());
			txtView.setLinksClickable(true);
			// align 2: center, align 3: right
			if (obj.align == 2) {
				txtView.setGravity(Gravity.CENTER);
			} else if (obj.align == 3) {
				txtView.setGravity(Gravity.RIGHT);
			}
			LinearLayout.LayoutParams layoutPrm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			if (obj.align == 2) {
				layoutPrm.gravity = Gravity.CENTER;
			} else if (obj.align == 3) {
				layoutPrm.gravity = Gravity.RIGHT;
			} else {
				layoutPrm.gravity = Gravity.LEFT;
			}
			// A 20-unit gap is added only when this text follows an image run and contains visible
			// characters near its end.
			if (lastObj != null && lastObj.type == 1 && hasVisibleText(obj.string)) {
				layoutPrm.topMargin = Utils.getRealPixel2(20);
				lastObj = null;
			}
			layout.addView(txtView, layoutPrm);
		}
		if (obj.type == 1) {
			// The 30-unit top margin applies only when the very first view in the layout is an
			// image. After that, isFirst is false.
			boolean isFirst = layout.getChildCount() == 0 ? true : false;
			for (int i = 0; i < objs.size(); i++) {
				richObject = objs.get(i);
				RichImageView imgView = new RichImageView(getContext());
				imgView.setBackgroundColor(0xffeeeeee);
				// Images without a declared size use FIT_XY. setImageBitmap later sets their
				// height from the bitmap's aspect ratio.
				if (richObject.imgW == 0 || richObject.imgH == 0) {
					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				imgView.setImageUrl(richObject.string);
				imageViews.add(imgView);
				// A tall placeholder height reserves space until the bitmap arrives.
				// setImageBitmap then lowers the minimum to 1.
				imgView.setMinimumHeight(Utils.getScreenW() - Utils.getRealPixel2(60));
				LinearLayout.LayoutParams layoutPrm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				if (richObject.align == 2) {
					layoutPrm.gravity = Gravity.CENTER;
				} else if (richObject.align == 3) {
					layoutPrm.gravity = Gravity.RIGHT;
				} else {
					layoutPrm.gravity = Gravity.LEFT;
				}
				// Only the first image of a run can get the gap after visible text, because
				// lastObj is cleared once it is used.
				if (lastObj != null && lastObj.type == 0 && hasVisibleText(lastObj.string)) {
					layoutPrm.topMargin = Utils.getRealPixel2(20);
					lastObj = null;
				} else if (isFirst) {
					layoutPrm.topMargin = Utils.getRealPixel2(30);
				}
				if (richObject.imgW > 0 && richObject.imgH > 0) {
					layoutPrm.width = (int) (richObject.imgW * Utils.sDensity);
					layoutPrm.height = (int) (richObject.imgH * Utils.sDensity);
				}
				layout.addView(imgView, layoutPrm);
				isFirst = false;
			}
		}
	}
	
	/**
	 * Looks only at the last 10 characters. Anything other than CR, LF or a space counts as
	 * visible, so "abc\n\n" gives true and "  \n" gives false.
	 */
	private boolean hasVisibleText(String str) {
		if (str == null) {
			return false;
		}
		if (str.length() > 10) {
			str = str.substring(str.length() - 10);
		}
		char c;
		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			if (c != '\r' && c != '\n' && c != ' ') {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the URLs of the image objects in document order, or null when there are none.
	 */
	public String[] getImages() {
		if (richObjects == null || richObjects.size() <= 0) {
			return null;
		}
		ArrayList<String> images = new ArrayList<String>();
		RichObject obj;
		int size = richObjects.size();
		for (int i = 0; i < size; i++) {
			obj = richObjects.get(i);
			if (obj.type == 1) {
				images.add(obj.string);
			}
		}
		if (images.size() > 0) {
			return images.toArray(new String[images.size()]);
		}
		return null;
	}
	
	
	private class URLClickSpan extends URLSpan {
		public URLClickSpan(String url) {
			super(url);
		}		
		
		@Override
		public void onClick(View widget) {
			if (urlClickListener != null) {
				urlClickListener.onClickUrl(getURL());
			}
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (treeObserver == null) {
			// Needs an Activity context for the cast. Watching the decor view's observer means
			// that scrolling in an outer container also updates which images are loaded.
			treeObserver = ((Activity) getContext()).getWindow().getDecorView().getViewTreeObserver();
		}
		treeObserver.addOnScrollChangedListener(scrollListener);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (treeObserver != null) {
			treeObserver.removeOnScrollChangedListener(scrollListener);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateImageLoading(getScrollY());
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateImageLoading(t);
	}
	
	/**
	 * Here, loaded means the image is wanted on screen. It is set before the download starts and
	 * cleared by unloadImage, so a late download result is ignored if the view was unloaded in the
	 * meantime or its URL changed.
	 */
	private class RichImageView extends ImageView{
		private boolean loaded = false;
		private String imageUrl = null;
		private DnImg.OnDnImgListener downloadListener = new DnImg.OnDnImgListener() {
			
			@Override
			public void onProgress(String url, int total, int loaded) {
				
			}
			
			@Override
			public void onFinish(String url, String lcPath, Bitmap bitmap) {
				if (imageUrl != null && url.equals(imageUrl) && RichImageView.this.loaded) {
					setImageBitmap(bitmap);
				}
			}
		};
		
		public RichImageView(Context context) {
			super(context);
			setScaleType(ScaleType.CENTER_CROP);
			setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (imgClickListener != null) {
						imgClickListener.onClickImg(imageUrl);
					}
				}
			});
		}
		
		public void startLoading() {
			loaded = true;
			if (imageUrl != null) {
				// The size argument is the screen width × 16 / 9, for example 1080 → 1920.
				imageDownloader.dnImg(imageUrl, Utils.getScreenW() * 16 / 9, downloadListener);
			}
		}
		
		/**
		 * If the view is already marked loaded, changing the URL starts the download at once.
		 */
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
			if (this.imageUrl != null && loaded) {
				imageDownloader.dnImg(this.imageUrl, Utils.getScreenW() * 16 / 9, downloadListener);
			}
		}
		
		public void unloadImage() {
			loaded = false;
			setImageBitmap(null);
		}
		
		public boolean isLoaded() {
			return loaded;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		@Override
		public void setImageBitmap(Bitmap bm) {
			super.setImageBitmap(bm);
			if (bm != null) {
				setMinimumHeight(1);
				// 当前是fitXY, 图片原始大小不合适, 需要按比例计算高度
				if (getScaleType() == ScaleType.FIT_XY && getWidth() > 0) {
					ViewGroup.LayoutParams layoutPrm = getLayoutParams();
					layoutPrm.height = getWidth() * bm.getHeight() / bm.getWidth();
					if (getParent() != null) {
						getParent().requestLayout();
					}
				}
			}
		}
	};
	
	/**
	 * Affects only text views built by later calls to setUBBString.
	 */
	public void setTextSelectable(boolean selectable) {
		textSelectable = selectable;
	}
	
	/**
	 * Replaces all content: it parses again and rebuilds every child view.
	 */
	public void setUBBString(String UBBString) {
		UBBParser parser = new UBBParser();
		parser.parse(UBBString);
		richObjects = parser.getRichObjects();
		refreshContent();
	}
	
	public void setContentPadding(int left, int top, int right, int bottom) {
		contentLayout.setPadding(left, top, right, bottom);
	}
	
	public interface URLClickListener {
		public void onClickUrl(String url);
	}
	
	public void setURLClickListener(URLClickListener l) {
		urlClickListener = l;
	}
	
	public interface ImgClickListener {
		public void onClickImg(String url);
	}
	
	public void setImgClickListener(ImgClickListener l) {
		imgClickListener = l;
	}
	
	/**
	 * Stops every download started through this view's shared downloader.
	 */
	public void stopLoading() {
		imageDownloader.stopAll();
	}
}
