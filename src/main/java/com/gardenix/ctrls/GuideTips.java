/*
 * Shows a guide bubble over the whole activity window, inside a full-screen overlay attached to
 * the decor view that is dismissed by a click. The bubble is an arrow background image with a text
 * label on top. setTipsParams stores the layout inputs and runs positionUpdater at once. In anchor
 * mode that Runnable reposts itself every 100 ms and moves the bubble whenever the anchor's
 * visible rectangle changes; in fixed mode it places the bubble once. hide cancels polling,
 * detaches the overlay and runs the hide listener.
 */
package com.gardenix.ctrls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;

public class GuideTips extends FrameLayout{
	/**
	 * Where the arrow point sits along the anchor's edge: centre, left or top edge, or right or
	 * bottom edge.
	 */
	public static final int ALIGN_CENTER = 0;
	public static final int ALIGN_LEFTORTOP = 1;
	public static final int ALIGN_RIGHTORBOTTOM = 2;
	
	/**
	 * Which side of the anchor the bubble is placed on.
	 */
	public static final int POSITION_ABOVE = 1;
	public static final int POSITION_BELOW = 2;
	public static final int POSITION_RIGHT = 3;
	public static final int POSITION_LEFT = 4;
	private int position = GuideTips.POSITION_BELOW;
	
	private int align = ALIGN_CENTER;
	private TextView textView;
	private ViewGroup parentView;
	private RelativeLayout bubbleLayout;
	private View anchorView;
	private int tipWidth;
	private int tipHeight;
	/**
	 * Distance from the bubble's edge to its arrow point. It is subtracted so that the arrow, not
	 * the bubble edge, lands on the aligned spot.
	 */
	private int arrowOffset;
	private int textTopMargin;
	/**
	 * Last visible rectangle of the anchor in screen coordinates. The bubble is moved only when
	 * this changes.
	 */
	private Rect lastAnchorRect = new Rect();
	private int arrowResId;
	private Handler handler = new Handler();
	private Runnable hideListener;
	/**
	 * Used when no anchor is set; the bubble is placed once with these params.
	 */
	private FrameLayout.LayoutParams fixedLayoutParams;
	private Runnable positionUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (parentView == null) {
				// The first run attaches this overlay full screen to the window's decor view, so
				// the context must be an Activity.
				parentView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				
				parentView.addView(GuideTips.this, params);
			} 
			if (anchorView != null) {
				// 跟随锚点视图的位置变化
				handler.postDelayed(positionUpdater, 100);
				
				if (parentView != null) {
					int width = anchorView.getWidth();
					int height = anchorView.getHeight();
					// A zero-sized anchor has not been laid out yet, so it is skipped until a
					// later poll.
					if (width > 0 && height > 0) {
						Rect r = new Rect();
						anchorView.getGlobalVisibleRect(r);
						if (!isSameRect(r, lastAnchorRect)) {
							lastAnchorRect = r;
							Rect r2 = new Rect();
							parentView.getGlobalVisibleRect(r2);
							
							// Converts the anchor's screen rectangle into the decor view's own
							// coordinates so it can be used for margins.
							r.offset(-r2.left, -r2.top);
							
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tipWidth, tipHeight);
							if (position == POSITION_BELOW) {
								if (align == ALIGN_LEFTORTOP) {
									params.leftMargin = r.left - arrowOffset;
								} else if (align == ALIGN_RIGHTORBOTTOM) {
									params.leftMargin = r.left + r.width() - arrowOffset;
								} else {
									// For example, anchor left 100, width 60 and arrowOffset 20
									// give leftMargin 100 + 30 - 20 = 110, which puts the arrow
									// under the anchor's centre.
									params.leftMargin = r.left + r.width() / 2 - arrowOffset;
								}
								// Places the bubble a 10-pixel scaled gap below the anchor. The
								// other positions use the same gap on their own side.
								params.topMargin = r.top + r.height() + Utils.getRealPixel2(10);
							} else if (position == POSITION_ABOVE) {
								if (align == ALIGN_LEFTORTOP) {
									params.leftMargin = r.left - arrowOffset;
								} else if (align == ALIGN_RIGHTORBOTTOM) {
									params.leftMargin = r.left + r.width() - arrowOffset;
								} else {
									params.leftMargin = r.left + r.width() / 2 - arrowOffset;
								}
								params.topMargin = r.top - tipHeight - Utils.getRealPixel2(10);
							} else if (position == POSITION_RIGHT) {
								if (align == ALIGN_LEFTORTOP) {
									params.topMargin = r.top - arrowOffset;
								} else if (align == ALIGN_RIGHTORBOTTOM) {
									params.topMargin = r.top + r.height() - arrowOffset;
								} else {
									params.topMargin = r.top + r.height() / 2 - arrowOffset;
								}
								params.leftMargin = r.left + r.width() + Utils.getRealPixel2(10);
							} else if (position == POSITION_LEFT) {
								if (align == ALIGN_LEFTORTOP) {
									params.topMargin = r.top - arrowOffset;
								} else if (align == ALIGN_RIGHTORBOTTOM) {
									params.topMargin = r.top + r.height() - arrowOffset;
								} else {
									params.topMargin = r.top + r.height() / 2 - arrowOffset;
								}
								params.leftMargin = r.left - tipWidth - Utils.getRealPixel2(10);
							}
							// The bubble is built on the first valid placement and only moved
							// after that.
							if (bubbleLayout == null) {
								bubbleLayout = new RelativeLayout(getContext());
								
								addView(bubbleLayout, params);
								
								// The arrow image fills the bubble as its background. The text is
								// centred horizontally, textTopMargin down from the top.
								RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
								ImageView iconView = new ImageView(getContext());
								iconView.setBackgroundResource(arrowResId);
								bubbleLayout.addView(iconView, params2);
								
								RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								params3.topMargin = textTopMargin;
								params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
								bubbleLayout.addView(textView, params3);
								setAnimation(true);
							} else {
								bubbleLayout.setLayoutParams(params);
							}
						}
					}
				}
			} else {
				// Fixed mode has no repost, so the bubble is laid out once from fixedLayoutParams.
				if (bubbleLayout == null) {
					bubbleLayout = new RelativeLayout(getContext());
					
					addView(bubbleLayout, fixedLayoutParams);
					
					RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					ImageView iconView = new ImageView(getContext());
					iconView.setBackgroundResource(arrowResId);
					bubbleLayout.addView(iconView, params2);
					
					RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params3.topMargin = textTopMargin;
					params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
					bubbleLayout.addView(textView, params3);
					setAnimation(true);
				} else {
					bubbleLayout.setLayoutParams(fixedLayoutParams);
				}
			}
		}
	};
	/**
	 * Two rectangles are equal when they are the same object or all four edges match.
	 */
	private boolean isSameRect(Rect rect1, Rect rect2) {
		if (rect1 == rect2) {
			return true;
		}
		if (rect1.left== rect2.left && rect1.top == rect2.top && rect1.right == rect2.right && rect1.bottom== rect2.bottom) {
			return true;
		}
		return false;
	}
	private void setAnimation(boolean flg) {
		if (bubbleLayout != null) {
			if (flg) {
				TranslateAnimation an = null;
				if (anchorView != null) {
					// The bob distance is a fraction of the bubble's own height, sized to equal
					// the 10-pixel scaled gap; for example, a gap of 10 and tipHeight 100 give
					// 0.1. Only ABOVE and BELOW animate; LEFT and RIGHT get no animation.
					float per = (float) Utils.getRealPixel2(10) / (float) tipHeight;
					if (position == POSITION_ABOVE) {
						an = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -per);
					} else if (position == POSITION_BELOW) {
						an = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, per);
					}
				} else if (fixedLayoutParams != null) {
					float per = (float) Utils.getRealPixel2(10) / (float) fixedLayoutParams.height;
					// Only a gravity of exactly BOTTOM or TOP gets an animation. A combined
					// gravity, such as BOTTOM with a horizontal flag, matches neither.
					if (fixedLayoutParams.gravity == Gravity.BOTTOM) {
						an = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -per);
					} else if (fixedLayoutParams.gravity == Gravity.TOP) {
						an = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, per);
					}
				}
				if (an != null) {
					an.setInterpolator(new DecelerateInterpolator());
					// Each 800 ms pass is reversed and repeated forever, so the bubble bobs until
					// hide clears the animation.
					an.setDuration(800);
					an.setRepeatCount(Animation.INFINITE);
					an.setRepeatMode(Animation.REVERSE);
					
					bubbleLayout.startAnimation(an);
				}
			} else {
				bubbleLayout.clearAnimation();
			}
		}
	}
	
	public GuideTips(Context context) {
		super(context);
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		
			// Taking focus lets onKeyDown receive the back key while the overlay is shown.
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
			// A click anywhere on the full-screen overlay dismisses it.
			setOnClickListener(new OnClickListener () {

				@Override
				public void onClick(View paramView) 
				{
					hide();
				}
				
			});
		
	}

	public void hide() {
		setAnimation(false);
		
		// Stops the 100 ms anchor polling before detaching.
		handler.removeCallbacks(positionUpdater);
		if (parentView != null) {
			parentView.removeView(this);
			// Clearing parentView lets a later setTipsParams attach the overlay again. The
			// existing bubbleLayout is kept and only gets new layout params.
			parentView = null;
		} 
		if (hideListener != null) {
			// Runs on every hide call, even when the overlay was already detached.
			hideListener.run();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back dismisses the tips and is consumed; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hide();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	public void setHideListener(Runnable l) {
		hideListener = l;
	}
	
	public void setText(String text) {
		textView.setText(text);
	}
	
	public void setTipsParams(View anchorView, int arrowResId, int arrowOffset, int tipWidth, int tipHeight, int textTopMargin, int position, boolean keepBackground, int align) {
		this.textTopMargin = textTopMargin;
		this.arrowResId = arrowResId;
		this.arrowOffset = arrowOffset;
		this.tipWidth = tipWidth;
		this.tipHeight = tipHeight;
		this.position = position;
		this.anchorView = anchorView;
		this.align = align;
		// With keepBackground, translucent white covers the screen behind the bubble; otherwise
		// only the bubble is visible.
		if (keepBackground) {
			setBackgroundColor(0xb2ffffff);
		} else {
			setBackgroundColor(Color.TRANSPARENT);
		}
		// Runs the first placement synchronously, so every field above must be set before this
		// call.
		positionUpdater.run();
	}
	
	public void setTipsParams(int arrowResId, int textTopMargin, FrameLayout.LayoutParams lyParams, boolean keepBackground) {
		this.textTopMargin = textTopMargin;
		this.arrowResId = arrowResId;
		this.fixedLayoutParams = lyParams;
		if (keepBackground) {
			setBackgroundColor(0xb2ffffff);
		} else {
			setBackgroundColor(Color.TRANSPARENT);
		}
		// Runs the updater synchronously. anchorView stays null unless the other overload set it,
		// so this places the bubble once at lyParams.
		positionUpdater.run();
	}
}
