/*
 * Builds, in code, a vertical sheet of two full-width rows: a red "举报" row and a grey "取消" row,
 * with a line image between them. Taps are passed to one BottomDialog.OnDialogChooseListener set
 * from outside, and each press briefly tints the touched row. Until setOnDialogChooseListener is
 * called, taps have no effect.
 */
package com.gardenix.msgs;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class ReportDialog extends RelativeLayout{

	public ReportDialog(Context context) {
		super(context);
		initViews(context);
	}
	
	LinearLayout container;
	
	TextView reportButton;
	TextView cancelButton;
	
	ImageView divider;
	
	BottomDialog.OnDialogChooseListener listener;
	
	private void initViews(Context context) {
		// The inner LinearLayout wraps its content height, so the sheet is as tall as the two rows
		// plus the divider.
		LayoutParams rv = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		addView(container, rv);
		
		// Both button rows use the same fixed height from Utils.getRealPixel2(100), so the two
		// rows match.
		LinearLayout.LayoutParams lv = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		reportButton = new TextView(context);
		reportButton.setGravity(Gravity.CENTER);
		reportButton.setText("举报");
		reportButton.setTextSize(18);
		reportButton.setTextColor(Color.rgb(255, 73, 120));
		reportButton.setBackgroundColor(Color.rgb(255, 255, 255));
		container.addView(reportButton, lv);
		// The touch listener returns false, so the click listener set next still receives the tap.
		reportButton.setOnTouchListener(touchListener);
		reportButton.setOnClickListener(clickListener);
		
		
		// The divider uses wrap_content height, so its thickness comes from the
		// chatpage_reportdialog_line drawable.
		lv = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		divider = new ImageView(context);
		divider.setBackgroundResource(R.drawable.chatpage_reportdialog_line);
		container.addView(divider, lv);
		
		lv = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		cancelButton = new TextView(context);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setText("取消");
		cancelButton.setTextSize(16);
		cancelButton.setTextColor(Color.rgb(153, 153, 153));
		cancelButton.setBackgroundColor(Color.rgb(255, 255, 255));
		container.addView(cancelButton, lv);
		cancelButton.setOnTouchListener(touchListener);
		cancelButton.setOnClickListener(clickListener);
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Buttons are matched by reference identity; with a null listener the tap is ignored.
			if (v == reportButton) {
				if (listener != null)
					listener.onChooseOk();
			} else if(v == cancelButton) {
				if (listener != null)
					listener.onChooseCancel();
			}
		}
    };
    
    /**
     * Only one listener is held, and a new call replaces the previous one.
     */
    public void setOnDialogChooseListener(BottomDialog.OnDialogChooseListener listener) {
		this.listener = listener;
	}
    
    private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only DOWN and UP change the colour; any other action leaves the current tint in
			// place.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundColor(Color.rgb(245, 245, 245));
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundColor(Color.rgb(255, 255, 255));
				break;
			}
			return false;
		}
	};
}
