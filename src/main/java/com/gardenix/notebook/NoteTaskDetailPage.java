/*
 * Shows the detail of one notebook task (cover image, title, text, completion count, action
 * buttons) and lets the user open, save or share a medal card for it. setParams or setTaskId
 * stores the task and book ids and calls getPageInfo, which asks RequestUtils for the detail;
 * responseListener passes the result to setPageInfo, which fills the views and rebuilds the
 * buttons. A SEND_NOTE_WORKS_FINISH event triggers a fresh request and, if the task was unfinished
 * before, opens MedalShareView once the new data arrives. MedalShareView captures two of its own
 * sub-layouts, merges them over a background bitmap and writes a PNG. That PNG is then saved to
 * the gallery or shared to QQ, Sina or WeChat; the shared path is cached in cachedImagePath and
 * deleted in onClose.
 */
package com.gardenix.notebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.poco.utils.JniUtils;

import com.gardenix.common.share.BigImageShareAlert;
import com.gardenix.common.share.ShareReflect;
import com.gardenix.ctrls.GuideTips;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.LineEdgingButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.ButtonInfo;
import com.gardenix.request.bean.TaskDetailInfo;
import com.gardenix.utils.GuideTipsTracker;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;
import com.zxing.BarcodeUtils.BarcodeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * All views are built in code on a RelativeLayout-based BasePage. onBack, onClose and setParams
 * are the hooks the framework calls, and onClose undoes the listener registration done while the
 * layout is built.
 */
public class NoteTaskDetailPage extends BasePage {
    private ImageView backgroundImage;
    private RelativeLayout titleBar;
    private RelativeLayout cardLayout;
    private ImageView doneIcon;
    private RoundAngleImageView coverImage;

    private DnImg imageLoader = new DnImg();
    private ImageButton backButton;


    private TextView contentText;

    private View titleBarShadow;
    private TextView finishNumText;
    private TextView titleText;
    private StatusTips statusTips;


    private ImageButton medalButton;
    /**
     * Set by the event listener and consumed by the next setPageInfo call, which opens the medal
     * overlay at most once and then clears the flag. Without it, finishing a task would refresh
     * the page but never show the new medal.
     */
    private boolean shouldShowMedal = false;
    /**
     * Null until the first accepted response. Several places check it to tell a first load, which
     * shows full-screen loading or error tips, from a refresh, which keeps the current content.
     */
    private TaskDetailInfo taskInfo;
    /**
     * Reused for the card's rounded background, so the white card and the bottom mask share the
     * same corner curve.
     */
    private int cornerRadius = Utils.getRealPixel2(10);
    private MedalShareView medalView;
    /**
     * Registered with Event at the end of buildLayout and removed in onClose, so the page reacts
     * to events only while it is open.
     */
    Event.OnEventListener eventListener = new Event.OnEventListener() {
        @Override
        public void onEvent(EventId event_id, Object[] params) {
            switch (event_id) {
                case SEND_NOTE_WORKS_FINISH:
                    // The check uses the old taskInfo, from before the refresh. Only a task that
                    // was not finished before the upload leads to the medal popup; re-uploading to
                    // an already finished task just refreshes the data.
                    if(taskInfo != null && !taskInfo.getIsFinish())
                        shouldShowMedal = true;
                    getPageInfo();
                    break;
            }
        }
    };
    /**
     * Kept so onBack can dismiss an open share alert before it closes the medal overlay or the
     * page.
     */
    private BigImageShareAlert shareAlert;
    /**
     * The path of the PNG written for sharing. It is produced once by shareImage and reused by
     * every later share, so tapping several share buttons does not capture the card again;
     * clearLocalCacheFile deletes it.
     */
    private String cachedImagePath;
    // 发微信时需要将分享的图片转为Bitmap
    private Bitmap shareBitmap;
    /**
     * Bound to the main looper. The worker threads for saving and sharing use it to show dialogs,
     * take view captures and show Toasts on the UI thread.
     */
    private Handler mainHandler;
    private LinearLayout buttonContainer;

    /**
     * Only this constructor builds the views and registers the event listener; the three-argument
     * constructor just calls the superclass.
     */
    public NoteTaskDetailPage(Context context) {
        super(context);
        buildLayout(context);
    }

    public NoteTaskDetailPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds a full-screen blurred background, then a 98-unit title bar with a dark-to-clear
     * gradient, back and medal buttons and a centred title. Below it sits a centred card whose
     * white inner panel holds the cover, a scrolling title and content, and a bottom area with the
     * action buttons and the completion count. A StatusTips overlay for loading, empty and error
     * states goes on top.
     */
    private void buildLayout(Context context) {
        setBackgroundColor(0xFFF7F7F9);

        mainHandler = new Handler(Looper.getMainLooper());
        RelativeLayout.LayoutParams lp = null;
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundImage = new ImageView(context);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backgroundImage, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleBar = new RelativeLayout(getContext());
        titleBar.setId(Utils.generateViewId());
        addView(titleBar, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        titleBarShadow = new View(getContext());
        GradientDrawable gd = new GradientDrawable();
        // The gradient runs from 40% black to fully transparent, so the white title stays readable
        // over the blurred cover image behind it.
        gd.setColors(new int[]{0x66000000, 0x00000000});
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        titleBarShadow.setBackgroundDrawable(gd);
        titleBar.addView(titleBarShadow, lp);

        lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        backButton = new ImageButton(getContext());
        backButton.setButtonImage(R.drawable.resourcedetail_back_normal, R.drawable.resourcedetail_back_press);
        backButton.setOnClickListener(pageClickListener);
        titleBar.addView(backButton, lp);

        lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        medalButton = new ImageButton(getContext());
        medalButton.setButtonImage(R.drawable.taskdetail_medal_icon_normal, R.drawable.taskdetail_medal_icon_press);
        medalButton.setOnClickListener(pageClickListener);
        titleBar.addView(medalButton, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView pageTitle = new TextView(context);
        pageTitle.setText("任务详情");
        pageTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
        pageTitle.setTextColor(0xffffffff);
        titleBar.addView(pageTitle, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, titleBar.getId());

        RelativeLayout container = new RelativeLayout(context);
        addView(container, lp);

        // The card's size and the inner panel's size are fixed in getRealPixel2 units rather than
        // matched to the screen. The panel (600×908) is inset inside the card (644×989) by the
        // margins below, so the card's background image frames it.
        int cardWidth = Utils.getRealPixel2(644);
        int cardHeight = Utils.getRealPixel2(989);
        lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        cardLayout = new RelativeLayout(context);
        container.addView(cardLayout, lp);
        cardLayout.setId(Utils.generateViewId());
        cardLayout.setBackgroundResource(R.drawable.taskdetail_main_bg);
        int scaleWidth = Utils.getRealPixel2(600);
        int scaleHeight = Utils.getRealPixel2(908);
        lp = new RelativeLayout.LayoutParams(scaleWidth, scaleHeight);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.topMargin = Utils.getRealPixel2(50);
        lp.leftMargin = Utils.getRealPixel2(3);
        RelativeLayout wrapLayout = new RelativeLayout(context);
        cardLayout.addView(wrapLayout, lp);
        GradientDrawable gd1 = new GradientDrawable();
        gd1.setColor(0xffffffff);//设置填充色
        // GradientDrawable takes eight values, an x and a y radius for each of the four corners,
        // so passing cornerRadius eight times rounds every corner equally.
        gd1.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        wrapLayout.setBackground(gd1);
        wrapLayout.setId(Utils.generateViewId());
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(400));
        coverImage = new RoundAngleImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setRadius(Utils.getRealPixel2(10));
        // Only the two top corners of the cover are rounded, to follow the panel's rounded top;
        // its bottom meets the scrolling text with a straight edge.
        coverImage.setRoundCorner(true, true, false, false);
        wrapLayout.addView(coverImage, lp);
        coverImage.setId(Utils.generateViewId());
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        doneIcon = new ImageView(context);
        doneIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        doneIcon.setImageResource(R.drawable.taskdetail_task_done);
        wrapLayout.addView(doneIcon, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, coverImage.getId());
        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setVerticalFadingEdgeEnabled(false);
        wrapLayout.addView(scrollView, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout scrollViewChild = new RelativeLayout(context);
        scrollView.addView(scrollViewChild, lp);

        // The mask, buttons and completion count are aligned to the panel bottom and added after
        // the scroll view, so they draw over it. This 248-unit bottom padding lets the end of the
        // content scroll up clear of them.
        scrollViewChild.setPadding(0, 0, 0, Utils.getRealPixel2(248));
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.topMargin = Utils.getRealPixel2(66);
        lp.leftMargin = Utils.getRealPixel2(50);
        lp.rightMargin = Utils.getRealPixel2(50);
        titleText = new TextView(context);
        titleText.setTextColor(0xff111111);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        scrollViewChild.addView(titleText, lp);
        titleText.setId(Utils.generateViewId());
        titleText.setIncludeFontPadding(false);
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, titleText.getId());
        lp.topMargin = Utils.getRealPixel2(23);
        lp.leftMargin = Utils.getRealPixel2(50);
        lp.rightMargin = Utils.getRealPixel2(50);
        contentText = new TextView(context);
        contentText.setGravity(Gravity.CENTER);
        contentText.setTextColor(0xff666666);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        scrollViewChild.addView(contentText, lp);
        contentText.setIncludeFontPadding(false);
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Added after the scroll view so it covers the bottom of the text. Its first four radii
        // are zero and its last four are cornerRadius.
        OvalImageView mask = new OvalImageView(context);
        mask.setRids(new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        mask.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mask.setImageResource(R.drawable.taskdetail_scrollview_mask);
        wrapLayout.addView(mask, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.bottomMargin = Utils.getRealPixel2(35);
        finishNumText = new TextView(context);
        finishNumText.setTextColor(0xff999999);
        finishNumText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        finishNumText.setSingleLine();
        wrapLayout.addView(finishNumText, lp);
        finishNumText.setId(Utils.generateViewId());
        finishNumText.setIncludeFontPadding(false);

        // Placed above finishNumText with a 35-unit gap. setTaskBtnStatus empties and refills it
        // on every page update.
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.bottomMargin = Utils.getRealPixel2(35);
        lp.addRule(RelativeLayout.ABOVE, finishNumText.getId());
        buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        wrapLayout.addView(buttonContainer, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        // While the tips are visible, the listener below hides the card and the medal button. This
        // keeps the loading or error view from overlapping stale content.
        statusTips = new StatusTips(context);
        addView(statusTips, lp);
        statusTips.setVisibility(View.GONE);
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged(boolean visible) {
                cardLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
                medalButton.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        });
        // Retry repeats the same request with the current taskId and bookId.
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                getPageInfo();
            }
        });
        // Paired with Event.removeListener in onClose. Without that removal, a closed page would
        // keep getting SEND_NOTE_WORKS_FINISH events.
        Event.addListener(eventListener);
    }

    /**
     * Shows loading only when nothing has been shown yet, so an event-driven refresh updates the
     * page in place. The response arrives through responseListener, which may also show loading
     * through onRequestStateChange.
     */
    private void getPageInfo() {
        if (taskInfo == null)
            statusTips.showLoading();
        RequestUtils.getTaskDetailInfo(taskId, bookId, responseListener);

    }

    /**
     * Fills the page from a detail response. A non-null result other than "1" shows the server
     * message as a no-content state and keeps the previous taskInfo. A null result is treated as
     * success. After storing the info it sets the texts, starts the cover download, and builds the
     * count text, the done icon, the buttons and the medal button's visibility.
     */
    private void setPageInfo(TaskDetailInfo info) {
        if (info != null) {
            if (info.result != null) {
                if (!info.result.equals("1")) {
                    statusTips.showNoContent(info.message);
                    return;
                }
            }
            // Stored before the image callback is created, because that callback compares the
            // finished download's src with taskInfo.image when it completes.
            taskInfo = info;
            titleText.setText(taskInfo.title);
            contentText.setText(taskInfo.content);
            // An empty or null image URL skips the download, and the cover and blurred background
            // keep whatever they showed before.
            if (info.image != null && info.image.length() > 0)
            imageLoader.dnImg(taskInfo.image, Utils.getRealPixel2(600), new DnImg.OnDnImgListener() {
                @Override
                public void onProgress(String src, int total, int progress) {

                }

                @Override
                public void onFinish(String src, String path, final Bitmap bm) {
                    // A later call can start a new download, so a result whose src no longer
                    // equals the current taskInfo.image is dropped. A null src is accepted as
                    // current.
                    if (src == null || src.equals(taskInfo.image)) {
                        coverImage.setImageBitmap(bm);
                        // The blur runs on a copy scaled with 720 as the limit, at blur strength
                        // 50, and that result becomes the page background. The sharp bitmap stays
                        // on the cover view.
                        Bitmap tmp = Utils.scaleBitmap(bm, 720);
                        Bitmap blurBitmap = JniUtils.glassBlur(tmp, 50);
                        backgroundImage.setImageBitmap(blurBitmap);
                        // scaleBitmap hands back bm itself when it is already within 720 px:
                        // that one is shown (and cached) and stays
                        if (tmp != null && tmp != bm && !tmp.isRecycled()) {
                            tmp.recycle();
                            tmp = null;
                        }
                    }
                }
            });
            // Example: first "A", second "12", third "B" renders as A, then 12 in orange
            // (#fead20), then B. If any of the three parts is null, the fallback joins the
            // non-null parts as plain text with no colour, and nulls become empty strings.
            if (taskInfo.finish_num_arr != null) {
                if (taskInfo.finish_num_arr.first != null && taskInfo.finish_num_arr.second != null && taskInfo.finish_num_arr.third != null) {
                    Spanned spanned = Html.fromHtml(taskInfo.finish_num_arr.first + "<font color='#fead20'>" + taskInfo.finish_num_arr.second + "</font>" + taskInfo.finish_num_arr.third);
                    finishNumText.setText(spanned);
                } else {
                    finishNumText.setText((taskInfo.finish_num_arr.first == null ? "" : taskInfo.finish_num_arr.first) + ""
                            + (taskInfo.finish_num_arr.second == null ? "" : taskInfo.finish_num_arr.second)
                            + (taskInfo.finish_num_arr.third == null ? "" : taskInfo.finish_num_arr.third));
                }
            }
            // Both branches set the icon, so a refresh that changes the finished state swaps the
            // image instead of keeping the old one.
            if (taskInfo.getIsFinish()) {
                doneIcon.setImageResource(R.drawable.taskdetail_task_done);
            } else {
                doneIcon.setImageResource(R.drawable.taskdetail_task_undo);
            }
            // The cast expects taskInfo.button to be an ArrayList; a null list leaves the existing
            // buttons unchanged.
            setTaskBtnStatus((ArrayList<ButtonInfo>) taskInfo.button);
            // The title-bar medal button is shown only when the task has a medal, and
            // pageClickListener relies on that to open the overlay.
            if (taskInfo.medal != null)
                medalButton.setVisibility(View.VISIBLE);
            else
                medalButton.setVisibility(View.GONE);
            // medalView == null keeps a second overlay from being stacked when the event-driven
            // refresh arrives while the user already has one open.
            if (shouldShowMedal && taskInfo.medal != null && medalView == null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                medalView = new MedalShareView(getContext());
                medalView.bindMedal(taskInfo.medal);
                addView(medalView, lp);
            }
            // Reset after every accepted response, even one without a medal, so a later plain
            // refresh never opens the overlay.
            shouldShowMedal = false;

        }
    }

    /**
     * Rebuilds the action buttons from the server list; each button keeps its ButtonInfo as its
     * tag for buttonClickListener. A single button of type "1" or "2" gets the wide 400-unit
     * filled style. In every other case each button is 235 units wide with a 30-unit gap before
     * all but the first; example: two buttons take 235 + 30 + 235 = 500 units, centred in the
     * container.
     */
    private void setTaskBtnStatus(ArrayList<ButtonInfo> buttonArray) {
        if (buttonArray != null) {
            // Clearing first keeps repeated refreshes from piling up duplicate buttons.
            buttonContainer.removeAllViews();
            for (int i = 0; i < buttonArray.size(); i++) {
                ButtonInfo info = buttonArray.get(i);
                // This compares info.type with equals, so each ButtonInfo in the list needs a
                // non-null type.
                if(buttonArray.size() == 1 && (info.type.equals("1") || info.type.equals("2"))){
                    LinearLayout.LayoutParams lp = null;
                    lp = new LinearLayout.LayoutParams(Utils.getRealPixel2(400), LayoutParams.MATCH_PARENT);
                    LineEdgingButton btn = new LineEdgingButton(getContext());
                    btn.setTextColor(0xffffffff, 0xffffffff);
                    btn.setSingleLine();
                    btn.setTextSize(15);
                    btn.setInsideColor(0xfffebf27, 0xfffed268);
                    btn.setLineWitdth(0);
                    btn.setLineColor(0xfffebf27, 0xfffed268);
                    btn.setRadius(Utils.getRealPixel2(80));
                    btn.setText(info.title);
                    btn.setTag(info);
                    buttonContainer.addView(btn, lp);
                    btn.setOnClickListener(buttonClickListener);
                    // This help flag is read and then cleared before the tip is added, so the
                    // upload hint in the single-button layout is tried only on the first pass that
                    // sees the flag set. It applies only when the button's title is "上传作品".
                    if (Configure.queryHelpFlag("guide_taskdetail_updata_1.5")) {
                        Configure.clearHelpFlag("guide_taskdetail_updata_1.5");
                        GuideTipsTracker tracker = GuideTipsTracker.getInstance();
                        if (info.title != null) {
                            if (info.title.equals("上传作品")) {
                                tracker.addTips(btn, R.drawable.guide_taskdetail_bg2, "把成果拍成照片上传吧", Utils.getRealPixel2(182), Utils.getRealPixel2(360), Utils.getRealPixel(96), Utils.getRealPixel2(20), GuideTips.POSITION_ABOVE, true);

                            }
                        }
                    }

                } else {
                    LineEdgingButton btn = null;
                    LinearLayout.LayoutParams lp = null;
                    // Types "1" and "2" get the filled yellow style with white text and no
                    // outline. Every other type gets the pale fill with a 2-unit yellow outline
                    // and yellow text.
                    if(info.type.equals("1") || info.type.equals("2")){
                        lp = new LinearLayout.LayoutParams(Utils.getRealPixel2(235), LayoutParams.MATCH_PARENT);
                        if (i > 0) {
                            lp.leftMargin = Utils.getRealPixel2(30);
                        }
                        btn = new LineEdgingButton(getContext());
                        btn.setTextColor(0xffffffff, 0xffffffff);
                        btn.setSingleLine();
                        btn.setTextSize(15);
                        btn.setInsideColor(0xfffebf27, 0xfffed268);
                        btn.setLineWitdth(0);
                        btn.setLineColor(0xfffebf27, 0xfffed268);
                        btn.setRadius(Utils.getRealPixel2(80));
                        btn.setText(info.title);
                        btn.setTag(info);
                        buttonContainer.addView(btn, lp);
                        btn.setOnClickListener(buttonClickListener);
                    } else {
                        lp = new LinearLayout.LayoutParams(Utils.getRealPixel2(235), LayoutParams.MATCH_PARENT);
                        if (i > 0) {
                            lp.leftMargin = Utils.getRealPixel2(30);
                        }
                        btn = new LineEdgingButton(getContext());
                        btn.setTextColor(0xfffebf27, 0xfffebf27);
                        btn.setSingleLine();
                        btn.setTextSize(15);
                        btn.setInsideColor(0xfffff7e8, 0xfffff9ef);
                        btn.setLineWitdth(2);
                        btn.setLineColor(0xfffebf27, 0xfffed269);
                        btn.setRadius(Utils.getRealPixel2(80));
                        btn.setText(info.title);
                        btn.setTag(info);
                        buttonContainer.addView(btn, lp);
                        btn.setOnClickListener(buttonClickListener);
                    }
                    // The flag is checked and cleared inside the loop, at the first button that
                    // reaches this point. The two title checks then decide whether that button
                    // gets the "去上课" tip or the "上传作品" tip.
                    if (Configure.queryHelpFlag("guide_taskdetail_1.5")) {
                        Configure.clearHelpFlag("guide_taskdetail_1.5");
                        GuideTipsTracker tracker = GuideTipsTracker.getInstance();

                        if (info.title != null) {
                            if (info.title.equals("去上课")) {
                                tracker.addTips(btn, R.drawable.guide_taskdetail_bg1, "听完分享会再交作品哦", Utils.getRealPixel2(178), Utils.getRealPixel2(360), Utils.getRealPixel(96), Utils.getRealPixel2(20), GuideTips.POSITION_ABOVE, true);
                            }
                            if (info.title.equals("上传作品")) {
                                tracker.addTips(btn, R.drawable.guide_taskdetail_bg2, "把成果拍成照片上传吧", Utils.getRealPixel2(182), Utils.getRealPixel2(360), Utils.getRealPixel(96), Utils.getRealPixel2(20), GuideTips.POSITION_ABOVE, true);
                            }
                        }
                    }

                }
            }


        }
    }

    /**
     * Full-screen overlay showing the earned medal with the user's avatar, nickname, medal image,
     * description and gain count, plus a QR footer and a row of save and share buttons. The page
     * adds it as a child and removes it in onBack. Capture, composition and file writing run on
     * worker threads, while view capture and all UI changes go through mainHandler.
     */
    private class MedalShareView extends RelativeLayout {
        /**
         * Values stored in pendingAction between a share-button tap and dispatchShare; -1 means no
         * share is pending.
         */
        private static final int ACTION_SHARE_QQ = 0;
        private static final int ACTION_SHARE_SINA = 1;
        private static final int ACTION_SHARE_WX_TIMELINE = 2;
        private static final int ACTION_SHARE_WX_FRIEND = 3;

        private RelativeLayout shareCaptureLayout;
        private ImageButton closeButton;
        private ImageView medalImage;
        private RelativeLayout shareImageContainer;
        private TextView gainText;
        private TextView nicknameText;
        private RoundedImageView avatarImage;
        private TextView medalTitleText;
        private TextView medalDescText;
        private TextView gainNumText;
        private ImageView qrCodeImage;
        private TextView promptText;


        private ImageButton saveButton;
        private ImageButton wxButton;
        private ImageButton wxFriendButton;
        private ImageButton qqButton;
        private ImageButton sinaButton;
        private TaskDetailInfo.MedalInfo medal;
        /**
         * Set by a share-button tap before the background capture starts, read once by
         * dispatchShare and then reset to -1. A failed capture also resets it, so a stale action
         * is never run later.
         */
        private int pendingAction = -1;
        private ProgressDialog loadingDialog;
        /**
         * Close goes through the activity's back handling. Save and the four share buttons start
         * background work, because writing and compressing the composed bitmap must not block the
         * UI thread.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == closeButton) {
                    ((Activity) getContext()).onBackPressed();
                } else if (v == saveButton) {
                    // Saving always captures the card again into a timestamped file. Unlike
                    // sharing, it does not reuse cachedImagePath, so every tap writes a new file.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showLoadingDialog(true);
                                }
                            });
                            String dstDir = Utils.getSdcardPath() + "/Dowhat/local/dowhat";
                            // saveCardImage blocks this worker thread until the main thread has
                            // taken the view captures, and then composes and writes the file here,
                            // off the UI thread.
                            final String path = saveCardImage(dstDir);
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    showLoadingDialog(false);
                                    if (path != null) {
                                        // The file scan is requested only for a successfully
                                        // written path, so a failed save shows the failure Toast
                                        // and adds nothing to the media index.
                                        Utils.fileScan(getContext(), path);
                                        Toast.makeText(getContext(), "图片已保存在" + path, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    };
                    t.start();


                } else if (v == wxButton) {
                    // The action is recorded first because shareImage runs asynchronously and
                    // calls dispatchShare only after the image file exists.
                    pendingAction = ACTION_SHARE_WX_TIMELINE;
                    shareImage();
                } else if (v == wxFriendButton) {
                    pendingAction = ACTION_SHARE_WX_FRIEND;
                    shareImage();
                } else if (v == qqButton) {
                    pendingAction = ACTION_SHARE_QQ;
                    shareImage();
                } else if (v == sinaButton) {
                    pendingAction = ACTION_SHARE_SINA;
                    shareImage();
                }
            }
        };

        public MedalShareView(Context context) {
            super(context);
            buildLayout(context);
        }

        /**
         * Draws the medal background at its natural size, darkens it with 70% black (0xb2 alpha),
         * then scales image1 to the full target width and draws it at the top, and draws image2
         * scaled the same way directly below it. Example: background 720 wide, image1 1080×1000
         * scales by 0.667 to 720×667, so image2 (1080×125) is drawn from y = 667 as 720×83.
         * Content past the background's height is clipped.
         */
        private Bitmap composeMedalImage(Bitmap image1, Bitmap image2) {
            Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.taskdetail_medal_share_bg);
            int width = background.getWidth();
            int height = background.getHeight();

            Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();

            Rect dst = new Rect(0, 0, width, height);
            RectF dstF = new RectF(dst);
            paint.setAntiAlias(true);
            paint.setColor(0xb2000000);
            // 生成与底图大小相同的bitmap
            Canvas canvas = new Canvas(targetBitmap);
            // 将原图画到背景上
            canvas.drawBitmap(background, new Matrix(), null);
            // 叠加一层半透明黑色蒙层
            canvas.drawRect(dstF, paint);
            // 抗锯齿的设置
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
            // 绘制图片1

            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);
            // Both factors are taken from widths, so each image is scaled uniformly and keeps its
            // aspect ratio while filling the target width.
            float scalex = (float) targetBitmap.getWidth() / image1.getWidth();
            float scaley = (float) targetBitmap.getWidth() / image1.getWidth();
            Matrix matrix = new Matrix();
            matrix.postScale(scalex, scaley);
            canvas.drawBitmap(image1, matrix, mPaint);
            // 图片2画在缩放后的图片1下方
            float offsetY = image1.getHeight() * scaley;

            scalex = (float) targetBitmap.getWidth() / image2.getWidth();
            scaley = (float) targetBitmap.getWidth() / image2.getWidth();
            matrix = new Matrix();
            matrix.postScale(scalex, scaley);
            matrix.postTranslate(0, offsetY);
            canvas.drawBitmap(image2, matrix, mPaint);
            return targetBitmap;
        }

        /**
         * Runs on a worker thread. It posts the drawing-cache captures to the main thread and
         * waits on the latch, so calling it on the main thread would block forever because the
         * posted runnable could never run. It then composes the two captures and writes a PNG into
         * dstDir. It returns the file path, or null if the wait is interrupted, either capture is
         * null, or writing fails.
         */
        private String saveCardImage(String dstDir) {
            // An array so the posted runnable can hand both bitmaps back to this thread. The
            // latch's countDown and await order these writes before the reads below.
            final Bitmap[] captures = new Bitmap[2];
            final CountDownLatch latch = new CountDownLatch(1);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareCaptureLayout.setDrawingCacheEnabled(true);
                        shareCaptureLayout.buildDrawingCache();
                        Bitmap cache = shareCaptureLayout.getDrawingCache();
                        // The drawing cache belongs to the view and may be replaced or released
                        // once caching is turned off, so each capture is copied into an
                        // independent ARGB_8888 bitmap before the cache is disabled.
                        captures[0] = cache != null ? cache.copy(Bitmap.Config.ARGB_8888, false) : null;
                        shareImageContainer.setDrawingCacheEnabled(true);
                        shareImageContainer.buildDrawingCache();
                        cache = shareImageContainer.getDrawingCache();
                        captures[1] = cache != null ? cache.copy(Bitmap.Config.ARGB_8888, false) : null;
                        shareCaptureLayout.setDrawingCacheEnabled(false);
                        shareImageContainer.setDrawingCacheEnabled(false);
                    } finally {
                        // Counting down in finally releases the waiting worker even if a capture
                        // throws, so the save thread cannot hang.
                        latch.countDown();
                    }
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                return null;
            }
            Bitmap node = captures[0];
            Bitmap node1 = captures[1];
            // The name is a 14-digit timestamp followed by a random integer from 0 to 9999 with no
            // zero padding, plus ".png". This makes two saves in the same second unlikely to
            // overwrite each other.
            String fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()) +
                    String.format(Locale.CHINA, "%d", (int) (Math.random() * 10000)) + ".png";
            File dstDirFile = new File(dstDir);
            if (!dstDirFile.exists()) {
                dstDirFile.mkdirs();
            }
            String path = dstDir + "/" + fileName;
            // Both captures are needed for the composition; if either is missing, no file is
            // written and null is returned so callers show a failure Toast.
            if (node != null && node1 != null) {
                node = composeMedalImage(node, node1);
                try {
                    FileOutputStream fos = new FileOutputStream(path);
                    node.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed write returns null, so callers never scan or share a partly written
                    // path.
                    path = null;
                }
            } else {
                path = null;
            }
            return path;
        }

        /**
         * Stacks a clickable dark container, then the close button, then shareCaptureLayout with
         * the avatar, nickname, title, medal image, description and count. The QR footer is
         * anchored to the bottom, and above it sit the "炫耀一下~" divider and five equally weighted
         * buttons. Only shareCaptureLayout and the footer end up in the saved image.
         */
        private void buildLayout(Context context) {
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            RelativeLayout container = new RelativeLayout(context);
            container.setBackgroundResource(R.drawable.taskdetail_medal_bg);
            addView(container, lp);
            // A clickable container consumes touches, so taps on the overlay do not reach the task
            // page underneath.
            container.setClickable(true);
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            View mask = new View(context);
            mask.setBackgroundColor(0x99000000);
            container.addView(mask, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_RIGHT);
            lp.topMargin = Utils.getRealPixel2(5);
            closeButton = new ImageButton(getContext());
            closeButton.setButtonImage(R.drawable.medalview_close_btn_normal, R.drawable.medalview_close_btn_press);
            closeButton.setOnClickListener(clickListener);
            container.addView(closeButton, lp);
            // This 861-unit block, starting 98 units down, is the region captured as the upper
            // part of the shared card. Elements outside it, such as the close and share buttons,
            // stay out of the image.
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(861));
            lp.topMargin = Utils.getRealPixel2(98);
            shareCaptureLayout = new RelativeLayout(context);
            shareCaptureLayout.setId(Utils.generateViewId());
            container.addView(shareCaptureLayout, lp);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_HORIZONTAL);
            lp.topMargin = Utils.getRealPixel2(110);
            RelativeLayout medalWrapper = new RelativeLayout(context);
            shareCaptureLayout.addView(medalWrapper, lp);
            medalWrapper.setId(Utils.generateViewId());

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_HORIZONTAL);
            RelativeLayout headImgWrapper = new RelativeLayout(getContext());
            medalWrapper.addView(headImgWrapper, lp);
            headImgWrapper.setId(Utils.generateViewId());
            lp = new LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(80));
            lp.addRule(CENTER_VERTICAL);
            avatarImage = new RoundedImageView(getContext());
            avatarImage.setId(Utils.generateViewId());
            avatarImage.setOval(true);
            avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatarImage.setImageResource(R.drawable.head_icon);
            headImgWrapper.addView(avatarImage, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.RIGHT_OF, avatarImage.getId());
            lp.leftMargin = Utils.getRealPixel2(28);
            RelativeLayout infoContainer = new RelativeLayout(context);
            headImgWrapper.addView(infoContainer, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);


            LinearLayout textContainer = new LinearLayout(context);
            textContainer.setId(Utils.generateViewId());
            textContainer.setGravity(Gravity.BOTTOM);
            infoContainer.addView(textContainer, lp);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);


            nicknameText = new TextView(context);
            nicknameText.setTextColor(0xffffffff);
            nicknameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            nicknameText.setMaxWidth(Utils.getRealPixel2(124));
            nicknameText.setSingleLine();
            nicknameText.setEllipsize(TextUtils.TruncateAt.END);
            nicknameText.setId(Utils.generateViewId());
            nicknameText.setIncludeFontPadding(false);
            nicknameText.setGravity(Gravity.BOTTOM);
            textContainer.addView(nicknameText, textLp);

            textLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            textLp.leftMargin = Utils.getRealPixel2(20);


            gainText = new TextView(context);
            gainText.setTextColor(0xffffffff);
            gainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            gainText.getPaint().setFakeBoldText(true);
            gainText.setId(Utils.generateViewId());
            gainText.setIncludeFontPadding(false);
            textContainer.addView(gainText, textLp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, textContainer.getId());
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.topMargin = Utils.getRealPixel2(10);
            medalTitleText = new TextView(context);
            medalTitleText.setTextColor(0xffffffff);
            medalTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            medalTitleText.setSingleLine();
            medalTitleText.getPaint().setFakeBoldText(true);
            medalTitleText.setId(Utils.generateViewId());
            medalTitleText.setIncludeFontPadding(false);
            infoContainer.addView(medalTitleText, lp);


            lp = new LayoutParams(Utils.getRealPixel2(400), Utils.getRealPixel2(370));
            lp.addRule(BELOW, headImgWrapper.getId());
            lp.addRule(CENTER_HORIZONTAL);
            lp.topMargin = Utils.getRealPixel2(60);
            medalImage = new ImageView(context);
            medalImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            medalImage.setImageResource(R.drawable.medalview_defult_medal);
            medalImage.setId(Utils.generateViewId());
            medalWrapper.addView(medalImage, lp);


            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(BELOW, medalImage.getId());
            lp.addRule(CENTER_HORIZONTAL);
            lp.topMargin = Utils.getRealPixel2(25);
            medalDescText = new TextView(context);
            medalDescText.setGravity(Gravity.CENTER);
            medalDescText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            medalDescText.setTextColor(0xffffffff);

            medalDescText.getPaint().setFakeBoldText(true);

            medalDescText.setId(Utils.generateViewId());
            medalDescText.setIncludeFontPadding(false);
            medalWrapper.addView(medalDescText, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(BELOW, medalDescText.getId());
            lp.addRule(CENTER_HORIZONTAL);
            lp.topMargin = Utils.getRealPixel2(13);
            gainNumText = new TextView(context);
            gainNumText.setGravity(Gravity.CENTER);
            gainNumText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            gainNumText.setTextColor(0xffcccccc);
            gainNumText.setId(Utils.generateViewId());
            gainNumText.setIncludeFontPadding(false);
            medalWrapper.addView(gainNumText, lp);

            // The QR footer is kept INVISIBLE rather than GONE, so it still takes up layout space
            // and has a measured size when saveCardImage captures it for the bottom of the shared
            // image, while it stays hidden on screen.
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(125));
            lp.addRule(ALIGN_PARENT_BOTTOM);
            shareImageContainer = new RelativeLayout(context);
            shareImageContainer.setId(Utils.generateViewId());
            container.addView(shareImageContainer, lp);
            shareImageContainer.setVisibility(INVISIBLE);
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
            lp.addRule(ALIGN_PARENT_BOTTOM);
            RelativeLayout infoLayout = new RelativeLayout(context);
            infoLayout.setBackgroundColor(0x33BBBBBB);
            shareImageContainer.addView(infoLayout, lp);
            lp = new LayoutParams(Utils.getRealPixel2(110), Utils.getRealPixel2(110));
            lp.leftMargin = Utils.getRealPixel2(30);
            lp.bottomMargin = Utils.getRealPixel2(15);
            qrCodeImage = new ImageView(context);
            qrCodeImage.setBackgroundColor(0xffffffff);
            qrCodeImage.setPadding(Utils.getRealPixel2(5), Utils.getRealPixel2(5), Utils.getRealPixel2(5), Utils.getRealPixel2(5));
            qrCodeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            qrCodeImage.setId(Utils.generateViewId());
            shareImageContainer.addView(qrCodeImage, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(100));
            lp.addRule(ALIGN_PARENT_BOTTOM);
            lp.addRule(RIGHT_OF, qrCodeImage.getId());
            lp.addRule(CENTER_VERTICAL);
            lp.leftMargin = Utils.getRealPixel2(20);
            promptText = new TextView(context);
            promptText.setGravity(Gravity.CENTER_VERTICAL);
            promptText.setTextColor(0xffffffff);
            promptText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            shareImageContainer.addView(promptText, lp);

            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_BOTTOM);
            // A 136-unit bottom margin lifts the share controls above the footer area at the
            // container bottom.
            lp.bottomMargin = Utils.getRealPixel2(136);
            RelativeLayout tmpLayout = new RelativeLayout(context);
            container.addView(tmpLayout, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_HORIZONTAL);
            RelativeLayout hintLayout = new RelativeLayout(context);
            tmpLayout.addView(hintLayout, lp);
            hintLayout.setId(Utils.generateViewId());
            lp = new LayoutParams(Utils.getRealPixel2(140), Utils.getRealPixel2(1));
            lp.addRule(CENTER_VERTICAL);
            View view = new View(context);
            view.setBackgroundColor(0xff666666);
            hintLayout.addView(view, lp);
            view.setId(Utils.generateViewId());
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = Utils.getRealPixel2(28);
            lp.addRule(RIGHT_OF, view.getId());
            lp.addRule(CENTER_VERTICAL);
            TextView textView = new TextView(context);
            textView.setTextColor(0xffBBBBBB);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            textView.setText("炫耀一下~");
            hintLayout.addView(textView, lp);
            textView.setId(Utils.generateViewId());
            lp = new LayoutParams(Utils.getRealPixel2(140), Utils.getRealPixel2(1));
            lp.leftMargin = Utils.getRealPixel2(28);
            lp.addRule(RIGHT_OF, textView.getId());
            lp.addRule(CENTER_VERTICAL);
            view = new View(context);
            view.setBackgroundColor(0xff666666);
            hintLayout.addView(view, lp);
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = lp.rightMargin = Utils.getRealPixel2(30);
            lp.addRule(BELOW, hintLayout.getId());
            lp.topMargin = Utils.getRealPixel2(48);
            LinearLayout shareButtonsLayout = new LinearLayout(context);
            shareButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            tmpLayout.addView(shareButtonsLayout, lp);

            // Every button gets the same weight and WRAP_CONTENT width, so the row's leftover
            // space is split evenly and the five icons spread across the width.
            int weight = 1;
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.weight = weight;
            saveButton = new ImageButton(getContext());
            saveButton.setButtonImage(R.drawable.medalview_save_btn_normal, R.drawable.medalview_save_btn_press);
            saveButton.setOnClickListener(clickListener);
            shareButtonsLayout.addView(saveButton, lp2);
            lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.weight = weight;
            wxButton = new ImageButton(getContext());
            wxButton.setButtonImage(R.drawable.medalview_wx_btn_normal, R.drawable.medalview_wx_btn_press);
            wxButton.setOnClickListener(clickListener);
            shareButtonsLayout.addView(wxButton, lp2);
            lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.weight = weight;
            wxFriendButton = new ImageButton(getContext());
            wxFriendButton.setButtonImage(R.drawable.medalview_wxfriend_btn_normal, R.drawable.medalview_wxfriend_btn_press);
            wxFriendButton.setOnClickListener(clickListener);
            shareButtonsLayout.addView(wxFriendButton, lp2);
            lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.weight = weight;
            qqButton = new ImageButton(getContext());
            qqButton.setButtonImage(R.drawable.medalview_qq_btn_normal, R.drawable.medalview_qq_btn_press);
            qqButton.setOnClickListener(clickListener);
            shareButtonsLayout.addView(qqButton, lp2);
            lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.weight = weight;
            sinaButton = new ImageButton(getContext());
            sinaButton.setButtonImage(R.drawable.medalview_sina_btn_normal, R.drawable.medalview_sina_btn_press);
            sinaButton.setOnClickListener(clickListener);
            shareButtonsLayout.addView(sinaButton, lp2);
        }

        /**
         * Builds a share alert whose callbacks decode the image at bmPath with getRealPixel2(640)
         * and drive this view's loading dialog. Its items are set from medal.sina_content, so
         * bindMedal must have run first.
         */
        private void showSinaShare(final String bmPath) {
            shareAlert = new BigImageShareAlert(getContext()) {
                @Override
                public Bitmap getShareBitmap() {
                    return Utils.decodeFile(bmPath, Utils.getRealPixel2(640));
                }

                @Override
                public String getShareBitmapPath() {
                    return bmPath;
                }

                @Override
                public void hideLoading() {
                    showLoadingDialog(false);
                }

                @Override
                public void showLoading() {
                    showLoadingDialog(true);
                }
            };
            shareAlert.setCancelable(false);
            shareAlert.setShareItems(getContext(), medal.sina_content);
            // The alert is created just above, so this toggle normally goes to show; dismissing
            // happens elsewhere through onBack.
            if (shareAlert.isShowing())
                shareAlert.dismiss();
            else
                shareAlert.show();
        }

        /**
         * The dialog is created once and reused; hiding before it was ever shown does nothing.
         */
        private void showLoadingDialog(boolean show) {
            if (show) {
                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(getContext());
                    loadingDialog.setMessage("请稍后...");
                }
                loadingDialog.show();
            } else if (loadingDialog != null) loadingDialog.dismiss();
        }

        /**
         * Shows the loading dialog, makes sure a share PNG exists in the cache directory, and
         * decodes it into shareBitmap for the WeChat path. Then, on the main thread, it either
         * reports failure or calls dispatchShare. The capture happens once, and later shares reuse
         * cachedImagePath until clearLocalCacheFile removes it.
         */
        private void shareImage() {
            Thread t = new Thread() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoadingDialog(true);
                        }
                    });
                    String dstDir = Utils.getSdcardPath() + "/Dowhat/appdata/cache";
                    if (cachedImagePath == null)
                        cachedImagePath = saveCardImage(dstDir);
                    // The decode runs on each share so shareBitmap is ready before dispatchShare
                    // runs; only shareToWx reads it.
                    shareBitmap = Utils.decodeFile(cachedImagePath, Utils.getRealPixel2(640));
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            showLoadingDialog(false);
                            // A null path means the capture or the write failed. pendingAction is
                            // cleared so the next tap starts clean, instead of running a stale
                            // action.
                            if (cachedImagePath == null) {
                                Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
                                pendingAction = -1;
                                return;
                            }
                            dispatchShare();
                        }

                    });
                }

            };
            t.start();
        }

        /**
         * Sends the pending action to its platform method. An unknown value, including -1, falls
         * through without sharing.
         */
        private void dispatchShare() {
            switch (pendingAction) {
                case ACTION_SHARE_QQ:
                    shareToQQ();
                    break;
                case ACTION_SHARE_SINA:
                    shareToSina();
                    break;
                case ACTION_SHARE_WX_TIMELINE:
                    shareToWx(true);
                    break;
                case ACTION_SHARE_WX_FRIEND:
                    shareToWx(false);
                    break;
            }
            // Reset on every path so one tap leads to at most one share.
            pendingAction = -1;
        }

        /**
         * Returns a new bitmap of the same size in which only the pixels inside a rounded
         * rectangle of radius pixels keep the source image; the corners are transparent.
         */
        public Bitmap roundBitmap(Bitmap bitmap, float pixels) {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap
                    .Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, pixels, pixels, paint);

            // SRC_IN keeps the source pixels only where the rounded rectangle was already painted.
            // The paint colour above matters only through its alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return output;
        }

        /**
         * Shares the cached PNG path through ShareReflect; it relies on shareImage having set
         * cachedImagePath.
         */
        public void shareToQQ() {
            ShareReflect shareReflect = ShareReflect.getInstance(getContext());
            shareReflect.setOnSendListener(new ShareReflect.OnSendListener() {
                @Override
                public void onSend(int platform, final boolean success, final String msg) {
                    // The send callback is posted to mainHandler so the Toasts run on the UI
                    // thread, whatever thread the callback comes from. A non-null message and the
                    // success Toast can both appear.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (msg != null) {
                                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                            }
                            if (success) {
                                Toast.makeText(getContext(), "分享成功！", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });

            shareReflect.shareImageToQQ(cachedImagePath);
        }

        /**
         * Fills the overlay from a medal. The nickname falls back to empty when there is no user.
         * The avatar and medal image download asynchronously and each keeps its default drawable
         * until its own download finishes. A null medal leaves the default texts and images in
         * place.
         */
        public void bindMedal(final TaskDetailInfo.MedalInfo medal) {
            if (medal != null) {
                this.medal = medal;
                nicknameText.setText(medal.user != null ? medal.user.nickname : "");
                if (medal.user != null && medal.user.user_icon != null)
                    imageLoader.dnImg(medal.user.user_icon, Utils.getRealPixel2(80), new DnImg.OnDnImgListener() {
                        @Override
                        public void onProgress(String src, int total, int current) {

                        }

                        @Override
                        public void onFinish(String src, String path, final Bitmap bm) {
                            // The src check drops a result whose URL no longer matches the medal's
                            // avatar; a null src is accepted as current.
                            if (src == null || src.equals(medal.user.user_icon)) avatarImage.setImageBitmap(bm);
                        }
                    });
                if (medal.image != null && medal.image.length() > 0)
                    imageLoader.dnImg(medal.image, Utils.getRealPixel2(400), new DnImg.OnDnImgListener() {
                        @Override
                        public void onProgress(String src, int total, int progress) {

                        }

                        @Override
                        public void onFinish(String src, String path, final Bitmap bm) {
                            if (src == null || src.equals(medal.image)) medalImage.setImageBitmap(bm);
                        }
                    });
                gainText.setText("获得了勋章");
                medalTitleText.setText(medal.title);
                medalDescText.setText(medal.description);
                gainNumText.setText(medal.gain_num);
                promptText.setText("干点啥AR笔记本,扫码开始爱好养成计划");
                // An empty or missing QR value is replaced with a default address, written back
                // into the medal object, so the footer always has a code to encode.
                if (medal.qrcode == null || medal.qrcode.length() <= 0) {
                    medal.qrcode = "http://share.notebook.example/download/wap/";
                }
                // QR generation errors are only printed, and the QR view then stays a blank white
                // square in the shared image.
                try {
                    Bitmap qrcodeBitmap = BarcodeUtil.createLELQRCode(medal.qrcode, Utils.getRealPixel2(100), false);
                    if (qrcodeBitmap != null) {
                        qrCodeImage.setImageBitmap(qrcodeBitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Expects shareBitmap to have been decoded by shareImage just before dispatchShare calls
         * this.
         */
        public void shareToWx(final boolean isSession) {
            final ShareReflect shareReflect = ShareReflect.getInstance(getContext());
            shareReflect.setOnSendListener(new ShareReflect.OnSendListener() {
                @Override
                public void onSend(int platform, final boolean success, final String msg) {
                    // Here the success Toast is shown before the optional message, the reverse of
                    // the QQ and Sina listeners.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                Toast.makeText(getContext(), "分享成功！", Toast.LENGTH_LONG).show();
                            }
                            if (msg != null) {
                                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
            // The thumbnail is scaled to 120 px and the full shareBitmap goes as the image.
            // isSession picks a WeChat friend chat over the timeline.
            Bitmap thumb = Utils.scaleBitmap(shareBitmap, 120);
            shareReflect.shareImgeToWx(thumb, shareBitmap, isSession);
        }

        /**
         * Sends medal.sina_content as the text together with the cached PNG path.
         */
        public void shareToSina() {
            ShareReflect shareReflect = ShareReflect.getInstance(getContext());
            shareReflect.setOnSendListener(new ShareReflect.OnSendListener() {
                @Override
                public void onSend(int platform, final boolean success, final String msg) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (msg != null) {
                                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                            }
                            if (success) {
                                Toast.makeText(getContext(), "分享成功！", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
            shareReflect.shareToSina(medal.sina_content, cachedImagePath);
        }
    }

    /**
     * Each action button carries its ButtonInfo as its tag; the tap hands that entry's url to
     * Main.openLink. A view without a tag is ignored.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ButtonInfo info = (ButtonInfo) v.getTag();
            if (info != null) {
                Main.getInstance().openLink(info.url);
            }
        }
    };
    /**
     * Default task id used until setParams or setTaskId replaces it; bookId stays null unless the
     * params provide book_id.
     */
    private String taskId = "2";
    private String bookId = null;
    // 请求任务详情
    OnResponseListener<TaskDetailInfo> responseListener = new OnResponseListener<TaskDetailInfo>() {
        @Override
        public void onResponse(TaskDetailInfo object, String error, int id) {
            handleResponse(object, error, id);
        }

        @Override
        public void onCacheCallback(TaskDetailInfo cacheData) {
            handleCache(cacheData);
        }

        // Shows the loading state while a request is in flight, but only when nothing has been
        // shown yet, so refreshes do not hide the current content.
        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            if (taskInfo == null && state != RequestContoller.RequestState.FINISH)
                statusTips.showLoading();
        }

        // A null result after data has been shown only raises a refresh-failed Toast and keeps the
        // page. A null result before any data shows the access-failure tips with retry. Any
        // non-null result hides the tips and goes to setPageInfo, which can still show the
        // no-content state.
        public void handleResponse(TaskDetailInfo info, String msg, int id) {

            if (info == null && taskInfo != null) {
                Toast.makeText(getContext(), "页面刷新失败！", Toast.LENGTH_LONG).show();
            }
            if (info != null) {
                statusTips.hide();
                setPageInfo(info);
            } else if (taskInfo == null)
                statusTips.showAccessFail();
        }

        // Cached data is ignored, so the page shows only network responses.
        public void handleCache(TaskDetailInfo info) {

        }
    };
    /**
     * Back goes through the activity's back handling, which reaches onBack. The medal button adds
     * the overlay only if none is open and the task has a medal.
     */
    private View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == backButton) {
                ((Activity) getContext()).onBackPressed();
            } else if (view == medalButton) {
                // The medal button is visible only after setPageInfo has stored taskInfo and found
                // a medal, so taskInfo is set whenever this branch is reached from a tap.
                if (taskInfo.medal != null) {
                    if (medalView == null) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        medalView = new MedalShareView(getContext());
                        medalView.bindMedal(taskInfo.medal);
                        addView(medalView, lp);
                    }
                }
            }
        }
    };

    /**
     * Deletes the shared PNG so the cache directory does not keep one file per page visit. The
     * path is cleared only when a file existed, so a missing file leaves the old path in place.
     */
    public void clearLocalCacheFile() {
        if (cachedImagePath != null) {
            File file = new File(cachedImagePath);
            if (file.exists()) {
                file.delete();
                cachedImagePath = null;
            }
        }

    }

    /**
     * Closes the innermost layer first: an open share alert, then the medal overlay, and only then
     * the page through super.onBack. It returns true whenever it handled the back press itself.
     */
    @Override
    public boolean onBack() {
        if (shareAlert != null && shareAlert.isShowing()) {
            shareAlert.dismiss();
            shareAlert = null;
        } else if (medalView != null) {
            removeView(medalView);
            medalView = null;
        } else
            return super.onBack();
        return true;

    }

    /**
     * Closes guide tips, detaches the response and event listeners so no callback reaches a closed
     * page, deletes the cached share file and stops pending image downloads, then lets the base
     * class finish closing.
     */
    @Override
    public void onClose() {
        GuideTipsTracker.getInstance().close();
        RequestUtils.removeOnResponseListener(responseListener);
        Event.removeListener(eventListener);
        clearLocalCacheFile();
        imageLoader.stopAll();
        super.onClose();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Keys that are absent keep their defaults ("2" for task_id, null for book_id). A request is
     * started even when params is null, so setParams always loads the page.
     */
    @Override
    public void setParams(HashMap<String, String> params) {
        if (params != null) {
            if (params.containsKey("task_id")) {
                this.taskId = params.get("task_id");
            }
            if (params.containsKey("book_id")) {
                this.bookId = params.get("book_id");
            }
        }
        getPageInfo();

    }

    /**
     * Replaces the task id and starts a new request; bookId keeps its current value.
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
        getPageInfo();
    }
}
