/*
 * Self-contained video view that builds the same stacked player layout as VideoPlayerPage, adds a
 * cover image and listens for connectivity broadcasts. Each constructor registers a
 * CONNECTIVITY_CHANGE receiver and builds the views. initialize then uses the current network to
 * decide whether to bind the player callbacks and whether the player or the cover is shown. The
 * host drives playback: setVideoSource loads a path, setStartPlay or togglePlay runs it, and
 * setBitmap swaps the loading indicator for a cover and play button. The host also forwards back,
 * pause, resume, rotation and close events, and only onClose unregisters the receiver.
 */
package com.gardenix.temp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class VideoPlayerView extends RelativeLayout
{
	public static boolean	mIsEnd = false;
	
	String						videoPath			= null;
	int							aspectRatioFit		= 1;
	int							aspectRatioDefault	= 1;
	VideoPlayerViewController	controller;
	PlayerView					playerView;
	
	boolean						isPaused			= false;
	boolean						isPrepared			= false;
	boolean						isClosed			= false;
	long						lastPosition		= 0l;
	int							isError				= 0;
	boolean						isCompleted			= false;
	/**
	 * Set right after registration; onClose checks it, together with a non-null receiver, before
	 * unregistering.
	 */
	private Boolean				isReceiverRegistered = false;
	
	private OnClickListener		playClickListener	= new VideoPlayerViewPlayClickListener(this);
	private OnClickListener		reloadClickListener	= new VideoPlayerViewReloadClickListener(this);
	
	private RelativeLayout		rootLayout;
	private TextView			loadingText;
	private ProgressBar			progressBar;
	
	ImageView					playButton;
	ImageView					coverImage;
	
	
	TextView					reloadText;
	
	LinearLayout				bufferingLayout;
	private FrameLayout			playerContainer;
	LinearLayout				overlayLayout;
	
	private LinearLayout		errorLayout;
	private Bitmap				cachedBitmap;
	/**
	 * Kept so that the same context object both registers and unregisters the receiver.
	 */
	private Context 			context;
	
	
	/**
	 * Public player callbacks built at field initialization with this view; only initOnClick
	 * attaches them.
	 */
	public PLMediaPlayer.OnInfoListener				mOnInfoListener					= new VideoPlayerViewInfoListener(this);
	public PLMediaPlayer.OnPreparedListener			mOnPreparedListener				= new VideoPlayerViewPreparedListener(this);
	public PLMediaPlayer.OnErrorListener			mOnErrorListener				= new VideoPlayerViewErrorListener(this);
	public PLMediaPlayer.OnCompletionListener		mOnCompletionListener			= new VideoPlayerViewCompletionListener(this);
	public PLMediaPlayer.OnBufferingUpdateListener	mOnBufferingUpdateListener		= new VideoPlayerViewBufferingUpdateListener(this);
	public PLMediaPlayer.OnSeekCompleteListener		mOnSeekCompleteListener			= new VideoPlayerViewSeekCompleteListener(this);
	public PLMediaPlayer.OnVideoSizeChangedListener	mOnVideoSizeChangedListener		= new VideoPlayerViewVideoSizeChangedListener(this);
	/**
	 * Created at field initialization, so it exists before any constructor calls
	 * registerNetworkReceiver.
	 */
	private BroadcastReceiver						networkReceiver					= new NetworkChangeReceiver(this);
	private IntentFilter							intentFilter;
	
	/**
	 * All three constructors run the same steps in the same order; the context field is assigned
	 * first because registerNetworkReceiver reads the field, not its parameter.
	 */
	public VideoPlayerView(Context context)
	{
		super(context);
		this.context = context;
		this.registerNetworkReceiver(context);
		this.initViews(context);
		this.initialize(context);
	}
	
	public VideoPlayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		this.registerNetworkReceiver(context);
		this.initViews(context);
		this.initialize(context);
	}
	
	public VideoPlayerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		this.registerNetworkReceiver(context);
		this.initViews(context);
		this.initialize(context);
	}
	
	/**
	 * Uses this.context rather than the parameter, so the field must already be set when this
	 * runs.
	 */
	private void registerNetworkReceiver(Context context) {
		this.intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		this.context.registerReceiver(this.networkReceiver, intentFilter);
		this.isReceiverRegistered = true;
	}
	
	/**
	 * Attaches every player callback and the reload click. initialize calls it only when a network
	 * is present, so without one the player has no callbacks.
	 */
	public void initOnClick(Context context)
	{
		playerView.setOnInfoListener(mOnInfoListener);
		playerView.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
		playerView.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
		playerView.setOnCompletionListener(mOnCompletionListener);
		playerView.setOnSeekCompleteListener(mOnSeekCompleteListener);
		playerView.setOnErrorListener(mOnErrorListener);
		playerView.setOnPreparedListener(mOnPreparedListener);
		reloadText.setOnClickListener(reloadClickListener);
		
	}
	
	/**
	 * Children of playerContainer stack bottom to top as player view, buffering indicator, error
	 * area, dimming overlay, cover image and play button, so the cover sits over the video and the
	 * play button sits above everything.
	 */
	public void initViews(Context context) {
		rootLayout = new RelativeLayout(context);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Fully opaque black, unlike the translucent backdrop in VideoPlayerPage.
		rootLayout.setBackgroundColor(0xFF000000);
		this.addView(rootLayout, layoutParams);
		
		playerContainer = new FrameLayout(context);
		playerContainer.setId(2);
		// Same 16:9 rule as the page, for example 1080 * 9 / 16 = 607. The player view inside
		// fills the container, so only the container is resized on rotation.
		LayoutParams rootLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getScreenW()*9/16);
		rootLayout.addView(playerContainer, rootLayoutParams);
		
		playerView = new PlayerView(context);
		// Hidden until initialize finds wifi; on other networks the cover image is shown instead.
		playerView.setVisibility(View.GONE);
		playerView.setBackgroundColor(Color.BLACK);
		playerContainer.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		bufferingLayout = new LinearLayout(context);
		FrameLayout.LayoutParams bufferingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		bufferingLayout.setOrientation(LinearLayout.VERTICAL);
		bufferingLayout.setVisibility(GONE);
		progressBar = new ProgressBar(context);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(Utils
				.getRealPixel2(80), Utils.getRealPixel2(80)));
		bufferingLayout.addView(progressBar);
		loadingText = new TextView(context);
		loadingText.setTextColor(this.getResources().getColor(
				R.color.white));
		loadingText.setText("努力加载中...");
		loadingText.setTextSize(12);
		loadingText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		loadingText.setVisibility(View.GONE);
		bufferingLayout.addView(loadingText);
		bufferingLayout.setGravity(Gravity.CENTER);
		playerContainer.addView(bufferingLayout, bufferingParams);
		playerView.setBufferingIndicator(bufferingLayout);
		
		errorLayout = new LinearLayout(context);
		
		RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		playerContainer.addView(errorLayout, errorParams);
		
		reloadText = new TextView(getContext());
		RelativeLayout.LayoutParams reloadTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		reloadText.setText("加载失败，点击重新加载");
		reloadText.setTextColor(Color.WHITE);
		reloadText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		reloadText.setVisibility(View.GONE);
		errorLayout.setGravity(Gravity.CENTER);
		errorLayout.addView(reloadText, reloadTextParams);
		
		FrameLayout.LayoutParams overlayLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		

		overlayLayout = new LinearLayout(getContext());
		// Black at about 30 percent opacity (76 of 255), dimming the frame while paused.
		overlayLayout.setBackgroundColor(0x4C000000);
		overlayLayout.setVisibility(View.GONE);
		playerContainer.addView(overlayLayout, overlayLayoutParams);
		
		coverImage = new ImageView(getContext());
		coverImage.setVisibility(View.GONE);
		playerContainer.addView(coverImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		FrameLayout.LayoutParams playButtonParams = new FrameLayout.LayoutParams(Utils.getRealPixel2(90),Utils.getRealPixel2(90));
		playButtonParams.gravity = Gravity.CENTER;
		playButton = new ImageView(getContext());
		playButton.setVisibility(View.GONE);
		// Starts with the play icon; initialize switches to the pause icon on wifi, and togglePlay
		// swaps between the two.
		playButton.setBackgroundResource(R.drawable.video_play_btn_normal);
		playButton.setOnClickListener(playClickListener);
		playerContainer.addView(playButton, playButtonParams);
		
		controller = new VideoPlayerViewController(this, context);
		playerView.setMediaController(controller);
		
		AVOptions options = new AVOptions();

		// 0 disables the hardware codec
		options.setInteger("mediacodec", 0);

		// PLDroid option asking the player to begin playback once preparation finishes.
		options.setInteger("start-on-prepared", 1);

		playerView.setAVOptions(options);
	}
	
	/**
	 * With no network, nothing is bound or shown. On a non-wifi network it sets PlayerPage.mIsWifi
	 * to false, binds the callbacks and shows the loading indicator over the cover, with the
	 * player left hidden. On wifi it binds the callbacks, shows the indicator and the player, and
	 * sets the pause icon.
	 */
	public void initialize(Context context) {
		if(Utils.hasNetwork(context)) {
			if(!Utils.isWifi()){
				PlayerPage.mIsWifi = false;
				this.initOnClick(context);
				bufferingLayout.setVisibility(View.VISIBLE);
				coverImage.setVisibility(View.VISIBLE);
			}else{
				this.initOnClick(context);
				bufferingLayout.setVisibility(View.VISIBLE);
				playerView.setVisibility(View.VISIBLE);
				playButton.setBackgroundResource(R.drawable.video_pause_btn_normal);
			}
		}
	}
	
	/**
	 * First hides any still frame that onResume put up, then flips state. Pausing dims the frame
	 * and shows the controller with 0; starting clears the dimming and shows it for 3000. The play
	 * icon is swapped to match in both cases.
	 */
	public void togglePlay()
	{
		playerView.setCacheBitmapVisibility(View.GONE);
		if (playerView.isPlaying())
		{
			playerView.pause();
			overlayLayout.setVisibility(VISIBLE);
			controller.show(0);
			playButton.setBackgroundResource(R.drawable.video_play_btn_normal);
		}
		else
		{
			playerView.start();
			overlayLayout.setVisibility(GONE);
			controller.show(3000);
			playButton.setBackgroundResource(R.drawable.video_pause_btn_normal);
		}
	}
	
	/**
	 * In portrait, stops playback and returns false. In landscape, leaves full screen, clears the
	 * fullscreen and no-limits window flags, requests portrait and returns true.
	 */
	public boolean onBack()
	{
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if(playerView != null) {
				playerView.stopPlayback();
			}
			return false;
		}
		else
		{
			this.controller.exitFullScreen();
			WindowManager.LayoutParams attrs = ((Activity) this.getContext()).getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			((Activity) this.getContext()).getWindow().setAttributes(attrs);
			((Activity) this.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			((Activity) this.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		return true;
	}
	
	/**
	 * The receiver is set to null after unregistering, so a second onClose skips that step;
	 * stopPlayback and release still run on every call.
	 */
	public void onClose()
	{
		if(playerView != null) {
			playerView.stopPlayback();
		}
		if(controller != null) {
			controller.release();
		}
		
		if(isReceiverRegistered && networkReceiver!=null)
		{
			context.unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
		
	}

	/**
	 * Unlike the page version, this records no flag. The drawing cache is captured only when no
	 * still frame is already shown.
	 */
	public void onPause()
	{
		if(playerView != null) {
			playerView.pause();
			if(playerView.getCacheBitmapVisibility() != VISIBLE) {
				cachedBitmap = playerView.getDrawingCache();
			}
		}
	}
	
	/**
	 * Runs on every call: the player is paused and the paused UI shown even if nothing was
	 * playing. The frame saved by onPause is then displayed if there is one and it is not already
	 * visible.
	 */
	public void onResume()
	{
		playerView.pause();
		this.overlayLayout.setVisibility(View.VISIBLE);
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
	
	/**
	 * The caller supplies the orientation. The aspect ratio is 1 on both branches because the two
	 * fields share that value. The container returns to the 16:9 height in portrait and fills the
	 * parent otherwise.
	 */
	public void onScreenChanged(int orientation)
	{
		controller.hide();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			playerView.setDisplayAspectRatioTry(this.aspectRatioFit);
		} else {
			playerView.setDisplayAspectRatioTry(this.aspectRatioDefault);
		}

		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getScreenW()*9/16);
			playerContainer.setLayoutParams(layoutParams);
		}
		else
		{
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			playerContainer.setLayoutParams(layoutParams);
		}	
	}
	
	/**
	 * A null bitmap leaves the current cover in place but still reveals the play button and hides
	 * the loading indicator. The cover itself is visible only if initialize made it so.
	 */
	public void setBitmap(Bitmap bitmap) {
		if(bitmap != null) {
			coverImage.setImageBitmap(bitmap);
		}
		if(playButton != null) {
			playButton.setVisibility(View.VISIBLE);
		}
		if(bufferingLayout != null) {
			bufferingLayout.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * Shows the controller with its default timeout when a controller exists.
	 */
	public void setKeyDown() {
		if (this.controller != null) {
			this.controller.show();
		}
	}
	
	/**
	 * Only loads the path. Unlike the page version, there is no network prompt here and no start
	 * or resume call.
	 */
	public void setVideoSource(String path) {
		this.videoPath = path;
		if(playerView != null) {
			playerView.setVideoPath(this.videoPath);
		}
	}
	
	/**
	 * Starts the player directly without changing the overlay, the play icon or the controller.
	 */
	public void setStartPlay()
	{
		playerView.start();
	}
	
}
