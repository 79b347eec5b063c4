/*
 * Wraps one of two player widgets from the PLDroid player library in a FrameLayout, chosen by API
 * level: PLVideoTextureView from API 14 on, PLVideoView below. An ImageView overlay, cacheImage,
 * is stacked above the player and starts hidden. Every playback method tests sdkVersion and
 * forwards to the one widget that was created, while the other field stays null, so each branch
 * must use the same test as initView. getDrawingCache takes the current frame from the
 * texture-based widget through reflection.
 */
package com.gardenix.temp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.pili.pldroid.player.widget.PLVideoView;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Reflect;

public class PlayerView extends FrameLayout{
	/**
	 * Read once; 14 is the API level from which Android has TextureView, which the texture-based
	 * widget needs.
	 */
	private int sdkVersion = android.os.Build.VERSION.SDK_INT;
	private PLVideoTextureView textureView;
	private PLVideoView videoView;
	private ImageView cacheImage;
	public PlayerView(Context context) {
		super(context);
		initView(context);
	}
	
	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}
	
	/**
	 * cacheImage is created on both API branches, so this and the other overlay methods always
	 * have it.
	 */
	public int getCacheBitmapVisibility() {
		return cacheImage.getVisibility();
	}
	
	public long getCurrentTime() {
		return sdkVersion >= 14 ?  textureView.getCurrentPosition() : videoView.getCurrentPosition();
	}
	
	@Override
	public Bitmap getDrawingCache() {
		// Below API 14 this always returns null. From 14 on, "getTextureView" is called on the
		// widget and "getBitmap" on what it returns, and the result is cast to Bitmap.
		Bitmap bitmap = null;
		if (sdkVersion >= 14) {
			Object obj = Reflect.callMethod(textureView, "getTextureView");
			bitmap = (Bitmap) Reflect.callMethod(obj, "getBitmap");
		}
		return bitmap;
	}
	
	/**
	 * The player is added before cacheImage, and FrameLayout draws children in that order, so the
	 * overlay covers the video when shown.
	 */
	public void initView(Context context) {
		
		if (sdkVersion >= 14) {
			PLog.out("dddd------>=14");
			LayoutParams videoPLayerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			textureView = new PLVideoTextureView(context);
			addView(textureView, videoPLayerParams);
			
			cacheImage = new ImageView(getContext());
			cacheImage.setVisibility(View.GONE);
			addView(cacheImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		} else {
			PLog.out("dddd------<--14");
			LayoutParams videoPLayerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			videoView = new PLVideoView(context);
		
			addView(videoView, videoPLayerParams);
			
			cacheImage = new ImageView(getContext());
			cacheImage.setVisibility(View.GONE);
			addView(cacheImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
		}
	}
	
	
	/*****************************************************
	 **************** video params *********************
	 *****************************************************/
	public boolean isPlaying() {
		// Reads the state of whichever widget initView created.
		return sdkVersion >= 14 ? textureView.isPlaying() : videoView.isPlaying();
	}
    public void pause() {
    	if (sdkVersion >= 14) {
    		textureView.pause();
    	} else {
    		videoView.pause();
    	}
    }
    public void seekTo(long timestamp) {
    	if (sdkVersion >= 14) {
    		textureView.seekTo(timestamp);
    	} else {
    		videoView.seekTo(timestamp);
    	}
    }
    public void setAVOptions(AVOptions options) {
    	if (sdkVersion >= 14) {
    		textureView.setAVOptions(options);
    	} else {
    		videoView.setAVOptions(options);
    	}
    }
    @Override
    public void setBackgroundColor(int color) {
    	if (sdkVersion >= 14) {
    		textureView.setBackgroundColor(color);
    	} else {
    		videoView.setBackgroundColor(color);
    	}
    }
    public void setBufferingIndicator(View v) {
    	if (sdkVersion >= 14) {
    		textureView.setBufferingIndicator(v);
    	} else {
    		videoView.setBufferingIndicator(v);
    	}
    }
    /**
     * The bitmap appears only once setCacheBitmapVisibility makes the overlay visible.
     */
    public void  setCacheBitmap(Bitmap bitmap) {
    	cacheImage.setImageBitmap(bitmap);
    }
    public void  setCacheBitmapVisibility(int visibility) {
    	cacheImage.setVisibility(visibility);
    }
    /**
     * Forwards to the widget's setDisplayAspectRatio under both API branches.
     */
    public void setDisplayAspectRatioTry(int aspectRatio) {
    	if (sdkVersion >= 14) {
    		textureView.setDisplayAspectRatio(aspectRatio);
    	} else {
    		videoView.setDisplayAspectRatio(aspectRatio);
    	}
    }
    public void setMediaController(IMediaController controller) {
    	if (sdkVersion >= 14) {
    		textureView.setMediaController(controller);
    	} else {
    		videoView.setMediaController(controller);
    	}
    }
    public void setOnBufferingUpdateListener(PLMediaPlayer.OnBufferingUpdateListener listener) {
    	if (sdkVersion >= 14) {
    		textureView.setOnBufferingUpdateListener(listener);
    	} else {
    		videoView.setOnBufferingUpdateListener(listener);
    	}
    }
    public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener listener) {
    	if (sdkVersion >= 14) {
    		textureView.setOnCompletionListener(listener);
    	} else {
    		videoView.setOnCompletionListener(listener);
    	}
    }
    public void setOnErrorListener(PLMediaPlayer.OnErrorListener listener) {
    	if (sdkVersion >= 14) {
    		textureView.setOnErrorListener(listener);
    	} else {
    		videoView.setOnErrorListener(listener);
    	}
    }
    public void setOnInfoListener(PLMediaPlayer.OnInfoListener listener) {
    	if (sdkVersion >= 14) {
    		textureView.setOnInfoListener(listener);
    	} else {
    		videoView.setOnInfoListener(listener);
    	}
    }
    public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener listener) {
    	if (sdkVersion >= 14) {
    		textureView.setOnPreparedListener(listener);
    	} else {
    		videoView.setOnPreparedListener(listener);
    	}
    }
    public void setOnSeekCompleteListener(PLMediaPlayer.OnSeekCompleteListener listener) {
    	if (sdkVersion >= 14) {
    		textureView.setOnSeekCompleteListener(listener);
    	} else {
    		videoView.setOnSeekCompleteListener(listener);
    	}
    }
    public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener listener) {
    	if (sdkVersion >= 14) {
    		textureView.setOnVideoSizeChangedListener(listener);
    	} else {
    		videoView.setOnVideoSizeChangedListener(listener);
    	}
    }
    public void setVideoPath(String path) {
    	if (sdkVersion >= 14) {
    		textureView.setVideoPath(path);
    	} else {
    		videoView.setVideoPath(path);
    	}
    }
    @Override
    public void setVisibility(int visibility) {
    	// Applies to the frame itself and to the inner widget, so the widget's visibility follows
    	// the frame's.
    	super.setVisibility(visibility);
    	if (sdkVersion >= 14) {
    		textureView.setVisibility(visibility);
    	} else {
    		videoView.setVisibility(visibility);
    	}
    }
    public void start() {
    	if (sdkVersion >= 14) {
    		textureView.start();
    	} else {
    		videoView.start();
    	}
    }
    public void stopPlayback() {
    	// Forwards to the created widget's stopPlayback; the cache overlay is left as it is.
    	if (sdkVersion >= 14) {
    		textureView.stopPlayback();
    	} else {
    		videoView.stopPlayback();
    	}
    }
}
