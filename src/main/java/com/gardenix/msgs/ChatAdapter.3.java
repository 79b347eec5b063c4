package com.gardenix.msgs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.ctrls.HighlightTextView;
import com.gardenix.msgs.consult.HongBaoPage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Abstract list adapter for chat rows. Each row view implements BaseAction so the adapter can bind
 * messages and toggle time display the same way for every row type.
 */
public abstract class ChatAdapter extends BaseAdapter {
    public enum MessageState{
        NORMAL,
        SEND_FAIL,//发送失败
        LOAD_FAIL,//加载失败
        SENDING,
        LOADING,
    }

    /**
     * Contract shared by every chat row: bind a message, show or hide its time, show an avatar and
     * a send/load state, and hand back the bound message.
     */
    public interface BaseAction extends OnClickListener, OnLongClickListener {
        public void dispalyTime(boolean visibility);
        public void setMessageState(MessageState status);
        public void setIcon(Bitmap bitmap);
        public void setMqttChatMsg(MQTTChatMsg msg);
        public MQTTChatMsg getItemInfo();
    }

    private final String chatKey;
    private Context context;
    private int avatarSize2;
    private OnClickListener clickListener;

    /**
     * Centred, single-line grey time label used above a row.
     */
    private class TimeTextView extends TextView {

        public TimeTextView(Context context) {
            super(context);
            applyStyle(context);
        }

        private void applyStyle(Context context) {
            setGravity(Gravity.CENTER);
            // The label is capped at half the screen width and ellipsized at the end on its single
            // line.
            setMaxWidth(Utils.getScreenW()/2);
            setPadding(Utils.getRealPixel2(10), 0, Utils.getRealPixel2(10),0);
            setSingleLine();
            setBackgroundResource(0);
            setTextColor(0xffbbbbbb);
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            setEllipsize(TruncateAt.END);
        }

        //timeSecons
        public void setTime2(long time) {
            // The argument is in seconds and formatMsgTime takes milliseconds. For example,
            // 1500000000 becomes 1500000000000.
            setText(ChatAdapter.this.formatMsgTime(1000L * time));
        }

    }

    /**
     * Transparent view with no content of its own.
     */
    private class SpacerView extends View {

        public SpacerView(Context context) {
            super(context);
            setBackgroundColor(0);
        }

    }

    /**
     * Consult card drawn to the right, with a top section holding the title and content and a
     * bottom strip holding the type description. For typeState "7" it is replaced by a centred
     * rounded button.
     */
    private class ConsultCardItem extends ConsultBaseLayout implements BaseAction {
        private MQTTChatMsg msg;
        private TextView titleView, contentView, typeDesView;
        private LinearLayout consultButtonLayout;
        private HighlightTextView consultButtonText;
        private LinearLayout contentLayout3;
        public ConsultCardItem(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            contentLayout3 = new LinearLayout(context);
            contentLayout3.setOrientation(LinearLayout.VERTICAL);
            // Click and long-click are set on the card container, not on the whole item, so only
            // the card area reacts.
            contentLayout3.setOnClickListener(this);
            contentLayout3.setOnLongClickListener(this);
            addView(contentLayout3, mlp);

            // The top and bottom parts share the fixed 475 width so their two background pieces
            // line up as one card.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(475), LayoutParams.WRAP_CONTENT);
            RelativeLayout topLayout = new RelativeLayout(context);
            topLayout.setBackgroundResource(R.drawable.chat_right_consult_top);
            contentLayout3.addView(topLayout, llp);

            mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ImageView consultIconView = new ImageView(context);
            consultIconView.setImageResource(R.drawable.chat_consult_icon);
            // Generated ids are needed because the title and content use RIGHT_OF and BELOW rules
            // that point at these views.
            consultIconView.setId(Utils.generateViewId());
            topLayout.addView(consultIconView, mlp);

            mlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mlp.addRule(RelativeLayout.RIGHT_OF, consultIconView.getId());
            mlp.leftMargin = Utils.getRealPixel2(16);
            mlp.topMargin = Utils.getRealPixel2(7);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            // The content view is placed BELOW the title, so the title needs an id.
            titleView.setId(Utils.generateViewId());
            titleView.setTextColor(0xffffffff);
            titleView.setSingleLine();
            titleView.setEllipsize(TruncateAt.END);
            topLayout.addView(titleView, mlp);

            mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mlp.addRule(RelativeLayout.RIGHT_OF, consultIconView.getId());
            mlp.addRule(RelativeLayout.BELOW, titleView.getId());
            mlp.topMargin = Utils.getRealPixel2(8);
            mlp.leftMargin = Utils.getRealPixel2(16);
            contentView = new TextView(context);
            contentView.setSingleLine();
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            contentView.setTextColor(0xfffafafa);
            contentView.setId(Utils.generateViewId());
            topLayout.addView(contentView, mlp);

            // The bottom strip has a fixed height of 50, and the type description is centred
            // vertically in it.
            llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(475), Utils.getRealPixel2(50));
            RelativeLayout btmLayout = new RelativeLayout(context);
            btmLayout.setBackgroundResource(R.drawable.chat_right_consult_btm);
            contentLayout3.addView(btmLayout, llp);

            mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mlp.addRule(RelativeLayout.CENTER_VERTICAL);
            mlp.leftMargin = Utils.getRealPixel2(15);
            typeDesView = new TextView(context);
            typeDesView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            typeDesView.setTextColor(0xffaaaaaa);
            typeDesView.setSingleLine();
            typeDesView.setEllipsize(TruncateAt.END);
            btmLayout.addView(typeDesView, mlp);

            RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(56));
            plp.addRule(RelativeLayout.CENTER_IN_PARENT);
            consultButtonLayout = new LinearLayout(context);
            // The button row is added to this item, not to contentLayout3, so it stays visible
            // when the card is hidden. It starts GONE and setMqttChatMsg shows either it or the
            // card.
            consultButtonLayout.setVisibility(GONE);
            consultButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            consultButtonLayout.setOnClickListener(this);
            addView(consultButtonLayout, plp);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0xffd8d9dd);
            gd.setCornerRadius(Utils.getRealPixel2(28));

            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(56));
            llp.gravity = Gravity.CENTER_HORIZONTAL;
            LinearLayout layout = new LinearLayout(context);
            layout.setPadding(Utils.getRealPixel2(18), 0, Utils.getRealPixel2(18), 0);
            layout.setBackgroundDrawable(gd);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            consultButtonLayout.addView(layout, llp);

            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            consultButtonText = new HighlightTextView(context);
            consultButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
            consultButtonText.setTextColor(0xffffffff);
            consultButtonText.setHighlightText("讨教");
            consultButtonText.setHighlightTextColor(0xffffa530);
            layout.addView(consultButtonText, llp);
        }

        @Override
        public void setIcon(Bitmap bitmap) {
            setIconBitmap(bitmap);
        }

        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            if (msg != null) {
                this.msg = msg;
                setTime(msg.time);
                typeDesView.setText(msg.typeDes);
                titleView.setText(msg.cardTitle);
                contentView.setText(msg.content);
                consultButtonText.setText(msg.content);
                // Only a typeState of exactly "7" swaps the card for the centred button and hides
                // the icon. Null, empty or any other value shows the card. Both branches set all
                // three visibilities because recycled rows keep whatever the previous message set.
                if (!TextUtils.isEmpty(this.msg.typeState) && "7".equals(this.msg.typeState)) {
                    consultButtonLayout.setVisibility(VISIBLE);
                    contentLayout3.setVisibility(GONE);
                    setIconVisibility(GONE);
                } else {
                    consultButtonLayout.setVisibility(GONE);
                    contentLayout3.setVisibility(VISIBLE);
                    setIconVisibility(VISIBLE);
                }
            }
        }

        /**
         * Status is ignored; this card has no send or load indicator.
         */
        @Override
        public void setMessageState(MessageState status) {

        }

        @Override
        public void dispalyTime(boolean visibility) {
            setTimeVisibility(visibility);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return msg;
        }

        @Override
        public void onClick(View v) {
            // Both the card and the button row route here. A missing or empty typeId makes the tap
            // do nothing.
            if (msg != null && !TextUtils.isEmpty(msg.typeId))  {
                HongBaoPage hongbaoPage = new HongBaoPage(getContext());
                hongbaoPage.setConsultId(msg.typeId);
                Main.getInstance().popupPage(hongbaoPage, true);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The message passed on may be null if nothing is bound yet. Returning true consumes
            // the long press, so no click follows it.
            ChatAdapter.this.showPopupWindow(v, msg);
            return true;
        }
    }

    /**
     * Full-width system card with no avatar: title, content, an optional list of detail lines and
     * a bottom row with description and arrow. Tapping it opens msg.url.
     */
    private class LinkCardItem extends RelativeLayout implements BaseAction {
        private MQTTChatMsg msg;
        private TextView titleView, contentView, desView;
        private LinearLayout subItemsLayout;
        private TimeTextView timeLabel;

        public LinkCardItem(Context context) {
            super(context);
            buildLayout(context);
            setOnClickListener(this);
        }

        /**
         * Compares the yyyy.MM.dd strings of the message time and now, in the device's default
         * time zone. A message from the same day shows only "HH:mm", and any other day shows
         * "yyyy.MM.dd HH:mm". New formatters are built on each call because SimpleDateFormat holds
         * mutable state.
         */
        @SuppressLint("SimpleDateFormat")
        private String formatTime(long time) {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy.MM.dd");
            String timeSt1 = sdf1.format(time);
            String dateSt1 = sdf1.format(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
            if (timeSt1.equals(dateSt1)) {
                sdf = new SimpleDateFormat("HH:mm");
            }
            String date = sdf.format(time);
            return date;
        }

        private void buildLayout(Context context) {
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    Utils.getRealPixel2(45));
            parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
            parms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            parms.topMargin = Utils.getRealPixel2(70);

            timeLabel = new TimeTextView(context);
            timeLabel.setId(Utils.generateViewId());
            // Hidden until dispalyTime(true) is called, so rows show the time only when the
            // adapter asks.
            timeLabel.setVisibility(GONE);
            addView(timeLabel, parms);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0xffffffff);
            gd.setStroke(1, 0xffe2e2e2);
            gd.setCornerRadius(Utils.getRealPixel2(10));

            parms = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The card is anchored below the time label and keeps 40 on each side of the full
            // width.
            parms.addRule(RelativeLayout.BELOW, timeLabel.getId());
            parms.leftMargin = parms.rightMargin = Utils.getRealPixel2(40);
            parms.topMargin = Utils.getRealPixel2(40);
            LinearLayout mLayout = new LinearLayout(context);
            mLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
            mLayout.setPadding(Utils.getRealPixel2(27), Utils.getRealPixel2(25), Utils.getRealPixel2(27), 0);
            mLayout.setBackground(gd);
            addView(mLayout, parms);

            android.widget.LinearLayout.LayoutParams paramsy = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            titleView.setTextColor(0xff333333);
            mLayout.addView(titleView, paramsy);


            paramsy = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsy.topMargin = Utils.getRealPixel2(10);
            contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
            contentView.setTextColor(0xff666666);
            mLayout.addView(contentView, paramsy);


            paramsy = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            subItemsLayout = new LinearLayout(context);
            subItemsLayout.setOrientation(LinearLayout.VERTICAL);
            mLayout.addView(subItemsLayout, paramsy);

            paramsy = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,Utils.getRealPixel2(70));
            paramsy.topMargin = Utils.getRealPixel2(25);
            RelativeLayout bottomLayout = new RelativeLayout(context);
            mLayout.addView(bottomLayout, paramsy);

            RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mlp.addRule(RelativeLayout.CENTER_VERTICAL);
            desView = new TextView(context);
            desView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
            desView.setTextColor(0xff999999);
            desView.setSingleLine();
            desView.setEllipsize(TruncateAt.END);
            bottomLayout.addView(desView, mlp);

            mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mlp.addRule(RelativeLayout.CENTER_VERTICAL);
            mlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ImageView arrowView = new ImageView(context);
            arrowView.setImageResource(R.drawable.framework_arrow_right_gray);
            bottomLayout.addView(arrowView, mlp);

            // A 1-pixel-high view along the top of the bottom row acts as the divider above the
            // description and arrow.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            View lineView = new View(context);
            lineView.setBackgroundColor(0xffebebeb);//235
            bottomLayout.addView(lineView, lp);
        }

        /**
         * The link card has no avatar, so the bitmap is ignored.
         */
        @Override
        public void setIcon(Bitmap bitmap) {

        }

        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            if (msg != null) {
                this.msg = msg;
                titleView.setText(msg.cardTitle);
                contentView.setText(msg.content);
                desView.setText(msg.des);
                // msg.time is in seconds and formatTime takes milliseconds, hence the factor of
                // 1000.
                timeLabel.setText(formatTime(this.msg.time*1000l));

                // This hides the list for a null or empty detail string. bindSubItems returns
                // early on that input, so only this line clears an older binding. For a non-empty
                // string, bindSubItems decides visibility again from the parsed count.
                subItemsLayout.setVisibility(TextUtils.isEmpty(this.msg.systemMsgDetail) ? View.GONE : View.VISIBLE);
                bindSubItems(this.msg.systemMsgDetail);
            }
        }

        @Override
        public void setMessageState(MessageState status) {

        }

        @Override
        public void dispalyTime(boolean visibility) {
            timeLabel.setVisibility(visibility ? VISIBLE : GONE);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return msg;
        }

        @Override
        public void onClick(View v) {
            // Only a null url is skipped, so an empty string is still passed to openLink.
            if (msg != null && msg.url != null) {
                Main.getInstance().openLink(msg.url);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

        /**
         * Reads msg.systemMsgDetail from the field, not the parameter, so this.msg must already be
         * set; setMqttChatMsg assigns it first. The string is parsed as a JSON array of strings.
         * Malformed JSON makes Gson throw, and nothing here catches it.
         */
        private void bindSubItems(String systemMsgDetail) {
            if (!TextUtils.isEmpty(msg.systemMsgDetail)) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<String>>(){}.getType();
                List<String> items = gson.fromJson(msg.systemMsgDetail, type);
                // A JSON "null" or "[]" hides the whole list but leaves the old rows in place,
                // still holding their previous text.
                if (items != null && items.size() > 0) {
                    subItemsLayout.setVisibility(View.VISIBLE);
                } else {
                    subItemsLayout.setVisibility(View.GONE);
                }
                if (items != null && items.size() > 0) {
                    int itemCount = items.size();
                    int subCount = subItemsLayout.getChildCount();
                    // numContents is the larger of the item count and the existing child count, so
                    // every reused row is either refilled or hidden.
                    int numContents = itemCount;
                    if (numContents > subCount) {
                        numContents = itemCount;
                    } else {
                        numContents = subCount;
                    }
                    for (int i = 0; i < numContents; i++) {
                        // This branch is chosen by the child count taken before the loop. If there
                        // are more items than rows, existing rows are refilled and new TextViews
                        // are appended. For example, 2 rows and 4 items refill rows 0 and 1 and
                        // add rows 2 and 3.
                        if (numContents > subCount) {
                            if (i < subItemsLayout.getChildCount()) {
                                TextView childText = (TextView) subItemsLayout.getChildAt(i);
                                childText.setText(items.get(i));
                                childText.setVisibility(View.VISIBLE);
                            } else {
                                android.widget.LinearLayout.LayoutParams paramsy = new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                paramsy.topMargin = Utils.getRealPixel2(10);
                                TextView tempView = new TextView(getContext());
                                tempView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
                                tempView.setTextColor(0xff666666);
                                tempView.setText(items.get(i));
                                subItemsLayout.addView(tempView, paramsy);
                            }
                        } else {
                            // If rows are at least as many as items, surplus rows are hidden, not
                            // removed, so later bindings can reuse them. For example, 5 rows and 3
                            // items show rows 0 to 2 and set rows 3 and 4 to GONE.
                            TextView childText = (TextView) subItemsLayout.getChildAt(i);
                            if (i < items.size()) {
                                childText.setVisibility(View.VISIBLE);
                                childText.setText(items.get(i));
                            } else {
                                childText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Left-side bubble card with title, divider, content and an optional list of detail lines.
     * Tapping it opens msg.url.
     */
    private class LeftCardItem2 extends ChatBaseLayout implements BaseAction{
        private TextView titleView, contentView;
        private LinearLayout subItemsLayout;
        private MQTTChatMsg msg;

        public LeftCardItem2(Context context) {
            super(context);
            initView(context);
            setOnClickListener(this);
        }

        private void initView(Context context) {
            // The bubble has a fixed width of 450 and its height follows the title, divider,
            // content and sub-item list.
            RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(450), LayoutParams.WRAP_CONTENT);
            LinearLayout contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setBackgroundResource(R.drawable.chat_l_balloom);
            addView(contentLayout, mlp);

            // The title row has a fixed height of 80 and its text is centred vertically within it.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(80));
            llp.leftMargin = Utils.getRealPixel2(23);
            llp.rightMargin = Utils.getRealPixel2(10);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            titleView.setTextColor(0xff333333);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            contentLayout.addView(titleView, llp);

            llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
            llp.leftMargin = Utils.getRealPixel2(25);
            llp.rightMargin = Utils.getRealPixel2(25);
            View pView = new View(context);
            pView.setBackgroundColor(0xffebebeb);//235
            contentLayout.addView(pView, llp);

            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.topMargin = Utils.getRealPixel2(23);
            llp.bottomMargin = Utils.getRealPixel2(15);
            llp.leftMargin = Utils.getRealPixel2(23);
            llp.rightMargin = Utils.getRealPixel2(23);
            contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
            contentView.setTextColor(0xff666666);
            contentLayout.addView(contentView, llp);


            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.bottomMargin = Utils.getRealPixel2(25);
            llp.leftMargin = Utils.getRealPixel2(23);
            llp.rightMargin = Utils.getRealPixel2(23);
            subItemsLayout = new LinearLayout(context);
            subItemsLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.addView(subItemsLayout, llp);
        }

        /**
         * Same reuse rules as the link card: the field is read rather than the parameter, rows are
         * appended when items outnumber them, surplus rows are set to GONE, and malformed JSON
         * throws.
         */
        private void bindSubItems(String systemMsgDetail) {
            if (!TextUtils.isEmpty(msg.systemMsgDetail)) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<String>>(){}.getType();
                List<String> items = gson.fromJson(msg.systemMsgDetail, type);
                if (items != null && items.size() > 0) {
                    subItemsLayout.setVisibility(View.VISIBLE);
                } else {
                    subItemsLayout.setVisibility(View.GONE);
                }
                if (items != null && items.size() > 0) {
                    int itemCount = items.size();
                    int subCount = subItemsLayout.getChildCount();
                    int numContents = itemCount;
                    if (numContents > subCount) {
                        numContents = itemCount;
                    } else {
                        numContents = subCount;
                    }
                    for (int i = 0; i < numContents; i++) {
                        if (numContents > subCount) {
                            if (i < subItemsLayout.getChildCount()) {
                                TextView childText = (TextView) subItemsLayout.getChildAt(i);
                                childText.setText(items.get(i));
                                childText.setVisibility(View.VISIBLE);
                            } else {
                                android.widget.LinearLayout.LayoutParams paramsy = new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                paramsy.topMargin = Utils.getRealPixel2(10);
                                TextView tempView = new TextView(getContext());
                                tempView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
                                tempView.setTextColor(0xff666666);
                                tempView.setText(items.get(i));
                                subItemsLayout.addView(tempView, paramsy);
                            }
                        } else {
                            TextView childText = (TextView) subItemsLayout.getChildAt(i);
                            if (i < items.size()) {
                                childText.setVisibility(View.VISIBLE);
                                childText.setText(items.get(i));
                            } else {
                                childText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void setIcon(Bitmap bitmap) {
            setIconBitmap(bitmap);
        }


        @Override
        public void setMqttChatMsg(MQTTChatMsg msg) {
            if (msg != null) {
                this.msg = msg;
                titleView.setText(this.msg.cardTitle);
                contentView.setText(this.msg.content);
                setTime(this.msg.time);
                String usrid = msg.uid;
                // For type 1 the logged-in uid is used in place of msg.uid. msgSeq is passed as
                // its string form.
                if (1 == msg.type) {
                    usrid = Configure.getLoginUid();
                }
                setUserId(usrid, msg.msgSeq+"");
                // Hides the list for an empty detail string, because bindSubItems does nothing
                // then. For a non-empty string, bindSubItems decides visibility from the parsed
                // count.
                subItemsLayout.setVisibility(TextUtils.isEmpty(this.msg.systemMsgDetail) ? View.GONE : View.VISIBLE);
                bindSubItems(this.msg.systemMsgDetail);
            }
        }

        @Override
        public void setMessageState(MessageState status) {

        }

        @Override
        public void dispalyTime(boolean visibility) {
            setTimeVisibility(visibility);
        }

        @Override
        public MQTTChatMsg getItemInfo() {
            return msg;
        }

        @Override
        public void onClick(View v) {
            if (msg != null && msg.url != null) {
                Main.getInstance().openLink(msg.url);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }
}
