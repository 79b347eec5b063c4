/*
 * Shows a list of items as pages in a ViewPager, with a row of dot image views, one per page, and
 * can advance the pages on a timer posted to a main-thread handler. setPages builds the adapter
 * and the dots, and each page selection repaints the dots so the current page's dot shows the
 * selected image. startTurning and stopTurning set the flags canTurn and turning, which turnTask
 * and dispatchTouchEvent read. A touch down pauses the timer and lifting the finger restarts it,
 * but only while canTurn is set. notifyDataSetChanged does nothing until setPages has been called.
 */
package com.gardenix.ctrls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.util.List;

/**
 * A banner of pages that can turn by itself every few seconds (going round from the last page to
 * the first), with a row of dots showing the current page. Turning pauses while a finger is on it.
 */
public class ConvenientBanner<T> extends RelativeLayout {
    public enum PageIndicatorAlign {
        ALIGN_PARENT_LEFT, ALIGN_PARENT_RIGHT, CENTER_HORIZONTAL
    }

    private ViewPager viewPager;
    private LinearLayout pointLayout;
    private CBPageAdapter<T> pageAdapter;
    private boolean pointClickable = false;
    /**
     * canTurn records that auto-turning was started by startTurning; turning says whether the
     * timer is running right now, and it is cleared while a finger is down.
     */
    private boolean turning = false;
    private boolean canTurn = false;
    private long autoTurningTime;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run moves one page forward and posts itself again, so the chain goes on until turning
     * is cleared or the callback is removed. Example with 4 pages: from item 3, (3+1)%4 = 0, so it
     * jumps back to the first page without animation, because smooth scrolling is false only when
     * next is 0; otherwise the pager would scroll back across every page.
     */
    private Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            if (turning && pageAdapter != null && pageAdapter.getCount() > 0) {
                int next = (viewPager.getCurrentItem() + 1) % pageAdapter.getCount();
                viewPager.setCurrentItem(next, next != 0);
                handler.postDelayed(this, autoTurningTime);
            }
        }
    };

    public ConvenientBanner(Context context) {
        super(context);
        // Inflating with attachToRoot true puts the layout's views inside this banner, so the
        // findViewById calls below find the pager and the dot row.
        LayoutInflater.from(context).inflate(R.layout.include_viewpager, this, true);
        viewPager = (ViewPager) findViewById(R.id.cbLoopViewPager);
        pointLayout = (LinearLayout) findViewById(R.id.loPageTurningPoint);
        // Only onPageSelected does any work; setting this listener replaces any listener set
        // earlier.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updatePoints();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Replaces any earlier adapter, and buildPoints rebuilds the dots for the new page count.
     * Returns this so calls can be chained; auto-turning is neither started nor stopped here.
     */
    public ConvenientBanner<T> setPages(CBPageAdapter.CBViewHolderCreator holderCreator, List<T> datas) {
        pageAdapter = new CBPageAdapter<T>(holderCreator, datas);
        viewPager.setAdapter(pageAdapter);
        buildPoints();
        return this;
    }

    /**
     * After the data list changes, the dots are rebuilt so that their number follows the adapter's
     * new count.
     */
    public void notifyDataSetChanged() {
        if (pageAdapter != null) {
            pageAdapter.notifyDataSetChanged();
            buildPoints();
        }
    }

    /**
     * stopTurning first removes any pending turnTask, so calling this twice never leaves two
     * chains running. The first turn comes autoTurningTime milliseconds after this call.
     */
    public void startTurning(long autoTurningTime) {
        stopTurning();
        this.autoTurningTime = autoTurningTime;
        canTurn = true;
        turning = true;
        handler.postDelayed(turnTask, autoTurningTime);
    }

    public void stopTurning() {
        canTurn = false;
        turning = false;
        handler.removeCallbacks(turnTask);
    }

    public void setPointViewVisible(boolean visible) {
        pointLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each of the three rules is either set or cleared (0 removes it), so just one alignment is
     * active after the call. The cast assumes the dot row's layout params are
     * RelativeLayout.LayoutParams.
     */
    public void setPageIndicatorAlign(PageIndicatorAlign align) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pointLayout.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, align == PageIndicatorAlign.ALIGN_PARENT_LEFT ? RelativeLayout.TRUE : 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, align == PageIndicatorAlign.ALIGN_PARENT_RIGHT ? RelativeLayout.TRUE : 0);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, align == PageIndicatorAlign.CENTER_HORIZONTAL ? RelativeLayout.TRUE : 0);
        pointLayout.setLayoutParams(lp);
    }

    /**
     * When on, a tap on a dot turns to its page.
     */
    public void setPointClickable(boolean clickable) {
        // The flag is kept so that dots made later by buildPoints get the same clickability.
        pointClickable = clickable;
        for (int i = 0; i < pointLayout.getChildCount(); i++) {
            pointLayout.getChildAt(i).setClickable(clickable);
        }
    }

    /**
     * Intercepting at dispatch sees every touch on the banner, including those the pager consumes.
     * On down the pending turn is cancelled; on up or cancel a new turn is scheduled a full
     * autoTurningTime later, so the page never turns right after the finger lifts. The normal
     * dispatch still runs, so children get the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (canTurn) {
                turning = false;
                handler.removeCallbacks(turnTask);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (canTurn) {
                turning = true;
                handler.postDelayed(turnTask, autoTurningTime);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void buildPoints() {
        pointLayout.removeAllViews();
        int count = pageAdapter.getCount();
        int size = Utils.getRealPixel2(12);
        for (int i = 0; i < count; i++) {
            final int page = i;
            ImageView point = new ImageView(getContext());
            point.setScaleType(ImageView.ScaleType.FIT_CENTER);
            point.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page, true);
                }
            });
            // setOnClickListener makes a view clickable, so clickability is set after it to honour
            // pointClickable.
            point.setClickable(pointClickable);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.leftMargin = lp.rightMargin = Utils.getRealPixel2(6);
            pointLayout.addView(point, lp);
        }
        // The dots start with the selected image on the pager's current item.
        updatePoints();
    }

    /**
     * Compares each dot's index with the pager's current item; this works because buildPoints
     * makes the dots in page order, one per page.
     */
    private void updatePoints() {
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < pointLayout.getChildCount(); i++) {
            ((ImageView) pointLayout.getChildAt(i)).setImageResource(i == current ? R.drawable.indicate_2 : R.drawable.indicate_1);
        }
    }
}
