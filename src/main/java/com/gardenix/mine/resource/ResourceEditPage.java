/*
 * Builds a popup page that edits an existing resource: its cover, title, rich description, price,
 * album and public or private level. setResource must run first. It keeps a reference to the
 * resource, records its album id, title, level and price for rollback, and fills the controls.
 * Clicks open a photo picker, a price page, a rich-text editor or an album list, and each choice
 * is held in a field. Save writes those fields into the resource. If a new cover was picked, it
 * then uploads the cover and a blurred thumbnail on a worker thread. It then sends the edit
 * request on the main thread and restores the recorded fields if that fails.
 */
package com.gardenix.mine.resource;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.poco.utils.JniUtils;

import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.common.richtextview.RichObject;
import com.gardenix.common.richtextview.UBBParser;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.ScrollView;
import com.gardenix.ctrls.SliderSwitcher;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.AlbumsListData;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.sendmsg.PriceSettingPage;
import com.gardenix.sendmsg.SendMsgSettingPage;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;
import com.gardenix.yun.AliYun;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The page lays out its views in code and is its own click listener. onClick tells the save, back,
 * cover, price, album and description controls apart by comparing references.
 */
public class ResourceEditPage extends BasePage implements View.OnClickListener {
    private TopBar topBar;
    private ImageButton backButton;
    private TextView titleText;
    private TextView saveButton;

    private ScrollView scrollView;
    private ImageView coverView;
    private ImageView coverBlurView;

    private TextView coverTipText;

    private IconButton coverEditButton;

    private EditText titleEdit;
    private TextView titleCountText;

    private SendMsgSettingPage.SettingItem albumItem;
    private SendMsgSettingPage.SettingItem priceItem;
    private SendMsgSettingPage.SettingItem descItem;

    private ArrayList<RichObject> richObjects;
    private List<AlbumsListData.Album> albums;
    private SliderSwitcher levelSwitcher;
    private LinearLayout sliderContainer;

    private BtmAlbumListLayout albumListLayout;

    private ProgressDialog progressDialog;

    /**
     * originalPrice is parsed in setResource and also seeds the price page and the rollback.
     * newPrice holds the latest pick and is what submit writes. Both stay 0 when the resource has
     * no price or the price fails to parse, and 0 is shown as the free label.
     */
    private float originalPrice = 0.0f, newPrice = 0.0f;
    /**
     * Set only when the user picks a new cover image. When it is non-empty, submit uploads images
     * before it sends the edit request.
     */
    private String coverPath;

    /**
     * albumId, title and resourceLevel record the resource's values from setResource, so the
     * failure paths can put them back after submit has overwritten them.
     */
    private String albumId;
    private String title;
    private String resourceLevel;
    /**
     * The same object passed to setResource, edited in place. Submit changes it before the
     * request, so the finish listener receives the updated fields.
     */
    private ResourceData.Resource resource;

    private DnImg imageDownloader = new DnImg();

    /**
     * Album picked from the bottom list. While it is null, submit leaves the resource's album id
     * unchanged.
     */
    private AlbumsListData.Album selectedAlbum;

    /**
     * Start and end form the normal pressed-state selector for the save button. The title watcher
     * swaps in the grey pair while the title is empty.
     */
    private GradientDrawable saveBgStart, saveBgEnd, saveBgDisabled;

    private OnEditFinishListener editFinishListener;

    /**
     * Used both as the LengthFilter cap on the title and to compute the remaining-character
     * counter.
     */
    private int maxTitleLength = 30;

    /**
     * Fades the overlaid top bar in as the content scrolls. y is the scroll offset minus the bar
     * height. With a 100px bar: scrollY 80 gives y -20, so the bar is transparent. scrollY 150
     * gives y 50, so alpha is 50 with no line. scrollY 250 gives y 150, which is above 100, so the
     * bar is opaque with its divider line.
     */
    private ScrollView.OnScrollChangedListener scrollListener = new ScrollView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            int y = scrollView.getScrollY() - topBar.getHeight();
            if(y > topBar.getHeight()) {
                topBar.setBackgroundColor(Color.argb(255, 250, 250, 250));
                topBar.showLine(true);
            } else if(y > 0) {
                int alpha = y > 255 ? 255 : y;
                topBar.setBackgroundColor(Color.argb(alpha, 250, 250, 250));
                topBar.showLine(false);
            } else {
                topBar.setBackgroundColor(Color.argb(0, 250, 250, 250));
                topBar.showLine(false);
            }
        }
    };

    /**
     * Every constructor builds the views right away, so the controls exist before setResource
     * fills them.
     */
    public ResourceEditPage(Context context) {
        super(context);

        initViews(context);
    }

    public ResourceEditPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ResourceEditPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    /**
     * Writes the bitmap as a JPEG at quality 95 into a cache directory under the sd card path,
     * creating the directory if needed. The name is a fourteen-digit timestamp, down to the
     * second, followed by up to four random digits and ".thum". The random part makes two writes
     * in the same second unlikely to collide. Returns the full path, or null if any step throws.
     * The stream is closed on both paths.
     */
    private String saveBitmapToCache(Bitmap bitmap) {
        String name = null;
        String dir = Utils.getSdcardPath() + "/" + "Dowhat/local/pageimgcache";
        File f = new File(dir);
        if(!f.exists()){
            f.mkdirs();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.CHINA);
        name = dir + "/" + sdf.format(new Date())
                + String.format("%d", (int) (Math.random() * 10000)) + ".thum";
        FileOutputStream fileOutputStream = null;

        try{
            fileOutputStream = new FileOutputStream(name);
            bitmap.compress(Bitmap.CompressFormat.JPEG,95,fileOutputStream);
            fileOutputStream.close();
        }catch (Exception e) {
            name = null;
            if(fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }
            }
        }

        return name;
    }

    private void submitResource() {
        // Kept because the description is overwritten below. The upload-failure branch uses it to
        // put the old text back.
        final String oldDescription = resource.description;
        // Stored as the float's string form, so 9.9f becomes "9.9" and 0 becomes "0.0".
        resource.price = "" + newPrice;
        resource.title = titleEdit.getText().toString();
        // richObjects exists only if the description was parsed or edited. Otherwise the resource
        // keeps its description string as it is.
        if(richObjects != null) {
            resource.description = Utils.getUBBPostJson(richObjects).toString();
        }
        if(selectedAlbum != null) {
            resource.album_id = selectedAlbum.album_id;
        }

        // Switcher index 0 maps to "public" and 1 to "private", matching the item order set in
        // initViews. Any other index leaves the level unchanged.
        int index = levelSwitcher.getCurSel();
        String level = null;
        if(index == 0){
            level = "public";
        }else if(index == 1){
            level = "private";
        }

        if(level != null && resource != null){
            resource.resource_level = level;
        }


        // Created lazily and shared with the album-list request, so both reuse one dialog.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        progressDialog.setMessage("请稍候...");
        progressDialog.show();

        // With a picked cover, decoding, blurring, file writes and uploads run off the main
        // thread. Without one, the edit request is sent at once.
        if (!TextUtils.isEmpty(coverPath)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Two files come from the picked image: the decoded cover, saved for
                    // resource.image, and a scaled-down, glass-blurred copy, saved for
                    // resource_thumb.
                    Bitmap bmp = Utils.decodeFile(coverPath, 640);
                    String path = saveBitmapToCache(bmp);
                    Bitmap bui = Utils.scaleBitmap(bmp, 150);
                    Bitmap tmpBmp = JniUtils.glassBlur(bui, 80);

                    String blurPath = saveBitmapToCache(tmpBmp);

                    // Both uploads run on this worker thread and return a URL. The edit goes ahead
                    // only if both URLs are non-empty.
                    String url = AliYun.getInstance().uploadFile(path, null);
                    String url_blur = AliYun.getInstance().uploadFile(blurPath, null);
                    try {
                        if(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(url_blur)) {

                            resource.image = url;
                            resource.resource_thumb = url_blur;

                            // Sent back to the main looper because the edit request callbacks
                            // touch views, the dialog and toasts.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    editResource();
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Puts back every field submit changed, including the
                                    // description, before showing the failure toast.
                                    resource.album_id = albumId;
                                    resource.title = title;
                                    resource.resource_level = resourceLevel;
                                    resource.price = "" + originalPrice;
                                    resource.description = oldDescription;
                                    if(progressDialog != null) {
                                        progressDialog.dismiss();
                                        Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // If anything in the upload block throws, only the dialog is dismissed
                        // here.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }
                }
            }).start();
        } else {
            editResource();
        }
    }

    /**
     * Builds the page from code. A full-size scroll view is added first, so the top bar and the
     * bottom save button, added after it, draw on top of it. Inside the scroll view, one vertical
     * column holds the cover block, the title row, the description, price and album rows, and the
     * level switcher. Sizes go through Utils.getRealPixel2.
     */
    private void initViews(Context context) {

        saveBgStart = new GradientDrawable();
        saveBgStart.setColor(0xfffebf27);

        saveBgEnd = new GradientDrawable();
        saveBgEnd.setColor(0xffffdf93);

        saveBgDisabled = new GradientDrawable();
        saveBgDisabled.setColor(0xffcccccc);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView = new ScrollView(context);
        scrollView.setFadingEdgeLength(0);
        scrollView.setVerticalScrollBarEnabled(false);
        addView(scrollView, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        topBar = new TopBar(context);
        topBar.setId(Utils.generateViewId());
        topBar.setBackgroundColor(Color.argb(0, 250, 250, 250));
        topBar.showLine(false);
        addView(topBar, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        backButton = new ImageButton(getContext());
        backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
        backButton.setOnClickListener(this);
        topBar.addView(backButton, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleText = new TextView(context);
        titleText.setText("设置");
        titleText.setTextColor(getResources().getColor(R.color.page_title_color));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
        topBar.addView(titleText, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        saveButton = new TextView(context);
        saveButton.setText("保存");
        saveButton.setTextSize(16);
        saveButton.setGravity(Gravity.CENTER);
        saveButton.setTextColor(Color.WHITE);
        // Starts with the enabled background. The title watcher replaces it once setText fills the
        // title.
        saveButton.setBackgroundDrawable(Utils.newSelector(saveBgStart, saveBgEnd));
        saveButton.setOnClickListener(this);
        addView(saveButton, layoutParams);

        FrameLayout.LayoutParams linearLayout1Params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        LinearLayout linearLayout = new LinearLayout(context);
        // The 140 bottom padding lets the last section scroll clear of the 90-high save button
        // pinned over the content.
        linearLayout.setPadding(0, 0, 0, Utils.getRealPixel2(140));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(linearLayout, linearLayout1Params);

        LinearLayout.LayoutParams layout1Params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(440));
        // Cover block, in layers: a stretched blurred image, a translucent white overlay, the
        // sharp centred cover, a hidden tip label and an "edit cover" strip across the cover's
        // bottom edge.
        RelativeLayout coverLayout = new RelativeLayout(context);
        linearLayout.addView(coverLayout, layout1Params);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        coverBlurView = new ImageView(context);
        coverBlurView.setScaleType(ImageView.ScaleType.FIT_XY);
        coverLayout.addView(coverBlurView, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        View shadowView = new View(context);
        shadowView.setBackgroundColor(0xa6ffffff);
        coverLayout.addView(shadowView, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(200), Utils.getRealPixel2(200));
        layoutParams.topMargin = Utils.getRealPixel2(174);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        coverView = new ImageView(context);
        // Given an id so the tip text and edit button can align to the cover with relative layout
        // rules.
        coverView.setId(Utils.generateViewId());
        coverView.setOnClickListener(this);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverLayout.addView(coverView, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(88), LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, coverView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, coverView.getId());
        layoutParams.topMargin = Utils.getRealPixel2(5);
        layoutParams.leftMargin = Utils.getRealPixel2(10);
        coverTipText = new TextView(context);
        coverTipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        coverTipText.setTextColor(0xccffffff);
        coverTipText.setGravity(Gravity.CENTER);
        coverTipText.setSingleLine();
        coverTipText.setVisibility(View.GONE);
        coverLayout.addView(coverTipText, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(200), Utils.getRealPixel2(40));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, coverView.getId());
        coverEditButton = new IconButton(context);
        coverEditButton.setButtonImage(R.drawable.resource_setting_cover_edit_icon, R.drawable.resource_setting_cover_edit_icon);
        coverEditButton.setTextColor(0xffffffff);
        coverEditButton.setText("编辑封面");
        coverEditButton.setTextMarginLeft(Utils.getRealPixel2(8));
        coverEditButton.setGravity(Gravity.CENTER);
        coverEditButton.setOrientation(LinearLayout.HORIZONTAL);
        coverEditButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        coverEditButton.setBackgroundColor(0x66000000);
        coverLayout.addView(coverEditButton, layoutParams);

        layout1Params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        RelativeLayout nameLayout = new RelativeLayout(context);
        nameLayout.setBackgroundColor(0xffffffff);
        linearLayout.addView(nameLayout, layout1Params);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        titleEdit = new EditText(context);
        // The 60 right padding leaves room for the remaining-count text, which is aligned to the
        // edit's right edge.
        titleEdit.setPadding(Utils.getRealPixel2(25), 0, Utils.getRealPixel2(60), 0);
        titleEdit.setId(Utils.generateViewId());
        titleEdit.setBackgroundColor(0);
        titleEdit.setGravity(Gravity.CENTER_VERTICAL);
        titleEdit.setTextSize(14);
        titleEdit.setTextColor(0xff333333);
        titleEdit.setHintTextColor(0xffaaaaaa);
        titleEdit.setSingleLine();
        titleEdit.setEllipsize(TextUtils.TruncateAt.END);
        // The filter caps both typed and programmatically set text at maxTitleLength characters.
        // That keeps the counter between 0 and the limit.
        titleEdit.setFilters(new InputFilter[]{new android.text.InputFilter.LengthFilter(maxTitleLength)});
        titleEdit.setHint("请输入私货标题");
        titleEdit.addTextChangedListener(titleWatcher);
        nameLayout.addView(titleEdit, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, titleEdit.getId());
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.rightMargin = Utils.getRealPixel2(26);
        titleCountText = new TextView(context);
        titleCountText.setTextSize(13);
        titleCountText.setTextColor(0xffaaaaaa);
        // Shows the full limit until the watcher first runs.
        titleCountText.setText("" + maxTitleLength);
        nameLayout.addView(titleCountText, layoutParams);

//		line
        layout1Params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        View v = new View(context);
        v.setBackgroundColor(getResources().getColor(R.color.line_color));
        linearLayout.addView(v, layout1Params);

//        description
        layout1Params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        descItem = new SendMsgSettingPage.SettingItem(context);
        descItem.setTitle("图文详情");
        descItem.setHint("请编辑");
        descItem.setOnClickListener(this);
        linearLayout.addView(descItem, layout1Params);

//        price
        layout1Params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        layout1Params.topMargin = Utils.getRealPixel2(20);
        priceItem = new SendMsgSettingPage.SettingItem(context);
        priceItem.setTitle("设置价格");
        priceItem.setRightTextColor(0xfffe9920);
        priceItem.setOnClickListener(this);
        linearLayout.addView(priceItem, layout1Params);

        layout1Params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        layout1Params.topMargin = Utils.getRealPixel2(20);
        albumItem = new SendMsgSettingPage.SettingItem(context);
        albumItem.setTitle("选择专辑");
        albumItem.setOnClickListener(this);
        linearLayout.addView(albumItem, layout1Params);

        layout1Params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout1Params.topMargin = Utils.getRealPixel2(20);
        sliderContainer = new LinearLayout(context);
        sliderContainer.setOrientation(LinearLayout.VERTICAL);
        sliderContainer.setBackgroundColor(0xffffffff);
        linearLayout.addView(sliderContainer, layout1Params);

        layout1Params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout1Params.topMargin = Utils.getRealPixel2(55);
        layout1Params.gravity = Gravity.CENTER_HORIZONTAL;
        TextView tips = new TextView(context);
        tips.setText("选择私货类型");
        tips.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tips.setTextColor(0xff999999);
        sliderContainer.addView(tips, layout1Params);

        layout1Params = new LinearLayout.LayoutParams(Utils.getRealPixel2(422), Utils.getRealPixel2(110));
        layout1Params.topMargin = Utils.getRealPixel2(40);
        layout1Params.bottomMargin = Utils.getRealPixel2(60);
        layout1Params.gravity = Gravity.CENTER_HORIZONTAL;
        levelSwitcher = new SliderSwitcher(context);
        sliderContainer.addView(levelSwitcher, layout1Params);

        // The item order must stay in line with the index mapping in submitResource and
        // setResource: 0 is public and 1 is private.
        levelSwitcher.setItems(new String[]{
                "公开", "私密"
        });

        scrollView.setOnScrollChangedListener(scrollListener);
    }

    /**
     * The bottom album list is created and added once, then reused by showing it again. The
     * selection listener is reset on each call. A non-null pick is stored in selectedAlbum, shown
     * on the album row, and closes the list. A null pick leaves the list open.
     */
    private void showAlbumList(List<AlbumsListData.Album> albums) {
        if(albumListLayout == null) {
            albumListLayout = new BtmAlbumListLayout(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            addView(albumListLayout, params);
        }
        albumListLayout.setVisibility(VISIBLE);
        albumListLayout.setOnAlbumSelListener(new BtmAlbumListLayout.OnAlbumSelListener() {
            @Override
            public void onAlbumSel(AlbumsListData.Album album) {
                if(album != null) {
                    selectedAlbum = album;
                    albumItem.setRightText(album.title);
                    albumListLayout.dismiss();
                }
            }
        });

        if(albums != null) {
            albumListLayout.setItems(albums);
        } else {
            albumListLayout.setItems(null);
        }

    }

    /**
     * On every title change, greys or restores the save background and shows the remaining
     * characters. For example, "abc" with a limit of 30 shows 27. The watcher changes only
     * appearance and the counter.
     */
    private TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0) {
                saveButton.setBackgroundDrawable(Utils.newSelector(saveBgStart, saveBgEnd));
            } else {
                saveButton.setBackgroundDrawable(Utils.newSelector(saveBgDisabled, saveBgDisabled));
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
     * Sends the already updated resource to the server. The dialog shown by submit is dismissed
     * first in every outcome. A result of "1" counts as success; any other result, or a null
     * response, counts as failure.
     */
    private void editResource() {
        RequestUtils.editResource(resource, new OnResponseListener<Common>() {
            @Override
            public void onCacheCallback(Common object) {

            }

            @Override
            public void onResponse(Common object, String state, int status) {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }

                // On success, shows the server message or a default text, passes the edited
                // resource to the finish listener, and closes this popup.
                if(object != null && object.result != null && object.result.equals("1")) {
                    String msgToast = object.message;
                    if(msgToast == null) {
                        msgToast = "保存成功";
                    }
                    Toast.makeText(getContext(), msgToast, Toast.LENGTH_SHORT).show();
                    if(editFinishListener != null) {
                        editFinishListener.onEdieFinish(resource);
                    }
                    Main.getInstance().closePopupPage(ResourceEditPage.this);
                } else {
                    // On failure, album, title, level and price go back to the values recorded in
                    // setResource before the message toast is shown.
                    resource.album_id = albumId;
                    resource.title = title;
                    resource.resource_level = resourceLevel;
                    resource.price = "" + originalPrice;

                    String msgToast = null;
                    if(object != null) {
                        msgToast = object.message;
                    }
                    if(msgToast == null) {
                        msgToast = "保存失败";
                    }
                    Toast.makeText(getContext(), msgToast, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {

            }
        });
    }

    /**
     * The listener is called only after a successful save.
     */
    public void setOnEditFinishListener(OnEditFinishListener listener) {
        editFinishListener = listener;
    }

    /**
     * Ignores null. Records album id and title for rollback. A non-empty price that fails to parse
     * is logged, and both prices keep their previous values, 0 on a new page. The price row shows
     * "免费" for 0; otherwise the float plus a unit, so "12.5" shows as 12.5元.
     */
    public void setResource(ResourceData.Resource resource) {
        if(resource != null) {
            this.resource = resource;
            albumId = resource.album_id;
            title = resource.title;

            try {
                if(!TextUtils.isEmpty(resource.price)) {
                    originalPrice = Float.parseFloat(resource.price);
                    newPrice = originalPrice;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The description is parsed as UBB. If parsing fails, richObjects keeps its earlier
            // value. The row shows the first text found, or a fallback label when there is none.
            if(!TextUtils.isEmpty(resource.description)) {
                UBBParser parser = new UBBParser();
                if(parser.parse(resource.description)) {
                    richObjects = parser.getRichObjects();
                }
                String first = Utils.getUBBFirstString(richObjects);
                first = TextUtils.isEmpty(first) ? "已编辑" : first;
                descItem.setRightText(first);
            }
            titleEdit.setText(resource.title);
            String priceStr = originalPrice == 0.0f ? "免费" : originalPrice + "元";
            priceItem.setRightText(priceStr);
            // A known level selects the matching switcher index. Any other non-null level is still
            // recorded for rollback, but the switcher keeps its default selection.
            if(resource.resource_level != null){
                resourceLevel = resource.resource_level;
                if(resource.resource_level.equals("public")){
                    levelSwitcher.setCurSel(0);
                }else if(resource.resource_level.equals("private")){
                    levelSwitcher.setCurSel(1);
                }

            }
            // The cover can be replaced only for voice and file resources. The same type check
            // gates the cover click in onClick.
            coverEditButton.setVisibility("voice".equals(resource.resource_type) || "file".equals(resource.resource_type) ? View.VISIBLE : View.GONE);
            // Downloads the current cover and hands the bitmap to setCoverBg when it finishes.
            imageDownloader.dnImg(resource.image, 150, new DnImg.OnDnImgListener() {
                @Override
                public void onProgress(String url, int curSize, int totalSize) {

                }

                @Override
                public void onFinish(String url, String path, Bitmap bitmap) {
                    setCoverBg(bitmap);
                }
            });
        }
    }

    /**
     * Shows the bitmap as the sharp cover and a blurred version as the block background. The blur
     * is made from a mutable ARGB_8888 copy, re-scaled to that config if the copy came out
     * different. A null bitmap changes nothing.
     */
    private void setCoverBg(Bitmap bitmap) {
        if(bitmap != null) {
            Bitmap bm = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (bm != null && bm.getConfig() != Bitmap.Config.ARGB_8888) {
                bm = Utils.scaleBitmap(bm, bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            }
            coverView.setImageBitmap(bitmap);
            coverBlurView.setImageBitmap(JniUtils.glassBlur(bm, 80));
        }
    }

    @Override
    public void onClick(View v) {
        if(v == saveButton) {
            submitResource();
        }
        else if(v == backButton) {
            ((Activity)getContext()).onBackPressed();
        }
        else if(v == coverView) {
            // Nothing happens for resources without a resource or of types other than voice and
            // file.
            if(resource != null && ("voice".equals(resource.resource_type) || "file".equals(resource.resource_type))) {
                final PhotoPickerPage photoPickerPage = new PhotoPickerPage(getContext());
                photoPickerPage.setDataType(1);
                photoPickerPage.setMode(0);
                Main.getInstance().popupPage(photoPickerPage);
                photoPickerPage.setOnChooseListener(new PhotoPickerPage.OnChooseImageListener() {
                    @Override
                    public void onChoose(ImageStore.ImageInfo[] image) {
                        // The picker is closed before the pick is used. Only the first chosen
                        // image is read, and its thumb path is preferred over the full image path.
                        // The path is kept in coverPath for upload on save, and the preview is
                        // shown right away.
                        Main.getInstance().closePopupPage(photoPickerPage);
                        coverTipText.setVisibility(View.GONE);
                        if(image != null) {
                            String path = null;
                            if(!TextUtils.isEmpty(image[0].thumb)) {
                                path = image[0].thumb;
                            } else if(!TextUtils.isEmpty(image[0].image)) {
                                path = image[0].image;
                            }

                            if(!TextUtils.isEmpty(path)) {
                                coverPath = path;
                                Bitmap bm = Utils.decodeFile(path, 1280);
                                setCoverBg(bm);
                            }
                        }
                    }
                });
            }
        }
        else if(v == priceItem) {
            // The price page starts from originalPrice. A pick changes only newPrice and the row
            // label. The resource price changes on save.
            final PriceSettingPage pricePage = new PriceSettingPage(getContext());
            pricePage.setPrice(originalPrice);
            pricePage.setButtonText("确定");
            Main.getInstance().popupPage(pricePage, true);
            pricePage.setOnPriceSettingListener(new PriceSettingPage.OnPriceSettingListener() {
                @Override
                public void onSetting(float price) {
                    newPrice = price;
                    String p = newPrice == 0 ? "免费" : newPrice + "元";
                    priceItem.setRightText(p);
                    Main.getInstance().closePopupPage(pricePage);
                }
            });
        } else if(v == albumItem) {
            // The first click requests the album list. Later clicks reuse the filtered list cached
            // in albums.
            if(albums == null) {
                RequestUtils.getAlbumsList(null, albumsListener);
            } else {
                showAlbumList(albums);
            }
        } else if(v == descItem) {
            // The editor is pre-filled with the current rich objects. Its result replaces them and
            // updates the row label. resource.description is rewritten only on save.
            RichEditPage richEditPage = new RichEditPage(getContext());
            if(richObjects != null) {
                richEditPage.setUBBJsonObj(richObjects);
            }
            Main.getInstance().popupPage(richEditPage);
            richEditPage.setOnResultReturnListener(new RichEditPage.OnResultReturnListener() {
                @Override
                public void onResult(ArrayList<RichObject> objs) {
                    richObjects = objs;
                    String first = Utils.getUBBFirstString(richObjects);
                    first = TextUtils.isEmpty(first) ? "已编辑" : first;
                    descItem.setRightText(first);
                }
            });
        }

    }

    /**
     * Shows a loading dialog while the request is not finished. On a response, dismisses it and
     * keeps only albums whose album_type equals the resource's resource_type, caches them and
     * opens the list. If the response or its list is null, nothing opens and albums stays null, so
     * the next click requests again.
     */
    private OnResponseListener<AlbumsListData> albumsListener = new OnResponseListener<AlbumsListData>() {
        @Override
        public void onCacheCallback(AlbumsListData object) {

        }

        @Override
        public void onResponse(AlbumsListData object, String state, int status) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            if(object != null && object.list != null) {
                albums = new ArrayList<>();
                for (AlbumsListData.Album album : object.list) {
                    if(album.album_type.equals(resource.resource_type)) {
                        albums.add(album);
                    }
                }
                showAlbumList(albums);
            }
        }

        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            if(RequestContoller.RequestState.FINISH != state) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                }
                progressDialog.setMessage("正在获取...");
                progressDialog.show();
            }
        }
    };

    /**
     * Stops the cover downloads started by setResource when the page closes.
     */
    @Override
    public void onClose() {
        super.onClose();

        if(imageDownloader != null) {
            imageDownloader.stopAll();
        }
    }

    /**
     * Changes only the album row label; selectedAlbum, and so the album saved, stays unchanged.
     */
    public void setAlbumTitle(String title) {
        albumItem.setRightText(title);
    }

    /**
     * Callback given the same resource object after the server accepts the edit, with the new
     * values already written in.
     */
    public interface OnEditFinishListener {
        void onEdieFinish(ResourceData.Resource resource);
    }
}
