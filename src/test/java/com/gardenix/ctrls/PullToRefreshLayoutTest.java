/*
 * Drives PullToRefreshLayout with synthetic touch drags over a two-item list and records listener
 * calls in the order they happen. A pull down calls onRefresh. onRefreshFinish plus a second of
 * idling scrolls back to 0 and calls onSlidingFinish. A pull up calls onLoadMore. With the bottom
 * disabled, a pull up and a short 30 px pull down add nothing.
 */
package com.gardenix.ctrls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshLayoutTest {

    /**
     * Sends one DOWN at fromY, ten evenly stepped MOVEs 10 ms apart and an UP at +120 ms, all at x
     * = 100. E.g. 100 to 600 moves through 150, 200, … 600.
     */
    private static void drag(ViewGroup view, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            float y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void pullDownRefreshesPullUpLoadsMoreAndFinishSlidesBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshLayout layout = new PullToRefreshLayout(activity);
        // ListView is the class in this package, since android.widget.ListView is not imported.
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        // -1 is MATCH_PARENT for both width and height.
        layout.addView(list, new RelativeLayout.LayoutParams(-1, -1));
        layout.setRefreshMode(2);
        final List<String> calls = new ArrayList<String>();
        layout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore() {
                calls.add("more");
            }

            @Override
            public void onSlidingFinish() {
                calls.add("slid");
            }
        });
        activity.setContentView(layout);
        // Idles so the layout is attached and laid out before the first drag.
        ShadowLooper.idleMainLooper();

        drag(layout, 100, 600);
        assertEquals("[refresh]", calls.toString());
        layout.onRefreshFinish();
        // A second of looper time lets the slide back run to the end before the scroll is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, layout.getScrollY());
        assertEquals("[refresh, slid]", calls.toString());

        drag(layout, 600, 100);
        layout.onRefreshFinish();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[refresh, slid, more, slid]", calls.toString());

        // With the bottom turned off a pull up loads nothing, and a short pull down does nothing.
        layout.setBottomEnable(false);
        drag(layout, 600, 100);
        // This 30 px pull down is expected to fall short of a refresh.
        drag(layout, 100, 130);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[refresh, slid, more, slid]", calls.toString());
    }
}
