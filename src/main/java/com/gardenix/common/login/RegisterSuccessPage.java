/*
 * Builds the page shown right after registration, where the user sets an avatar and a nickname and
 * submits them together. The constructors build the whole view tree in code, and a single click
 * listener routes taps from the back button, the avatar and the submit button. Tapping the avatar
 * opens an image-upload popup, and its callback stores the uploaded image's remote URL in
 * headerUrl. Submit checks that a nickname and headerUrl are both present, then sends them through
 * RequestUtils.editMineInfo. The shared responseListener drives a progress dialog and closes the
 * page on success, and onClose unregisters that listener.
 */
package com.gardenix.common.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.edit.ImageUploadHelper;
import com.gardenix.framework.BasePage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;

public class RegisterSuccessPage extends BasePage {
    private TopBar topBar;
    private RelativeLayout scrollContent;
    private LinearLayout formLayout;
    private ImageButton backButton;
    private RoundedImageView avatarView;
    private ImageView cameraIcon;
    private EditText nicknameEdit;
    private TextView submitButton;
    private TextView titleText;

    /**
     * Remote URL of the uploaded avatar. It stays null until an upload callback returns at least
     * one remote URL, and submit is refused while it is empty.
     */
    private String headerUrl;
    private GradientDrawable submitBackground;
    /**
     * Created on the first request-state callback and reused for later submits, so one dialog
     * instance serves every request from this page.
     */
    private ProgressDialog progressDialog;

    /**
     * Every constructor calls initViews after super, so the page has the same view tree however it
     * is created.
     */
    public RegisterSuccessPage(Context context) {
        super(context);
        initViews(context);
    }

    public RegisterSuccessPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RegisterSuccessPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }


    /**
     * Adds the top bar to this page and a scroll view below it, and puts a vertical form in the
     * scroll view with three parts: avatar, nickname row and submit button. All sizes go through
     * Utils.getRealPixel2 rather than raw pixels.
     */
    private void initViews(Context context) {
        RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
        topBar = new TopBar(context);
        topBar.setId(Utils.generateViewId());
        addView(topBar, titleBarParams);

        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButton = new ImageButton(context);
        backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
        // clickListener is a field initializer, so it has already run once super(...) returns and
        // is non-null by the time initViews uses it.
        backButton.setOnClickListener(clickListener);
        topBar.addView(backButton, backButtonParams);

        RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleText.setTextColor(0xff333333);
        titleText.setText("恭喜你！注册成功！");
        topBar.addView(titleText, titleTextParams);

        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollParams.addRule(RelativeLayout.BELOW, topBar.getId());
        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setBackgroundColor(0xffffffff);
        addView(scrollView, scrollParams);

        RelativeLayout.LayoutParams scrollContentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollContent = new RelativeLayout(context);
        scrollView.addView(scrollContent, scrollContentParams);

        RelativeLayout.LayoutParams formParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        formLayout = new LinearLayout(context);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        scrollContent.addView(formLayout, formParams);

        //Header
        LinearLayout.LayoutParams avatarFrameLayoutParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(210), LayoutParams.WRAP_CONTENT);
        avatarFrameLayoutParams.topMargin = Utils.getRealPixel2(100);
        avatarFrameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        RelativeLayout avatarFrameLayout = new RelativeLayout(context);
        formLayout.addView(avatarFrameLayout, avatarFrameLayoutParams);

        RelativeLayout.LayoutParams avatarViewParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(200), Utils.getRealPixel2(200));
        avatarViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        avatarView = new RoundedImageView(context);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Oval clipping with CENTER_CROP shows any picked image as a filled circle; the
        // placeholder resource stays until an upload returns a preview.
        avatarView.setMutateBackground(true);
        avatarView.setBorderWidth(0f);
        avatarView.setOval(true);
        avatarView.setId(Utils.generateViewId());
        avatarView.setImageResource(R.drawable.login_icon_setting);
        avatarView.setOnClickListener(clickListener);
        avatarFrameLayout.addView(avatarView, avatarViewParams);

        RelativeLayout.LayoutParams cameraIconParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
        // The badge sits in the frame's bottom-right corner and is hidden once an avatar upload
        // succeeds.
        cameraIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cameraIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cameraIconParams.bottomMargin = Utils.getRealPixel2(10);
        cameraIcon = new ImageView(context);
        cameraIcon.setImageResource(R.drawable.login_icon_setting_camera);
        avatarFrameLayout.addView(cameraIcon, cameraIconParams);

        //Nickname
        LinearLayout.LayoutParams nicknameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
        nicknameLayoutParams.topMargin = Utils.getRealPixel2(40);
        RelativeLayout nicknameLayout = new RelativeLayout(context);
        formLayout.addView(nicknameLayout, nicknameLayoutParams);

        RelativeLayout.LayoutParams nicknameEditParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        nicknameEdit = new EditText(context);
        nicknameEdit.setBackgroundDrawable(null);
        nicknameEdit.setHint("输入你的昵称");
        nicknameEdit.setGravity(Gravity.CENTER);
        nicknameEdit.setTextSize(15);
        nicknameEdit.setSingleLine();
        nicknameEdit.setPadding(0, 0, 0, 0);
        nicknameEdit.setTextColor(0xff333333);
        nicknameEdit.setHintTextColor(0xffaaaaaa);
        // setFilters replaces the field's filter array, so the 12-character length cap is the only
        // input filter on the nickname.
        nicknameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        nicknameLayout.addView(nicknameEdit, nicknameEditParams);

        RelativeLayout.LayoutParams nicknameLineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
        nicknameLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        View nicknameLineView = new View(context);
        nicknameLineView.setBackgroundColor(0xffebebeb);
        nicknameLayout.addView(nicknameLineView, nicknameLineParams);

        //提交
        LinearLayout.LayoutParams submitLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        submitLayoutParams.topMargin = Utils.getRealPixel2(50);
        RelativeLayout submitLayout = new RelativeLayout(context);
        submitLayout.setPadding(Utils.getRealPixel2(80), 0, Utils.getRealPixel2(80), 0);
        formLayout.addView(submitLayout, submitLayoutParams);

        // A corner radius of 90 on a 90-high button is at least half its height, so the background
        // is drawn as a pill with fully round ends.
        submitBackground = new GradientDrawable();
        submitBackground.setColor(0xfffebf27);
        submitBackground.setCornerRadius(Utils.getRealPixel2(90));

        RelativeLayout.LayoutParams submitButtonParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        submitButton = new TextView(context);
        submitButton.setText("完成");
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        submitButton.setTextColor(0xffffffff);
        submitButton.setGravity(Gravity.CENTER);
        submitButton.setBackgroundDrawable(submitBackground);
        submitButton.setOnClickListener(clickListener);
        submitLayout.addView(submitButton, submitButtonParams);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are matched by identity against the fields set in initViews; taps from any
            // other view do nothing.
            if (v == backButton){
                ((Activity) getContext()).onBackPressed();
            } else if (v == avatarView) {
                //上传头像
                openHeaderPicker(getContext());
            } else if (v == submitButton) {
                //提交信息
                String nickname = nicknameEdit.getText().toString().trim().replace(" ", ""); //去掉空格
                // The nickname is checked before the avatar, so a tap with neither set shows only
                // the nickname prompt.
                if (nickname.length() == 0) {
                    Toast toast = Toast.makeText(getContext(), "请输入昵称~", 0);
                    toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0);
                    toast.show();
                } else if (TextUtils.isEmpty(headerUrl)){
                    Toast toast = Toast.makeText(getContext(), "请设置头像~", 0);
                    toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0);
                    toast.show();
                } else {
                    // Sends the cleaned nickname and the stored avatar URL with no user id.
                    submitMineInfo(nickname, null, headerUrl);
                }
            }
        }
    };

    private void submitMineInfo(String nickname, String userId, String headerUrl) {
        // The outcome comes back through responseListener rather than a return value; the fourth
        // argument is passed as null.
        RequestUtils.editMineInfo(nickname, userId, headerUrl, null, responseListener);
    }

    /**
     * Callback flow for a submit: onRequestStateChange shows the progress dialog for each
     * non-FINISH state, and onResponse hands the data to onResult, which dismisses the dialog and
     * reports the outcome.
     */
    private OnResponseListener<Common> responseListener = new OnResponseListener<Common>() {
        private void onCacheResult(Common data) {
        }

        private void onResult(Common data, String url, int paramsHash) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Only a result string equal to "1" counts as success. The server message is shown if
            // present, otherwise a default text, and then the page is closed as a popup.
            if (data != null && data.result != null && data.result.equals("1")) {
                String messgae = data.message;
                if (messgae == null) {
                    messgae = "保存成功";
                }
                Toast.makeText(getContext(), messgae, 0).show();
                Main.getInstance().closePopupPage(RegisterSuccessPage.this);
            } else {
                // Failure covers null data, a null result and any other result value. The server
                // message is preferred, otherwise a default text is shown, and the page stays open
                // so the user can submit again.
                String message = null;
                if (data != null) {
                    message = data.message;
                }

                if (message == null) {
                    message = "保存失败";
                }
                Toast.makeText(getContext(), message, 0).show();
            }
        }

        @Override
        public void onCacheCallback(Common data) {
            onCacheResult(data);
        }

        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            // The dialog is created lazily here. This callback only shows it; dismissal happens in
            // onResult once a response arrives.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("请稍候...");
            }
            if (RequestContoller.RequestState.FINISH != state) {
                progressDialog.show();
            }
        }

        @Override
        public void onResponse(Common data, String url, int paramsHash) {
            onResult(data, url, paramsHash);
        }
    };

    /**
     * Pushes the upload helper as a popup page first and then starts the header edit. The listener
     * fires when the helper returns, and only then can headerUrl change.
     */
    private void openHeaderPicker(Context context){
        ImageUploadHelper editHelper = new ImageUploadHelper(context);
        editHelper.setOnBitmapReturnListener(new ImageUploadHelper.OnBitmapReturnListener() {
            @Override
            public void onReturn(ArrayList<Bitmap> bitmaps, String[] remoteUrls, String[] localUrls) {
                // Nothing changes unless the upload produced a remote URL. For the preview, the
                // first returned bitmap is copied as an immutable ARGB_8888 bitmap; failing that,
                // the first local file is decoded with Utils.decodeFile and 150. If neither
                // exists, headerUrl is still set, but the preview and the camera badge's removal
                // stay as coded.
                if (remoteUrls != null && remoteUrls.length > 0) {
                    if (bitmaps != null && bitmaps.size() > 0) {
                        Bitmap bitmap = bitmaps.get(0).copy(Bitmap.Config.ARGB_8888, false);
                        avatarView.setImageBitmap(bitmap);
                    } else if (localUrls != null && localUrls.length > 0) {
                        Bitmap bitmap = Utils.decodeFile(localUrls[0], 150);
                        avatarView.setImageBitmap(bitmap);
                    }
                    headerUrl = remoteUrls[0];
                    cameraIcon.setVisibility(GONE);
                }
            }
        });

        Main.getInstance().popupPage(editHelper);
        // 640 / 4 is integer division giving 160, which is scaled by getRealPixel2 and passed as
        // both the width and the height of the header image.
        editHelper.modifyHeader(Utils.getRealPixel2(640 / 4), Utils.getRealPixel2(640 / 4), "https://media.example/upload/icon.cgi", "https://media.example/upload/icon.cgi");
    }

    private InputFilter nicknameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String filterStr = null;
            if (source.length() < 1){
                filterStr = null;
            } else {
                char[] tempChar = source.toString().toCharArray();
                char[] buf = new char[tempChar.length];
                int bufLen = 0;
                for (int i = 0; i < tempChar.length; i++) { //去掉空格和非ASCII字符
                    if (tempChar[i] != ' ' && tempChar[i] <= 0x7f ){
                        buf[bufLen++] = tempChar[i];
                    }
                }
                filterStr = String.valueOf(buf).trim();
            }
            return filterStr;
        }
    };

    @Override
    public void onClose() {
        // Removing responseListener means a response that arrives after the page closes no longer
        // reaches the callbacks that use this page's views and dialog.
        super.onClose();
        RequestUtils.removeOnResponseListener(responseListener);
    }
}
