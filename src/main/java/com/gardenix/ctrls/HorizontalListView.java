/*
 * Shows an adapter's views in a horizontal LinearLayout inside a scroll view. setAdapter moves the
 * observer from the old adapter to the new one and fills the row, and after that every data change
 * or invalidation fills it again. fillViews passes each existing child to getView as the view to
 * reuse, and it replaces only the children that the adapter did not hand back.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of an adapter's views that scrolls sideways. The row is rebuilt whenever the adapter's
 * data changes, reusing the views already in it.
 */
public class HorizontalListView extends HorizontalScrollView {
    private LinearLayout container;
    private ListAdapter adapter;
    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillViews();
        }

        @Override
        public void onInvalidated() {
            fillViews();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fillViews();
    }

    private void fillViews() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < container.getChildCount() ? container.getChildAt(i) : null;
            View view = adapter.getView(i, old, container);
            // When getView returns a different view, the old one at i is removed first so that the
            // new one takes the same index.
            if (view != old) {
                if (old != null) {
                    container.removeViewAt(i);
                }
                container.addView(view, i, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }
        // Trims the children past the new count; going from 5 to 3, it removes index 3 twice. With
        // a null adapter count is 0 and every child goes.
        while (container.getChildCount() > count) {
            container.removeViewAt(count);
        }
    }

    /**
     * Scrolls so that x is at the left edge, as far as the row reaches.
     */
    public void scrollTo(int x) {
        // The scroll is animated, and HorizontalScrollView keeps it within the scrollable range.
        smoothScrollTo(x, 0);
    }
}
