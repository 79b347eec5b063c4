/*
 * Shows a picture and lets the user pick how strongly it is blurred, then reports the chosen
 * result. The vertical slider only records its 0–100 progress in a volatile field. A single
 * background thread polls that field every 20 ms, runs the native glass blur on the source bitmap
 * and posts each result to the preview on the UI thread. The confirm button reads the latest
 * result and its level under the page's lock, hands them to the listener and goes back. setImage
 * must be called after construction to load the source and start the thread. onClose ends the
 * thread's loop.
 */
package com.gardenix.sendmsg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.poco.utils.JniUtils;

import com.gardenix.ctrls.VerticalSeekBar;
import com.gardenix.ctrls.VerticalSeekBarWrapper;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class BlurSettingPage extends BasePage {
    /**
     * Called at most once per confirm click, on the UI thread, just before the page triggers back
     * navigation.
     */
    public interface OnThumbSelectListener{
        /**
         * thumbBitmap is the last blurred result, or the unblurred source if no blur has finished.
         * blurIndex is the level thumbBitmap was blurred at (0 for the unblurred source).
         */
        void onSelect(Bitmap thumbBitmap, int blurIndex);
    }

    private RelativeLayout sliderPanel;
    private VerticalSeekBar blurSeekBar;
    private ImageView previewImage;
    /**
     * Written on the UI thread by setImage and read by the blur thread, hence volatile.
     */
    private volatile Bitmap sourceBitmap;
    /**
     * Written by the blur thread and read by the confirm click and by the runnable posted to the
     * UI thread.
     */
    private volatile Bitmap blurredBitmap;
    /**
     * The level blurredBitmap was blurred at; the two are set together under the page's lock.
     */
    private int blurredLevel;
    private TextView confirmButton;

    /**
     * Set by onClose. The blur thread checks it before each poll and before posting, so it stops
     * within one 20 ms pass, plus any blur already running.
     */
    private volatile boolean closed = false;

    private BlurWorker worker;
    /**
     * Bound to the thread that builds the page. The blur thread posts through it because the
     * ImageView may only be updated on that thread.
     */
    private Handler uiHandler = new Handler();

    /**
     * Slider progress in the range 0 to 100, set by setMax. Written on the UI thread and polled by
     * the blur thread.
     */
    private volatile int blurLevel;

    private OnThumbSelectListener thumbSelectListener;

    /**
     * All three callbacks only copy the progress; no blurring happens here. During a fast drag the
     * worker sees only the level present at each poll, so intermediate levels are skipped.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            blurLevel = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            blurLevel = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            blurLevel = seekBar.getProgress();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == confirmButton){
                if(thumbSelectListener != null){
                    // With an initial level of 0 and no slider movement, no blur ever runs, so the
                    // source bitmap is reported, each result with the level it was blurred at.
                    Bitmap thumb;
                    int level;
                    synchronized (BlurSettingPage.this) {
                        thumb = blurredBitmap == null ? sourceBitmap : blurredBitmap;
                        level = blurredLevel;
                    }
                    thumbSelectListener.onSelect(thumb, level);
                }
                ((Activity) getContext()).onBackPressed();
            }
        }
    };

    public BlurSettingPage(Context context) {
        super(context);
        buildLayout(context);
    }

    /**
     * Builds a top bar with a centred title and a confirm button, a full-size centre-cropped
     * preview below it, and a translucent rounded panel on the right. The panel holds the vertical
     * seek bar and the high, middle and low labels.
     */
    private void buildLayout(Context context){
        RelativeLayout.LayoutParams params1;

        params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        RelativeLayout topLayout = new RelativeLayout(context);
        topLayout.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
        // The generated id lets the preview be laid out BELOW this bar.
        topLayout.setId(Utils.generateViewId());
        addView(topLayout, params1);

        RelativeLayout.LayoutParams param;
        param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView textView = new TextView(context);
        textView.setText("预览图模糊度");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
        textView.setTextColor(getResources().getColor(R.color.page_title_color));
        topLayout.addView(textView, param);

        confirmButton = new TextView(context);
        confirmButton.setText("确定");
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        confirmButton.setTextColor(0xffff9e20);
        confirmButton.setOnClickListener(clickListener);

        params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.rightMargin = Utils.getRealPixel2(30);
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params1.addRule(RelativeLayout.CENTER_VERTICAL);
        topLayout.addView(confirmButton, params1);

        previewImage = new ImageView(context);
        previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params1.addRule(RelativeLayout.BELOW, topLayout.getId());
        addView(previewImage, params1);

        GradientDrawable sliderBackgroundDrawable = new GradientDrawable();
        sliderBackgroundDrawable.setColor(0x99000000);
        sliderBackgroundDrawable.setCornerRadius(Utils.getRealPixel2(10));
        sliderPanel = new RelativeLayout(context);
        sliderPanel.setBackgroundDrawable(sliderBackgroundDrawable);
        // Added after the preview, so it draws on top of the image as an overlay.
        params1 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(650));
        params1.rightMargin = Utils.getRealPixel2(20);
        params1.addRule(RelativeLayout.CENTER_VERTICAL);
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(sliderPanel, params1);

        VerticalSeekBarWrapper verticalSeekBarWrapper = new VerticalSeekBarWrapper(context);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params2.rightMargin = Utils.getRealPixel2(20);
        params2.topMargin = Utils.getRealPixel2(20);
        params2.bottomMargin = Utils.getRealPixel2(20);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sliderPanel.addView(verticalSeekBarWrapper, params2);

        blurSeekBar = new VerticalSeekBar(context);
        blurSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_color_horizontal));
        blurSeekBar.setThumb(getResources().getDrawable(R.drawable.verticalseekbar_selector));
        blurSeekBar.setPadding(Utils.getRealPixel2(30), 0, Utils.getRealPixel2(30), 0);
        blurSeekBar.setMaxWidth(Utils.getRealPixel2(15));
        blurSeekBar.setMinWidth(Utils.getRealPixel2(15));
        // Rotating by 270 degrees makes the bar vertical; the high label sits at the top and the
        // low label at the bottom.
        blurSeekBar.setRotationAngle(270);
        blurSeekBar.setOnSeekBarChangeListener(seekListener);
        blurSeekBar.setMax(100);

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        verticalSeekBarWrapper.addView(blurSeekBar, params3);

        TextView highText = new TextView(context);
        RelativeLayout.LayoutParams highLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        highLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        highLayoutParam.leftMargin = Utils.getRealPixel2(25);
        highLayoutParam.topMargin = Utils.getRealPixel2(40);
        highText.setTextColor(0xffffffff);
        highText.setText("高");
        sliderPanel.addView(highText, highLayoutParam);

        TextView midText = new TextView(context);
        RelativeLayout.LayoutParams midLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        midLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
        midLayoutParam.leftMargin = Utils.getRealPixel2(25);
        midText.setTextColor(0xffffffff);
        midText.setText("中");
        sliderPanel.addView(midText, midLayoutParam);

        TextView lowText = new TextView(context);
        RelativeLayout.LayoutParams lowLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lowLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lowLayoutParam.leftMargin = Utils.getRealPixel2(25);
        lowLayoutParam.bottomMargin = Utils.getRealPixel2(40);
        lowText.setTextColor(0xffffffff);
        lowText.setText("低");
        sliderPanel.addView(lowText, lowLayoutParam);
    }

    @Override
    public void onClose() {
        // Flagging closed before the superclass closes lets the blur thread stop and skip posting
        // to a page being torn down.
        closed = true;
        super.onClose();
    }

    /**
     * Must run on the UI thread. setProgress fires onProgressChanged, so blurLevel already equals
     * blurIndex before the worker starts. The worker starts with lastLevel 0, so blurIndex 40 is
     * blurred on the first poll, while 0 runs no blur at all.
     */
    public void setImage(String filepath, int blurIndex){
        blurSeekBar.setProgress(blurIndex);
        // The file is decoded with the screen width passed as the size argument, and the result is
        // shown unblurred right away.
        sourceBitmap = Utils.decodeFile(filepath, Utils.getScreenW());
        previewImage.setImageBitmap(sourceBitmap);
        // Only the first call creates and starts the thread; later calls reuse it and only reset
        // its state.
        if(worker == null) {
            worker = new BlurWorker();
            worker.start();
        } else {
            // Drops the previous image's result and resets the worker's level so the new source
            // is blurred again at the current level.
            blurredBitmap = sourceBitmap;
            blurredLevel = 0;
            worker.lastLevel = 0;
        }
    }

    public void setOnThumbSelectListener(OnThumbSelectListener listener){
        this.thumbSelectListener = listener;
    }

    // Polls the seek bar level and re-blurs the source bitmap whenever it changes
    private class BlurWorker extends Thread{
        private boolean processing = false;
        /**
         * Volatile because setImage resets it from the UI thread while the worker reads and writes
         * it.
         */
        private volatile int lastLevel;

        @Override
        public void run() {
            while(!closed) {
                try {
                    // An interrupt is only logged; the loop keeps running until closed is set.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(blurLevel != lastLevel && !processing) {
                    processing = true;
                    // Snapshots the level before blurring. If the slider moves from 30 to 60
                    // during the blur at 30, the next poll sees 60 != 30 and blurs again at 60.
                    lastLevel = blurLevel;
                    // The native blur runs on this thread so the UI thread is never blocked by it.
                    Bitmap blurred = JniUtils.glassBlur(sourceBitmap, lastLevel);
                    // Pairs the bitmap with its level so a confirm click never reads one without
                    // the other.
                    synchronized (BlurSettingPage.this) {
                        blurredBitmap = blurred;
                        blurredLevel = lastLevel;
                    }
                    // When the blur returns null nothing is posted and the preview keeps its
                    // previous image.
                    if(blurred != null && !closed) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the field when the runnable runs, so a newer result stored
                                // after posting is the one shown.
                                previewImage.setImageBitmap(blurredBitmap);
                            }
                        });
                    }
                    processing = false;
                }
            }
        }
    }
}
