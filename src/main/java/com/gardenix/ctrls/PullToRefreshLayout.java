package com.gardenix.ctrls;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

/**
 * Holds a list (or any scrolling content). Pulling down while the content is at its top shows the
 * head; released past the head's height it refreshes. Pulling up while the content is at its end
 * shows the foot (when the bottom is enabled); released past the foot's height it loads more. The
 * page calls onRefreshFinish when its data has arrived: the head or foot slides back, then
 * onSlidingFinish is called (at once when nothing was pulled out).
 *
 * The head sits just above the top padding and the foot just below the bottom padding, so a page
 * can show the foot by giving the layout bottom padding. The refresh mode picks the look of the
 * built-in head and foot: 0 an arrow and dark text, 1 an arrow and light text for dark pages,
 * 2 a spinner only. setHeadStyle and setFootStyle put a page's own StyleTemplate in their place.
 */
public class PullToRefreshLayout extends RelativeLayout {
    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();

        void onSlidingFinish();
    }

    /**
     * The look of the head or the foot. addChildView builds it in the given frame; the other calls
     * follow the pull: onStart when a pull begins, the state changes while it goes on, onRefresh
     * when refreshing or loading starts and onFinish when it is over.
     */
    public static abstract class StyleTemplate {
        /** Pulled out less than the trigger distance. */
        public static final int STATE_PULL = 0;
        /** Pulled out far enough: releasing starts the refresh or the load. */
        public static final int STATE_RELEASE = 1;
        public static final int STATE_REFRESHING = 2;

        protected Context context;

        public StyleTemplate(Context context) {
            this.context = context;
        }

        public abstract void addChildView(Context context, FrameLayout parent);

        public abstract void onStart();

        public abstract void onHeadStateChange(int state);

        public abstract void onFootStateChange(int state);

        public abstract void onRefresh();

        public abstract void onFinish();
    }

    private static final int IDLE = 0;
    private static final int PULLING_DOWN = 1;
    private static final int PULLING_UP = 2;
    private static final int REFRESHING = 3;
    private static final int LOADING = 4;

    // The content moves half as far as the finger.
    private static final float DAMPING = 0.5f;
    private static final int SLIDE_DURATION = 200;

    private FrameLayout headFrame;
    private FrameLayout footFrame;
    private StyleTemplate headStyle;
    private StyleTemplate footStyle;
    private boolean customHead = false;
    private boolean customFoot = false;
    private int refreshMode = 0;

    private OnRefreshListener refreshListener;
    private boolean bottomEnable = true;
    private int state = IDLE;
    private int templateState = -1;
    // Positive while the head is out, negative while the foot is out.
    private float offset = 0;
    private float downY;
    private float lastY;
    private int touchSlop;

    private Handler handler = new Handler(Looper.getMainLooper());
    private float slideFrom;
    private float slideTarget;
    private long slideStart;
    private Runnable slideEnd;
    private Runnable slideStep = new Runnable() {
        @Override
        public void run() {
            float t = (SystemClock.uptimeMillis() - slideStart) / (float) SLIDE_DURATION;
            if (t >= 1) {
                setOffset(slideTarget);
                Runnable end = slideEnd;
                slideEnd = null;
                if (end != null) {
                    end.run();
                }
            } else {
                setOffset(slideFrom + (slideTarget - slideFrom) * t);
                handler.postDelayed(this, 16);
            }
        }
    };

    public PullToRefreshLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The foot may show inside the bottom padding.
        setClipToPadding(false);

        headFrame = new FrameLayout(context);
        addView(headFrame, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footFrame = new FrameLayout(context);
        addView(footFrame, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setTemplate(true, new DefaultTemplate(context, true, refreshMode));
        setTemplate(false, new DefaultTemplate(context, false, refreshMode));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setRefreshMode(int mode) {
        refreshMode = mode;
        if (!customHead) {
            setTemplate(true, new DefaultTemplate(getContext(), true, mode));
        }
        if (!customFoot) {
            setTemplate(false, new DefaultTemplate(getContext(), false, mode));
        }
    }

    public void setHeadStyle(StyleTemplate style) {
        customHead = true;
        setTemplate(true, style);
    }

    public void setFootStyle(StyleTemplate style) {
        customFoot = true;
        setTemplate(false, style);
    }

    private void setTemplate(boolean head, StyleTemplate style) {
        FrameLayout frame = head ? headFrame : footFrame;
        frame.removeAllViews();
        style.addChildView(getContext(), frame);
        if (head) {
            headStyle = style;
        } else {
            footStyle = style;
        }
    }

    /**
     * Turns pulling up to load more on or off; the foot is hidden while it is off.
     */
    public void setBottomEnable(boolean enable) {
        bottomEnable = enable;
        footFrame.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Ends a refresh or a load: the head or foot slides back and onSlidingFinish follows.
     */
    public void onRefreshFinish() {
        if (state == REFRESHING || state == LOADING) {
            (state == REFRESHING ? headStyle : footStyle).onFinish();
            slideTo(0, new Runnable() {
                @Override
                public void run() {
                    state = IDLE;
                    if (refreshListener != null) {
                        refreshListener.onSlidingFinish();
                    }
                }
            });
        } else if (refreshListener != null) {
            refreshListener.onSlidingFinish();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int width = r - l;
        int top = getPaddingTop();
        headFrame.layout(0, top - headFrame.getMeasuredHeight(), width, top);
        int bottom = b - t - getPaddingBottom();
        footFrame.layout(0, bottom, width, bottom + footFrame.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == IDLE && startPull(ev.getY() - downY)) {
                    lastY = ev.getY();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing under the finger took the touch, e.g. an empty list: pulling still works.
                downY = lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (state == IDLE) {
                    if (startPull(y - downY)) {
                        lastY = y;
                    }
                } else if (state == PULLING_DOWN || state == PULLING_UP) {
                    float next = offset + (y - lastY) * DAMPING;
                    // The pull cannot pass back through the rest position to the other end.
                    next = state == PULLING_DOWN ? Math.max(0, next) : Math.min(0, next);
                    setOffset(next);
                    lastY = y;
                    updateTemplateState();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean startPull(float dy) {
        if (dy > touchSlop && !canContentScroll(-1)) {
            state = PULLING_DOWN;
        } else if (dy < -touchSlop && bottomEnable && !canContentScroll(1)) {
            state = PULLING_UP;
        } else {
            return false;
        }
        handler.removeCallbacks(slideStep);
        slideEnd = null;
        templateState = -1;
        (state == PULLING_DOWN ? headStyle : footStyle).onStart();
        updateTemplateState();
        return true;
    }

    private void release() {
        if (state == PULLING_DOWN) {
            if (offset >= headFrame.getHeight()) {
                state = REFRESHING;
                setTemplateState(StyleTemplate.STATE_REFRESHING);
                headStyle.onRefresh();
                slideTo(headFrame.getHeight(), null);
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            } else {
                slideBack();
            }
        } else if (state == PULLING_UP) {
            if (-offset >= footFrame.getHeight()) {
                state = LOADING;
                setTemplateState(StyleTemplate.STATE_REFRESHING);
                footStyle.onRefresh();
                slideTo(-footFrame.getHeight(), null);
                if (refreshListener != null) {
                    refreshListener.onLoadMore();
                }
            } else {
                slideBack();
            }
        }
    }

    private void slideBack() {
        slideTo(0, new Runnable() {
            @Override
            public void run() {
                state = IDLE;
            }
        });
    }

    private void updateTemplateState() {
        int size = state == PULLING_DOWN ? headFrame.getHeight() : footFrame.getHeight();
        setTemplateState(Math.abs(offset) >= size ? StyleTemplate.STATE_RELEASE : StyleTemplate.STATE_PULL);
    }

    private void setTemplateState(int newState) {
        if (newState == templateState) {
            return;
        }
        templateState = newState;
        if (state == PULLING_DOWN || state == REFRESHING) {
            headStyle.onHeadStateChange(newState);
        } else {
            footStyle.onFootStateChange(newState);
        }
    }

    private boolean canContentScroll(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headFrame && child != footFrame && child.getVisibility() == View.VISIBLE
                    && child.canScrollVertically(direction)) {
                return true;
            }
        }
        return false;
    }

    private void setOffset(float value) {
        offset = value;
        scrollTo(0, -(int) value);
    }

    private void slideTo(float target, Runnable end) {
        handler.removeCallbacks(slideStep);
        slideFrom = offset;
        slideTarget = target;
        slideStart = SystemClock.uptimeMillis();
        slideEnd = end;
        handler.post(slideStep);
    }

    /**
     * The built-in head and foot: an arrow and a text while pulling, a spinner while refreshing.
     */
    private static class DefaultTemplate extends StyleTemplate {
        private boolean head;
        private int mode;
        private ImageView arrowView;
        private ImageView spinnerView;
        private TextView textView;

        public DefaultTemplate(Context context, boolean head, int mode) {
            super(context);
            this.head = head;
            this.mode = mode;
        }

        @Override
        public void addChildView(Context context, FrameLayout parent) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER);
            parent.addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100)));

            arrowView = new ImageView(context);
            arrowView.setImageResource(head ? R.drawable.refresh_arrow_down : R.drawable.refresh_arrow_up);
            row.addView(arrowView, new LinearLayout.LayoutParams(Utils.getRealPixel2(40), Utils.getRealPixel2(40)));

            spinnerView = new ImageView(context);
            spinnerView.setImageResource(mode == 1 ? R.drawable.progressbar_anim_light : R.drawable.progressbar_anim_dark);
            spinnerView.setVisibility(View.GONE);
            row.addView(spinnerView, new LinearLayout.LayoutParams(Utils.getRealPixel2(40), Utils.getRealPixel2(40)));

            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textView.setTextColor(mode == 1 ? 0xffffffff : 0xff999999);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = Utils.getRealPixel2(20);
            row.addView(textView, lp);

            if (mode == 2) {
                arrowView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                spinnerView.setVisibility(View.VISIBLE);
            } else {
                showState(STATE_PULL);
            }
        }

        @Override
        public void onStart() {
            showState(STATE_PULL);
        }

        @Override
        public void onHeadStateChange(int state) {
            showState(state);
        }

        @Override
        public void onFootStateChange(int state) {
            showState(state);
        }

        @Override
        public void onRefresh() {
            ((AnimationDrawable) spinnerView.getDrawable()).start();
        }

        @Override
        public void onFinish() {
            ((AnimationDrawable) spinnerView.getDrawable()).stop();
        }

        private void showState(int state) {
            if (mode == 2) {
                return;
            }
            boolean refreshing = state == STATE_REFRESHING;
            arrowView.setVisibility(refreshing ? View.GONE : View.VISIBLE);
            spinnerView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
            // The arrow points the way to pull, and turns round once releasing would act.
            boolean down = head == (state == STATE_PULL);
            arrowView.setImageResource(down ? R.drawable.refresh_arrow_down : R.drawable.refresh_arrow_up);
            if (head) {
                textView.setText(state == STATE_PULL ? R.string.refresh_down_text
                        : state == STATE_RELEASE ? R.string.refresh_release_text : R.string.refresh_refreshing_text);
            } else {
                textView.setText(state == STATE_PULL ? "上拉加载更多" : state == STATE_RELEASE ? "松开加载更多" : "正在加载…");
            }
        }
    }
}
