/*
 * Shows a notebook's tasks as a vertically scrolling map: each response item supplies a background
 * picture, and task pictures are laid over slots found in that picture. setBookId or setParams
 * starts a request; responseListener ignores a response whose data part equals the last one,
 * setInfo registers each distinct background, and loadBackgrounds decodes them on a worker thread,
 * scales the slots returned by JniUtils.getTransRects to screen width and posts applyTaskData back
 * through handler. applyTaskData builds one TaskRow per item, marks the first unfinished task as
 * focused and refreshes TaskRowAdapter, whose TaskTileView rows place clickable task images and a
 * TaskTipView bubble. Background bitmaps are shared through a two-entry cache, and dataLoaded
 * keeps loading and error screens from covering a map already shown.
 */
package com.gardenix.notebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.poco.utils.JniUtils;

import com.gardenix.ctrls.GuideTips;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.framework.BasePage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.TaskInfo;
import com.gardenix.request.bean.TaskMapInfo;
import com.gardenix.utils.GuideTipsTracker;
import com.gardenix.utils.JSONQuery;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lifecycle as used here: setParams or setBookId loads, onStart reloads and resumes the tip
 * animation once data is shown, onStop pauses the animation, and onClose stops the worker,
 * downloads and the response listener.
 */
public class TaskMapPage extends BasePage {
    private String bookId;
    private ListView listView;
    private TaskRowAdapter adapter;
    private RelativeLayout backBar;
    private ImageButton backButton;
    private RelativeLayout circleContainer;
    private View redDot;
    private TextView countText;
    private IconButton circleButton;
    private StatusTips statusTips;
    /**
     * Created during construction, so it posts to the thread that built the page; loadBackgrounds
     * uses it to hand results back from its worker thread.
     */
    private Handler handler = new Handler();
    private DnImg dnImg = new DnImg();

    /**
     * Every distinct background source seen in any response, in first-seen order; it is never
     * cleared, so a background whose rects were computed on an earlier load is not analysed again
     * by loadBackgrounds.
     */
    private ArrayList<BackgroundInfo> backgrounds = new ArrayList<>();
    /**
     * One row per item that has a registered background, rebuilt by applyTaskData on the UI thread
     * and read by TaskRowAdapter.
     */
    private ArrayList<TaskRow> rows = new ArrayList<>();
    /**
     * Holds at most two decoded backgrounds keyed by their source object; guarded by its own
     * monitor because worker threads and the UI thread both use it.
     */
    private ArrayList<Pair<Object, Bitmap>> bitmapCache = new ArrayList<>();

    private TaskMapInfo taskMapInfo;
    /**
     * The data part of the last response that was rendered; a later response with identical data
     * is ignored.
     */
    private String lastJson;
    /**
     * A single worker thread, so tile and background decodes for list rows run one at a time in
     * the order submitted.
     */
    private ExecutorService executor = null;
    /**
     * The tip currently shown, so onStop and onStart can pause and resume its motion; bindRow
     * clears it when the owning row view is rebound.
     */
    private TaskTipView activeTip;
    /**
     * Becomes true after the first successful applyTaskData; from then on loading, empty and
     * failure screens are no longer shown, so a failed refresh leaves the existing map on screen.
     */
    private boolean dataLoaded = false;
    private GuideTipsTracker guideTips = new GuideTipsTracker();
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back goes through the hosting Activity; the circle button opens a link only once a
            // response with a url has been received.
            if(v == backButton) {
                ((Activity)getContext()).onBackPressed();
            } else if(v == circleButton) {
                if(taskMapInfo != null && taskMapInfo.url != null)
                    Main.getInstance().openLink(taskMapInfo.url);
            }
        }
    };

    public TaskMapPage(Context context) {
        super(context);

        initViews(context);
    }

    /**
     * Decodes a background and, on first use, keeps its encoded bytes in info.bytes so later calls
     * decode from memory instead of downloading or reading the resource again. A String source is
     * fetched through dnImg with the scaled 1024 limit and its bytes are then read from dnImg's
     * cache file; any other source is treated as a drawable resource id. Read errors are
     * swallowed, leaving bytes null so the next call repeats the slow path. Returns null when
     * decoding fails.
     */
    private Bitmap loadBitmapFor(BackgroundInfo info) {
        Bitmap bmp = null;
        if(info.bytes != null) {
            bmp = BitmapFactory.decodeByteArray(info.bytes, 0, info.bytes.length);
        } else if(info.source instanceof String) {
            bmp = dnImg.dnImg((String)info.source, Utils.getRealPixel2(1024), Bitmap.Config.ARGB_8888);
            try {
                String file = dnImg.getCacheFile((String)info.source);
                FileInputStream in = new FileInputStream(file);
                info.bytes = Utils.getBytesFromInputStream(in);
                in.close();
            } catch(Exception e) {
            }
        } else {
            bmp = Utils.decodeResource(getResources(), (Integer)info.source, Utils.getRealPixel2(1024));
            try {
                InputStream in = getResources().openRawResource((Integer)info.source);
                info.bytes = Utils.getBytesFromInputStream(in);
                in.close();
            } catch(Exception e) {}
        }
        return bmp;
    }

    /**
     * Per-background data: source is a String passed to dnImg or an Integer resource id and
     * identifies the entry; width is the screen width and height the bitmap height scaled to it;
     * rects are the task slots in those scaled coordinates; bytes is the encoded picture once
     * read.
     */
    private static class BackgroundInfo {
        public Object source;
        public ArrayList<Rect> rects = new ArrayList<>();
        public int width;
        public int height;
        public byte[] bytes;
    }

    /**
     * An item plus the BackgroundInfo it draws on, so a row view has both its tasks and the scaled
     * slot geometry.
     */
    private static class TaskRow extends TaskMapInfo.Item {
        public BackgroundInfo backgroundInfo;
    }

    /**
     * Matches by equals, the same test setInfo uses when registering, so each item finds the entry
     * created for its background value; an unknown or null source returns null.
     */
    private BackgroundInfo findBackground(Object source) {
        for(BackgroundInfo background : backgrounds) {
            if(background.source.equals(source))
                return background;
        }
        return null;
    }

    /**
     * Only the first load shows the loading screen; later loads, such as the one from onStart,
     * refresh quietly behind the current map. The result arrives in responseListener.
     */
    private void loadData() {
        if(!dataLoaded)
            statusTips.showLoading();
        RequestUtils.getNotebookWorks(bookId, responseListener);
    }

    private void initViews(Context context) {
        RelativeLayout.LayoutParams rlp;

        // Added first so the back bar, circle button and status tips added later are drawn over
        // the list.
        listView = new ListView(context);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setFadingEdgeLength(0);
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setSelector(new ColorDrawable(0));
        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(listView, rlp);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
        backBar = new RelativeLayout(context);
        addView(backBar, rlp);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        backButton = new ImageButton(context);
        backButton.setButtonImage(R.drawable.resourcedetail_back_normal, R.drawable.resourcedetail_back_press);
        backButton.setOnClickListener(clickListener);
        backBar.addView(backButton, rlp);

        // Both drawables handed to Utils.newSelector have the same colour and radius, so the
        // button keeps one look in either state.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0x99333333);
        gd.setCornerRadius(Utils.getRealPixel2(50));
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0x99333333);
        drawable.setCornerRadius(Utils.getRealPixel2(50));

        rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(166), Utils.getRealPixel2(76));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.rightMargin = Utils.getRealPixel2(30);
        rlp.bottomMargin = Utils.getRealPixel2(70);
        // Holds the circle button with the red dot and the count badge overlaid on its top area;
        // hidden while statusTips is visible.
        circleContainer = new RelativeLayout(context);
        addView(circleContainer, rlp);

        rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(160), Utils.getRealPixel2(68));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        circleButton = new IconButton(getContext());
        circleButton.setId(Utils.generateViewId());
        circleButton.setOrientation(LinearLayout.HORIZONTAL);
        circleButton.setOnClickListener(clickListener);
        circleButton.setText("作业圈");
        circleButton.setTextMarginLeft(Utils.getRealPixel2(12));
        circleButton.setGravity(Gravity.CENTER);
        circleButton.setBackgroundDrawable(Utils.newSelector(gd, drawable));
        circleButton.setTextColor(0xffffffff);
        circleButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        circleButton.setButtonImage(R.drawable.notepad_map_gotocircle_icon, R.drawable.notepad_map_gotocircle_icon);
        circleContainer.addView(circleButton, rlp);

        // Small dot shown when no count is given but papers_notice is positive; starts hidden.
        rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(10), Utils.getRealPixel2(10));
        rlp.leftMargin = Utils.getRealPixel2(46);
        rlp.topMargin = Utils.getRealPixel2(24);
        redDot = new View(context);
        gd = new GradientDrawable();
        gd.setColor(0xfffe4a49);
        gd.setCornerRadius(Utils.getRealPixel2(10));
        redDot.setBackground(gd);
        circleContainer.addView(redDot, rlp);

        redDot.setVisibility(GONE);

        gd = new GradientDrawable();
        gd.setColor(0xfffe4a49);
        gd.setCornerRadius(Utils.getRealPixel2(16));

        // Count badge aligned to the container's right edge; updateNumber sets its width from the
        // text length.
        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(32));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        countText = new TextView(context);
        countText.setMinWidth(Utils.getRealPixel2(32));
        countText.setMinHeight(Utils.getRealPixel2(32));
        countText.setTextColor(0xffffffff);
        countText.setGravity(Gravity.CENTER);
        countText.setSingleLine();
        countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

        circleContainer.addView(countText, rlp);
        countText.setBackground(gd);

        countText.setVisibility(GONE);

        // Created here and shut down in onClose; row views skip their decodes while it is null.
        executor = Executors.newFixedThreadPool(1);
        adapter = new TaskRowAdapter();
        listView.setAdapter(adapter);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        statusTips = new StatusTips(context);
        addView(statusTips, rlp);
        statusTips.hide();
        // Hides the floating circle button while a loading, empty or failure message is on screen
        // so the two don't overlap.
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged(boolean visible) {
                circleContainer.setVisibility(visible ? GONE : VISIBLE);
            }
        });

        // Retry reissues the request for the current bookId.
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                loadData();
            }
        });
    }

    @Override
    public void onClose() {
        // Stops queued and running decodes before the views they would update are removed.
        if(executor != null) {
            executor.shutdown();
            executor.shutdownNow();
        }

        guideTips.close();

        listView.setAdapter(null);
        removeAllViews();
        dnImg.stopAll();
        // Detaches responseListener from RequestUtils before the base class closes the page.
        RequestUtils.removeOnResponseListener(responseListener);
        super.onClose();
    }

    @Override
    public void onStart() {
        // Returning to a page that already shows data reloads it; the first load comes from
        // setBookId instead.
        if(dataLoaded)
            loadData();

        if(activeTip != null) {
            activeTip.setArrowAnimating(true);
        }
        super.onStart();
    }

    /**
     * First-in, first-out cache of two: a third insert drops the oldest entry. A null bitmap is
     * not stored.
     */
    private void cacheBitmap(Bitmap bmp, Object source) {
        if(bmp == null)
            return;
        synchronized (bitmapCache) {
            if(bitmapCache.size() >= 2)
                bitmapCache.remove(0);
            Pair<Object, Bitmap> pair = new Pair<>(source, bmp);
            bitmapCache.add(pair);
        }
    }

    /**
     * Compares source objects by identity, so only the exact object stored, such as a
     * BackgroundInfo.source, gets a hit; an equal but distinct string misses.
     */
    private Bitmap getCachedBitmap(Object source) {
        synchronized (bitmapCache) {
            for(Pair<Object, Bitmap> pair : bitmapCache) {
                if(pair.first == source)
                    return pair.second;
            }
            return null;
        }
    }

    /**
     * Every child of the list is a TaskTileView because the adapter creates only those; rows
     * scrolled off screen are not visited here, and bindRow hides their tip when they are reused.
     */
    private void hideOtherTips(TaskTileView target) {
        int cnt = listView.getChildCount();
        for(int i = 0; i < cnt; ++i) {
            TaskTileView tile = (TaskTileView)listView.getChildAt(i);
            if(tile != target)
                tile.hideTip();
        }
    }

    @Override
    public void onStop() {
        if(activeTip != null) {
            activeTip.setArrowAnimating(false);
        }
        super.onStop();
    }

    /**
     * Loads at once; setParams routes the book_id parameter here.
     */
    public void setBookId(String bookId) {
        this.bookId = bookId;
        loadData();
    }

    private OnResponseListener<TaskMapInfo> responseListener = new OnResponseListener() {

        @Override
        public void onCacheCallback(Object tag) {
            TaskMapInfo taskMapInfo = (TaskMapInfo)tag;

            handleCache(taskMapInfo);
        }

        public void handleCache(final TaskMapInfo taskMapInfo) {

        }

        @Override
        public void onResponse(Object tag, String json, int errCode) {
            TaskMapInfo taskMapInfo = (TaskMapInfo)tag;

            handleResponse(taskMapInfo, json, errCode);
        }

        private void handleResponse(final TaskMapInfo taskMapInfo, String result, int errCode) {
            // The data member of the JSON from getJsonString is the change key, falling back to
            // the whole text when there is no data member.
            String json = getJsonString();
            JSONQuery q = new JSONQuery(json);
            Object data = q.get("data");
            if(data != null)
                json = data.toString();

            // An identical data part means nothing changed, so the map is not rebuilt; a null json
            // is never treated as a repeat.
            if(lastJson != null && json != null && json.equals(lastJson))
                return;

            lastJson = json;
            setInfo(taskMapInfo);
        }

        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {

        }
    };

    /**
     * Validates the response and registers backgrounds. It is an error when result is present but
     * not "1", or when there are no items; the server message is shown if there is one, else a
     * fixed fallback text, and only before the first successful load. A null info shows the
     * failure screen under the same rule.
     */
    public void setInfo(final TaskMapInfo info) {
        taskMapInfo = info;
        if(taskMapInfo != null) {
            if((taskMapInfo.result != null && !"1".equals(taskMapInfo.result))
                    || (taskMapInfo.items == null || taskMapInfo.items.length == 0)) {
                String msg = "数据错误";
                if(taskMapInfo.message != null)
                    msg = taskMapInfo.message;
                if(!dataLoaded)
                    statusTips.showNoContent(msg);
            } else {
                // Each distinct background value gets one BackgroundInfo, compared by equals; its
                // size starts as a screen-width square and is corrected once the bitmap is
                // decoded.
                for(TaskMapInfo.Item item : taskMapInfo.items) {
                    if(item.background != null) {
                        boolean exists = false;
                        for(BackgroundInfo background : backgrounds) {
                            if(background.source.equals(item.background)) {
                                exists = true;
                                break;
                            }
                        }
                        if(!exists) {
                            BackgroundInfo bg = new BackgroundInfo();
                            bg.source = item.background;
                            bg.width = Utils.getScreenW();
                            bg.height = bg.width;
                            backgrounds.add(bg);
                        }
                    }
                }

                // 加载图片
                loadBackgrounds();
            }

        } else {
            if(!dataLoaded)
                statusTips.showAccessFail();
        }
    }

    private void loadBackgrounds() {
        // If no item had a background there is nothing to draw, reported as a data error before
        // the first load.
        if(backgrounds.size() == 0) {
            if(!dataLoaded)
                statusTips.showNoContent("数据错误");
            return;
        }
        if(!dataLoaded)
            statusTips.showLoading();
        // The worker iterates a copy because setInfo may add to backgrounds on the UI thread
        // meanwhile; the BackgroundInfo objects themselves are shared and filled in by the worker.
        final ArrayList<BackgroundInfo> snapshot = new ArrayList<>(backgrounds);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                boolean hasStrPic = false;
                for(BackgroundInfo info : snapshot) {
                    // Already analysed on an earlier load, so its rects and size are kept.
                    if(info.rects.size() > 0)
                        continue;
                    if(info.source instanceof String)
                        hasStrPic = true;
                    Bitmap bmp = loadBitmapFor(info);
                    // Any undecodable background fails the whole load; applyTaskData then shows
                    // the failure screen only if nothing was shown yet.
                    if(bmp == null) {
                        success = false;
                        break;
                    }

                    // Seeds the cache with the first backgrounds so the first rows can bind
                    // without decoding again.
                    if(bitmapCache.size() < 2) {
                        cacheBitmap(bmp, info.source);
                    }

                    info.width = Utils.getScreenW();
                    // Keeps the aspect ratio at screen width, e.g. a 540x810 bitmap on a 1080
                    // pixel wide screen gets height 1620.
                    info.height = bmp.getHeight() * info.width / bmp.getWidth();

                    // transRects
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();

                    // Read in groups of four ints, left, top, right, bottom in bitmap pixels; a
                    // null result leaves the background without rects and does not fail the load.
                    int[] rawRects = JniUtils.getTransRects(bmp);

                    if(rawRects == null)
                        continue;

                    info.rects.clear();
                    // Maps each group to screen coordinates, widening right and bottom by two
                    // source pixels. With the 540x810 bitmap above scaled to 1080x1620, raw 100,
                    // 200, 198, 298 becomes left 200, top 400, right 400, bottom 600.
                    for(int i = 0; i < rawRects.length; ) {
                        Rect rc = new Rect();
                        rc.left = info.width * rawRects[i++] / w;
                        rc.top = info.height * rawRects[i++] / h;
                        rc.right = info.width * (rawRects[i++] + 2) / w;
                        rc.bottom = info.height * (rawRects[i++] + 2) / h;

                        info.rects.add(rc);
                    }

                    // A non-null but empty result counts as failure.
                    if(info.rects.size() == 0) {
                        success = false;
                        break;
                    }
                }

                final boolean finalSuccess = success;
                final boolean finalHasStrPic = hasStrPic;
                // Results are applied on the handler's thread, where views may be touched.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyTaskData(finalSuccess, finalHasStrPic);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds rows in item order and accumulates each row's height in top, so a slot's position
     * within the whole list is top plus the slot's rect top.
     */
    private void applyTaskData(boolean success, boolean hasStrPic) {
        if(success) {
            statusTips.hide();
            rows.clear();
            int top = 0;
            TaskInfo curFocused = null;
            int focusedTop = 0;
            Rect focusedRc = null;
            for(int i = 0; i < taskMapInfo.items.length; ++i) {
                TaskRow row = new TaskRow();
                TaskMapInfo.Item item = taskMapInfo.items[i];

                // An item whose background setInfo did not register gets no row.
                row.backgroundInfo = findBackground(item.background);
                if(row.backgroundInfo == null)
                    continue;
                row.tasks = item.tasks;
                row.background = item.background;

                // Focus goes to the first unfinished task of the whole map: once curFocused is set
                // no later row is searched. Its list position is recorded only when a rect exists
                // at the same index; otherwise the task is focused but there is no scroll target.
                for(int j = 0; j < item.tasks.length; ++j) {
                    TaskInfo info = item.tasks[j];
                    if(!info.isFinish() && curFocused == null) {
                        info.focused = true;
                        if(j < row.backgroundInfo.rects.size()) {
                            focusedRc = row.backgroundInfo.rects.get(j);
                            focusedTop = top + focusedRc.top;
                            curFocused = info;
                        } else {
                            curFocused = info;
                        }
                        break;
                    }
                }

                top += row.backgroundInfo.height;

                rows.add(row);
            }

            adapter.notifyDataSetChanged();

            // Auto-scroll happens only on the first load, only when less than half of the focused
            // slot would be visible, and only when the "guide_taskmappage" help flag is not set.
            // The offset centres the slot's top: with height 1920, focusedTop 2400 and a 200 pixel
            // slot, 2400 > 1820, so the list scrolls 1440 pixels over two seconds after half a
            // second.
            if(!dataLoaded && focusedRc != null && focusedTop > getHeight() - focusedRc.height() / 2) {
                if(!Configure.queryHelpFlag("guide_taskmappage")) {
                    final int scrollOffset = (focusedTop - getHeight() / 2);
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.smoothScrollBy(scrollOffset, 2000);
                        }
                    }, 500);
                }
            }

            // A non-empty count shows the numeric badge and hides the dot; otherwise
            // papers_notice, parsed as an integer with unparseable text counting as 0, turns the
            // dot on when positive, and the badge is hidden.
            if(!TextUtils.isEmpty(taskMapInfo.count)) {
                redDot.setVisibility(View.GONE);
                updateNumber(taskMapInfo.count);
            } else {
                int papers_notice = 0;
                if(!TextUtils.isEmpty(taskMapInfo.papers_notice)) {
                    try {
                        papers_notice = Integer.parseInt(taskMapInfo.papers_notice);
                    } catch(Exception e) {
                        papers_notice = 0;
                    }
                }
                redDot.setVisibility(papers_notice > 0 ? VISIBLE : GONE);
                countText.setVisibility(View.GONE);
            }

            dataLoaded = true;

            // One-time hint: clearing the flag means it is added on only one call.
            if(Configure.queryHelpFlag("guide_taskmappage1")) {
                Configure.clearHelpFlag("guide_taskmappage1");
                guideTips.addTips(circleButton, R.drawable.guide_taskmap_bg2, "作业圈可以看其他人的作业哦", Utils.getRealPixel2(384), Utils.getRealPixel2(453), Utils.getRealPixel2(96), Utils.getRealPixel2(20), GuideTips.POSITION_ABOVE, true);
            }
        } else {
            // Failure after a successful load leaves the old rows in place.
            if(!dataLoaded)
                statusTips.showAccessFail();
        }
    }

    /**
     * Same decoding as loadBitmapFor but without keeping bytes; used for task images, which have
     * no BackgroundInfo.
     */
    private Bitmap decodeImage(Object source) {
        Bitmap bmp = null;
        if(source instanceof String) {
            bmp = dnImg.dnImg((String)source, Utils.getRealPixel2(1024), Bitmap.Config.ARGB_8888);
        } else {
            bmp = Utils.decodeResource(getResources(), (Integer)source, Utils.getRealPixel2(1024));
        }
        return bmp;
    }

    @Override
    public void setParams(HashMap<String, String> params) {
        String id = params.get("book_id");
        if(id != null)
            setBookId(id);
    }

    /**
     * Badge width grows with text length: one character 32, two 44, three or more 58, in scaled
     * pixels. Empty or null text hides it.
     */
    public void updateNumber(String number) {
        if(TextUtils.isEmpty(number)) {
            countText.setVisibility(GONE);
        } else {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)countText.getLayoutParams();
            // widen the badge as the number gets longer
            if(number.length() == 1) {
                rlp.width = Utils.getRealPixel2(32);
            } else if(number.length() == 2) {
                rlp.width = Utils.getRealPixel2(44);
            } else if(number.length() > 2) {
                rlp.width = Utils.getRealPixel2(58);
            }
            countText.setLayoutParams(rlp);
            countText.setText(number);
            countText.setVisibility(VISIBLE);
        }
    }

    /**
     * Presents rows; ids are positions, and recycled views are TaskTileViews rebound with bindRow.
     */
    private class TaskRowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaskTileView tile;
            if(convertView != null)
                tile = (TaskTileView)convertView;
            else
                tile = new TaskTileView(getContext());
            tile.bindRow(rows.get(position));
            return tile;
        }
    }

    /**
     * One map section: tileContainer holds an ImageView per slot, bgImage is added after it and so
     * is drawn over the slots, and tipView is added last to sit above both. Sizes start as a
     * screen-width square and bindRow resizes them to the row's background.
     */
    private class TaskTileView extends RelativeLayout {
        private ArrayList<ImageView> tileImages = new ArrayList<>();
        private ImageView bgImage;
        private TaskTipView tipView;
        private FrameLayout tileContainer;
        private TaskRow row;
        private boolean selected;
        private View.OnClickListener tileClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // bindRow sets this tag, holding the task and its rect, only on slots that have a
                // task, and only those slots get this listener.
                HashMap<String, Object> map = (HashMap<String, Object>)v.getTag();
                TaskInfo info = (TaskInfo)map.get("taskInfo");
                Rect rc = (Rect)map.get("rc");

                if(info != null)
                    showTipAt(info, rc);
            }
        };

        public TaskTileView(Context context) {
            super(context);
            RelativeLayout.LayoutParams rlp;

            rlp = new RelativeLayout.LayoutParams(Utils.getScreenW(), Utils.getScreenW());
            tileContainer = new FrameLayout(context);
            addView(tileContainer, rlp);

            rlp = new RelativeLayout.LayoutParams(Utils.getScreenW(), Utils.getScreenW());
            bgImage = new ImageView(context);
            bgImage.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(bgImage, rlp);

            rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(91));
            tipView = new TaskTipView(context);
            addView(tipView, rlp);
            tipView.setVisibility(GONE);
        }

        /**
         * Decodes on the shared executor, then sets the bitmap only if the slot list still holds
         * the same ImageView at that index; a rebind in between replaces the list and the stale
         * result is dropped.
         */
        private void loadTileImage(final int index, final Object source) {
            final ImageView tile = tileImages.get(index);
            if(executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bmp = decodeImage(source);
                        synchronized (tileImages) {
                            if(bmp != null && index < tileImages.size() && tileImages.get(index) == tile) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tile.setImageBitmap(bmp);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }

        /**
         * Centres the tip over the slot, capped at 390 scaled pixels wide. If it would cross the
         * left margin or right limit, it shrinks by twice the overflow and is re-centred, which
         * puts that edge exactly on the limit: for a slot at left 0, width 100, a 300 wide tip and
         * a 10 pixel margin, tipLeft is -100, the width drops by 220 to 80 and tipLeft becomes 10.
         */
        private void showTipAt(TaskInfo info, Rect rc) {
            int tipLeft, tipWidth;

            int margin = Utils.getRealPixel2(10);
            int maxRight = Utils.getScreenW() - Utils.getRealPixel2(10);

            tipView.bind(info);
            tipWidth = tipView.measureWidth();

            int maxWidth = Utils.getRealPixel2(390);
            if(tipWidth > maxWidth)
                tipWidth = maxWidth;

            tipLeft = rc.left + rc.width() / 2 - tipWidth / 2;
            if(tipLeft < margin) {
                int d = margin - tipLeft;
                d *= 2;
                tipWidth -= d;
                tipLeft = rc.left + rc.width() / 2 - tipWidth / 2;
            } else if(tipLeft + tipWidth > maxRight) {
                int d = tipLeft + tipWidth - maxRight;
                d *= 2;
                tipWidth -= d;
                tipLeft = rc.left + rc.width() / 2 - tipWidth / 2;
            }

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)tipView.getLayoutParams();
            rlp.width = tipWidth;
            rlp.leftMargin = tipLeft;
            // The tip's bottom sits 10 scaled pixels above the slot, using the fixed height set in
            // the constructor.
            rlp.topMargin = rc.top - rlp.height - Utils.getRealPixel2(10);
            tipView.setLayoutParams(rlp);

            tipView.setVisibility(VISIBLE);
            tipView.setArrowAnimating(true);
            // This task becomes the only focused one across all items, so a later bindRow restores
            // the tip only for it.
            info.focused = true;

            for(TaskMapInfo.Item item : taskMapInfo.items) {
                for(TaskInfo info2 : item.tasks) {
                    if(info2 != info)
                        info2.focused = false;
                }
            }

            activeTip = tipView;

            // Hides tips in other on-screen rows so only this row's tip stays visible.
            hideOtherTips(this);
        }

        public void hideTip() {
            tipView.setVisibility(GONE);
            tipView.setArrowAnimating(false);
        }

        /**
         * Rebinding the same row object does nothing, so repeated getView calls don't rebuild
         * slots or reload images.
         */
        public void bindRow(final TaskRow row) {
            if(row == this.row)
                return;

            FrameLayout.LayoutParams flp;

            ViewGroup.LayoutParams lp = tileContainer.getLayoutParams();
            if(lp.width != row.backgroundInfo.width || lp.height != row.backgroundInfo.height) {
                lp.width = row.backgroundInfo.width;
                lp.height = row.backgroundInfo.height;
                tileContainer.setLayoutParams(lp);
            }
            lp = bgImage.getLayoutParams();
            if(lp.width != row.backgroundInfo.width || lp.height != row.backgroundInfo.height) {
                lp.width = row.backgroundInfo.width;
                lp.height = row.backgroundInfo.height;
                bgImage.setLayoutParams(lp);
            }
            // A recycled view may carry the tip of its previous row; it is hidden and, if it was
            // the active tip, forgotten.
            tipView.setVisibility(GONE);
            tipView.setArrowAnimating(false);
            if(activeTip == tipView)
                activeTip = null;

            this.row = row;

            tileContainer.removeAllViews();
            // Rebuilt under the same lock loadTileImage checks, so a worker never sees a
            // half-built list. Slots pair with tasks by index; slots beyond the task count get no
            // click handler, and tasks beyond the slot count get no view.
            synchronized (tileImages) {
                tileImages.clear();
                for(int i = 0; i < row.backgroundInfo.rects.size(); ++i) {
                    Rect rc = row.backgroundInfo.rects.get(i);
                    flp = new FrameLayout.LayoutParams(rc.width(), rc.height());
                    flp.leftMargin = rc.left;
                    flp.topMargin = rc.top;

                    ImageView imgView = new ImageView(getContext());
                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);

                    tileContainer.addView(imgView, flp);

                    if(i < row.tasks.length) {
                        TaskInfo info = row.tasks[i];
                        // Restores the tip for the focused task, including the one chosen in
                        // applyTaskData.
                        if(info.focused) {
                            showTipAt(info, rc);
                        }
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("taskInfo", info);
                        map.put("rc", rc);
                        imgView.setTag(map);
                        imgView.setOnClickListener(tileClickListener);
                    }

                    tileImages.add(imgView);

                    // Only the first slot view created on the page is offered the guide hint, and
                    // only while its help flag is set; guideShown then stops further checks.
                    if(!guideShown) {
                        if(Configure.queryHelpFlag("guide_taskmappage")) {
                            Configure.clearHelpFlag("guide_taskmappage");
                            guideTips.addTips(imgView, R.drawable.guide_taskmap_bg1, "点击看看是什么任务吧", Utils.getRealPixel2(66), Utils.getRealPixel2(360), Utils.getRealPixel2(96), Utils.getRealPixel2(20), GuideTips.POSITION_ABOVE, true);
                        }
                        guideShown = true;
                    }
                }
            }

            // 加载图片
            final Bitmap bgBmp = getCachedBitmap(row.backgroundInfo.source);
            // A cache miss first clears any bitmap left from the previous row, then loads in the
            // background.
            bgImage.setImageBitmap(bgBmp);

            if(bgBmp == null) {
                if(executor != null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The source is captured before loading and compared by identity
                            // afterwards, so if this view was rebound to another background
                            // meanwhile the bitmap is cached but not shown.
                            final Object source = TaskTileView.this.row.backgroundInfo.source;
                            final Bitmap bgBmp = loadBitmapFor(TaskTileView.this.row.backgroundInfo);
                            cacheBitmap(bgBmp, source);
                            if(bgBmp != null && TaskTileView.this.row.backgroundInfo.source == source) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bgImage.setImageBitmap(bgBmp);
                                    }
                                });
                            }
                        }
                    });
                }
            }

            loadTaskImages();
        }

        private void loadTaskImages() {
            if(row == null)
                return;
            // Bounded by both task and slot counts; tasks without an image leave their slot empty.
            for(int i = 0; i < row.tasks.length && i < tileImages.size(); ++i) {
                TaskInfo info = row.tasks[i];
                if(info.image != null) {
                    loadTileImage(i, info.image);
                }
            }
        }
    }

    /**
     * Page-wide, set once the first slot view is created, so the slot guide is considered only
     * once.
     */
    private boolean guideShown;

    /**
     * Bubble with an icon and title row above a content line; clicking it opens the bound task's
     * url when it has one.
     */
    private class TaskTipView extends RelativeLayout {
        private TextView titleView, contentView;
        private TaskInfo focusTask;
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(focusTask != null && focusTask.url != null) {
                    Main.getInstance().openLink(focusTask.url);
                }
            }
        };

        public TaskTipView(Context context) {
            super(context);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            View bgImage = new View(context);
            bgImage.setBackgroundResource(R.drawable.notepad_map_tips_bg);
            addView(bgImage, rlp);

            rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(82));
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            RelativeLayout box = new RelativeLayout(context);
            addView(box, rlp);

            rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rlp.rightMargin = Utils.getRealPixel2(10);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
            ImageView arrow = new ImageView(context);
            arrow.setImageResource(R.drawable.notepad_map_tips_arrow);
            box.addView(arrow, rlp);

            rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
            rlp.leftMargin = Utils.getRealPixel2(20);
            rlp.rightMargin = Utils.getRealPixel2(38);
            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);
            box.addView(ll, rlp);
            ll.setId(Utils.generateViewId());

            LinearLayout.LayoutParams tillp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tillp.gravity = Gravity.CENTER_HORIZONTAL;
            LinearLayout subll = new LinearLayout(context);
            ll.addView(subll, tillp);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            ImageView icon = new ImageView(context);
            icon.setImageResource(R.drawable.notepad_map_tips_icon);
            subll.addView(icon, llp);

            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            llp.leftMargin = Utils.getRealPixel2(10);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            titleView.setTextColor(0xffffffff);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.getPaint().setFakeBoldText(true);
            subll.addView(titleView, llp);

            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            llp.topMargin = Utils.getRealPixel2(3);
            contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            contentView.setSingleLine();
            contentView.setEllipsize(TextUtils.TruncateAt.END);
            contentView.setTextColor(0xffffffff);
            ll.addView(contentView, llp);

            setOnClickListener(clickListener);
        }

        /**
         * Estimates the natural width from glyph widths: the content width, or the title width
         * plus 26 scaled pixels, whichever is larger, plus 68 scaled pixels of padding. bind must
         * run first, since this reads focusTask.
         */
        public int measureWidth() {
            float w1 = 0, w2 = 0;
            if(focusTask.content != null && focusTask.content.length() > 0) {
                float[] widths = new float[focusTask.content.length()];
                contentView.getPaint().getTextWidths(focusTask.content, widths);
                for(float w : widths) {
                    w1 += w;
                }
            }
            if(focusTask.title != null && focusTask.title.length() > 0) {
                float[] widths = new float[focusTask.title.length()];
                titleView.getPaint().getTextWidths(focusTask.title, widths);
                for(float w : widths) {
                    w2 += w;
                }
                w2 += Utils.getRealPixel2(26);
            }
            return (int)(w1 > w2 ? w1 : w2) + Utils.getRealPixel2(68);
        }

        public void bind(TaskInfo info) {
            focusTask = info;
            titleView.setText(focusTask.title);
            contentView.setText(focusTask.content);
        }

        /**
         * Moves the whole tip up by a tenth of its own height and back, half a second each way,
         * with no end; false cancels it.
         */
        public void setArrowAnimating(boolean animating) {
            if(animating) {
                Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.1f);
                anim.setDuration(500);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.REVERSE);
                startAnimation(anim);
            } else {
                clearAnimation();
            }
        }
    }
}
