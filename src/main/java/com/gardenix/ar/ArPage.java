/*
 * Runs a full-screen page that switches between a QR code scanner and an image-target AR view,
 * both fed by one native camera pipeline through ArNativeMethod. The constructor builds the views,
 * then after 100 ms adds the GLView beneath them and registers a native listener. That listener's
 * onFrameImage passes each camera frame to CaptureView for QR decoding, and its onArScanOkCallBack
 * toggles the AR overlay. Tab clicks flip arMode, swap the visible overlay and tell the native
 * side through nativeOnSelectItem; the first switch to AR requests target data, downloads each
 * target image and registers it natively. Flash, pause and wake-lock state live in outer fields
 * that both inner views read and write, and onClose stops listeners, polling, the beep player and
 * the native side.
 */
package com.gardenix.ar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.easyar.engine.EasyAR;

import com.google.zxing.Result;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.common.player.RetryOrBuyView;
import com.gardenix.common.qrcodescan.DecodeHandler;
import com.gardenix.common.qrcodescan.OnHandleDecodeResultListener;
import com.gardenix.common.qrcodescan.ScanView;
import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.LoadingBar;
import com.gardenix.ctrls.Toast;
import com.gardenix.framework.BasePage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.ArData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnFile;
import com.gardenix.utils.dn.DnReq;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ArPage extends BasePage
{
	
	/**
	 * Listener handed to the native layer in initNativeListener; the field keeps a strong
	 * reference to it for the life of the page.
	 */
	private ArNativeMethod.ArListener arListener;
    /**
     * Created only inside the delayed runnable in the constructor, so it stays null for the first
     * 100 ms after construction.
     */
    private GLView glView;
    /**
     * Created once in initNativeListener, acquired in onResume and released in onPause; both check
     * for null because either can run before the delayed setup has built it.
     */
    private PowerManager.WakeLock wakeLock;
    
	private FrameLayout frameLayout;
	private RelativeLayout topBarLayout;
	private CaptureView captureView;
	private ArView arView;
	private LinearLayout tabLayout;
	private IconButton qrButton;
	private IconButton arButton;
	private ImageButton backButton;
	
	/**
	 * Bound to the main looper, so view changes requested by native callbacks run on the UI thread
	 * whatever thread posts them.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Outer listener set through setOnHandleDecodeResultListener; decodeResultHandler forwards a
	 * decoded QR text to it and then closes the page.
	 */
	private OnHandleDecodeResultListener decodeResultListener;
	/**
	 * Targets registered with the native tracker, at most one per target name; after each download
	 * the whole list is passed to nativeLoadNetWork.
	 */
	private List<ArBean> beans = new ArrayList<ArBean>();
	private ArNativeMethod nativeMethod = new ArNativeMethod();
	private DnFile dnFile = new DnFile();
	private ArData arData = new ArData();
	
	/**
	 * arFlashEnabled tracks the AR tab's torch toggle and flashOn the QR tab's; onResume relights
	 * the torch if either is set.
	 */
	private boolean arFlashEnabled, flashOn;
	/**
	 * paused is set in onPause and read in onResume; targetAdded is a scratch flag used only by
	 * the duplicate check in the download callback.
	 */
	private boolean paused, targetAdded;
	/**
	 * arMode is true while the AR tab is shown; noArResult is true after an empty AR data
	 * response, which hides frameLayout until a later success clears it.
	 */
	private boolean arMode, noArResult;
	/**
	 * Only the first switch to AR requests data automatically; any later request comes from the
	 * retry button.
	 */
	private boolean arDataRequested;
	
	/**
	 * Downloaded target images are saved here as the MD5 of the image path without its extension,
	 * plus ".jpg".
	 */
	private static final String targetDir = Utils.getSdcardPath()+"/Dowhat/appdata/ar/target/";
	
    public ArPage(Context context) 
    {
        super(context);
        
        // The context is cast to Activity here and in several later methods, so the page must be
        // built with an Activity context or a ClassCastException is thrown.
        EasyAR.initialize((Activity)context, licenseKey);
        
        initViews(context);

        // A missing camera permission only shows a toast; construction continues and the native
        // pipeline is still started.
        if(!Utils.checkPermission(context, Manifest.permission.CAMERA))
        {
        	Toast.makeText(context, "摄像头权限已被禁止,请开启后再使用扫描", 0).show();
        }		
        
		// The GL surface and native setup are deferred 100 ms on the constructing thread's looper,
		// so glView and wakeLock are still null until this runnable runs.
		new Handler().postDelayed(new Runnable() 
	    {
	           public void run() 
	           {
	        	   FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	   		    	
	   		    	glView = new GLView(getContext());
	   		    	// Index 0 places the camera surface beneath any other child of frameLayout,
	   		    	// and frameLayout was added to the page before captureView and arView, so both
	   		    	// overlays draw over it.
	   		    	frameLayout.addView(glView, 0, lp);
	   		    	glView.setRenderer(new Renderer());
			        // Passing false keeps the GL surface out of the media-overlay layer, below the
			        // ordinary views that draw over the camera image.
			        glView.setZOrderMediaOverlay(false);

	   		    	// The wake lock, the rotation and the listener are set up before nativeInit
	   		    	// runs.
	   		    	initNativeListener(getContext());
	   		    	nativeMethod.nativeInit();
	           }
		  }, 100);
		
        // QR results start out routed to decodeResultHandler, and the QR tab reassigns the same
        // handler when it returns from AR mode.
        captureView.setOnHandleDecodeResultListener(decodeResultHandler);
    }
    
    /**
     * Delivers one successful scan: the outer listener gets the text first, if one is set, and the
     * page then closes itself.
     */
    private OnHandleDecodeResultListener decodeResultHandler = new OnHandleDecodeResultListener()
	{
		
		@Override
		public void onHandleDecodeResult(String result) 
		{
			if(decodeResultListener != null)
				decodeResultListener.onHandleDecodeResult(result);
			Main.getInstance().closePopupPage(ArPage.this);
		}
	};
	
	/**
	 * Children added later draw on top, so the stacking from the bottom up is frameLayout
	 * (camera), captureView, arView, the bottom tab bar and the top bar with the back button.
	 */
	private void initViews(Context context)
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		frameLayout = new FrameLayout(context);
	    frameLayout.setId(Utils.generateViewId());
	    addView(frameLayout, lp);
	    
	    setBackgroundColor(Color.BLACK);
	    
	    lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    captureView = new CaptureView(context);
	    addView(captureView, lp);
	    
	    lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    arView = new ArView(context);
	    arView.setVisibility(View.GONE);
	    addView(arView, lp);
	    
	    lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(160));
	    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    tabLayout = new LinearLayout(context);
	    tabLayout.setId(Utils.generateViewId());
	    tabLayout.setGravity(Gravity.CENTER);
	    addView(tabLayout, lp);
	    
	    lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		topBarLayout = new RelativeLayout(context);
	    addView(topBarLayout, lp);
	    
	    lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(context);
		backButton.setButtonImage(R.drawable.resourcedetail_back_normal, R.drawable.resourcedetail_back_press);
		backButton.setOnClickListener(clickListener);
		topBarLayout.addView(backButton, lp);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Equal weights with MATCH_PARENT widths split the tab bar evenly between the two buttons.
		llp.weight = 1;
		qrButton = new IconButton(context);
		qrButton.setOrientation(LinearLayout.VERTICAL);
		qrButton.setText("扫码");
		qrButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		qrButton.setTextColor(0xfffead20);
		qrButton.setSpace(Utils.getRealPixel2(10));
		qrButton.setButtonImage(R.drawable.qrscan_icon_light, R.drawable.qrscan_icon_light);
		qrButton.setOnClickListener(clickListener);
		tabLayout.addView(qrButton, llp);
		
		llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		llp.weight = 1;
		arButton = new IconButton(context);
		arButton.setOrientation(LinearLayout.VERTICAL);
		arButton.setText("AR");
		arButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		arButton.setTextColor(0xffffffff);
		arButton.setSpace(Utils.getRealPixel2(10));
		arButton.setButtonImage(R.drawable.arscan_icon_gray, R.drawable.arscan_icon_gray);
		arButton.setOnClickListener(clickListener);
		tabLayout.addView(arButton, llp);

	}
	
	private OnClickListener clickListener = new OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			if(v == qrButton)
			{
				// The QR branch acts only when leaving AR mode; a tap on the already-active QR tab
				// just keeps arMode false.
				if(arMode)
				{
					captureView.setOnHandleDecodeResultListener(decodeResultHandler);
					qrButton.setTextColor(0xfffead20);
					qrButton.setButtonImage(R.drawable.qrscan_icon_light, R.drawable.qrscan_icon_light);
					arButton.setTextColor(0xffffffff);
					arButton.setButtonImage(R.drawable.arscan_icon_gray, R.drawable.arscan_icon_gray);
					
					// Turns the AR torch off and clears its flag, so onResume will not relight it
					// on behalf of the AR tab.
					arView.closeFlashLight();
					arFlashEnabled = false;
					
					// Restores the camera layer that onArDataResponse hid after an empty AR data
					// response.
					if(noArResult)
					{
						frameLayout.setVisibility(View.VISIBLE);
					}
					
					// Tells the native side that the QR item is selected, the same value
					// initNativeListener sends at start-up.
					nativeMethod.nativeOnSelectItem(false);
					
					arView.setVisibility(View.GONE);
					captureView.setVisibility(View.VISIBLE);
				}
				arMode = false;
			}
			else if(v == arButton)
			{
				if(!arMode)
				{
					arButton.setTextColor(0xfffead20);
					arButton.setButtonImage(R.drawable.arscan_icon_light, R.drawable.arscan_icon_light);
					qrButton.setTextColor(0xffffffff);
					qrButton.setButtonImage(R.drawable.qrscan_icon_gray, R.drawable.qrscan_icon_gray);
					
					// Clears flashOn as well as the torch, so neither onResume nor the darkness
					// check treats the QR torch as on while AR is shown.
					captureView.closeFlashLight();
					
					captureView.setVisibility(View.GONE);
					arView.setVisibility(View.VISIBLE);
					nativeMethod.nativeOnSelectItem(true);
					
					// AR data is requested automatically only on the first switch to AR; if the
					// response has no targets, retryView's button issues further requests.
					if(!arDataRequested)
					{
						RequestUtils.getArData(arView.arDataListener);
						arDataRequested = true;
					}
				}
				arMode = true;
			}
			else if(v == backButton)
			{
				((Activity)getContext()).onBackPressed();
			}
		}
	};
	
	@Override
	public void onClose() 
	{
		super.onClose();
		
		if(arView.arDataListener != null)
		{
			RequestUtils.removeOnResponseListener(arView.arDataListener);
		}
		
		// Stops the darkness polling, which otherwise reschedules itself every 500 ms for as long
		// as the view lives.
		captureView.closeCallBack();
		
		// beepPlayer is created by playBeep on resume; releasing it and setting it to null frees
		// the media player and lets a later playBeep build a new one.
		if(captureView.beepPlayer != null)
		{
			captureView.beepPlayer.release();
			captureView.beepPlayer = null;
		}
		    	
		// Native teardown comes last, after the Java-side listeners, timers and player have been
		// stopped.
		nativeMethod.nativeDestory();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Sends true only for the natural rotation ROTATION_0; every other rotation, including 180
		// degrees, sends false.
		nativeMethod.nativeRotationChange(((Activity)this.getContext()).getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		// Records that the torch was forced off here, so onResume knows a restore may be needed.
		paused = true;
		// The torch goes off on every pause, but arFlashEnabled and flashOn keep their values so
		// onResume can restore it.
		nativeMethod.nativeOpenFlashLight(false);
		
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        
        EasyAR.onPause();

	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		if(paused)
		{
			// Relights the torch only if one of the tabs had it on; paused is cleared only inside
			// this branch.
			if(arFlashEnabled || flashOn)
			{
				nativeMethod.nativeOpenFlashLight(true);
				paused = false;
			}
		}
	
        // Reacquired on every resume once the delayed setup has created the lock.
        if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
        
        // Rereads the ringer mode, so the beep follows a silent or vibrate setting chosen while
        // the page was paused.
        captureView.onResumePage();

        EasyAR.onResume();

	}
	
	@Override
    public void onStart() 
    {
        super.onStart();
    }
    
    @Override
    public void onStop() 
    {
        super.onStop();
    }
	
	/**
	 * QR scanning overlay with a scan window, an album button, a torch button and a hint. It
	 * decodes the camera frames handed to onPreviewFrame or a picked album image, and beeps and
	 * vibrates when decoding completes.
	 */
	public class CaptureView extends RelativeLayout
	{
		
		private ScanView scanView;
		/**
		 * One decoder serves both camera frames and album images; its completion goes to
		 * decodeCompleteListener, and its isDark result drives the torch button.
		 */
		private DecodeHandler decodeHandler = new DecodeHandler(null);
		private RelativeLayout topLayout;
		private RelativeLayout overlayLayout;
		private RelativeLayout scanLayout;
		private Handler handler = new Handler();
	    private boolean beepEnabled, vibrateEnabled;
	    /**
	     * Beep volume as a fraction of the stream volume, applied to both left and right channels.
	     */
	    private static final float beepVolume = 0.1f;
	    private MediaPlayer beepPlayer;
	    private OnHandleDecodeResultListener decodeResultListener;
	    private IconButton albumButton;
	    private IconButton flashButton;
	    private static final long animDuration = 200;
	    private LoadingBar loadingBar;
		
		public CaptureView(Context context)
		{
			super(context);
			
			initViews(context);
		}
		
		private void initViews(Context context)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			scanLayout = new RelativeLayout(context);
			scanLayout.setLayoutParams(lp);
			addView(scanLayout);
			
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			scanView = new ScanView(context);

			// The scan window is a 484-unit square scaled by getRealPixel2, centred horizontally,
			// 286 units from the top; for example, if both calls returned 484 and 286 on a
			// 1080-pixel-wide screen, left = (1080 - 484) / 2 = 298 and the rect is (298, 286,
			// 782, 770).
			int width = Utils.getRealPixel2(484);
			int height = Utils.getRealPixel2(484);
			
			int left = (Utils.getScreenW() - width) / 2;
			int top = Utils.getRealPixel2(286);
			
			scanView.setFrameRect(new Rect(left, top, left + width, top + height));
			scanLayout.addView(scanView, lp);
			
			// A container of the same size and offset as the scan window, so the loading bar is
			// centred inside the window.
			lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(484), Utils.getRealPixel2(484));
			lp.leftMargin = left;
			lp.topMargin = top;
			RelativeLayout scanLocationLayout = new RelativeLayout(context);
			scanLayout.addView(scanLocationLayout, lp);
			
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			loadingBar = new LoadingBar(context);
			loadingBar.setTextColor(0xffffffff);
			scanLocationLayout.addView(loadingBar, lp);
			loadingBar.setVisibility(View.GONE);
			
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			overlayLayout = new RelativeLayout(context);
			scanLayout.addView(overlayLayout, lp);

			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			topLayout = new RelativeLayout(context);
			overlayLayout.addView(topLayout, lp);
			
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.rightMargin = Utils.getRealPixel2(30);
			albumButton = new IconButton(context);
			albumButton.setText("相册");
			albumButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			albumButton.setTextColor(0xffffffff, 0xffffffff);
			albumButton.setOnClickListener(clickListener);
			topLayout.addView(albumButton, lp);
			
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.topMargin = Utils.getRealPixel2(620);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			flashButton = new IconButton(context);
			flashButton.setId(Utils.generateViewId());
			flashButton.setOrientation(LinearLayout.VERTICAL);
			flashButton.setText("轻点照亮");
			flashButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			flashButton.setTextColor(0xffffffff);
			flashButton.setSpace(Utils.getRealPixel2(14));
			flashButton.setButtonImage(R.drawable.framework_flashlight_open_hover, R.drawable.framework_flashlight_open_hover);
			flashButton.setOnClickListener(clickListener);
			scanLayout.addView(flashButton, lp);
			// Hidden at first; darkCheckRunnable fades it in when the decoder reports darkness or
			// the torch is on.
			flashButton.setVisibility(View.GONE);
			
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
			lp.addRule(RelativeLayout.ABOVE, 10);
			View dividerView = new View(context);
			dividerView.setBackgroundColor(0xff000000);
			overlayLayout.addView(dividerView, lp);
			
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.topMargin = Utils.getRealPixel2(823);
			TextView textView = new TextView(context);
			textView.setText("将取景框对准二维码，即可扫描。");
			textView.setTextColor(0xffffffff);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			scanLayout.addView(textView, lp);
			
			if(!Utils.checkPermission(context, Manifest.permission.CAMERA))
			{
				android.widget.Toast.makeText(context, "拍摄权限已被禁止,请开启后再使用扫描", android.widget.Toast.LENGTH_SHORT).show();
			}
			
			// 图片解码成功的回调函数
			decodeHandler.setOnDecodeCompleteListener(decodeCompleteListener);
			
			// Schedules the first darkness check 500 ms after construction; from then on the
			// runnable reschedules itself.
			checkDark();
		}
		
		/**
		 * Called on each decode completion; the beep needs both the flag and a prepared player,
		 * while vibration needs only its flag and lasts 200 ms.
		 */
		private void playBeepAndVibrate() 
		{
		    if (beepEnabled && beepPlayer != null) 
		    {
		      beepPlayer.start();
		    }
		    if (vibrateEnabled) 
		    {
		      Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		      vibrator.vibrate(200);
		    }
		}

		/**
		 * Builds the beep player lazily, only when beeping is enabled and no player exists yet; on
		 * IOException the player is released and left null, so playBeepAndVibrate skips the sound.
		 */
		private void playBeep() 
		{
		    if (beepEnabled && beepPlayer == null) 
		    {
		    	((Activity)getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		    	beepPlayer = new MediaPlayer();
		    	beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    	beepPlayer.setOnCompletionListener(completionListener);
		    	AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
		    	try 
		    	{
		    		beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		    		file.close();
		    		beepPlayer.setVolume(beepVolume, beepVolume);
		    		beepPlayer.prepare();
		    	} 
		    	catch (IOException e) 
		    	{
		    		beepPlayer.release();
		    		beepPlayer = null;
		    	}
		    }

		}

		/**
		 * Rewinds after each play, so the next start() plays the beep from the beginning.
		 */
		private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() 
		{
		    	
		    @Override
		    public void onCompletion(MediaPlayer mediaPlayer) 
		    {
		    	mediaPlayer.seekTo(0);
		    }
		};
		
		public void checkDark()
		{
			handler.postDelayed(darkCheckRunnable, 500);
		}
		
		/**
		 * Each run reposts itself first through the view rather than through handler, so only the
		 * first run is queued on handler and every later one on the view; closeCallBack removes it
		 * from both queues.
		 */
		private Runnable darkCheckRunnable = new Runnable() 
		{
			
			@Override
			public void run() 
			{
				CaptureView.this.postDelayed(darkCheckRunnable, 500);
				
				// Scanning pauses only when the decoder reports darkness and the torch is off;
				// with the torch on it keeps scanning in the dark.
				if(decodeHandler.isDark() && !flashOn)
				{
					scanView.stopScan();
				}
				else
				{
					scanView.startScan();
				}
				
				// The button stays visible while it is dark or the torch is on; showing it fades
				// it in over 200 ms.
				if(decodeHandler.isDark() || flashOn)
				{
					if(flashButton.getVisibility() != View.VISIBLE)
					{
						flashButton.setVisibility(View.VISIBLE);
						
						AnimationSet set = new AnimationSet(true);
						AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
						anim.setDuration(animDuration);
						set.addAnimation(anim);
						flashButton.startAnimation(set);
					}
				}
				else
				{
					// Visibility is set to GONE only in onAnimationEnd, after the 200 ms fade,
					// which is shorter than the 500 ms check period.
					if(flashButton.getVisibility() != View.GONE && !flashOn)
					{
						AnimationSet set = new AnimationSet(true);
						AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
						anim.setDuration(animDuration);
						set.addAnimation(anim);
						set.setAnimationListener(new Animation.AnimationListener()
						{
							
							@Override
							public void onAnimationStart(Animation animation) 
							{
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) 
							{
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) 
							{
								flashButton.setVisibility(View.GONE);
							}
						});
						flashButton.startAnimation(set);
					}
				}
			}
		};
		
		/**
		 * Both removals are needed because the first run was posted through handler and later runs
		 * through the view itself.
		 */
		public void closeCallBack()
		{
			handler.removeCallbacks(darkCheckRunnable);
			
			removeCallbacks(darkCheckRunnable);
		}
		
		/**
		 * Receives non-empty decode results other than the sentinel text; ArPage always sets it to
		 * decodeResultHandler.
		 */
		public void setOnHandleDecodeResultListener(OnHandleDecodeResultListener l)
		{
			this.decodeResultListener = l;
		}
		
		private OnClickListener clickListener = new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// Toggles the QR torch according to the shared flashOn flag.
				if(v == flashButton)
				{
					if(flashOn)
					{
						closeFlashLight();
					}
					else
					{
						openFlashLight();
					}
				}
				else if(v == albumButton)
				{
					// Opens a single-selection picker; on choose it closes the picker and decodes
					// only the first image, and a null or empty selection just closes the picker.
					final PhotoPickerPage picker = new PhotoPickerPage(getContext());
					picker.setMode(PhotoPickerPage.MODE_SINGLE);
					picker.setOnCancelListener(new PhotoPickerPage.OnCancelListener()
					{
						
						@Override
						public void onCancel(View v) 
						{
							
						}
					});
					picker.setOnChooseListener(new PhotoPickerPage.OnChooseImageListener()
					{
						
						@Override
						public void onChoose(ImageStore.ImageInfo[] imageInfos) 
						{
							Main.getInstance().closePopupPage(picker);
							
							if(imageInfos != null && imageInfos.length > 0)
							{
								// The loading bar stays up until decodeCompleteListener hides it
								// when decoding completes.
								loadingBar.setVisibility(View.VISIBLE);
								loadingBar.setText("正在识别图片中的二维码");
								decodeHandler.decodeImg(imageInfos[0].image);
							}
						}
					});
					Main.getInstance().popupPage(picker);

				}
			}
		};
		
		/**
		 * Uses the same native torch call as ArView, so either view can switch off a torch the
		 * other turned on.
		 */
		public void closeFlashLight()
		{
			flashOn = false;
			nativeMethod.nativeOpenFlashLight(false);
			flashButton.setText("轻点照亮");
			flashButton.setButtonImage(R.drawable.framework_flashlight_open_hover, R.drawable.framework_flashlight_open_hover);
		}

		public void openFlashLight()
		{
			flashOn = true;
			nativeMethod.nativeOpenFlashLight(true);
			flashButton.setText("轻点关闭");
			flashButton.setButtonImage(R.drawable.framework_flashlight_open_normal, R.drawable.framework_flashlight_open_normal);
		}
		
		/**
		 * Maps the scan window from view pixels into camera-frame pixels with integer arithmetic.
		 * For example, with a 1280x720 frame, a 1080x1920 view and window (298, 286, 782, 770):
		 * left = 298*720/1080 = 198, top = 286*1280/1920 = 190, right = 521 and bottom = 513.
		 * Before scanView is laid out its width or height is 0 and the division throws
		 * ArithmeticException.
		 */
		public void onPreviewFrame(byte[] data, int width, int height) 
		{
			Rect frame = new Rect();

			Rect scanFrame = scanView.getFrameRect();
			int screenWidth = scanView.getWidth();
			int screenHeight = scanView.getHeight();
			
			// the camera frame is rotated against the view: the view's x runs along the frame's height
			frame.left = scanFrame.left * height / screenWidth;
			frame.top = scanFrame.top * width / screenHeight;
			
			frame.right = scanFrame.right * height / screenWidth;
			frame.bottom = scanFrame.bottom * width / screenHeight;
			
			decodeHandler.decodeYuv(data, width, height, frame);
		}
		
		/**
		 * Beeping is enabled only in the normal ringer mode, while vibration is enabled on every
		 * resume.
		 */
		public void onResumePage()
		{
			beepEnabled = true;
			AudioManager audioService = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			if(audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
			{
				beepEnabled = false;
			}
		    playBeep();
			vibrateEnabled = true;
		}
		
		/**
		 * Handles results from both camera and album decoding: it always beeps and vibrates first
		 * and hides the loading bar. The sentinel text "yue_err_404" then shows a dialog, empty
		 * text shows a toast, and any other text goes to decodeResultListener.
		 */
		private DecodeHandler.OnDecodeCompleteListener decodeCompleteListener = new DecodeHandler.OnDecodeCompleteListener() 
		{
			
			@Override
			public void onComplete(Result rawResult) 
			{
				playBeepAndVibrate();
				String resultText = rawResult.getText();
				loadingBar.setVisibility(View.GONE);
				if(resultText.equals("yue_err_404"))
				{
					final AlertDialog dialog = new AlertDialog(getContext());
					dialog.setMessage("未在图中发现二维码");
					dialog.setNegativeButton("确定", new OnClickListener()
					{
						
						@Override
						public void onClick(View v) 
						{
							dialog.dismiss();
						}
					});
					dialog.show();
				}
				else if(resultText.equals(""))
				{
					android.widget.Toast.makeText(getContext(), "Scan failed!", android.widget.Toast.LENGTH_SHORT).show();
				}
				else 
				{
					if(decodeResultListener != null)
						decodeResultListener.onHandleDecodeResult(resultText);
				}
			}
		};
		
	}
	
	/**
	 * AR overlay with a torch button, a translucent tip bar at the bottom, a shader area above it,
	 * a full-size loading layer and a retry view. It also requests the target list, downloads each
	 * target image and registers it with the native tracker.
	 */
	public class ArView extends RelativeLayout
	{
		
		private RelativeLayout rootLayout;
		private RelativeLayout shaderLayout;
		private RelativeLayout flashLayout;
		private RelativeLayout tipLayout;
		private RelativeLayout loadingLayout;
		private LoadingBar loadingBar;
		private ArShaderView shaderView;
		private TextView tipText;
		private IconButton flashButton;
		private RetryOrBuyView retryView;
		
		public ArView(Context context)
		{
			super(context);
			
			initViews(context);
		}
		
		private void initViews(Context context)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rootLayout = new RelativeLayout(context);
			addView(rootLayout, lp);
			
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    flashLayout = new RelativeLayout(context);
		    rootLayout.addView(flashLayout, lp);
		    
		    lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.rightMargin = Utils.getRealPixel2(30);
			flashButton = new IconButton(context);
			flashButton.setButtonImage(R.drawable.framework_flashlight_open_hover, R.drawable.framework_flashlight_open_hover);
			flashButton.setOnClickListener(flashClickListener);
			flashLayout.addView(flashButton, lp);
		    
		    lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(240));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			tipLayout = new RelativeLayout(context);
			tipLayout.setId(Utils.generateViewId());
			tipLayout.setBackgroundColor(0x80000000);
			// flashClickListener acts only when v is flashButton, so a tap on the tip bar is taken
			// by tipLayout without any effect.
			tipLayout.setOnClickListener(flashClickListener);
			rootLayout.addView(tipLayout, lp);
			
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    tipText = new TextView(context);
		    tipText.setPadding(0, Utils.getRealPixel2(34), 0, 0);
		    tipText.setTextSize(13);
		    tipText.setTextColor(0xffffffff);
		    tipText.setText("将AR标示图放入框内，开始扫描");
		    tipLayout.addView(tipText, lp);
		    
		    lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		    // shaderLayout and retryView fill the space above the tip bar, which is why tipLayout
		    // is given an id before they are added.
		    lp.addRule(RelativeLayout.ABOVE, tipLayout.getId());
		    shaderLayout = new RelativeLayout(context);
		    shaderLayout.setId(Utils.generateViewId());
		    rootLayout.addView(shaderLayout, lp);
			
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			shaderView = new ArShaderView(context);
			shaderView.setVisibility(View.GONE);
			shaderLayout.addView(shaderView, lp);
			
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			loadingLayout = new RelativeLayout(context);
			loadingLayout.setBackgroundColor(0Xffffff);
			loadingLayout.setVisibility(View.GONE);
		    rootLayout.addView(loadingLayout, lp);
			
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			loadingBar = new LoadingBar(context);
			loadingBar.setText("努力加载中...");
			loadingLayout.addView(loadingBar, lp);
			
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        lp.addRule(RelativeLayout.ABOVE, tipLayout.getId());
	        retryView = new RetryOrBuyView(context);
	        retryView.setVisibility(View.GONE);
	        rootLayout.addView(retryView, lp);
	        
	        // Retry sends the request through the same listener, so its response passes through
	        // onArDataResponse again.
	        retryView.setRetryButton("重试", new OnClickListener()
	        {
				
				@Override
				public void onClick(View v) 
				{
					RequestUtils.getArData(arDataListener);
				}
			});
			
		}
		
		/**
		 * Ignores cached data, shows the loading layer for every request state except FINISH, and
		 * hands responses to onArDataResponse, whose success branch is the only place loading
		 * ends.
		 */
		private OnResponseListener<ArData> arDataListener = new OnResponseListener<ArData>() 
		{
			
			@Override
			public void onCacheCallback(ArData object)
			{
				
			}
			
			@Override
			public void onResponse(ArData responseObject, String msg, int errorCode) 
			{
				onArDataResponse(responseObject, msg, errorCode);
			}
			
			@Override
			public void onRequestStateChange(RequestContoller.RequestState state) 
			{
				if(state != RequestContoller.RequestState.FINISH)
				{
					setLoading(true);
				}
			}
			
			public void onArDataResponse(ArData responseObject, String msg, int errorCode) 
			{
				// A null response, a missing list or an empty list all count as no result: the
				// camera layer is hidden, the tip bar turns opaque black and the retry view
				// appears.
				if(responseObject == null || responseObject.list == null || responseObject.list.length <= 0)
				{
					noArResult = true;
					frameLayout.setVisibility(View.GONE);
					tipLayout.setBackgroundColor(0xff000000);
					retryView.setVisibility(View.VISIBLE);
					
				}
				else
				{
					arData = responseObject;
					
					if(arData != null && arData.list != null && arData.list.length > 0)
					{
						for(int i = 0; i < arData.list.length; i++)
						{
							if(arData.list[i] != null && arData.list[i].image != null && arData.list[i].image.length() > 0)
							{
								String iamgeName;
								String path = arData.list[i].image;
								// For example, an image path "a/b/c.png" yields the name "a/b/c",
								// which is then hashed; a path with no dot makes lastIndexOf
								// return -1, and substring throws StringIndexOutOfBoundsException.
								iamgeName = path.substring(0, path.lastIndexOf("."));
								String targetName = Utils.md5sum(iamgeName);
								Log.e("targetname", iamgeName);
								Log.e("targetname", targetName);
								// Each image is downloaded on its own; registering it as a target
								// happens later, in that download's callback.
								downLoadImage(arData.list[i].image, targetName, arData.list[i].video);
							}
						}
					}
					// Loading ends as soon as all downloads have been started, not when they
					// finish.
					setLoading(false);
				}
			}
		};
		
		/**
		 * Saves the image as name + ".jpg" in targetDir. A finished download with a non-empty path
		 * becomes an ArBean that is registered natively unless a bean with the same name exists.
		 * After every finish, even one with an empty path, the whole list goes to
		 * nativeLoadNetWork if it holds any bean.
		 */
		public void downLoadImage(String path, final String name, final String videoUrl)
		{
			dnFile.dnFile(path, targetDir, name+".jpg" , new DnReq.OnDnListener() 
			{
				
				@Override
				public void onFinish(String id, String path) 
				{
					if(path != null && path.length() > 0)
					{
						ArBean bean = new ArBean();
						bean.setTargetName(name);
						bean.setTargetUrl(path);
						bean.setTargetVideoUrl(videoUrl);
						
						// With beans [A, B] and a new B, i = 0 sets targetAdded true, then i = 1
						// matches, sets it false and breaks, so B is not added; a new C leaves it
						// true and is added.
						if(beans.size() != 0)
						{
							for(int i = 0; i < beans.size(); i++)
							{
								if(beans.get(i).getTargetName().equals(bean.getTargetName()))
								{
									targetAdded = false;
									Log.e("equal", "equal");
									break;
								}
								else
								{
									targetAdded = true;
									Log.e("equal", "notequal");
								}
							}
							if(targetAdded)
							{
								beans.add(bean);
								nativeMethod.nativeLoadImages(bean.getTargetUrl(), bean.getTargetName());
								// Reset so the flag never carries over into the next download
								// callback.
								targetAdded = false;
							}

						}
						else
						{
							beans.add(bean);
							nativeMethod.nativeLoadImages(bean.getTargetUrl(), bean.getTargetName());
						}

					}
					
					if(beans != null && beans.size() > 0)
					{
						nativeMethod.nativeLoadNetWork(beans);
					}
				}
				
				@Override
				public void onProgress(String id, int progress, int total) 
				{
					
				}
			});
		}
		
		/**
		 * true hides the shader view and shows the loading layer; false restores the normal AR
		 * display, clears noArResult, shows the camera layer and hides the retry view.
		 */
		public void setLoading(boolean loading)
		{
			if(loading)
			{
				shaderView.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				noArResult = false;
				tipLayout.setBackgroundColor(0x80000000);
				frameLayout.setVisibility(View.VISIBLE);
				shaderView.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				retryView.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Toggles the AR torch and keeps arFlashEnabled in step, the flag that onResume reads.
		 */
		private OnClickListener flashClickListener = new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				if(v == flashButton)
				{
					if(arFlashEnabled)
					{
						arFlashEnabled = false;
						closeFlashLight();
					}
					else
					{
						arFlashEnabled = true;
						openFlashLight();
					}
				}
				
			}
		};
		
		/**
		 * Called from the native onArScanOkCallBack: true hides the shader area and tip bar, false
		 * shows them, and the change is posted to the main looper.
		 */
		public void showOrHideView(final boolean hide)
		{
			mainHandler.post(new Runnable() 
			{
				
				@Override
				public void run()
				{
					if(hide)
					{
						shaderLayout.setVisibility(View.GONE);
						tipLayout.setVisibility(View.GONE);
					}
					else
					{
						shaderLayout.setVisibility(View.VISIBLE);
						tipLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		
		/**
		 * Unlike CaptureView's version, these do not touch any flag; the click listener and the QR
		 * tab update arFlashEnabled themselves.
		 */
		public void closeFlashLight()
		{
			nativeMethod.nativeOpenFlashLight(false);
			flashButton.setButtonImage(R.drawable.framework_flashlight_open_hover, R.drawable.framework_flashlight_open_hover);
		}

		public void openFlashLight()
		{
			nativeMethod.nativeOpenFlashLight(true);
			flashButton.setButtonImage(R.drawable.framework_flashlight_open_normal, R.drawable.framework_flashlight_open_normal);
		}
	}
	
	private String licenseKey = "YOUR_EASYAR_LICENSE_KEY";
	
	/**
	 * Runs once from the delayed constructor runnable. The null check keeps a later call from
	 * replacing a lock that is already held. It sends the first rotation, registers the callbacks
	 * and leaves the native side in QR mode.
	 */
	private void initNativeListener(Context context) 
	{
		if (wakeLock == null) 
		{
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
            // ON_AFTER_RELEASE keeps it on briefly after release; the lock itself is acquired only
            // in onResume.
            wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK  | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "ARPlayer Lock");
        }

		nativeMethod.nativeRotationChange(((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0);
		
		arListener = new ArNativeMethod.ArListener() 
		{
			
			@Override
			public void onFrameImage(byte[] buff, int dw, int dh, int channels) 
			{
				// Passes along every frame it receives without checking arMode; the channels
				// argument is ignored.
				captureView.onPreviewFrame(buff, dw, dh);
			}

			@Override
			public void onArScanOkCallBack(boolean scanAR) 
			{
				if(arView != null)
				{
					arView.showOrHideView(scanAR);
				}
			}

			@Override
			public void onQrScanOkCallBack(String result)
			{
				// Native QR results are only logged; the results that close the page come from
				// CaptureView's decoder.
				Log.e("code", result);
			}
		};
		nativeMethod.nativeSetListener(arListener);
		nativeMethod.nativeOnSelectItem(false);
		
	}
	
	/**
	 * Receives the decoded QR text just before the page closes itself.
	 */
	public void setOnHandleDecodeResultListener(OnHandleDecodeResultListener l)
	{
		this.decodeResultListener = l;
	}
}
