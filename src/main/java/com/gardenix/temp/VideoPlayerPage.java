/*
 * Embeds a PLDroid-based video player in a page. The constructor keeps the screen on, builds a
 * stacked view tree around a PlayerView, and wires the player callbacks to helper listener objects
 * that are each built with this page. A caller supplies a path through setVideoSource or
 * setLoaclProxyData. checkNetworkAndPlay then either asks for confirmation on a non-wifi
 * connection or goes straight to startPlay, which loads the path and runs resumePlay. resumePlay
 * and pausePlay keep the overlay, the play icon and the controller in step with playback, while an
 * optional preview window set by previewStart and previewEnd limits where playback resumes.
 * Lifecycle hooks pause on onPause, restore a paused still frame on onResume, resize the player
 * box on rotation, and stop playback and the local proxy server on onClose.
 */
package com.gardenix.temp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.FETVirtualServer;
import com.gardenix.utils.Utils;

import java.io.File;
import com.gardenix.xiake.pro.R;

public class VideoPlayerPage extends BasePage {
	String videoPath = null;
	int aspectRatioFit = 1;
	int aspectRatioDefault = 1;
	PlayerView playerView;
	VideoPlayerController controller;
	/**
	 * Set only by onPause and never cleared in this class, so once the page has been paused by the
	 * lifecycle, every later onResume restores the paused state.
	 */
	private boolean isPausedByLifecycle = false;
	boolean isPrepared = false;
	boolean isClosed = false;
	long lastPosition = 0l;
	boolean isCompleted = false;
	boolean isError = false;
	public static boolean mIsEnd = false;
	private boolean isFullScreen=false;
	/**
	 * Field initializers run before the constructor body, so these click handlers already exist
	 * when buildViews and bindListeners attach them.
	 */
	private View.OnClickListener playClickListener = new PlayClickListener(this);
	private View.OnClickListener reloadClickListener = new ReloadClickListener(this);
	private RelativeLayout rootLayout;
	private TextView loadingText;
	private ProgressBar progressBar;

	ImageView playButton;
	
	ImageButton reloadButton;
	TextView reloadText;
	
	private LinearLayout bufferingLayout;
	private FrameLayout playerContainer;
	LinearLayout overlayLayout;
	
	private LinearLayout errorLayout;
	private Bitmap cachedBitmap;
	/**
	 * Player callbacks are created the same way and are attached in bindListeners; each is
	 * constructed with this page and so has access to the state flags above.
	 */
	private PLMediaPlayer.OnInfoListener infoListener = new InfoListener(this);
	private PLMediaPlayer.OnPreparedListener preparedListener = new PreparedListener(this);
	private PLMediaPlayer.OnErrorListener errorListener = new ErrorListener(this);
	private PLMediaPlayer.OnCompletionListener completionListener = new CompletionListener(this);
	private PLMediaPlayer.OnBufferingUpdateListener bufferingListener = new BufferingUpdateListener(this);
	private PLMediaPlayer.OnSeekCompleteListener seekCompleteListener = new SeekCompleteListener(this);
	private PLMediaPlayer.OnVideoSizeChangedListener videoSizeListener = new VideoSizeChangedListener(this);


	/**
	 * The defaults make the preview window span 0 to Integer.MAX_VALUE, which resumePlay treats as
	 * no limit because any current time of 0 or more falls inside it.
	 */
	public static int TIME_LIMIT_START_DEFAULT = 0;
	public static int TIME_LIMIT_END_DEFAULT = Integer.MAX_VALUE;
	int previewStart = TIME_LIMIT_START_DEFAULT;
	int previewEnd = TIME_LIMIT_END_DEFAULT;
	/**
	 * When true, resumePlay only notifies previewFinishListener instead of starting; continuePlay
	 * is the method here that clears it.
	 */
	boolean isPreviewEnded;
	boolean isRetrying;
	OnPreviewFinishListener previewFinishListener;
	OnPreviewTimeChangeListener previewTimeChangeListener;

	/**
	 * At most one proxy server is held; it is closed before being replaced and again in onClose.
	 */
	private FETVirtualServer virtualServer;
	
	/**
	 * The context must be an Activity, because it is cast to add FLAG_KEEP_SCREEN_ON to its
	 * window; any other context throws ClassCastException here.
	 */
	public VideoPlayerPage(Context context) {
		super(context);
		((Activity) context).getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initPlayer(context);
	}
	
	public VideoPlayerPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		((Activity) context).getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initPlayer(context);
	}
	
	
	/**
	 * Closes any earlier proxy server first so that only one is kept. It then passes the local URL
	 * that the new server returns for netUrl and filePath into setVideoSource, so the same network
	 * check applies.
	 */
	public void setLoaclProxyData(String netUrl,String filePath){
		if(virtualServer != null)
			virtualServer.closeServer();
		virtualServer = new FETVirtualServer();
		String mLocalUrl = virtualServer.getVUrl(netUrl,filePath);
		setVideoSource(mLocalUrl);
	}
	/**
	 * A non-wifi connection combined with a path that is not an existing local file is treated as
	 * a network stream, so a confirmation dialog is shown whose continue and cancel listeners
	 * receive this page. On wifi, or for an existing local file, playback starts at once.
	 * videoPath must be non-null, since new File(null) throws.
	 */
	private void checkNetworkAndPlay() {
		File file = new File(this.videoPath);
		if(!Utils.isWifi() && file != null && !file.exists()) {
			AlertDialog dialog = new AlertDialog(getContext());
			dialog.setMessage("您目前处于非wifi环境，播放视频需要使用流量，是否继续播放？");
			dialog.setNegativeButton("取消", new CancelDialogListener(this));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setPositiveButton("继续", new ContinueDialogListener(this));
			dialog.show();
		} else {	
			this.startPlay();
		}
	}
	
	private void initPlayer(Context context) {
		this.buildViews(this.getContext());
		this.bindListeners(this.getContext());
	}
	
	/**
	 * Loads videoPath and then goes through resumePlay, so the first start also gets the preview
	 * window check and the UI reset.
	 */
	final void startPlay() {
		if(playerView != null) {
			playerView.setVideoPath(this.videoPath);
			this.resumePlay();
		}
	}
	
	
	/**
	 * Builds the tree once. Children of playerContainer stack in the order they are added, bottom
	 * to top: playerView, the buffering indicator, the error area, the dimming overlay and the
	 * play button.
	 */
	private void buildViews(Context context) {
		rootLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The ARGB value 0xCC000000 is black at about 80 percent opacity (0xCC is 204 of 255).
		rootLayout.setBackgroundColor(0xCC000000);
		this.addView(rootLayout, layoutParams);
		
		playerContainer = new FrameLayout(context);
		// The height follows a 16:9 frame derived from the screen width. For a 1080-pixel-wide
		// screen, 1080 * 9 / 16 = 9720 / 16 = 607 after integer division.
		RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getScreenW() * 9 / 16);
		rootLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(playerContainer, rootLayoutParams);
		
		playerView = new PlayerView(context);
		playerView.setBackgroundColor(Color.BLACK);
		playerContainer.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.getScreenW() * 9 / 16));
		
		bufferingLayout = new LinearLayout(context);
		FrameLayout.LayoutParams bufferingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		bufferingLayout.setOrientation(LinearLayout.VERTICAL);

		// Visible from the start, so the indicator shows during the first load; below, the player
		// takes this layout as its buffering indicator.
		bufferingLayout.setVisibility(VISIBLE);
		progressBar = new ProgressBar(context);
		
		
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(Utils.getRealPixel2(80),Utils.getRealPixel2(80)));
		bufferingLayout.addView(progressBar);
		
		loadingText = new TextView(context);
		loadingText.setTextColor(this.getResources().getColor(R.color.white));
		loadingText.setText("努力加载中...");
		loadingText.setTextSize(12);
		loadingText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		loadingText.setVisibility(View.GONE);
		bufferingLayout.addView(loadingText);
		bufferingLayout.setGravity(Gravity.CENTER);
		playerContainer.addView(bufferingLayout, bufferingParams);
		
		playerView.setBufferingIndicator(bufferingLayout);
		
		errorLayout = new LinearLayout(context);
		
		RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		playerContainer.addView(errorLayout, errorParams);
		
		reloadText = new TextView(this.getContext());
		RelativeLayout.LayoutParams reloadTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		reloadText.setText("加载失败，点击重新加载");
		reloadText.setTextColor(Color.WHITE);
		reloadText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		reloadText.setVisibility(View.GONE);
		errorLayout.setGravity(Gravity.CENTER);
		errorLayout.addView(reloadText, reloadTextParams);
		
		FrameLayout.LayoutParams overlayLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		overlayLayout = new LinearLayout(context);
		// The ARGB value 0x4C000000 is black at about 30 percent opacity (76 of 255), used to dim
		// the frame while paused.
		overlayLayout.setBackgroundColor(0x4C000000);
		overlayLayout.setVisibility(View.GONE);
		
		playerContainer.addView(overlayLayout, overlayLayoutParams);

		FrameLayout.LayoutParams playButtonParams = new FrameLayout.LayoutParams(Utils.getRealPixel2(90), Utils.getRealPixel2(90));
		playButtonParams.gravity = Gravity.CENTER;
		playButton = new ImageView(context);
		playButton.setVisibility(View.GONE);
		// Starts with the pause icon. pausePlay and onResume swap in the play icon, and resumePlay
		// swaps it back.
		playButton.setBackgroundResource(R.drawable.video_pause_btn_normal);
		playButton.setOnClickListener(playClickListener);
		playerContainer.addView(playButton, playButtonParams);
	
		controller = new VideoPlayerController(this, context);
		playerView.setMediaController(controller);
		
		AVOptions options = new AVOptions();

		// 0 disables the hardware codec
		options.setInteger("mediacodec", 0);

		// PLDroid option asking the player to begin playback on its own once preparation finishes.
		options.setInteger("start-on-prepared", 1);

		playerView.setAVOptions(options);
	}
	/**
	 * Does nothing unless the player is playing, so a second call changes nothing. Otherwise it
	 * dims the frame, shows the controller with a 0 timeout and switches to the play icon.
	 */
	final void pausePlay() {
		if(playerView.isPlaying()) {
			playerView.pause();
			overlayLayout.setVisibility(VISIBLE);
			controller.show(0);
			playButton.setBackgroundResource(R.drawable.video_play_btn_normal);
		}
	}
	
	/**
	 * Must run after buildViews, because it dereferences playerView and reloadText, which are
	 * created there.
	 */
	private void bindListeners(Context context) {
		playerView.setOnInfoListener(this.infoListener);
		playerView.setOnVideoSizeChangedListener(this.videoSizeListener);
		playerView.setOnBufferingUpdateListener(this.bufferingListener);
		playerView.setOnCompletionListener(this.completionListener);
		playerView.setOnSeekCompleteListener(this.seekCompleteListener);
		playerView.setOnErrorListener(this.errorListener);
		playerView.setOnPreparedListener(this.preparedListener);
		reloadText.setOnClickListener(this.reloadClickListener);
	}
	
	/**
	 * Once a preview has ended, this only notifies the listener and leaves the player untouched.
	 * Otherwise, when a window is set (end differs from start and end is positive) and the current
	 * time lies outside it, playback jumps to previewStart first. For example, with start 10, end
	 * 60 and a current time of 75, it seeks to 10. It then hides the reload and play controls,
	 * starts playback, removes the overlay and shows the controller for 3000.
	 */
	final void resumePlay() {
		if(this.isPreviewEnded){
			if(previewFinishListener != null){
				previewFinishListener.onPreviewFinish();
			}
		}else{
			if(previewEnd !=previewStart && previewEnd > 0 
					&& (playerView.getCurrentTime() < previewStart || playerView.getCurrentTime() > previewEnd)){
				playerView.seekTo(previewStart);
			}
			reloadText.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			playerView.start();
			overlayLayout.setVisibility(GONE);
			controller.show(3000);
			playButton.setBackgroundResource(R.drawable.video_pause_btn_normal);
		}
	}

	
	/* recover(continue) play
	 * clears the preview time limit
	 * */
	public void continuePlay() {
		// Clears both the ended flag and the window before resuming, so resumePlay starts playback
		// instead of notifying the finish listener again.
		this.isPreviewEnded = false;
		this.previewStart = TIME_LIMIT_START_DEFAULT;
		this.previewEnd = TIME_LIMIT_END_DEFAULT;
		this.resumePlay();
	}
	
	/* Mode switching(preview settings \ normal settings)
	 * */
	public void changeToPreviewSetting(boolean isPreviewMode) {
		controller.setPreviewMode(isPreviewMode);
	}
	
	/* Enables or disables changing the screen orientation
	 * */
	public void setChangeScreenEnable(boolean isEnable) {
		controller.setChangeScreenEnable(isEnable);
	}
	
	/**
	 * Stores the window and seeks to startTime at once; later resumePlay calls pull playback back
	 * to startTime whenever it lies outside the window.
	 */
	public void setPreviewTimeLimit(int startTime, int endTime) {
		this.previewStart = startTime;
		this.previewEnd = endTime;
		if(playerView != null) {
			playerView.seekTo(previewStart);
		}
	}
	
	public void setOnPreviewFinishListener(OnPreviewFinishListener listener) {
		this.previewFinishListener = listener;
	}
	
	public void setOnPreviewTimeChangeListener(OnPreviewTimeChangeListener listener) {
		this.previewTimeChangeListener = listener;
	}
	
	/**
	 * Marks the page as full screen and lets the controller enter full screen. It then sets both
	 * the container and the player view to the screen width from Utils as their height; both are
	 * changed because the player view carries its own fixed height from buildViews.
	 */
	public void horizontalScreen() {
		this.isFullScreen=true;
		controller.enterFullScreen();
		RelativeLayout.LayoutParams rootLayoutParams = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
		rootLayoutParams.height = Utils.getScreenW();
		playerContainer.setLayoutParams(rootLayoutParams);
		FrameLayout.LayoutParams rootLayoutParams2 = (FrameLayout.LayoutParams) playerView.getLayoutParams();
		rootLayoutParams2.height = Utils.getScreenW();
		playerView.setLayoutParams(rootLayoutParams2);
	}
	
	
	/**
	 * Volume keys only reveal the controller and still fall through to the base class, so the key
	 * keeps its normal handling there.
	 */
	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			this.controller.show();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			this.controller.show();
		}
		return super.onActivityKeyDown(keyCode, event);
	}
	
	/**
	 * In portrait, stops playback and returns false. In landscape, leaves full screen, clears the
	 * fullscreen and no-limits window flags, requests portrait, and returns true only while
	 * horizontalScreen has not set isFullScreen.
	 */
	@Override
	public boolean onBack() {
		boolean noBack = false;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(playerView != null) {
				playerView.stopPlayback();
			}
			noBack = false;
		} else {
			this.controller.exitFullScreen();
			WindowManager.LayoutParams attrs = ((Activity) this.getContext())
					.getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			((Activity) this.getContext()).getWindow().setAttributes(attrs);
			((Activity) this.getContext()).getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			((Activity) this.getContext())
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if(!isFullScreen){
				noBack = true;
			}
		}
		return noBack;
	}

	/**
	 * Marks the page closed, stops playback and releases the controller, then closes the local
	 * proxy server if one was created.
	 */
	@Override
	public void onClose() {
		this.isClosed = true;
		if(playerView != null) {
			playerView.stopPlayback();
			controller.release();
		}
		if(virtualServer != null)
			virtualServer.closeServer();
	}
	
	/**
	 * Both branches pass 1, because aspectRatioFit and aspectRatioDefault share that value. The
	 * container returns to the centred 16:9 height in portrait and fills the parent otherwise, and
	 * the controller is hidden after every change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			playerView.setDisplayAspectRatioTry(this.aspectRatioFit);
		} else {
			playerView.setDisplayAspectRatioTry(this.aspectRatioDefault);
		}
		
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getScreenW() * 9 / 16);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			playerContainer.setLayoutParams(layoutParams);
		} else {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			playerContainer.setLayoutParams(layoutParams);
		}

		controller.hide();
	}
	
	/**
	 * Pauses and records that the lifecycle caused it. The drawing cache is kept as a still frame
	 * only when no cached bitmap is already on show, so a frame that is displayed is not replaced.
	 */
	@Override
	public void onPause() {
		if(playerView != null) {
			
			playerView.pause();
			isPausedByLifecycle = true;
			if(playerView.getCacheBitmapVisibility() != VISIBLE) {
				cachedBitmap = playerView.getDrawingCache();
			}
		}
	}

	/**
	 * Acts only after onPause. It keeps the player paused, shows the overlay, the controller and
	 * the play icon, and puts back the frame captured in onPause if there is one and it is not
	 * already shown.
	 */
	@Override
	public void onResume() {
		if(isPausedByLifecycle) {
			playerView.pause();
			this.overlayLayout.setVisibility(VISIBLE);
			this.controller.show(0);
			playButton.setVisibility(View.VISIBLE);
			playButton.setBackgroundResource(R.drawable.video_play_btn_normal);
			if(cachedBitmap != null) {
				if(playerView.getCacheBitmapVisibility() != VISIBLE) {
					playerView.setCacheBitmapVisibility(View.VISIBLE);
					playerView.setCacheBitmap(cachedBitmap);
				}
			}
		}
	}
	
	/**
	 * Every new path goes through the network check, so each call may show the data-usage dialog
	 * or start playback at once.
	 */
	public void setVideoSource(String path) {
		this.videoPath = path;
		checkNetworkAndPlay();
	
	}
	
	/**
	 * Called from resumePlay, in place of starting playback, while isPreviewEnded is true.
	 */
	public interface OnPreviewFinishListener {
		void onPreviewFinish();
	}
	
	public interface OnPreviewTimeChangeListener {
		void onPreviewTimeChange(int startTime, int endTime);
	}
	
}
