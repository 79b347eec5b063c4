/*
 * Lets the user pick the part of a video the other side can preview: a top bar with a title and a
 * 确定 button, an embedded VideoPlayerPage in preview-setting mode, and a hint below it. The player
 * reports each range change through PreviewTimeChangeListener, which stores it in startTime and
 * endTime; tapping confirm passes those two values to the OnPreviewTimeSettingListener.
 * setVideoResource must be called to give the player a source, and back, close, pause and resume
 * are forwarded to the player.
 */
package com.gardenix.sendmsg;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.framework.BasePage;
import com.gardenix.temp.VideoPlayerPage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class VideoPreViewSettingPage extends BasePage {

	TextView confirmButton;
	/**
	 * Both stay 0 until the player first reports a range, so confirming before that passes 0 and
	 * 0.
	 */
	int startTime;
	int endTime;
	
	OnPreviewTimeSettingListener previewTimeSettingListener;
	private VideoPlayerPage videoPlayerPage;
	
	public VideoPreViewSettingPage(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout topLayout = new RelativeLayout(context);
		topLayout.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
		// The fixed ids 1 and 2 only serve the BELOW rules inside this layout.
		topLayout.setId(1);
		this.addView(topLayout, params2);
		
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		TextView addressEditTv = new TextView(context);
		addressEditTv.setText("预览设置");
		addressEditTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
		addressEditTv.setTextColor(getResources().getColor(R.color.page_title_color));
		topLayout.addView(addressEditTv, titleParams);
		
		confirmButton = new TextView(context);
		confirmButton.setText("确定");
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		confirmButton.setTextColor(0xffff9e20);
		// confirmClickListener is declared further down but its initializer has already run, since
		// Java runs field initializers before the constructor body calls initView.
		confirmButton.setOnClickListener(confirmClickListener);
		RelativeLayout.LayoutParams confirmParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		confirmParams.rightMargin = Utils.getRealPixel2(30);
		confirmParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		confirmParams.addRule(RelativeLayout.CENTER_VERTICAL);
		topLayout.addView(confirmButton, confirmParams);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, topLayout.getId());
		videoPlayerPage = new VideoPlayerPage(context);
		videoPlayerPage.setId(2);
		// The player starts with its own default start and end limits; the range listener is
		// attached only after that.
		videoPlayerPage.setPreviewTimeLimit(VideoPlayerPage.TIME_LIMIT_START_DEFAULT, VideoPlayerPage. TIME_LIMIT_END_DEFAULT);
		videoPlayerPage.setOnPreviewTimeChangeListener(previewTimeChangeListener);
		videoPlayerPage.setChangeScreenEnable(false);
		videoPlayerPage.changeToPreviewSetting(true);
		addView(videoPlayerPage, params);
		RelativeLayout.LayoutParams tipsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tipsParams.addRule(RelativeLayout.BELOW, videoPlayerPage.getId());
		tipsParams.leftMargin = Utils.getRealPixel2(30);
		tipsParams.rightMargin = Utils.getRealPixel2(30);
		tipsParams.topMargin = Utils.getRealPixel2(150);
		TextView tipsTextView = new TextView(context);
		tipsTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		tipsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tipsTextView.setTextColor(0xff999999);
		tipsTextView.setText("拖动按钮," + "设置对方可预览的视频片段");
		addView(tipsTextView, tipsParams);
	}
	
	private VideoPlayerPage.OnPreviewTimeChangeListener previewTimeChangeListener = new PreviewTimeChangeListener(this);
	
	private View.OnClickListener confirmClickListener = new ConfirmClickListener(this);
	
	@Override
	public boolean onBack() {
		// Back handling is left entirely to the player, and false is returned only if it is
		// missing.
		return videoPlayerPage != null ? videoPlayerPage.onBack() : false;
	}
	
	@Override
	public void onClose() {
		// The base page closes first, then the embedded player.
		super.onClose();
		if (videoPlayerPage != null)
			videoPlayerPage.onClose();
	}

	@Override
	public void onPause() {
		// Pause is passed only to the embedded player.
		if (videoPlayerPage != null)
		videoPlayerPage.onPause();
	}
	
	@Override
	public void onResume() {
		if (videoPlayerPage != null)
		videoPlayerPage.onResume();
	}
	
	public void setOnPreviewTimeSettingListener(OnPreviewTimeSettingListener previewTimeSettingListener) {
		this.previewTimeSettingListener = previewTimeSettingListener;
	}
	
	
	/**
	 * videoPlayerPage is created in the constructor, so it is always set by the time this can be
	 * called.
	 */
	public void setVideoResource(String source) {
		videoPlayerPage.setVideoSource(source);
	}
	
	/**
	 * Keeps the range the player reports, in ms.
	 */
	private static class PreviewTimeChangeListener implements VideoPlayerPage.OnPreviewTimeChangeListener {
		private final VideoPreViewSettingPage page;
		
		PreviewTimeChangeListener(VideoPreViewSettingPage page) {
			this.page = page;
		}
		
		@Override
		public void onPreviewTimeChange(int startTime, int endTime) {
			page.startTime = startTime;
			page.endTime = endTime;
		}
	}
	
	/**
	 * Hands the kept range to the listener; the opener closes the page.
	 */
	private static class ConfirmClickListener implements View.OnClickListener {
		private final VideoPreViewSettingPage page;
		
		ConfirmClickListener(VideoPreViewSettingPage page) {
			this.page = page;
		}
		
		@Override
		public void onClick(View v) {
			// With no listener set, a tap does nothing.
			if (page.previewTimeSettingListener != null) {
				page.previewTimeSettingListener.onPreviewTimeSetting(page.startTime, page.endTime);
			}
		}
	}
	
	public interface OnPreviewTimeSettingListener {
		/**
		 * Receives the last range the player reported, in the same units it used.
		 */
		public void onPreviewTimeSetting(int startTime, int endTime);
	}
	
}
