package com.gardenix.msgs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.gardenix.audio.SpeexPlayer;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.request.bean.User;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatGroupPage extends BasePage {
    boolean isActive;
    boolean isActive2;

    // Pairs a message with its time so a list of messages can be sorted by time
    private class MsgTimeComparator implements Comparator<Object> {
        private MQTTChatMsg msg;
        private long time;

        public MsgTimeComparator() {
        }

        public MsgTimeComparator(MQTTChatMsg msg, long time) {
            this.msg = msg;
            this.time = time;
        }

        @Override
        public int compare(Object paramT1, Object paramT2) {
            // Objects that are not wrappers compare as equal, so they keep their place in a stable
            // sort.
            if (paramT1 instanceof MsgTimeComparator && paramT2 instanceof MsgTimeComparator)
                return (int) (((MsgTimeComparator) paramT1).time - ((MsgTimeComparator) paramT2).time);
            else {
                return 0;
            }

        }
    }

    private RecordVoiceTips recordVoiceTips;
    private TopBar topBar;
    private TextView titleView;
    private MessageProgressBar messageProgressBar;
    private ImageButton actionButton;
    private ImageView groupInfoButton;
    private RelativeLayout bottomContainer;
    private RelativeLayout replyBar;
    private TextView replyText;
    private GroupChatInputLayout inputLayout;
    private PullToRefreshLayout refreshLayout;
    private ListView listView;
    private RelativeLayout emptyLayout;
    private ImageView loadButton;
    private ImageView bottomButton;
    private StatusTips statusTips;
    private BarrageChatLayout barrageLayout;
    private RelativeLayout moveToLiveLayout;
    private ImageView coverImage;
    private CountdownView countdownView;
    private LiveStatusView liveStatusView;
    private Bitmap placeholderBitmap;
    private List<MQTTChatMsg> displayMsgs;
    private List<MQTTChatMsg> cachedMsgs;
    private MessageAdapter loadThread;
    private FileLoader fileLoader;
    private ChatAdapter chatAdapter;
    private SpeexPlayer speexPlayer;
    private String visType;
    private String groupId;
    private boolean isFirstLoad;
    private Bitmap cachedBitmap;
    private MQTTChatMsg playingMsg;
    private int firstVisibleIndex;
    private int totalCount;
    private int lastVisibleIndex;
    private boolean atBottom;
    private String pendingText;
    private static final int CAMERA_REQUEST_CODE = 99;

    /**
     * Returns the time of the first message with msgSeq > 0, or of the last such message when
     * isReverse. If none qualifies, or the match has time 0, it falls back to the time of the
     * first or last entry, and returns 0 for a null or empty list. Example with times/seqs 100/0,
     * 200/5, 300/0: both directions give 200. With every seq 0, forward gives 100 and reverse
     * gives 300.
     */
    private long getLatestMsgTime(List<MQTTChatMsg> cachedMsgs, boolean isReverse) {
        long time = 0;
        if (cachedMsgs != null && cachedMsgs.size() > 0) {
            if (isReverse) {
                for (int i = cachedMsgs.size() - 1; i >= 0; i--) {
                    if (cachedMsgs.get(i).msgSeq > 0) {
                        time = cachedMsgs.get(i).time;
                        break;
                    }
                }
            } else {
                for (MQTTChatMsg chatMsg : cachedMsgs) {
                    if (chatMsg.msgSeq > 0) {
                        time = chatMsg.time;
                        break;
                    }
                }
            }
            if (time == 0) {
                time = isReverse ? cachedMsgs.get(cachedMsgs.size() - 1).time : cachedMsgs.get(0).time;
            }
        }
        return time;
    }

    /**
     * Sorts the given list in place by time, ascending, and returns that same list. Null comes
     * back as null. Collections.sort is stable, so messages with equal times keep their relative
     * order.
     */
    private List<MQTTChatMsg> sortByTime(List<MQTTChatMsg> cachedMsgs) {
        List<MQTTChatMsg> sortedMsgs = cachedMsgs;
        List<MsgTimeComparator> msgs = null;

        if (cachedMsgs != null) {
            msgs = new ArrayList<>();

            for (MQTTChatMsg entry : sortedMsgs) {
                msgs.add(new MsgTimeComparator(entry, entry.time));
            }
            // The no-arg instance only serves as the comparator; the list items are the wrapper
            // instances built above.
            Collections.sort(msgs, new MsgTimeComparator());

            // The wrappers still hold every message, so clearing the caller's list before
            // refilling it loses nothing.
            sortedMsgs.clear();

            for (MsgTimeComparator item : msgs) {
                sortedMsgs.add(item.msg);
            }

        }
        return sortedMsgs;
    }

    private void playNextSound() {
        if (playingMsg != null) {
            // Sorts cachedMsgs in place with the MQTTChatMsg comparator so that "next" means the
            // following position in that order, not arrival order.
            Collections.sort(cachedMsgs, new MQTTChatMsg());
            int nextIndex = -1;

            // equals() may not match the same message after a reload, so fall back to matching by
            // id and take the entry after it.
            if (!cachedMsgs.contains(playingMsg)) {
                for (int i = 0; i < cachedMsgs.size(); i++) {
                    if (cachedMsgs.get(i).id.equals(playingMsg.id)) {
                        nextIndex = i + 1;
                        break;
                    }
                }
            } else {
                nextIndex = cachedMsgs.indexOf(playingMsg) + 1;

                // For the admin view, skip ahead to the first message that is from a group owner,
                // or is of type 1 while the logged-in user is a group owner. If none qualifies,
                // nextIndex ends at size() and playback stops below.
                if (GroupChatInputLayout.VIS_TYPE_ADMIN.equals(visType)) {
                    boolean bePlay;
                    for (
                            ; nextIndex != -1 && cachedMsgs.size() > nextIndex; nextIndex++) {
                        MQTTChatMsg message = cachedMsgs.get(nextIndex);
                        bePlay = message != null
                                && (isGroupOwner(message.uid) || message.type == 1 && isGroupOwner(Configure.getLoginUid()));

                        if (bePlay) {
                            break;
                        }
                    }
                }
            }

            if (nextIndex != -1 && cachedMsgs.size() > nextIndex) {
                boolean play = playSound(cachedMsgs.get(nextIndex));

                // If playSound declines, leave the player and the tip untouched rather than
                // stopping them.
                if (!play) {
                    return;
                }
                // Find the visible row whose sound file is the one the player just loaded and
                // start its animation. Rows scrolled off screen are not updated.
                int childCount = listView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View itemView = listView.getChildAt(i);
                    // Both interfaces are required because the row is cast to each one below.
                    if ((itemView instanceof ChatAdapter.SoundAction) && itemView instanceof ChatAdapter.BaseAction) {
                        MQTTChatMsg msg = ((ChatAdapter.BaseAction) itemView).getItemInfo();
                        ChatAdapter.SoundAction action = (ChatAdapter.SoundAction) listView.getChildAt(i);

                        if (!TextUtils.isEmpty(msg.sound) && msg.sound.equals(speexPlayer.getSpxFile())) {
                            action.play();
                            return;
                        }
                    }
                }
            } else {
                speexPlayer.stop();
                setPlayTipVisible(false);
            }
        }
    }

    private Event.OnEventListener eventListener;
    private View.OnClickListener clickListener;
    private FileLoader.LoadSoundFinishListener soundLoadListener;
    private PullToRefreshLayout.OnRefreshListener refreshListener;
    private GroupChooseMoreList.OnItemChooseListener itemChooseListener;
    private GroupChatInputLayout.OnRecordLayoutListener recordLayoutListener;
    private GroupChatInputLayout.OnInputOperatListener inputOperatListener;
    private OnResponseListener<GroupListData.GroupData> groupDataListener;
    private Runnable playCompleteCallback;

    /**
     * Stops any running load first, so a background load does not shift positions while the scroll
     * is pending.
     */
    private void scrollToLatest(int delay) {
        if (loadThread != null) {
            loadThread.stopLoad();
        }

        listView.postDelayed(new Runnable() {
            @Override
            public void run() {

                int to = displayMsgs.size() - 1;
                boolean scrollToLatest = false;
                // lastVisibleIndex holds the visible item count. Example: total 100, first 70,
                // visible 8 leaves 22 rows below, which is not under 20, so the list jumps there
                // and then smooth-scrolls the final step. A gap under 20 scrolls smoothly the
                // whole way.
                if (totalCount - (firstVisibleIndex + lastVisibleIndex) < 20) {
                    scrollToLatest = true;
                }

                if (scrollToLatest) {
                    listView.smoothScrollToPosition(to, to);
                } else {
                    listView.setSelection(to);
                    listView.smoothScrollToPosition(to, to);
                }
            }
        }, delay);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(Context context) {
        fileLoader = new FileLoader();
        speexPlayer = new SpeexPlayer();
        speexPlayer.setPlayCompleteCallback(playCompleteCallback);
        fileLoader.setOnLoadSoundFinishListener(soundLoadListener);
        setBackgroundColor(0xfffafafa);
        // Decoded once and kept for the life of the page.
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.framework_user_icon);
        LayoutParams params;

        // Views are added in drawing order: later children such as the barrage layout, status tips
        // and record tips draw over the list.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
        params.addRule(ALIGN_PARENT_TOP);
        topBar = new TopBar(context);
        // Ids are set before later views reference them in BELOW, ABOVE, LEFT_OF or RIGHT_OF
        // rules. A rule taken from a view with no id yet would not attach.
        topBar.setId(Utils.generateViewId());
        addView(topBar, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        titleView = new TextView(getContext());
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(0xff333333);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        // Caps the title width and ends it with an ellipsis so a long group name cannot push into
        // the buttons on either side.
        titleView.setMaxWidth(Utils.getRealPixel2(300));
        titleView.setSingleLine();
        titleView.setEllipsize(TruncateAt.END);
        topBar.addView(titleView, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(CENTER_VERTICAL);
        actionButton = new ImageButton(getContext());
        actionButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
        actionButton.setOnClickListener(clickListener);
        topBar.addView(actionButton, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(CENTER_VERTICAL);
        RelativeLayout headInfoLayout = new RelativeLayout(context);
        topBar.addView(headInfoLayout, params);

        params = new LayoutParams(Utils.getRealPixel2(50), Utils.getRealPixel2(50));
        params.addRule(CENTER_VERTICAL);
        params.rightMargin = Utils.getRealPixel2(15);
        messageProgressBar = new MessageProgressBar(context);
        messageProgressBar.setProgerssAnimation(R.drawable.progressbar_anim_dark);
        messageProgressBar.setVisibility(View.GONE);
        messageProgressBar.setId(Utils.generateViewId());
        headInfoLayout.addView(messageProgressBar, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, messageProgressBar.getId());
        groupInfoButton = new ImageView(context);
        groupInfoButton.setId(Utils.generateViewId());
        groupInfoButton.setOnClickListener(clickListener);
        groupInfoButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.group_info_btn_normal, R.drawable.group_info_btn_hover));
        headInfoLayout.addView(groupInfoButton, params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        bottomContainer = new RelativeLayout(context);
        bottomContainer.setId(Utils.generateViewId());
        addView(bottomContainer, params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        replyBar = new RelativeLayout(context);
        replyBar.setId(Utils.generateViewId());
        replyBar.setVisibility(GONE);
        replyBar.setBackgroundColor(0xfff3f6ff);
        replyBar.setPadding(Utils.getRealPixel2(25), Utils.getRealPixel2(20), Utils.getRealPixel2(24), Utils.getRealPixel2(20));
        bottomContainer.addView(replyBar, params);

        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.addRule(CENTER_VERTICAL);
        iconParams.addRule(ALIGN_PARENT_RIGHT);
        coverImage = new ImageView(context);
        coverImage.setId(Utils.generateViewId());
        coverImage.setOnClickListener(clickListener);
        coverImage.setBackground(Utils.newSelector(context, R.drawable.chat_reply_cancel_normal, R.drawable.chat_reply_cancel_hover));
        replyBar.addView(coverImage, iconParams);

        LayoutParams replyParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        replyParams.addRule(LEFT_OF, coverImage.getId());
        replyParams.rightMargin = Utils.getRealPixel2(37);
        replyText = new TextView(context);
        replyText.setMaxLines(1);
        replyText.setOnClickListener(clickListener);
        replyText.setTextColor(0xff6e97fe);
        replyText.setEllipsize(TruncateAt.END);
        replyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        replyBar.addView(replyText, replyParams);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, replyBar.getId());
        inputLayout = new GroupChatInputLayout(context);
        inputLayout.setId(R.id.chat_input_layout);
        inputLayout.setOnItemChooseListener(itemChooseListener);
        inputLayout.setOnInputOperatListener(inputOperatListener);
        inputLayout.setOnRecordListener(recordLayoutListener);
        bottomContainer.addView(inputLayout, params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, topBar.getId());
        countdownView = new CountdownView(getContext());
        countdownView.setVisibility(GONE);
        countdownView.setId(Utils.generateViewId());
        addView(countdownView, params);

        // Sits between the countdown bar and the bottom container. The countdown view starts GONE,
        // so the list begins right under the top bar.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, countdownView.getId());
        params.addRule(ABOVE, bottomContainer.getId());
        refreshLayout = new PullToRefreshLayout(context);
        refreshLayout.setRefreshMode(2);
        refreshLayout.setHeadStyle(new LoadingTemplate(context));
        refreshLayout.setFootStyle(new LoadingTemplate(context));
        refreshLayout.setOnRefreshListener(refreshListener);
        addView(refreshLayout, params);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listView = new ListView(context);
        listView.setAdapter(chatAdapter);
        listView.setDividerHeight(0);
        listView.setFadingEdgeLength(0);
        listView.setVerticalScrollBarEnabled(false);
        ColorDrawable cd = new ColorDrawable();
        cd.setAlpha(0);
        listView.setSelector(cd);
        listView.setCacheColorHint(0);
        refreshLayout.addView(listView, params);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard when the finger lifts. Returning false lets the list still
                // scroll and handle row clicks.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (isFirstLoad) {
                        // Casts the context, so this page must be hosted in an Activity.
                        Utils.hideInput((Activity) getContext());
                    } else {
                        inputLayout.hideInput();
                    }
                }
                return false;
            }
        });
        listView.setOnScrollListener(new ListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                firstVisibleIndex = firstVisibleItem;
                totalCount = totalItemCount;
                lastVisibleIndex = visibleItemCount;

                // True when the window reaches within two rows of the end. Example: total 50,
                // first 40, visible 8 gives 40 + 8 + 2 = 50, which is at least 50, so atBottom is
                // true.
                atBottom = firstVisibleItem + visibleItemCount + 2 >= totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    setPlayTipVisible(true);
                } else if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    // emptyLayout is created later in this method, so the scroll listener can run
                    // before it exists.
                    if (emptyLayout == null) {
                        return;
                    }
                    // While the scroll buttons are hidden, a manual drag shows the new-message
                    // tips. While they are shown, the drag stops any pending load instead.
                    if ((displayMsgs != null && emptyLayout.getVisibility() == View.GONE)) {
                        showNewMsgTips(true);
                    } else if (emptyLayout.getVisibility() == View.VISIBLE && loadThread != null) {
                        loadThread.stopLoad();
                    }
                }
            }
        });

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(60));
        params.addRule(RelativeLayout.BELOW, topBar.getId());
        params.addRule(ALIGN_PARENT_RIGHT);
        params.topMargin = Utils.getRealPixel2(30);
        params.rightMargin = Utils.getRealPixel2(24);
        liveStatusView = new LiveStatusView(context);
        liveStatusView.setVisibility(GONE);
        addView(liveStatusView, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(82));
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ABOVE, bottomContainer.getId());
        params.bottomMargin = Utils.getRealPixel2(20);
        moveToLiveLayout = new RelativeLayout(context);
        moveToLiveLayout.setVisibility(View.GONE);
        moveToLiveLayout.setOnClickListener(clickListener);
        moveToLiveLayout.setBackgroundResource(R.drawable.group_move_to_live);
        addView(moveToLiveLayout, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = Utils.getRealPixel2(20);
        params.addRule(CENTER_VERTICAL);
        TextView textView = new TextView(context);
        textView.setText("回到播放位置");
        textView.setTextColor(0xffff9920);
        textView.setId(Utils.generateViewId());
        moveToLiveLayout.addView(textView, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = Utils.getRealPixel2(15);
        params.rightMargin = Utils.getRealPixel2(26);
        params.addRule(CENTER_VERTICAL);
        params.addRule(RelativeLayout.RIGHT_OF, textView.getId());
        ImageView iv = new ImageView(context);
        iv.setImageResource(R.drawable.group_move_icon);
        moveToLiveLayout.addView(iv, params);


        params = new LayoutParams(Utils.getRealPixel2(96), Utils.getRealPixel2(230));
        params.topMargin = Utils.getRealPixel2(180);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.BELOW, topBar.getId());
        params.rightMargin = Utils.getRealPixel2(16);
        emptyLayout = new RelativeLayout(context);
        emptyLayout.setVisibility(View.GONE);
        emptyLayout.setBackgroundResource(R.drawable.chat_scroll_top_btm_bg);
        addView(emptyLayout, params);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = Utils.getRealPixel2(26);
        params.addRule(CENTER_HORIZONTAL);
        loadButton = new ImageView(context);
        loadButton.setBackgroundDrawable(Utils.newSelector(context, R.drawable.chat_scroll_top_normal, R.drawable.chat_scroll_top_hover));
        loadButton.setOnClickListener(clickListener);
        emptyLayout.addView(loadButton, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = Utils.getRealPixel2(26);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_BOTTOM);
        bottomButton = new ImageView(context);
        bottomButton.setBackgroundDrawable(Utils.newSelector(context, R.drawable.chat_scroll_btm_normal, R.drawable.chat_scroll_btm_hover));
        bottomButton.setOnClickListener(clickListener);
        emptyLayout.addView(bottomButton, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        statusTips = new StatusTips(context);
        statusTips.setVisibility(GONE);
        addView(statusTips, params);

        params = new LayoutParams(Utils.getRealPixel2(380), LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, topBar.getId());
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ABOVE, bottomContainer.getId());
        barrageLayout = new BarrageChatLayout(context) {

            @Override
            public Bitmap getUserIcon(String id) {
                return getUserAvatar(id);
            }

            @Override
            public User getUserInfo(String id) {
                return ChatGroupPage.this.getUserInfo(id);
            }

            // Passes the barrage layout's scroll touches on to the list's intercept logic, so
            // drags over the barrage area still reach the list.
            @Override
            public void onScrolldispatchTouchEvent(MotionEvent ev) {
                listView.onInterceptTouchEvent(ev);
            }
        };
        barrageLayout.setVisibility(View.GONE);
        addView(barrageLayout, params);

        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {

            @Override
            public void onRetry() {
                // Retry reloads the group data through the same listener used for the first load.
                RequestUtils.getGroupData(groupId, groupDataListener);
            }

        });
        // While a status tip is showing, the list and the input bar are hidden so only the tip and
        // its retry remain.
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {

            @Override
            public void onVisibleChanged(boolean isVisible) {
                refreshLayout.setVisibility(isVisible ? GONE : VISIBLE);
                inputLayout.setVisibility(isVisible ? GONE : VISIBLE);
            }

        });

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ABOVE, bottomContainer.getId());
        recordVoiceTips = new RecordVoiceTips(context);
        // A click listener, even null, makes the view clickable. While the tips are visible they
        // take touches meant for the views beneath.
        recordVoiceTips.setOnClickListener(null);
        addView(recordVoiceTips, params);
        recordVoiceTips.setVisibility(GONE);

        // Registered last, once every view the events may touch has been created.
        Event.addListener(eventListener);

        acquireWakeLock();
    }


}
