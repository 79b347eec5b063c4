package com.gardenix.msgs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.home.UserCenterPage;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.request.bean.User;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public abstract class ChatAdapter extends BaseAdapter{
    private Context context;
    private View.OnClickListener clickListener;

    /**
     * Per-message display state passed to BaseAction.setMessageState.
     */
    public enum MessageState {NORMAL, SEND_FAIL, LOAD_FAIL, SENDING, LOADING}
    private final String chatKey;
    private int iconMargin;
    private int avatarSize;
    private int avatarSize2;
    /**
     * Shared contract of the row views so the adapter can drive any row the same way: avatar, time
     * label, bound message and send/load state.
     */
    public interface BaseAction extends View.OnClickListener, View.OnLongClickListener{
        public void setIcon(Bitmap iconBitmap);
        public void dispalyTime(boolean displayTime);
        public void setMqttChatMsg(MQTTChatMsg msg);
        public void setMessageState(MessageState status);
        public MQTTChatMsg getItemInfo();
    }


    /**
     * Centred single-line time label, at most half the screen wide, cut at the end when longer.
     */
    private class TimeTextView extends TextView {
        public TimeTextView(Context context) {
            super(context);
            applyStyle(context);
        }

        private void applyStyle(Context context) {
            setGravity(Gravity.CENTER);
            setMaxWidth(Utils.getScreenW()/2);
            int padding = Utils.getRealPixel2(10);
            setPadding(padding, 0, padding, 0);
            setSingleLine();
            setBackgroundResource(0);
            setTextColor(0xffbbbbbb);
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            setEllipsize(TextUtils.TruncateAt.END);
        }

        public void setTime2(long timestamp) {
            // The timestamp is taken in seconds and scaled to milliseconds before formatting, so
            // 90 becomes 90000. Passing milliseconds here would scale it a second time.
            String txt = formatTime(timestamp * 1000);
            setText(txt);
        }
    }

    private class SpacerView extends View {

        public SpacerView(Context context) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Holds the sending spinner and the resend button at the same spot. The show methods keep at
     * most one of them visible, and the whole indicator starts hidden.
     */
    private class ProgressIndicator extends RelativeLayout{
        private MessageProgressBar progressBar;
        private ImageView resendIcon;
        public ProgressIndicator(Context context) {
            super(context);
            initView(context);
            setVisibility(GONE);
        }

        private void initView(Context context) {
            int padding = Utils.getRealPixel2(10);
            setPadding(padding, 0, padding, Utils.getRealPixel2(20));
            RelativeLayout.LayoutParams lp = new LayoutParams(Utils.getRealPixel2(30), Utils.getRealPixel2(30));
            resendIcon = new ImageView(context);
            resendIcon.setBackgroundDrawable(Utils.newSelector(context, R.drawable.resend_icon_failed_default, R.drawable.resend_icon_failed_hover));
            resendIcon.setVisibility(GONE);
            addView(resendIcon, lp);

            lp = new LayoutParams(Utils.getRealPixel2(40), Utils.getRealPixel2(40));
            progressBar = new MessageProgressBar(context);
            progressBar.setVisibility(GONE);
            progressBar.setProgerssAnimation(R.drawable.chat_progressbar_anim);
            addView(progressBar, lp);
        }

        public void showSending(){
            setVisibility(VISIBLE);
            resendIcon.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
        }

        public void setResendListener(OnClickListener listener) {
            resendIcon.setOnClickListener(listener);
        }

        public void showResend() {
            setVisibility(VISIBLE);
            resendIcon.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }

        /**
         * Hides only the container. The children keep their visibility until the next showSending
         * or showResend.
         */
        public void hide() {
            setVisibility(GONE);
        }
    }

    private class AvatarView extends RoundedImageView{
        private String userId;
        public AvatarView(Context context) {
            super(context);
            initView(context);
        }

        private void initView(final Context context) {
            setScaleType(ScaleType.CENTER_CROP);
            setCornerRadius(Utils.getRealPixel2(10));
            setBorderWidth(1.0F);
            setBorderColor(0);
            setMutateBackground(true);
            setOval(true);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty id makes the avatar ignore clicks.
                    if (TextUtils.isEmpty(userId)) {
                        return;
                    }
                    // A true result counts as handled, and no user page is opened.
                    if (onClickUserIcon(v, userId)) {
                        return;
                    }
                    UserCenterPage userCenter = new UserCenterPage(getContext());
                    userCenter.setUserInfo(userId);
                    Main.getInstance().popupPage(userCenter, true);
                }
            });
        }

        public void setUserId2(String userId) {
            this.userId = userId;
        }
    }

    private class ConsultBaseLayout extends RelativeLayout{
        private TimeTextView timeView;
        private RelativeLayout contentLayout;
        private AvatarView avatarView;
        private TextView nameView;
        private RelativeLayout extraContainer;
        private TextView roleView;
        private GradientDrawable roleBackground;

        public ConsultBaseLayout(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(45));
            lp.addRule(CENTER_HORIZONTAL);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.topMargin = Utils.getRealPixel2(25);
            timeView = new TimeTextView(context);
            timeView.setId(Utils.generateViewId());
            timeView.setVisibility(View.GONE);
            super.addView(timeView, lp);

            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = Utils.getRealPixel2(5);
            lp.addRule(BELOW, timeView.getId());
            contentLayout = new RelativeLayout(context);
            contentLayout.setId(Utils.generateViewId());
            super.addView(contentLayout, lp);

            // The avatar sits on the right with the name row left of it, mirroring ChatBaseLayout.
            lp = new LayoutParams(avatarSize, avatarSize);
            lp.addRule(ALIGN_PARENT_RIGHT);
            lp.rightMargin = iconMargin;
            avatarView = new AvatarView(context);
            avatarView.setId(Utils.generateViewId());
            contentLayout.addView(avatarView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(LEFT_OF, avatarView.getId());
            lp.bottomMargin = Utils.getRealPixel2(5);
            lp.rightMargin = Utils.getRealPixel2(10);

            RelativeLayout nameLayout = new RelativeLayout(context);
            nameLayout.setId(Utils.generateViewId());
            contentLayout.addView(nameLayout, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_VERTICAL);
            lp.leftMargin = Utils.getRealPixel2(10);
            nameView = new TextView(context);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            nameView.setTextColor(0xff666666);
            nameView.setSingleLine();
            // Names are cut at 15 characters with no ellipsis. ChatBaseLayout limits by width and
            // ends with an ellipsis.
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(15);
            nameView.setFilters(filters);
            nameView.setId(Utils.generateViewId());
            nameLayout.addView(nameView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(26));
            lp.addRule(CENTER_VERTICAL);
            lp.leftMargin = Utils.getRealPixel2(10);
            lp.addRule(RIGHT_OF, nameView.getId());
            roleView = new TextView(context);
            roleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            roleView.setTextColor(0xffffffff);
            roleView.setGravity(Gravity.CENTER_VERTICAL);
            roleView.setPadding(Utils.getRealPixel2(8), 0, Utils.getRealPixel2(8), 0);
            roleView.setId(Utils.generateViewId());
            nameLayout.addView(roleView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_VERTICAL);
            lp.addRule(LEFT_OF, avatarView.getId());
            lp.addRule(BELOW, nameLayout.getId());
            lp.rightMargin = avatarSize2;
            extraContainer = new RelativeLayout(context);
            contentLayout.addView(extraContainer, lp);

            // Starts out showing the logged-in user's name, role and avatar id until setUserId is
            // called again.
            setUserId(Configure.getLoginUid());
        }

        /**
         * Overridden so callers put message content into extraContainer, not this layout. initView
         * therefore uses super.addView for the time view and the content layout; this.addView
         * there would reach extraContainer while it is still null.
         */
        public void addView(View child, LayoutParams params) {
            extraContainer.addView(child, params);
        }

        public void setIconBitmap(Bitmap bitmap) {
            avatarView.setImageBitmap(bitmap);
        }
        public void setIconVisibility(int vis) {
            avatarView.setVisibility(vis);
        }
        public void setTime(long time) {
            timeView.setTime2(time);
        }
        /**
         * The content row's top margin shifts with the time label: 5 scaled px just below a
         * visible label, 40 from the top when the label is gone, so rows keep their spacing either
         * way.
         */
        public void setTimeVisibility(boolean visivility) {
            timeView.setVisibility(visivility ? VISIBLE : GONE);
            LayoutParams lp = (LayoutParams) contentLayout.getLayoutParams();
            lp.topMargin = visivility ? Utils.getRealPixel2(5) : Utils.getRealPixel2(40);
            contentLayout.setLayoutParams(lp);
        }

        public void setUserId(String userId) {
            avatarView.setUserId2(userId);
            User user = getUserInfo(userId);
            if (user != null) {
                nameView.setText(user.nickname);
                nameView.setVisibility(!TextUtils.isEmpty(user.nickname) ? VISIBLE : GONE);
                // The badge shows only for the admin or manager role. Admin gets "讲师" and manager
                // gets "管理员"; any other role hides the badge and sets empty text.
                roleView.setVisibility((!TextUtils.isEmpty(user.user_role) && (
                        (GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(user.user_role))
                                || (GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(user.user_role)))) ? VISIBLE : GONE);
                roleView.setText(
                        GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(user.user_role)
                                ? "讲师"
                                : (GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(user.user_role) ? "管理员" : ""));

                // One drawable is created on first use and reused. Each call only recolours it:
                // manager 0xff3fd1be, admin 0xff6e97fe, anything else transparent.
                if(roleBackground == null){
                    roleBackground = new GradientDrawable();
                    roleBackground.setCornerRadius(Utils.getRealPixel2(5));

                }
                roleBackground.setColor(GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(user.user_role) ? 0xff3fd1be :(GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(user.user_role) ? 0xff6e97fe : Color.TRANSPARENT));
                roleView.setBackground(roleBackground);
            } else {
                nameView.setVisibility(GONE);
                roleView.setVisibility(GONE);
            }
        }
    }

    private class ChatBaseLayout extends RelativeLayout{
        private TimeTextView timeView;
        private RelativeLayout contentLayout;
        private AvatarView avatarView;
        private TextView nameView;
        private RelativeLayout extraContainer;
        private TextView roleView;
        private GradientDrawable roleBackground;

        public ChatBaseLayout(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(45));
            lp.addRule(CENTER_HORIZONTAL);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.topMargin = Utils.getRealPixel2(25);
            timeView = new TimeTextView(context);
            timeView.setId(Utils.generateViewId());
            timeView.setVisibility(View.GONE);
            super.addView(timeView, lp);

            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = Utils.getRealPixel2(5);
            lp.addRule(BELOW, timeView.getId());
            contentLayout = new RelativeLayout(context);
            contentLayout.setId(Utils.generateViewId());
            super.addView(contentLayout, lp);

            // The avatar sits at the left edge; the name row and extraContainer sit to its right.
            lp = new LayoutParams(avatarSize, avatarSize);
            lp.leftMargin = iconMargin;
            avatarView = new AvatarView(context);
            avatarView.setId(Utils.generateViewId());
            contentLayout.addView(avatarView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RIGHT_OF, avatarView.getId());
            lp.bottomMargin = Utils.getRealPixel2(5);

            RelativeLayout nameLayout = new RelativeLayout(context);
            nameLayout.setId(Utils.generateViewId());
            contentLayout.addView(nameLayout, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_VERTICAL);
            lp.leftMargin = Utils.getRealPixel2(10);
            nameView = new TextView(context);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            nameView.setTextColor(0xff666666);
            nameView.setSingleLine();
            nameView.setMaxWidth(Utils.getRealPixel2(280));
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setId(Utils.generateViewId());
            nameLayout.addView(nameView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(26));
            lp.addRule(CENTER_VERTICAL);
            lp.leftMargin = Utils.getRealPixel2(10);
            lp.addRule(RIGHT_OF, nameView.getId());
            roleView = new TextView(context);
            roleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            roleView.setTextColor(0xffffffff);
            roleView.setGravity(Gravity.CENTER_VERTICAL);
            roleView.setPadding(Utils.getRealPixel2(8), 0, Utils.getRealPixel2(8), 0);
            roleView.setId(Utils.generateViewId());
            nameLayout.addView(roleView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_VERTICAL);
            lp.addRule(RIGHT_OF, avatarView.getId());
            lp.addRule(BELOW, nameLayout.getId());
            lp.leftMargin = avatarSize2;
            extraContainer = new RelativeLayout(context);
            contentLayout.addView(extraContainer, lp);
        }

        /**
         * Overridden so callers put message content into extraContainer, not this layout. initView
         * therefore uses super.addView for the time view and the content layout, since
         * extraContainer is still null at that point.
         */
        public void addView(View child, LayoutParams params) {
            extraContainer.addView(child, params);
        }

        public void setIconBitmap(Bitmap bitmap) {
            avatarView.setImageBitmap(bitmap);
        }
        public void setIconVisibility(int vis) {
            avatarView.setVisibility(vis);
        }
        public void setTime(long time) {
            timeView.setTime2(time);
        }
        /**
         * The content row's top margin shifts with the time label: 5 scaled px just below a
         * visible label, 40 from the top when the label is gone, so rows keep their spacing either
         * way.
         */
        public void setTimeVisibility(boolean visivility) {
            timeView.setVisibility(visivility ? VISIBLE : GONE);
            LayoutParams lp = (LayoutParams) contentLayout.getLayoutParams();
            lp.topMargin = visivility ? Utils.getRealPixel2(5) : Utils.getRealPixel2(40);
            contentLayout.setLayoutParams(lp);
        }

        public void setUserId(String userId, String to) {
            avatarView.setUserId2(userId);
            User user = getUserInfo(userId);
            if (user != null) {
                nameView.setText(user.nickname);
                nameView.setVisibility(!TextUtils.isEmpty(user.nickname) ? VISIBLE : GONE);
                roleView.setVisibility((!TextUtils.isEmpty(user.user_role) && (
                        (GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(user.user_role))
                                || (GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(user.user_role)))) ? VISIBLE : GONE);
                roleView.setText(
                        GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(user.user_role)
                                ? "讲师"
                                : (GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(user.user_role) ? "管理员" : ""));

                // One drawable is created on first use and reused. Each call only recolours it:
                // manager 0xff3fd1be, admin 0xff6e97fe, anything else transparent.
                if(roleBackground == null){
                    roleBackground = new GradientDrawable();
                    roleBackground.setCornerRadius(Utils.getRealPixel2(5));

                }
                roleBackground.setColor(GroupListData.GroupData.USER_IDENTIFY_MANAGER.equals(user.user_role) ? 0xff3fd1be :(GroupListData.GroupData.USER_IDENTIFY_ADMIN.equals(user.user_role) ? 0xff6e97fe : Color.TRANSPARENT));
                roleView.setBackground(roleBackground);
            } else {
                nameView.setVisibility(GONE);
                roleView.setVisibility(GONE);
            }
        }
    }


    /**
     * Centred single-line notice row, such as a withdrawal notice. It has no avatar and no send
     * state, so those calls do nothing.
     */
    private class SystemTipView extends RelativeLayout implements BaseAction{
        private MQTTChatMsg mqttChatMsg;
        private TimeTextView timeView;
        private TextView contentView;
        public SystemTipView(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xffd8d9dd);
            background.setCornerRadius(Utils.getRealPixel2(25));
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(45));
            lp.addRule(CENTER_HORIZONTAL);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.topMargin = Utils.getRealPixel2(25);
            timeView = new TimeTextView(context);
            timeView.setId(Utils.generateViewId());
            timeView.setVisibility(View.GONE);
            super.addView(timeView, lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(50));
            lp.topMargin = Utils.getRealPixel2(13);
            lp.addRule(BELOW, timeView.getId());
            lp.addRule(CENTER_HORIZONTAL);
            contentView = new TextView(context);
            contentView.setGravity(Gravity.CENTER_VERTICAL);
            contentView.setBackgroundDrawable(background);
            contentView.setTextColor(0xffffffff);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            contentView.setMinHeight(Utils.getRealPixel2(50));
            contentView.setPadding(Utils.getRealPixel2(25), 0, Utils.getRealPixel2(25), 0);
            // Width is capped at screen width minus 100 scaled px so the rounded pill keeps a
            // margin on both sides.
            contentView.setMaxWidth(Utils.getScreenW()-Utils.getRealPixel2(100));
            contentView.setGravity(Gravity.CENTER_VERTICAL);
            contentView.setSingleLine();
            super.addView(contentView, lp);
        }

        @Override
        public void setIcon(Bitmap iconBitmap) {}

        @Override
        public void dispalyTime(boolean displayTime) {
            if(displayTime){
                LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
                lp.topMargin = Utils.getRealPixel2(13);
                contentView.setLayoutParams(lp);
            } else {
                LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
                lp.topMargin =Utils.getRealPixel2(40);
                contentView.setLayoutParams(lp);
            }
            timeView.setVisibility(displayTime ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            // A null message is stored but leaves the text and time already shown unchanged.
            mqttChatMsg = msg;
            if (msg != null) {
                // A withdrawn message is shown as a notice naming who withdrew it
                if (!TextUtils.isEmpty(msg.typeState) && msg.typeState.equals("withdraw")) {
                    // Type 1 always shows the self notice without a user lookup. Any other type
                    // looks up the sender and compares it with the logged-in uid.
                    if (1 == msg.type) {
                        contentView.setText("你撤回了一条消息");
                    } else {

                        User user = getUserInfo(msg.uid);
                        if (user != null) {
                            if (user.user_id.equals(Configure.getLoginUid())) {
                                contentView.setText("你撤回了一条消息");
                            } else {
                                // Nicknames over 7 characters are cut to 7 plus "...", so a
                                // 10-character name shows its first 7 characters and then "...".
                                // An empty nickname gives an empty name before the notice text.
                                String tempName = TextUtils.isEmpty(user.nickname) ? "" : (user.nickname.length() <= 7 ? user.nickname : user.nickname.substring(0, 7) + "...");
                                contentView.setText(tempName + " 撤回了一条消息");
                            }

                        } else {
                            // With no user info for the sender, the raw message content is shown
                            // in place of a withdrawal notice.
                            contentView.setText(msg.content);
                        }
                    }
                } else {
                    contentView.setText(msg.content);
                }
                // msg.time goes through setTime2, so it must be in seconds.
                timeView.setTime2(msg.time);
            }
        }

        @Override
        public void setMessageState(MessageState status) {}

        @Override
        public MQTTChatMsg getItemInfo() {
            return mqttChatMsg;
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }
}
