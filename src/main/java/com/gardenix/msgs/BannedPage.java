/*
 * Shows a group's muted users in a five-column grid. Tapping a user's delete badge queues that
 * user for unmuting, and the done button sends every queued user in one request. setBannedList
 * copies the users into displayUsers, which the adapter shows, and keeps the passed list as
 * bannedUsers. Each delete moves a user from displayUsers to selectedUsers. The done click joins
 * the queued user ids with commas and calls groupBlockOperate with a false flag. unbanListener
 * hides the progress dialog and, on success, drops the sent users from bannedUsers and leaves the
 * page once none remain. onClose unregisters that listener.
 */
package com.gardenix.msgs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.GridView;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.User;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

public class BannedPage extends BasePage implements View.OnClickListener {
    private final ImageButton backButton;
    private final TextView doneButton;
    /**
     * Users queued for unmuting by the delete badge; the list is cleared only after a successful
     * response.
     */
    private List<User> selectedUsers = new ArrayList<>();
    /**
     * Users still shown in the grid; the adapter holds this same list, so removals here appear
     * after notifyDataSetChanged.
     */
    private List<User> displayUsers = new ArrayList<>();
    private final GridView gridView;
    private final UserListAdapter adapter;
    private final DnImg imageLoader = new DnImg();
    private ProgressDialog progressDialog;
    /**
     * This is the very list passed to setBannedList, so a successful unmute also removes users
     * from the caller's list.
     */
    private List<User> bannedUsers;
    private String groupId;

    public BannedPage(Context context) {
        super(context);

        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(context.getResources().getInteger(R.integer.topbar_height)));
        rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        TopBar bar = new TopBar(context);
        // The generated id lets tvContent be placed below the bar.
        bar.setId(Utils.generateViewId());
        addView(bar, rLayoutParams);

        rLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButton = new ImageButton(getContext());
        backButton.setOnClickListener(this);
        backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
        bar.addView(backButton, rLayoutParams);

        TextView tvTitle = new TextView(context);
        tvTitle.setTextColor(0xff333333);
        tvTitle.setText("禁言名单");
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        rLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.addView(tvTitle, rLayoutParams);

        doneButton = new TextView(context);
        doneButton.setText("完成");
        doneButton.setOnClickListener(this);
        // It starts as translucent orange and becomes opaque after the first delete.
        doneButton.setTextColor(Utils.createColorStateList(0xAAFEBF27, 0xAAFEBF27));
        doneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        rLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rLayoutParams.rightMargin = Utils.getRealPixel2(30);
        bar.addView(doneButton, rLayoutParams);

        TextView tvContent = new TextView(context);
        // The id is needed for the contentContainer BELOW rule.
        tvContent.setId(Utils.generateViewId());
        tvContent.setText("禁言名单中的用户无法在群聊中发言");
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tvContent.setTextColor(0xff999999);
        rLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rLayoutParams.topMargin = Utils.getRealPixel2(23);
        rLayoutParams.leftMargin = Utils.getRealPixel2(30);
        rLayoutParams.addRule(RelativeLayout.BELOW, bar.getId());
        addView(tvContent, rLayoutParams);

        LinearLayout contentContainer = new LinearLayout(context);
        contentContainer.setBackgroundColor(Color.WHITE);
        rLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rLayoutParams.addRule(RelativeLayout.BELOW, tvContent.getId());
        rLayoutParams.topMargin = Utils.getRealPixel2(15);
        addView(contentContainer, rLayoutParams);

        gridView = new GridView(context);
        gridView.setFadingEdgeLength(0);
        gridView.setPadding(Utils.getRealPixel2(22), 0, Utils.getRealPixel2(22), 0);
        gridView.setColumnWidth(0);
        gridView.setSelector(new ColorDrawable(0x00000000));
        gridView.setHorizontalFadingEdgeEnabled(false);
        gridView.setVerticalFadingEdgeEnabled(false);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setCacheColorHint(0x00ffffff);
        gridView.setNumColumns(5);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llLayoutParams.bottomMargin = Utils.getRealPixel2(40);
        contentContainer.addView(gridView, llLayoutParams);
        // The adapter receives displayUsers itself rather than a copy, so the delete handler
        // changes what the grid shows.
        adapter = new UserListAdapter(displayUsers);
        gridView.setAdapter(adapter);
    }

    private void showProgress() {
        // The dialog is created once, on first use, and reused after that.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("请稍后...");
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            ((Activity)getContext()).onBackPressed();
        } else if (v == doneButton) {
            // With nothing queued, the page closes without sending a request.
            if (selectedUsers == null || selectedUsers.size() <= 0) {
                ((Activity)getContext()).onBackPressed();
                return;
            }
            showProgress();
            // The ids are joined with separators only between items; for ids a, b and c the string
            // is "a,b,c", with no trailing comma.
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < selectedUsers.size(); i++) {
                stringBuffer.append(selectedUsers.get(i).user_id);
                if (i < selectedUsers.size() - 1) {
                    stringBuffer.append(",");
                }
            }
            // The outcome arrives asynchronously in unbanListener, which hides the progress dialog
            // shown above.
            RequestUtils.groupBlockOperate(groupId, stringBuffer.toString(), false, unbanListener);
        }
    }

    @Override
    public void onClose() {
        // Unregistering stops a late response from touching a closed page.
        RequestUtils.removeOnResponseListener(unbanListener);
    }

    /**
     * Expects a non-null list. addAll copies the elements into displayUsers, while bannedUsers
     * keeps the passed list, so deletes in the grid leave bannedUsers unchanged until a request
     * succeeds.
     */
    public void setBannedList(List<User> users, String groupId) {
        this.displayUsers.addAll(users);
        this.bannedUsers = users;
        this.groupId = groupId;
        adapter.notifyDataSetChanged();
    }

    private class UserListAdapter extends BaseAdapter {
        private List<User> users;

        public UserListAdapter(List<User> users) {
            this.users = users;
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the User, so callers of getItem cannot get the user from
            // it.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused; bind then replaces the user, the name and the pending
            // image load.
            if (convertView == null) convertView = new UserItemView(parent.getContext());
            UserItemView userItemView = (UserItemView)convertView;
            userItemView.bind(users.get(position));
            return convertView;
        }
    }

    private class UserItemView extends RelativeLayout {
        private RoundedImageView avatarView;
        private TextView nameView;
        private User user;
        private ImageView deleteButton;

        public UserItemView(Context context) {
            super(context);
            avatarView = new RoundedImageView(context);
            avatarView.setOval(true);
            avatarView.setId(Utils.generateViewId());
            avatarView.setImageResource(R.drawable.choosemode_cameraman_btn);
            RelativeLayout.LayoutParams rl = new LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(100));
            rl.topMargin = Utils.getRealPixel2(50);
            rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
            addView(avatarView, rl);

            deleteButton = new ImageView(context);
            deleteButton.setImageResource(R.drawable.banned_delete);
            rl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.ALIGN_RIGHT, avatarView.getId());
            rl.addRule(RelativeLayout.ALIGN_TOP, avatarView.getId());
            // The negative right and top margins push the badge one scaled pixel past the avatar's
            // top-right corner.
            rl.setMargins(0, -Utils.getRealPixel2(1), -Utils.getRealPixel2(1), 0);
            addView(deleteButton, rl);

            nameView = new TextView(context);
            nameView.setTextColor(0xff333333);
            nameView.setSingleLine();
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            nameView.setMaxWidth(Utils.getRealPixel(100));
            rl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.topMargin = Utils.getRealPixel2(10);
            rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl.addRule(RelativeLayout.BELOW, avatarView.getId());
            addView(nameView, rl);

            // A tap opens a chat with this user. Nothing happens when the id is empty, and a toast
            // is shown when the id is the logged-in user's own uid.
            avatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // user is set by bind, which the adapter calls before the cell is shown.
                    if (!TextUtils.isEmpty(user.user_id)) {
                        if (user.user_id.equals(Configure.getLoginUid())) {
                            Toast.makeText(getContext(), "不能与自己聊天", 0).show();
                        } else {
                            Main.getInstance().openChatPage(user.user_id, user.nickname);
                        }
                    }
                }
            });

            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user moves from the visible list to the queue, and the done button turns
                    // opaque to show that something is pending.
                    selectedUsers.add(user);
                    displayUsers.remove(user);
                    doneButton.setTextColor(Utils.createColorStateList(0xFFFEBF27, 0xFFFEBF27));
                    adapter.notifyDataSetChanged();
                    // The grid is hidden once every user has been deleted from it.
                    gridView.setVisibility(displayUsers.size() > 0 ? VISIBLE : GONE);
                }
            });
        }

        public void bind(final User user) {
            this.user = user;
            nameView.setText(user.nickname);
            // The image is requested at 100 scaled pixels. The callback can arrive after this cell
            // has been rebound to another user.
            imageLoader.dnImg(user.user_icon, Utils.getRealPixel2(100), new DnImg.OnDnImgListener() {
                @Override
                public void onProgress(String url, int totalSize, int loadedSize) {
                }

                @Override
                public void onFinish(String url, String filePath, Bitmap bmp) {
                    // The bitmap is applied only when it is non-null and its url matches the icon
                    // of the user this view currently shows.
                    if (bmp != null && UserItemView.this.user.user_icon.equals(url)) {
                        avatarView.setImageBitmap(bmp);
                    }
                }
            });
        }
    }

    private OnResponseListener<Common> unbanListener = new OnResponseListener<Common>() {
        @Override
        public void onCacheCallback(Common common) {

        }

        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {

        }

        @Override
        public void onResponse(Common common, String tag, int id) {
            hideProgress();
            // On a null response only the dialog is hidden; the queued users stay in
            // selectedUsers.
            if (common == null) return;
            // On a failed result the users stay out of the grid but remain queued, so pressing
            // done again resends them.
            if (DataResult.isSuccess(common.result)) {
                // The sent users are removed from the list passed to setBannedList, then the queue
                // is emptied.
                bannedUsers.removeAll(selectedUsers);
                selectedUsers.clear();
                adapter.notifyDataSetChanged();
                // Leaves the page when no muted users remain; for example, with 3 muted users all
                // deleted and sent, the size becomes 0 and back is pressed.
                if (bannedUsers.size() < 1) {
                    ((Activity)getContext()).onBackPressed();
                }
            }
        }
    };
}
