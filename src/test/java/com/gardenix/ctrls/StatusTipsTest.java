/*
 * Checks StatusTips: the text shown for the loading and no-content states, that a click calls the
 * retry listener only after showAccessFail, and the order in which the visibility listener is
 * called.
 */
package com.gardenix.ctrls;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusTipsTest {

    /**
     * Returns the text of the first direct TextView child, or null if there is none; deeper views
     * are not searched.
     */
    private static String text(StatusTips tips) {
        for (int i = 0; i < tips.getChildCount(); i++) {
            if (tips.getChildAt(i) instanceof TextView) {
                return ((TextView) tips.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void switchesStatesAndRetriesOnlyAfterAFailure() {
        Context context = RuntimeEnvironment.getApplication();
        StatusTips tips = new StatusTips(context);
        final int[] retries = {0};
        final List<Boolean> visible = new ArrayList<Boolean>();
        tips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                retries[0]++;
            }
        });
        tips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged(boolean isVisible) {
                visible.add(isVisible);
            }
        });

        tips.showLoading("请稍候...");
        assertEquals("请稍候...", text(tips));
        // Clicks while loading or showing no content must leave the retry count at 0.
        tips.performClick();
        tips.showNoContent("暂无内容");
        assertEquals("暂无内容", text(tips));
        tips.performClick();
        assertEquals(0, retries[0]);

        tips.showAccessFail();
        assertEquals(View.VISIBLE, tips.getVisibility());
        tips.performClick();
        assertEquals(1, retries[0]);

        tips.hide();
        assertEquals(View.GONE, tips.getVisibility());
        // Each of the three show calls reports true, even when the view is already visible, and
        // hide reports false.
        assertEquals("[true, true, true, false]", visible.toString());
    }
}
