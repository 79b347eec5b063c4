/*
 * Vertical progress indicator that shows an animated image above an optional white 12-size
 * caption, both centred horizontally. The animation starts as soon as the view is built and again
 * whenever the image is replaced.
 */
package com.gardenix.msgs;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.xiake.pro.R;

public class MessageProgressBar extends LinearLayout {

	private ImageView progressImage;
	private TextView msgText;
	private AnimationDrawable animation;
	
	public MessageProgressBar(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(VERTICAL);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lParams.gravity = Gravity.CENTER_HORIZONTAL;
		
		progressImage = new ImageView(context);
		progressImage.setImageResource(R.drawable.chat_progressbar_anim);
		addView(progressImage, lParams);
		
		lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lParams.gravity = Gravity.CENTER_HORIZONTAL;
		
		msgText = new TextView(context);
		msgText.setTextColor(0xffffffff);
		msgText.setTextSize(12);
		addView(msgText, lParams);
		
		// getDrawable returns the drawable set just above; starting it here makes the view animate
		// with no further call.
		animation = (AnimationDrawable)progressImage.getDrawable();
		if(animation != null)
			animation.start();
	}
	
	public void setMsgVisibility(int visibility){
		if(msgText != null)
			msgText.setVisibility(visibility);
	}
	
	/**
	 * Swapping the image discards the earlier animation. The new drawable must also be an
	 * AnimationDrawable, and it is started straight away.
	 */
	public void setProgerssAnimation(int res){
		progressImage.setImageResource(res);
		animation = (AnimationDrawable)progressImage.getDrawable();
		if(animation != null)
			animation.start();
	}
	
	public void setProgressMsg(String msg){
		if(msgText != null){
			msgText.setText(msg);
		}
	}
	
	public void setProgressMsgColor(int color){
		if(msgText != null){
			msgText.setTextColor(color);
		}
	}
	
	public void setProgressTextSize(float size){
		if(msgText != null){
			msgText.setTextSize(size);
		}
	}
}
