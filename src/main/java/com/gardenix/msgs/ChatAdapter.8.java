package com.gardenix.msgs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.UserCenterPage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.utils.MessageStateMonitor;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.File;

/**
 * This is the base adapter for chat rows. Each row view implements BaseAction so the adapter can
 * bind a message, toggle the time label and push avatars. Rows that show images or uploads also
 * implement ImageAction and ResourceAction.
 */
public abstract class ChatAdapter extends BaseAdapter {
    private PopupWindow popupWindow;
    private final String tag;
    private int popupWidth;
    private int popupHeight;
    private View.OnClickListener clickListener;
    private Context context;
    private Bitmap defaultBitmap;

    public static enum MessageState {NORMAL, SEND_FAIL, LOAD_FAIL, SENDING, LOADING}

    /**
     * Callbacks carry the message they refer to. Rows compare its id with the bound message and
     * ignore the rest.
     */
    public interface ImageAction {
        void onProgress(MQTTChatMsg item, int progress);

        void onProgressFinish(MQTTChatMsg item);

        void onLoadFinish(MQTTChatMsg item, Bitmap bmp);
    }
    
    /**
     * Callbacks are keyed by ResourceInfo.localId, which rows compare with the bound message's
     * assistId.
     */
    public interface ResourceAction {
        void onResourceStateChange(ResourceInfo info);
        
        void onResourceProgerssChange(ResourceInfo info, int progress);
    }

    public interface BaseAction extends View.OnClickListener, View.OnLongClickListener {
        void dispalyTime(boolean visible);

        MQTTChatMsg getItemInfo();

        void setIcon(Bitmap icon);

        void setMessageState(MessageState state);

        void setMqttChatMsg(MQTTChatMsg msg);
    }


    private class TimeTextView extends TextView {

        public TimeTextView(Context context) {
            super(context);
            applyStyle(context);
        }
        
        private void applyStyle(Context context) {
            setGravity(Gravity.CENTER);
            // The label is a single line, capped at half the screen width and ellipsized at the
            // end.
            setMaxWidth(Utils.getScreenW()/2);
            setPadding(Utils.getRealPixel2(10), 0, Utils.getRealPixel2(10), 0);
            setSingleLine();
            setBackgroundResource(0);
            setTextColor(0xffBBBBBB);
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            setEllipsize(TextUtils.TruncateAt.END);
        }
        
        // time is given in seconds
        public void setTime2(long time) {
            // The caller passes seconds, and formatTime receives milliseconds. For example, 90
            // becomes 90000.
            time = time * 1000;
            setText(formatTime(time));
        }
    }

    

    private class SpacerView extends View {

        public SpacerView(Context context) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);

        }
    }

    private class AvatarView extends RoundedImageView {
        private String userId;

        public AvatarView(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
            setCornerRadius(Utils.getRealPixel2(10));
            setBorderWidth(1.0F);
            setBorderColor(Color.TRANSPARENT);
            setMutateBackground(true);
            setOval(true);
            this.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps are ignored until setUserId2 has supplied a non-empty id.
                    if (!TextUtils.isEmpty(userId)){
                        // A true return from onClickUserIcon replaces the default behaviour. Only
                        // on false is the user center page pushed.
                        if(!onClickUserIcon(v, userId)){                            
                            UserCenterPage page = new UserCenterPage(getContext());
                            page.setUserInfo(userId);
                            Main.getInstance().popupPage(page, true);
                        }
                    }
                }
            });
        }

        public void setUserId2(String uid) {
            userId = uid;
        }
    }

    
    
    /**
     * This is a resource card: a 150 square thumbnail with an optional video badge, plus a
     * two-line title and content. The progress indicator is on the left of the balloon.
     */
    private class ResourceRightItem extends ConsultBaseLayout implements BaseAction, ImageAction, ResourceAction {
        private RelativeLayout balloonLayout;
        private ImageView thumbView;
        private ImageView videoIconView;
        
        private TextView titleView;
        private TextView contentView;
        private ProgressIndicator progressIndicator;
        private MQTTChatMsg chatMsg;
        
        public ResourceRightItem(Context context) {
            super(context);
            initView(context);
        }
        
        private void initView(Context context) {
            RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            progressLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
            progressIndicator = new ProgressIndicator(context);
            // The id is required because the balloon is placed with RIGHT_OF this indicator.
            // Without it, that rule has no anchor.
            progressIndicator.setId(Utils.generateViewId());
            progressIndicator.hide();
            this.addView(progressIndicator, progressLayoutParams);
            
            RelativeLayout.LayoutParams balloonParams = new RelativeLayout.LayoutParams(
                    Utils.getRealPixel2(475), LayoutParams.WRAP_CONTENT);
            balloonParams.addRule(CENTER_VERTICAL);
            // The indicator sits at the bottom left and the balloon starts to its right.
            balloonParams.addRule(RIGHT_OF, progressIndicator.getId());
            balloonLayout = new RelativeLayout(context);
            balloonLayout.setOnClickListener(this);
            balloonLayout.setOnLongClickListener(this);     
            balloonLayout.setBackgroundResource(R.drawable.chat_r_balloom_card);
            this.addView(balloonLayout, balloonParams);
            
            // The container is 180 tall and the 150 thumbnail is centred vertically in it, leaving
            // (180 - 150) / 2 = 15 above and below, in getRealPixel2 units.
            RelativeLayout.LayoutParams thumbLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(180));
            thumbLayoutParams.leftMargin = Utils.getRealPixel2(15);
            RelativeLayout thumbLayout = new RelativeLayout(context);
            // The title and content are positioned with RIGHT_OF, ALIGN_TOP and ALIGN_BOTTOM
            // against this id.
            thumbLayout.setId(Utils.generateViewId());
            balloonLayout.addView(thumbLayout, thumbLayoutParams);
            
            RelativeLayout.LayoutParams thumbParams = new RelativeLayout.LayoutParams(
                    Utils.getRealPixel2(150), Utils.getRealPixel2(150));
            thumbParams.addRule(CENTER_VERTICAL);
            thumbView = new ImageView(context);
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbView.setImageBitmap(defaultBitmap);
            thumbLayout.addView(thumbView, thumbParams);
            
            RelativeLayout.LayoutParams videoIconParams = new RelativeLayout.LayoutParams(
                    Utils.getRealPixel2(60), Utils.getRealPixel2(60));
            videoIconParams.addRule(CENTER_IN_PARENT);
            videoIconView = new ImageView(context);
            videoIconView.setVisibility(View.GONE);
            videoIconView.setImageResource(R.drawable.chat_resource_video_icon);
            thumbLayout.addView(videoIconView, videoIconParams);
            
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
            titleParams.addRule(RIGHT_OF, thumbLayout.getId());
            titleParams.addRule(ALIGN_TOP, thumbLayout.getId());
            titleParams.leftMargin = Utils.getRealPixel2(17);
            // The title hangs from the top of the thumb container and the content sits on its
            // bottom, each inset by 20.
            titleParams.topMargin = Utils.getRealPixel2(20);
            titleParams.rightMargin = Utils.getRealPixel2(15);
            titleView = new TextView(context);
            titleView.setId(Utils.generateViewId());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            titleView.setTextColor(0xff333333);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(titleView, titleParams);
            
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
            contentParams.addRule(RIGHT_OF, thumbLayout.getId());
            contentParams.addRule(ALIGN_BOTTOM, thumbLayout.getId());
            contentParams.bottomMargin = Utils.getRealPixel2(20);
            contentParams.leftMargin = Utils.getRealPixel2(17);
            contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            contentView.setTextColor(0xff999999);
            contentView.setMaxLines(2);
            contentView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(contentView, contentParams);

            progressIndicator.setResendListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The indicator switches to sending before the lookup. A fresh upload is
                    // queued only if ResourceTransferClient still holds a record for this
                    // assistId.
                    progressIndicator.showSending();
                    if (chatMsg != null) {
                        ResourceInfo resourceInfo = ResourceTransferClient.getInstance().getUploadResource(chatMsg.assistId);
                        if (resourceInfo != null) {
                            ResourceTransferClient.getInstance().putSendResource(resourceInfo);
                        }
                    }
                }
                
            });
        }
        
        private void updateProgress(MessageStateMonitor.ResourceMsgState state) {
            if (state != null) {
                // FAIL and PAUSE both offer resend. SENDING and WAITTING show the spinner state.
                // FINISH and any other state hide the indicator. A null state leaves the indicator
                // as it was.
                if (state == MessageStateMonitor.ResourceMsgState.FAIL || state == MessageStateMonitor.ResourceMsgState.PAUSE) {
                    progressIndicator.showResend();
                } else if (state == MessageStateMonitor.ResourceMsgState.FINISH) {
                    progressIndicator.hide();
                } else if (state == MessageStateMonitor.ResourceMsgState.SENDING || state == MessageStateMonitor.ResourceMsgState.WAITTING) {
                    progressIndicator.showSending();
                } else {
                    progressIndicator.hide();
                }
            }
        }
        
        @Override
        public void dispalyTime(boolean visible) {            
            setTimeVisibility(visible);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return chatMsg;
        }

        @Override
        public void onClick(View v) {
            // The resource page opens only once resMsgId or snapshotId is set. These are filled in
            // when an upload reaches FINISH or when the message arrives already carrying them.
            if (chatMsg != null && (!TextUtils.isEmpty(chatMsg.resMsgId) || !TextUtils.isEmpty(chatMsg.snapshotId))) {
                IPage resourcePage = PageLoader.loadPage(1330012, getContext());
                resourcePage.callMethod("setResourceId", chatMsg.resMsgId, chatMsg.snapshotId);
                Main.getInstance().popupPage(resourcePage, true);
            }
        }

        @Override
        public void onLoadFinish(MQTTChatMsg item, Bitmap bmp) {
            // Matching on id drops loads that finish after this row has been rebound to another
            // message. A message must already be bound, because chatMsg.id is read here.
            if (item != null && item.id.equals(chatMsg.id)) {
                if (bmp != null) {
                    thumbView.setImageBitmap(bmp);
                } else {
                    thumbView.setImageBitmap(defaultBitmap);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            showPopupWindow(v, chatMsg);
            // Returning true consumes the long press, so the balloon's click handler does not also
            // fire.
            return true;
        }

        @Override
        public void onProgress(MQTTChatMsg item, int progress) {
        }

        @Override
        public void onProgressFinish(MQTTChatMsg item) {
        }

        @Override
        public void onResourceProgerssChange(ResourceInfo info, int progress) {
        }

        @Override
        public void onResourceStateChange(ResourceInfo info) {
            // Upload events are matched by comparing ResourceInfo.localId with the message's
            // assistId.
            if (info != null && info.localId.equals(chatMsg.assistId)) {
                updateProgress(info.messageState);
                if (info.messageState == MessageStateMonitor.ResourceMsgState.FINISH) {
                    // Copying the server ids in on FINISH lets a later tap on the balloon open the
                    // resource page. Before that, onClick does nothing while both ids are empty.
                    this.chatMsg.resMsgId = info.resourceId;
                    this.chatMsg.snapshotId = info.snapshotId;
                }
            }
        }

        @Override
        public void setIcon(Bitmap icon) {
            setIconBitmap(icon);
        }

        @Override
        public void setMessageState(MessageState state) {
        }

        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            this.chatMsg = msg;
            if (msg != null) {
                // A value of -1 means no per-message balloon, so the default right-hand card is
                // restored. This is needed because recycled rows may carry another message's
                // background.
                int bagWrap = getChatItemBalloom(this.chatMsg);
                if(bagWrap !=-1){
                    balloonLayout.setBackgroundResource(bagWrap);
                }else{
                    balloonLayout.setBackgroundResource(R.drawable.chat_r_balloom_card); 
                }
                setTime(msg.time);
                // The icon is set on every bind so a recycled video row does not leak it onto
                // other types.
                videoIconView.setVisibility("video".equals(msg.resType) ? View.VISIBLE 
                        : View.GONE);
                titleView.setText(msg.cardTitle);
                contentView.setText(msg.content);              
                // The indicator reflects only uploads known to ResourceTransferClient under
                // assistId. Otherwise it is hidden, so a recycled row does not keep the previous
                // message's state.
                if (ResourceTransferClient.getInstance().containsInUpload(chatMsg.assistId)) {
                    updateProgress(ResourceTransferClient.getInstance().getUploadState(chatMsg.assistId));
                } else {
                    progressIndicator.hide();
                }
                
                // This is looked up once by thumb and reused in the non-file branch and in the
                // http branch below.
                Bitmap thumbMap = getMemoryCache(msg.thumb);
                if (!"file".equals(msg.resType) && !"voice".equals(msg.resType)) {
                    // The default bitmap is shown first, so the old thumbnail never stays visible
                    // while a load is pending.
                    thumbView.setImageBitmap(defaultBitmap);
                    if (thumbMap == null) {
                        loadImage(false, chatMsg);
                    } else {
                        thumbView.setImageBitmap(thumbMap);
                    }
                } else {
                    String path;
                    // File and voice rows prefer the thumb and fall back to the message url.
                    if (TextUtils.isEmpty(msg.thumb)) {
                        path = msg.url;
                    } else {
                        path = msg.thumb;
                    }

                    if (!TextUtils.isEmpty(path) && getMemoryCache(path) != null) {
                        thumbView.setImageBitmap(getMemoryCache(path));
                    } else if (!TextUtils.isEmpty(path)) {
                        // Remote paths use the cached thumb or an async load. Local paths are
                        // loaded only if the file exists. Otherwise a static icon is shown: the
                        // voice icon, or the file icon chosen from thumbUrl.
                        if (path.startsWith("http")) {
                            thumbView.setImageBitmap(defaultBitmap);
                            if (thumbMap == null) {
                                loadImage(false, chatMsg);
                            } else {
                                thumbView.setImageBitmap(thumbMap);
                            }
                        } else if (new File(path).exists()) {
                            loadImage(false, chatMsg);
                        } else {
                            thumbView.setImageResource("voice".equals(msg.resType) ? R.drawable.album_voice_defalut_icon
                                    : getFileIconRes(msg.thumbUrl));
                        }
                    } else {
                        thumbView.setImageResource("voice".equals(msg.resType) ? R.drawable.album_voice_defalut_icon
                                : getFileIconRes(msg.thumbUrl));
                    }
                }
            }
        }
    }
    
    /**
     * This is the same resource card, but with the progress indicator on the right of the balloon.
     */
    private class ResourceLeftItem extends ChatBaseLayout implements BaseAction, ImageAction, ResourceAction {
        private RelativeLayout balloonLayout;
        private ImageView thumbView;
        private ImageView videoIconView;
        private TextView titleView;
        private TextView contentView;
        private MQTTChatMsg chatMsg;
        private ProgressIndicator progressIndicator;
        
        public ResourceLeftItem(Context context) {
            super(context);
            initView(context);
        }
        
        private void initView(Context context) {
            RelativeLayout.LayoutParams balloonParams = new RelativeLayout.LayoutParams(
                    Utils.getRealPixel2(475), LayoutParams.WRAP_CONTENT);
            balloonParams.addRule(CENTER_VERTICAL);
            balloonLayout = new RelativeLayout(context);            
            balloonLayout.setOnClickListener(this);
            balloonLayout.setOnLongClickListener(this); 
            // The progress indicator is anchored to the right of, and bottom-aligned with, this
            // id.
            balloonLayout.setId(Utils.generateViewId());
            balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom_card);
            this.addView(balloonLayout, balloonParams);
            
            RelativeLayout.LayoutParams thumbLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(180));
            RelativeLayout thumbLayout = new RelativeLayout(context);
            thumbLayoutParams.leftMargin = Utils.getRealPixel2(15);
            thumbLayout.setId(Utils.generateViewId());
            balloonLayout.addView(thumbLayout, thumbLayoutParams);
            
            RelativeLayout.LayoutParams thumbParams = new RelativeLayout.LayoutParams(
                    Utils.getRealPixel2(150), Utils.getRealPixel2(150));
            thumbParams.addRule(CENTER_VERTICAL);
            thumbView = new ImageView(context);
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbView.setImageBitmap(defaultBitmap);
            thumbLayout.addView(thumbView, thumbParams);
            
            RelativeLayout.LayoutParams videoIconParams = new RelativeLayout.LayoutParams(
                    Utils.getRealPixel2(60), Utils.getRealPixel2(60));
            videoIconParams.addRule(CENTER_IN_PARENT);
            videoIconView = new ImageView(context);
            videoIconView.setImageResource(R.drawable.chat_resource_video_icon);
            videoIconView.setVisibility(View.GONE);
            thumbLayout.addView(videoIconView, videoIconParams);
            
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
            titleParams.addRule(RIGHT_OF, thumbLayout.getId());
            titleParams.addRule(ALIGN_TOP, thumbLayout.getId());
            titleParams.leftMargin = Utils.getRealPixel2(17);
            titleParams.topMargin = Utils.getRealPixel2(20);
            titleParams.rightMargin = Utils.getRealPixel2(15);
            titleView = new TextView(context);
            titleView.setId(Utils.generateViewId());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            titleView.setTextColor(0xff333333);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(titleView, titleParams);
            
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
            contentParams.addRule(RIGHT_OF, thumbLayout.getId());
            contentParams.addRule(ALIGN_BOTTOM, thumbLayout.getId());
            contentParams.bottomMargin = Utils.getRealPixel2(20);
            contentParams.leftMargin = Utils.getRealPixel2(17);
            contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            contentView.setTextColor(0xff999999);
            contentView.setMaxLines(2);
            contentView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(contentView, contentParams);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The indicator sits at the bottom right of the balloon, raised by 15.
            layoutParams.addRule(ALIGN_BOTTOM, balloonLayout.getId());
            layoutParams.bottomMargin = Utils.getRealPixel2(15);
            layoutParams.addRule(RIGHT_OF, balloonLayout.getId());
            progressIndicator = new ProgressIndicator(context);
            progressIndicator.hide();
            this.addView(progressIndicator, layoutParams);
            progressIndicator.setResendListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    progressIndicator.showSending();
                    if (chatMsg != null) {
                        ResourceInfo resourceInfo = ResourceTransferClient.getInstance().getUploadResource(chatMsg.assistId);
                        if (resourceInfo != null) {
                            ResourceTransferClient.getInstance().putSendResource(resourceInfo);
                        }
                    }
                }
                
            });
        }

        private void updateProgress(MessageStateMonitor.ResourceMsgState state) {
            if (state != null) {
                if (state == MessageStateMonitor.ResourceMsgState.FAIL || state == MessageStateMonitor.ResourceMsgState.PAUSE) {
                    progressIndicator.showResend();
                } else if (state == MessageStateMonitor.ResourceMsgState.FINISH) {
                    progressIndicator.hide();
                } else if (state == MessageStateMonitor.ResourceMsgState.SENDING || state == MessageStateMonitor.ResourceMsgState.WAITTING) {
                    progressIndicator.showSending();
                } else {
                    progressIndicator.hide();
                }
            }
        }
        
        @Override
        public void dispalyTime(boolean visible) {            
            setTimeVisibility(visible);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return chatMsg;
        }

        @Override
        public void onClick(View v) {
            // This opens the resource page with whatever ids the bound message holds. A message
            // must be bound before the balloon can be tapped.
            IPage resourcePage = PageLoader.loadPage(1330012, getContext());
            resourcePage.callMethod("setResourceId", chatMsg.resMsgId, chatMsg.snapshotId);
            Main.getInstance().popupPage(resourcePage, true);
        }

        @Override
        public void onLoadFinish(MQTTChatMsg item, Bitmap bmp) {
            if (item != null && item.id.equals(chatMsg.id)) {
                if (bmp != null) {
                    thumbView.setImageBitmap(bmp);
                } else {
                    thumbView.setImageBitmap(defaultBitmap);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            showPopupWindow(v, chatMsg);
            return true;
        }

        @Override
        public void onProgress(MQTTChatMsg item, int progress) {
            if(item != null && item.id.equals(chatMsg.id)) {
            }
        }

        @Override
        public void onProgressFinish(MQTTChatMsg item) {
            if(item != null && item.id.equals(chatMsg.id)) {
            }
        }

        @Override
        public void onResourceProgerssChange(ResourceInfo info, int progress) {
            // The progress value is ignored. Each progress callback re-runs the state mapping and,
            // on FINISH, records the server ids, exactly as onResourceStateChange does.
            if (info != null && info.localId.equals(chatMsg.assistId)) {
                updateProgress(info.messageState);
                if (info.messageState == MessageStateMonitor.ResourceMsgState.FINISH) {
                    this.chatMsg.resMsgId = info.resourceId;
                    this.chatMsg.snapshotId = info.snapshotId;
                }
            }
        }

        @Override
        public void onResourceStateChange(ResourceInfo info) {
            if (info != null && info.localId.equals(chatMsg.assistId)) {
                updateProgress(info.messageState);
                if (info.messageState == MessageStateMonitor.ResourceMsgState.FINISH) {
                    this.chatMsg.resMsgId = info.resourceId;
                    this.chatMsg.snapshotId = info.snapshotId;
                }
            }
        }

        @Override
        public void setIcon(Bitmap icon) {
            setIconBitmap(icon);
        }

        @Override
        public void setMessageState(MessageState state) {
        }

        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            this.chatMsg = msg;
            if (msg != null) {
                int bagWrap = getChatItemBalloom(msg);
                if(bagWrap !=-1){
                    balloonLayout.setBackgroundResource(bagWrap);
                }else{
                    // A value of -1 means no per-message balloon, so the default left-hand card is
                    // used.
                    balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom_card); 
                }
                setTime(msg.time);
                // For type 1 the avatar is the logged-in user's. Otherwise it is the sender's uid.
                // The sequence number is passed as a string.
                setUserId(1 == msg.type ? Configure.getLoginUid() : msg.uid, ""+msg.msgSeq);
           
                titleView.setText(msg.cardTitle);
                contentView.setText(msg.content);
                videoIconView.setVisibility("video".equals(msg.resType) ? View.VISIBLE 
                        : View.GONE);
                // Because && binds tighter than ||, this reads as (file type with an empty thumb)
                // or (thumb equals the literal string "null"). The second case uses the file icon
                // for any resource type.
                if ("file".equals(msg.resType) && TextUtils.isEmpty(msg.thumb)||"null".equals(msg.thumb)) {
                    thumbView.setImageResource(getFileIconRes(msg.thumb));
                } else {
                    Bitmap thumbMap = getMemoryCache(msg.thumb);
                    if (thumbMap == null) {
                        setMessageState(MessageState.LOADING);
                        // The default bitmap covers the row until loadImage delivers through
                        // onLoadFinish.
                        thumbView.setImageBitmap(defaultBitmap);
                        loadImage(false, msg);
                    } else {
                        thumbView.setImageBitmap(thumbMap);
                    }
                }
                // The indicator appears only for messages of type 1 that also have an upload
                // record. Every other row hides it.
                if (ResourceTransferClient.getInstance().containsInUpload(chatMsg.assistId) 
                        && msg.type == 1) {
                    updateProgress(ResourceTransferClient.getInstance().getUploadState(chatMsg.assistId));
                } else {
                    progressIndicator.hide();
                }
            }
        }
    }
}
