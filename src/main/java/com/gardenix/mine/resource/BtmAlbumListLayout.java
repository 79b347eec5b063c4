/*
 * A bottom-sheet overlay lists albums, lets the user pick one or create a new one by name, and
 * slides up and down. setItems rebuilds the rows and picks which of three same-sized panels is
 * visible (the scrolling list, the empty hint or the create form), then calls show only when there
 * are albums. onClick routes every tap: the add button opens the create form on its first tap and
 * sends a create request on its next, album rows report through OnAlbumSelListener, and the mask
 * or close button dismiss. mCreateAlbumListener shows a progress dialog while the request runs,
 * and on success appends the new album and passes it to the same selection listener.
 */
package com.gardenix.mine.resource;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.AlbumsListData;
import com.gardenix.request.bean.AlbumsListData.Album;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public class BtmAlbumListLayout extends RelativeLayout implements View.OnClickListener {
	private View maskView;
	private RelativeLayout contentPanel;
	private RelativeLayout titleBar;
	private ImageView closeButton;
	private ImageView addButton;
	private ScrollView scrollView;
	private LinearLayout albumContainer;
	private RelativeLayout createAlbumPanel;
	private RelativeLayout emptyPanel;
	
	private ProgressDialog progressDialog;
	
	private boolean isCreatingAlbum = false;
	private EditText albumNameEdit;
	private String createAlbumTitle;
	private String albumType;
	/**
	 * Height of the list, empty and create panels, and also the distance show and dismiss slide
	 * the content panel.
	 */
	private int panelHeight = Utils.getRealPixel2(374);
	
	private List<Album> albums;
	
	public BtmAlbumListLayout(Context context) {
		super(context);
		initViews();
	}

	private void initViews()
	{
		maskView = new View(getContext());
		// The semi-transparent black mask dims the screen behind the sheet, and tapping it reaches
		// onClick, which dismisses the sheet.
		maskView.setBackgroundColor(0x99000000);
		maskView.setOnClickListener(this);
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(maskView, layoutParams1);
		
		GradientDrawable panelBgDrawable = new GradientDrawable();
        // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top corners are rounded, by 10 px, because the panel sits on the bottom edge.
        panelBgDrawable.setCornerRadii(new float[] { 10, 10, 10, 10, 0, 0, 0, 0 });
        panelBgDrawable.setColor(0xffffffff);
		
		contentPanel = new RelativeLayout(getContext());
		// Aligned to the parent bottom with wrapped height, so the panel's height is the title bar
		// plus whichever body panel is shown.
		contentPanel.setBackgroundDrawable(panelBgDrawable);
		RelativeLayout.LayoutParams layoutParams8 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(contentPanel, layoutParams8);
		
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(86));
		titleBar = new RelativeLayout(getContext());
		// A generated id lets the scroll view, empty panel and create panel be placed BELOW the
		// title bar.
		titleBar.setId(Utils.generateViewId());
		// The title bar registers this listener so that taps on it are consumed instead of falling
		// through to the mask; onClick then ignores them.
		titleBar.setOnClickListener(this);
		contentPanel.addView(titleBar, layoutParams2);
		
		TextView titleTextView = new TextView(getContext());
		titleTextView.setText("选择专辑");
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleTextView.setTextColor(0xff333333);
        titleTextView.setGravity(Gravity.CENTER);
		titleTextView.setClickable(true);
		RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleBar.addView(titleTextView, layoutParams3);
		
		RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams7.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams7.rightMargin = Utils.getRealPixel2(30);
		addButton = new ImageView(getContext());
		addButton.setBackgroundDrawable(Utils.newSelector(getContext(), 
				   R.drawable.resource_setting_add_album_normal, 
				   R.drawable.resource_setting_add_album_press));
		addButton.setOnClickListener(this);
		titleBar.addView(addButton, layoutParams7);
		
		
		RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams6.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams6.leftMargin = Utils.getRealPixel2(30);
		closeButton = new ImageView(getContext());
		closeButton.setBackgroundDrawable(Utils.newSelector(getContext(), 
				   R.drawable.resource_setting_cancel_sel_normal, 
				   R.drawable.resource_setting_cancel_sel_press));
		closeButton.setOnClickListener(this);
		titleBar.addView(closeButton, layoutParams6);
		
		// The empty and create panels use the same height and BELOW rule, so all three stack in
		// one slot and swapping their visibility keeps the sheet the same size.
		RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, panelHeight);
		layoutParams4.addRule(RelativeLayout.BELOW, titleBar.getId());
		scrollView = new ScrollView(getContext());
		scrollView.setFadingEdgeLength(0);
		scrollView.setVerticalScrollBarEnabled(false);
		contentPanel.addView(scrollView, layoutParams4);
		
		LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
		albumContainer = new LinearLayout(getContext());
		albumContainer.setOrientation(LinearLayout.VERTICAL); 
		scrollView.addView(albumContainer, layoutParams5);
	}
	
	/**
	 * Built lazily, at most once, the first time setItems receives a null or empty list; the 1 px
	 * line at the top separates it from the title bar.
	 */
	private void initEmptyPanel() {
		if (emptyPanel == null) {
			LayoutParams layoutParams4 = new LayoutParams(LayoutParams.MATCH_PARENT, panelHeight);
			layoutParams4.addRule(RelativeLayout.BELOW, titleBar.getId());
			emptyPanel = new RelativeLayout(getContext());
			contentPanel.addView(emptyPanel, layoutParams4);
			
			RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);

			TextView tempTextView = new TextView(getContext());
			
			tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tempTextView.setTextColor(0xffcccccc);
			tempTextView.setText("点击右上角的 +\n创建你的专辑吧");
			emptyPanel.addView(tempTextView, layoutParams3);
			
			RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			layoutParams5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			View splitLine = new View(getContext());
			splitLine.setBackgroundColor(0xffebebeb);
			emptyPanel.addView(splitLine, layoutParams5);
			
		}
	}
	
	/**
	 * Built lazily on the first tap of the add button; later taps reuse the same EditText, so
	 * earlier typed text stays.
	 */
	private void initCreateAlbumPanel() {
		if (createAlbumPanel == null) {
			LayoutParams layoutParams4 = new LayoutParams(LayoutParams.MATCH_PARENT, panelHeight);
			layoutParams4.addRule(RelativeLayout.BELOW, titleBar.getId());
			createAlbumPanel = new RelativeLayout(getContext());
			contentPanel.addView(createAlbumPanel, layoutParams4);
			
			GradientDrawable gd = new GradientDrawable();
		    gd.setColor(0xffeeeeee);
		    gd.setCornerRadius(Utils.getRealPixel2(15));
			
			RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
			layoutParams3.leftMargin = Utils.getRealPixel2(30);
			layoutParams3.topMargin = Utils.getRealPixel2(30);
			layoutParams3.rightMargin = Utils.getRealPixel2(30);
			albumNameEdit = new EditText(getContext());
			albumNameEdit.setPadding(Utils.getRealPixel2(25), Utils.getRealPixel2(15), Utils.getRealPixel2(15), Utils.getRealPixel2(15));
			albumNameEdit.setId(Utils.generateViewId());
			albumNameEdit.setBackgroundDrawable(gd);
			albumNameEdit.setGravity(Gravity.CENTER_VERTICAL);
			albumNameEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			albumNameEdit.setTextColor(0xff333333);
			albumNameEdit.setHintTextColor(0xff999999);
			albumNameEdit.setSingleLine();
			albumNameEdit.setEllipsize(TruncateAt.END);
			// The LengthFilter stops input at 20 characters.
			albumNameEdit.setFilters(new InputFilter[]{new LengthFilter(20)});
			albumNameEdit.setHint("请输入专辑名称");
			createAlbumPanel.addView(albumNameEdit, layoutParams3);
			
			RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			layoutParams5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			View splitLine = new View(getContext());
			splitLine.setBackgroundColor(0xffebebeb);
			createAlbumPanel.addView(splitLine, layoutParams5);
			
		}
	}
	
	public void dismiss()
	{
        // Slides the content panel down by panelHeight over 300 ms, and the posted runnable hides
        // the whole overlay, mask included, 200 ms after the call.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, panelHeight);
        animation.setDuration(300);
        contentPanel.startAnimation(animation);
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				setVisibility(View.GONE);
			}
		}, 200);
	}
	
	/**
	 * Holds the text read from the name box on the last submit tap, and is null before any submit;
	 * handleResult also uses it to fill a blank title.
	 */
	public String getCreageAlbumTitle() {
		return createAlbumTitle;
	}
	
	@Override
	public void onClick(View v) {
		// The add button has two modes tracked by isCreatingAlbum: while false, a tap flips the
		// flag and swaps the body to the create form; while true, a tap submits the typed name.
		// The flag stays true after a submit, and only setItems clears it.
		if (v == addButton) {
			if (isCreatingAlbum) {
				if (createAlbumPanel != null) {
					if (albumNameEdit != null) {
						createAlbumTitle = albumNameEdit.getText().toString();
						if (!TextUtils.isEmpty(createAlbumTitle)) {
							// The type sent is whatever setAlbumType or setItems last stored, and
							// the response arrives through mCreateAlbumListener.
							RequestUtils.createAlbum(createAlbumTitle, albumType, mCreateAlbumListener);
						} else {
							Toast.makeText(getContext(), "请输入专辑名称", Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else {
				isCreatingAlbum = !isCreatingAlbum;
				if (createAlbumPanel == null) {
					initCreateAlbumPanel();
				}
				if (scrollView != null) {
					scrollView.setVisibility(View.GONE);
				}
				if (emptyPanel != null) {
					emptyPanel.setVisibility(View.GONE);
				}
				createAlbumPanel.setVisibility(View.VISIBLE);
			}
			// After either branch the button shows the create icon, marking that the next tap
			// submits.
			if (isCreatingAlbum) {
				addButton.setBackgroundDrawable(Utils.newSelector(getContext(), 
						   R.drawable.resource_setting_create_album_normal, 
						   R.drawable.resource_setting_create_album_press));
			} else {
				addButton.setBackgroundDrawable(Utils.newSelector(getContext(), 
						   R.drawable.resource_setting_add_album_normal, 
						   R.drawable.resource_setting_add_album_press));
			}
		} else {
			// Each row carries its Album as its tag, set in setItems, and the instanceof check
			// skips views with any other tag.
			if (v instanceof AlbumItemView) {
				if (mOnAlbumSelListener != null) {
					AlbumItemView albumItemView = (AlbumItemView) v;
					if (albumItemView.getTag() instanceof Album) {
						mOnAlbumSelListener.onAlbumSel((Album) albumItemView.getTag());
					}
				}
			} else if (v != titleBar){
				dismiss();
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the registration made when createAlbum was called with mCreateAlbumListener, once
		// this view leaves the window.
		RequestUtils.removeOnResponseListener(mCreateAlbumListener);
	}
	
	/**
	 * Set this before setItems to fix the type; otherwise setItems copies it from the first album
	 * of the first non-empty list.
	 */
	public void setAlbumType(String type) {
		albumType = type;
	}
	
	/**
	 * Hides the overlay first, so an empty list leaves it hidden, and only a non-empty list
	 * reaches show. It also leaves create mode and restores the add icon. Each album adds a 1 px
	 * divider and then an 86 px row, and dividers after the first are inset by 30 on both sides.
	 * For three albums the container gets six children: a full-width divider, row, inset divider,
	 * row, inset divider, row.
	 */
	public void setItems(List<Album> albums) {
		setVisibility(View.GONE);
		this.albums = albums;
		albumContainer.removeAllViews();
		isCreatingAlbum = false;
		addButton.setBackgroundDrawable(Utils.newSelector(getContext(), 
				   R.drawable.resource_setting_add_album_normal, 
				   R.drawable.resource_setting_add_album_press));
		if (albums != null) {
			for (int i = 0; i < albums.size(); i++) {
				LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1); 
				if (i != 0) {
					layoutParams5.leftMargin = Utils.getRealPixel2(30);
					layoutParams5.rightMargin = Utils.getRealPixel2(30);
				}
				View splitLine = new View(getContext());
				splitLine.setBackgroundColor(0xffebebeb);
				albumContainer.addView(splitLine, layoutParams5);
				
				LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(86));
				AlbumItemView albumItemView = new AlbumItemView(getContext());
				albumItemView.setGravity(Gravity.CENTER_VERTICAL);
				albumItemView.setOnClickListener(this);
				albumItemView.setTitleAndTotal(albums.get(i).title, albums.get(i).total);
				albumItemView.setTag(albums.get(i));
				albumContainer.addView(albumItemView, layoutParams2);
			}
		}
		// A null or empty list shows the hint panel in place of the list, building it on the first
		// call.
		if (albums == null || albums.size() == 0) {
			if (emptyPanel == null) {
				initEmptyPanel();
			}
			if (scrollView != null) {
				scrollView.setVisibility(View.GONE);
			}
			if (createAlbumPanel != null) {
				createAlbumPanel.setVisibility(View.GONE);
			}
			emptyPanel.setVisibility(View.VISIBLE);
		} else {
			// The type is only filled while unset, so a type taken from an earlier list stays
			// across later setItems calls.
			if (albumType == null) {
				albumType = albums.get(0).album_type;
			}
			if (emptyPanel != null) {
				emptyPanel.setVisibility(View.GONE);
			}
			if (scrollView != null) {
				scrollView.setVisibility(View.VISIBLE);
			}
			if (createAlbumPanel != null) {
				createAlbumPanel.setVisibility(View.GONE);
			}
			show();
		}
	}
	
	/**
	 * Fired both when a row is tapped and when a create request succeeds, with the new album.
	 */
	public interface OnAlbumSelListener {
		void onAlbumSel(Album album);
	}
	
	/**
	 * A null listener makes row taps do nothing and makes a successful create do nothing at all,
	 * not even the update of albums.
	 */
	public OnAlbumSelListener mOnAlbumSelListener;
	
	public void setOnAlbumSelListener(OnAlbumSelListener l) {
		mOnAlbumSelListener = l;
	}
	
	/**
	 * A row with the title on the left and the count on the right; the selector background changes
	 * colour on press.
	 */
	private class AlbumItemView extends RelativeLayout {
		private TextView titleView;
		private TextView totalView;
	
		public AlbumItemView(Context context) {
			super(context);
			setBackgroundDrawable(Utils.newSelector(getContext(), R.color.white, R.color.item_cilck2));
			
			RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams5.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams5.leftMargin = Utils.getRealPixel2(25);
			titleView = new TextView(getContext());
			titleView.setTextColor(0xff333333);
			// The 100 px right padding keeps space on the title's right before its end is cut with
			// an ellipsis.
			titleView.setPadding(Utils.getRealPixel2(25), 0, Utils.getRealPixel2(100), 0);
			titleView.setGravity(Gravity.CENTER_VERTICAL);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			titleView.setSingleLine();
			titleView.setEllipsize(TruncateAt.END);
			addView(titleView, layoutParams5);
			
			RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams6.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams6.rightMargin = Utils.getRealPixel2(25);
			totalView = new TextView(getContext());
			totalView.setTextColor(0xff999999);
			totalView.setGravity(Gravity.CENTER_VERTICAL);
			totalView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			totalView.setSingleLine();
			totalView.setEllipsize(TruncateAt.END);
			addView(totalView, layoutParams6);
			
			
		}
		
		public void setTitleAndTotal(String title, String total) {
			titleView.setText(title);
			// A null or empty total shows as blank text, not the word null.
			if (!TextUtils.isEmpty(total)) {
				totalView.setText(total);
			} else {
				totalView.setText("");
			}
		}
	}
	
	/**
	 * Tied to this view's state: it reads createAlbumTitle and albums and shares progressDialog
	 * with the state callback.
	 */
	public OnResponseListener<Album> mCreateAlbumListener = new OnResponseListener<Album>() {
		
		@Override
		public void onResponse(Album object, String errorString, int errorCode) {
			handleResult(object, errorString, errorCode);
		}
		
		@Override
		public void onCacheCallback(Album result) {
			// Cached results go to handleAlbum, which has an empty body, so only live responses
			// have any effect.
			handleAlbum(result);
			
		}
		
		@Override
		public void onRequestStateChange(RequestContoller.RequestState requestState) {
			// Every state except FINISH shows the progress dialog, created once and then reused.
			if (RequestContoller.RequestState.FINISH != requestState) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getContext());
				}
				progressDialog.setMessage("请稍候...");
				progressDialog.show();
			}
		}
		
		public void handleAlbum(Album album) {}
		
		public void handleResult(Album album, String errorString, int errorCode)
		{
			// Closes the dialog opened by onRequestStateChange before the result is handled.
			progressDialog.dismiss();
			if (album != null) {
				// On success, a blank title falls back to the typed name and a blank total to "0".
				// For example, typing "Trip" and getting a success with no title gives title
				// "Trip" and total "0". The album is added to albums but no row view is built for
				// it; rows are rebuilt only by setItems.
				if (DataResult.isSuccess(album.result)) {
					if (mOnAlbumSelListener != null) {
						if (TextUtils.isEmpty(album.title)) {
							album.title = createAlbumTitle;
						}
						if (TextUtils.isEmpty(album.total)) {
							album.total = "0";
						}
						if (albums == null) {
							albums = new ArrayList<AlbumsListData.Album>();
						}
						albums.add(album);
						mOnAlbumSelListener.onAlbumSel(album);
					}
				} else {
					// Shows the server's message when present, otherwise a fixed create-failed
					// text.
					String message = TextUtils.isEmpty(album.message) ? "创建失败" : album.message;
					Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
				}
			} else {
				// A null result uses the request's error string, or the same fixed text when that
				// is empty.
				if (TextUtils.isEmpty(errorString)) {
					errorString = "创建失败";
				}
				Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	public void show() {
		// Makes the overlay visible before the animation so the slide is seen, starting the panel
		// panelHeight below its place and moving it up over 300 ms.
		setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(0, 0, panelHeight, 0);
        animation.setDuration(300);
        contentPanel.startAnimation(animation);
	}
	
}
