/*
 * Builds a scrollable, rounded white notice card entirely in code: a centred title between two
 * decoration icons, a description, three title/value detail rows, and a vertical container that
 * stacks an optional remark, an optional shadowed image and an optional OK button. The constructor
 * creates and places every view once. setNoticeInfo then fills the views from a
 * GroupListData.Notice and starts the image download, and addOKButton appends the button to the
 * same container. Taps on the image or the button go to one shared listener as TYPE_IMAGE or
 * TYPE_BUTTON, and an image tap also opens a full-screen browser for the current image URL.
 */
package com.gardenix.msgs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ScrollView;
import com.gardenix.edit.ImageBrowserNoTitle;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public class NoticeView extends ScrollView {

    /**
     * Receives both kinds of tap. type is TYPE_IMAGE for the picture and TYPE_BUTTON for the OK
     * button, and v is the view that was tapped.
     */
    public interface onButtonClickListener{
        public void onClick(View v, int type);
    }
    /**
     * Values passed as the type argument of onButtonClickListener.onClick.
     */
    public final static int TYPE_IMAGE = 1;
    public final static int TYPE_BUTTON = 2;

    /**
     * Created only inside addOKButton, as the normal and pressed states of the button's selector
     * background.
     */
    private GradientDrawable buttonNormalDrawable, buttonPressedDrawable;
    private RelativeLayout contentLayout;

    private TextView titleView, descriptionView;

    private TextView detailTitle1View, detailValue1View;
    private TextView detailTitle2View, detailValue2View;
    private TextView detailTitle3View, detailValue3View;

    /**
     * Vertical column anchored below the third detail value. It stacks the remark, the image block
     * and, once addOKButton is called, the button, in that order.
     */
    private final LinearLayout detailContainer;
    private TextView remarkView;

    private Button okButton;

    private final RelativeLayout imageContainer;
    private ImageView imageView;
    /**
     * Set from the last notice that has a non-empty image, and passed to the image browser when
     * the picture is tapped.
     */
    private String imageUrl;

    private  onButtonClickListener buttonClickListener;

    public NoticeView(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
        // Card background is white with 12-unit rounded corners; this dimension, like every other
        // one here, is scaled through Utils.getRealPixel2.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xffffffff);
        gd.setCornerRadius(Utils.getRealPixel2(12));
        setBackground(gd);

        contentLayout = new RelativeLayout(context);
        // Bottom padding starts at 70, and addOKButton lowers it to 60 when it appends the button.
        contentLayout.setPadding(Utils.getRealPixel2(50), Utils.getRealPixel2(52), Utils.getRealPixel2(50), Utils.getRealPixel2(70));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(contentLayout, lp);

        RelativeLayout titleLayout = new RelativeLayout(context);
        titleLayout.setId(Utils.generateViewId());
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // titleLayout only wraps its content and is centred horizontally, so the icon-title-icon
        // row stays centred whatever the title length.
        lps.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentLayout.addView(titleLayout, lps);

        ImageView decoration1 = new ImageView(context);
        decoration1.setId(Utils.generateViewId());
        decoration1.setImageResource(R.drawable.notice_decoration);
        lps = new RelativeLayout.LayoutParams(Utils.getRealPixel2(18), Utils.getRealPixel2(18));
        lps.rightMargin = Utils.getRealPixel2(30);
        lps.addRule(RelativeLayout.CENTER_VERTICAL);
        titleLayout.addView(decoration1, lps);

        titleView = new TextView(context);
        titleView.setId(Utils.generateViewId());
        titleView.setIncludeFontPadding(false);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titleView.setTextColor(0xff333333);
        titleView.getPaint().setFakeBoldText(true);
        lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.CENTER_VERTICAL);
        // The row is chained decoration1 -> titleView -> decoration2 through RIGHT_OF. The 30-unit
        // gaps come from the icons' right and left margins.
        lps.addRule(RelativeLayout.RIGHT_OF, decoration1.getId());
        titleLayout.addView(titleView, lps);

        ImageView decoration2 = new ImageView(context);
        decoration2.setId(Utils.generateViewId());
        decoration2.setImageResource(R.drawable.notice_decoration);
        lps = new RelativeLayout.LayoutParams(Utils.getRealPixel2(18), Utils.getRealPixel2(18));
        lps.leftMargin = Utils.getRealPixel2(30);
        lps.addRule(RelativeLayout.CENTER_VERTICAL);
        lps.addRule(RelativeLayout.RIGHT_OF, titleView.getId());
        titleLayout.addView(decoration2, lps);

        descriptionView = new TextView(context);
        descriptionView.setId(Utils.generateViewId());
        descriptionView.setIncludeFontPadding(false);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        descriptionView.setTextColor(0xff555555);
        lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lps.topMargin = Utils.getRealPixel2(42);
        // The description starts 42 units below the whole title row, not just below the title
        // text.
        lps.addRule(RelativeLayout.BELOW, titleLayout.getId());
        contentLayout.addView(descriptionView, lps);


        detailTitle1View = new TextView(context);
        detailTitle1View.setId(Utils.generateViewId());
        detailTitle1View.setIncludeFontPadding(false);
        detailTitle1View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        detailTitle1View.setTextColor(0xff555555);
        lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lps.topMargin = Utils.getRealPixel2(32);
        lps.addRule(RelativeLayout.BELOW, descriptionView.getId());
        contentLayout.addView(detailTitle1View, lps);

        detailValue1View = new TextView(context);
        detailValue1View.setId(Utils.generateViewId());
        detailValue1View.setIncludeFontPadding(false);
        detailValue1View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        detailValue1View.setTextColor(0xff555555);
        lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lps.leftMargin = Utils.getRealPixel2(20);
        // Each value sits 20 units right of its title and shares its top edge, so a multi-line
        // value grows downward from the title's line.
        lps.addRule(RelativeLayout.ALIGN_TOP, detailTitle1View.getId());
        lps.addRule(RelativeLayout.RIGHT_OF, detailTitle1View.getId());
        contentLayout.addView(detailValue1View, lps);

        detailTitle2View = new TextView(context);
        detailTitle2View.setId(Utils.generateViewId());
        detailTitle2View.setIncludeFontPadding(false);
        detailTitle2View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        detailTitle2View.setTextColor(0xff555555);
        lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lps.topMargin = Utils.getRealPixel2(32);
        // The next title is placed below the previous value rather than the previous title. A
        // value that wraps onto several lines therefore pushes the following row down instead of
        // overlapping it.
        lps.addRule(RelativeLayout.BELOW, detailValue1View.getId());
        contentLayout.addView(detailTitle2View, lps);

        detailValue2View = new TextView(context);
        detailValue2View.setId(Utils.generateViewId());
        detailValue2View.setIncludeFontPadding(false);
        detailValue2View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        detailValue2View.setTextColor(0xff555555);
        lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lps.leftMargin = Utils.getRealPixel2(20);
        lps.addRule(RelativeLayout.RIGHT_OF, detailTitle2View.getId());
        lps.addRule(RelativeLayout.ALIGN_TOP, detailTitle2View.getId());
        contentLayout.addView(detailValue2View, lps);

        detailTitle3View = new TextView(context);
        detailTitle3View.setIncludeFontPadding(false);
        detailTitle3View.setId(Utils.generateViewId());
        detailTitle3View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        detailTitle3View.setTextColor(0xff555555);
        lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lps.topMargin = Utils.getRealPixel2(32);
        lps.addRule(RelativeLayout.BELOW, detailValue2View.getId());
        contentLayout.addView(detailTitle3View, lps);

        detailValue3View = new TextView(context);
        detailValue3View.setId(Utils.generateViewId());
        detailValue3View.setIncludeFontPadding(false);
        detailValue3View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        detailValue3View.setTextColor(0xff555555);
        lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.RIGHT_OF, detailTitle3View.getId());
        lps.addRule(RelativeLayout.ALIGN_TOP, detailTitle3View.getId());
        lps.leftMargin = Utils.getRealPixel2(20);
        contentLayout.addView(detailValue3View, lps);

        detailContainer = new LinearLayout(context);
        detailContainer.setOrientation(LinearLayout.VERTICAL);
        lps = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Anchored below the third value for the same reason, so wrapped text never overlaps the
        // remark or the image.
        lps.addRule(RelativeLayout.BELOW, detailValue3View.getId());
        contentLayout.addView(detailContainer, lps);

        remarkView = new TextView(context);
        remarkView.setIncludeFontPadding(false);
        remarkView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        remarkView.setTextColor(0xff555555);
        // Stays hidden until setNoticeInfo receives a non-empty remark.
        remarkView.setVisibility(View.GONE);
        LinearLayout.LayoutParams llps = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llps.topMargin = Utils.getRealPixel2(32);
        detailContainer.addView(remarkView, llps);

        imageContainer = new RelativeLayout(context);
        // The 272-unit square image block stays hidden until a downloaded bitmap arrives in
        // setNoticeInfo.
        imageContainer.setVisibility(View.GONE);
        llps = new LinearLayout.LayoutParams(Utils.getRealPixel2(272), Utils.getRealPixel2(272));
        llps.topMargin = Utils.getRealPixel2(30);
        llps.gravity = Gravity.CENTER_HORIZONTAL;
        detailContainer.addView(imageContainer, llps);

        // Draws a grey blurred frame behind the picture, which serves as its shadow.
        View shadeView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                // BlurMaskFilter is not applied under hardware acceleration, so the view switches
                // to a software layer before drawing.
                this.setLayerType( View.LAYER_TYPE_SOFTWARE , null);
                Paint paint = new Paint();
                paint.setColor(0xffaaaaaa);
                paint.setMaskFilter(new BlurMaskFilter(Utils.getRealPixel2(6), BlurMaskFilter.Blur.OUTER));

                // The rectangle spans 6 to 266 inside the 272 container, which matches the centred
                // 260 image exactly ((272 - 260) / 2 = 6). The OUTER blur of radius 6 paints only
                // outside that rectangle and fills the 6-unit margin up to the container edge.
                RectF rectF = new RectF(Utils.getRealPixel2(6), Utils.getRealPixel2(6), Utils.getRealPixel2(266), Utils.getRealPixel2(266));
                canvas.drawRect(rectF, paint);

            }
        };
        RelativeLayout.LayoutParams rllps = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rllps.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageContainer.addView(shadeView, rllps);

        imageView = new ImageView(context);
        imageView.setVisibility(View.VISIBLE);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        rllps = new RelativeLayout.LayoutParams(Utils.getRealPixel2(260), Utils.getRealPixel2(260));
        rllps.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageContainer.addView(imageView, rllps);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is notified first. The browser then opens whether or not a listener
                // is set.
                if(buttonClickListener != null){
                    buttonClickListener.onClick(v, TYPE_IMAGE);
                }
                ImageBrowserNoTitle imageBrowser = new ImageBrowserNoTitle(context);
                imageBrowser.setDownloadDir(Utils.getSdcardPath() + "/Dowhat/local/pageimgcache");
                // The browser gets a one-element array holding the current imageUrl and starts at
                // index 0. Downloads go to the given folder under the sdcard path.
                imageBrowser.setImages(new String[]{imageUrl}, 0);
                Main.getInstance().popupPage(imageBrowser);
            }
        });
    }


    /**
     * Appends an OK button as the last child of detailContainer, and its taps reach the listener
     * as TYPE_BUTTON. Every call creates and appends another button, so a card expects one call.
     */
    public void addOKButton(){
        contentLayout.setPadding(Utils.getRealPixel2(50), Utils.getRealPixel2(52), Utils.getRealPixel2(50), Utils.getRealPixel2(60));
        {
            buttonNormalDrawable = new GradientDrawable();
            buttonNormalDrawable.setColor(0xfffebf27);
            // A radius of 45 is more than half the button's 80 height, so both ends are fully
            // rounded into a pill shape.
            buttonNormalDrawable.setCornerRadius(Utils.getRealPixel2(45));

            buttonPressedDrawable = new GradientDrawable();
            buttonPressedDrawable.setColor(0xfffede68);
            buttonPressedDrawable.setCornerRadius(Utils.getRealPixel2(45));
        }
        okButton = new Button(getContext());
        okButton.setIncludeFontPadding(false);
        okButton.setId(Utils.generateViewId());
        okButton.setGravity(Gravity.CENTER);
        okButton.setTextColor(0xffffffff);
        okButton.setText("我知道了");
        okButton.setPadding(0, Utils.getRealPixel2(4), 0, 0);
        // Utils.newSelector combines the two drawables into the button's normal and pressed
        // background.
        okButton.setBackground(Utils.newSelector(buttonNormalDrawable, buttonPressedDrawable));
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        LinearLayout.LayoutParams llps = new LinearLayout.LayoutParams(Utils.getRealPixel2(400), Utils.getRealPixel2(80));
        llps.topMargin = Utils.getRealPixel2(34);
        llps.gravity = Gravity.CENTER_HORIZONTAL;
        // Added after the remark and the image, so the button sits at the bottom of the card, 34
        // units below whatever precedes it.
        detailContainer.addView(okButton, llps);

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(buttonClickListener != null){
                    buttonClickListener.onClick(v, TYPE_BUTTON);
                }
            }
        });
    }

    /**
     * Fills the card from a notice. Text is set directly, while the image is fetched through DnImg
     * and revealed only when a bitmap comes back. When info.detail is null, nothing is updated at
     * all, not even the title. info itself must be non-null.
     */
    public void setNoticeInfo(final GroupListData.Notice info){
        if(info.detail != null) {
            titleView.setText(info.title);
            descriptionView.setText(info.description);
            // detail must hold at least three entries. Indexes 0, 1 and 2 are read without a size
            // check, and each supplies one title/value row.
            detailTitle1View.setText(info.detail.get(0).title);
            detailTitle2View.setText(info.detail.get(1).title);
            detailTitle3View.setText(info.detail.get(2).title);
            detailValue1View.setText(info.detail.get(0).value);
            detailValue2View.setText(info.detail.get(1).value);
            detailValue3View.setText(info.detail.get(2).value);
            // TextUtils.isEmpty treats null and "" alike. Either one hides the remark row, which
            // also removes its 32-unit gap.
            if(!TextUtils.isEmpty(info.remark)){
                remarkView.setVisibility(View.VISIBLE);
                remarkView.setText(info.remark);
            }else{
                remarkView.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(info.image)){
                // Stored before the download starts, so a tap on the picture opens this same URL.
                imageUrl = info.image;
                DnImg.OnDnImgListener dnImgListener = new DnImg.OnDnImgListener() {
                    @Override
                    public void onFinish(String url, String path, Bitmap bitmap) {
                        // A null bitmap leaves the image block's visibility as it was.
                        if(bitmap != null){
                            imageContainer.setVisibility(View.VISIBLE);
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                    @Override
                    public void onProgress(String url, int downloadedBytes, int totalBytes) {
                    }
                };
                // Requests the image at the same 260-unit size the ImageView uses. Progress
                // callbacks are ignored.
                new DnImg().dnImg(info.image, Utils.getRealPixel2(260), dnImgListener);
            }else{
                // With no image URL, the whole image block is removed from the layout.
                imageContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces any earlier listener. Passing null stops the callbacks, but an image tap still
     * opens the browser.
     */
    public void setOnButtonClickListener(onButtonClickListener listener){
        buttonClickListener = listener;
    }

}
