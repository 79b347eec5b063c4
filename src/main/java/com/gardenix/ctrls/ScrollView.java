/*
 * Extends the platform ScrollView only to forward each onScrollChanged, after the platform's own
 * handling, to one optional listener with the new and old offsets.
 */
package com.gardenix.ctrls;

import android.content.Context;

/**
 * A ScrollView that reports its scroll changes to a listener.
 */
public class ScrollView extends android.widget.ScrollView {
    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener scrollChangedListener;

    public ScrollView(Context context) {
        super(context);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, it behaves exactly like the plain ScrollView.
        if (scrollChangedListener != null) {
            scrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
