/*
 * Shows an editable three-column grid of picked pictures, with a caption that counts them against
 * a limit, and keeps that grid in step with the URL list in an UpLoadImageInfo. picList holds one
 * PicEntry per picture. While the limit is not reached it also ends in a null, which the adapter
 * renders as the add-picture cell. uploadInfo.picUrl is kept in the same order through adds,
 * deletes and drag moves. setUploadInfo must run before anything touches uploadInfo, since it sets
 * maxPicNum and rebuilds picList from the URLs. Tapping the add cell opens an ImageUploadHelper
 * page whose returned bitmaps are inserted before the add cell, and setWorksBitmap later fills in
 * images for entries built from URLs alone.
 */
package com.gardenix.notebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.AlertPage;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.edit.DragableGridView;
import com.gardenix.edit.ImageUploadHelper;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public class BuyerShow extends RelativeLayout {
	private final String tag = BuyerShow.class.getName();
	private List<PicEntry> picList;
	private ImageUploadHelper uploadHelper;
	private PicAdapter picAdapter;
	/**
	 * Upper limit of pictures, copied from UpLoadImageInfo.picNum by setUploadInfo; it stays 0
	 * until then.
	 */
	private int maxPicNum;
	private String title = "上传图片";
	private TextView titleView;
	private PicItemView coverView;
	private DragableGridView gridView;
	

	private UpLoadImageInfo uploadInfo;
	private ImageNumChangeListener numChangeListener;
	/**
	 * Side of a square cell: the screen width less 80 scaled pixels (30 left and 30 right padding
	 * plus two 10-pixel column gaps), split over three columns; e.g. if getRealPixel2(80) gives 80
	 * on a 1080-pixel-wide screen, each cell is 1000 / 3 = 333 pixels.
	 */
	int itemSize = (Utils.getScreenW() - Utils.getRealPixel2(80)) / 3;
	
	public static class UpLoadImageInfo {
		public String postCoverUrl;
		public String postCoverUrlWifi;
		public String postPicUrl;
		public String postPicUrlWifi;
		public String coverImg;
		public String uploadTips;
		public String coverTips;
		public String picTips;
		public int coverSize;
		public int picSize;
		public int picMinNum = 1;
		/**
		 * Read by setUploadInfo as the maximum number of pictures.
		 */
		public int picNum;
		/**
		 * URLs of the pictures in grid order; every add, delete and drag move on picList is
		 * mirrored here, and initWorksPicPosition creates the list when it is null.
		 */
		public ArrayList<String> picUrl;
	}
	
	private class PicEntry {
		private Bitmap bitmap;
		private String url;
		/**
		 * While true, bind hides the cell that shows this entry.
		 */
		private boolean dragging = false;
	}
	
	public interface ImageNumChangeListener {
		public void onChange();
	}
	
	public BuyerShow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public BuyerShow(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public BuyerShow(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		setBackgroundColor(0xffffffff);
		int pading = Utils.getRealPixel2(30);
		setPadding(Utils.getRealPixel2(30), pading, Utils.getRealPixel2(30), Utils.getRealPixel2(38));
		// The grid wraps its width and fills the parent's height; the title is later placed below
		// it.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		
		gridView = new DragableGridView(context);
		gridView.setNumColumns(3);
		gridView.setVerticalSpacing(Utils.getRealPixel2(10));
		gridView.setHorizontalSpacing(Utils.getRealPixel2(10));
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setSelector(getResources().getDrawable(R.color.transparent));
		gridView.setFadingEdgeLength(0);
		gridView.setFocusable(false);
		// A generated id is needed so the title's BELOW rule can refer to the grid.
		gridView.setId(Utils.generateViewId());
		addView(gridView, lp);
		
		gridView.setOnPositionChangeListener(new DragableGridView.OnPositionChangeListener() {
			
			@Override
			public boolean onChange(int startPosition, int targetPosition) {
				boolean ret = false;
				if (picList.get(startPosition) != null && picList.get(targetPosition) != null) {
					PicEntry entry = picList.get(startPosition);
					entry.dragging = true;
					picList.remove(startPosition);
					picList.add(targetPosition, entry);
					uploadInfo.picUrl.remove(startPosition);
					uploadInfo.picUrl.add(targetPosition, entry.url);
					picAdapter.notifyDataSetChanged();
					// The cell that showed the dragged entry is made visible here.
					gridView.getChildAt(startPosition).setVisibility(View.VISIBLE);
					ret = true;
				}
				return ret;
			}

			@Override
			public void onStopDrag(int position) {
				if (picList.get(position) != null) {
					picList.get(position).dragging = false;
				}
				picAdapter.notifyDataSetChanged();
			}

					
		});
		
		
		
		/***title***/
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, gridView.getId());
		lp.topMargin = Utils.getRealPixel2(20);
		titleView = new TextView(context);
		titleView.setId(Utils.generateViewId());
		titleView.setTextColor(0xffaaaaaa);
		// Shows a 0/0 count until setUploadInfo supplies the limit.
		titleView.setText(title + "(0/" + 0 + ")");
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		
		addView(titleView, lp);

		picAdapter = new PicAdapter();
		gridView.setAdapter(picAdapter);
		// The adapter is attached before picList exists, which is why getCount checks for null.
		picList = new ArrayList<BuyerShow.PicEntry>();
		
		uploadHelper = new ImageUploadHelper(context);
	}
	
	private void addPic(Bitmap bitmap, String url, int position) {

		insertPic(bitmap, url, position);
	}
	
	private void pickImages(Context context) {
		// A fresh helper replaces the one made in initViews on each tap.
		uploadHelper = new ImageUploadHelper(context);
		
		// Free slots: picList.size() - 1 counts the pictures, because the add cell is the last
		// entry whenever it can be tapped; e.g. with a limit of 9 and four pictures, size 5 gives
		// 9 - 4 = 5.
		int num = maxPicNum - (picList.size() - 1);
		uploadHelper.setOnBitmapReturnListener(new ImageUploadHelper.OnBitmapReturnListener() {
			
			@Override
			public void onReturn(ArrayList<Bitmap> bitmaps, String[] urls, String[] webPicUrls) {
				// Nothing is added when either array is missing.
				if (bitmaps == null || urls == null)
					return;
				for (int i = 0; i < bitmaps.size(); i++) {
					PLog.out("test", urls[i]);
					// Each bitmap is stored as an immutable ARGB_8888 copy and inserted at size -
					// 1, just before the trailing add cell, while its URL is appended to picUrl.
					Bitmap b = bitmaps.get(i).copy(Bitmap.Config.ARGB_8888, false);
					addPic(b, urls[i], picList.size() - 1);
					uploadInfo.picUrl.add(urls[i]);
					if (numChangeListener != null) {
						numChangeListener.onChange();
					}
				}
			}
		});
	
		// The helper page is shown first, then asked for at most num pictures, using the size
		// limit and upload URLs from uploadInfo.
		Main.getInstance().popupPage(uploadHelper);
		uploadHelper.uploadWorks(num, uploadInfo.picSize, Utils.getRealPixel2(220), uploadInfo.postPicUrl, uploadInfo.postPicUrlWifi);
	}

	private void insertPic(Bitmap bitmap, String url, int position) {
		PicEntry entry = new PicEntry();
		entry.bitmap = bitmap;
		entry.url = url;
		// A position of -1 appends to the end.
		if (position != -1)
			picList.add(position, entry);
		else
			picList.add(entry);
		
		// While the add cell still fits, the count excludes it. Once the list exceeds maxPicNum it
		// is full and the trailing entry is removed, e.g. with a limit of 3, [a, b, null] plus c
		// gives [a, b, c, null], size 4 > 3, so it becomes [a, b, c] and the caption reads 3/3.
		if (picList.size() <= maxPicNum)
			titleView.setText(title + "(" + (picList.size() - 1) + "/" + maxPicNum + ")");
		else {
			// the list is full: drop the trailing add-picture cell
			picList.remove(picList.size() - 1);
			titleView.setText(title + "(" + picList.size() + "/" + maxPicNum + ")");
		}
		if (numChangeListener != null)
			numChangeListener.onChange();
		
		picAdapter.notifyDataSetChanged();
	}
	
	private class PicItemView extends RelativeLayout {

		/**
		 * MODE_FIXED makes the delete icon ignore taps; the adapter always passes MODE_EDITABLE.
		 */
		public static final int MODE_FIXED = 1;
		public static final int MODE_EDITABLE = 2;
		private RoundedImageView imageView;
		private ImageView deleteIcon;
		private String url;
		/**
		 * Index in picList of the bound entry, set by the adapter on each getView and used by the
		 * delete dialog.
		 */
		private int position;
		public PicItemView(Context context) {
			super(context);
			initViews(context);
		}

		private void initViews(Context context) {
			setBackgroundColor(0x00000000);
			
			LayoutParams lp =new LayoutParams(itemSize, itemSize);
			imageView = new RoundedImageView(context);
			imageView.setId(Utils.generateViewId());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(imageView, lp);
			
			
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			deleteIcon = new ImageView(getContext());
			deleteIcon.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.buyshow_delete_btn, R.drawable.buyshow_delete_btn));
			addView(deleteIcon, lp);
			
			
		}
		private void showDeleteDialog() {
			final AlertPage alert = new AlertPage(getContext());
			alert.setText("", "是否确认删除？");
			alert.setNegativeButton("取消", new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Main.getInstance().closePopupPage(alert);
				}
			});
			
			alert.setPositiveButton("确定", new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Removes the entry and its URL at the same index. It then restores the add
					// cell when the list is empty or ends in a picture, which happens after a full
					// list loses one, e.g. a full [a, b, c] with limit 3 losing b becomes [a, c,
					// null] and reads 2/3.
					picList.remove(position);
					uploadInfo.picUrl.remove(position);
					if (picList.size() == 0 ||picList.get(picList.size() - 1) != null) {
						picList.add(null);
					}
					picAdapter.notifyDataSetChanged();
					// The count excludes the add cell and never drops below 0.
					int n = picList.size() - 1 > 0 ? picList.size() - 1 : 0;
					titleView.setText(title + "(" + n + "/" + maxPicNum + ")");
					
					if (numChangeListener != null)
						numChangeListener.onChange();
					Main.getInstance().closePopupPage(alert);
				}
			});
			
			Main.getInstance().popupPage(alert);
		}
		public void hideDeleteIcon() {
			deleteIcon.setVisibility(View.GONE);
		}
		
		public void setDeleteMode(final int mode) {
			deleteIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mode != MODE_FIXED) {
						showDeleteDialog();
					}
				}
			});
		}
		
		public void setBitmap(Bitmap bitmap) {
			// Uses a fixed 206 by 274 scaled size rather than the square cell size.
			LayoutParams lp =new LayoutParams(Utils.getRealPixel2(206), Utils.getRealPixel2(274));
			imageView.setLayoutParams(lp);
			imageView.setImageBitmap(bitmap);
		}
		
		public void setImageBackground(Drawable background) {
			imageView.setBackgroundDrawable(background);
		}
		
		public void bind(PicEntry entry) {
			// With no bitmap yet, as for entries built from URLs before setWorksBitmap supplies
			// one, the image is cleared and the background stays.
			if (entry.bitmap != null) {
				imageView.setImageBitmap(entry.bitmap);
				imageView.setBackgroundDrawable(null);
			} else {
				imageView.setImageBitmap(null);
			}
			
			
			url = entry.url;
			
			if (entry.dragging) {
				setVisibility(View.INVISIBLE);
			} else {
				setVisibility(View.VISIBLE);
			}
		}
		
		public void showDeleteIcon() {
			deleteIcon.setVisibility(View.VISIBLE);
		}
		public void setPosition(int position) {
			this.position = position;
		}
	}
	
	private class AddPicView extends FrameLayout {

		
		private ImageView addIcon;

		public AddPicView(Context context) {
			super(context);
			initView(context);
		}

		private void initView(Context context) {
			LayoutParams lp = new LayoutParams(itemSize, itemSize);
			addIcon = new ImageView(getContext());
			addIcon.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.buyshow_add_picture_btn_normal, R.drawable.buyshow_add_picture_btn_normal));
			addIcon.setLayoutParams(lp);
			addView(addIcon, lp);
			
			
			// Tapping anywhere on the cell opens the picker for the remaining slots.
			setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pickImages(getContext());
				}
			});
		}

	}
	private class PicAdapter extends BaseAdapter {
		private final int VIEW_TYPE_COUNT = 2;
		private final int TYPE_PIC = 0;
		private final int TYPE_ADD = 1;
		@Override
		public int getCount() {
			// Returns 0 when picList is null or empty; otherwise every entry, including the add
			// cell, is a grid item.
			if (picList != null && picList.size() > 0)
				return picList.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return picList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			// a null entry stands for the add-picture cell
			if (picList.get(position) == null)
				return TYPE_ADD;
			
			return TYPE_PIC;
		}
		
		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			
			if (viewType == TYPE_PIC) {
				// A recycled view may belong to the other cell type, so it is replaced unless it
				// has the right class.
				if (convertView == null || !(convertView instanceof PicItemView)) {
					convertView = new PicItemView(BuyerShow.this.getContext());
				}
				
				PicItemView itemView = (PicItemView) convertView;
				PicEntry entry = picList.get(position);
				itemView.bind(entry);
				itemView.setDeleteMode(PicItemView.MODE_EDITABLE);
				// The position is stored so the delete dialog removes the matching index.
				itemView.setPosition(position);
			} else if (viewType == TYPE_ADD) {
				if (convertView == null || !(convertView instanceof AddPicView)) {
					convertView = new AddPicView(BuyerShow.this.getContext());
				}
			}
			return convertView;
		}
	
	}
	
	
	
	public boolean infoIsEmpty() {
		// True until setUploadInfo receives a non-null info.
		return uploadInfo == null;
	}
	
	/**
	 * Rebuilds picList from uploadInfo.picUrl with null bitmaps, keeping at most maxPicNum URLs,
	 * and adds the add cell when room remains. E.g. a limit of 3 and five URLs keeps the first
	 * three (the loop breaks at index 2), leaving no add cell and a 3/3 caption. Requires
	 * uploadInfo to be non-null.
	 */
	public void initWorksPicPosition() {
		picList.clear();
		if (uploadInfo.picUrl != null) {
			for (int i = 0; i < uploadInfo.picUrl.size(); i++) {
				PicEntry entry = new PicEntry();
				entry.url = uploadInfo.picUrl.get(i);
				entry.bitmap = null;
				picList.add(entry);
				if (i == maxPicNum - 1)
					break;
			}
			
			if (picList.size() < maxPicNum) {
				picList.add(null);
				int n = picList.size() - 1 > 0 ? picList.size() - 1 : 0;
				titleView.setText(title + "(" + n + "/" + maxPicNum + ")");
			} else {
				titleView.setText(title + "(" + picList.size() + "/" + maxPicNum + ")");
			}
			
			picAdapter.notifyDataSetChanged();
		} else {
			// A null URL list is replaced with an empty one so later adds and removes on it work,
			// and only the add cell is shown.
			uploadInfo.picUrl = new ArrayList<String>();
			picList.add(null);
			titleView.setText(title + "(" + 0 + "/" + maxPicNum + ")");
		}
		
	}
	/**
	 * Recycles every loaded bitmap and drops the reference, so a later bind shows that entry with
	 * no image.
	 */
	public void recyleAllBitmap() {
		for (int i = 0; i < picList.size(); i++) {
			if (picList.get(i) != null && picList.get(i).bitmap != null) {
				picList.get(i).bitmap.recycle();
				picList.get(i).bitmap = null;
			}
		}
	}
	public void setBgColor(int colorId) {
		setBackgroundColor(colorId);
	}
	public void setCoverImage(Bitmap bitmap) {
		coverView.setImageBackground(null);
		coverView.setBitmap(bitmap);
	}
	
	public void setOnChangeListener(ImageNumChangeListener onChangeListener) {
		numChangeListener = onChangeListener;
	}
	/**
	 * A null info is stored but leaves maxPicNum, the caption and the grid as they were.
	 */
	public void setUploadInfo(UpLoadImageInfo info) {
		uploadInfo = info;
		
		if (uploadInfo != null) {
			maxPicNum = uploadInfo.picNum;
			titleView.setText(title + "(" + 0 + "/" + maxPicNum + ")");
			initWorksPicPosition();
		}
	}

	/**
	 * Stores the bitmap on the first entry whose URL matches, so entries built by
	 * initWorksPicPosition show their image on the next bind; a null bitmap or URL is ignored.
	 */
	public void setWorksBitmap(Bitmap bitmap, String url) {
		if (bitmap == null || url == null)
			return;
		for (int i = 0; i < picList.size(); i++) {
			if (picList.get(i) != null && picList.get(i).url.equals(url)) {
				if (i == 0 || i == 1) {
					PLog.out(tag, url);
				}
				picList.get(i).bitmap = bitmap;
				break;
			}
		}
		picAdapter.notifyDataSetChanged();
			
	}

	public void setWorksTitle(String title2) {
		if (title2 != null) {
			title = title2;
			// The count leaves out a trailing null add cell; a null title hides the caption
			// instead.
			int n = picList.size() > 0 && picList.get(picList.size() - 1) == null ? picList.size() - 1 : picList.size();
			titleView.setText(title + "(" + n + "/" + maxPicNum + ")");
		} else {
			titleView.setVisibility(View.GONE);
		}
		
	}

}
