/*
 * Checks that a sideways drag on a SwipeMenuListView row slides the row's content left by exactly
 * the width of the menu its SwipeMenuCreator builds. It then checks that a tap on the revealed
 * button reports the row position and button index to the OnMenuItemClickListener, and that the
 * row slides back afterwards. The gesture helper feeds the list synthetic touch streams and runs
 * the main looper, so each gesture's animation has ended before the row's content translation is
 * read.
 */
package com.gardenix.ctrls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SwipeMenuListViewTest {

    /**
     * Sends a down, ten evenly spaced moves and an up, all sharing one down time; when fromX
     * equals toX the loop is skipped, so the call is a plain tap.
     */
    private static void gesture(View view, float fromX, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10 && fromX != toX; i++) {
            // Linear steps: dragging from 480 to 300 gives 480 + (-180) * 5 / 10 = 390 at i = 5,
            // and ends exactly on toX at i = 10.
            float x = fromX + (toX - fromX) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, toX, y, 0));
        // Runs queued looper work for up to a second, so the open or close animation started by
        // the up event finishes before the caller asserts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void swipeShowsTheRowMenuAndItsButtonReportsRowAndIndex() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeMenuListView list = new SwipeMenuListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        list.setMenuCreator(new SwipeMenuListView.SwipeMenuCreator() {
            @Override
            public void create(SwipeMenuListView.SwipeMenu menu) {
                SwipeMenuListView.SwipeMenuItem item = new SwipeMenuListView.SwipeMenuItem(activity);
                item.setBackground(new ColorDrawable(0xFFFF5959));
                // This width is the -120 expected below: the content stops at the menu's width
                // even though the drag is longer.
                item.setWidth(120);
                item.setTitle("删除");
                item.setTitleSize(16);
                item.setTitleColor(0xffffffff);
                menu.addMenuItem(item);
            }
        });
        final List<String> clicks = new ArrayList<String>();
        list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenuListView.SwipeMenu menu, int index) {
                clicks.add(position + ":" + index);
                return false;
            }
        });
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();

        // Child 1 holds the second item, so the listener must report position 1.
        SwipeMenuAdapter.SwipeMenuLayout row = (SwipeMenuAdapter.SwipeMenuLayout) list.getChildAt(1);
        float y = (row.getTop() + row.getBottom()) / 2f;
        float right = row.getWidth();
        // A 180 px leftward drag starting 20 px inside the right edge, longer than the 120 px
        // menu.
        gesture(list, right - 20, right - 200, y);
        assertEquals(-120f, row.mContentView.getTranslationX(), 0.5f);

        // The revealed menu spans the last 120 px of the row, so a tap 60 px from the right edge
        // hits its only button, index 0.
        gesture(list, right - 60, right - 60, y);
        assertEquals("[1:0]", clicks.toString());
        assertEquals(0f, row.mContentView.getTranslationX(), 0.5f);
    }
}
