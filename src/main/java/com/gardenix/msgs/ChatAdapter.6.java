package com.gardenix.msgs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.home.UserCenterPage;
import com.gardenix.mine.resource.CustomizeDetailsPage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.request.bean.CustomizeData;
import com.gardenix.utils.MessageStateMonitor;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public abstract class ChatAdapter  extends BaseAdapter {
    private Context context;
    private int avatarSize2;
    private final String chatKey;

    public  static enum MessageState {
        NORMAL,
        SEND_FAIL,
        LOAD_FAIL,
        SENDING,
        LOADING;
    }

    /**
     * Contract for every chat row view: binding a message, avatar, send state and time visibility,
     * and handling both taps and long presses.
     */
    public  interface BaseAction extends View.OnClickListener, View.OnLongClickListener {
        MQTTChatMsg getItemInfo();
        void setMqttChatMsg(MQTTChatMsg msg);
        void setIcon(Bitmap bm);
        void setMessageState(MessageState state);

        void dispalyTime(boolean dispaly);
    }
    
    /**
     * Upload callbacks delivered to rows that show a resource transfer.
     */
    public interface ResourceAction {
        void onResourceStateChange(ResourceInfo resource);

        void onResourceProgerssChange(ResourceInfo resource, int per);
    }

    /**
     * Transparent view with no content, used only to take up space.
     */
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
            this.setScaleType(ScaleType.CENTER_CROP);
            this.setCornerRadius(Utils.getRealPixel2(10));
            this.setBorderWidth(1.0F);
            this.setBorderColor(Color.TRANSPARENT);
            this.setMutateBackground(true);
            this.setOval(true);

            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty user id leaves the avatar with no tap action. The adapter's
                    // onClickUserIcon is asked first, and the user center page opens only when it
                    // returns false.
                    if (!TextUtils.isEmpty(userId)) {
                        if (!onClickUserIcon(v, userId)) {
                            UserCenterPage userCenterPage = new UserCenterPage(getContext());
                            userCenterPage.setUserInfo(userId);
                            Main.getInstance().popupPage(userCenterPage, true);
                        }
                    }
                }
            });
        }

        /**
         * An empty or null id disables the avatar tap. See the click handler above.
         */
        public void setUserId2(String userId) {
            this.userId = userId;
        }
    }
    
    /**
     * Outgoing custom-order card. It also listens for upload events, so its progress indicator
     * follows the resource upload bound to the message's assistId.
     */
    public class TypeRightCustomize extends ConsultBaseLayout implements BaseAction, ResourceAction {
        private MQTTChatMsg chatMsg;
        private TextView priceText;
        private TextView stateText;
        private LinearLayout expiredLayout;
        private TextView descText;
        private LinearLayout cardLayout;
        private ProgressIndicator progressView;

        public TypeRightCustomize(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            // Fixed-width card. Its height follows the text, which is capped at two state lines
            // plus a single description line.
            RelativeLayout.LayoutParams cardLp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(475), LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams progressViewLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            progressViewLp.addRule(ALIGN_PARENT_BOTTOM);
            
            progressView = new ProgressIndicator(context);
            progressView.setId(Utils.generateViewId());
            progressView.hide();
            progressView.setOnClickListener(this);
            addView(progressView, progressViewLp);
            // RIGHT_OF refers to the progress indicator by its id, so the id has to be generated
            // before this rule is added. Without it the card would sit at the left edge and
            // overlap the indicator.
            cardLp.addRule(RelativeLayout.RIGHT_OF, progressView.getId());
            cardLayout = new LinearLayout(context);
            cardLayout.setOrientation(LinearLayout.VERTICAL);
            cardLayout.setOnClickListener(this);
            cardLayout.setOnLongClickListener(this);
            cardLayout.setBackgroundResource(R.drawable.chat_r_balloom_card);
            addView(cardLayout, cardLp);

            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            descLp.leftMargin = Utils.getRealPixel2(20);
            descLp.rightMargin = descLp.leftMargin;
            descLp.topMargin = Utils.getRealPixel2(15);

            stateText = new TextView(context);
            stateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            stateText.setTextColor(0xff333333);
            stateText.setMaxLines(2);
            stateText.setEllipsize(TruncateAt.END);
            cardLayout.addView(stateText, descLp);
            
            LinearLayout.LayoutParams priceLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            priceLp.leftMargin = Utils.getRealPixel2(20);
            priceLp.topMargin = Utils.getRealPixel2(15);
            priceText = new TextView(context);
            priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            priceText.setTextColor(0xffff9920);
            priceText.setId(R.id.chat_right_customize_price);
            cardLayout.addView(priceText, priceLp);

            // The divider is exactly one raw pixel high at every density.
            LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
            lineLp.topMargin = Utils.getRealPixel2(20);
            View line = new View(context);
            line.setBackgroundColor(0xffebebeb);
            cardLayout.addView(line, lineLp);

            LinearLayout.LayoutParams bottomLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(70));
            RelativeLayout bottomLayout = new RelativeLayout(context);
            cardLayout.addView(bottomLayout, bottomLp);
            
            RelativeLayout.LayoutParams descLp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            descLp1.addRule(CENTER_VERTICAL);
            descLp1.leftMargin = Utils.getRealPixel2(15);
            descText = new TextView(context);
            descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            descText.setTextColor(0xff999999);
            descText.setSingleLine();
            descText.setEllipsize(TruncateAt.END);
            bottomLayout.addView(descText, descLp1);
            
            RelativeLayout.LayoutParams arrowRightLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            arrowRightLp.addRule(CENTER_VERTICAL);
            arrowRightLp.addRule(ALIGN_PARENT_RIGHT);
            arrowRightLp.rightMargin = Utils.getRealPixel2(25);
            ImageView arrowRight = new ImageView(context);
            arrowRight.setImageResource(R.drawable.framework_arrow_right_gray);
            bottomLayout.addView(arrowRight, arrowRightLp);
            
            // The expired banner sits over the row, centered, and starts hidden. Tapping it goes
            // through the same onClick as the card.
            RelativeLayout.LayoutParams expiredLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(56));
            expiredLp.addRule(CENTER_IN_PARENT);
            expiredLayout = new LinearLayout(context);
            expiredLayout.setVisibility(View.GONE);
            expiredLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            expiredLayout.setOnClickListener(this);
            addView(expiredLayout, expiredLp);
            
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0x22000000);
            gd.setCornerRadius(Utils.getRealPixel2(10));
            
            LinearLayout.LayoutParams expiredLp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(56));
            expiredLp1.gravity = Gravity.CENTER_HORIZONTAL;
            LinearLayout expiredLayout1 = new LinearLayout(context);
            expiredLayout1.setPadding(Utils.getRealPixel2(18), 0, Utils.getRealPixel2(18), 0);
            expiredLayout1.setBackgroundColor(0x22000000);
            // This rounded drawable replaces the plain color set on the line above as the
            // background.
            expiredLayout1.setBackgroundDrawable(gd);
            expiredLayout1.setGravity(Gravity.CENTER_HORIZONTAL); 
            expiredLayout.addView(expiredLayout1, expiredLp1);
            
            LinearLayout.LayoutParams expireTextLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            expireTextLp.gravity = Gravity.CENTER_VERTICAL;
            TextView expiredText = new TextView(context);
            expiredText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            expiredText.setTextColor(0xffffffff);
            expiredText.setText("你的定制已过期");
            expiredLayout1.addView(expiredText, expireTextLp);
            
            LinearLayout.LayoutParams expireRightLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            expireRightLp.gravity = Gravity.CENTER_VERTICAL;
            expireRightLp.leftMargin = Utils.getRealPixel2(8);
            TextView expiredRightText = new TextView(context);
            expiredRightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            expiredRightText.setTextColor(0xffff9920);
            expiredRightText.setText("点击查看");
            expiredLayout1.addView(expiredRightText, expireRightLp);
            progressView.setResendListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The indicator switches to sending before the lookup. If no upload resource
                    // exists for the assistId, nothing is re-queued and the indicator stays in the
                    // sending state.
                    progressView.showSending();
                    if (null != chatMsg) {
                        ResourceInfo resource = ResourceTransferClient.getInstance().getUploadResource(chatMsg.assistId);
                        if (null != resource) {
                            ResourceTransferClient.getInstance().putSendResource(resource);
                        }
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Tapping opens the details page only when a type id is present and the message's
            // assistId is not in the upload queue. While the upload is running, taps on the card
            // and the expired banner do nothing.
            if (chatMsg != null && !TextUtils.isEmpty(chatMsg.typeId) && !ResourceTransferClient.getInstance().containsInUpload(chatMsg.assistId)) {
                CustomizeDetailsPage customizeDetails = new CustomizeDetailsPage(getContext());
                customizeDetails.setCustomizeId(chatMsg.typeId);
                Main.getInstance().popupPage(customizeDetails);
            }
        }

        @Override
        public void setIcon(Bitmap bm) {
            setIconBitmap(bm);
        }

        /**
         * State changes are ignored here. The indicator follows the upload state from
         * ResourceTransferClient instead.
         */
        @Override
        public void setMessageState(MessageState state) {

        }

        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            // A null message is ignored, and the row keeps whatever it showed before.
            if (msg != null) {
                this.chatMsg = msg;
                setTime(msg.time);
                descText.setText(msg.typeDes);
                // Type state "13" swaps the card for the expired banner and hides the avatar. Both
                // branches set all three views, because a reused row may still show the previous
                // message's layout.
                if(!TextUtils.isEmpty(chatMsg.typeState) && "13".equals(chatMsg.typeState)){
            		expiredLayout.setVisibility(VISIBLE);
            		cardLayout.setVisibility(GONE);
            		setIconVisibility(View.GONE);
            	}else{
            		expiredLayout.setVisibility(GONE);
            		cardLayout.setVisibility(VISIBLE);
            		setIconVisibility(View.VISIBLE);
            	}
                // A literal "null" string counts as no price. The currency suffix is added only
                // when the text lacks it, so "30" shows as "30元" and "30元" stays unchanged.
                if (!TextUtils.isEmpty(msg.price) && !msg.price.equals("null")) {
                	if(msg.price.contains("元")){
                		priceText.setText(msg.price);
                	}else{
                		priceText.setText(msg.price+"元");
                	}
                } else {
                    TextUtils.isEmpty("0元");
                }
                
                String customizeStateStr = "";
                // A literal "null" string is treated the same as an empty state, and then no
                // prefix is shown. When getStateStr has no label, the raw state is wrapped in
                // corner brackets with any square brackets removed, so "[7]" becomes "【7】".
                if(!TextUtils.isEmpty(msg.typeState) && !msg.typeState.equals("null")){
                	customizeStateStr = CustomizeData.getStateStr(msg.typeState);
                	if(TextUtils.isEmpty(customizeStateStr)){//容错处理
                		customizeStateStr = "【" + msg.typeState.replace("[", "").replace("]", "") + "】" ;
                	}
                }
                // The state label, if any, goes directly in front of the message content with no
                // separator. An empty label leaves the content alone.
                stateText.setText(customizeStateStr + msg.content);
                // The indicator is shown only while the assistId is still being uploaded.
                // Otherwise it is hidden, so a reused row does not keep showing a spinner or
                // resend button from an earlier message.
                if (ResourceTransferClient.getInstance().containsInUpload(chatMsg.assistId)) {
                    MessageStateMonitor.ResourceMsgState state = ResourceTransferClient.getInstance().getUploadState(chatMsg.assistId);
                    setResourceState(state);
                } else {
                    progressView.hide();
                }
            }
        }
        
        /**
         * A null state leaves the indicator as it is. Failed or paused uploads offer resend, and
         * sending or waiting shows progress. Finished and any other state hide it, and unexpected
         * states are also logged.
         */
        private void setResourceState(MessageStateMonitor.ResourceMsgState state) {
            if (state == null) {
                return;
            }
            switch (state) {
            case FAIL:
            case PAUSE:
                progressView.showResend();
                break;
            case FINISH:
                progressView.hide();
                break;
            case SENDING:
            case WAITTING:
                progressView.showSending();
                break;
            default:
                PLog.out("state -----" + state);
                progressView.hide();
                break;
            }
        }

        @Override
        public void onResourceStateChange(ResourceInfo resource) {
            // Matches on typeId against the resource's customizeID, while the upload lookups in
            // setMqttChatMsg and the resend listener use assistId. Events for other rows, or
            // arriving before a message is bound, are ignored.
            if (null != resource && null != chatMsg && !TextUtils.isEmpty(chatMsg.typeId) && chatMsg.typeId.equals(resource.customizeID)) {
                setResourceState(resource.messageState);
            }
        }

        /**
         * Percent progress is not shown. Only the state changes handled above update the
         * indicator.
         */
        @Override
        public void onResourceProgerssChange(ResourceInfo resource, int per) {
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so the card's click handler does not also
            // fire. chatMsg may still be null if no message was bound.
            ChatAdapter.this.showPopupWindow(v, chatMsg);
            return true;
        }

        @Override
        public void dispalyTime(boolean display) {
            setTimeVisibility(display);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return chatMsg;
        }
    }

    /**
     * Incoming custom-order card. It has no upload indicator, so it only binds message fields and
     * opens the details page.
     */
    public class TypeLeftCustomize extends ChatBaseLayout implements BaseAction {
        private MQTTChatMsg chatMsg;
        private TextView priceText;
        private TextView stateText;
        private LinearLayout expiredLayout;
        private TextView descText;
        private LinearLayout cardLayout;

        public TypeLeftCustomize(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            RelativeLayout.LayoutParams cardLp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(475), LayoutParams.WRAP_CONTENT);

            cardLayout = new LinearLayout(context);
            cardLayout.setOrientation(LinearLayout.VERTICAL);
            cardLayout.setOnClickListener(this);
            cardLayout.setOnLongClickListener(this);
            cardLayout.setBackgroundResource(R.drawable.chat_l_balloom_card);
            addView(cardLayout, cardLp);

            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            descLp.leftMargin = Utils.getRealPixel2(15);
            descLp.rightMargin = descLp.leftMargin;
            descLp.topMargin = Utils.getRealPixel2(10);

            stateText = new TextView(context);
            stateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            stateText.setTextColor(0xff333333);
            stateText.setMaxLines(2);
            stateText.setEllipsize(TruncateAt.END);
            cardLayout.addView(stateText, descLp);
            
            LinearLayout.LayoutParams priceLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            priceLp.leftMargin = Utils.getRealPixel2(15);
            priceLp.topMargin = Utils.getRealPixel2(15);
            priceText = new TextView(context);
            priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            priceText.setTextColor(0xffff9920);
            priceText.setId(R.id.chat_right_customize_price);
            cardLayout.addView(priceText, priceLp);

            // The divider is exactly one raw pixel high at every density.
            LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
            lineLp.topMargin = Utils.getRealPixel2(20);
            View line = new View(context);
            line.setBackgroundColor(0xffebebeb);
            cardLayout.addView(line, lineLp);

            LinearLayout.LayoutParams bottomLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(50));
            bottomLp.topMargin = Utils.getRealPixel2(10);
            RelativeLayout bottomLayout = new RelativeLayout(context);
            cardLayout.addView(bottomLayout, bottomLp);
            
            RelativeLayout.LayoutParams descLp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            descLp1.addRule(CENTER_VERTICAL);
            descLp1.leftMargin = Utils.getRealPixel2(15);
            descText = new TextView(context);
            descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            descText.setTextColor(0xff999999);
            descText.setSingleLine();
            descText.setEllipsize(TruncateAt.END);
            bottomLayout.addView(descText, descLp1);
            
            RelativeLayout.LayoutParams arrowRightLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            arrowRightLp.addRule(CENTER_VERTICAL);
            arrowRightLp.addRule(ALIGN_PARENT_RIGHT);
            arrowRightLp.rightMargin = Utils.getRealPixel2(10);
            ImageView arrowRight = new ImageView(context);
            arrowRight.setImageResource(R.drawable.framework_arrow_right_gray);
            bottomLayout.addView(arrowRight, arrowRightLp);
            
            // The expired banner sits over the row, centered, and starts hidden. Tapping it goes
            // through the same onClick as the card.
            RelativeLayout.LayoutParams expiredLp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(56));
            expiredLp1.addRule(CENTER_IN_PARENT);
            expiredLayout = new LinearLayout(context);
            expiredLayout.setVisibility(View.GONE);
            expiredLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            expiredLayout.setOnClickListener(this);
            addView(expiredLayout, expiredLp1);
            
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0x22000000);
            gd.setCornerRadius(Utils.getRealPixel2(10));
            
            
            LinearLayout.LayoutParams expiredLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(56));
            expiredLp.gravity = Gravity.CENTER_HORIZONTAL;
            LinearLayout expiredLayou1t = new LinearLayout(context);
            expiredLayou1t.setPadding(Utils.getRealPixel2(18), 0, Utils.getRealPixel2(18), 0);
            expiredLayou1t.setBackgroundColor(0x22000000);
            // This rounded drawable replaces the plain color set on the line above as the
            // background.
            expiredLayou1t.setBackgroundDrawable(gd);
            expiredLayou1t.setGravity(Gravity.CENTER_HORIZONTAL); 
            expiredLayout.addView(expiredLayou1t, expiredLp);
            
            LinearLayout.LayoutParams expireTextLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            expireTextLp.gravity = Gravity.CENTER_VERTICAL;
            TextView expiredText = new TextView(context);
            expiredText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            expiredText.setTextColor(0xffffffff);
            expiredText.setText("你的定制已过期");
            expiredLayou1t.addView(expiredText, expireTextLp);
            
            LinearLayout.LayoutParams expireRightLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            expireRightLp.gravity = Gravity.CENTER_VERTICAL;
            expireRightLp.leftMargin = Utils.getRealPixel2(8);
            TextView expiredRightText = new TextView(context);
            expiredRightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            expiredRightText.setTextColor(0xffff9920);
            expiredRightText.setText("点击查看");
            expiredLayou1t.addView(expiredRightText, expireRightLp);
        }

        @Override
        public void onClick(View v) {
            // Unlike the right-hand card, this opens the details page without checking upload
            // state. A message without a type id does nothing on tap.
            if (chatMsg != null && !TextUtils.isEmpty(chatMsg.typeId)) {
                CustomizeDetailsPage customizeDetails = new CustomizeDetailsPage(getContext());
                customizeDetails.setCustomizeId(chatMsg.typeId);
                Main.getInstance().popupPage(customizeDetails);
            }
        }

        @Override
        public void setIcon(Bitmap bm) {
            setIconBitmap(bm);
        }

        /**
         * This card shows no send state, so state changes are ignored.
         */
        @Override
        public void setMessageState(MessageState state) {

        }

        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            // A null message is ignored, and the row keeps whatever it showed before.
            if (msg != null) {
                this.chatMsg = msg;
                setTime(msg.time);
                // When msg.type is 1 the avatar belongs to the logged-in user, otherwise to the
                // sender uid. The sequence number is passed as a string.
                setUserId(msg.type == 1 ? Configure.getLoginUid() : msg.uid, "" + msg.msgSeq);
                descText.setText(msg.typeDes);
                if(!TextUtils.isEmpty(chatMsg.typeState) && "13".equals(chatMsg.typeState)){
            		expiredLayout.setVisibility(VISIBLE);
            		cardLayout.setVisibility(GONE);
            		setIconVisibility(View.GONE);
            	}else{
            		expiredLayout.setVisibility(GONE);
            		cardLayout.setVisibility(VISIBLE);
            		setIconVisibility(View.VISIBLE);
            	}
                if (!TextUtils.isEmpty(msg.price) && !msg.price.equals("null")) {
                	if(msg.price.contains("元")){
                		priceText.setText(msg.price);
                	}else{
                		priceText.setText(msg.price+"元");
                	}
                } else {
                    TextUtils.isEmpty("0元");
                }
                String customizeStateStr = "";
                if(!TextUtils.isEmpty(msg.typeState) && !msg.typeState.equals("null")){
                	customizeStateStr = CustomizeData.getStateStr(msg.typeState);
                	if(TextUtils.isEmpty(customizeStateStr)){//容错处理
                		customizeStateStr = "【" + msg.typeState.replace("[", "").replace("]", "") + "】" ;
                	}
                }
                stateText.setText(customizeStateStr + msg.content);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            ChatAdapter.this.showPopupWindow(v, chatMsg);
            return true;
        }

        @Override
        public void dispalyTime(boolean display) {
            setTimeVisibility(display);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return chatMsg;
        }
    }
}
