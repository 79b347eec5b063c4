/*
 * A chat flavor of the picker: it relabels the confirm button and adds a toggle to the parent's
 * bottom bar. It also stamps the toggle's state onto every chosen image before the parent hands
 * the images to its listener. The toggle is plain page state, flipped on each tap and read only
 * when choosing, so toggling after ticking images still counts.
 */
package com.gardenix.common.photopicker;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * 聊天里发图用的选图页：确定按钮为"发送"，底部多一个"原图"开关，选了原图时选定的图都带isSelOriginal。
 */
public class ChatPhotoPickerPage extends PhotoPickerPage {
	private LinearLayout originalButton;
	private ImageView originalIcon;
	/**
	 * Starts false, and nothing here resets it when the page is attached again.
	 */
	private boolean selOriginal;

	public ChatPhotoPickerPage(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		// Goes through the parent's setter so updateViews redraws the counter, e.g. 发送(0/9).
		setOkBtnText("发送");

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		originalButton = new LinearLayout(context);
		originalButton.setOrientation(LinearLayout.HORIZONTAL);
		originalButton.setGravity(Gravity.CENTER_VERTICAL);
		originalButton.setPadding(Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20), 0);
		// bottomBar is built by the parent constructor, which runs before this method, so it is
		// already in place here.
		bottomBar.addView(originalButton, lp);

		originalIcon = new ImageView(context);
		originalIcon.setImageResource(R.drawable.chatpage_original_image_unselected);
		originalButton.addView(originalIcon);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.leftMargin = Utils.getRealPixel2(10);
		TextView originalText = new TextView(context);
		originalText.setText("原图");
		originalText.setTextColor(0xff333333);
		originalText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		originalButton.addView(originalText, llp);

		originalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selOriginal = !selOriginal;
				originalIcon.setImageResource(selOriginal ? R.drawable.chatpage_original_image_selected : R.drawable.chatpage_original_image_unselected);
			}
		});
	}

	@Override
	protected boolean needBottomBar() {
		// Keeps the bar shown in multi mode even when the preview button is hidden, since the bar
		// now holds the toggle.
		return true;
	}

	@Override
	protected void chooseImages(ImageStore.ImageInfo[] chosen) {
		// Marks each chosen info in place; these are the same objects held in the grid's list.
		for (ImageStore.ImageInfo info : chosen) {
			info.isSelOriginal = selOriginal;
		}
		super.chooseImages(chosen);
	}
}
