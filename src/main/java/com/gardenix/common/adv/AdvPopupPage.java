/*
 * Shows one ad image centred on a dimmed full-screen page, with a close button and a short white
 * line above its right edge. Tapping the image opens the click URL. Clicking, closing or onClose
 * all pass the ad to AdvConfigure.adClicked so it is not offered again. setAdvInfo needs an ad
 * whose srcFile points to a decodable image, as getAdvInfo provides.
 */
package com.gardenix.common.adv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.RoundedDrawable;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public class AdvPopupPage extends BasePage{
	private ImageButton closeButton;
	private ImageView imageView;
	
	private AdvInfo advInfo;
	
	public AdvPopupPage(Context context) {
		super(context);

		initLayout(context);
	}

	private void initLayout(Context context){
		// Alpha 0x99 is 153 of 255, a 60% black dim.
		setBackgroundColor(0x99000000);
		
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(640), RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.leftMargin = Utils.getRealPixel2(40);
		params.rightMargin = Utils.getRealPixel2(40);
		
		imageView = new ImageView(context);
		addView(imageView, params);
		
		// An id is needed so the close-button column can be placed ABOVE the image.
		imageView.setId(Utils.generateViewId());
		
		imageView.setMaxHeight(Utils.getRealPixel2(640) *4 / 3);
		imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no ad or no click URL, a tap does nothing and the page stays open.
				if(advInfo != null){
					if(advInfo.clickUrl != null){
						Main.getInstance().openLink(advInfo.clickUrl);
						AdvConfigure.adClicked(advInfo.id);
						Main.getInstance().closePopupPage(AdvPopupPage.this);
					}
				}
			}
		});
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ABOVE, imageView.getId());
		params.rightMargin = Utils.getRealPixel2(40);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		addView(layout, params);
		
		LinearLayout.LayoutParams linearParams;
		
		linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		closeButton = new ImageButton(context);
		closeButton.setButtonImage(R.drawable.adv_closebtn_normal, R.drawable.adv_closebtn_normal);
		// Marks the ad as used before closing, so a dismissed ad is not shown again.
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(advInfo != null){
					AdvConfigure.adClicked(advInfo.id);
				}
				Main.getInstance().closePopupPage(AdvPopupPage.this);
			}
		});
		layout.addView(closeButton, linearParams);
		
		// A 3 by 46 white bar centred under the close button joins it visually to the image.
		linearParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(3), Utils.getRealPixel2(46));
		linearParams.gravity = Gravity.CENTER_HORIZONTAL;
		
		View splitTag = new View(context);
		splitTag.setBackgroundColor(0xffffffff);
		
		layout.addView(splitTag, linearParams);
	}
	
	@Override
	public void onClose() {
		super.onClose();
		
		// Covers closes that don't come through either button.
		if(advInfo != null)
			AdvConfigure.adClicked(advInfo.id);
	}
	
	/**
	 * Decodes twice: first bounds only, to read the size, then the pixels. Width is fixed at the
	 * scaled 640 and height keeps the aspect ratio, capped at 3/2 of the width. With a 640 width
	 * and a 1000x2000 image, height 1280 is capped to 960. The longer side, 2000, is over 960, so
	 * inSampleSize becomes 2000/960 = 2.
	 */
	public void setAdvInfo(AdvInfo advInfo){
		this.advInfo = advInfo;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// RGB_565 drops alpha and uses two bytes per pixel.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
    	BitmapFactory.decodeFile(advInfo.srcFile, opts);
    
    	opts.inJustDecodeBounds = false;
    	
    	int maxWidth = Utils.getRealPixel2(640);
    	int width = maxWidth;
    	int height = opts.outHeight * width / opts.outWidth;
    	int maxHeight = maxWidth * 3 / 2;
    	
    	if(height > maxHeight){
    		height = maxHeight;
    	}
    	
    	int maxWH = maxWidth > height ? maxWidth : height;
    	int sampleWH = opts.outWidth > opts.outHeight ? opts.outWidth : opts.outHeight;
    	if(sampleWH > maxWH){
    		opts.inSampleSize = sampleWH / maxWH;
    	}
    	
    	Bitmap bitmap = BitmapFactory.decodeFile(advInfo.srcFile, opts);
    	
    	// If decoding fails, the image view keeps its old size and background.
    	if(bitmap != null){
    		RoundedDrawable drawable = new RoundedDrawable(bitmap);
			drawable.setCornerRadius(Utils.getRealPixel2(10));
			// FIT_XY stretches the bitmap to the computed width and height with rounded corners.
			drawable.setScaleType(ImageView.ScaleType.FIT_XY);
			
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
    		params.width = width;
    		params.height = height;
    		
    		imageView.setBackgroundDrawable(drawable);
    		imageView.setLayoutParams(params);
    	}
	}
}
