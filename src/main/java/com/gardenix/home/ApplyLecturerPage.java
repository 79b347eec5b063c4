/*
 * Builds a page in code that guides a user toward applying as a lecturer: a top bar with a title
 * and back button, a scrolling column holding a guide image and an apply button, and a bar pinned
 * to the bottom that offers to open or download another app through XiaKeInvoker. All three
 * buttons share one click listener, and the apply button opens a configured link or a built-in
 * fallback. XiaKeInvoker reports download progress through a status listener that shows, updates
 * and dismisses a progress dialog. Callers set the bar's visibility and the guide image with
 * setShowDonwloadBar, onStart refreshes the download button's label, and onClose stops the
 * invoker.
 */
package com.gardenix.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.utils.XiaKeInvoker;
import com.gardenix.xiake.pro.ConfigInfo;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public class ApplyLecturerPage extends BasePage {
    private ImageView backButton; 

    private TextView lecturerButton;
    private TextView openDownloadButton;
    private RelativeLayout downloadBar; 
    private ScrollView scrollView;
    private RoundedImageView guideImage;
    private ProgressDialog progressDialog;
    
    /**
     * Accent and pressed colors are shared by the apply button's outline and text and by the
     * download button's fill, so normal and pressed states match across both buttons.
     */
    private int accentColor = 0xfffebf27;
    private int pressedColor = 0xfffed268;
    
    /**
     * Created once per page; buildLayout attaches its status listener and onClose calls its stop
     * method.
     */
    private XiaKeInvoker xiaKeInvoker = new XiaKeInvoker();
    
    public ApplyLecturerPage(Context context) {
        super(context);
        
        // Field initializers have already run when this line runs, so clickListener and
        // xiaKeInvoker exist when buildLayout attaches them to views.
        buildLayout();
    }
    
    /**
     * One listener serves the back, apply and download buttons, comparing the clicked view by
     * identity with each field.
     */
    private OnClickListener clickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // The cast assumes the page was built with an Activity context; any other Context
                // throws ClassCastException here.
                Activity activity = (Activity) getContext();
                activity.onBackPressed();
            }
            
            if (v == lecturerButton) {
                ConfigInfo.WebUrls webUrls = Configure.getWebUrls();
                // Falls back to the built-in link when the configuration has no URL object, no
                // apply URL, or an empty one.
                if (webUrls == null || webUrls.applyLecturer == null || webUrls.applyLecturer.isEmpty()) {
                    Main.getInstance().openLink("http://share.lecture.example/pages/mine/apply_share_meeting.php");
                } else {
                    Main.getInstance().openLink(webUrls.applyLecturer);
                }
            }
            
            if (v == openDownloadButton) {
                xiaKeInvoker.open(getContext());
            }
        }
    };
    
    private void buildLayout() {
        setBackgroundColor(0xffffffff);
        
        LayoutParams lp = null;
        
        // The top bar's height comes from an integer resource passed through Utils.getRealPixel2;
        // it gets a generated id so the scroll view can be placed BELOW it.
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
        lp.addRule(ALIGN_PARENT_TOP);
        TopBar topBar = new TopBar(getContext());
        topBar.setId(Utils.generateViewId());
        addView(topBar, lp);
        {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            TextView tv = new TextView(getContext());
            tv.setText("申请成为讲师");
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
            tv.setTextColor(getResources().getColor(R.color.page_title_color));
            topBar.addView(tv, lp);
            
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_LEFT);
            lp.addRule(CENTER_VERTICAL);
            backButton = new ImageView(getContext());
            backButton.setOnClickListener(clickListener);
            backButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
            topBar.addView(backButton, lp);
        }
        
        // The scroll view fills everything under the top bar, including the area the download bar
        // covers; the bar is added later and so is drawn on top of it.
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(BELOW, topBar.getId());
        scrollView = new ScrollView(getContext());
        scrollView.setFadingEdgeLength(0);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);        
        addView(scrollView, lp);
        
        LinearLayout contanerLayout = new LinearLayout(getContext());
        contanerLayout.setOrientation(LinearLayout.VERTICAL);
        contanerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(contanerLayout);
        {
            guideImage = new RoundedImageView(getContext());
            guideImage.setScaleType(ScaleType.CENTER_CROP);
            guideImage.setCornerRadius(Utils.getRealPixel2(10));
            guideImage.setId(Utils.generateViewId());
            // The guide image has a fixed size and no drawable yet; only setDownloadBarVisible
            // gives it a picture.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(640), Utils.getRealPixel2(822));
            llp.topMargin = Utils.getRealPixel2(40);
            contanerLayout.addView(guideImage, llp);
            
            // Two transparent fills, outlined in the accent and the pressed color, form the apply
            // button's normal and pressed backgrounds.
            GradientDrawable normalDrawable = new GradientDrawable();
            normalDrawable.setColor(0);
            normalDrawable.setStroke(Utils.getRealPixel2(2), accentColor);
            normalDrawable.setCornerRadius(180);
            GradientDrawable pressedgDrawable = new GradientDrawable();
            pressedgDrawable.setColor(0);
            pressedgDrawable.setStroke(Utils.getRealPixel2(2), pressedColor);
            pressedgDrawable.setCornerRadius(180);
            
            lecturerButton = new TextView(getContext());
            lecturerButton.setText("申请成为讲师");
            lecturerButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            lecturerButton.setTextColor(Utils.createColorStateList(accentColor, pressedColor));
            lecturerButton.setBackground(Utils.newSelector(getContext(), normalDrawable, pressedgDrawable));
            lecturerButton.setGravity(Gravity.CENTER);
            lecturerButton.setOnClickListener(clickListener);
            llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
            llp.topMargin = Utils.getRealPixel2(50);
            llp.leftMargin = Utils.getRealPixel2(80);
            llp.rightMargin = Utils.getRealPixel2(80);
            contanerLayout.addView(lecturerButton, llp);
            
            View v = new View(getContext());
            // Empty spacer of 130 at the end of the column, taller than the 120 download bar, so
            // the apply button can scroll clear of the bar that overlays the bottom of the scroll
            // view.
            contanerLayout.addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(130)));
        }
        
        downloadBar = new RelativeLayout(getContext());
        downloadBar.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
        // Slight transparency lets scrolled content show faintly through the bar.
        downloadBar.setAlpha(0.92f);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(120));
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(downloadBar, lp);
        {
            ImageView logoImageView = new ImageView(getContext());
            logoImageView.setImageResource(R.drawable.xiake_icon);
            logoImageView.setScaleType(ScaleType.CENTER_CROP);
            logoImageView.setId(Utils.generateViewId());
            lp = new LayoutParams(Utils.getRealPixel2(90), Utils.getRealPixel2(90));
            lp.leftMargin = Utils.getRealPixel2(30);
            lp.addRule(CENTER_VERTICAL);
            downloadBar.addView(logoImageView, lp);
            
            TextView tv = new TextView(getContext());
            tv.setText("去虾壳APP发私货");
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tv.setTextColor(0xff333333);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_VERTICAL);
            lp.addRule(RIGHT_OF, logoImageView.getId());
            lp.leftMargin = Utils.getRealPixel2(20);
            downloadBar.addView(tv, lp);
            
            GradientDrawable bg2 = new GradientDrawable();
            bg2.setColor(accentColor);
            bg2.setCornerRadius(10);
            GradientDrawable bg3 = new GradientDrawable();
            bg3.setColor(pressedColor);
            bg3.setCornerRadius(10);
            
            openDownloadButton = new TextView(getContext());
            // The label depends on whether XiaKeInvoker.isExisted finds the app when the page is
            // built: the open label if it does, the download label otherwise; onStart repeats this
            // check.
            openDownloadButton.setText(XiaKeInvoker.isExisted(getContext()) ? "立即打开" : "立即下载");
            openDownloadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            openDownloadButton.setTextColor(0xffffffff);
            openDownloadButton.setBackground(Utils.newSelector(getContext(), bg2, bg3));
            openDownloadButton.setGravity(Gravity.CENTER);
            openDownloadButton.setPadding(Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20), 0);
            openDownloadButton.setOnClickListener(clickListener);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(60));
            lp.addRule(ALIGN_PARENT_RIGHT);
            lp.addRule(CENTER_VERTICAL);
            lp.rightMargin = Utils.getRealPixel2(30);
            downloadBar.addView(openDownloadButton, lp);
            
            // A one-pixel translucent black line along the bar's top edge separates it from the
            // content behind.
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
            lp.addRule(ALIGN_PARENT_TOP);
            View v = new View(getContext());
            v.setBackgroundColor(0x22000000);
            downloadBar.addView(v, lp);
        }
        
        // These callbacks drive the progress dialog: a begin shows or reuses it and sets its
        // message, progress only updates a dialog that already exists, and finish dismisses it and
        // shows the message as a toast when one is given.
        xiaKeInvoker.setOnStatusListener(new XiaKeInvoker.OnStatusListener() {
            
            @Override
            public void onDownloadFinish(boolean isSuccess, String msg) {
                hideProgressDialog();
                if (msg != null) {
                    Toast.makeText(getContext(), msg, 0).show();
                }
            }
            
            @Override
            public void onDownloadBegin(String msg) {
                showProgressDialog();
                if (progressDialog != null) {
                    progressDialog.setMessage(msg);
                }
            }
            
            @Override
            public void onProgress(String msg) {
                if (progressDialog != null) {
                    progressDialog.setMessage(msg);
                }
            }
        });
    }
    
    /**
     * Visibility and guide image change together, so the picture always matches whether the bar is
     * shown: one guide drawable with the bar, the other without it.
     */
    private void setDownloadBarVisible(boolean visible) {
        downloadBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        guideImage.setImageResource(visible ? R.drawable.guide_applylecturer : R.drawable.guide_applylecturer_noxiake);
    }

    /**
     * Reuses the open dialog if there is one, so repeated begin callbacks do not stack dialogs;
     * both cancel flags let the user dismiss it with back press or an outside touch.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        progressDialog.setCanceledOnBackPress(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.show();
    }
    
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the reference makes the next showProgressDialog build a new dialog, and
            // progress messages that arrive after a finish are dropped.
            progressDialog = null;
        }
    }
    
    @Override
    public void onClose() {
        // The invoker is stopped before the base page runs its own close.
        xiaKeInvoker.stop();
        super.onClose();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The check is repeated on every start, so the label follows any install or removal made
        // while the page was not started.
        openDownloadButton.setText(XiaKeInvoker.isExisted(getContext()) ? "立即打开" : "立即下载");
    }
    
    /**
     * Public entry to setDownloadBarVisible; until this is called the bar keeps its default
     * visible state and the guide image stays empty.
     */
    public void setShowDonwloadBar(boolean isShow) {
        setDownloadBarVisible(isShow);
    }
}
