/*
 * Shows a bottom share sheet over the Activity's content area, on a dimmed full-screen overlay
 * that slides in and out with animations. Subclasses supply the image bitmap, its file path and a
 * loading indicator. A share tap records the chosen target and fetches both values on a worker
 * thread between showLoading and hideLoading. Then, on the main thread, it calls the matching
 * ShareReflect method. The removed and hiding flags, set by the animation listeners, stop dismiss
 * from starting a second slide-out, while show and isShowing look the content view up by id. The
 * usual order is: construct, setShareItems, optionally setCancelable, then show.
 */
package com.gardenix.common.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public abstract class BigImageShareAlert implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Share targets held in pendingAction between the tap and runPendingAction.
	 */
	private static final int ACTION_SHARE_QQ = 0;
	private static final int ACTION_SHARE_SINA = 1;
	private static final int ACTION_SHARE_WX_FRIEND = 2;
	private static final int ACTION_SHARE_WX_MOMENTS = 3;
	
	/**
	 * -1 means no pending share; runPendingAction sets it back to -1 after dispatching.
	 */
	private int pendingAction = -1;
	private Context context;
	/**
	 * Bound to the main looper, so the worker thread and the share callbacks can update views and
	 * show toasts through it.
	 */
	private Handler handler;
	private ViewGroup contentParent;
	private FrameLayout dimOverlay;
	private FrameLayout sheetContainer;
	private Animation showAnimation;
	private Animation hideAnimation;
	private int contentViewId;
	private MenuButton wechatFriendButton;
	private MenuButton wechatMomentsButton;
	private MenuButton qqButton;
	private MenuButton sinaButton;
	private TextView cancelButton;
	/**
	 * removed becomes true only after the overlay has been taken out of contentParent. hiding is
	 * true from the start of the slide-out until the next slide-in. Both start false.
	 */
	private boolean removed;
	private boolean hiding;
	/**
	 * Written by the worker thread started in onClick and read on the main thread by the share
	 * methods.
	 */
	private Bitmap shareBitmap;
	private String shareText;
	private String shareBitmapPath;
	
	public BigImageShareAlert(Context context) {
		this.context = context;
		handler = new Handler(Looper.getMainLooper());
		// Requires an Activity context; the overlay is added to the standard content container,
		// not to the decor view itself.
		contentParent = (ViewGroup) ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
		dimOverlay = new FrameLayout(context);
		dimOverlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// ARGB value: black at alpha 0x60, a translucent dim layer over the screen.
		dimOverlay.setBackgroundColor(0x60000000);
		sheetContainer = new FrameLayout(context);
		// The sheet fills the width and sits at the bottom; its height wraps the view added by
		// setContentView.
		dimOverlay.addView(sheetContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		showAnimation = loadAnimation(context, R.anim.animated_slide_bottom_in);
		hideAnimation = loadAnimation(context, R.anim.animated_slide_bottom_out);
		showAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// A slide-in after a dismissal clears both flags, so dismiss works again.
				removed = false;
				hiding = false;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				hiding = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Removal is posted rather than done inside the callback, and removed turns true
				// only once it has run. During the slide-out, isShowing therefore still reports
				// true.
				contentParent.post(new Runnable() {
					@Override
					public void run() {
						contentParent.removeView(dimOverlay);
						removed = true;
					}
				});
			}
		});
	}
	
	public void dismiss() {
		// Ignores calls while the sheet is sliding out or after removal, so repeated taps start
		// the hide animation only once.
		if (!removed && !hiding) {
			sheetContainer.startAnimation(hideAnimation);
		}
	}
	
	/**
	 * Called on the worker thread, so implementations must not touch views. The path is what
	 * shareToQQ and shareToSina send.
	 */
	public abstract String getShareBitmapPath();
	
	/**
	 * Also called on the worker thread; only WeChat sharing uses the bitmap, both at full size and
	 * through Utils.scaleBitmap.
	 */
	public abstract Bitmap getShareBitmap();
	
	public boolean isShowing() {
		// True while the overlay holds the view from setContentView, including during the
		// slide-out animation.
		return contentParent.findViewById(contentViewId) != null;
	}
	
	@Override
	public void onClick(View v) {
		// This chain only records the target. The next check starts with a plain if, so after a
		// WeChat or QQ tap it matches nothing and the tap carries on to the worker thread below.
		if (v == wechatFriendButton) {
			pendingAction = ACTION_SHARE_WX_FRIEND;
		} else if (v == wechatMomentsButton) {
			pendingAction = ACTION_SHARE_WX_MOMENTS;
		} else if (v == qqButton) {
			pendingAction = ACTION_SHARE_QQ;
		}
		if (v == sinaButton) {
			pendingAction = ACTION_SHARE_SINA;
		} else if (v == cancelButton) {
			dismiss();
			return;
		} else if (v == dimOverlay) {
			return;
		}
		
		// Posts showLoading, calls the subclass getters off the main thread, and then posts
		// hideLoading followed by the dispatch. Both fields are therefore set before any share
		// method reads them.
		Thread thread = new Thread() {
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showLoading();
					}
				});
				shareBitmap = getShareBitmap();
				shareBitmapPath = getShareBitmapPath();
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideLoading();
						runPendingAction();
					}
				});
			};
		};
		thread.start();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Closes on the press itself and returns false, so the overlay's own click handling still
		// receives the gesture. This listener is only attached by setCancelable(true).
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isShowing()) {
				dismiss();
			}
		}
		return false;
	}
	
	public abstract void showLoading();
	
	public abstract void hideLoading();
	
	/**
	 * The click listener is attached in both cases, which makes the overlay clickable and stops
	 * its presses from reaching the content beneath. Only a true argument adds the touch handler
	 * that dismisses. Returns this for chaining.
	 */
	public BigImageShareAlert setCancelable(boolean cancelable) {
		if (cancelable) {
			dimOverlay.setOnTouchListener(this);
		}
		dimOverlay.setOnClickListener(this);
		return this;
	}
	
	private Animation loadAnimation(Context context, int id) {
		return AnimationUtils.loadAnimation(context, id);
	}
	
	private void runPendingAction() {
		// Any value without a case, including -1, does nothing. The reset afterwards keeps a later
		// call from repeating the last share.
		switch (pendingAction) {
		case ACTION_SHARE_QQ:
			shareToQQ();
			break;
		case ACTION_SHARE_SINA:
			shareToSina();
			break;
		case ACTION_SHARE_WX_FRIEND:
			shareToWX(true);
			break;
		case ACTION_SHARE_WX_MOMENTS:
			shareToWX(false);
			break;
		}
		pendingAction = -1;
	}
	
	public void setContentView(View view) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM;
		// isShowing() looks the content up by this id
		contentViewId = Utils.generateViewId();
		view.setId(contentViewId);
		// Calling this twice leaves both views in the sheet, while isShowing tracks only the id of
		// the last one.
		sheetContainer.addView(view, layoutParams);
	}
	
	private void showInParent(View view) {
		// Adds the whole overlay but animates only the sheet, so the dim layer appears at once
		// while the menu slides up.
		contentParent.addView(view);
		sheetContainer.startAnimation(showAnimation);
	}
	
	/**
	 * Builds four share buttons in a horizontal scroller above a cancel row and installs the
	 * result through setContentView. shareText is only used by the Sina share.
	 */
	public void setShareItems(Context context, String shareText) {
		this.shareText = shareText;
		LinearLayout shareMenu = new LinearLayout(context);
		shareMenu.setOrientation(LinearLayout.VERTICAL);
		shareMenu.setBackgroundColor(context.getResources().getColor(R.color.app_bg_color));
		
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.topMargin = Utils.getRealPixel2(60);
		linearLayoutParams.bottomMargin = Utils.getRealPixel2(60);
		HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
		horizontalScrollView.setFadingEdgeLength(0);
		horizontalScrollView.setHorizontalScrollBarEnabled(false);
		shareMenu.addView(horizontalScrollView, linearLayoutParams);
		
		linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout alertButtons = new LinearLayout(context);
		horizontalScrollView.addView(alertButtons, linearLayoutParams);
		
		// Each button gets width 0 and weight 1, so spare row width is split equally. Each button
		// has a left margin, and the last also has a right one.
		linearLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		linearLayoutParams.leftMargin = Utils.getRealPixel2(35);
		wechatFriendButton = new MenuButton(context);
		wechatFriendButton.setOrientation(LinearLayout.VERTICAL);
		wechatFriendButton.setTextMarginTop(Utils.getRealPixel2(15));
		wechatFriendButton.setText("微信好友");
		wechatFriendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		wechatFriendButton.setTextColor(0xff333333);
		wechatFriendButton.setOnClickListener(this);
		wechatFriendButton.setButtonImage(R.drawable.share_page_mm_normal, R.drawable.share_page_mm_hover);
		alertButtons.addView(wechatFriendButton, linearLayoutParams);
		
		linearLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		linearLayoutParams.leftMargin = Utils.getRealPixel2(35);
		wechatMomentsButton = new MenuButton(context);
		wechatMomentsButton.setOrientation(LinearLayout.VERTICAL);
		wechatMomentsButton.setTextMarginTop(Utils.getRealPixel2(15));
		wechatMomentsButton.setText("微信朋友圈");
		wechatMomentsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		wechatMomentsButton.setTextColor(0xff333333);
		wechatMomentsButton.setOnClickListener(this);
		wechatMomentsButton.setButtonImage(R.drawable.share_page_mmfriend_normal, R.drawable.share_page_mmfriend_hover);
		alertButtons.addView(wechatMomentsButton, linearLayoutParams);
		
		linearLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		linearLayoutParams.leftMargin = Utils.getRealPixel2(35);
		qqButton = new MenuButton(context);
		qqButton.setOrientation(LinearLayout.VERTICAL);
		qqButton.setTextMarginTop(Utils.getRealPixel2(15));
		qqButton.setText("QQ");
		qqButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		qqButton.setTextColor(0xff333333);
		qqButton.setOnClickListener(this);
		qqButton.setButtonImage(R.drawable.share_page_qq_normal, R.drawable.share_page_qq_hover);
		alertButtons.addView(qqButton, linearLayoutParams);
		
		linearLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		linearLayoutParams.leftMargin = Utils.getRealPixel2(35);
		linearLayoutParams.rightMargin = Utils.getRealPixel2(35);
		sinaButton = new MenuButton(context);
		sinaButton.setOrientation(LinearLayout.VERTICAL);
		sinaButton.setTextMarginTop(Utils.getRealPixel2(15));
		sinaButton.setText("新浪微博");
		sinaButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		sinaButton.setTextColor(0xff333333);
		sinaButton.setOnClickListener(this);
		sinaButton.setButtonImage(R.drawable.share_page_sina_normal, R.drawable.share_page_sina_hover);
		alertButtons.addView(sinaButton, linearLayoutParams);
		
		linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		cancelButton = new TextView(context);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setText("取消");
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		cancelButton.setTextColor(Color.rgb(0x33, 0x33, 0x33));
		cancelButton.setBackgroundDrawable(Utils.newSelector(context, R.color.white, R.color.item_cilck));
		cancelButton.setOnClickListener(this);
		shareMenu.addView(cancelButton, linearLayoutParams);
		
		setContentView(shareMenu);
	}
	
	public void shareToQQ() {
		ShareReflect reflecter = ShareReflect.getInstance(context);
		// The callback's work is posted to the main-thread handler. It toasts any message, then on
		// success toasts a success note and closes the sheet if it is still attached.
		reflecter.setOnSendListener(new ShareReflect.OnSendListener() {
			@Override
			public void onSend(int errorCode, final boolean shareSuccess, final String message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (message != null) {
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						}
						if (shareSuccess) {
							Toast.makeText(context, "分享成功！", Toast.LENGTH_LONG).show();
							if (isShowing()) {
								dismiss();
							}
						}
					}
				});
			}
		});
		// QQ receives only the file path from getShareBitmapPath; shareText is not sent.
		reflecter.shareImageToQQ(shareBitmapPath);
	}
	
	public void shareToSina() {
		ShareReflect reflecter = ShareReflect.getInstance(context);
		reflecter.setOnSendListener(new ShareReflect.OnSendListener() {
			@Override
			public void onSend(int errorCode, final boolean shareSuccess, final String message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (message != null) {
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						}
						if (shareSuccess) {
							Toast.makeText(context, "分享成功！", Toast.LENGTH_LONG).show();
							if (isShowing()) {
								dismiss();
							}
						}
					}
				});
			}
		});
		// Sina receives both the text given to setShareItems and the image path.
		reflecter.shareToSina(shareText, shareBitmapPath);
	}
	
	public void shareToWX(final boolean isFriend) {
		ShareReflect reflecter = ShareReflect.getInstance(context);
		reflecter.setOnSendListener(new ShareReflect.OnSendListener() {
			@Override
			public void onSend(int errorCode, final boolean shareSuccess, final String message) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Unlike the QQ and Sina callbacks, the success toast comes first, and the
						// sheet closes whenever a message is present, whether or not the share
						// succeeded.
						if (shareSuccess) {
							Toast.makeText(context, "分享成功！", Toast.LENGTH_LONG).show();
						}
						if (message != null) {
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
							if (isShowing()) {
								dismiss();
							}
						}
					}
				});
			}
		});
		// Passes Utils.scaleBitmap(shareBitmap, 120) alongside the full bitmap. isFriend is true
		// for the 微信好友 button and false for 微信朋友圈, per runPendingAction.
		reflecter.shareImgeToWx(Utils.scaleBitmap(shareBitmap, 120), shareBitmap, isFriend);
	}
	
	public void show() {
		// The id lookup prevents adding the overlay twice. After a completed dismiss the overlay
		// is gone, so show adds it again and the slide-in resets the flags.
		if (!isShowing()) {
			showInParent(dimOverlay);
		}
	}
}
