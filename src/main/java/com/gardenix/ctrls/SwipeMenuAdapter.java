/*
 * Wraps the list's adapter so that each row view it returns sits inside a SwipeMenuLayout, a
 * FrameLayout that stacks the row over a strip of menu buttons. getView reuses a recycled
 * SwipeMenuLayout and swaps its content only when the wrapped adapter hands back a different view.
 * Otherwise it builds a new layout whose menu comes from the list's menu creator. Every other
 * adapter call passes straight through to the wrapped adapter. The layout holds the row's
 * horizontal offset and moves the content and menu together; SwipeMenuListView drives it through
 * swipe, settle and close, and is told of button clicks and rebinds.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * Wraps a SwipeMenuListView's adapter: each row the page's adapter makes is put in a
 * SwipeMenuLayout together with the menu the list's menu creator builds for it.
 */
public class SwipeMenuAdapter implements WrapperListAdapter {
    /**
     * The adapter whose rows and data this one exposes; counts, ids, view types and observers all
     * come from it.
     */
    private ListAdapter adapter;
    /**
     * The owning list, asked for the menu creator and told when a recycled row is bound to a new
     * position.
     */
    private SwipeMenuListView listView;

    public SwipeMenuAdapter(ListAdapter adapter, SwipeMenuListView listView) {
        this.adapter = adapter;
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout layout;
        // The menu is built only when a layout is created, so a recycled layout keeps the menu and
        // buttons it was made with.
        if (convertView instanceof SwipeMenuLayout) {
            layout = (SwipeMenuLayout) convertView;
            // Called before layout.position is updated, so onRebind can compare the old position
            // with the new one and close an open row that now shows another item.
            listView.onRebind(layout, position);
            // The wrapped adapter gets the previous content view as its convertView; if it returns
            // that same view, the layout is left as it is.
            View content = adapter.getView(position, layout.mContentView, parent);
            if (content != layout.mContentView) {
                layout.setContentView(content);
            }
        } else {
            // With no creator set the menu stays empty, the layout's menu width is zero, and
            // hasMenu is false, so the list never starts a swipe on this row.
            SwipeMenuListView.SwipeMenu menu = new SwipeMenuListView.SwipeMenu();
            if (listView.getMenuCreator() != null) {
                listView.getMenuCreator().create(menu);
            }
            layout = new SwipeMenuLayout(parent.getContext(), listView, menu);
            layout.setContentView(adapter.getView(position, null, parent));
        }
        // Set on every call, so getPosition and click callbacks report the position the row now
        // shows.
        layout.position = position;
        return layout;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    /**
     * One row: the page's row view (mContentView) over its menu. The menu waits just past the
     * right edge and slides in as the row slides left.
     */
    public static class SwipeMenuLayout extends FrameLayout {
        /**
         * The row view from the wrapped adapter; getView reads it to pass it back to the adapter
         * as convertView.
         */
        public View mContentView;
        private SwipeMenuListView listView;
        private SwipeMenuListView.SwipeMenu menu;
        private LinearLayout menuView;
        /**
         * Sum of the item widths and the distance the content can slide left; 0 means the row has
         * no menu.
         */
        private int menuWidth = 0;
        /**
         * Current translation of the content, from -menuWidth (open) to 0 (closed); kept so a
         * replacement content view starts where the old one was.
         */
        private float offset = 0;
        private int position;

        public SwipeMenuLayout(Context context, SwipeMenuListView listView, SwipeMenuListView.SwipeMenu menu) {
            super(context);
            this.listView = listView;
            this.menu = menu;

            // Buttons are laid out left to right in item order, each item.getWidth() wide and the
            // full row high.
            menuView = new LinearLayout(context);
            List<SwipeMenuListView.SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuListView.SwipeMenuItem item = items.get(i);
                TextView button = new TextView(context);
                button.setText(item.getTitle());
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                button.setGravity(Gravity.CENTER);
                button.setBackgroundDrawable(item.getBackground());
                // Copied to a final local so each click listener reports its own button's index.
                final int index = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwipeMenuLayout.this.listView.onMenuItemClick(SwipeMenuLayout.this, index);
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
                menuWidth += item.getWidth();
            }
            // The menu is pinned to the right edge, then pushed right by its own width so it sits
            // just outside the row at offset 0; for example, two 120-pixel items give a 240-wide
            // menu translated by 240.
            addView(menuView, new FrameLayout.LayoutParams(menuWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            menuView.setTranslationX(menuWidth);
        }

        /**
         * Removing the previous content first keeps at most the menu and one content view here;
         * the new content is added after the menu, so it draws over it, and it takes the current
         * offset so an open row stays open.
         */
        void setContentView(View content) {
            if (mContentView != null) {
                removeView(mContentView);
            }
            mContentView = content;
            addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            content.setTranslationX(offset);
        }

        int getPosition() {
            return position;
        }

        SwipeMenuListView.SwipeMenu getMenu() {
            return menu;
        }

        boolean hasMenu() {
            return menuWidth > 0;
        }

        float getOffset() {
            return offset;
        }

        /**
         * x is in this layout's coordinates; a touch counts as on the menu only while the row is
         * at least partly open and x is in the rightmost menuWidth pixels, e.g. width 1080 and
         * menu 240 gives x >= 840.
         */
        boolean isOnMenu(float x) {
            return offset < 0 && x >= getWidth() - menuWidth;
        }

        /**
         * Slides the row to x (0 closed, -menu width fully open).
         */
        void swipe(float x) {
            // Clamps x to -menuWidth..0: with menuWidth 240, -300 becomes -240 and 50 becomes 0;
            // running animations are cancelled so they cannot overwrite the finger's position.
            offset = Math.max(-menuWidth, Math.min(0, x));
            mContentView.animate().cancel();
            menuView.animate().cancel();
            mContentView.setTranslationX(offset);
            // The menu moves with the content: at offset -240 its translation is 0, flush with the
            // right edge.
            menuView.setTranslationX(menuWidth + offset);
        }

        /**
         * Opens the menu when more than half of it shows, else closes it. Returns whether it is open.
         */
        boolean settle() {
            // With menuWidth 240, an offset of -130 opens (130 > 120) and -120 closes.
            if (-offset > menuWidth / 2f) {
                slideTo(-menuWidth, true);
                return true;
            }
            slideTo(0, true);
            return false;
        }

        void close(boolean animate) {
            slideTo(0, animate);
        }

        private void slideTo(float x, boolean animate) {
            // offset takes the target at once, even while the animation still runs, so getOffset
            // and isOnMenu already see the end state.
            offset = x;
            if (animate) {
                // Both views animate over 200 ms; the menu's target stays menuWidth to the right
                // of the content's.
                mContentView.animate().translationX(x).setDuration(200);
                menuView.animate().translationX(menuWidth + x).setDuration(200);
            } else {
                mContentView.animate().cancel();
                menuView.animate().cancel();
                mContentView.setTranslationX(x);
                menuView.setTranslationX(menuWidth + x);
            }
        }
    }
}
