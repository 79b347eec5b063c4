/*
 * List view with elastic overscroll at both ends. Dragging down at the top stretches a blank
 * header view, and dragging up at the bottom stretches a blank footer view, each by 35% of the
 * finger distance. onScroll records which positions are visible, and onTouchEvent uses that record
 * to start a pull, resize the stretched view and, on release, possibly ask PullToRefreshListener
 * to refresh. A single-thread scheduler then keeps posting messages to refreshHandler, which
 * shrinks the stretched view one pixel per message back to zero. The refresh spinner appears only
 * after setPullToRefreshEnable(true) and once the header is tall enough.
 */
package com.gardenix.msgs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.gardenix.ctrls.ListView;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    private static final String TAG = PullToRefreshListView.class.getSimpleName();

    // 弹性系数	(可以改动)
    private static final float DAMPING_RATIO = 0.35f;

    /**
     * Message codes for refreshHandler, and also the argument values for setPullType.
     */
    private static final int PULL_DOWN_TYPE = 1;
    private static final int PULL_UP_TYPE = 2;

    private static final int THREAD_POOL_SIZE = 1;
    // 刷新间隔时间 纳秒,控制回弹动画快慢	(可以改动)
    private static final int REFRESH_PERIOD_NANOS = 500000;

    /**
     * Latest scroll state from onScrollStateChanged. It is only stored.
     */
    private int scrollState;
    private int touchDownY;
    private int touchUpY;
    /**
     * Copied from onScroll. lastVisibleItem is first + visible count, one past the last visible
     * position, so it equals getCount() when the end of the list is on screen.
     */
    private int firstVisibleItem;
    private int lastVisibleItem;
    /**
     * After setPullType at most one is true. Touch handling uses them to know which end is being
     * pulled.
     */
    private boolean pullDownState, pullUpState;
    /**
     * Off by default, so pulls stretch the header but never show the spinner or call needToRefresh
     * until setPullToRefreshEnable(true).
     */
    private boolean refreshEnabled = false;

    private RelativeLayout headerContainer;
    private View headerView;
    private View footerView;
    private MessageProgressBar progressBar;

    /**
     * Replaced on every release, and the previous scheduler is shut down first so two bounce
     * animations never run at once. Each scheduler is shut down from refreshHandler once its view
     * reaches height 0.
     */
    private ScheduledExecutorService scheduler;
    private ScrollListener scrollListener;
    private PullToRefreshListener refreshListener;

    // handler动画回弹动画
    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler(){

        // Runs on the looper of the thread that created this view, so layout changes happen there
        // rather than on the scheduler thread that sends the messages.
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch(msg.what){

                case PULL_DOWN_TYPE:{
                    // 代表下拉刷新动画
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
                    // Shrinks by one pixel per message, clamped at 0. A header stretched to 70 px
                    // needs 70 messages to close.
                    params.height = Math.max(0, params.height - 1);
                    headerView.setLayoutParams(params);
                    headerView.invalidate(); // 刷新

                    // Stops the periodic task once the header has collapsed. Messages still queued
                    // only reapply height 0 because of the clamp.
                    if(params.height <= 0){
                        // 下拉刷新动画完成
                        scheduler.shutdownNow();// 关闭线程任务
                    }
                }break;

                case PULL_UP_TYPE:{
                    if(footerView != null){
                        // 代表上拉刷新动画
                        AbsListView.LayoutParams params = (AbsListView.LayoutParams) footerView.getLayoutParams();
                        params.height = Math.max(0, params.height - 1);
                        footerView.setLayoutParams(params);
                        footerView.invalidate(); // 刷新

                        if(params.height <= 0){
                            // 上拉刷新动画完成
                            scheduler.shutdownNow();// 关闭线程任务
                        }
                    }
                }break;

                default:
                    break;
            }
        };
    };

    /**
     * Converts a scroll-state constant to its name. Any other value gives "wrong state".
     */
    private String stateName(int state){
        String name = "wrong state";
        switch (state){
            case SCROLL_STATE_IDLE:
                name = "SCROLL_STATE_IDLE";
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                name = "SCROLL_STATE_TOUCH_SCROLL";
                break;
            case SCROLL_STATE_FLING:
                name = "SCROLL_STATE_FLING";
                break;
            default:
                break;
        }
        return name;
    }

    public PullToRefreshListView(Context context, boolean isHave2View,
                                 boolean isHave2Pull) {
        super(context);
        initViews(isHave2View, isHave2Pull);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(true, true);
    }

    /**
     * isHaveView builds the header (stretch view plus spinner), and isHavePull builds the footer.
     * The XML constructor builds both.
     */
    private void initViews(boolean isHaveView, boolean isHavePull){
        if(isHaveView){
            // this is an AbsListView.OnScrollListener, so this call resolves to the platform
            // overload and routes scroll events into onScroll and onScrollStateChanged below.
            setOnScrollListener(this);

            headerContainer = new RelativeLayout(getContext());
            AbsListView.LayoutParams absListViewParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            headerContainer.setLayoutParams(absListViewParams);
            addHeaderView(headerContainer);

            headerView = new View(getContext());
            headerView.setBackgroundColor(getResources().getColor(R.color.app_bg_color));
            // Starts at height 0, so the header is invisible until a pull stretches it.
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            headerView.setLayoutParams(relativeLayoutParams);
            headerContainer.addView(headerView);

            relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            relativeLayoutParams.topMargin = Utils.getRealPixel2(20);
            // The spinner hugs the bottom of the header container, so it appears just above the
            // first list item as the header grows.
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressBar = new MessageProgressBar(getContext());
            progressBar.setId(Utils.generateViewId());
            progressBar.setVisibility(View.GONE);
            headerContainer.addView(progressBar, relativeLayoutParams);
        }

        if(isHavePull){
            setOnScrollListener(this);

            footerView = new View(getContext());
            footerView.setBackgroundColor(getResources().getColor(R.color.app_bg_color));
            // Height 0 until a pull-up stretches it.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            footerView.setLayoutParams(params);
            addFooterView(footerView);
        }

    }

    private synchronized void setPullDownState(boolean isPullDown){
        pullDownState = isPullDown;
    }

    /**
     * Sets exactly one pull direction. Any other value leaves both flags unchanged.
     */
    private synchronized void setPullType(int type){
        switch(type)
        {
            case PULL_DOWN_TYPE:
                pullDownState = true;
                pullUpState = false;
                break;
            case PULL_UP_TYPE:
                pullDownState = false;
                pullUpState = true;
                break;
        }
    }

    private synchronized void setPullUpState(boolean isPullUp){
        pullUpState = isPullUp;
    }

    /**
     * True only while refreshing is enabled and the spinner is shown. The spinner exists only when
     * the header was built, and pullToRefreshFinish hides it again.
     */
    public boolean isOnRefresh(){
        return refreshEnabled && progressBar.getVisibility() == VISIBLE;
    }

    public boolean isPullDownState() {
        return pullDownState;
    }

    public boolean isPullUpState() {
        return pullUpState;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.lastVisibleItem = firstVisibleItem + visibleItemCount;

        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;

        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Handles pulls on top of normal list scrolling. Every event still reaches super.onTouchEvent
     * afterwards, so the list keeps scrolling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_MOVE:
            {
                // A pull-down starts on a move while position 0 is visible. That move's Y becomes
                // the origin, so the first measured distance is 0.
                if(!pullDownState && firstVisibleItem == 0 && headerView != null){
                    // 下拉刷新
                    touchDownY = (int) event.getY();
                    setPullType(PULL_DOWN_TYPE);
                }else if(!pullUpState && lastVisibleItem == getCount() && firstVisibleItem != 0){
                    // 上拉刷新
                    touchUpY = (int) event.getY();
                    // A pull-up starts when the last position is visible and the list is not also
                    // showing its top.
                    setPullType(PULL_UP_TYPE);
                }

                if(pullDownState || pullUpState){
                    // 判断是否要刷新
                    if(pullDownState){
                        // Moving above the origin ends the pull-down. The break skips the rest of
                        // this move.
                        int distance = (int) event.getY() - touchDownY;
                        if(distance < 0){
                            setPullDownState(false);
                            break;
                        }
                        // The header height follows the drag at DAMPING_RATIO 0.35. For example, a
                        // 200 px drag gives (int)(200 * 0.35) = 70 px.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(distance*DAMPING_RATIO));
                        headerView.setLayoutParams(params);
                        headerView.invalidate();
                        // The spinner shows only when the header container is taller than 80 units
                        // and refreshing is enabled. That height comes from the last layout pass.
                        if(headerContainer.getHeight() > Utils.getRealPixel2(80) && refreshEnabled){
                            progressBar.setVisibility(VISIBLE);
                        }else{
                            progressBar.setVisibility(GONE);
                        }
                    }else if(pullUpState){
                        int currentY = (int) event.getY();
                        // Measured upward. A drag from y 900 to y 700 gives 200, and therefore a
                        // 70 px footer.
                        int distance = touchUpY - currentY;
                        if(distance < 0){
                            setPullUpState(false);
                            break;
                        }
                        if(footerView != null){
                            AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, (int)(distance*DAMPING_RATIO));
                            footerView.setLayoutParams(params);
                            footerView.invalidate();
                        }
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                // On release, a pull-down first decides whether to refresh. Then the bounce-back
                // animation starts for whichever end was pulled.
                if(pullDownState || pullUpState){
                    // 判断是否要刷新
                    if(isPullDownState()){
                        // 判断是否传递刷新位置到UI主线路
                        if(progressBar.getVisibility() == VISIBLE
                           && refreshEnabled
                           && headerContainer.getHeight() - progressBar.getHeight() > Utils.getRealPixel2(40) ){
                            // needToRefresh fires only when the spinner is visible, refreshing is
                            // enabled and the header container is more than 40 units taller than
                            // the spinner. The spinner then stays visible until
                            // pullToRefreshFinish.
                            if(refreshListener != null){
                                refreshListener.needToRefresh();
                            }
                        }else{
                            // A short pull hides the spinner without refreshing.
                            progressBar.setVisibility(GONE);
                        }

                        // 回弹动画
                        if(scheduler != null){
                            scheduler.shutdownNow();
                        }
                        // A new single-thread scheduler posts one message at once and then one
                        // every 500,000 ns (0.5 ms). Collapsing a 70 px header therefore takes
                        // about 35 ms if the handler keeps up.
                        scheduler = Executors.newScheduledThreadPool(THREAD_POOL_SIZE);
                        scheduler.scheduleAtFixedRate(new Runnable() {
                            public void run() {
                                refreshHandler.sendEmptyMessage(PULL_DOWN_TYPE);
                            }
                        }, 0, REFRESH_PERIOD_NANOS, TimeUnit.NANOSECONDS);

                        // pullDownState is true in this branch, so this clears it for the next
                        // gesture.
                        setPullDownState(!pullDownState);
                    }else if(isPullUpState()){
                        // 回弹动画
                        if(scheduler != null){
                            scheduler.shutdownNow();
                        }
                        scheduler = Executors.newScheduledThreadPool(THREAD_POOL_SIZE);
                        scheduler.scheduleAtFixedRate(new Runnable() {
                            public void run() {
                                refreshHandler.sendEmptyMessage(PULL_UP_TYPE);
                            }
                        }, 0, REFRESH_PERIOD_NANOS, TimeUnit.NANOSECONDS);

                        // Clears pullUpState the same way, ready for the next gesture.
                        setPullUpState(pullUpState ? false : true);
                    }
                }
            }
            break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Call this when the refresh requested through needToRefresh has completed. It only hides the
     * spinner, because the header has already bounced back.
     */
    public void pullToRefreshFinish(){
        progressBar.setVisibility(GONE);
    }

    public interface PullToRefreshListener{
        public void needToRefresh();
    }

    public interface ScrollListener{
        public void onScrollStateChanged(AbsListView view, int scrollState);
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount);
    }

    /**
     * Recolours the stretch views. A view that was not built is skipped.
     */
    public void setHeadandTailViewViewBackgroundColor(int color){
        if(headerView!=null){
            headerView.setBackgroundColor(color);
        }
        if(footerView!=null){
            footerView.setBackgroundColor(color);
        }
    }

    /**
     * This overload takes the class's own ScrollListener. It does not replace the internal
     * platform listener; it receives the events that onScroll and onScrollStateChanged forward.
     */
    public void setOnScrollListener(ScrollListener listener){
        scrollListener = listener;
    }

    /**
     * Governs only the spinner and needToRefresh. Stretching and bouncing happen either way.
     */
    public void setPullToRefreshEnable(boolean enable){
        refreshEnabled = enable;
    }

    public void setPullToRefreshListener(PullToRefreshListener listener) {
        refreshListener = listener;
    }
}
