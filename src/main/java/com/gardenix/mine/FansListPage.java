/*
 * Shows the user's fans (followers) in a pull-to-refresh list and lets the user pick one or
 * several of them, reporting the choice through OnResultCallback. In single mode, tapping a row
 * reports that user at once, and the search entry opens SearchFansListPage, whose commit is passed
 * on the same way. In multi mode, rows toggle check marks that add to or remove from the shared
 * selectedUsers list, which feeds the avatar strip in SearchBar and the count on the confirm
 * button; confirm reports the whole list. Typing in SearchBar and pressing the search key swaps
 * displayList to search results, and clearing the text reloads the fans. Nothing loads until
 * setSelectMode is called, because that is what makes the first loadFans request.
 */
package com.gardenix.mine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.ctrls.HorizontalListView;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.FollowListData;
import com.gardenix.request.bean.FollowListData.FollowUserInfo;
import com.gardenix.utils.ListViewImgLoader;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public class FansListPage extends BasePage implements View.OnClickListener {
    /**
     * FANS_SEARCH and FANS_SHOW are the values of listMode; MULTIPE_SELECT and SINGLE_SELECT are
     * the values of choiceMode, so equal numbers across the two pairs never meet.
     */
    public static final int FANS_SEARCH = 2;
    public static final int FANS_SHOW = 1;
    public static final int MULTIPE_SELECT = 1;
    public static final int SINGLE_SELECT = 2;

    private ImageView backButton;
    private TextView titleView;
    private TextView confirmButton;
    private SearchEntryView searchEntry;
    private SearchBar selectedBar;
    private PullToRefreshLayout refreshLayout;
    private ListView listView;
    private FanAdapter fanAdapter;
    private StatusTips statusTips;


    /**
     * Read by each FanItemView when it is constructed to show or hide its check icon, and on every
     * row tap to decide between toggling and reporting.
     */
    private int choiceMode = SINGLE_SELECT;
    /**
     * Only the SearchBar text watcher reads this: when the input becomes empty it goes back to the
     * fans list only if a search was run.
     */
    private int listMode = FANS_SHOW; //1: fans list, 2: search list
    /**
     * Shared by the fan rows and the selected-avatar strip; it is paused, resumed and closed
     * together with the page.
     */
    private ListViewImgLoader imageLoader = new ListViewImgLoader();
    /**
     * Holds no list of its own: it is pointed at fanEntries or searchEntries by the response
     * handlers, and FanAdapter reads whichever one it refers to.
     */
    private List<FanEntry> displayList = new ArrayList<FanEntry>();
    private List<FanEntry> fanEntries = new ArrayList<FanEntry>();
    private List<FanEntry> searchEntries = new ArrayList<FanEntry>();
    /**
     * Shared by the rows, the strip adapter, the confirm button and the response handlers.
     * setChecked adds a user only when no entry with the same user_id is present, but
     * setSeletMembers appends without that check.
     */
    private List<FollowUserInfo> selectedUsers = new ArrayList<FollowUserInfo>();

    /**
     * Number of fans loaded so far, used as the start of the next page. handleResponse adds each
     * page's size, and refreshFans resets it to 0.
     */
    private int fansOffset = 0;
    private int pageSize = 30;
    /**
     * Nothing here advances it, so every search asks from 0 and a non-empty result replaces
     * searchEntries.
     */
    private int searchOffset = 0;
    private int searchPageSize = 30;


    public FansListPage(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Appends the next page from fansOffset. It is called by setSelectMode for the first load and
     * by pull-up load-more. Results go to fansResponseListener.
     */
    private void loadFans(){
        RequestUtils.getFansList(fansOffset,pageSize,fansResponseListener);
    }

    /**
     * Builds the page from top to bottom: a top bar with back, title and confirm; a vertical frame
     * holding the search entry, the selected bar and a divider line; the refresh layout with the
     * list below that frame; and a centered status view drawn on top.
     */
    private void initView(Context context) {
        imageLoader.setVisibleItemCount(20);
        // Gives the avatar cache a tenth of the maximum heap, for example 25.6 MB when the maximum
        // is 256 MB.
        imageLoader.setMemoryCacheSize((int)(Runtime.getRuntime().maxMemory()/10));
        setBackgroundColor(0xfff7f7f9);
        RelativeLayout.LayoutParams params = null;
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        TopBar top_bar = new TopBar(getContext());
        top_bar.setId(Utils.generateViewId());
        addView(top_bar, params);

        RelativeLayout.LayoutParams titleParams = null;
        titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView = new TextView(context);
        titleView.setText("联系人");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
        titleView.setTextColor(getResources().getColor(R.color.page_title_color));
        top_bar.addView(titleView, titleParams);

        RelativeLayout.LayoutParams leftParams = null;
        leftParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButton = new ImageView(getContext());
        backButton.setOnClickListener(this);
        backButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
        top_bar.addView(backButton, leftParams);

        RelativeLayout.LayoutParams rightParams = null;
        rightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightParams.rightMargin = Utils.getRealPixel2(20);
        confirmButton = new TextView(context);
        confirmButton.setText("确认");
        confirmButton.setGravity(Gravity.CENTER_HORIZONTAL);
        confirmButton.setOnClickListener(this);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
        confirmButton.setTextColor(Utils.createColorStateList(0xfffebf27, 0xfffebf27, 0xfffebf27, 0xffffd690));
        // Stays disabled until selectListDataChange runs after the first toggle or a
        // setSeletMembers call; no shown code disables it again.
        confirmButton.setEnabled(false);
        top_bar.addView(confirmButton, rightParams);

        LinearLayout searchFrameLayout = new LinearLayout(getContext());
        searchFrameLayout.setOrientation(LinearLayout.VERTICAL);
        searchFrameLayout.setId(Utils.generateViewId());
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW,top_bar.getId());
        addView(searchFrameLayout,params);

        // Both the entry and the selected bar are added visible here; setSelectMode then hides one
        // of them depending on the mode.
        searchEntry = new SearchEntryView(getContext());
        searchEntry.setOnClickListener(this);
        LinearLayout.LayoutParams entryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(88));
        searchFrameLayout.addView(searchEntry, entryParams);

        selectedBar = new SearchBar(getContext());
        LinearLayout.LayoutParams selectParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(120));

        searchFrameLayout.addView(selectedBar, selectParams);

        View line = new View(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
        LinearLayout.LayoutParams linepams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
        searchFrameLayout.addView(line,linepams);

        fanAdapter = new FanAdapter();
        refreshLayout = new PullToRefreshLayout(context);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, searchFrameLayout.getId());
        addView(refreshLayout, params);

        listView = new ListView(context);
        listView.setAdapter(fanAdapter);
        listView.setFadingEdgeLength(0);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setScrollBarColor(0x00000000);
        // A transparent selector removes the list's own press highlight, since each row draws its
        // own pressed background. Setting the color after setSelector still works because the list
        // holds this same drawable object.
        GradientDrawable drawable = new GradientDrawable();
        listView.setSelector(drawable);
        drawable.setColor(0x00000000);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        refreshLayout.addView(listView, params);
        refreshLayout.setRefreshMode(2);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        statusTips = new StatusTips(context);
        statusTips.setVisibility(GONE);
        // Retry always reloads the fans from the start, even when a search failed.
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                refreshFans();
            }
        });
        // While the list is empty, the refresh layout is hidden whenever the tips are shown, so
        // only the tip is seen. Once rows exist, the list stays visible under the tips.
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged(boolean visible) {
                if(displayList == null || displayList.size() == 0) {
                    refreshLayout.setVisibility(visible ? GONE : VISIBLE);
                }
            }
        });
        addView(statusTips, params);
        // Draws the list empty before any data has arrived.
        fanAdapter.notifyDataSetChanged();
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Closes the soft keyboard using the window token of the given view, and only when the input
     * method is active.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Reloads from offset 0 but asks for at least as many fans as are already shown, so a refresh
     * keeps the loaded depth. For example, after 90 are loaded the limit is 90; after 20 it is 30.
     * Resetting fansOffset to 0 makes handleResponse clear fanEntries before adding the new rows.
     */
    private void refreshFans(){
        int limit = fansOffset > pageSize ? fansOffset : pageSize;
        fansOffset = 0;
        RequestUtils.getFansList(fansOffset,limit,fansResponseListener);
    }

    public int getChoiceMode(){
        return choiceMode;
    }

    /**
     * The checks are independent ifs keyed on the clicked view. The back button needs the context
     * to be an Activity, or the cast fails. Confirm passes the live selectedUsers list itself to
     * the list overload.
     */
    @Override
    public void onClick(View v) {

        if(v == backButton){
            Activity activity = (Activity) getContext();
            activity.onBackPressed();
        }
        if(v == confirmButton){
            if(resultCallback != null){
                resultCallback.onResult(selectedUsers);
            }
        }
        if(v == searchEntry){
            // In single mode the search entry opens a separate search page and forwards its single
            // chosen user through the single-user overload.
            SearchFansListPage searchFansListPage = new SearchFansListPage(getContext());
            searchFansListPage.setCommitListener(new SearchFansListPage.OnCommitListener() {
                @Override
                public void onCommit(FollowUserInfo selectUsers) {
                    if(resultCallback != null){
                        resultCallback.onResult(selectUsers);
                    }
                }
            });
            Main.getInstance().popupPage(searchFansListPage,true);
        }
    }

    /**
     * Unregisters both response listeners from RequestUtils and shuts down the image loader before
     * the base class closes the page.
     */
    @Override
    public void onClose() {
        imageLoader.close();
        RequestUtils.removeOnResponseListener(fansResponseListener);
        RequestUtils.removeOnResponseListener(searchResponseListener);
        super.onClose();
    }

    @Override
    public void onPause() {
        super.onPause();
        imageLoader.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageLoader.resume();
    }

    /**
     * Pairs a user with its check state so recycled row views can restore it on bind.
     * handleResponse sets selected from selectedUsers by user_id, and setChecked updates it.
     */
    private class FanEntry {
        FollowUserInfo userInfo;
        boolean selected = false;
    }

    /**
     * Rows are drawn from displayList, so the adapter shows whichever list the last response
     * assigned.
     */
    private class FanAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return displayList.size();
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
            // Reuses a recycled row when the list offers one. The last row is bound without a
            // divider; with 5 rows, position 4 gets showDivider false.
            View itemView = convertView;
            if(itemView == null) {
                itemView = new FanItemView(getContext());
            }
            if (itemView instanceof FanItemView) {
                FanItemView motifyItemView = (FanItemView) itemView;
                motifyItemView.bind(displayList.get(position),position != getCount()-1);
            }
            return itemView;
        }
    }

    /**
     * One fan row. checked mirrors entry.selected, and followUserInfo is the user now bound, which
     * the image callback compares against.
     */
    private class FanItemView extends RelativeLayout implements View.OnClickListener{
        private ImageView checkIcon;
        private RoundedImageView avatar;
        private TextView nameView;
        private View divider;
        private boolean checked = false;
        private FollowUserInfo followUserInfo;
        private FanEntry entry;

        public FanItemView(Context context) {
            super(context);
            initView(context);
            setOnClickListener(this);
        }

        private void initView(Context context) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0xffffffff);
            GradientDrawable press_drawable = new GradientDrawable();
            press_drawable.setColor(0xfff6f6f9);
            setBackgroundDrawable(Utils.newSelector(drawable,press_drawable));

            RelativeLayout.LayoutParams params = null;
            // Each row is 120 tall in getRealPixel2 units, with the check icon, avatar and
            // nickname laid out left to right inside it.
            params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(120));
            LinearLayout content = new LinearLayout(context);
            content.setGravity(Gravity.CENTER_VERTICAL);
            addView(content,params);

            checkIcon = new ImageView(getContext());
            checkIcon.setImageResource(R.drawable.album_unchoose_icon);
            LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(Utils.getRealPixel2(40),Utils.getRealPixel2(40));
            iparams.leftMargin = Utils.getRealPixel2(24);
            content.addView(checkIcon,iparams);

            LinearLayout.LayoutParams icon_params = new LinearLayout.LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(80));
            icon_params.leftMargin = Utils.getRealPixel2(24);
            icon_params.leftMargin = Utils.getRealPixel2(24);
            avatar = new RoundedImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setId(Utils.generateViewId());
            avatar.setOval(true);
            avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
            content.addView(avatar, icon_params);

            LinearLayout.LayoutParams name_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            name_params.leftMargin = Utils.getRealPixel2(24);
            nameView = new TextView(context);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            nameView.setSingleLine();
            nameView.setTextColor(0xff333333);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            content.addView(nameView, name_params);

            // The bottom divider is inset on the left so it does not run under the row's left
            // margin.
            params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
            params.addRule(ALIGN_PARENT_BOTTOM);
            params.leftMargin = Utils.getRealPixel2(24);
            divider = new View(context);
            divider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
            addView(divider, params);

            // Visibility is fixed when the row is built, so the mode in effect at that moment
            // decides whether this row ever shows a check icon.
            checkIcon.setVisibility(choiceMode == SINGLE_SELECT ? GONE : VISIBLE);
        }

        /**
         * Copies the selected flag from the entry and runs setChecked, which also keeps
         * selectedUsers in step. An entry marked selected is added if its user_id is missing, and
         * an unselected entry removes any user with that user_id from selectedUsers.
         */
        public void bind(FanEntry entry , boolean showDivider) {
            this.entry = entry;
            FollowUserInfo fans_info = entry.userInfo;
            this.followUserInfo = fans_info;
            nameView.setText(fans_info.nickname);
            this.checked = entry.selected;
            setChecked(checked);
            divider.setVisibility(showDivider ? VISIBLE : GONE);
            // The load is keyed by this view's hashCode. onFinish sets the bitmap only if the URL
            // still matches the currently bound user, because a recycled row may have been rebound
            // to someone else while the download ran. Progress resets the avatar to the default
            // head icon.
            imageLoader.loadImage(hashCode(), fans_info.user_icon, Utils.getRealPixel2(80), new DnImg.OnDnImgListener() {
                @Override
                public void onFinish(String url, String file_path, Bitmap bmp) {
                    if(url != null && url.equals(followUserInfo.user_icon)) {
                        avatar.setImageBitmap(bmp);
                    }
                }
                @Override
                public void onProgress(String url, int current_size, int total_size) {
                    avatar.setImageResource(R.drawable.head_icon);
                }
            });
        }

        /**
         * Sets the icon, then adds the user after scanning selectedUsers for a matching user_id,
         * or removes matches by index. It also runs on every bind, so binding alone can change
         * selectedUsers.
         */
        public void setChecked(boolean checked_){
            this.checked = checked_;
            entry.selected = checked_;
            if (this.checked) {
                checkIcon.setImageResource(R.drawable.album_choose_icon);
                boolean hasuser = false;
                for (int i = 0; i < selectedUsers.size(); i++) {
                    FollowUserInfo fansInfo = selectedUsers.get(i);
                    if (fansInfo.user_id.equals(followUserInfo.user_id)) {
                        hasuser = true;
                        break;
                    }
                }
                if (!hasuser) {
                    selectedUsers.add(followUserInfo);
                }

            } else {
                checkIcon.setImageResource(R.drawable.album_unchoose_icon);
                for (int i = 0; i < selectedUsers.size(); i++) {
                    FollowUserInfo fansInfo = selectedUsers.get(i);
                    if (fansInfo.user_id.equals(followUserInfo.user_id)) {
                        selectedUsers.remove(i);
                    }
                }
            }
        }

        /**
         * In multi mode a tap flips the state and refreshes the strip and confirm label. In single
         * mode it reports the row's user, but only when a user with a non-null user_id is bound
         * and a callback is set.
         */
        @Override
        public void onClick(View v) {
            switch (choiceMode){
                case MULTIPE_SELECT:
                    this.checked = !this.checked;
                    setChecked(checked);
                    selectListDataChange();
                    break;
                case SINGLE_SELECT:
                    if (followUserInfo != null && followUserInfo.user_id != null) {
                        if(resultCallback != null){
                            resultCallback.onResult(entry.userInfo);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * A tappable bar that looks like a search field, with a search icon and hint text inside a
     * rounded white box; its clicks go to the page's onClick.
     */
    private class SearchEntryView extends RelativeLayout{

        private RelativeLayout container;

        public SearchEntryView(Context context) {
            super(context);
            initView();
        }

        private void initView(){
            setBackgroundColor(0xfff0f0f5);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0xffffffff);
            drawable.setCornerRadius(Utils.getRealPixel2(10));
            container = new RelativeLayout(getContext());
            container.setBackgroundDrawable(drawable);

            LayoutParams params = null;
            // The rounded box is 64 tall inside the 88-tall entry, centered vertically with 20 of
            // side margin.
            params = new LayoutParams(LayoutParams.MATCH_PARENT,Utils.getRealPixel2(64));
            params.addRule(CENTER_VERTICAL);
            params.setMargins(Utils.getRealPixel2(20),0,Utils.getRealPixel2(20),0);
            addView(container,params);

            IconButton button = new IconButton(getContext());
            button.isShowIcon(true);
            button.setButtonImage(R.drawable.search_icon, R.drawable.search_icon);
            button.setIconSize(Utils.getRealPixel2(26),Utils.getRealPixel2(26));
            button.setText("搜索");
            button.setTextColor(0xff999999);
            button.setTextMarginLeft(Utils.getRealPixel2(15));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            button.setOrientation(LinearLayout.HORIZONTAL);
            button.setGravity(Gravity.CENTER);
            params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            params.addRule(CENTER_IN_PARENT);
            container.addView(button,params);
        }
    }

    /**
     * Multi-select header: the selected-avatar strip on the left starts at width 0 and grows
     * through updateWidth, and the search input fills the space to its right because of the
     * RIGHT_OF rule.
     */
    private class SearchBar extends RelativeLayout{
        private SelectedUserAdapter adapter;
        private EditText searchInput;
        private ImageView searchIcon;
        private HorizontalListView list;
        private int listWidth = 0;

        public SearchBar(Context context) {
            super(context);
            initView();
        }

        private void initView(){
            setBackgroundColor(0xffffffff);
            LayoutParams params = null;
            list = new HorizontalListView(getContext());
            list.setId(Utils.generateViewId());
            list.setSelected(true);
            params = new LayoutParams(listWidth, LayoutParams.MATCH_PARENT);
            addView(list, params);

            adapter = new SelectedUserAdapter();
            list.setAdapter(adapter);

            params = null;
            LinearLayout frameLayout = new LinearLayout(getContext());
            frameLayout.setId(Utils.generateViewId());
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(RIGHT_OF, list.getId());
            params.leftMargin = Utils.getRealPixel2(24);
            params.rightMargin = Utils.getRealPixel2(20);
            addView(frameLayout,params);
            LinearLayout.LayoutParams ll_params = null;

            searchIcon = new ImageView(getContext());
            searchIcon.setBackgroundResource(R.drawable.search_icon);
            ll_params = new LinearLayout.LayoutParams(Utils.getRealPixel2(26), Utils.getRealPixel2(26));
            ll_params.gravity = Gravity.CENTER_VERTICAL;
            frameLayout.addView(searchIcon, ll_params);

            searchInput = new EditText(getContext());

            searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            searchInput.setTextColor(0xff333333);
            searchInput.setHint("搜索");
            searchInput.setHintTextColor(0xff999999);
            searchInput.setBackgroundDrawable(null);
            searchInput.setSingleLine();
            searchInput.setFocusable(true);
            // Asks for focus as soon as the bar is built, so the input is the focused view from
            // the start.
            searchInput.requestFocus();
            searchInput.setGravity(Gravity.CENTER_VERTICAL);
            searchInput.setMinWidth(Utils.getRealPixel2(210));

            searchInput.addTextChangedListener(textWatcher);
            ll_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Negative top and bottom margins pull the single-line EditText closer to the 120-tall
            // bar's height than its default padding allows.
            ll_params.topMargin = Utils.getRealPixel2(-10);
            ll_params.bottomMargin = Utils.getRealPixel2(-10);
            ll_params.gravity = Gravity.CENTER_VERTICAL;
            frameLayout.addView(searchInput, ll_params);
            searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // run the search when the keyboard's search key is pressed
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // Empty input sends no request, but the search action is still consumed.
                        // listMode is switched before the request, so that clearing the text later
                        // sends the page back to the fans list. Results go to
                        // searchResponseListener.
                        if(searchInput.getText().length() > 0){
                            listMode = FANS_SEARCH;
                            hideKeyboard(searchInput);
                            RequestUtils.searchFans(searchOffset,searchPageSize,searchInput.getText().toString(),searchResponseListener);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        /**
         * Gives the strip 104 per selected avatar, capped at 490 in getRealPixel2 units. For
         * example, 4 users give 416 and 5 users would give 520, so the width is set to 490 and the
         * rest of the strip scrolls.
         */
        public void updateWidth(int itemCount){
            if(Utils.getRealPixel2(104) * itemCount >= Utils.getRealPixel2(490)){
                listWidth = Utils.getRealPixel2(490);
            }else{
                listWidth = Utils.getRealPixel2(104) * itemCount;
            }
            LayoutParams params = (LayoutParams) list.getLayoutParams();
            params.width = listWidth;
            list.setLayoutParams(params);
        }

        /**
         * Acts only on the change that empties the input, and only while a search is active: it
         * restores FANS_SHOW, closes the keyboard and reloads the fans from the start.
         */
        private TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                if(text.length() == 0){
                    if(listMode == FANS_SEARCH){
                        listMode = FANS_SHOW;
                        hideKeyboard(searchInput);
                        refreshFans();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

    }

    /**
     * The single-user overload serves single-mode taps and search-page commits; the list overload
     * serves the confirm button.
     */
    public interface OnResultCallback {
        void onResult(FollowUserInfo checkedInfo);
        void onResult(List<FollowUserInfo> checkedInfos);
    }

    /**
     * Called after every multi-select toggle and by setSeletMembers. It enables confirm, shows the
     * count in its label (3 selected gives 确认(3)) and hides the search icon while anyone is
     * selected. It then redraws and resizes the strip.
     */
    public void selectListDataChange() {
        confirmButton.setEnabled(true);
        if (selectedUsers.size() > 0) {
            confirmButton.setText("确认(" + selectedUsers.size() + ")");
            selectedBar.searchIcon.setVisibility(View.GONE);
        } else {
            confirmButton.setText("确认");
            selectedBar.searchIcon.setVisibility(View.VISIBLE);
        }
        selectedBar.adapter.notifyDataSetChanged();
        selectedBar.updateWidth(selectedUsers.size());
        // The scroll runs on the main looper 10 ms later, after the width change has been
        // requested. It scrolls to 104 times the count, so the newest avatar at the end of the
        // strip comes into view.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectedBar.list.scrollTo(Utils.getRealPixel2(104) * (selectedUsers.size()));
            }
        },10);

    }

    /**
     * May stay null; each place that reports a result checks it first.
     */
    OnResultCallback resultCallback;
    public void setOnResultCallback(OnResultCallback callback) {
        this.resultCallback = callback;
    }

    /**
     * Shows the search entry in single mode, or the selected bar and confirm button in multi mode;
     * any other value leaves visibility as it was. It always ends with loadFans, so calling it is
     * what starts loading, and calling it again appends the next page from the current fansOffset.
     */
    public void setSelectMode(int mode) {
        this.choiceMode = mode;
        switch (choiceMode){
            case MULTIPE_SELECT:
                    searchEntry.setVisibility(GONE);
                    selectedBar.setVisibility(VISIBLE);
                    confirmButton.setVisibility(VISIBLE);
                break;
            case SINGLE_SELECT:
                    searchEntry.setVisibility(VISIBLE);
                    selectedBar.setVisibility(GONE);
                    confirmButton.setVisibility(GONE);
                    break;
        }

        loadFans();
    }

    /**
     * One avatar in the selected strip, 104 wide, matching the step updateWidth and the scroll
     * use.
     */
    private class SelectedUserView extends RelativeLayout{
        public static final int ITEM_WIDTH = 104;
        private RoundedImageView avatar;
        FollowUserInfo selectedUser;
        public SelectedUserView(Context context) {
            super(context);
            initView();
        }

        private void initView(){
            RelativeLayout container = new RelativeLayout(getContext());
            LayoutParams ll_params = new LayoutParams(Utils.getRealPixel2(104), Utils.getRealPixel2(120));
            addView(container,ll_params);
            avatar = new RoundedImageView(getContext());
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setId(Utils.generateViewId());
            avatar.setOval(true);
            avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
            ll_params = new LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(80));
            ll_params.leftMargin = Utils.getRealPixel2(24);
            ll_params.addRule(CENTER_VERTICAL);
            container.addView(avatar,ll_params);
        }

        /**
         * Starts a download only when the bound user changes by equals, so a redraw of the strip
         * does not reload avatars already shown. onFinish checks the URL against the current user
         * for the same recycling reason as the fan rows.
         */
        public void bind(FollowUserInfo followUserInfo){
            if(selectedUser == null || !selectedUser.equals(followUserInfo)) {
                selectedUser = followUserInfo;
                imageLoader.loadImage(hashCode(), followUserInfo.user_icon, Utils.getRealPixel2(80), new DnImg.OnDnImgListener() {
                    @Override
                    public void onFinish(String url, String file_path, Bitmap bmp) {
                        if(url != null && url.equals(selectedUser.user_icon)){
                            avatar.setImageBitmap(bmp);
                        }
                    }

                    @Override
                    public void onProgress(String url, int current_size, int total_size) {
                    }
                });
            }
        }
    }

    /**
     * Lists selectedUsers in the order they were added, so the newest selection is last, at the
     * scrolled-to end.
     */
    private class SelectedUserAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return selectedUsers.size();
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
            View itemView = convertView;
            if(itemView == null) {
                itemView = new SelectedUserView(getContext());
            }

            if (itemView instanceof SelectedUserView) {
                SelectedUserView myItemView = (SelectedUserView) itemView;
                FollowUserInfo followUserInfo = selectedUsers.get(position);
                myItemView.bind(followUserInfo);
            }

            return itemView;
        }
    }

    /**
     * Appends every given user without checking user_id, so the list must be non-null. Rows are
     * marked selected only when a response builds entries from selectedUsers. If a row is bound to
     * an entry built earlier as unselected, bind removes that user again, so this works as
     * expected only before the list is loaded.
     */
    public void setSeletMembers(List<FollowUserInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            FollowUserInfo followUserInfo = list.get(i);
            selectedUsers.add(followUserInfo);
        }
        selectListDataChange();
    }

    /**
     * Handles fan-list requests from loadFans and refreshFans.
     */
    private OnResponseListener<FollowListData> fansResponseListener = new OnResponseListener<FollowListData>() {
        @Override
        public void onCacheCallback(FollowListData result) {
            handleCache(result);
        }

        // The loading tip is shown only while no fans are loaded, so a page load or refresh does
        // not hide the existing list.
        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            if(state != RequestContoller.RequestState.FINISH){
                if(fanEntries.size() == 0) {
                    statusTips.showLoading();
                }
            }
        }

        @Override
        public void onResponse(FollowListData object, String error, int serverCode) {
            handleResponse(object, error, serverCode);
        }

        // Cached results are ignored; only onResponse changes the list.
        private void handleCache(FollowListData msgListData){
            //don not cache
        }

        // The status tip is hidden first. A non-empty page is appended, after clearing when
        // fansOffset is 0, and each entry is pre-checked if its user_id is in selectedUsers. Then
        // fansOffset advances by the page size. A short page disables load-more; for example, 30
        // then 12 gives fansOffset 42 with load-more off. displayList is pointed back at
        // fanEntries.
        private void handleResponse(FollowListData fansListData, String error, int serverCode){
            statusTips.hide();
            if (fansListData != null){
                if(fansListData.list != null && fansListData.list.size() != 0){
                    if(fansOffset == 0){
                        fanEntries.clear();
                        refreshLayout.setBottomEnable(true);
                    }
                    for (int i=0;i<fansListData.list.size();i++){
                        FanEntry entry = new FanEntry();
                        entry.selected = false;
                        entry.userInfo = fansListData.list.get(i);
                        for(int j=0;j<selectedUsers.size();j++){
                            if(entry.userInfo.user_id.equals(selectedUsers.get(j).user_id)){
                                entry.selected = true;
                                break;
                            };
                        }
                        fanEntries.add(entry);
                    }
                    fansOffset += fansListData.list.size();
                    if(fansListData.list.size() < pageSize){
                        refreshLayout.setBottomEnable(false);
                    }
                    displayList = fanEntries;
                }else{
                    // An empty page on the first load shows the no-content tip. Otherwise,
                    // including a null list, it shows the all-loaded toast and stops load-more.
                    if(fansListData.list != null && fansListData.list.size() == 0 && fanEntries.size() == 0){
                        statusTips.showNoContent("暂无内容");
                    }else{
                        Toast.makeText(getContext(), "已全部加载", Toast.LENGTH_SHORT).show();
                        refreshLayout.setBottomEnable(false);
                    }
                }

                refreshLayout.onRefreshFinish();
            }else{
                if(fanEntries.size() == 0){
                    statusTips.showAccessFail();
                }
                refreshLayout.onRefreshFinish();
            }
        }
    };

    /**
     * Handles searchFans requests sent from SearchBar.
     */
    private OnResponseListener<FollowListData> searchResponseListener = new OnResponseListener<FollowListData>() {
        @Override
        public void onCacheCallback(FollowListData result) {
            handleCache(result);
        }

        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            if(state != RequestContoller.RequestState.FINISH){
                if(searchEntries.size() == 0) {
                    statusTips.showLoading();
                }
            }
        }

        @Override
        public void onResponse(FollowListData object, String error, int serverCode) {
            handleResponse(object, error, serverCode);
        }

        private void handleCache(FollowListData msgListData){
            //don not cache
        }

        // Works like the fans handler but neither advances searchOffset nor touches fansOffset. It
        // points displayList at searchEntries even after an empty result, which keeps the previous
        // search entries. A null result does not call onRefreshFinish.
        private void handleResponse(FollowListData fansListData, String error, int serverCode){
            statusTips.hide();
            if (fansListData != null){
                if(fansListData.list != null && fansListData.list.size() != 0){
                    if(searchOffset == 0){
                        searchEntries.clear();
                        refreshLayout.setBottomEnable(true);
                    }
                    for (int i=0;i<fansListData.list.size();i++){
                        FanEntry entry = new FanEntry();
                        entry.selected = false;
                        entry.userInfo = fansListData.list.get(i);
                        for(int j=0;j<selectedUsers.size();j++){
                            if(entry.userInfo.user_id.equals(selectedUsers.get(j).user_id)){
                                entry.selected = true;
                                break;
                            };
                        }
                        searchEntries.add(entry);
                    }
                    if(fansListData.list.size() < pageSize){
                        refreshLayout.setBottomEnable(false);
                    }
                }else{
                    if(fansListData.list != null && fansListData.list.size() == 0 && searchEntries.size() == 0){
                        statusTips.showNoContent("暂无内容");
                    }else{
                        Toast.makeText(getContext(), "已全部加载", Toast.LENGTH_SHORT).show();
                        refreshLayout.setBottomEnable(false);
                    }
                }
                displayList = searchEntries;
                refreshLayout.onRefreshFinish();
            }else{
                if(searchEntries.size() == 0){
                    statusTips.showAccessFail();
                }
            }
        }
    };

    /**
     * Pull-down reloads the fans, and pull-up loads the next fans page even while search results
     * are shown. onSlidingFinish is the only place after initView that notifies fanAdapter, so new
     * rows appear once the refresh layout finishes sliding.
     */
    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshFans();
        }

        @Override
        public void onLoadMore() {
            loadFans();
        }

        @Override
        public void onSlidingFinish() {
            fanAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Replaces the default 联系人 title set in initView.
     */
    public void setTitleTxt(String masg){
        titleView.setText(masg);
    }

}
