/*
 * A single view stands in for page content in three states: loading with an animated icon, no
 * content with an icon, and access failure with a fixed message. Each show call stops any running
 * animation on the old icon, swaps in the new icon and text, starts the icon if it is a frame
 * animation and makes the view visible. hide stops the animation and sets GONE. The state field
 * decides whether a click on the view reaches the retry listener.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * The loading, empty and failure states a page shows in place of its content. In the failure
 * state a tap asks the retry listener to load again. Every visibility set on it is reported to
 * the visible-change listener, and also to the system-UI visibility listener (some pages listen
 * there, comparing the value with View.VISIBLE).
 */
public class StatusTips extends LinearLayout {
    public interface OnRetryListener {
        void onRetry();
    }

    public interface OnVisibleChangeListener {
        void onVisibleChanged(boolean visible);
    }

    private static final int STATE_LOADING = 0;
    private static final int STATE_NO_CONTENT = 1;
    private static final int STATE_ACCESS_FAIL = 2;

    private ImageView iconView;
    private TextView textView;
    /**
     * Starts in the loading state, so taps do nothing until showAccessFail is called.
     */
    private int state = STATE_LOADING;
    private OnRetryListener retryListener;
    private OnVisibleChangeListener visibleChangeListener;

    public StatusTips(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        iconView = new ImageView(context);
        addView(iconView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(0xff999999);
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Utils.getRealPixel2(20);
        addView(textView, lp);

        // The listener sits on the whole view, so a tap anywhere counts, but only in the failure
        // state.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == STATE_ACCESS_FAIL && retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
    }

    public void setOnRetryListener(OnRetryListener listener) {
        retryListener = listener;
    }

    public void setOnVisibleChangeListener(OnVisibleChangeListener listener) {
        visibleChangeListener = listener;
    }

    public void showLoading() {
        showLoading("正在加载...");
    }

    public void showLoading(String text) {
        show(STATE_LOADING, getResources().getDrawable(R.drawable.progressbar_anim_dark), text);
    }

    public void showNoContent(String text) {
        showNoContent(text, R.drawable.framework_nocontent);
    }

    public void showNoContent(String text, int iconRes) {
        show(STATE_NO_CONTENT, getResources().getDrawable(iconRes), text);
    }

    public void showAccessFail() {
        show(STATE_ACCESS_FAIL, getResources().getDrawable(R.drawable.framework_nonet), "网络不给力，点击重试");
    }

    /**
     * Kept here so setVisibility can call it directly.
     */
    private OnSystemUiVisibilityChangeListener uiVisibilityListener;

    public void hide() {
        // Stopped before hiding so the animation does not run while the view is gone.
        stopAnimation();
        setVisibility(View.GONE);
    }

    @Override
    public void setOnSystemUiVisibilityChangeListener(OnSystemUiVisibilityChangeListener l) {
        // Still registered with View, so real system UI changes reach the same listener.
        super.setOnSystemUiVisibilityChangeListener(l);
        uiVisibilityListener = l;
    }

    /** Pages follow the tips' own visibility through this listener (View's dispatch would mask GONE away). */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (uiVisibilityListener != null) {
            // Passes the view's own visibility constant, not system UI flags. Listeners compare it
            // with View.VISIBLE.
            uiVisibilityListener.onSystemUiVisibilityChange(visibility);
        }
        if (visibleChangeListener != null) {
            // INVISIBLE and GONE both report false.
            visibleChangeListener.onVisibleChanged(visibility == View.VISIBLE);
        }
    }

    private void show(int state, Drawable icon, String text) {
        // The old icon is stopped before it is replaced, so its animation does not keep running
        // unseen.
        stopAnimation();
        this.state = state;
        iconView.setImageDrawable(icon);
        textView.setText(text);
        // The loading icon is expected to be a frame animation. Any other icon is simply shown
        // still.
        if (icon instanceof AnimationDrawable) {
            ((AnimationDrawable) icon).start();
        }
        // Called last, so listeners are told only after the new icon and text are in place.
        setVisibility(View.VISIBLE);
    }

    private void stopAnimation() {
        Drawable icon = iconView.getDrawable();
        if (icon instanceof AnimationDrawable) {
            ((AnimationDrawable) icon).stop();
        }
    }
}
