/*
 * Shows a video full page: a top bar with a back button and an empty title above a VideoPlayerView
 * that stays hidden until setPageInfo supplies the source. The screen is kept on from construction
 * until onClose. setPageInfo records in the static mIsWifi whether the device is on Wi-Fi, starts
 * asyncTask when it is not, gives the source to the view and calls initialize on it unless mIsInit
 * was set while building the views. Back, volume keys, orientation changes, pause and resume are
 * all forwarded to the view.
 */
package com.gardenix.temp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Reflect;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.util.HashMap;

public class PlayerPage extends BasePage {
	private String videoSource; 
	VideoPlayerView videoView;
	private TextView titleView;
	private RelativeLayout controlLayout;
	ImageButton backButton;
	String pageInfo;
	public static boolean mIsWifi = true;
	
	public PlayerPage(Context context) {
		super(context);
		((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		init(context);
	}
	
	public PlayerPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		init(context);
	}
	
	public PlayerPage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		init(context);
	}
	
	private void init(Context context) {
		
		initViews(context);
	}
	

	/*
	 * 初始化视图
	 */
	private void initViews(Context context) {
		
		// mIsInit becomes true only when a network is present at build time, and then setPageInfo
		// skips videoView.initialize. The field's own "= false" initializer runs before this
		// constructor body, so it does not undo this.
		if (Utils.hasNetwork(getContext())) {
			mIsInit = true;
		}
		setBackgroundColor(0xffededed);
		RelativeLayout.LayoutParams thisLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		controlLayout = new RelativeLayout(context);
		controlLayout.setId(1);
		RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel(100));
		topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		View bg = new View(context);
		bg.setBackgroundResource(R.drawable.framework_topbar_bg);
		controlLayout.addView(bg, bgParams);
		RelativeLayout.LayoutParams backBtn_Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		backBtn_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtn_Params.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		backButton.setOnClickListener(backClickListener);
		controlLayout.addView(backButton, backBtn_Params);
		RelativeLayout.LayoutParams title_tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		title_tv_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(context);
		titleView.setText("");
		titleView.setTextColor(0xff333333);
		titleView.setTextSize(18);
		controlLayout.addView(titleView, title_tv_params);
		this.addView(controlLayout, topLayoutParams);
		videoView = new VideoPlayerView(context);
		videoView.setId(2);
		videoView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		contentLayoutParams.addRule(RelativeLayout.BELOW, controlLayout.getId());
		this.addView(videoView, contentLayoutParams);
	}
	
	
	private View.OnClickListener backClickListener = new PlayerBackClickListener(this);
	
	
	/**
	 * Returns null when the source cannot be read or no frame is found; exceptions are caught and
	 * the retriever is released in all cases. From API 14 the setDataSource overload that takes a
	 * header map is called through Reflect with an empty map, and getFrameAtTime() with no
	 * argument lets the retriever choose the frame.
	 */
	public Bitmap createVideoThumbnail(String url, int width, int height) {
	    Bitmap bitmap = null;
	    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	    try {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	        	Reflect.callMethod(retriever, "setDataSource", url, new HashMap<String, String>());
	        } else {
	            retriever.setDataSource(url); 
	        }
	        bitmap = retriever.getFrameAtTime();
	    } 
	    catch(IllegalArgumentException ex) {
	    }
	    catch (RuntimeException ex) {
	    }
	    finally {
	      try {
	          retriever.release();
	      } catch (Exception ex) {
	    	  
	      }
	    }
	    return bitmap;
	 }
	
	@Override
	public boolean onBack() {
		return videoView != null ? videoView.onBack() : super.onBack();
	}
	
	@Override
	public void onClose() {
		// Clears the keep-screen-on flag that each constructor added.
		mIsInit = false;
		((Activity)getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (videoView != null) 
			videoView.onClose();
		super.onClose();
	}


	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys call setKeyDown on the view, and the event is still passed to the base
		// page.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (videoView != null)
				videoView.setKeyDown();
		}else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (videoView != null)
				videoView.setKeyDown();
		}
		return super.onActivityKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Portrait shows the top bar and sends 1 to the view; any other orientation hides it and
		// sends 0.
		int orientation = getResources().getConfiguration().orientation;
		if (videoView != null) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				controlLayout.setVisibility(View.VISIBLE);
				videoView.onScreenChanged(1);
			} else {
				controlLayout.setVisibility(View.GONE);
				videoView.onScreenChanged(0);
			}
		}
	}
	
	/**
	 * Set only when a pause actually reached the view, so onResume resumes playback only after a
	 * matching pause.
	 */
	private boolean paused = false;
	@Override
	public void onPause() {
		if (videoView != null) {
			paused = true;
			videoView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (videoView != null && paused) {
			paused = false;
			videoView.onResume();
		}
		super.onResume();
	}

	/**
	 * 设置页面信息（视频地址）
	 */
	public void setPageInfo(String pageInfo) {
		if (pageInfo != null) {
			this.pageInfo = pageInfo;
			PLog.out(this.pageInfo);
			
			// An AsyncTask instance can be executed only once, so this branch can be taken once
			// per page.
			if (!Utils.isWifi()) {
				mIsWifi = false;
				asyncTask.execute();
			}else {
				mIsWifi = true;
			}
			setVideoSource(this.pageInfo);
			videoView.setVisibility(View.VISIBLE);
			if (!mIsInit) {
				videoView.initialize(getContext());
			}
		}
	}
	
	/**
	 * mIsWifi, by contrast, is static, so the latest setPageInfo call on any PlayerPage sets it
	 * for all of them.
	 */
	public boolean mIsInit = false;
	public AsyncTask<Integer, Integer, Bitmap> asyncTask = new VideoThumbnailTask(this);
	
	
	
	
	/**
	 * The source is always stored, even when the view is missing.
	 */
	public void setVideoSource(String source) {
		videoSource = source;
		if (videoView != null) {
			videoView.setVideoSource(videoSource);
			PLog.out(videoSource);
		}
	}
}
