/*
 * Builds and runs the settings screen shown before a picked resource (image, video, voice or file)
 * is published or sent. setResourceInfo fills the screen from a ResourceInfo: cover, blurred
 * header background, default title, button labels. After that, one shared click listener edits
 * that same object in place: cover, album, rich-text details, free-preview range and agreement
 * flag. On send, the title and serialized details are written into the ResourceInfo and handed
 * with the chosen cover bitmap to SendMsgPrepare. Its callbacks drive the shared progress dialog
 * and then call sendResource. Pop-up sub-pages are opened and closed through
 * SendMsgPage.getInstance(), and every click branch reads resourceInfo, so setResourceInfo must be
 * called before the user can interact.
 */
package com.gardenix.sendmsg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.poco.utils.JniUtils;

import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.common.richtextview.RichObject;
import com.gardenix.ctrls.HighlightTextView;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.ScrollView;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.freepreviewsetting.AudioFreePreviewSettingPage;
import com.gardenix.freepreviewsetting.OnFreePreviewSettingListener;
import com.gardenix.freepreviewsetting.VideoFreePreviewSettingPage;
import com.gardenix.mine.resource.BtmAlbumListLayout;
import com.gardenix.mine.resource.RichEditPage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.AlbumsListData;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Page holding the settings form; most fields are views built once in initView and then updated by
 * setResourceInfo and the listeners below.
 */
public class SendMsgSettingPage extends BasePage {
    private ScrollView scrollView;
    private TopBar topBar;
    private ImageView backgroundImage;
    private TextView fileExtLabel;
    private ImageView coverImage;
    private IconButton editCoverButton;
    private EditText titleEdit;
    private TextView titleCountText;
    private BtmAlbumListLayout albumListLayout;
    /**
     * Tappable rows; freePreviewItem is created GONE, so its click branch only runs once something
     * makes the row visible.
     */
    private SettingItem richDetailItem, albumItem, freePreviewItem;
    private TextView pageTitleText;
    private TextView sendButton;
    private ImageButton backButton;
    private ImageView agreeCheck;
    private HighlightTextView agreementText;
    /**
     * One dialog shared by the album request and the send preparation; it is created on first use
     * and dismissed by whichever flow finishes.
     */
    private ProgressDialog progressDialog;
    /**
     * The unblurred cover last set through setCoverBg; it is what prepare receives, and it stays
     * null for voice and file resources until the user picks a cover.
     */
    private Bitmap coverBitmap;
    /**
     * Pressed and normal fills for the enabled send button; disabledBg replaces both while the
     * agreement is unchecked or the title is empty.
     */
    private GradientDrawable activeBgStart;
    private GradientDrawable activeBgEnd;
    private GradientDrawable disabledBg;
    /**
     * Caps title input through a LengthFilter and is the base for the remaining-characters
     * counter.
     */
    private int maxTitleLength = 30;
    /**
     * Starts true, matching the checked icon set in initView.
     */
    private boolean agreed = true;
    private ResourceInfo resourceInfo;
    /**
     * Rich-text content returned by RichEditPage; null until the editor returns, in which case the
     * description is left untouched on send.
     */
    private ArrayList<RichObject> richObjects;
    /**
     * Albums of the current resource type, cached after the first successful request so later taps
     * skip the network.
     */
    private List<AlbumsListData.Album> albums;
    /**
     * Kept in a field because prepareListener calls sendResource on it once preparation finishes.
     */
    private SendMsgPrepare sendPrepare;

    public SendMsgSettingPage(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Picks the icon from the lowercased file name; checks run in a fixed order and the first
     * match wins, with a generic icon when none match.
     */
    private int getFileIconRes(String path) {
        File file = new File(path);
        String lowerCase = file.getName().toLowerCase(Locale.getDefault());
        int icon = 0;
        if (Utils.isVideo(lowerCase)) {
            icon = R.drawable.framework_file_icon_video150;
        } else if (Utils.isAudio(lowerCase)) {
            icon = R.drawable.framework_file_icon_audio150;
        } else if (Utils.isDoc(lowerCase)) {
            icon = R.drawable.framework_file_icon_doc150;
        } else if (Utils.isZip(lowerCase)) {
            icon = R.drawable.framework_file_icon_zip150;
        } else if (Utils.isPicture(lowerCase)) {
            icon = R.drawable.framework_file_icon_picture150;
        } else {
            icon = R.drawable.framework_file_icon_other150;
        }
        return icon;
    }

    /**
     * Formats a duration given in milliseconds, rounding any partial second up: 61500 gives 62 s
     * and "01:02", while 3725000 gives 1 h 2 m 5 s and "01:02:05". The hour field is shown only
     * when non-zero.
     */
    private String formatDuration(int ms) {
        int totalSeconds = ms / 1000;
        // Rounds up so a range ending at 14001 ms shows as "00:15" rather than "00:14".
        if (ms % 1000 != 0) {
            totalSeconds++;
        }
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return String.format(Locale.US, "%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Builds the whole view tree. The scroll view is added first, and the top bar and send button
     * after it, so they sit above the scrolling content.
     */
    private void initView(Context context) {
        // Solid fills built once and reused, so each state change only wraps them in a new
        // selector.
        activeBgStart = new GradientDrawable();
        activeBgStart.setColor(0xFFFEBF27);
        activeBgEnd = new GradientDrawable();
        activeBgEnd.setColor(0xFFFFDF93);
        disabledBg = new GradientDrawable();
        disabledBg.setColor(Color.LTGRAY);

        {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            scrollView = new ScrollView(context);
            scrollView.setFadingEdgeLength(0);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setOnScrollChangedListener(onScrollChangedListener);
            addView(scrollView, lp);
        }
        {
            // Top bar height comes from an integer resource scaled by Utils.getRealPixel2, the
            // same scaling used for every size on this page.
            int height = getResources().getInteger(R.integer.topbar_height);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(height));
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            topBar = new TopBar(context);
            topBar.setId(Utils.generateViewId());
            // The bar starts fully transparent over the header image; onScrollChangedListener
            // raises its alpha later.
            topBar.setBackgroundColor(Color.argb(0, 250, 250, 250));
            topBar.showLine(false);
            addView(topBar, lp);
        }
        {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);

            backButton = new ImageButton(getContext());
            backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
            backButton.setOnClickListener(clickListener);
            topBar.addView(backButton, lp);
        }
        {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            pageTitleText = new TextView(context);
            pageTitleText.setText("设置");
            pageTitleText.setTextColor(getResources().getColor(R.color.page_title_color));
            pageTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.page_title_text_size));
            topBar.addView(pageTitleText, lp);
        }
        {
            // Send button pinned to the bottom, 90 scaled pixels high; its label is changed per
            // send type in setResourceInfo.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            sendButton = new TextView(context);
            sendButton.setText("发布");
            sendButton.setTextSize(16);

            sendButton.setGravity(Gravity.CENTER);
            sendButton.setTextColor(Color.WHITE);
            // Starts in the enabled style because agreed is true, although the title is still
            // empty at this point.
            sendButton.setBackgroundDrawable(Utils.newSelector(activeBgStart, activeBgEnd));
            sendButton.setOnClickListener(clickListener);
            addView(sendButton, lp);
        }
        {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            LinearLayout realScrollView = new LinearLayout(context);
            // Bottom padding of 140 scaled pixels lets the last rows scroll clear of the 90-pixel
            // send button that overlaps the content.
            realScrollView.setPadding(0, 0, 0, Utils.getRealPixel2(140));
            realScrollView.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(realScrollView, lp);
            {
                // Header block 440 scaled pixels high, layered from back to front: blurred
                // background, semi-transparent overlay, cover, extension label, edit-cover strip.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(440));
                RelativeLayout itemView = new RelativeLayout(context);
                realScrollView.addView(itemView, llp);
                {
                    RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    backgroundImage = new ImageView(context);
                    // FIT_XY stretches the blurred copy over the whole header regardless of the
                    // cover's aspect ratio.
                    backgroundImage.setScaleType(ScaleType.FIT_XY);
                    itemView.addView(backgroundImage, rllp);
                }
                {
                    RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    View view = new View(context);
                    view.setBackgroundColor(0xa6ffffff);
                    itemView.addView(view, rllp);
                }
                {
                    // The cover is 200 by 200 scaled pixels, 174 from the top; CENTER_CROP fills
                    // that square, and tapping it starts the cover change handled in
                    // clickListener.
                    RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(200), Utils.getRealPixel2(200));
                    rllp.topMargin = Utils.getRealPixel2(174);
                    rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    coverImage = new ImageView(context);
                    coverImage.setId(Utils.generateViewId());
                    coverImage.setOnClickListener(clickListener);
                    coverImage.setScaleType(ScaleType.CENTER_CROP);
                    itemView.addView(coverImage, rllp);
                }
                {
                    // Extension label anchored to the cover's top-left corner; it stays GONE
                    // except for "file" resources.
                    RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(88), RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rllp.addRule(RelativeLayout.ALIGN_LEFT, coverImage.getId());
                    rllp.addRule(RelativeLayout.ALIGN_TOP, coverImage.getId());
                    rllp.topMargin = Utils.getRealPixel2(5);
                    rllp.leftMargin = Utils.getRealPixel2(10);

                    fileExtLabel = new TextView(context);
                    fileExtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    fileExtLabel.setTextColor(0xccffffff);
                    fileExtLabel.setGravity(Gravity.CENTER);
                    fileExtLabel.setSingleLine();
                    fileExtLabel.setVisibility(GONE);
                    itemView.addView(fileExtLabel, rllp);
                }
                {
                    // Strip of the same 200-pixel width laid along the cover's bottom edge;
                    // setResourceInfo decides whether it is shown.
                    RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(200), Utils.getRealPixel2(50));
                    rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    rllp.addRule(RelativeLayout.ALIGN_BOTTOM, coverImage.getId());

                    editCoverButton = new IconButton(context);
                    editCoverButton.setButtonImage(R.drawable.resource_setting_cover_edit_icon, R.drawable.resource_setting_cover_edit_icon);
                    editCoverButton.setTextColor(0xffffffff);
                    editCoverButton.setText("编辑封面");
                    editCoverButton.setTextMarginLeft(Utils.getRealPixel2(8));
                    editCoverButton.setGravity(Gravity.CENTER);
                    editCoverButton.setOrientation(LinearLayout.HORIZONTAL);
                    editCoverButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    editCoverButton.setBackgroundColor(0x66000000);
                    itemView.addView(editCoverButton, rllp);
                }
            }
            {
                {
                    // Title row: the input fills the row and the counter is drawn over its right
                    // side.
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
                    RelativeLayout itemView = new RelativeLayout(context);
                    itemView.setBackgroundColor(Color.WHITE);
                    realScrollView.addView(itemView, llp);
                    {
                        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
                        titleEdit = new EditText(context);
                        // The 60-pixel right padding keeps typed text clear of the counter placed
                        // over the same area.
                        titleEdit.setPadding(Utils.getRealPixel2(25), 0, Utils.getRealPixel2(60), 0);
                        titleEdit.setId(Utils.generateViewId());
                        titleEdit.setBackgroundColor(Color.TRANSPARENT);
                        titleEdit.setGravity(Gravity.CENTER_VERTICAL);
                        titleEdit.setTextSize(14);
                        titleEdit.setTextColor(0xff333333);
                        titleEdit.setHintTextColor(0xffaaaaaa);
                        titleEdit.setSingleLine();
                        titleEdit.setEllipsize(TruncateAt.END);
                        // The LengthFilter stops typing past maxTitleLength, so the counter
                        // computed in titleWatcher stays at zero or above for typed input.
                        titleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxTitleLength)});
                        titleEdit.setHint("请输入私货标题");
                        titleEdit.addTextChangedListener(titleWatcher);
                        itemView.addView(titleEdit, rllp);
                    }
                    {
                        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rllp.addRule(RelativeLayout.ALIGN_RIGHT, titleEdit.getId());
                        rllp.addRule(RelativeLayout.CENTER_VERTICAL);
                        rllp.rightMargin = Utils.getRealPixel2(26);

                        titleCountText = new TextView(context);
                        titleCountText.setTextSize(13);
                        titleCountText.setTextColor(0xffaaaaaa);
                        // Starts at the full limit because the field is empty at this point.
                        titleCountText.setText("" + maxTitleLength);
                        itemView.addView(titleCountText, rllp);
                    }
                }
            }
            {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                View view = new View(context);
                view.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
                realScrollView.addView(view, llp);
            }
            {
                // This white container stays empty, because the detail row below is added straight
                // to realScrollView instead of into it.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout itemView = new RelativeLayout(context);
                itemView.setBackgroundColor(Color.WHITE);
                realScrollView.addView(itemView, llp);
                {
                    LinearLayout.LayoutParams rllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
                    richDetailItem = new SettingItem(context);
                    richDetailItem.setTitle("图文详情");
                    richDetailItem.setHint("请编辑");
                    richDetailItem.setOnClickListener(clickListener);
                    realScrollView.addView(richDetailItem, rllp);
                }
            }
            {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
                llp.topMargin = Utils.getRealPixel2(20);
                albumItem = new SettingItem(context);
                albumItem.setTitle("选择专辑");
                albumItem.setOnClickListener(clickListener);
                realScrollView.addView(albumItem, llp);
            }
            {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
                llp.topMargin = Utils.getRealPixel2(20);
                // Hidden row for the free-preview range; the click branch handles only "video" and
                // "voice" resources.
                freePreviewItem = new SettingItem(context);
                freePreviewItem.setTitle("设置免费预览范围");
                freePreviewItem.setTitleColor(0xff666666);
                freePreviewItem.setOnClickListener(clickListener);
                freePreviewItem.setVisibility(GONE);
                realScrollView.addView(freePreviewItem, llp);
            }

            {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.topMargin = Utils.getRealPixel2(28);
                llp.leftMargin = Utils.getRealPixel2(30);

                LinearLayout ll = new LinearLayout(context);
                realScrollView.addView(ll, llp);
                {
                    LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(Utils.getRealPixel2(30), Utils.getRealPixel2(30));
                    llp2.gravity = Gravity.CENTER_VERTICAL;

                    // Agreement toggle; its click flips agreed and the icon and restyles the send
                    // button.
                    agreeCheck = new ImageView(context);
                    agreeCheck.setImageResource(R.drawable.resource_setting_permission_check_icon);
                    agreeCheck.setOnClickListener(clickListener);
                    ll.addView(agreeCheck, llp2);
                }
                {
                    LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llp2.leftMargin = Utils.getRealPixel2(17);
                    llp2.gravity = Gravity.CENTER_VERTICAL;

                    agreementText = new HighlightTextView(context);
                    // The text embeds the app name from resources, and the highlighted part is
                    // built from the same string so both stay in step.
                    agreementText.setText("我已经阅读并同意《" + getResources().getString(R.string.app_name) + "用户协议》");
                    agreementText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    agreementText.setTextColor(0xffaaaaaa);
                    agreementText.setHighlightTextColor(0xFFFEBF27);
                    agreementText.setHighlightText("《" + getResources().getString(R.string.app_name) + "用户协议》");
                    agreementText.setOnClickListener(clickListener);
                    ll.addView(agreementText, llp2);
                }
            }
        }

    }

    /**
     * Shows the bitmap as the cover and a blurred copy as the header background. The copy is made
     * first so the original stays unblurred for coverBitmap. A null bitmap is ignored and keeps
     * the previous cover.
     */
    private void setCoverBg(Bitmap bitmap) {
        if (null != bitmap) {
            // The copy is ARGB_8888 and mutable, the form passed to glassBlur throughout this
            // page.
            Bitmap blurBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            coverImage.setImageBitmap(bitmap);
            coverBitmap = bitmap;
            backgroundImage.setImageBitmap(JniUtils.glassBlur(blurBitmap, 80));
        }
    }

    @Override
    public boolean onBack() {
        // When source files were recorded, resourceFiles is refilled from them and fileLength
        // reset to 0. The list is rebuilt in place, so every holder of this ResourceInfo sees the
        // reset.
        if (null != resourceInfo && null != resourceInfo.srcFiles && resourceInfo.srcFiles.size() > 0) {
            resourceInfo.fileLength = 0;
            resourceInfo.resourceFiles.clear();
            resourceInfo.resourceFiles.addAll(resourceInfo.srcFiles);
        }
        return super.onBack();
    }

    @Override
    public void onClose() {
        super.onClose();
        // Dismisses a dialog still open from an album request or a send preparation.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Unregisters the album listener so a response arriving after close no longer touches this
        // page.
        RequestUtils.removeOnResponseListener(albumsResponseListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @SuppressLint("SimpleDateFormat")
    public void setResourceInfo(ResourceInfo resourceInfo) {
        if (null != resourceInfo) {
            this.resourceInfo = resourceInfo;
            // The extension label is shown only for "file" resources.
            fileExtLabel.setVisibility("file".equals(this.resourceInfo.resourceType) ? View.VISIBLE : View.GONE);
            if ("file".equals(this.resourceInfo.resourceType)
                    && null != this.resourceInfo.resourceFiles
                    && this.resourceInfo.resourceFiles.size() > 0) {
                // The extension is taken from the first path after its last dot:
                // "/sdcard/a/report.pdf" shows "PDF". A path with no dot leaves the label text
                // unchanged.
                String path = this.resourceInfo.resourceFiles.get(0);
                int pos = path.lastIndexOf('.');
                if (pos != -1) {
                    String fileExtString = path.substring(pos+1);
                    fileExtLabel.setText(fileExtString.toUpperCase(Locale.getDefault()));
                }
            }

            titleEdit.setText(resourceInfo.title);
            // 取文件名
            if (TextUtils.isEmpty(resourceInfo.title) && null != this.resourceInfo.resourceFiles && this.resourceInfo.resourceFiles.size() > 0) {
                String strPath = this.resourceInfo.resourceFiles.get(0);
                if (!TextUtils.isEmpty(strPath) && "file".equals(this.resourceInfo.resourceType)) {
                    int start = strPath.lastIndexOf("/") + 1;
                    // start > 0 needs a slash in the path, and length > start rejects a trailing
                    // slash, so "x.pdf" or "/dir/" leave the title empty.
                    if (strPath.length() > start && start > 0) {
                        String temp = strPath.substring(start);
                        if (!TextUtils.isEmpty(temp) && temp.contains(".")) {
                            int end = temp.lastIndexOf(".");
                            temp = temp.substring(0, end);
                        }
                        titleEdit.setText(temp);
                    }
                }
            }

            // Labels depend on sendType: a TRENDS resource keeps the default label, and an ANSWER
            // resource changes only the page title.
            if (ResourceInfo.SEND_TYPE_RESOURCE == this.resourceInfo.sendType) {
                sendButton.setText("发布");
            } else if (ResourceInfo.SEND_TYPE_TRENDS != this.resourceInfo.sendType) {
                if (ResourceInfo.SEND_TYPE_MESSAGES == this.resourceInfo.sendType) {
                    sendButton.setText("发送");
                } else if (ResourceInfo.SEND_TYPE_ANSWER == this.resourceInfo.sendType) {
                    pageTitleText.setText("悬赏回答");
                } else if (ResourceInfo.SEND_TYPE_CUSTOMIZE == this.resourceInfo.sendType) {
                    sendButton.setText("回复");
                }
            }

            this.resourceInfo = resourceInfo;
            {
                // This first visibility is overwritten by the one computed below.
                editCoverButton.setVisibility("image".equals(this.resourceInfo.resourceType) ? View.GONE : View.VISIBLE);
                boolean isShowEdit = false;
                // The edit control is shown for every non-image type, but for images only when
                // more than one file exists. This matches the coverImage click branch, which needs
                // at least two images to offer a choice.
                if ("image".equals(this.resourceInfo.resourceType)
                        && null != this.resourceInfo.resourceFiles
                        && 1 < this.resourceInfo.resourceFiles.size()) {
                    isShowEdit = true;
                } else if ("image".equals(this.resourceInfo.resourceType)) {
                    isShowEdit = false;
                } else {
                    isShowEdit = true;
                }
                editCoverButton.setVisibility(isShowEdit ? View.VISIBLE : View.GONE);
            }

            // Cover and background depend on the type and use the first file only; nothing changes
            // when there are no files.
            if (this.resourceInfo.resourceFiles != null && this.resourceInfo.resourceFiles.size() > 0) {
                Bitmap bitmap = null;
                String path = this.resourceInfo.resourceFiles.get(0);
                if ("image".equals(this.resourceInfo.resourceType)) {
                    // Images decode the first file with a size argument of 400, fall back to the
                    // bundled default picture when decoding returns null, and then scale with the
                    // same argument.
                    Bitmap bmDefault = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.default_image_bg);
                    bitmap = Utils.decodeFile(path, 400);
                    if (bitmap == null) {
                        bitmap = bmDefault;
                    }
                    bitmap = Utils.scaleBitmap(bitmap, 400);
                    setCoverBg(bitmap);
                } else if ("video".equals(this.resourceInfo.resourceType)) {
                    if (!TextUtils.isEmpty(path)) {
                        // Video cover is one frame from getFrameAtTime(); a RuntimeException from
                        // a bad source leaves bitmap null, so setCoverBg changes nothing.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(path);
                            bitmap = retriever.getFrameAtTime();
                        } catch (RuntimeException e) {
                        } finally {
                            // release runs in finally so the retriever is freed whether or not
                            // reading the frame failed.
                            try { retriever.release(); } catch (IOException e) { }
                        }
                    }
                    setCoverBg(bitmap);
                } else if ("voice".equals(this.resourceInfo.resourceType)) {
                    // Voice uses a bundled icon; it is converted to ARGB_8888 before blurring when
                    // decoded in another config, and coverBitmap is not set.
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.album_voice_defalut_icon);
                    if (null != bitmap && bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                        bitmap = Utils.scaleBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    }
                    backgroundImage.setImageBitmap(JniUtils.glassBlur(bitmap, 80));
                    coverImage.setImageResource(R.drawable.album_voice_defalut_icon);
                } else if ("file".equals(this.resourceInfo.resourceType)) {
                    // Files show a type icon chosen by getFileIconRes; coverBitmap stays unset
                    // here too.
                    if (!TextUtils.isEmpty(path)) {
                        int drawId = getFileIconRes(path);
                        coverImage.setImageResource(drawId);
                    }
                }
            }
        }
    }


    /**
     * One listener shared by every tappable view, dispatching on the identity of the clicked view.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == freePreviewItem) {
                // Free-preview setup for videos; it opens a range page seeded with the stored end
                // time.
                if ("video".equals(resourceInfo.resourceType)) {
                    if (null == resourceInfo.resourceFiles || resourceInfo.resourceFiles.size() == 0) {
                        return;
                    }
                    VideoFreePreviewSettingPage page = new VideoFreePreviewSettingPage(getContext());
                    page.setVideoFile(resourceInfo.resourceFiles.get(0));
                    try {
                        // A missing or non-numeric previewEndTime makes parseInt throw, which is
                        // swallowed, so the page keeps its own default value.
                        page.setValue(Integer.parseInt(resourceInfo.previewEndTime));
                    } catch (Exception e) {
                    }
                    page.setOnFreePreviewSettingListener(new OnFreePreviewSettingListener() {
                        @Override
                        public void onSetting(int startTime, int endTime) {
                            // Equal start and end mean no range: both times are stored as empty
                            // strings and the row goes back to its hint. Otherwise 0 and 15000 are
                            // stored as "0" and "15000" and shown as "00:00~00:15".
                            if (startTime != endTime) {
                                resourceInfo.previewStartTime = String.valueOf(startTime);
                                resourceInfo.previewEndTime = String.valueOf(endTime);
                                freePreviewItem.setRightText(formatDuration(startTime) + "~" + formatDuration(endTime));
                            } else {
                                resourceInfo.previewStartTime = "";
                                resourceInfo.previewEndTime = "";
                                freePreviewItem.setRightText("");
                            }
                            SendMsgPage.getInstance().closePopupPage(page);
                        }
                    });
                    SendMsgPage.getInstance().popupPage(page);
                } else if ("voice".equals(resourceInfo.resourceType)) {
                    if (null != resourceInfo.resourceFiles && resourceInfo.resourceFiles.size() != 0) {
                        AudioFreePreviewSettingPage page = new AudioFreePreviewSettingPage(getContext());
                        page.setAudioFile(resourceInfo.resourceFiles.get(0));
                        try {
                            page.setValue(Integer.parseInt(resourceInfo.previewEndTime));
                        } catch (Exception e) {
                        }
                        page.setOnFreePreviewSettingListener(new OnFreePreviewSettingListener() {
                            @Override
                            public void onSetting(int startTime, int endTime) {
                                if (startTime != endTime) {
                                    resourceInfo.previewStartTime = String.valueOf(startTime);
                                    resourceInfo.previewEndTime = String.valueOf(endTime);
                                    freePreviewItem.setRightText(formatDuration(startTime) + "~" + formatDuration(endTime));
                                } else {
                                    resourceInfo.previewStartTime = "";
                                    resourceInfo.previewEndTime = "";
                                    freePreviewItem.setRightText("");
                                }
                                SendMsgPage.getInstance().closePopupPage(page);
                            }
                        });
                        SendMsgPage.getInstance().popupPage(page);
                    }
                }
            } else if (v == sendButton) {
                // Trimmed title, so a title of only spaces counts as empty.
                String title = titleEdit.getText().toString().trim();
                // The rich details are serialized into description before validation, so a tap
                // that fails validation still updates description.
                if (null != richObjects) {
                    String strUBB = Utils.getUBBPostJson(richObjects).toString();
                    resourceInfo.description = strUBB;
                }
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(getContext(), "请输入标题", 0).show();
                } else if (!agreed || TextUtils.isEmpty(title)) {

                } else {
                    if (ResourceInfo.SEND_TYPE_RESOURCE == resourceInfo.sendType) {
                        if (TextUtils.isEmpty(title)) {
                            Toast.makeText(getContext(), "请输入标题", 0).show();
                            return;
                        }
                    } else {
                        // Messages also need a receiver; every other send type goes straight to
                        // preparation.
                        if (ResourceInfo.SEND_TYPE_MESSAGES == resourceInfo.sendType) {
                            if (TextUtils.isEmpty(resourceInfo.receiveId)) {
                                Toast.makeText(getContext(), "请选择接收者", 0).show();
                                return;
                            }
                        }
                    }

                    resourceInfo.title = title;
                    // A new SendMsgPrepare is made on each valid tap; prepareListener uses
                    // whichever one is stored last.
                    sendPrepare = new SendMsgPrepare(getContext());
                    // The cover passed is coverBitmap, which may be null for voice or file
                    // resources whose cover was never changed.
                    sendPrepare.prepare(resourceInfo, coverBitmap, prepareListener);
                }
            } else if (v == backButton) {
                ((Activity) getContext()).onBackPressed();
            } else if (v == coverImage) {
                // Videos open a frame chooser; a picked frame becomes the cover, and a null pick
                // just closes the chooser.
                if ("video".equals(resourceInfo.resourceType)) {
                    if (null == resourceInfo.resourceFiles || resourceInfo.resourceFiles.size() == 0) {
                        return;
                    }
                    final VideoThumbSetPage page = new VideoThumbSetPage(getContext());
                    page.setVideoFile(resourceInfo.resourceFiles.get(0));
                    SendMsgPage.getInstance().popupPage(page);
                    page.setOnThumbSelectedListener(new VideoThumbSetPage.OnThumbSelectedListener() {
                        @Override
                        public void onSelected(Bitmap bitmap) {
                            SendMsgPage.getInstance().closePopupPage(page);
                            if (null != bitmap) {
                                setCoverBg(bitmap);
                            }
                        }
                    });
                } else if ("file".equals(resourceInfo.resourceType)
                        || "voice".equals(resourceInfo.resourceType)) {
                    // Files and voice covers come from the photo picker; the extension label is
                    // hidden as soon as it returns, even when nothing was chosen.
                    PhotoPickerPage picker = new PhotoPickerPage(getContext());
                    picker.setDataType(1);
                    picker.setMode(0);
                    SendMsgPage.getInstance().popupPage(picker);
                    picker.setOnChooseListener(new PhotoPickerPage.OnChooseImageListener() {
                        @Override
                        public void onChoose(ImageStore.ImageInfo[] datas) {
                            SendMsgPage.getInstance().closePopupPage(picker);
                            fileExtLabel.setVisibility(View.GONE);
                            if (null != datas) {
                                Bitmap bitmap = null;
                                // A thumbnail path wins and is decoded with argument 400;
                                // otherwise the full image path is decoded with 640. Only the
                                // first chosen item is used.
                                if (!TextUtils.isEmpty(datas[0].thumb)) {
                                    String path = datas[0].thumb;
                                    if (!TextUtils.isEmpty(path)) {
                                        bitmap = Utils.decodeFile(path, 400);
                                        setCoverBg(bitmap);
                                    }
                                } else if (!TextUtils.isEmpty(datas[0].image)) {
                                    String path = datas[0].image;
                                    if (!TextUtils.isEmpty(path)) {
                                        bitmap = Utils.decodeFile(path, 640);
                                        setCoverBg(bitmap);
                                    }
                                }
                            }
                        }
                    });
                } else if ("image".equals(resourceInfo.resourceType)) {
                    // Images need at least two files to choose from, the same rule that shows the
                    // edit control.
                    if (null == resourceInfo.resourceFiles || resourceInfo.resourceFiles.size() < 2) {
                        return;
                    }
                    final VideoThumbSetPage page = new VideoThumbSetPage(getContext());
                    page.setImages(resourceInfo.resourceFiles);
                    SendMsgPage.getInstance().popupPage(page);
                    page.setOnThumbSelectedListener(new VideoThumbSetPage.OnThumbSelectedListener() {
                        @Override
                        public void onSelected(Bitmap bitmap) {
                            SendMsgPage.getInstance().closePopupPage(page);
                            if (null != bitmap) {
                                setCoverBg(bitmap);
                            }
                        }
                    });
                }
            } else if (v == albumItem) {
                // The first tap requests the list and shows it from the response handler; later
                // taps reuse the filtered cache.
                if (albums == null) {
                    RequestUtils.getAlbumsList(null, true, albumsResponseListener);
                } else {
                    showChooseAlbum(albums);
                }
            } else if (v == richDetailItem) {

                // Opens the rich editor preloaded with earlier content; the result is kept in
                // richObjects and serialized only when send is tapped.
                RichEditPage richEditPage = new RichEditPage(getContext());
                if (null != richObjects) {
                    richEditPage.setUBBJsonObj(richObjects);
                }
                SendMsgPage.getInstance().popupPage(richEditPage);
                richEditPage.setOnResultReturnListener(new RichEditPage.OnResultReturnListener() {
                    @Override
                    public void onResult(ArrayList<RichObject> result) {
                        richObjects = result;
                        String firstStr = Utils.getUBBFirstString(richObjects);
                        // The row shows the content's first string, or a fixed label when the
                        // content yields none.
                        richDetailItem.setRightText(TextUtils.isEmpty(firstStr) ? "已编辑" : firstStr);
                    }
                });
            } else if (v == agreeCheck) {
                // Toggling re-evaluates the send button style with the same rule as titleWatcher;
                // this check uses the untrimmed title, unlike the send check.
                agreed = !agreed;

                String title = titleEdit.getText().toString();
                if (!agreed || TextUtils.isEmpty(title)) {
                    sendButton.setBackgroundDrawable(Utils.newSelector(disabledBg, disabledBg));
                } else {
                    sendButton.setBackgroundDrawable(Utils.newSelector(activeBgStart, activeBgEnd));
                }
                agreeCheck.setImageResource(agreed ? R.drawable.resource_setting_permission_check_icon : R.drawable.resource_setting_permission_uncheck_icon);
            } else if (v == agreementText) {
                Main.getInstance().openLink("http://share.app.example/pages/agree/");
            }

        }
    };

    /**
     * 选择专辑
     */
    public void showChooseAlbum(List<AlbumsListData.Album> albums) {
        // The bottom album list is created and added once; its album type is fixed from the
        // resource type at creation.
        if (albumListLayout == null) {
            albumListLayout = new BtmAlbumListLayout(getContext());
            albumListLayout.setAlbumType(resourceInfo.resourceType);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            addView(albumListLayout, lp);
        }
        albumListLayout.setVisibility(GONE);
        // The selection listener is set again on each call; a pick stores album_id and shows the
        // album title, and a null pick only dismisses the list.
        albumListLayout.setOnAlbumSelListener(new BtmAlbumListLayout.OnAlbumSelListener() {
            @Override
            public void onAlbumSel(AlbumsListData.Album album) {
                if (album != null) {
                    resourceInfo.albumId = album.album_id;
                    albumItem.setRightText(album.title);
                }
                albumListLayout.dismiss();
            }
        });
        albumListLayout.setItems(albums);
        albumListLayout.show();
    }

    /**
     * Album request callbacks; every state except FINISH shows the shared progress dialog, and a
     * response dismisses it.
     */
    private OnResponseListener<AlbumsListData> albumsResponseListener = new OnResponseListener<AlbumsListData>() {

        @Override
        public void onResponse(AlbumsListData data, String text, int id) {
            handleResponse(data, text, id);
        }

        public void handleResponse(AlbumsListData data, String text, int id) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Keeps only albums whose album_type equals the resource type and caches them; a null
            // response or list leaves the cache null, so the next tap requests again.
            if (data != null && data.list != null) {
                albums = new ArrayList<AlbumsListData.Album>();
                for (AlbumsListData.Album album : data.list) {
                    if (album.album_type.equals(resourceInfo.resourceType)) {
                        albums.add(album);
                    }
                }
                showChooseAlbum(albums);
            }
        }

        // Cached data goes to handleData, which does nothing, so only the live response fills the
        // list.
        @Override
        public void onCacheCallback(AlbumsListData data) {
            handleData(data);
        }

        public void handleData(AlbumsListData data) {
        }

        @Override
        public void onRequestStateChange(RequestContoller.RequestState requestState) {
            if (RequestContoller.RequestState.FINISH == requestState) {

            } else {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                }
                progressDialog.setMessage("正在获取...");
                progressDialog.show();
            }
        }
    };

    /**
     * Fades in the top bar once the content has scrolled past one bar height. With a 100-pixel
     * bar, scrollY 150 gives alpha 50, scrollY 250 gives 150, which is over 100, so the bar
     * becomes opaque with its divider line.
     */
    private ScrollView.OnScrollChangedListener onScrollChangedListener = new ScrollView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            int alpha = scrollView.getScrollY() - topBar.getHeight();
            // Above one bar height of extra scroll the bar is fully opaque; in between, alpha
            // equals the extra scroll, capped at 255 for bars taller than that.
            if (alpha > topBar.getHeight()) {
                topBar.setBackgroundColor(Color.argb(255, 250, 250, 250));
                topBar.showLine(true);
            } else if (alpha > 0) {
                if (alpha > 255) {
                    alpha = 255;
                }
                topBar.setBackgroundColor(Color.argb(alpha, 250, 250, 250));
                topBar.showLine(false);
            } else {
                topBar.setBackgroundColor(Color.argb(0, 250, 250, 250));
                topBar.showLine(false);
            }
        }
    };

    /**
     * Keeps the send button style and the counter in step with the title: 12 characters typed
     * shows "18" remaining with the 30 limit.
     */
    private TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Disabled style when the agreement is unchecked or the title is empty; this changes
            // only the look, since the click handler does its own checks.
            if (!agreed || s.length() <= 0) {
                sendButton.setBackgroundDrawable(Utils.newSelector(disabledBg, disabledBg));
            } else {
                sendButton.setBackgroundDrawable(Utils.newSelector(activeBgStart, activeBgEnd));
            }
            titleCountText.setText("" + (maxTitleLength - s.length()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Send preparation callbacks: onPrepare shows the shared dialog, a finish hands the prepared
     * info to the same SendMsgPrepare for sending, and an exception shows its description.
     */
    private SendMsgPrepare.SendMsgPrepareListener prepareListener = new SendMsgPrepare.SendMsgPrepareListener() {
        @Override
        public void onPrepare() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getContext());
            }
            progressDialog.setMessage("请稍后...");
            progressDialog.show();
        }

        @Override
        public void onPrepareFinish(ResourceInfo resourceInfo) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (sendPrepare != null) {
                // Sends the ResourceInfo passed to this callback, which may differ from the page's
                // own field.
                sendPrepare.sendResource(resourceInfo);
            }
        }

        @Override
        public void onException(Exception ex, String description) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The empty-string prefix turns a null description into the text "null" rather than a
            // crash.
            Toast.makeText(getContext(), "" + description, 0).show();
        }
    };

    /**
     * Tappable settings row: title on the left, arrow on the right, and a single-line ellipsized
     * value between them, capped at half the screen width.
     */
    public static class SettingItem extends RelativeLayout {
        private TextView titleText;
        private TextView rightText;
        private ImageView arrowIcon;
        /**
         * 0xffffffff marks that no custom value color was set; setRightText then uses the default
         * dark gray.
         */
        private int rightTextColor = 0xffffffff;
        /**
         * Shown as the value whenever the row has none.
         */
        private String hintText = "请选择";

        public SettingItem(Context context) {
            super(context);

            initView(context);
        }

        private void initView(Context context) {
            setBackgroundDrawable(Utils.newSelector(context, R.color.white, R.color.item_cilck));
            {
                RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rllp.addRule(RelativeLayout.CENTER_VERTICAL);
                rllp.leftMargin = Utils.getRealPixel2(30);

                titleText = new TextView(context);
                titleText.setTextColor(0xff666666);
                titleText.setId(Utils.generateViewId());
                titleText.setTextSize(15);
                addView(titleText, rllp);
            }
            {
                RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rllp.addRule(RelativeLayout.CENTER_VERTICAL);
                rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rllp.rightMargin = Utils.getRealPixel2(30);

                arrowIcon = new ImageView(context);
                arrowIcon.setId(Utils.generateViewId());
                arrowIcon.setBackgroundResource(R.drawable.framework_arrows);
                addView(arrowIcon, rllp);
            }
            {
                RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rllp.addRule(RelativeLayout.CENTER_VERTICAL);
                rllp.addRule(RelativeLayout.LEFT_OF, arrowIcon.getId());
                rllp.addRule(RelativeLayout.RIGHT_OF, titleText.getId());
                rllp.rightMargin = Utils.getRealPixel2(13);

                rightText = new TextView(context);
                rightText.setTextColor(0xffaaaaaa);

                rightText.setTextSize(14);
                rightText.setGravity(Gravity.RIGHT);
                rightText.setSingleLine();
                rightText.setEllipsize(TruncateAt.END);
                rightText.setText(hintText);
                rightText.setMaxWidth(Utils.getScreenW() / 2);
                addView(rightText, rllp);
            }
        }

        /**
         * Replaces the shown text only when it is still the old hint, so a value already set is
         * kept; the new hint always becomes the fallback for later empty values.
         */
        public void setHint(String hint) {
            String text = rightText.getText().toString();
            if (text != null) {
                if (text.equals(hintText)) {
                    rightText.setText(hint);
                }
            }
            hintText = hint;
        }

        /**
         * An empty or null value shows the hint in light gray; otherwise the text uses the custom
         * color when one was set, or dark gray when not.
         */
        public void setRightText(String text) {
            rightText.setText(TextUtils.isEmpty(text) ? hintText : text);
            if (rightTextColor == 0xffffffff) {
                rightText.setTextColor(0xff333333);
            }

            if (TextUtils.isEmpty(text)) {
                rightText.setTextColor(0xffaaaaaa);
            } else if (rightTextColor == 0xffffffff) {
                rightText.setTextColor(0xff333333);
            } else {
                rightText.setTextColor(rightTextColor);
            }
        }

        /**
         * Applies the color at once, even while the hint is showing; later setRightText calls keep
         * it for non-empty values.
         */
        public void setRightTextColor(int color) {
            rightTextColor = color;
            rightText.setTextColor(rightTextColor);
        }

        public void setTitle(String title) {
            titleText.setText(title);
        }

        public void setTitleColor(int color) {
            titleText.setTextColor(color);
        }

        /**
         * Hiding the arrow also aligns the value to the parent's right edge; showing it again
         * leaves that rule in place.
         */
        public void showArrow(boolean show) {
            arrowIcon.setVisibility(show ? VISIBLE : GONE);
            if (!show) {
                android.widget.RelativeLayout.LayoutParams lp = ((android.widget.RelativeLayout.LayoutParams) rightText.getLayoutParams());
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rightText.setLayoutParams(lp);
            }
        }
    }
}
