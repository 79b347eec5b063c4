/*
 * Shows an editable grid of chosen photo paths with a leading add tile, where the user can drag to
 * reorder, delete, preview and pick more photos up to a maximum, and the final order is handed
 * back when the page closes. The items list holds a null placeholder at index 0 for the add tile,
 * with the photos after it in reverse of the caller's order; syncImagePaths undoes that reversal.
 * Thumbnails are decoded one at a time on a single background thread and delivered to the cells
 * through a Handler. Call setImages and setOnChooseListener before the page closes, because
 * onClose uses both.
 */
package com.gardenix.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.Toast;
import com.gardenix.edit.DragableGridView;
import com.gardenix.edit.ImageBrowserNoTitle;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoSettingPage extends BasePage{
	private ImageButton backButton;
	private TextView countText;
	private DragableGridView gridView;
	private PhotoGridAdapter adapter;
	
	private OnChooseListener listener;
	
	/**
	 * The null add-tile entry stays at index 0 after initView or setImages, and the photos follow
	 * it with the newest additions first. Grid positions are indexes into this list.
	 */
	private ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
	/**
	 * This is the caller's own list from setImages, and syncImagePaths clears and refills it in
	 * place, so the caller sees the edited order.
	 */
	private ArrayList<String> imagePaths;
	/**
	 * The add tile asks the picker only for the room left under this limit.
	 */
	private int maxCount = 30;

	public PhotoSettingPage(Context context) {
		super(context);

		initView(context);
	}
	
	public PhotoSettingPage(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public PhotoSettingPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context);
	}
	
	/**
	 * It is created with the page, so decode results are posted to the thread that built the page.
	 */
	private Handler handler = new Handler();
	/**
	 * loadImage creates it on first use and shutdownExecutor drops it, so a later load starts a
	 * fresh one.
	 */
	private ExecutorService executor = null;
	
	/**
	 * Runs on the executor thread and passes a getRealPixel2(200) size and RGB_565 to
	 * Utils.decodeFile.
	 */
	private Bitmap decodeImage(String path) {
		return Utils.decodeFile(path, Utils.getRealPixel2(200), Bitmap.Config.RGB_565);
	}
	
	private void shutdownExecutor() {
		if (executor != null) {
			// shutdownNow discards queued decodes, so cells still waiting for a thumbnail receive
			// no callback.
			executor.shutdownNow();
			executor.shutdown();
			executor = null;
		}
	}

	/**
	 * Opens the picker in multi-select mode limited to max images. On confirm it closes the picker
	 * and inserts the new paths that are not duplicates just after the add tile.
	 */
	private void openPhotoPicker(int max){
		final PhotoPickerPage photoPickerPage = new PhotoPickerPage(getContext());
		photoPickerPage.setDataType(PhotoPickerPage.DATA_IMAGE);
		photoPickerPage.setChooseMaxNumber(max);
		photoPickerPage.setMode(PhotoPickerPage.MODE_MULTI);
		photoPickerPage.showPreViewBtn(false);
		photoPickerPage.setOkBtnText("确定");
		photoPickerPage.setOnCancelListener(new PhotoPickerPage.OnCancelListener() {
			@Override
			public void onCancel(View v) {
			}
		});
		photoPickerPage.setOnChooseListener(new PhotoPickerPage.OnChooseImageListener() {
			@Override
			public void onChoose(ImageStore.ImageInfo[] images) {
				Main.getInstance().closePopupPage(photoPickerPage);
				if (images != null && images.length > 0) {
					ArrayList<PhotoItem> addItems = new ArrayList<PhotoItem>();
					int duplicateCount = 0;
					for (int i = 0; i < images.length; i++) {
						PhotoItem item = new PhotoItem();
						item.path = images[i].image;
						// Picked paths are checked only against photos already on the page, not
						// against each other, and the null add tile is skipped.
						for (PhotoItem tmpItem : items) {
							if (tmpItem != null && tmpItem.path.equals(item.path)) {
								duplicateCount++;
								item = null;
								break;
							}
						}
						if (item != null) {
							addItems.add(item);
						}
					}
					
					if (duplicateCount > 0) {
						Toast.makeText(getContext(), "已过滤" + duplicateCount + "张重复图片", 1).show();
					}

					// Inserting at 1 keeps the add tile first and puts the new photos at the front
					// of the grid; because syncImagePaths reads the list backwards, they end up
					// last in imagePaths.
					items.addAll(1, addItems);
					// The count leaves out the null add tile, so four entries show a count of 3.
					countText.setText("已选(" + (items.size() - 1) + ")");
					adapter.notifyDataSetChanged();
				}
			}
		});
		Main.getInstance().popupPage(photoPickerPage);
	}
	
	/**
	 * Builds the top bar with back button, count and title, then a divider and a three-column
	 * draggable grid. The null add-tile entry is added before the adapter is attached.
	 */
	private void initView(Context context) {
		setBackgroundColor(0xffffffff);
		
		RelativeLayout.LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(88));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout topbar = new RelativeLayout(context);
		topbar.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
		topbar.setId(Utils.generateViewId());
		addView(topbar, lp);
		
		lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		backButton.setOnClickListener(backClickListener);
		topbar.addView(backButton, lp);
		backButton.setId(Utils.generateViewId());
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = Utils.getRealPixel2(60);
		
		countText = new TextView(context);
		countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		countText.setTextColor(Utils.createColorStateList(0xff555555, 0xffaaaaaa));
		countText.setOnClickListener(backClickListener);
		topbar.addView(countText, lp);
		countText.setText("已选(0)");
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView tiltleText = new TextView(context);
		tiltleText.setText("已选择图片");
		tiltleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		tiltleText.setTextColor(getResources().getColor(R.color.page_title_color));
		topbar.addView(tiltleText, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		lp.addRule(RelativeLayout.BELOW, topbar.getId());
		View line = new View(context);
		line.setBackgroundColor(0x26000000);
		addView(line, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, topbar.getId());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.leftMargin = Utils.getRealPixel2(30);
		lp.rightMargin = Utils.getRealPixel2(30);
		gridView = new DragableGridView(context);
		gridView.setPadding(0, Utils.getRealPixel2(30), 0, 0);
		gridView.setNumColumns(3);
		gridView.setVerticalSpacing(Utils.getRealPixel2(8));
		gridView.setHorizontalSpacing(Utils.getRealPixel2(8));
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setColumnWidth(Utils.getRealPixel2(214));
		gridView.setSelector(getResources().getDrawable(R.color.transparent));
		gridView.setFadingEdgeLength(0);
		gridView.setId(Utils.generateViewId());
		addView(gridView, lp);
		
        gridView.setOnPositionChangeListener(new DragableGridView.OnPositionChangeListener() {
			@Override
			public boolean onChange(int oldPosition, int newPosition) {
				boolean ret = false;
				// A move is allowed only between two photos, so the add tile at index 0 can never
				// be dragged or displaced. For example, dragging from 3 to 1 removes the item at 3
				// and reinserts it at 1, shifting the others right.
				if (items.get(oldPosition) != null && items.get(newPosition) != null) {
					PhotoItem item = items.get(oldPosition);
					// This flag makes bindItem hide the cell while it is being dragged.
					item.dragging = true;
					items.remove(oldPosition);
					items.add(newPosition, item);
					adapter.notifyDataSetChanged();
					
					ret = true;
				}
				return ret;
			}
			
			@Override
			public void onStopDrag(int oldPosition) {
				// Clearing the flag lets the next bind show the cell again.
				if (items.get(oldPosition) != null) {
					items.get(oldPosition).dragging = false;
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		// getItemViewType maps this null entry to the add tile.
		items.add(null);
		
		adapter = new PhotoGridAdapter();
		gridView.setAdapter(adapter);
	}
	
	/**
	 * A single worker decodes the images one after another, in the order they were requested.
	 */
	private void loadImage(String path, ImageLoadListener l) {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(1);
		}
		executor.submit(new ImageLoadTask(path, l));
	}

	@Override
	public void onClose() {
		// Stops pending decodes, rebuilds imagePaths from the grid order and reports it.
		// imagePaths and listener are used without null checks, so setImages and
		// setOnChooseListener must come first.
		shutdownExecutor();

		syncImagePaths();
		
		listener.onChoose(imagePaths);
		super.onClose();
	}
	
	/**
	 * Keeps the caller's list and fills the grid in reverse, so [A, B, C] becomes items [null, C,
	 * B, A] and the grid shows C first.
	 */
	public void setImages(ArrayList<String> images) {
		imagePaths = images;

		items.clear();
		items.add(null);
		
		for (int i = images.size() - 1 ; i >= 0; i--) {
			PhotoItem item = new PhotoItem();
			item.path = images.get(i);
			items.add(item);
		}
		countText.setText("已选(" + images.size() + ")");
		adapter.notifyDataSetChanged();
	}

	/*
	 * 按列表倒序重建图片路径，跳过添加按钮占位项
	 */
	private void syncImagePaths() {
		// For example, items [null, C, B, A] yields [A, B, C].
		imagePaths.clear();
		for (int i = items.size() - 1; i >= 0; i--) {
			PhotoItem item = items.get(i);
			if (item == null) {
				continue;
			}
			imagePaths.add(item.path);
		}
	}
	
	/**
	 * Takes effect the next time the add tile is tapped, and photos already on the page are not
	 * trimmed.
	 */
	public void setMax(int max) {
		maxCount = max;
	}
	
	/**
	 * Serves two view types: a photo cell for each non-null item and the add tile for the null
	 * entry.
	 */
	private class PhotoGridAdapter extends BaseAdapter{
		private final int viewTypeCount = 2;
		private final int itemType = 0;
		private final int addType = 1;
		
		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position) == null ? addType : itemType;
		}
		
		@Override
		public int getViewTypeCount() {
			return this.viewTypeCount;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int type = getItemViewType(position);
			
			if (type == itemType) {				
				// A recycled view is reused only if it is already the needed class; otherwise a
				// new square cell of 214 scaled pixels is built.
				if (convertView == null || !(convertView instanceof PhotoItemView)) {
					GridView.LayoutParams lp = new GridView.LayoutParams(Utils.getRealPixel2(214), Utils.getRealPixel2(214));
					view = new PhotoItemView(getContext());
			        view.setLayoutParams(lp);
				} else {
					view = convertView;
				}
				
				// A recycled cell may have been hidden for a drag, so it is made visible first,
				// and bindItem hides it again if its item is still dragging.
				view.setVisibility(View.VISIBLE);
				
				PhotoItemView photoItemView = (PhotoItemView)view;
				photoItemView.bindItem(items.get(position));
				// The cell stores its position so that delete and preview act on the right entry
				// after reuse.
				photoItemView.setPosition(position);
				
			} else if (type == addType) {
				if (convertView == null || !(convertView instanceof AddPhotoButton)) {
					GridView.LayoutParams lp = new GridView.LayoutParams(Utils.getRealPixel2(214), Utils.getRealPixel2(214));
					view = new AddPhotoButton(getContext());
			        view.setLayoutParams(lp);
				} else {
					view = convertView;
				}
			}
			return view;
		}
	}
	
	/**
	 * path identifies the image, bitmap caches the decoded thumbnail so a rebind skips the decode,
	 * and dragging hides the cell during a drag.
	 */
	private class PhotoItem{
		String path = null;
		Bitmap bitmap = null;
		boolean dragging = false;
	}
	
	/**
	 * A photo cell with its thumbnail and a delete button in the top-right corner; tapping it
	 * opens a preview.
	 */
	private class PhotoItemView extends RelativeLayout{
		private ImageView imageView;
		private ImageButton deleteBtn;
		private int position;
		private PhotoItem item;
		
		public PhotoItemView(Context context) {
			super(context);
			
			initView(context);
		}
		
		private void initView(Context context){
			setBackgroundColor(0x00000000);
			LayoutParams lp;
			
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			imageView = new ImageView(context);
			imageView.setId(Utils.generateViewId());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setBackgroundResource(R.drawable.defaultpic);
			addView(imageView, lp);
			
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_RIGHT);
			deleteBtn = new ImageButton(getContext());
			deleteBtn.setPadding(Utils.getRealPixel2(20), Utils.getRealPixel2(6), Utils.getRealPixel2(6), Utils.getRealPixel2(20));
			deleteBtn.setButtonImage(R.drawable.customize_choose_img_close_normal, R.drawable.customize_choose_img_close_press);
			addView(deleteBtn, lp);
			
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageBrowserNoTitle imageBrowser = new ImageBrowserNoTitle(getContext());
					syncImagePaths();
                    // Maps the grid position to an index in imagePaths, whose order is the reverse
                    // of the grid. For example, items [null, C, B, A] at position 1 (C) gives 4 -
                    // 1 - 1 = 2, which is C in [A, B, C].
                    int index = items.size() - 1 - position;
                    if (index < 0) {
                        index = 0;
                    }
					imageBrowser.setImages(imagePaths.toArray(new String[imagePaths.size()]), index);
					Main.getInstance().popupPage(imageBrowser);
				}
			});

            OnLongClickListener longClickListener = null;
			setOnLongClickListener(longClickListener);
			
			deleteBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the item at the stored position; imagePaths changes only when
					// syncImagePaths next runs.
					items.remove(position);
					countText.setText("已选(" + (items.size() - 1) + ")");
					adapter.notifyDataSetChanged();
				}
			});
		}
		
		public void setPosition(int position){
			this.position = position;
		}
		
		/**
		 * A decode is requested only when no bitmap is cached. The image is cleared first so that
		 * a recycled cell does not show the previous photo while it waits.
		 */
		public void bindItem(final PhotoItem item) {
			this.item = item;
			if (item.dragging) {
				setVisibility(View.INVISIBLE);
			}
			if (item.bitmap == null) {
				imageView.setImageBitmap(null);
				loadImage(item.path, new ImageLoadListener() {
					@Override
					public void onLoaded(String path, Bitmap bitmap) {
						item.bitmap = bitmap;
						// By the time the decode finishes the cell may be bound to another item,
						// so the bitmap is shown only if the path still matches; it is cached on
						// the item either way.
						if (path != null && path.equals(PhotoItemView.this.item.path)) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}else{
				imageView.setImageBitmap(item.bitmap);
			}
		}
	}
	
	private class AddPhotoButton extends FrameLayout{
		private ImageView imageView;
		
		public AddPhotoButton(Context context) {
			super(context);
			
			initView(context);
		}
		
		private void initView(Context context){
			LayoutParams lp;
			
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.BOTTOM;			
			imageView = new ImageView(getContext());
			imageView.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.photolist_add_normal, R.drawable.photolist_add_press));
			imageView.setLayoutParams(lp);
			addView(imageView, lp);

			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Room left is maxCount minus the photos, because items.size() also counts the
					// add tile. For example, maxCount 30 with 28 photos gives 30 - 29 + 1 = 2;
					// with 30 photos remain is 0 and tapping does nothing.
					int remain = maxCount - items.size() + 1;
					if (remain > 0) {
						openPhotoPicker(remain);
					}
				}
			});
			
		}
	}
	
	/**
	 * Decodes on the worker thread and posts the result through handler, so listeners update views
	 * on the handler's thread.
	 */
	private class ImageLoadTask implements Runnable {
		private String path;
		private ImageLoadListener loadListener;
		
		public ImageLoadTask(String path, ImageLoadListener loadListener) {
			this.loadListener = loadListener;
			this.path = path;
		}
		
		@Override
		public void run() {
            final Bitmap bitmap = decodeImage(path);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (loadListener != null) {
						loadListener.onLoaded(path, bitmap);
					}
				}
			});
		}
	}
	
	interface ImageLoadListener {
		void onLoaded(String path, Bitmap bitmap);
	}
	
	/**
	 * Shared by the back button and the count text. Either one passes back navigation to the host,
	 * which requires the page's context to be an Activity.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton || v == countText) {
            	((Activity)getContext()).onBackPressed();
            }
        }
    };
    
    /**
     * Receives imagePaths in its edited order when the page closes.
     */
    public interface OnChooseListener {
    	public void onChoose(ArrayList<String> imagePaths);
    }
    
    public void setOnChooseListener(OnChooseListener l) {
    	listener = l;
    }
}
