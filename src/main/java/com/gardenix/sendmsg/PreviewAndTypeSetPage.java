/*
 * Previews a voice, image, video or file resource before it is sent and lets the user mark it
 * private or public. setResource loads the item into the media view and sets the switcher from the
 * resource's level. The next button writes the chosen level back into the same ResourceInfo, fills
 * in the duration for voice and video, and then runs the finish callback. onStop and onStart swap
 * a playing video for a same-sized black placeholder and back. onBack asks for confirmation before
 * allowing the page to be left.
 */
package com.gardenix.sendmsg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.audio.SpeexPlayer;
import com.gardenix.common.player.MediaPlayerView;
import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.LineEdgingButton;
import com.gardenix.ctrls.SliderSwitcher;
import com.gardenix.framework.BasePage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class PreviewAndTypeSetPage extends BasePage {
    private MediaPlayerView mediaView;
    private SliderSwitcher typeSwitcher;
    private LineEdgingButton nextButton;
    private ImageButton backButton;
    /**
     * Shared with the caller and changed in place by the next click, so the caller sees the level
     * and duration without any copy.
     */
    private ResourceInfo resource;
    private Runnable finishCallback;
    /**
     * Non-null only between onStop and the next onStart, and only for a video that had already
     * been laid out.
     */
    private View placeholderView;
    private TextView tipText;
    /**
     * A vertical column holding the media view at index 0, then the tip text and the switcher.
     */
    private LinearLayout contentLayout;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == nextButton){
                String permissionLevel = null;
                // Index 0 maps to private and 1 to public, matching the order of setItems. Any
                // other index leaves resourceLevel unchanged.
                int idx = typeSwitcher.getCurSel();
                if(idx == 0){
                    permissionLevel = "private";
                }else if(idx == 1){
                    permissionLevel = "public";
                }
                if(permissionLevel != null && resource != null){
                    resource.resourceLevel = permissionLevel;
                }
                // Images get no duration; only voice and video are measured, and always from the
                // first file.
                if(!resource.resourceType.equals("image")){
                    try{
                        if("voice".equals(resource.resourceType)){
                            try {
                                SpeexPlayer player = new SpeexPlayer();
                                player.setSpxFile(resource.resourceFiles.get(0));
                                // The player's duration is stored as a string, and the player is
                                // stopped once it has been read.
                                resource.resourceDuration = player.getDuration() + "";
                                player.stop();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else if("video".equals(resource.resourceType)){
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                            retriever.setDataSource(resource.resourceFiles.get(0));
                            // For video the retriever returns the duration in milliseconds as a
                            // string. A null value keeps the duration the resource already had.
                            String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if(dur != null){
                                resource.resourceDuration = dur;
                            }
                            } finally {
                                // Released in finally, so the native retriever is freed even when
                                // setDataSource throws.
                                retriever.release();
                            }
                        }
                    }catch (Exception e){
                    }
                }
                // Runs whether or not the duration could be read, because all exceptions from the
                // measuring above are caught.
                if(finishCallback != null){
                    finishCallback.run();
                }
            }else if(v == backButton){
                ((Activity)getContext()).onBackPressed();
            }
        }
    };

    public PreviewAndTypeSetPage(Context context) {
        super(context);
        buildLayout(context);
    }

    public PreviewAndTypeSetPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout(context);
    }

    public PreviewAndTypeSetPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildLayout(context);
    }

    /**
     * Builds a top bar with back, title and next, then the content column below it: media view,
     * tip and private/public switcher.
     */
    private void buildLayout(Context context){
        RelativeLayout.LayoutParams params;

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        RelativeLayout topBarLayout = new RelativeLayout(context);
        topBarLayout.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
        topBarLayout.setId(Utils.generateViewId());
        addView(topBarLayout, params);

        setBackgroundColor(Color.WHITE);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT); params.addRule(RelativeLayout.CENTER_VERTICAL);
        backButton = new ImageButton(getContext());
        backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
        backButton.setOnClickListener(clickListener);
        topBarLayout.addView(backButton, params);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView titleTextView = new TextView(context);
        titleTextView.setText("预览");
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
        titleTextView.setTextColor(getResources().getColor(R.color.page_title_color));
        topBarLayout.addView(titleTextView, params);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, topBarLayout.getId());
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, params);

        // A 1-pixel divider under the top bar. It is added after the content column, so it draws
        // over that column's top edge.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        params.addRule(RelativeLayout.BELOW, topBarLayout.getId());
        View line = new View(context);
        line.setBackgroundColor(0x26000000);
        addView(line, params);

        LinearLayout.LayoutParams param;
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mediaView = new MediaPlayerView(context);
        contentLayout.addView(mediaView, param);

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.topMargin = Utils.getRealPixel2(52);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        tipText = new TextView(context);
        tipText.setText("选择私货类型");
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tipText.setTextColor(0xff999999);
        contentLayout.addView(tipText, param);

        param = new LinearLayout.LayoutParams(Utils.getRealPixel2(280), Utils.getRealPixel2(110));
        param.topMargin = Utils.getRealPixel2(32);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        typeSwitcher = new SliderSwitcher(context);
        contentLayout.addView(typeSwitcher, param);
        // The labels are set in the same order that the next click maps to private and public.
        typeSwitcher.setItems(new String[]{"私密", "公开"});

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(80));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); params.addRule(RelativeLayout.CENTER_VERTICAL);
        nextButton = new LineEdgingButton(context);
        nextButton.setText("下一步");
        nextButton.setTextSize(16);
        nextButton.setTextColor(0xfffead27, 0xfffead27);
        // Zero colours make the button's fill and border transparent, so only its text shows.
        nextButton.setInsideColor(0, 0);
        nextButton.setLineColor(0, 0);
        nextButton.setPadding(0, 0, Utils.getRealPixel2(30), 0);
        nextButton.setOnClickListener(clickListener);
        topBarLayout.addView(nextButton, params);
    }

    private boolean discarded = false;
    @Override
    public boolean onBack() {
        if(!discarded) {
            AlertDialog dialog = new AlertDialog(getContext());
            dialog.setMessage("是否放弃此私货?", 18);
            dialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    discarded = true;
                    ((Activity) getContext()).onBackPressed();
                }
            });
            dialog.setNegativeButton("取消", null);
            dialog.show();
        }
        return !discarded;
    }

    @Override
    public void onClose() {
        // Stops playback when the page is closed so media does not keep playing after the page is
        // gone.
        mediaView.stop();
        super.onClose();
    }

    @Override
    public void onStart() {
        // Undoes onStop: it puts the media view back at index 0 in place of the placeholder and
        // calls seekTo(1). It does this only if the view was removed.
        if(mediaView.getType() == MediaPlayerView.TYPE_VIDEO) {
            if (contentLayout.indexOfChild(mediaView) == -1) {
                if (placeholderView != null) {
                    contentLayout.removeView(placeholderView);
                    placeholderView = null;
                }
                contentLayout.addView(mediaView, 0);
                mediaView.seekTo(1);
            }
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Replace the video view with a black placeholder of the same size while stopped
        if(mediaView.getType() == MediaPlayerView.TYPE_VIDEO){
            // A zero size means the view was never laid out. In that case it stays in place and no
            // placeholder is made.
            int w = mediaView.getWidth();
            int h = mediaView.getHeight();
            if(w > 0 && h > 0) {
                contentLayout.removeView(mediaView);
                // The placeholder is created only once, with the video's current pixel size, so
                // the tip and switcher below it do not shift.
                if(placeholderView == null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
                    placeholderView = new View(getContext());
                    placeholderView.setBackgroundColor(0xff000000);
                    contentLayout.addView(placeholderView, 0, params);
                }
            }
        }
        // Runs for every media type, not only video.
        mediaView.pause();
        super.onStop();
    }

    public void setFinishCallback(Runnable run){
        finishCallback = run;
    }

    /**
     * Call after construction. With a null resource or type only the field changes. Type strings
     * other than the four known ones give resType -1, which still applies the level but loads no
     * media.
     */
    public void setResource(ResourceInfo resource){
        this.resource = resource;
        if(resource != null && resource.resourceType != null){
            int resType = -1;
            if(resource.resourceType.equals("voice")){
                resType = MediaPlayerView.TYPE_AUDIO;
            }else if(resource.resourceType.equals("image")){
                resType = MediaPlayerView.TYPE_IMAGE;
            }else if(resource.resourceType.equals("video")){
                resType = MediaPlayerView.TYPE_VIDEO;
            }else if(resource.resourceType.equals("file")){
                resType = MediaPlayerView.TYPE_FILE;
            }
            // A level that is neither public nor private leaves the switcher's current selection
            // as it is.
            if(resource.resourceLevel != null) {
                if (resource.resourceLevel.equals("public")) {
                    typeSwitcher.setCurSel(1);
                } else if (resource.resourceLevel.equals("private")) {
                    typeSwitcher.setCurSel(0);
                }
            }else{
                // A resource with no level defaults to public.
                typeSwitcher.setCurSel(1);
            }
            // An empty or null resourceId means a local item, so local files are loaded. Otherwise
            // the remote URLs are loaded together with resource.key.
            if(TextUtils.isEmpty(resource.resourceId)) {
                if(resource.resourceFiles != null && resType != -1) {
                    mediaView.setMediaFile(resource.resourceFiles.toArray(new String[resource.resourceFiles.size()]), resType);
                }
            }else{
                if(resource.resourceUrls != null && resType != -1) {
                    mediaView.setMediaUrl(resource.resourceUrls.toArray(new String[resource.resourceUrls.size()]), resource.key, resType);
                }
                // For items that already have an id, the tip above the switcher is hidden, but the
                // switcher stays visible.
                tipText.setVisibility(GONE);
            }
        }
    }
}
