/*
 * A vertical scrolling editor that shows a list of text and image items as a stack of EditText
 * fields and image views. Content comes in through setRichObjects, setUBBString, setJSONArrayData
 * or the addImage methods, each of which fills richItems and calls rebuildItems. rebuildItems
 * normalizes the list, then recreates every child view. Text edits are written straight back into
 * each item's string, and getRichObjs and getImages read the items back out. Image views hold
 * bitmaps only while on screen, and tapping an image opens a delete/replace/insert menu whose
 * replace and insert choices go to the registered listeners by item index.
 */
package com.gardenix.mine.resource;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.common.richtextview.RichObject;
import com.gardenix.common.richtextview.UBBParser;
import com.gardenix.ctrls.ChoicePage;
import com.gardenix.framework.IPage;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RichEditView extends ScrollView{
	/**
	 * Receives the index in richItems of the tapped image when the replace choice is picked.
	 */
	public interface OnReplaceClickListener {
		public void onClick(int pos);
	}
	/**
	 * Receives the index in richItems of the tapped image when the insert-image choice is picked;
	 * the index is looked up at the moment of the choice.
	 */
	public interface OnInsertClickListener {
		public void onClick(int pos);
	}
	
	// type: 0 = text, 1 = image; align: 2 = center, 3 = right
	private class RichItem extends RichObject {
		public RichItem() {
			
		}
		
		/**
		 * Copies the style and content fields of a parsed object; the editor-only fields below
		 * keep their defaults.
		 */
		public RichItem(RichObject richObj) {
			align 			= richObj.align;
			bgClr 			= richObj.bgClr;
			bold 			= richObj.bold;
			color 			= richObj.color;
			imgH 			= richObj.imgH;
			imgW 			= richObj.imgW;
			italic 			= richObj.italic;
			link 			= richObj.link;
			localImg 		= richObj.localImg;
			size 			= richObj.size;
			strikeOut 		= richObj.strikeOut;
			string 			= richObj.string;
			type 			= richObj.type;
			underLine 		= richObj.underLine;
		}
		
		/**
		 * A removable text item is dropped by rebuildItems unless keepWhenEmpty is also set.
		 */
		public boolean removable;
		public String hint;
		/**
		 * Set only for text inserted between images from the image menu, so rebuildItems keeps the
		 * item even when empty and keeps its hint.
		 */
		public boolean keepWhenEmpty;
		/**
		 * Filled by RichImageView.setImageBitmap for stretched images; a non-zero pair overrides
		 * the layout size in addItemView, so a rebuilt view keeps the height it measured before.
		 */
		public int layoutWidth = 0;
		public int layoutHeight = 0;
	}
	
	/**
	 * The model; after rebuildItems its order matches the child order of contentLayout one to one.
	 */
	private ArrayList<RichItem> richItems = new ArrayList<RichItem>();
	private DnImg imageLoader = new DnImg();
	private LinearLayout contentLayout = null;
	private ViewTreeObserver viewTreeObserver;
	/**
	 * Image views created by the last rebuild, scanned on every scroll and layout to load or
	 * release bitmaps.
	 */
	private ArrayList<RichImageView> imageViews = new ArrayList<RichImageView>();
	private Handler handler = new Handler();
	/**
	 * Single-thread pool for local file decodes; shut down on detach and recreated on attach.
	 */
	private ExecutorService executor = null;
	private OnInsertClickListener insertClickListener;
	private OnReplaceClickListener replaceClickListener;
	/**
	 * Applied as a length filter when each EditText is created, so a new value only affects fields
	 * built by a later rebuild.
	 */
	private int maxChar = 5000;
	
	/**
	 * Hint for the last text field when it is the only item in the list.
	 */
	private String tipsText = "添加图片和文字让你的个人主页内容更丰富";
	
	/**
	 * Registered on the window's decor view, so scrolling anywhere in the window also refreshes
	 * which images are loaded.
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			updateImageVisibility(getScrollY());
		}
	};
	
	public RichEditView(Context context) {
		super(context);
		init(context);
	}

	public RichEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Draws the whole source stretched into a new w by h bitmap with filtering on; sizes are
	 * clamped to at least 1 because createBitmap rejects zero sizes.
	 */
	private Bitmap resizeBitmap(Bitmap bmp, int w, int h, Bitmap.Config config) {
		if(w<1) w = 1;
		if(h<1) h = 1;
		Bitmap result = Bitmap.createBitmap(w, h, config);
	
		Canvas canvas = new Canvas(result);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG ));
		
		Rect srcRect = null;
		Rect dstRect = new Rect(0, 0, w, h);
		
		canvas.drawBitmap(bmp, srcRect, dstRect, null);
		return result;
	}

	/**
	 * Scales so the longer side equals outSize and keeps the aspect ratio. For 2000x1000 with
	 * outSize 1080, ratio is 2, giving 1080x540; for 1000x2000, ratio is 0.5, giving 540x1080.
	 */
	private Bitmap fitBitmap(Bitmap bmp, int outSize, Bitmap.Config config, boolean keepRatioForce) {
		int iw = 0, ih = 0, w = 0, h = 0; 
		float ratio = 0;
		
		iw = bmp.getWidth();
		ih = bmp.getHeight();
		
		// With keepRatioForce, a bitmap smaller than outSize on both sides is returned unscaled;
		// without it, small bitmaps are enlarged.
		if(iw < outSize && ih < outSize && keepRatioForce)
			return bmp;
		
		ratio = (float)iw / (float)ih;
		if(ratio < 1) {
			w = (int) ((float)outSize*ratio);
			h = outSize;
		} else {
			w = outSize;
			h = (int) ((float)outSize/ratio);
		}
		
		bmp = resizeBitmap(bmp, w, h , config);
		
		return bmp;
	}
	
	/**
	 * Decodes in two passes: the first reads only the bounds, the second decodes with a sample
	 * size, and fitBitmap then scales to the exact size. Returns null when the file cannot be
	 * decoded.
	 */
	private Bitmap decodeBitmap(String filePath, int outSize, Bitmap.Config config) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		
		option.inJustDecodeBounds = true;
		option.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeFile(filePath, option);
		int w = option.outWidth;
		int h = option.outHeight;
		int max = w > h ? w : h;
		// Integer division gives the sample size; for a 4000 px side and outSize 1080 it is 3,
		// which the decoder rounds down to 2, so about 2000 px is decoded and then fitted to 1080.
		if(max > outSize)
			option.inSampleSize = max / outSize;
		option.inJustDecodeBounds = false;
		
		Bitmap bmp = BitmapFactory.decodeFile(filePath, option);
		
		if(bmp != null) {
			// A null config picks ARGB_8888 for PNG, to keep alpha, and RGB_565 otherwise.
			if(config == null) {
				if(option.outMimeType != null && option.outMimeType.equals("image/png")) {
					config = Bitmap.Config.ARGB_8888;
				} else {
					config = Bitmap.Config.RGB_565;
				}
			}
			bmp = fitBitmap(bmp, outSize, config, true);
		} else
			bmp = null;
		
		return bmp;
	}
	
	/**
	 * Normalizes richItems, then recreates all views. In order, it merges same-style text, drops
	 * removable text, separates consecutive images, groups runs of the same type and alignment,
	 * flattens the groups, makes sure the list starts and ends with text, and builds one view per
	 * item.
	 */
	private void rebuildItems() {
		RichItem item1, item2, prevItem = null;
		
		if(richItems == null)
			return;
		
		int len, type, align;
		
		ArrayList<ArrayList<RichItem>> classifyItems = new ArrayList<ArrayList<RichItem>>();
		ArrayList<RichItem> itemGroup = new ArrayList<RichItem>();

		if(richItems.size() > 0) {
			// merge adjacent text items that share the same style
			len = richItems.size();
			// After a merge the current index is revisited, so a run like "a","b","c" of the same
			// style collapses into one item "abc".
			for (int i = 0; i<len; i++) {
				item1 = richItems.get(i);
				if(i - 1 >= 0) {
					item2 = richItems.get(i - 1);
				} else 
					item2 = null;
				
				if(item2 != null && item1.type == item2.type
						&& item1.type == 0
						&& item1.align == item2.align
						&& item1.size == item2.size
						&& item1.italic == item2.italic
						&& item1.bold == item2.bold
						&& item1.strikeOut == item2.strikeOut
						&& item1.underLine == item2.underLine
						&& item1.color == item2.color
						&& item1.bgClr == item2.bgClr
						) {
					item2.string += item1.string;
					richItems.remove(i);
					i--; len--;
				}
			}
			
			len = richItems.size();
			for (int i = 0; i<len; i++) {
				item1 = richItems.get(i);
				if(item1.type == 0 && item1.removable) {
					richItems.remove(i);
					i--;
					len--;
				}
			}
			
			// keep an empty text item between two consecutive images
			item2 = null;
			// The index is bumped past the inserted item; [image, image] becomes [image, "",
			// image].
			for (int i = 0; i<richItems.size(); i++) {
				item1 = richItems.get(i);
				if(item2 != null && item2.type == item1.type && item2.type == 1) {
					RichItem item = new RichItem();
					item.type = 0;
					item.string = "";
					richItems.add(i, item);
					i++;
				}
				item2 = item1;
			}
			
			// group consecutive items of the same type and alignment
			type = richItems.get(0).type;
			align = richItems.get(0).align;
			len = richItems.size();
			for (int i = 0; i<len; i++) {
				item1 = richItems.get(i);
				// A matching item stays in the current group; a change closes the group and starts
				// a new one.
				if(item1.type == type && item1.align == align) {
					
				} else {
					classifyItems.add(itemGroup);
					itemGroup = new ArrayList<RichItem>();
					
					type = item1.type;
					align = item1.align;
				}
				
				// Strips one line break from the start of the following text and one from the end
				// of the preceding text. For example, "abc\r\n" before an image becomes "abc".
				if(item1.type == 1) {
					if(i + 1 < len) {
						item2 = richItems.get(i + 1);
						if(item2.type == 0 && item2.string != null) {
							if(item2.string.startsWith("\r\n") || item2.string.startsWith("\n")) {
								if(item2.string.startsWith("\r\n")) {
									item2.string = item2.string.substring(2);
								} else if(item2.string.startsWith("\n")) {
									item2.string = item2.string.substring(1);
								}
							}
						}
					}
					if(i - 1 >= 0) {
						item2 = richItems.get(i - 1);
						if(item2.type == 0 && item2.string != null) {
							if(item2.string.endsWith("\r\n") || item2.string.endsWith("\n")) {
								if(item2.string.endsWith("\r\n")) {
									item2.string = item2.string.substring(0, item2.string.length() - 2);
								} else if(item2.string.endsWith("\n")) {
									item2.string = item2.string.substring(0, item2.string.length() - 1);
								}
							}
						}
					}
				}
				itemGroup.add(item1);
			}
			classifyItems.add(itemGroup);
		}
		
		richItems.clear();
		
		for (int i = 0; i<classifyItems.size(); i++) {
			itemGroup = classifyItems.get(i);
			item1 = itemGroup.get(0);
			
			// Every string in a text group is appended to the first item, so the joined text takes
			// the first item's style and alignment.
			if(item1.type == 0) {
				for (int j = 1; j<itemGroup.size(); j++) {
					item1.string += itemGroup.get(j).string;
				}
				
				// A text item is kept if its string is non-null and it is either not removable or
				// marked keepWhenEmpty.
				if(item1.string != null) {
					if(item1.removable) {
						if(item1.keepWhenEmpty) {
							richItems.add(item1);
						}
					} else {
						richItems.add(item1);
					}
				}
				item1.removable = false;
				// Hints are cleared unless keepWhenEmpty, so only inserted text and the last
				// field, set below, show one.
				if(!item1.keepWhenEmpty)
					item1.hint = null;
			} else {
				// Image groups pass through unchanged, one item per view.
				richItems.addAll(itemGroup);
			}
		}
		
		// Old views and the image view list are discarded before recreation so the two stay in
		// step with richItems.
		contentLayout.removeAllViews();
		imageViews.clear();
		
		// the list always starts and ends with a text item
		if(richItems.size() > 0) {
			// An empty list, for example after setRichObjects(null), ends up as a single text item
			// carrying tipsText as its hint.
			if(richItems.get(0).type != 0) {
				RichItem item = new RichItem();
				item.type = 0;
				richItems.add(0, item);
			}
		} else {
			RichItem item = new RichItem();
			item.type = 0;
			richItems.add(item);
		}
		if(richItems.size() > 0) {
			RichItem lastItem = richItems.get(richItems.size() - 1);
			if(lastItem.type != 0) {
				lastItem = new RichItem();
				lastItem.type = 0;
				richItems.add(lastItem);
			}
			// With more than one item the last text gets the continue-typing hint; as the only
			// item it gets tipsText.
			if(richItems.size() > 1) {
				lastItem.hint = "在此继续输入文字";
			} else {
				lastItem.hint = tipsText;
			}
		}
		
		for (int i = 0; i<richItems.size(); i++) {
			item1 = richItems.get(i);
			
			// The previous item is passed so addItemView can choose the top margin between text
			// and images.
			addItemView(item1, contentLayout, prevItem);
			prevItem = item1;
		}
	}
	
	// load images that are on screen and release the ones that are not
	private void updateImageVisibility(int top) {
		RichImageView item;
		
		if(imageViews.size() > 0) {
			int len = imageViews.size();
			for (int i = 0; i<len; i++) {
				item = imageViews.get(i);
				// getLocalVisibleRect returns false when no part of the view is on screen; hidden
				// views drop their bitmap, and newly visible ones start loading.
				if(!item.getLocalVisibleRect(new Rect())) {
					if(item.isLoaded()) {
						item.hide();
						System.out.println("hide:" + i);
					}
				} else {
					if(!item.isLoaded()) {
						item.loadImage();
						System.out.println("show:" + i);
					}
				}
			}
		}
	}
	
	private void init(Context context) {
		setVerticalFadingEdgeEnabled(false);
		setVerticalScrollBarEnabled(false);
		
		// A ScrollView takes one child, so every item view is added to this vertical layout
		// instead.
		contentLayout = new LinearLayout(context);
		this.addView(contentLayout);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		executor = Executors.newFixedThreadPool(1);

		// The context must be an Activity, because the observer is taken from its window's decor
		// view.
		viewTreeObserver = ((Activity)getContext()).getWindow().getDecorView().getViewTreeObserver();
	}

	
	public void setMaxChar(int maxChar) {
		this.maxChar = maxChar;
	}
	
	/**
	 * Replaces all content; each object is wrapped in a new RichItem before rebuildItems
	 * normalizes the list.
	 */
	public void setRichObjects(ArrayList<RichObject> richObjs) {
		richItems.clear();
		if(richObjs != null) {
			RichObject richObj;
			for (int i = 0; i < richObjs.size(); i++) {
				richObj = richObjs.get(i);
				richItems.add(new RichItem(richObj));
			}
		}
		rebuildItems();
	}
	
	public void setInsertClickListener(OnInsertClickListener l) {
		insertClickListener = l;
	}
	
	public void setReplaceClickListener(OnReplaceClickListener l) {
		replaceClickListener = l;
	}
	
	/**
	 * Finds the item by identity. If text sits on both sides, a line break is appended to the
	 * preceding text so that, when rebuildItems joins the two texts, "a", image, "b" becomes
	 * "a\r\nb".
	 */
	private void removeItem(RichObject richObj) {
		int len, index = -1;
		RichObject prevItem = null, nextItem = null;
		
		if(richObj == null)
			return;
		if(richItems.size() == 0)
			return;
		
		len = richItems.size();
		for (int i = 0; i<len; i++) {
			if(richItems.get(i) == richObj) {
				index = i;
				break;
			}
		}
		if(index == -1)
			return;
		
		if(index > 0)
			prevItem = richItems.get(index - 1);
		if(index + 1 < len)
			nextItem = richItems.get(index + 1);
		
		if(prevItem != null && nextItem != null
				&& prevItem.type == 0
				&& nextItem.type == 0) {
			prevItem.string = (prevItem.string == null ? "" : prevItem.string) + "\r\n";
		}
		
		richItems.remove(index);
		rebuildItems();
	}
	
	/**
	 * isFirst is true when no child has been added yet in this rebuild; isLast is decided by
	 * identity with the last item in richItems.
	 */
	private void addItemView(RichItem item, LinearLayout content, RichObject prevItem) {
		boolean isFirst;
		
		if(content.getChildCount() == 0) {
			isFirst = true;
		} else {
			isFirst = false;
		}
		
		if(item.type == 0) {
			boolean isLast = false;
			
			if(item == richItems.get(richItems.size() - 1)) {
				isLast = true;
			} else {
				isLast = false;
			}
			
			final EditText editText = new EditText(getContext());
			editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChar)});
			editText.setText(item.string);
			editText.setTextColor(item.color);
			// The item size is multiplied by Utils.sDensity and set in pixels.
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.size * Utils.sDensity);
			editText.setLineSpacing(10, 1);
			editText.setPadding(0, 0, 0, 0);
			editText.setTag(item);
			editText.setHintTextColor(0xffaaaaaa);
			editText.setGravity(Gravity.LEFT);
			// Each edit is copied into item.string at once, so getRichObjs and later rebuilds see
			// the typed text without reading the views.
			editText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					item.string = arg0.toString();
				}
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					
				}
				
				@Override
				public void afterTextChanged(Editable arg0) {
					
				}
			});
			if(item.hint != null) {
				editText.setHint(item.hint);
			}
			editText.setBackgroundDrawable(null);
			
			if(item.align == 2) {
				editText.setGravity(Gravity.CENTER);
			} else if(item.align == 3) {
				editText.setGravity(Gravity.RIGHT);
			}
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The only text field gets the larger minimum height, and a last field that follows
			// other items gets the smaller one.
			if(isFirst && isLast) {
				editText.setMinHeight(Utils.getRealPixel_h(1100));
			} else if(isLast) {
				editText.setMinHeight(Utils.getRealPixel2(400));
			}
			if(item.align == 2) {
				params.gravity = Gravity.CENTER_HORIZONTAL;
			} else if(item.align == 3) {
				params.gravity = Gravity.RIGHT;
			} else {
				params.gravity = Gravity.LEFT;
			}
			
			// Text after an image gets a top margin when it has visible characters near its end or
			// is null or empty.
			if(prevItem != null 
					&& prevItem.type == 1 
					&& (hasVisibleChars(item.string) || item.string == null || item.string.length() == 0)) {
				params.topMargin = Utils.getRealPixel2(20);
				prevItem = null;
			}
			content.addView(editText, params);
		}
		
		if(item.type == 1) {
			RichImageView imageView = new RichImageView(getContext());
			imageView.setBackgroundColor(0xffeeeeee);
			// Without a known size the image is stretched, and setImageBitmap then sets its height
			// from the bitmap's aspect ratio.
			if(item.imgW == 0 || item.imgH == 0) {
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} 
			imageView.bind(item);
			imageView.setTag(item);
			imageView.setOnClickListener(imageClickListener);
			imageViews.add(imageView);
			
			// Holds space at three quarters of the screen width before a bitmap arrives.
			imageView.setMinimumHeight(Utils.getScreenW() * 3 / 4);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if(item.align == 2) {
				params.gravity = Gravity.CENTER_HORIZONTAL;
			} else if(item.align == 3) {
				params.gravity = Gravity.RIGHT;
			} else {
				params.gravity = Gravity.LEFT;
			}
			
			if(prevItem != null 
					&& prevItem.type == 0 
					&& hasVisibleChars(prevItem.string) ) {
				params.topMargin = Utils.getRealPixel2(20);
			} else {
				if(!isFirst)
					params.topMargin = Utils.getRealPixel2(20);
			}

			// A known image size is scaled by density; a layout size saved by an earlier load,
			// when set, replaces it.
			if(item.imgW > 0 && item.imgH > 0) {
				params.width = (int) (item.imgW * Utils.sDensity);
				params.height = (int) (item.imgH * Utils.sDensity);
			}
			if(item.layoutWidth != 0 && item.layoutHeight != 0) {
				params.width = item.layoutWidth;
				params.height = item.layoutHeight;
			}
			content.addView(imageView, params);
		}
	}
	
	/**
	 * Opens the action menu for a tapped image; the item is taken from the view tag, and its
	 * predecessor is found by identity.
	 */
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			RichImageView item = (RichImageView) arg0;
			RichObject richObj = (RichObject) item.getTag();
			
			if(richObj == null)
				return;
			
			RichItem prevItem = null;
			int len = richItems.size();
			for (int i = 0; i<len; i++) {
				if(richItems.get(i) == richObj) {
					if(i > 0) 
						prevItem = richItems.get(i - 1);
					break;
				}
			}
			
			ChoicePage choiceEditPage = new ChoicePage(getContext());
			String[] items;
			// Insert text is offered only when the item before the image is also an image.
			if(prevItem != null && prevItem.type == 1) {
				items = new String[]{"删除图片", "替换图片", "插入图片", "插入文本"};
			} else {
				items = new String[]{"删除图片", "替换图片", "插入图片"};
			}
			choiceEditPage.setTitle("操作");
			choiceEditPage.setItems(items, new ChoicePage.OnChoiceClickListener() {
				@Override
				public void onClick(View btn, int pos) {
					// The popup is closed before any choice is handled.
					Main.getInstance().closePopupPage((IPage)btn);
					if(pos == 0) {
						removeItem(richObj);
					} else if(pos == 1) {
						int index = -1, len;
						
						if(replaceClickListener == null)
							return;
						len = richItems.size();
						for (int i = 0; i<len; i++) {
							if(richItems.get(i) == richObj) {
								index = i;
								break;
							}
						}
						if(index != -1)
							replaceClickListener.onClick(index);
					} else if(pos == 2) {
						int index = -1, len;
						if(insertClickListener == null)
							return;
						len = richItems.size();
						for (int i = 0; i<len; i++) {
							if(richItems.get(i) == richObj) {
								index = i;
								break;
							}
						}
						if(index != -1)
							insertClickListener.onClick(index);
					} else if(pos == 3) {
						int index = -1, len;
						len = richItems.size();
						for (int i = 0; i<len; i++) {
							if(richItems.get(i) == richObj) {
								index = i;
								break;
							}
						}
						// The new empty text goes in front of the image with keepWhenEmpty and a
						// hint, so rebuildItems keeps it and shows the hint.
						if(index != -1) {
							RichItem item = new RichItem();
							item.type = 0;
							item.string = "";
							item.keepWhenEmpty = true;
							item.hint = "在此输入文字";
							richItems.add(index, item);
							
							rebuildItems();
						}
					}
				}
			});
			
			Main.getInstance().popupPage(choiceEditPage);
			
		}
	};

	private class RichImageView extends ImageView {
		private RichItem richItem = null;
		/**
		 * True from loadImage until hide; late results are applied only while it is true, so a
		 * view scrolled away stays empty.
		 */
		private boolean shown = false;
		
		private DnImg.OnDnImgListener dnListener = new DnImg.OnDnImgListener() {
			
			@Override
			public void onProgress(String url, int got, int total) {
				
			}
			
			@Override
			public void onFinish(String url, String filePath, Bitmap bmp) {
				// A download is applied only if the item still points at that URL and the view is
				// shown; the downloaded file path is stored in localImg, so later loads decode
				// locally.
				if(richItem.string != null
						&& url.equals(richItem.string)
						&& shown) {
					richItem.localImg = filePath;
					setImageBitmap(bmp);
				}
			}
		};
		
		public RichImageView(Context context) {
			super(context);
			this.setScaleType(ScaleType.CENTER_CROP);
		}
		
		/**
		 * Prefers the local file, decoded on the executor and posted back to the UI thread through
		 * handler; otherwise it downloads the URL with a size bound of 16/9 of the screen width.
		 */
		public void loadImage() {
			shown = true;
			if(richItem.localImg != null && richItem.localImg.length() > 0) {
				executor.submit(new Runnable() {
					@Override
					public void run() {
						final Bitmap bmp = decodeBitmap(richItem.localImg, 
								Utils.getScreenW(), 
								Bitmap.Config.ARGB_4444);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(shown)
									setImageBitmap(bmp);
							}
						});
					}
				});
				
			} else if(richItem.string != null){
				imageLoader.dnImg(richItem.string, Utils.getScreenW() * 16 / 9, dnListener);
			}
		}
		
		/**
		 * Starts a download at once only if the view is already shown; otherwise loading waits for
		 * updateImageVisibility.
		 */
		public void bind(RichItem item) {
			richItem = item;
			if(richItem.string != null && shown)
				imageLoader.dnImg(richItem.string, Utils.getScreenW() * 16 / 9, dnListener);
		}
		
		/**
		 * Decodes on the calling thread, and only while shown; otherwise just the URL set by
		 * replaceImage changes, and the file path is not stored.
		 */
		public void setLocalImage(String localImage) {
			if(shown) {
				richItem.localImg = localImage;
				setImageBitmap(decodeBitmap(localImage, Utils.getScreenW(), Bitmap.Config.ARGB_4444));
			}
		}
		
		public void hide() {
			shown = false;
			setImageBitmap(null);
		}
		
		public boolean isLoaded() {
			return shown;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		/**
		 * For a stretched view with a known width, height becomes width times bitmap height over
		 * bitmap width. A 1080 px wide view with an 800x600 bitmap gets a height of 810, saved
		 * into the item along with the width, which is MATCH_PARENT here.
		 */
		@Override
		public void setImageBitmap(Bitmap bm) {
			super.setImageBitmap(bm);
			// stretched images take the bitmap's aspect ratio
			if(bm != null && this.getScaleType() == ScaleType.FIT_XY && this.getWidth() > 0) {
				ViewGroup.LayoutParams params = this.getLayoutParams();
				params.height = this.getWidth() * bm.getHeight() / bm.getWidth();
				richItem.layoutWidth = params.width;
				richItem.layoutHeight = params.height;
				if(this.getParent() != null) {
					this.getParent().requestLayout();
				}
			}
		}
		
	}
	
	/**
	 * Only the last 10 characters are checked; anything other than CR, LF or space counts as
	 * visible. "hello\n\n" gives true, and "abc" followed by 12 spaces gives false.
	 */
	private boolean hasVisibleChars(String string) {
		if(string == null) 
			return false;
		
		if(string.length() > 10)
			string = string.substring(string.length() - 10);
		
		for (int i = 0; i<string.length(); i++) {
			char ch = string.charAt(i);
			if(ch != '\r' && ch != '\n' && ch != ' ') {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Opens the photo picker; only the first chosen image is appended at the end, then the view
	 * scrolls to the bottom after 100 ms and again after 500 ms.
	 */
	public void addImage() {
		final PhotoPickerPage picker = new PhotoPickerPage(getContext());
		picker.setMode(0);
		picker.setOnChooseListener(new PhotoPickerPage.OnChooseImageListener() {
			@Override
			public void onChoose(ImageStore.ImageInfo[] images) {
				Main.getInstance().closePopupPage(picker);
				if(images != null && images.length > 0) {
					RichItem item = new RichItem();
					item.type = 1;
					item.localImg = images[0].image;
					richItems.add(item);
					rebuildItems();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							RichEditView.this.scrollTo(0, contentLayout.getHeight());
						}
					}, 100);
					
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							RichEditView.this.scrollTo(0, contentLayout.getHeight());
						}
					}, 500);
					
				}
			}
		});
		picker.setOnCancelListener(new PhotoPickerPage.OnCancelListener() {
			@Override
			public void onCancel(View v) {
				Main.getInstance().closePopupPage(picker);
			}
		});
		// The soft keyboard is hidden before the picker is shown.
		Utils.hideInput((Activity)getContext());
		Main.getInstance().popupPage(picker);
	}
	
	/**
	 * Appends the images at the end and scrolls to the bottom after 100 ms and again after 500 ms.
	 */
	public void addImage(String[] urls, String[] localImages) {
		addImage(urls, localImages, richItems.size());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				RichEditView.this.scrollTo(0, contentLayout.getHeight());
			}
		}, 100);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				RichEditView.this.scrollTo(0, contentLayout.getHeight());
			}
		}, 500);
	}
	
	/**
	 * A position past the end is ignored, and a negative one becomes 0. localImages needs at least
	 * as many entries as urls. With position 2 and three URLs, the images go to indices 2, 3 and
	 * 4.
	 */
	public void addImage(String[] urls, String[] localImages, int position) {
		RichItem item;
		if(position > richItems.size()) return;
		if(position < 0) position = 0;
		for (int i = 0; i<urls.length; i++) {
			item = new RichItem();
			item.type = 1;
			item.localImg = localImages[i];
			item.string = urls[i];
			if(position + i < richItems.size()) {
				richItems.add(position + i, item);
			} else {
				richItems.add(item);
			}
		}
		rebuildItems();
	}
	
	/**
	 * Changes the URL and updates the matching view in place without a rebuild; the position must
	 * index an image item, since the view with that tag is cast to RichImageView.
	 */
	public void replaceImage(int position, String url, String localImage) {
		if (position >= richItems.size())
			return;
		if (position < 0)
			position = 0;
		final RichItem item = richItems.get(position);
		item.string = url;
		
		int len = contentLayout.getChildCount();
		View view;
		for (int i = 0; i < len; i++) {
			view = contentLayout.getChildAt(i);
			if (view.getTag() == item) {
				((RichImageView)view).setLocalImage(localImage);
				break;
			}
		}
	}
	
	/**
	 * Returns image URLs in list order, or null when there are none.
	 */
	public String[] getImages() {
		if(richItems == null || richItems.size() == 0)
			return null;
		RichObject richObject = null;
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0, size = richItems.size(); i < size; i++) {
			richObject = richItems.get(i);
			if(richObject.type == 1) {
				result.add(richObject.string);
			}
		}
		if(result.size() > 0) {
			return result.toArray(new String[result.size()]);
		}
		return null;
	}
	
	
	/**
	 * Scans children from the end and returns the lowest text field in the layout.
	 */
	public EditText getLastEditView() {
		View view = null;
		int i;
		
		if(contentLayout != null) {
			for (i = contentLayout.getChildCount() - 1; i>=0; i--) {
				view = contentLayout.getChildAt(i);
				if(view instanceof EditText) 
					return (EditText) view;
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the live items that have a non-empty string, so empty text fields and images without
	 * a URL are left out.
	 */
	public ArrayList<RichObject> getRichObjs() {
		ArrayList<RichObject> result = new ArrayList<RichObject>();
		for (int i = 0; i<richItems.size(); i++) {
			RichObject richObj = richItems.get(i);
			if(richObj.string != null && richObj.string.length() > 0)
				result.add(richObj);
		}
		return result;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Recreates the pool that onDetachedFromWindow shut down, so decoding works again after
		// the view is reattached.
		if(executor == null || executor.isShutdown())
			executor = Executors.newFixedThreadPool(1);
		viewTreeObserver.addOnScrollChangedListener(scrollListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// shutdown stops new submissions, but decodes already queued still run.
		if(executor != null)
			executor.shutdown();
		viewTreeObserver.removeOnScrollChangedListener(scrollListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Checking after each layout loads images that become visible after a rebuild, without
		// waiting for a scroll.
		super.onLayout(changed, l, t, r, b);
		
		updateImageVisibility(getScrollY());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateImageVisibility(t);
	}
	
	/**
	 * Takes effect at the next rebuild.
	 */
	public void setTipsText(String text) {
		this.tipsText = text;
	}
	
	public void stopLoading() {
		imageLoader.stopAll();
		
	}
	
	/**
	 * A null array leaves the content unchanged. A "type" of "image" makes an image, and any other
	 * value makes text; "content" becomes the string. On a JSONException the items parsed so far
	 * stay in the list, but no rebuild runs.
	 */
	public void setJSONArrayData(JSONArray array) {
		RichItem richItem;
		
		if(array == null) return;
		
		richItems.clear();
		
		try{
			JSONObject jObj;
			for (int j=0;j<array.length();j++) {
				richItem = new RichItem();
				jObj=array.getJSONObject(j);
				if(jObj.has("type")) 
				{
					if(jObj.getString("type").equals("image"))
					{
						richItem.type=1;
					}else {
						richItem.type=0;
					}
				}
				if(jObj.has("content")) 
				{
					richItem.string=jObj.getString("content");
				}
				
				richItems.add(richItem);
			}
			rebuildItems();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Parses UBB markup into rich objects; a null result leaves a single empty text item with
	 * tipsText as its hint.
	 */
	public void setUBBString(String text) {
		RichObject richObj;
		
		richItems.clear();
		
		UBBParser parser = new UBBParser();
		parser.parse(text);
		ArrayList<RichObject> richObjs = parser.getRichObjects();
		
		if(richObjs != null) {
			for(int i=0; i<richObjs.size(); i++) {
				richObj = richObjs.get(i);
				richItems.add(new RichItem(richObj));
			}
		}
		
		rebuildItems();
	}
}
