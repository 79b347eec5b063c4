/*
 * Shows a bar with the thumbnail, state text and progress of the resource being uploaded or
 * downloaded, and opens the send-message list page when tapped. MessageStateMonitor events arrive
 * through messageListener, which posts to the main thread, stores the resource through updateView,
 * then picks the text and shows or hides the bar. ResourceTransferClient progress events go to
 * resourceListener and touch the progress bar only when their localId matches the stored resource.
 * Both listeners and the image loader are active only between attach and detach. Showing the bar
 * is animated as a horizontal slide and is refused while Configure.isLogin() is false.
 */
package com.gardenix.ctrls;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.framework.module.PageLoader;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.mine.resource.upload.UploadSendManager;
import com.gardenix.utils.MessageStateMonitor;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.util.Locale;

public class MessageStateBar extends RelativeLayout implements View.OnClickListener {
    private RoundedImageView thumbView, typeIconView;
    private TextView stateText;
    private ProgressBar progressBar;

    private DnImg imageLoader;
    /**
     * The resource last passed to updateView; the progress and image callbacks compare against it
     * to ignore events for other resources.
     */
    private ResourceInfo resourceInfo;
    private ObjectAnimator visibilityAnimator;
    /**
     * The visibility the running visibilityAnimator is heading to, so that a repeated request
     * during the slide can be told apart from a reversal.
     */
    private int animatorTarget;
    private UploadSendManager.OnResourceStateChangeListener resourceListener = new UploadSendManager.OnResourceStateChangeListener() {

        @Override
        public void onStateChange(ResourceInfo resourceInfo) {
        }

        @Override
        public void onLoading(ResourceInfo resourceInfo, long current, long total, int speed) {
            if (resourceInfo != null && MessageStateBar.this.resourceInfo != null
                    && resourceInfo.localId.equals(MessageStateBar.this.resourceInfo.localId)) {
                // The bar takes the stored percentage from resourceInfo.progress; the current and
                // total byte counts are not used.
                progressBar.setProgress(resourceInfo.progress);
            }
        }

        @Override
        public void onComplete(ResourceInfo resourceInfo) {
            if (resourceInfo != null && MessageStateBar.this.resourceInfo != null
                    && resourceInfo.localId.equals(MessageStateBar.this.resourceInfo.localId)) {
                // Completion forces the bar to full, even if the last progress event reported
                // less.
                progressBar.setProgress(100);
            }
        }

    };

    /**
     * Bound to the main looper so that state events from any thread update the views on the UI
     * thread.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());
    private MessageStateMonitor.OnMessageStateChangeListener messageListener = new MessageStateMonitor.OnMessageStateChangeListener() {

        @Override
        public void onMessageStateChange(final ResourceInfo resourceInfo, final MessageStateMonitor.ResourceMsgState state,
                final boolean isUpload) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateView(resourceInfo, isUpload);

                    // This calls the overridden setVisibility below, so showing the bar animates
                    // and is skipped when the user is not logged in.
                    setVisibility(state == MessageStateMonitor.ResourceMsgState.HIDE ? View.GONE : View.VISIBLE);
                    // The resource's own messageState wins over the state carried by the event;
                    // the event state is used only when the resource or its state is null.
                    MessageStateMonitor.ResourceMsgState showState = state;
                    if (resourceInfo != null && resourceInfo.messageState != null) {
                        showState = resourceInfo.messageState;
                    }
                    switch (showState) {

                    case SENDING:
                    case LOADING:
                    case PAUSE:
                    case FAIL:
                    case FINISH:
                        PLog.out(" onMessageStateChange isUpload ? " + isUpload);
                        stateText.setText(getStateText(showState, isUpload));
                        break;
                    // Without a resource state, a fixed message about unfinished resources is
                    // shown.
                    case UNFINISH: // 没有传输完毕或者下载完毕之类的
                        if (resourceInfo != null && resourceInfo.messageState != null) {
                            stateText.setText(getStateText(resourceInfo.messageState, isUpload));
                        } else {
                            stateText.setText("有尚未处理完成资源");
                        }
                        break;
                    default:
                        break;
                    }
                }
            });

        }
    };

    public MessageStateBar(Context context) {
        super(context);
        // Calls super directly so the bar starts hidden, without the slide animation or the login
        // check in the override.
        super.setVisibility(View.GONE);

        initViews(context);

    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    /**
     * Picks an icon from the lowercased file name, testing video, audio, document, archive and
     * picture in that order and taking the first match; an empty path or no match gives the
     * generic icon. E.g. "/x/Report.DOC" is tested as "report.doc".
     */
    private int getFileIconRes(String path) {
        int res = R.drawable.framework_file_icon_other150;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            String name = file.getName().toLowerCase(Locale.getDefault());
            if (Utils.isVideo(name)) { // 视频
                res = R.drawable.framework_file_icon_video150;
            } else if (Utils.isAudio(name)) { // 音频
                res = R.drawable.framework_file_icon_audio150;
            } else if (Utils.isDoc(name)) { // 文档
                res = R.drawable.framework_file_icon_doc150;
            } else if (Utils.isZip(name)) { // 压缩包
                res = R.drawable.framework_file_icon_zip150;
            } else if (Utils.isPicture(name)) { // 图片
                res = R.drawable.framework_file_icon_picture150;
            }
        }
        return res;
    }

    /**
     * SENDING and LOADING share the in-progress wording, and isUpload only chooses between the
     * upload and download phrasing. Any other state, including UNFINISH and HIDE, gives an empty
     * string.
     */
    private String getStateText(MessageStateMonitor.ResourceMsgState state, boolean isUpload) {
        String text = "";
        switch (state) {

        case SENDING:
        case LOADING:
            text = isUpload ? "私货上传中~" : "私货下载中~";
            break;
        case PAUSE:
            text = isUpload ? "私货上传已暂停..." : "私货下载已暂停...";
            break;
        case FAIL:
            text = isUpload ? "私货上传失败啦!" : "私货下载失败啦!";
            break;
        case FINISH:
            text = isUpload ? "私货上传完成" : "私货下载完成";
            break;
        default:
            break;
        }
        return text;
    }

    private void initViews(Context context) {
        setBackgroundColor(0xffffffff);

        // all
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));

        // A 90-unit row that holds the thumbnail and the text column. The arrow is added to the
        // bar itself and centered vertically against it.
        RelativeLayout view = new RelativeLayout(context);
        addView(view, params);

        // thumbnail
        params = new LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(CENTER_VERTICAL);
        // The page_margin integer is scaled by getRealPixel2 like the literal sizes.
        params.leftMargin = Utils.getRealPixel2(getResources().getInteger(R.integer.page_margin));

        final RelativeLayout lay = new RelativeLayout(context);
        lay.setId(Utils.generateViewId());
        view.addView(lay, params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        thumbView = new RoundedImageView(context);
        thumbView.setId(Utils.generateViewId());
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        lay.addView(thumbView, params);

        params = new LayoutParams(Utils.getRealPixel2(24),
                Utils.getRealPixel2(24));
        // The 24-unit type badge sits in the thumbnail's bottom-right corner, inset by 5; it stays
        // hidden until updateView sees a video resource.
        params.addRule(ALIGN_RIGHT, thumbView.getId());
        params.addRule(ALIGN_BOTTOM, thumbView.getId());
        params.bottomMargin = Utils.getRealPixel2(5);
        params.rightMargin = Utils.getRealPixel2(5);
        typeIconView = new RoundedImageView(context);
        typeIconView.setVisibility(View.GONE);
        typeIconView.setImageResource(R.drawable.transfer_list_video_icon);
        lay.addView(typeIconView, params);

        // state text and progress
        params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(74));
        params.leftMargin = Utils.getRealPixel2(18);

        params.addRule(RelativeLayout.RIGHT_OF, lay.getId());
        params.addRule(CENTER_VERTICAL);

        RelativeLayout textLayout = new RelativeLayout(context);
        view.addView(textLayout, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_TOP);
        // The text column spans to the bar's right edge, so right margins of 60 for the text and
        // 72 for the progress bar leave room for the arrow there.
        params.rightMargin = Utils.getRealPixel2(60);
        params.topMargin = Utils.getRealPixel2(7);
        stateText = new TextView(context);
        stateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        stateText.setMaxLines(1);
        stateText.setId(Utils.generateViewId());
        stateText.setTextColor(0xff666666);
        stateText.setEllipsize(TextUtils.TruncateAt.END);

        textLayout.addView(stateText, params);


        params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(6));
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.BELOW, stateText.getId());
        params.rightMargin = Utils.getRealPixel2(72);
        params.topMargin = Utils.getRealPixel2(12);

        progressBar = new ProgressBar(context);
        progressBar.setBgColor(0xffeeeeee);
        progressBar.setRadius(Utils.getRealPixel2(3));

        textLayout.addView(progressBar, params);
        // 箭头
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_VERTICAL);
        params.addRule(ALIGN_PARENT_RIGHT);
        int p = Utils.getRealPixel2(getResources().getInteger(R.integer.page_margin));
        params.rightMargin = p;
        ImageView arrowView = new ImageView(context);
        arrowView.setImageResource(R.drawable.framework_arrow_right_gray);
        addView(arrowView, params);

        setOnClickListener(this);
        // Applies the monitor's current state once at construction so the bar is correct before
        // any change event; the update itself runs later, in the posted main-thread runnable.
        messageListener.onMessageStateChange(MessageStateMonitor.getInstance().getResourceInfo(),
                MessageStateMonitor.getInstance().getState(), MessageStateMonitor.getInstance().isUpload());
    }

    /**
     * Stores the resource first so the listeners and any pending image download compare against
     * the newest one. A null resource only clears that reference, and the views keep their last
     * content.
     */
    private void updateView(ResourceInfo resourceInfo, boolean isUpload) {
        this.resourceInfo = resourceInfo;
        if (resourceInfo != null) {

            typeIconView.setVisibility("video".equals(resourceInfo.resourceType) ? View.VISIBLE
                    : View.GONE);

            progressBar.setProgress(resourceInfo.progress);
            // The progress color follows the resource's own state: one color for FAIL, one for
            // PAUSE, and another for every other or null state.
            if (MessageStateMonitor.ResourceMsgState.FAIL == resourceInfo.messageState) {
                progressBar.setColor(0xffff6a6e);
            } else if (MessageStateMonitor.ResourceMsgState.PAUSE == resourceInfo.messageState) {
                progressBar.setColor(0xffd4d4d4);
            } else {
                progressBar.setColor(0xfffebf27);
            }
            // Thumbnail precedence: an existing local thumbnail file is decoded at 60 units;
            // otherwise an image URL is downloaded. With neither, voice and file resources get a
            // fixed icon, and other types keep the current image.
            if (!TextUtils.isEmpty(resourceInfo.localThumb) || !TextUtils.isEmpty(resourceInfo.imageUrl)) {
                File file = null;
                if (!TextUtils.isEmpty(resourceInfo.localThumb)) {
                    file = new File(resourceInfo.localThumb);
                }
                if (!TextUtils.isEmpty(resourceInfo.localThumb) && file != null && file.exists()) {
                    thumbView.setImageBitmap(Utils.decodeFile(resourceInfo.localThumb, Utils.getRealPixel2(60)));
                } else if (!TextUtils.isEmpty(resourceInfo.imageUrl)) {
                    // Clears the old image so another resource's thumbnail is not shown while the
                    // download runs; without an attached loader, nothing is fetched.
                    thumbView.setImageBitmap(null);
                    if (imageLoader != null) {
                        final String requestUrl = resourceInfo.imageUrl;

                        imageLoader.dnImg(resourceInfo.imageUrl, Utils.getRealPixel2(60), new DnImg.OnDnImgListener() {

                            @Override
                            public void onProgress(String url, int progress, int total) {

                            }

                            @Override
                            public void onFinish(String url, String path, Bitmap bmp) {
                                // requestUrl is compared with the current resource's URL, so a
                                // download that finishes after the bar has moved to another
                                // resource is dropped.
                                if (!TextUtils.isEmpty(url) && MessageStateBar.this.resourceInfo != null
                                        && requestUrl.equals(MessageStateBar.this.resourceInfo.imageUrl)) {
                                    thumbView.setImageBitmap(bmp);
                                }
                            }
                        });
                    }
                }
            } else {
                if ("voice".equals(resourceInfo.resourceType)) {
                    thumbView.setImageResource(R.drawable.album_voice_defalut_icon);
                } else if ("file".equals(resourceInfo.resourceType)) {
                    int res = 0;
                    // Uploads take the first local file path and downloads take the first URL; a
                    // null or empty list gives an empty path, and so the generic icon.
                    if (isUpload) {
                        String filePath = (resourceInfo.resourceFiles != null && resourceInfo.resourceFiles.size() >= 1) ? resourceInfo.resourceFiles
                                .get(0) : "";
                                res = getFileIconRes(filePath);
                    } else {
                        String fileUrl = (resourceInfo.resourceUrls != null && resourceInfo.resourceUrls.size() >= 1) ? resourceInfo.resourceUrls
                                .get(0) : "";
                                res = getFileIconRes(fileUrl);
                    }
                    thumbView.setImageResource(res);
                }

            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new loader is created on each attach. onDetachedFromWindow stops its downloads and
        // removes the listeners registered here, so the bar receives no events while detached.
        imageLoader = new DnImg();
        ResourceTransferClient.getInstance().addOnResourceStateChangeListener(resourceListener);
        MessageStateMonitor.getInstance().addOnMessageStateChangeListener(messageListener);
    }

    @Override
    public void onClick(View v) {
        Main.getInstance().popupPage(PageLoader.loadPage(PageLoader.PAGE_SEND_MSG_LIST, getContext()), true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (imageLoader != null) {
            imageLoader.stopAll();
        }
        ResourceTransferClient.getInstance().removeOnResourceStateChangeListener(resourceListener);
        MessageStateMonitor.getInstance().removeOnMessageStateChangeListener(messageListener);
    }

    @Override
    public void setVisibility(final int visibility) {
        // Hiding is always allowed, but showing happens only for a logged-in user.
        if (visibility != View.VISIBLE || Configure.isLogin()) {
            // A request for the current (or currently animating) visibility does nothing, so no
            // animation replays.
            boolean animating = visibilityAnimator != null && visibilityAnimator.isRunning();
            if (animating ? animatorTarget != visibility : getVisibility() != visibility) {
                if (animating) {
                    // Cancelling delivers the old animator's end callback, so a reversed hide
                    // applies GONE before the new slide makes the bar visible at its start.
                    visibilityAnimator.cancel();
                }
                int api = Build.VERSION.SDK_INT;
                if (api > 11) {
                    // Slides along X over 300 ms: showing moves from one screen width to the right
                    // in to 0, and hiding moves from 0 out to the screen width.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX",
                            new float[] { visibility == View.GONE ? 0 : Utils.getScreenW(),
                                    visibility == View.GONE ? Utils.getScreenW() : 0 });
                    animator.setDuration(300);
                    animator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The view becomes visible when the slide in starts and gone only when
                            // the slide out ends, so the motion is seen in both directions.
                            if (visibility == View.VISIBLE) {
                                MessageStateBar.super.setVisibility(visibility);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (visibility == View.GONE) {
                                MessageStateBar.super.setVisibility(visibility);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }
                    });
                    visibilityAnimator = animator;
                    animatorTarget = visibility;
                    animator.start();
                } else {
                    // Older API levels switch visibility at once, without animation.
                    super.setVisibility(visibility);
                }
            }
        }
    }
}
