/*
 * Wraps IconButton so that each click plays a short scale pulse on the icon and runs the caller's
 * listener. setOnClickListener stores the caller's listener and registers innerClickListener with
 * the parent instead, so the pulse plays even when the stored listener is null.
 */
package com.gardenix.mine.resource;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import com.gardenix.ctrls.IconButton;

public class AnimateButton extends IconButton {

	public AnimateButton(Context context) {
		super(context);
	}
	public AnimateButton(Context context, AttributeSet attr) {
		super(context, attr);
		if (clickListener != null) {
			super.setOnClickListener(innerClickListener);
		}
	}

	private View.OnClickListener clickListener;
	private View.OnClickListener innerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The caller's listener runs right after the animation starts, not after it ends.
			playClickAnimation();
			if (clickListener != null) {
				clickListener.onClick(v);
			}
		}
	};
	
	private void playClickAnimation() {
		// Grows the icon to 1.3x around its center over 200 ms with acceleration. Its end callback
		// starts the matching decelerating 200 ms shrink back to normal, 400 ms in total.
		ScaleAnimation scaleUp = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleUp.setInterpolator(new AccelerateInterpolator(2));
		scaleUp.setDuration(200);
		final ScaleAnimation scaleNormal = new ScaleAnimation(1.3f, 1f, 1.3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleNormal.setInterpolator(new DecelerateInterpolator(2));
		scaleNormal.setDuration(200);
		
		scaleUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				iconView.startAnimation(scaleNormal);
			}
		});
		
		iconView.startAnimation(scaleUp);
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// The inner listener is registered even for a null argument, and the stored listener is
		// run only when non-null.
		super.setOnClickListener(innerClickListener);
		clickListener = listener;
	}
}
