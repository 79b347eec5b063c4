/*
 * A paged list of consult records, with a top bar whose title and request type depend on
 * setConsultType. That method is the first call that loads data, so it must follow construction.
 * Pull-down refresh calls refreshData, pull-up load-more calls loadData, and StatusTips retry also
 * calls refreshData; all three send their result to responseListener. responseListener appends to
 * or replaces consultItems, which is the same list instance the adapter reads. loadedCount is the
 * offset for the next page request. Each row is a ConsultItemView, and tapping a row opens a
 * HongBaoPage for that item's consult id.
 */
package com.gardenix.msgs.consult;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.ConsultListData;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;

public class ConsultListPage extends BasePage implements View.OnClickListener {
    public static final int PAGE_MYCONSULT = 1;
    public static final int PAGE_RECEIVECONSULT = 2;
    private ImageButton backButton;
    private ImageButton aboutButton;
    private TextView titleView;
    private PullToRefreshLayout refreshLayout;
    private ListView listView;
    private ConsultListAdapter adapter;
    private StatusTips statusTips;
    private String requestType;
    /**
     * Offset for the next load-more request; onResponse adds each non-empty page's size to it. A
     * value of 0 tells onResponse to replace consultItems rather than append to them.
     */
    private int loadedCount = 0;
    /**
     * Page size for load-more requests. It is also the threshold for "no more pages": a reply with
     * fewer items disables the bottom pull.
     */
    private int pageSize = 50;
    private String ruleUrl = "http://topic.example/?topic_id=2389&hide_top_bar=1";
    /**
     * The adapter holds this same instance, so changes made here appear in the list after
     * notifyDataSetChanged.
     */
    private ArrayList<ConsultListData.ConsultItem> consultItems = new ArrayList<ConsultListData.ConsultItem>();
    /**
     * Set by setConsultType. bind reads it to decide whether a row shows the sender or the
     * receiver.
     */
    private int consultType = 0;

    /**
     * Field initializers run after the BasePage constructor returns, so getContext() is already
     * usable here.
     */
    int pageMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));
    int dividerColor = 0xffebebeb;

    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshData();
        }

        @Override
        public void onLoadMore() {
            loadData();
        }

        @Override
        public void onSlidingFinish() {
            // Rebinds rows once the pull animation finishes, so data that arrived during the slide
            // gets drawn.
            adapter.notifyDataSetChanged();
        }
    };

    public ConsultListPage(Context context) {
        super(context);
        initViews(context);
    }

    private OnResponseListener<ConsultListData> responseListener = new OnResponseListener<ConsultListData>() {

        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            // Shows the loading tip only while nothing is listed yet, so a refresh over existing
            // rows keeps those rows visible.
            if (state != RequestContoller.RequestState.FINISH) {
                if (consultItems.size() == 0) {
                    statusTips.showLoading();
                }
            }
        }

        @Override
        public void onResponse(ConsultListData result, String errMsg, int statusCode) {
            statusTips.hide();
            // Turns the bottom pull back on for every reply; the branches below turn it off again
            // when there are no further pages.
            refreshLayout.setBottomEnable(true);
            refreshLayout.setVisibility(View.VISIBLE);
            if (result != null) {
                // A non-empty rule from the server replaces the link that the about button opens.
                if (!TextUtils.isEmpty(result.rule)) {
                    ruleUrl = result.rule;
                }

                if (result.list == null || result.list.size() == 0) {
                    refreshLayout.setBottomEnable(false);
                    // && binds tighter than ||. So a null list always takes this branch, whatever
                    // loadedCount is, while an empty list takes it only when loadedCount is 0 (a
                    // first page or a refresh). An empty list on a later page falls to the toast
                    // instead.
                    if (result.list == null || result.list.size() == 0 && loadedCount == 0) {
                        consultItems.clear();
                        refreshLayout.setVisibility(View.GONE);
                        statusTips.showNoContent("\u6682\u65e0\u5185\u5bb9");
                        setBackgroundColor(0xffffffff);

                    } else {
                        Toast.makeText(getContext(), "\u5df2\u5168\u90e8\u52a0\u8f7d", 0).show();

                    }
                } else {
                    // When loadedCount is 0 this reply is a first load or a refresh, so earlier
                    // rows are dropped before the new page is added.
                    setBackgroundColor(0xfff7f7f9);
                    if (loadedCount == 0) {
                        consultItems.clear();
                        refreshLayout.setBottomEnable(true);
                    }

                    consultItems.addAll(result.list);
                    loadedCount += result.list.size();
                    // A short page means the server has nothing further. For example, 30 items
                    // with pageSize 50 disables load-more.
                    if (result.list.size() < pageSize) {
                        refreshLayout.setBottomEnable(false);
                    }
                }

                refreshLayout.onRefreshFinish();
                adapter.notifyDataSetChanged();
            } else {
                // On failure, loadedCount is rebuilt from the rows already shown. This undoes the
                // reset that refreshData made, so the next load-more continues after those rows.
                loadedCount = consultItems.size();
                refreshLayout.onRefreshFinish();
                // The failure tip is shown only when the list is empty; otherwise the existing
                // rows stay on screen.
                if (consultItems.size() == 0) {
                    statusTips.showAccessFail();
                }
            }
        }

        @Override
        public void onCacheCallback(ConsultListData result) {
            handleCache(result);
        }

        // Left empty, so cached replies are received and ignored.
        public void handleCache(ConsultListData result) {}
    };

    /**
     * Reloads from offset 0 and requests at least as many rows as are already loaded, so a refresh
     * keeps the user's scroll depth. For example, loadedCount 120 gives count 120, while
     * loadedCount 30 gives count 50. Setting loadedCount to 0 makes onResponse clear the old rows
     * before adding the new ones.
     */
    private void refreshData() {
        int count = loadedCount > pageSize ? loadedCount : pageSize;
        loadedCount = 0;
        RequestUtils.getConsultList(requestType, loadedCount, count, responseListener);
    }

    private void initViews(Context context) {
        setBackgroundColor(0xffffffff);
        // Layout for the top bar: full width, with its height from the topbar_height resource
        // scaled by Utils.getRealPixel2.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        TopBar topBar = new TopBar(context);
        // The top bar gets a generated id so that refreshLayout can be placed BELOW it.
        topBar.setId(Utils.generateViewId());
        addView(topBar, layoutParams);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButton = new ImageButton(getContext());
        backButton.setOnClickListener(this);
        backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
        topBar.addView(backButton, layoutParams);

        titleView = new TextView(context);
        titleView.setTextColor(0xff333333);
        // Default title. setConsultType overwrites it for the chosen type.
        titleView.setText("\u6211\u7684\u7ea2\u5305\u8ba8\u6559");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        topBar.addView(titleView, layoutParams);

        aboutButton = new ImageButton(context);
        aboutButton.setOnClickListener(this);
        aboutButton.setButtonImage(R.drawable.customize_about_normal, R.drawable.customize_about_press);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        topBar.addView(aboutButton, layoutParams);

        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, topBar.getId());
        refreshLayout = new PullToRefreshLayout(context);
        refreshLayout.setRefreshMode(2);
        refreshLayout.setOnRefreshListener(refreshListener);
        addView(refreshLayout, layoutParams);

        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listView = new ListView(context);
        listView.setDividerHeight(0);
        listView.setFadingEdgeLength(0);
        listView.setVerticalScrollBarEnabled(false);
        // A fully transparent selector and a cache color hint of 0 stop the list from drawing its
        // own press highlight. Rows draw their own pressed state instead.
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setAlpha(0);
        listView.setSelector(colorDrawable);
        listView.setCacheColorHint(0);

        refreshLayout.addView(listView, layoutParams);
        // A blank footer 50 scaled pixels tall leaves space below the last row.
        RelativeLayout footer = new RelativeLayout(getContext());
        View bottomView = new View(getContext());
        bottomView.setBackgroundColor(0x0);
        footer.addView(bottomView, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(50)));
        listView.addFooterView(footer);

        adapter = new ConsultListAdapter(consultItems);
        listView.setAdapter(adapter);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        statusTips = new StatusTips(getContext());
        statusTips.setVisibility(GONE);
        addView(statusTips, layoutParams);
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                refreshData();
            }
        });

        // While the list is empty, the pull layout is hidden whenever a status tip is shown and
        // reappears when the tip hides. Once rows exist, its visibility is left alone.
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged(boolean visible) {
                if (consultItems == null || consultItems.size() == 0) {
                    refreshLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Requests pageSize rows starting at loadedCount, so each call fetches the page after the rows
     * already counted. requestType stays null until setConsultType runs.
     */
    public void loadData() {
        RequestUtils.getConsultList(requestType, loadedCount, pageSize, responseListener);
    }

    @Override
    public void onClick(View v) {
        // The cast assumes the page was built with an Activity context.
        if (v == backButton) {
            ((Activity)getContext()).onBackPressed();

        } else if(v == aboutButton) {
            Main.getInstance().openLink(ruleUrl);
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        // Unregisters responseListener so that replies arriving after close no longer reach this
        // page's views.
        RequestUtils.removeOnResponseListener(responseListener);
    }

    /**
     * PAGE_RECEIVECONSULT selects "receive"; any other value, including PAGE_MYCONSULT, selects
     * "send". The method also starts the first load, so calling it again issues another request.
     */
    public void setConsultType(int consultType) {
        this.consultType = consultType;
        if (this.consultType == PAGE_RECEIVECONSULT) {
            requestType = "receive";
            titleView.setText("\u6536\u5230\u7ea2\u5305\u8ba8\u6559");
        } else {
            requestType = "send";
            titleView.setText("\u6211\u7684\u7ea2\u5305\u8ba8\u6559");
        }
        loadData();
    }


    /**
     * getItem and getItemId return fixed values; rows are looked up by position directly in the
     * shared list.
     */
    private class ConsultListAdapter extends BaseAdapter {
        private ArrayList<ConsultListData.ConsultItem> items = new ArrayList<ConsultListData.ConsultItem>();
        public ConsultListAdapter(ArrayList<ConsultListData.ConsultItem> items) {
            this.items=items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one and creates a new ConsultItemView
            // otherwise. Every row is rebound from scratch, so no old text is left behind.
            View view = convertView;
            if (view == null) {
                view = new ConsultItemView(getContext());
            }
            if (view instanceof ConsultItemView) {
                ((ConsultItemView) view).bind(items.get(position));
            }
            return view;
        }
    }

    /**
     * One row: a 20-pixel spacer, then an info strip with the user name on the left and the status
     * on the right, a 1-pixel divider, and a clickable block holding the title, price, time and an
     * arrow.
     */
    class ConsultItemView extends LinearLayout {
        private RelativeLayout infoLayout;
        private RelativeLayout itemLayout;
        private TextView userNameView;
        private TextView statusView;
        private TextView itemTitleView;
        private TextView priceView;
        private TextView timeView;
        private ConsultListData.ConsultItem item;

        public ConsultItemView(Context context) {
            super(context);
            initViews();
        }

        private ColorStateList createColorStateList(int normal, int pressed) {
            int[] colors = new int[] { pressed, pressed, normal, pressed, pressed, normal };
            int[][] states = new int[6][];
            states[0] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };
            states[1] = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };
            states[2] = new int[] { android.R.attr.state_enabled };
            states[3] = new int[] { android.R.attr.state_focused };
            states[4] = new int[] { android.R.attr.state_window_focused };
            states[5] = new int[] {};
            return new ColorStateList(states, colors);
        }

        private void initViews()  {
            LinearLayout.LayoutParams layoutParams;
            setOrientation(LinearLayout.VERTICAL);
            addView(new View(getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20)));

            infoLayout = new RelativeLayout(getContext());
            infoLayout.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            infoLayout.setPadding(pageMargin, 0, pageMargin, 0);
            infoLayout.setOnClickListener(clickListener);
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
            addView(infoLayout, layoutParams);

            userNameView = new TextView(getContext());
            userNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            userNameView.setTextColor(0xff777777);
            // The name is capped at half the screen width and cut with an ellipsis, so a long name
            // cannot run into the status text on the right.
            userNameView.setMaxWidth(Utils.getScreenW() / 2);
            userNameView.setSingleLine();
            userNameView.setEllipsize(TextUtils.TruncateAt.END);
            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
            infoLayout.addView(userNameView, layoutParams3);

            statusView = new TextView(getContext());
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            statusView.setTextColor(0xfffead20);
            statusView.setOnClickListener(clickListener);

            layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            infoLayout.addView(statusView, layoutParams3);

            View view = new View(getContext());
            view.setBackgroundColor(dividerColor);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1)));

            itemLayout = new RelativeLayout(getContext());
            itemLayout.setOnClickListener(clickListener);
            itemLayout.setBackgroundDrawable(Utils.newSelector(getContext(), R.color.white, R.color.item_cilck));
            itemLayout.setPadding(pageMargin, Utils.getRealPixel2(20), pageMargin, Utils.getRealPixel2(20));
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addView(itemLayout, layoutParams);

            itemTitleView = new TextView(getContext());
            // A fixed id is needed here because priceView's BELOW rule refers to this view's id.
            itemTitleView.setId(R.id.customize_item_title);
            itemTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            itemTitleView.setTextColor(0xff333333);
            itemTitleView.setMaxLines(2);
            itemTitleView.setEllipsize(TextUtils.TruncateAt.END);

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.rightMargin = Utils.getRealPixel2(40);
            itemLayout.addView(itemTitleView, layoutParams2);

            priceView = new TextView(getContext());
            // timeView's BELOW rule refers to this id.
            priceView.setId(R.id.customize_item_price);
            priceView.setTextColor(0xfffe9920);
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            priceView.setPadding(0, 0, 0, Utils.getRealPixel2(-5));
            layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.addRule(RelativeLayout.BELOW, itemTitleView.getId());
            itemLayout.addView(priceView, layoutParams2);

            timeView = new TextView(getContext());
            timeView.setTextColor(0xff999999);
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.addRule(RelativeLayout.BELOW, priceView.getId());
            layoutParams2.topMargin = Utils.getRealPixel2(20);
            itemLayout.addView(timeView, layoutParams2);

            ImageView arrowView = new ImageView(getContext());
            arrowView.setBackgroundResource(R.drawable.framework_arrows);
            layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            itemLayout.addView(arrowView, layoutParams3);
        }

        private OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the info strip, the status text or the item block all open the same
                // detail page. Nothing happens while the row is unbound.
                if (item != null && (view == itemLayout || view == infoLayout || view == statusView)) {
                    HongBaoPage hongBaoPage = new HongBaoPage(getContext());
                    hongBaoPage.setConsultId(item.consult_id);
                    Main.getInstance().popupPage(hongBaoPage);
                }
            }
        };

        /**
         * A null item clears the stored reference but leaves the old text in place. The click
         * listener then ignores taps on this row.
         */
        public void bind(ConsultListData.ConsultItem item) {
            if (item == null) {
                this.item = null;
                return;
            }

            this.item = item;

            // The outer page's consultType decides which counterpart is shown: the sender for
            // received consults, the receiver otherwise. Each name gets a fixed prefix, and a
            // missing user or empty name shows blank text.
            if (consultType == PAGE_RECEIVECONSULT) {
                if (this.item.send_user != null && !TextUtils.isEmpty(this.item.send_user.user_name)) {
                    userNameView.setText("\u6765\u81ea\uff1a" + this.item.send_user.user_name);

                } else {
                    userNameView.setText("");
                }
            } else {
                if (this.item.receive_user != null && !TextUtils.isEmpty(this.item.receive_user.user_name)) {
                    userNameView.setText("\u53d1\u7ed9\uff1a" + this.item.receive_user.user_name);

                } else {
                    userNameView.setText("");
                }
            }

            if (item.status_str != null) {
                statusView.setText(item.status_str);
            } else {
                statusView.setText("");
            }

            // Status "1" or "8" uses the highlight color; any other value, including null, uses
            // gray.
            if (item.status != null && (item.status.equals("1") || item.status.equals("8"))) {
                statusView.setTextColor(0xfffead20);
            } else {
                statusView.setTextColor(0xff999999);
            }

            if (item.title != null) {
                itemTitleView.setText(item.title);
            } else {
                itemTitleView.setText("");
            }

            if (item.price != null) {
                priceView.setText(item.price);
            } else {
                priceView.setText("");
            }

            if (item.add_time != null) {
                timeView.setText(item.add_time);
            } else {
                timeView.setText("");
            }
        }
    }
}
