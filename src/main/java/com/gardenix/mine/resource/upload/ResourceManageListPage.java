/*
 * Builds the transfer list screen in code: a top bar with a back button and title, a two-tab row
 * (upload and download) with a sliding indicator, and a container that holds one
 * TransferListLayout per tab. selectTab creates each list the first time its tab is shown, hides
 * the other one, recolors the tabs and moves the indicator. Both lists then stay attached until
 * the page closes. About 100 ms after construction the page opens the upload tab if
 * ResourceTransferClient reports pending uploads, and the download tab otherwise. onClose forwards
 * to whichever lists were created before closing the page itself.
 */
package com.gardenix.mine.resource.upload;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.util.List;

public class ResourceManageListPage extends BasePage implements View.OnClickListener {

    private ImageButton backButton;
    private TextView uploadTab;
    private TextView downloadTab;
    /**
     * Each list is null until its tab is first selected, so every access outside its creation
     * branch checks for null.
     */
    private TransferListLayout uploadList;
    private TransferListLayout downloadList;
    private RelativeLayout pagerContainer;
    private RelativeLayout listContainer;

    public ResourceManageListPage(Context context) {
        super(context);
        buildViews(context);
    }

    /**
     * Type 0 shows uploads (TransferListLayout page type 1) and type 1 shows downloads (page type
     * 2); any other value changes nothing. After creation a list is only toggled between VISIBLE
     * and GONE, so it keeps its state when the user switches tabs and comes back.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void selectTab(int type) {
        switch (type) {
            case 0:
                uploadTab.setTextColor(0xff333333);
                downloadTab.setTextColor(0xff777777);
                if (uploadList == null) {
                    RelativeLayout.LayoutParams uploadLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    uploadList = new TransferListLayout(getContext());
                    uploadList.setPageType(1);
                    listContainer.addView(uploadList, uploadLp);
                }
                uploadList.setVisibility(View.VISIBLE);
                if (downloadList != null) {
                    downloadList.setVisibility(View.GONE);
                }
                // Scroll offset 0 leaves the indicator at its left margin under the upload tab.
                pagerContainer.scrollTo(0, 0);
                break;
            case 1:
                uploadTab.setTextColor(0xff777777);
                downloadTab.setTextColor(0xff333333);
                if (downloadList == null) {
                    RelativeLayout.LayoutParams downloadLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    downloadList = new TransferListLayout(getContext());
                    downloadList.setPageType(2);
                    listContainer.addView(downloadList, downloadLp);
                }
                downloadList.setVisibility(View.VISIBLE);
                if (uploadList != null) {
                    uploadList.setVisibility(View.GONE);
                }
                // Scrolling a container's content by a negative x shifts its children right. If
                // Utils.getScreenW() returns 1080, this is scrollTo(-540, 0), which moves the
                // indicator 540 pixels right, under the download tab at the same offset within
                // that half.
                pagerContainer.scrollTo(-Utils.getScreenW() / 2, 0);
                break;
        }
    }

    /**
     * Builds the views top to bottom. The top bar and the subtitle row get ids because the views
     * below them are placed with BELOW rules that refer to those ids.
     */
    @SuppressWarnings({"ResourceType", "UseCompatLoadingForDrawables"})
    private void buildViews(Context context) {
        RelativeLayout.LayoutParams topLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
        topLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        RelativeLayout topBar = new RelativeLayout(context);
        topBar.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
        topBar.setId(R.id.manage_list_topbar);
        addView(topBar, topLp);

        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView title = new TextView(context);
        title.setText("传输列表");
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
        title.setTextColor(getResources().getColor(R.color.page_title_color));
        topBar.addView(title, titleLp);

        RelativeLayout.LayoutParams backLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backLp.addRule(RelativeLayout.CENTER_VERTICAL);
        backButton = new ImageButton(getContext());
        backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
        topBar.addView(backButton, backLp);
        backButton.setOnClickListener(this);

        RelativeLayout.LayoutParams paramsSub = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
        paramsSub.addRule(RelativeLayout.BELOW, topBar.getId());
        RelativeLayout subTitle = new RelativeLayout(context);
        subTitle.setId(R.id.manage_list_sub_title);
        addView(subTitle, paramsSub);

        RelativeLayout.LayoutParams layoutPageLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
        LinearLayout pages = new LinearLayout(context);
        subTitle.addView(pages, layoutPageLayoutParams);

        // Both tabs use MATCH_PARENT with weight 1, so the LinearLayout splits the row into two
        // equal halves.
        LinearLayout.LayoutParams lp_upload = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp_upload.weight = 1;
        uploadTab = new TextView(context);
        uploadTab.setText("上传");
        uploadTab.setOnClickListener(this);
        uploadTab.setGravity(Gravity.CENTER);
        uploadTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        uploadTab.setTextColor(0xff333333);
        uploadTab.setBackgroundColor(Color.WHITE);
        pages.addView(uploadTab, lp_upload);

        LinearLayout.LayoutParams lp_download = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp_download.weight = 1;
        downloadTab = new TextView(context);
        downloadTab.setText("下载");
        downloadTab.setOnClickListener(this);
        downloadTab.setGravity(Gravity.CENTER);
        downloadTab.setTextColor(0xff777777);
        downloadTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        downloadTab.setBackgroundColor(Color.WHITE);
        pages.addView(downloadTab, lp_download);

        // One-pixel dividers: a light line along the row's bottom edge and a translucent dark line
        // along its top edge.
        RelativeLayout.LayoutParams split1Lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        split1Lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        View split1 = new View(context);
        split1.setBackgroundColor(0xffebebeb);
        subTitle.addView(split1, split1Lp);

        RelativeLayout.LayoutParams split2Lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        split2Lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        View split2 = new View(context);
        split2.setBackgroundColor(0x22000000);
        subTitle.addView(split2, split2Lp);

        // Added after the tab row at the same height, so it draws over the tabs. It holds only the
        // indicator, which selectTab moves by scrolling this container.
        RelativeLayout.LayoutParams pagerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
        pagerContainer = new RelativeLayout(context);
        subTitle.addView(pagerContainer, pagerLp);
        RelativeLayout.LayoutParams indiLp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(75), Utils.getRealPixel2(4));
        indiLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        indiLp.leftMargin = Utils.getRealPixel2(150);
        View indi = new View(context);
        indi.setBackgroundColor(0xfffebf27);
        pagerContainer.addView(indi, indiLp);

        RelativeLayout.LayoutParams listLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listLp.addRule(RelativeLayout.BELOW, subTitle.getId());
        listContainer = new RelativeLayout(context);
        addView(listContainer, listLp);

        // Deferred by 100 ms. Until it runs neither list exists, which is why onClose and
        // selectTab check both for null. The local uploadList holds the client's list and shadows
        // the field of the same name.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                List<ResourceInfo> uploadList = ResourceTransferClient.getInstance().getUploadList();
                // A null or empty upload list falls through to the download tab.
                if (uploadList != null && uploadList.size() > 0) {
                    //当前存在上传列表
                    selectTab(0);
                } else {
                    selectTab(1);
                }
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
        // The cast assumes the page's context is an Activity.
        if (v == backButton) {
            ((Activity) getContext()).onBackPressed();
        } else if (v == downloadTab) {
            selectTab(1);
        } else if (v == uploadTab) {
            selectTab(0);
        }
    }

    /**
     * Closes only the lists that were actually created, then the page.
     */
    @Override
    public void onClose() {
        if (uploadList != null) {
            uploadList.onClose();
        }
        if (downloadList != null) {
            downloadList.onClose();
        }
        super.onClose();
    }
}
