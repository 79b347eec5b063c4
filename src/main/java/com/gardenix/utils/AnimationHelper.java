/*
 * Builds a fade-out animation set that can be applied to any view.
 */
package com.gardenix.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;

/**
 * 常用动画。
 */
public class AnimationHelper {

	/**
	 * 在 duration 毫秒内从不透明淡出到透明，结束后保持透明。
	 */
	public static AnimationSet AlphaAnimation(long duration) {
		// Passing true makes the set's own interpolator apply to the alpha animation it holds.
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(duration);
		set.addAnimation(alpha);
		// Without fill-after the view would jump back to full opacity as soon as the fade ends.
		set.setFillAfter(true);
		return set;
	}
}
