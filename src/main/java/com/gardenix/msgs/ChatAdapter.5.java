package com.gardenix.msgs;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.ctrls.HighlightTextView;
import com.gardenix.msgs.consult.HongBaoPage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

/**
 * Abstract base adapter for chat rows. The inner view classes here build the card rows, and each
 * one binds a single MQTTChatMsg at a time.
 */
public abstract class ChatAdapter extends BaseAdapter {
    private Context context;
    private int avatarSize2;
    private Bitmap defaultBitmap;
    private final String chatKey;
    private PopupWindow popupWindow;

    /**
     * Delivery or loading state of a message, passed to a row through BaseAction.setMessageState.
     */
    public enum MessageState {
        NORMAL,
        SEND_FAIL, // 发送失败
        LOAD_FAIL,
        SENDING,
        LOADING,
    }

    private class SpacerView extends View {

        public SpacerView(Context context) {
            super(context);
            setBackgroundColor(0x00000000);
        }
    }

    /**
     * Contract for every row view. setMqttChatMsg binds a message and getItemInfo returns the one
     * currently bound. The same view gets rebound as rows are reused, so each setter must reset
     * every field it touches.
     */
    public interface BaseAction extends View.OnClickListener, View.OnLongClickListener{
        void setIcon(Bitmap bitmap);
        void setMqttChatMsg(MQTTChatMsg msg);
        void setMessageState(MessageState state);
        void dispalyTime(boolean display);
        MQTTChatMsg getItemInfo();
    }

    /**
     * Image-loading callbacks for a message. A view may have been rebound to another message by
     * the time these fire, so implementers compare the message before updating.
     */
    public interface ImageAction{
        void onLoadFinish(MQTTChatMsg msg, Bitmap bitmap);
        void onProgressFinish(MQTTChatMsg sg);
        void onProgress(MQTTChatMsg msg, int percent);
    }

    /**
     * Consult card shown on the left. It either shows the two-part card with avatar, or, for
     * typeState "7", only a centered hint line.
     */
    private class TypeLeftConsultCard extends ChatBaseLayout implements BaseAction {
        private MQTTChatMsg msg;
        private TextView titleView;
        private TextView contentView;
        private TextView typeView;
        private LinearLayout hintLayout;
        private HighlightTextView hintView;
        private LinearLayout cardLayout;

        public TypeLeftConsultCard(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
            cardLayout = new LinearLayout(context);
            cardLayout.setOrientation(LinearLayout.VERTICAL);
            cardLayout.setOnClickListener(this);
            cardLayout.setOnLongClickListener(this);
            // The card sits in its own layout so it can be hidden as a whole, leaving the hint
            // line.
            addView(cardLayout, params);

            // Top and bottom parts use the same width (475) so their backgrounds line up into one
            // card.
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(475), -2);
            RelativeLayout topLayout = new RelativeLayout(context);
            topLayout.setBackgroundResource(R.drawable.chat_left_consult_top);
            cardLayout.addView(topLayout, topParams);

            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(-2, -2);
            ImageView consultIcon = new ImageView(context);
            consultIcon.setImageResource(R.drawable.chat_consult_icon);
            // A generated id is needed because the title and content are positioned relative to
            // this icon with RIGHT_OF.
            consultIcon.setId(Utils.generateViewId());
            topLayout.addView(consultIcon, iconParams);

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-1, -2);
            titleParams.addRule(RIGHT_OF, consultIcon.getId());
            titleParams.leftMargin = Utils.getRealPixel2(16);
            titleParams.topMargin = Utils.getRealPixel2(7);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // The content line below uses BELOW on this id, so it must be set before that rule is
            // added.
            titleView.setId(Utils.generateViewId());
            titleView.setTextColor(0xFFFFFFFF);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            topLayout.addView(titleView, titleParams);

            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(-2, -2);
            contentParams.addRule(RIGHT_OF, consultIcon.getId());
            contentParams.addRule(BELOW, titleView.getId());
            contentParams.leftMargin = Utils.getRealPixel2(16);
            contentParams.topMargin = Utils.getRealPixel2(8);
            contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            contentView.setTextColor(0xFFFAFAFA);
            contentView.setId(Utils.generateViewId());
            topLayout.addView(contentView, contentParams);

            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(475),
                    Utils.getRealPixel2(50));
            RelativeLayout bottomLayout = new RelativeLayout(context);
            bottomLayout.setBackgroundResource(R.drawable.chat_left_consult_btm);
            cardLayout.addView(bottomLayout, bottomParams);

            RelativeLayout.LayoutParams typeParams = new RelativeLayout.LayoutParams(-2, -2);
            typeParams.addRule(CENTER_VERTICAL);
            typeParams.leftMargin = Utils.getRealPixel2(15);
            typeView = new TextView(context);
            typeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            typeView.setTextColor(0xFFAAAAAA);
            typeView.setSingleLine();
            typeView.setEllipsize(TextUtils.TruncateAt.END);
            bottomLayout.addView(typeView, typeParams);

            RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(-1, Utils.getRealPixel2(56));
            hintParams.addRule(CENTER_IN_PARENT);
            hintLayout = new LinearLayout(context);
            hintLayout.setVisibility(GONE);
            hintLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            hintLayout.setOnClickListener(this);
            // Added to the outer layout, not to cardLayout, so it stays visible when cardLayout is
            // GONE.
            addView(hintLayout, hintParams);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0xFFD8D9DD);
            // The radius is half the 56 px height (56 / 2 = 28), which makes both ends fully
            // round.
            drawable.setCornerRadius(Utils.getRealPixel2(28));
            LinearLayout.LayoutParams hintBgParams = new LinearLayout.LayoutParams(-2, Utils.getRealPixel2(56));
            hintBgParams.gravity = Gravity.CENTER_HORIZONTAL;
            LinearLayout hintBgLayout = new LinearLayout(context);
            hintBgLayout.setPadding(Utils.getRealPixel2(18), 0, Utils.getRealPixel2(18), 0);
            hintBgLayout.setBackgroundDrawable(drawable);
            hintBgLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            hintLayout.addView(hintBgLayout, hintBgParams);

            LinearLayout.LayoutParams hintTextParams = new LinearLayout.LayoutParams(-2, -2);
            hintTextParams.gravity = Gravity.CENTER_VERTICAL;
            hintView = new HighlightTextView(context);
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            hintView.setTextColor(0xFFFFFFFF);
            // Only this fixed substring of the hint text gets the highlight color set below.
            hintView.setHighlightText("\u8ba8\u6559");
            hintView.setHighlightTextColor(0xFFFFA530);
            hintBgLayout.addView(hintView, hintTextParams);
        }

        @Override
        public void dispalyTime(boolean display) {
            setTimeVisibility(display);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return msg;
        }

        @Override
        public void onClick(View view) {
            // Nothing opens without a typeId, because the page is keyed by it.
            if(msg != null && !TextUtils.isEmpty(msg.typeId)){
                HongBaoPage page = new HongBaoPage(getContext());
                page.setConsultId(msg.typeId);
                Main.getInstance().popupPage(page, true);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            showPopupWindow(view, msg);
            // Returning true consumes the long press, so no click fires after the popup opens.
            return true;
        }

        @Override
        public void setIcon(Bitmap bitmap) {
            setIconBitmap(bitmap);
        }

        @Override
        public void setMessageState(MessageState state) {

        }

        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            // A null message is ignored, so the view keeps showing the previous message.
            if(msg != null){
                this.msg = msg;
                setTime(msg.time);
                // For type 1 the logged-in user's id is used in place of msg.uid. msgSeq is passed
                // as a string.
                setUserId(1 == msg.type ? Configure.getLoginUid() : msg.uid, "" + msg.msgSeq);
                typeView.setText(msg.typeDes);
                titleView.setText(msg.cardTitle);
                contentView.setText(msg.content);
                // The hint line shows the same text as the card content.
                hintView.setText(msg.content);
                // state "7": only the centered hint line is shown, without card and avatar
                if(!TextUtils.isEmpty(this.msg.typeState) && "7".equals(this.msg.typeState)){
                    hintLayout.setVisibility(VISIBLE);
                    cardLayout.setVisibility(GONE);
                    setIconVisibility(GONE);
                }else{
                    // Both branches set all three visibilities because a reused view may still
                    // hold the other state.
                    hintLayout.setVisibility(GONE);
                    cardLayout.setVisibility(VISIBLE);
                    setIconVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Share card on the left: thumbnail with optional video badge, a title and a description. A
     * click opens msg.url.
     */
    public class TypeLeftShareCard extends ChatBaseLayout implements BaseAction, ImageAction {
        private RelativeLayout balloonLayout;
        private ImageView thumbView;
        private ImageView videoIcon;

        private TextView titleView;
        private TextView descView;

        private MQTTChatMsg msg;


        public TypeLeftShareCard(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context){

            RelativeLayout.LayoutParams params = new LayoutParams(Utils.getRealPixel2(475), -2);
            balloonLayout = new RelativeLayout(context);
            balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom_card);
            balloonLayout.setOnClickListener(this);
            addView(balloonLayout, params);

            RelativeLayout.LayoutParams thumbNailContainerParams = new LayoutParams(-2, Utils.getRealPixel2(180));
            RelativeLayout thumbNailContainer = new RelativeLayout(context);
            thumbNailContainer.setId(Utils.generateViewId());
            // The title and description are placed with RIGHT_OF and ALIGN_TOP/ALIGN_BOTTOM
            // against this container, so it needs an id.
            balloonLayout.addView(thumbNailContainer, thumbNailContainerParams);

            RelativeLayout.LayoutParams thumbParams = new LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(150));
            thumbParams.leftMargin = Utils.getRealPixel2(10);
            thumbParams.addRule(CENTER_VERTICAL);
            thumbView = new ImageView(context);
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbView.setImageBitmap(defaultBitmap);

            thumbNailContainer.addView(thumbView, thumbParams);

            RelativeLayout.LayoutParams videoParams = new LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
            videoParams.addRule(CENTER_IN_PARENT);
            videoIcon = new ImageView(context);
            videoIcon.setVisibility(GONE);
            thumbNailContainer.addView(videoIcon, videoParams);

            RelativeLayout.LayoutParams titleParams = new LayoutParams(-2, -2);
            titleParams.addRule(RIGHT_OF, thumbNailContainer.getId());
            titleParams.addRule(ALIGN_TOP, thumbNailContainer.getId());
            titleParams.leftMargin = Utils.getRealPixel2(17);
            titleParams.topMargin = Utils.getRealPixel2(20);
            titleView = new TextView(context);
            titleView.setId(Utils.generateViewId());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            titleView.setTextColor(0xFF333333);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(titleView, titleParams);

            RelativeLayout.LayoutParams descParams = new LayoutParams(-2, -2);
            descParams.addRule(RIGHT_OF, thumbNailContainer.getId());
            descParams.addRule(ALIGN_BOTTOM, thumbNailContainer.getId());
            descParams.bottomMargin = Utils.getRealPixel2(20);
            descParams.leftMargin = Utils.getRealPixel2(17);
            descView = new TextView(context);
            descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            descView.setTextColor(0xFF999999);
            descView.setMaxLines(2);
            descView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(descView, descParams);

        }

        @Override
        public void setIcon(Bitmap bitmap) {
            setIconBitmap(bitmap);
        }

        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            // Assigned before the null check, unlike the consult card, so binding null clears the
            // message returned by getItemInfo.
            this.msg = msg;
            if(msg != null){
                int balloomResId = getChatItemBalloom(msg);

                // -1 means no specific balloon for this message, so the default left card balloon
                // is restored. Setting it on every bind keeps a reused view from keeping an
                // earlier background.
                if(balloomResId != -1){
                    balloonLayout.setBackgroundResource(balloomResId);
                }else{
                    balloonLayout.setBackgroundResource(R.drawable.chat_l_balloom_card);
                }

                setTime(msg.time);

                setUserId(1 == msg.type ? Configure.getLoginUid() : msg.uid, "" + msg.msgSeq);

                // Visibility is set on every bind so a reused view never keeps the badge from an
                // earlier video message.
                videoIcon.setVisibility("video".equals(msg.resType) ? VISIBLE : GONE);

                titleView.setText(msg.cardTitle);
                descView.setText(msg.content);

                // On a cache miss the placeholder is set before loading, so a reused row does not
                // keep the previous message's thumbnail while the new one loads.
                Bitmap bitmap = getMemoryCache(msg.thumb);
                if (bitmap == null) {
                    thumbView.setImageBitmap(defaultBitmap);
                    loadImage(false, this.msg);
                } else {
                    thumbView.setImageBitmap(bitmap);
                }

            }


        }

        @Override
        public void dispalyTime(boolean display) {
            setTimeVisibility(display);
        }


        @Override
        public MQTTChatMsg getItemInfo() {
            return msg;
        }

        @Override
        public void onClick(View view) {
            // Without a url the click does nothing.
            if(msg != null && !TextUtils.isEmpty(msg.url)){
                Main.getInstance().openLink(msg.url);
            }
        }

        @Override
        public boolean onLongClick(View view) {

            // Returning true consumes the long press so the balloon's click does not also fire.
            showPopupWindow(view, msg);
            return true;
        }

        @Override
        public void setMessageState(MessageState state) {

        }

        @Override
        public void onLoadFinish(MQTTChatMsg msg, Bitmap bitmap) {
            // The result is applied only when its id matches the message now bound. A late load
            // for an earlier message must not overwrite a recycled row. The incoming msg must have
            // a non-null id. A null bitmap falls back to the placeholder.
            if(msg != null && msg.id.equals(this.msg.id)){
                if (bitmap == null) {
                    thumbView.setImageBitmap(defaultBitmap);
                } else {
                    thumbView.setImageBitmap(bitmap);
                }
            }

        }

        @Override
        public void onProgressFinish(MQTTChatMsg sg) {

        }

        @Override
        public void onProgress(MQTTChatMsg msg, int percent) {

        }
    }

    /**
     * Share card on the right, the mirror of TypeLeftShareCard built on RightChatBaseLayout. It
     * uses its own balloon and offsets.
     */
    public class TypeRightShareCard extends RightChatBaseLayout implements BaseAction, ImageAction {
        private RelativeLayout balloonLayout;
        private ImageView thumbView;
        private ImageView videoIcon;

        private TextView titleView;
        private TextView descView;

        private MQTTChatMsg msg;

        public TypeRightShareCard(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context){

            RelativeLayout.LayoutParams params = new LayoutParams(Utils.getRealPixel2(475), -2);
            balloonLayout = new RelativeLayout(context);
            balloonLayout.setOnClickListener(this);
            balloonLayout.setBackgroundResource(R.drawable.chat_r_balloom_card);
            addView(balloonLayout, params);

            RelativeLayout.LayoutParams thumbNailContainerParams = new LayoutParams(-2, Utils.getRealPixel2(190));
            RelativeLayout thumbNailContainer = new RelativeLayout(context);
            // A generated id is needed for the RIGHT_OF and ALIGN_TOP/ALIGN_BOTTOM rules of the
            // text views.
            thumbNailContainer.setId(Utils.generateViewId());
            balloonLayout.addView(thumbNailContainer, thumbNailContainerParams);

            RelativeLayout.LayoutParams thumbParams = new LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(150));
            thumbParams.leftMargin = Utils.getRealPixel2(20);
            thumbParams.addRule(CENTER_VERTICAL);
            thumbView = new ImageView(context);
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbView.setImageBitmap(defaultBitmap);
            thumbNailContainer.addView(thumbView, thumbParams);

            RelativeLayout.LayoutParams videoParams = new LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
            videoParams.addRule(CENTER_IN_PARENT);
            videoIcon = new ImageView(context);
            videoIcon.setImageResource(R.drawable.chat_resource_video_icon);

            videoIcon.setVisibility(GONE);
            thumbNailContainer.addView(videoIcon, videoParams);

            RelativeLayout.LayoutParams titleParams = new LayoutParams(-2, -2);
            titleParams.addRule(RIGHT_OF, thumbNailContainer.getId());
            titleParams.addRule(ALIGN_TOP, thumbNailContainer.getId());
            titleParams.leftMargin = Utils.getRealPixel2(17);
            titleParams.topMargin = Utils.getRealPixel2(20);
            // The right margin keeps a long two-line title from running into the balloon's right
            // edge.
            titleParams.rightMargin = Utils.getRealPixel2(15);
            titleView = new TextView(context);
            titleView.setId(Utils.generateViewId());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            titleView.setTextColor(0xFF333333);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(titleView, titleParams);

            RelativeLayout.LayoutParams descParams = new LayoutParams(-2, -2);
            descParams.addRule(RIGHT_OF, thumbNailContainer.getId());
            descParams.addRule(ALIGN_BOTTOM, thumbNailContainer.getId());
            descParams.bottomMargin = Utils.getRealPixel2(20);
            descParams.leftMargin = Utils.getRealPixel2(17);
            descView = new TextView(context);
            descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            descView.setTextColor(0xFF999999);
            descView.setMaxLines(2);
            descView.setEllipsize(TextUtils.TruncateAt.END);
            balloonLayout.addView(descView, descParams);

        }

        @Override
        public void setIcon(Bitmap bitmap) {
            setIconBitmap(bitmap);
        }

        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            // Assigned before the null check, so binding null clears the message returned by
            // getItemInfo.
            this.msg = msg;
            if(msg != null){
                setTime(msg.time);
                int balloomResId = getChatItemBalloom(msg);

                // -1 means no specific balloon, so the default right card balloon is restored on
                // every bind.
                if(balloomResId != -1){
                    balloonLayout.setBackgroundResource(balloomResId);
                }else{
                    balloonLayout.setBackgroundResource(R.drawable.chat_r_balloom_card);
                }

                // Reset on every bind because the view is reused across messages.
                videoIcon.setVisibility("video".equals(msg.resType) ? View.VISIBLE : View.GONE);

                titleView.setText(msg.cardTitle);
                descView.setText(msg.content);

                // On a cache miss the placeholder goes in first, so a reused row never briefly
                // shows another message's thumbnail.
                Bitmap bitmap = getMemoryCache(msg.thumb);
                if (bitmap == null) {
                    thumbView.setImageBitmap(defaultBitmap);
                    loadImage(false, this.msg);
                } else {
                    thumbView.setImageBitmap(bitmap);
                }

            }

        }

        @Override
        public void dispalyTime(boolean display) {
            setTimeVisibility(display);
        }


        @Override
        public MQTTChatMsg getItemInfo() {
            return msg;
        }

        @Override
        public void onClick(View view) {
            if(msg != null && !TextUtils.isEmpty(msg.url)){
                Main.getInstance().openLink(msg.url);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so no click follows the popup.
            showPopupWindow(view, msg);
            return true;
        }

        @Override
        public void setMessageState(MessageState state) {

        }

        @Override
        public void onLoadFinish(MQTTChatMsg msg, Bitmap bitmap) {
            // Only a result for the message currently bound is applied. A load finishing after the
            // row was rebound is dropped. A null bitmap shows the placeholder.
            if(msg != null && msg.id.equals(this.msg.id)){

                if (bitmap == null) {
                    thumbView.setImageBitmap(defaultBitmap);
                } else {
                    thumbView.setImageBitmap(bitmap);
                }
            }

        }

        @Override
        public void onProgressFinish(MQTTChatMsg sg) {

        }

        @Override
        public void onProgress(MQTTChatMsg msg, int percent) {

        }
    }
}
