/*
 * Handles touches in dispatchTouchEvent to turn a sideways drag on a row into a swipe of that
 * row's SwipeMenuLayout, and passes other gestures to the list superclass. On a down it finds the
 * row under the finger; a down anywhere but on the open row's menu closes that menu, and the rest
 * of the gesture is dropped. A move past the touch slop that is mostly sideways, on a row with a
 * menu, starts a swipe; otherwise a vertical move past the slop marks the gesture as a scroll,
 * after which no swipe can start. On up or cancel the row settles open or closed, and openLayout
 * remembers the one open row, which menu clicks and rebinds clear.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list whose rows slide left under a horizontal swipe to show a menu of buttons behind them.
 * The menu of each row is built by the menu creator. A swipe past half the menu's width leaves it
 * open; a touch anywhere else closes it. Pressing a menu button calls the menu item click
 * listener, and the menu closes unless the listener returns true.
 */
public class SwipeMenuListView extends ListView {
    /**
     * Fills the empty menu of each newly created row; called once per SwipeMenuLayout the adapter
     * builds.
     */
    public interface SwipeMenuCreator {
        void create(SwipeMenu menu);
    }

    public interface OnMenuItemClickListener {
        /**
         * position is the row's adapter position and index the button's place in the menu;
         * returning true keeps the menu open.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        /**
         * onSwipeStart fires once when a drag becomes a swipe, and onSwipeEnd when it is released
         * or cancelled; both get the row's position.
         */
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    /**
     * The buttons of one row's menu, left to right.
     */
    public static class SwipeMenu {
        /**
         * getMenuItems returns this list itself, so items added through it show as well.
         */
        private List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

        public void addMenuItem(SwipeMenuItem item) {
            items.add(item);
        }

        public List<SwipeMenuItem> getMenuItems() {
            return items;
        }
    }

    /**
     * One menu button: a title on a background, the given width wide. The title size is in sp.
     */
    public static class SwipeMenuItem {
        private Drawable background;
        private int width;
        private String title;
        private int titleSize;
        private int titleColor;

        /**
         * Every field starts at zero or null until set; a zero width gives the button no room.
         */
        public SwipeMenuItem(Context context) {
        }

        public void setBackground(Drawable background) {
            this.background = background;
        }

        public Drawable getBackground() {
            return background;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setTitleSize(int titleSize) {
            this.titleSize = titleSize;
        }

        public int getTitleSize() {
            return titleSize;
        }

        public void setTitleColor(int titleColor) {
            this.titleColor = titleColor;
        }

        public int getTitleColor() {
            return titleColor;
        }
    }

    /**
     * Per-gesture state: NONE until a move decides, SWIPE while this list slides the row, SCROLL
     * when the list handles the gesture and no swipe may start.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_SCROLL = 2;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;

    /**
     * The platform's scaled touch slop; moves no longer than this do not decide between swipe and
     * scroll.
     */
    private int touchSlop;
    private int touchState = TOUCH_NONE;
    // Set when a touch only closed the open menu: the rest of that gesture is dropped.
    private boolean swallowGesture = false;
    private float downX;
    private float downY;
    /**
     * The row's offset when the swipe began, so dragging an open row continues from -menuWidth
     * rather than 0.
     */
    private float swipeStartOffset;
    /**
     * The row under the finger at the last down, or null if there was no row there or it was not a
     * SwipeMenuLayout.
     */
    private SwipeMenuAdapter.SwipeMenuLayout touchLayout;
    /**
     * The row left open by the last swipe; only one is tracked at a time.
     */
    private SwipeMenuAdapter.SwipeMenuLayout openLayout;

    public SwipeMenuListView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every adapter set here is wrapped so its rows get menus; null is passed through to clear
        // the list.
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter, this));
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    SwipeMenuCreator getMenuCreator() {
        return menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    /**
     * Called by a menu button in layout; when there is no listener or it returns false, the open
     * row is closed, whichever it is.
     */
    void onMenuItemClick(SwipeMenuAdapter.SwipeMenuLayout layout, int index) {
        boolean keepOpen = false;
        if (menuItemClickListener != null) {
            keepOpen = menuItemClickListener.onMenuItemClick(layout.getPosition(), layout.getMenu(), index);
        }
        if (!keepOpen && openLayout != null) {
            openLayout.close(true);
            openLayout = null;
        }
    }

    /**
     * A row view being bound to another position must not stay open.
     */
    void onRebind(SwipeMenuAdapter.SwipeMenuLayout layout, int position) {
        // Only the open row is closed, and only when it moves to another position; rebinding it to
        // the same position leaves it open. The close is not animated because the row is about to
        // show another item.
        if (layout == openLayout && layout.getPosition() != position) {
            layout.close(false);
            openLayout = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchState = TOUCH_NONE;
                swallowGesture = false;
                downX = x;
                downY = y;
                touchLayout = null;
                // The child index subtracts the first visible position: position 12 with first
                // visible 10 is child 2.
                int position = pointToPosition((int) x, (int) y);
                if (position != INVALID_POSITION) {
                    View child = getChildAt(position - getFirstVisiblePosition());
                    if (child instanceof SwipeMenuAdapter.SwipeMenuLayout) {
                        touchLayout = (SwipeMenuAdapter.SwipeMenuLayout) child;
                    }
                }
                // The down is let through only when it lands on the open row's menu area, with x
                // shifted into the row's coordinates. Any other down closes the open menu and
                // returns true without reaching the list, so there is no press or click.
                if (openLayout != null && !(openLayout == touchLayout && touchLayout.isOnMenu(x - touchLayout.getLeft()))) {
                    openLayout.close(true);
                    openLayout = null;
                    swallowGesture = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The rest of a closing gesture is consumed here and never reaches the list.
                if (swallowGesture) {
                    return true;
                }
                if (touchState == TOUCH_NONE && touchLayout != null) {
                    float dx = x - downX;
                    float dy = y - downY;
                    // A swipe needs a sideways move larger than the slop and than the vertical
                    // move, on a row with a menu; with slop 16, dx -20 and dy 5 start one. A drag
                    // to the right also starts one, and the row's clamp keeps a closed row at 0.
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && touchLayout.hasMenu()) {
                        touchState = TOUCH_SWIPE;
                        swipeStartOffset = touchLayout.getOffset();
                        // The list and the row stop handling this gesture: no scroll, press or click,
                        // and no parent takes it over.
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        // A copy of this event, turned into a cancel, makes the list and its
                        // children drop the gesture; the copy is recycled once dispatched.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        if (swipeListener != null) {
                            swipeListener.onSwipeStart(touchLayout.getPosition());
                        }
                    } else if (Math.abs(dy) > touchSlop) {
                        touchState = TOUCH_SCROLL;
                    }
                }
                if (touchState == TOUCH_SWIPE) {
                    // The row follows the finger from where it started: a start of -240 with the
                    // finger 60 pixels right of its down gives -180.
                    touchLayout.swipe(swipeStartOffset + x - downX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears the flag and consumes the end of a closing gesture.
                if (swallowGesture) {
                    swallowGesture = false;
                    return true;
                }
                if (touchState == TOUCH_SWIPE) {
                    touchState = TOUCH_NONE;
                    // Replaces any previous open row; settle reports whether this one stayed open.
                    // Consuming the up keeps the list from seeing a click.
                    openLayout = touchLayout.settle() ? touchLayout : null;
                    if (swipeListener != null) {
                        swipeListener.onSwipeEnd(touchLayout.getPosition());
                    }
                    return true;
                }
                break;
        }
        // Every event not consumed above, including all of a scroll or a plain tap, goes to the
        // list as usual.
        return super.dispatchTouchEvent(ev);
    }
}
