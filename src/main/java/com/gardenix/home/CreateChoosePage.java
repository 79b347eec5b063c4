/*
 * Shows a full-screen chooser for starting a new post. A supplied bitmap fills the back, a
 * translucent white mask covers it, and a 470-unit panel at the bottom holds two choices and a
 * close bar. Each choice builds a SendMsgPage, opens its camera record page, gives it a send type,
 * pops it up and then closes this chooser. The close bar dismisses through the activity's back
 * press.
 */
package com.gardenix.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardenix.ctrls.IconButton;
import com.gardenix.framework.BasePage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.sendmsg.SendMsgPage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public class CreateChoosePage extends BasePage{
	private ImageView backgroundImage;
	private View maskView;
	private RelativeLayout closeContainer;
	private IconButton videoButton;
	private IconButton imageButton;
	private IconButton textButton;
	public CreateChoosePage(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		// Later views draw on top, so the mask sits over the image and the bottom panel sits over
		// both.
		RelativeLayout.LayoutParams backgroundImageParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		backgroundImage = new ImageView(context);
		backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(backgroundImage, backgroundImageParams);
		
		RelativeLayout.LayoutParams maskViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		maskView = new View(context);
		// Alpha 0x88 makes the white mask about half opaque, so the background bitmap still shows
		// through.
		maskView.setBackgroundColor(0x88ffffff);
		addView(maskView, maskViewParams);	

		// Fixed-height panel pinned to the bottom; the button row and the close bar are laid out
		// inside it.
		RelativeLayout.LayoutParams contentPanelParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(470));
		contentPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout contentPanel = new RelativeLayout(context);
		addView(contentPanel, contentPanelParams);
		
		RelativeLayout.LayoutParams container2Params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		container2Params.leftMargin = Utils.getRealPixel2(30);
		container2Params.rightMargin = Utils.getRealPixel2(30);
		container2Params.topMargin = Utils.getRealPixel2(30);
		LinearLayout container2 = new LinearLayout(context);
		container2.setId(Utils.generateViewId());
		contentPanel.addView(container2, container2Params);
		
		LinearLayout.LayoutParams videoButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Equal weights make the two choice buttons share the row's spare width evenly.
		videoButtonParams.weight = 1;
		videoButton = new IconButton(context);
		videoButton.setOrientation(LinearLayout.VERTICAL);
		videoButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		videoButton.setTextColor(0xff666666);
		videoButton.setButtonImage(R.drawable.create_video_icon, R.drawable.create_video_icon);
		videoButton.setTextMarginTop(Utils.getRealPixel2(10));
		videoButton.setText("随便说说");
		videoButton.setOnClickListener(clickListener);
		container2.addView(videoButton, videoButtonParams);
		
		LinearLayout.LayoutParams imageButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageButtonParams.weight = 1;
		imageButton = new IconButton(context);
		imageButton.setOrientation(LinearLayout.VERTICAL);
		imageButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		imageButton.setTextColor(0xff666666);
		imageButton.setButtonImage(R.drawable.create_image_icon, R.drawable.create_image_icon);
		imageButton.setTextMarginTop(Utils.getRealPixel2(10));
		imageButton.setText("私货");
		imageButton.setOnClickListener(clickListener);
		container2.addView(imageButton, imageButtonParams);
		
		// The close bar is pinned to the panel bottom and also placed BELOW the button row; the
		// 146 top margin sets the gap between them.
		RelativeLayout.LayoutParams closeContainerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		closeContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		closeContainerParams.addRule(RelativeLayout.BELOW, container2.getId());
		closeContainerParams.topMargin = Utils.getRealPixel2(146);
		closeContainer = new RelativeLayout(context);
		closeContainer.setBackgroundColor(0xddffffff);
		closeContainer.setOnClickListener(clickListener);
		contentPanel.addView(closeContainer, closeContainerParams);
		
		RelativeLayout.LayoutParams closeIconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		ImageView closeIcon = new ImageView(context);
		closeIcon.setBackgroundDrawable(Utils.newSelector(context, R.drawable.create_close_icon_normal, R.drawable.create_close_icon_press));
		closeContainer.addView(closeIcon, closeIconParams);
	}
	
	/**
	 * The only place the background is filled; until it is called the image view is empty and only
	 * the mask shows.
	 */
	public void setBackgroundBitmap(Bitmap bitmap) {
		backgroundImage.setImageBitmap(bitmap);
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {			
			// The cast needs the page's context to be an Activity.
			if(v == closeContainer) {
				((Activity)getContext()).onBackPressed();
			} else if(v == videoButton) {
				// Video choice: the post gets the TRENDS send type.
				SendMsgPage p = new SendMsgPage(getContext());
				p.openCameraRecordPage();
				p.setSendType(ResourceInfo.SEND_TYPE_TRENDS);
				Main.getInstance().popupPage(p);
				// The new page is popped up before this chooser is closed.
				Main.getInstance().closePopupPage(CreateChoosePage.this);
			} else if(v == imageButton) {
				SendMsgPage p = new SendMsgPage(getContext());
				// Same flow with the RESOURCE send type; here the type is set before the camera
				// page is opened, whereas the video branch sets it after.
				p.setSendType(ResourceInfo.SEND_TYPE_RESOURCE);
				p.openCameraRecordPage();
				Main.getInstance().popupPage(p);
				Main.getInstance().closePopupPage(CreateChoosePage.this);
			}
		}
	};
}
