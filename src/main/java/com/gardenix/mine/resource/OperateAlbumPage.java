/*
 * Builds a page, all in code, for creating a new album or for renaming or deleting an existing
 * one; setType picks the mode after construction. It holds a top bar with back and save controls,
 * a name row, a category row that opens a bottom-sheet category picker, and a delete button. One
 * click listener and one text watcher handle every interaction. Saving or deleting sends a request
 * through RequestUtils, and the response listeners hide progress, report the result to an
 * OnOperateListener and close the page through Main. The album, its original title, the mode and
 * the pending operation are state shared by all these paths.
 */
package com.gardenix.mine.resource;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.AlbumsListData;
import com.gardenix.request.bean.Common;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

public class OperateAlbumPage extends BasePage {
    /**
     * Page modes passed to setType: TYPE_ADD shows the category row and hides delete, while
     * TYPE_EDIT hides the category row and shows delete.
     */
    public static final int TYPE_ADD = 1;
    public static final int TYPE_EDIT = 2;

    /**
     * Codes reported through OnOperateListener.onOperate once a request succeeds; they are
     * separate from the TYPE_ page modes even though two values coincide.
     */
    public static final int OPERATE_ADD = 1;
    public static final int OPERATE_EDIT = 2;
    public static final int OPERATE_DELETE = 3;

    /**
     * Stays 0 until setType runs; with 0, onBack falls through to the default behaviour and
     * saveChanges does nothing.
     */
    private int operateType = 0;
    /**
     * Set just before an edit or delete request so the shared mEditDeleteListener can tell the
     * callback which of the two succeeded.
     */
    private int pendingOperate = 0;

    private InputRow nameRow;
    private InputRow categoryRow;

    private CategoryPopup categoryPopup;

    private TextView saveButton;
    private TextView deleteButton;

    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;

    private TextView titleView;
    
    private View backButton;
    
    private int hintColor = 0xffaaaaaa;
    private int textColor = 0xff333333;
    
    /**
     * Album being edited, or null when adding; for TYPE_ADD the create handler builds a new one if
     * it is still null.
     */
    private AlbumsListData.Album album;
    /**
     * Title captured in setType, used to tell whether the name was changed and to restore
     * album.title when an edit fails.
     */
    private String originalTitle;
    
    public interface OnOperateListener {
        public void onOperate(AlbumsListData.Album album, int operate);
    }
    
    /**
     * Receives the album and an OPERATE_ code after a successful create, edit or delete, just
     * before the page closes.
     */
    public OnOperateListener mOnOperateListener;

    /**
     * A field initializer, so it runs after super(context) has supplied the context and before the
     * constructor body; buildViews and the inner row classes read it for their side margins.
     */
    private int pageMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));

    public OperateAlbumPage(Context context) {
        super(context);

        // Field initializers such as clickListener and textWatcher have already run at this point,
        // so buildViews can attach them to the views it creates.
        buildViews();
    }

    private void buildViews() {
        setBackgroundColor(0xfff7f7f9);

        // title
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
        // The top bar gets a generated id so the content column can be placed below it with
        // RelativeLayout.BELOW.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        TopBar titleBar = new TopBar(getContext());
        titleBar.setId(Utils.generateViewId());
        addView(titleBar, rlp);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
        titleView.setTextColor(getResources().getColor(R.color.page_title_color));
        titleBar.addView(titleView, titleParams);

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButton = new ImageView(getContext());
        backButton.setOnClickListener(clickListener);
        backButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
        titleBar.addView(backButton, backParams);

        saveButton = new TextView(getContext());
        saveButton.setText("保存");
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Starts in the greyed-out color; the text watcher darkens it once the form can be saved.
        // Only the color changes, and clicks still reach saveChanges, which runs its own checks.
        saveButton.setTextColor(Utils.createColorStateList(0xffcccccc, 0xffcccccc));
        saveButton.setOnClickListener(clickListener);

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rp.addRule(RelativeLayout.CENTER_VERTICAL);
        rp.rightMargin = pageMargin;
        titleBar.addView(saveButton, rp);

        LinearLayout contentView = new LinearLayout(getContext());
        contentView.setOrientation(LinearLayout.VERTICAL);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.BELOW, titleBar.getId());
        addView(contentView, rlp);

        nameRow = new InputRow(getContext());
        nameRow.setBackgroundColor(0xffffffff);
        nameRow.setLabel("专辑名称");
        nameRow.setArrowVisible(false);
        nameRow.setHint("请输入专辑名称");
        nameRow.setMaxLength(30);
        // Each name edit goes through the shared watcher to refresh the save button color.
        nameRow.editor.addTextChangedListener(textWatcher);
        nameRow.setEditMode(true);
        LinearLayout.LayoutParams nameRowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        contentView.addView(nameRow, nameRowLayoutParams);

        categoryRow = new InputRow(getContext());
        categoryRow.setLabel("选择分类");
        categoryRow.setArrowVisible(true);
        // The category row shows a read-only value with an arrow instead of an editor; its value
        // starts as the placeholder prompt until an item is picked.
        categoryRow.setEditMode(false);
        categoryRow.setOnClickListener(clickListener);
        categoryRow.setValue("请选择专辑分类");
        // The watcher sits on the displayed value so that picking a category, which replaces this
        // text, also refreshes the save button.
        categoryRow.valueText.addTextChangedListener(textWatcher);
        LinearLayout.LayoutParams categoryRowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        categoryRowLayoutParams.topMargin = Utils.getRealPixel2(20);
        contentView.addView(categoryRow, categoryRowLayoutParams);

        deleteButton = new TextView(getContext());
        deleteButton.setText("删除专辑");
        deleteButton.setTextColor(0xfffe4a49);
        deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        deleteButton.setGravity(Gravity.CENTER);
        deleteButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.color.white, R.color.item_cilck2));
        deleteButton.setOnClickListener(clickListener);
        LinearLayout.LayoutParams deleteButtonlayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        deleteButtonlayoutParams.topMargin = Utils.getRealPixel2(20);
        contentView.addView(deleteButton, deleteButtonlayoutParams);

        // Added last so it covers the title bar and content when it is visible; it stays GONE
        // until the category row is tapped.
        categoryPopup = new CategoryPopup(getContext());
        categoryPopup.setVisibility(View.GONE);
        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(categoryPopup, rlp);
    }
    
    private void hideKeyboard(View editView)
    {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                                                                                   Context.INPUT_METHOD_SERVICE);
        // The window token comes from the given view, so the keyboard is hidden for whichever
        // window that view sits in.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(editView.getApplicationWindowToken(), 0);
        }
    }
    
    /**
     * Creates the dialog once and reuses it; a null message keeps the text it showed before.
     */
    private void showProgress(String msg)
    {
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(getContext());
        }
        if (msg != null)
            progressDialog.setMessage(msg);
        
        progressDialog.show();
    }

    /**
     * Maps the label shown in the category row to the type string sent to the server by comparing
     * it with the four picker item titles. The placeholder text matches none of them and gives
     * null; for example, the audio item's label gives "voice".
     */
    private String typeForCategory(String category) {
        String type = null;
        if (category.equals(videoItem.titleText.getText().toString())) {
            type = "video";
        } else if (category.equals(audioItem.titleText.getText().toString())) {
            type = "voice";
        } else if (category.equals(imageItem.titleText.getText().toString())) {
            type = "image";
        } else if (category.equals(fileItem.titleText.getText().toString())) {
            type = "file";
        }
        return type;
    }
    
    /**
     * The one alertDialog is shared with the delete dialog, so the message and both buttons are
     * set again each time to overwrite what the other dialog left behind.
     */
    private void showUnsavedDialog()
    {
        if (alertDialog == null) {
            alertDialog = new AlertDialog(getContext());
        }

        alertDialog.setMessage("你还未保存资料的编辑，\n是否要保存本次修改？");
        alertDialog.setNegativeButton("不保存", new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing without saving leaves album untouched and sends nothing to
                // mOnOperateListener.
                Main.getInstance().closePopupPage(OperateAlbumPage.this);
            }
        });
        alertDialog.setPositiveButton("保存", new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveChanges();
            }
        });
        // Tapping outside dismisses this prompt, while the delete confirmation turns that off so a
        // delete is never decided by a stray tap.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }
    
    private void showDeleteDialog()
    {
        if (alertDialog == null) {
            alertDialog = new AlertDialog(getContext());
        }
        
        alertDialog.setMessage("删除后，专辑的内容会保存到默认专辑。", 16);
        alertDialog.setNegativeButton("取消", new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setPositiveButton("确定", new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showProgress("正在删除...");
                // Both fields are set before the request so the response handler reports
                // OPERATE_DELETE and the server receives the delete operation on the album object.
                pendingOperate = OPERATE_DELETE;
                album.operate = "delete";
                RequestUtils.albumsOperate(album, mEditDeleteListener);
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
    
    private void dismissProgress()
    {
        // Safe to call when no progress was ever shown, since every response path calls it.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }
    
    private void createAlbum()
    {
        String msg = null;
        // categoryRow.editable stays true until a picker item is chosen, so here it means that no
        // category has been selected yet.
        if (nameRow.editor.getText().length() == 0) {
            msg = "专辑名称还没填写";
        } else if (categoryRow.editable) {
            msg = "选择分类还没填写";
        }
        
        if ( msg != null) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            showProgress("正在新建...");
            // Reached only after a category was picked, so typeForCategory finds one of the four
            // labels here instead of returning null.
            RequestUtils.createAlbum(nameRow.editor.getText().toString(), typeForCategory(categoryRow.valueText.getText().toString()), mCreateAlbumListener);
        }
    }
    
    /**
     * Becomes true only after a request succeeds; onBack then skips the unsaved-changes prompt.
     */
    private boolean modified = false;
    private void saveChanges()
    {
        if (operateType == TYPE_ADD) {
            createAlbum();
        } else if (operateType == TYPE_EDIT) {
            // An edit is sent only when the name is non-empty and differs from the original, e.g.
            // original "Trips" and text "Trips 2" sends a request, while "Trips" or an empty field
            // only shows a toast.
            if (nameRow.editor.getEditableText().toString().length() > 0 && !nameRow.editor.getEditableText().toString().equals(originalTitle))
            {
                showProgress("正在保存...");
                pendingOperate = OPERATE_EDIT;
                album.operate = "edit";
                // The new title is written into the shared album before the request;
                // mEditDeleteListener puts originalTitle back if the request fails.
                album.title = nameRow.editor.getText().toString();
                RequestUtils.albumsOperate(album, mEditDeleteListener);
            } else {
                Toast.makeText(getContext(), "专辑名称未被修改", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    @Override
    public boolean onBack() {
        if (operateType == TYPE_ADD) {
            hideKeyboard(nameRow.editor);
            // In add mode, with nothing saved yet, the first back press closes an open category
            // picker; otherwise an entered name or a picked category leads to the unsaved-changes
            // prompt, and an untouched form closes normally.
            if (!modified) {
                if (categoryPopup.getVisibility() == View.VISIBLE) {
                    categoryPopup.setVisibility(View.GONE);
                } else if (!categoryRow.editable || nameRow.editor.getText().length() > 0) {
                    showUnsavedDialog();
                } else {
                    return super.onBack();
                }
            } else {
                return super.onBack();
            }
            return true;
        } else if (operateType == TYPE_EDIT) {
            hideKeyboard(nameRow.editor);
            int len = nameRow.editor.getEditableText().toString().length();
            // In edit mode any difference from the original title, including clearing the field,
            // leads to the prompt instead of closing.
            if (!nameRow.editor.getEditableText().toString().equals(originalTitle)) {
                showUnsavedDialog();
                return true;
            } else {
                return super.onBack();
            }
        } else {
            return super.onBack();
        }
    }

    @Override
    public void onClose() {
        // Unregisters both response listeners so a reply that arrives after the page has closed
        // does not reach its views or the operate listener.
        RequestUtils.removeOnResponseListener(mCreateAlbumListener);
        RequestUtils.removeOnResponseListener(mEditDeleteListener);
        super.onClose();
    }

    /**
     * A single handler for every clickable view on the page and in the picker; it compares
     * identities, so each branch runs only for its own view.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                ((Activity)getContext()).onBackPressed();
            }
            
            if (v == categoryRow) {
                // The keyboard is hidden first so it does not stay over the bottom-sheet picker.
                hideKeyboard(nameRow.editor);
                categoryPopup.setVisibility(View.VISIBLE);
                categoryPopup.slideIn();
            }

            if (v == imageItem || v == audioItem || v == videoItem || v == fileItem) {
                // editable has to be cleared before setValue, because setValue fires the text
                // watcher, which treats the category as filled only when editable is false.
                categoryRow.setEditable(false);
                categoryRow.setValue(((CategoryItem)v).titleText.getText().toString());
                categoryPopup.setVisibility(View.GONE);
            }
            
            // Taps on the panel itself are not handled here; giving the panel a listener makes it
            // clickable so those taps stop at the panel and do not reach the mask and close the
            // picker.
            if (v == categoryPopup.mask || v == categoryPopup.closeButton) {
                categoryPopup.setVisibility(View.GONE);
            }
            
            if (v == deleteButton) {
                showDeleteDialog();
            }

            if (v == saveButton) {
                saveChanges();
            }
        }
    };

    // create album
    public OnResponseListener<AlbumsListData.Album> mCreateAlbumListener = new OnResponseListener<AlbumsListData.Album>() {

        @Override
        public void onResponse(AlbumsListData.Album data, String error, int flag) {
            handleResult(data, error, flag);
        }

        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {}

        @Override
        public void onCacheCallback(AlbumsListData.Album data) {
            handleCache(data);
        }

        public void handleCache(AlbumsListData.Album data) {}

        public void handleResult(AlbumsListData.Album data, String error, int flag) {
            dismissProgress();

            if (data != null) {
                Toast.makeText(getContext(), data.message, Toast.LENGTH_SHORT).show();

                if (DataResult.isSuccess(data.result))
                {
                    // On success the album sent to the listener is built from the current form:
                    // the typed name, the type mapped from the chosen label and the id returned by
                    // the server.
                    modified = true;
                    if (album == null)
                    {
                    	album = new AlbumsListData.Album();
                    }
                    album.setTitle(nameRow.editor.getText().toString());
                    album.album_type = typeForCategory(categoryRow.valueText.getText().toString());
                    album.setAlbum_id(data.album_id);
                    if (modified && mOnOperateListener != null)
                    {
                        mOnOperateListener.onOperate(album, OPERATE_ADD);
                    }
                    Main.getInstance().closePopupPage(OperateAlbumPage.this);
                }
            }
        }

    };
    
    public OnResponseListener<Common> mEditDeleteListener = new OnResponseListener<Common>() {
        
        @Override
        public void onResponse(Common data, String error, int flag) {
            handleResult(data, error, flag);
        }
        
        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
        }
        
        @Override
        public void onCacheCallback(Common data) {
            handleCache(data);
        }
        
        public void handleCache(Common data) {}
        
        // Shared by edit and delete; pendingOperate, set before the request, tells the listener
        // which one succeeded.
        public void handleResult(Common data, String error, int flag) {
            dismissProgress();
            
            if (data != null) {
                Toast.makeText(getContext(), data.message, Toast.LENGTH_SHORT).show();
                if (DataResult.isSuccess(data.result))
                {
                    modified = true;
                    if (modified && mOnOperateListener != null)
                    {
                        mOnOperateListener.onOperate(album, pendingOperate);
                    }
                    Main.getInstance().closePopupPage(OperateAlbumPage.this);
                } else {
                    // Failure or a null reply puts back the title that saveChanges wrote into the
                    // album, so the caller's album object keeps its saved name.
                    album.title = originalTitle;
                }
            } else {
                album.title = originalTitle;
            }
        }
        
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Only recolors the save button and never blocks input; it is driven both by typing in the
        // name field and by changes to the category row's displayed value.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (operateType == TYPE_ADD) {
                int nameLen = nameRow.editor.getEditableText().toString().length();
    
                // A category still showing its placeholder counts as length 0, so add mode enables
                // save only when a name is typed and a category is picked.
                int categoryLen = categoryRow.editable ? 0 : categoryRow.valueText.getText().toString().length();
    
                if (nameLen > 0 && categoryLen > 0) {
                    saveButton.setTextColor(Utils.createColorStateList(0xff555555, 0xffaaaaaa));
                } else {
                    saveButton.setTextColor(Utils.createColorStateList(0xffcccccc, 0xffcccccc));
                }
            }else if (operateType == TYPE_EDIT) {
                
                // Uses the same test as saveChanges, so the button looks active exactly when a
                // save would send a request.
                if (nameRow.editor.getEditableText().toString().length() > 0 && !nameRow.editor.getEditableText().toString().equals(originalTitle))
                {
                    saveButton.setTextColor(Utils.createColorStateList(0xff555555, 0xffaaaaaa));
                } else {
                    saveButton.setTextColor(Utils.createColorStateList(0xffcccccc, 0xffcccccc));
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public void setOnOperateListener(OnOperateListener listener) {
        this.mOnOperateListener = listener;
    }
    
    /**
     * Must be called once after construction. TYPE_EDIT reads album.title and so needs a non-null
     * album, while TYPE_ADD accepts null.
     */
    public void setType(int type, AlbumsListData.Album album)
    {
        this.album = album;
        this.operateType = type;
        if (album != null)
        {
            // Recorded before the editor text is set below, so the watcher triggered by setText
            // compares equal and leaves save greyed out.
            originalTitle = album.title;
        }
        if (type == TYPE_ADD)
        {
            titleView.setText("新建专辑");
            categoryRow.setEditable(true);
            categoryRow.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        } else if (type == TYPE_EDIT) {
            titleView.setText("编辑专辑");
            // The name row remains in editor mode from buildViews; this only changes the color of
            // its hidden value text.
            nameRow.setEditable(false);
            nameRow.setValue(album.title);
            categoryRow.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            nameRow.editor.setText(album.title);
        }
    }

    /**
     * Bottom sheet over a dimmed full-screen mask, listing the four categories that
     * typeForCategory recognises.
     */
    class CategoryPopup extends RelativeLayout {
        private View mask;
        private LinearLayout panel;
        private ImageView closeButton;

        public CategoryPopup(Context context) {
            super(context);

            buildViews();
        }

        private void buildViews() {
            mask = new View(getContext());
            // Semi-transparent black full-screen layer; it uses the page's click listener, so
            // tapping it closes the picker.
            mask.setBackgroundColor(0x99000000);
            mask.setOnClickListener(clickListener);
            RelativeLayout.LayoutParams rp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(mask, rp);

            // GradientDrawable corner radii go in x/y pairs for top-left, top-right, bottom-right
            // and bottom-left, so only the top two corners are rounded.
            float radii[] = { 10, 10, 10, 10, 0, 0, 0, 0 };

            GradientDrawable bkDrable = new GradientDrawable();
            bkDrable.setCornerRadii(radii);
            bkDrable.setColor(0xffffffff);

            panel = new LinearLayout(getContext());
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackgroundDrawable(bkDrable);
            panel.setOnClickListener(clickListener);

            rp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(760));
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            addView(panel, rp);

            RelativeLayout titleBar = new RelativeLayout(getContext());
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(86));
            panel.addView(titleBar, llp);

            TextView titleText = new TextView(getContext());
            titleText.setText("请输入专辑分类");
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            titleText.setTextColor(0xff333333);
            titleText.setGravity(Gravity.CENTER);
            rp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            rp.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleBar.addView(titleText, rp);

            closeButton = new ImageView(getContext());
            closeButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.webview_closebtn_normal, R.drawable.webview_closebtn_press));
            closeButton.setOnClickListener(clickListener);
            rp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.CENTER_VERTICAL);
            rp.leftMargin = Utils.getRealPixel2(30);
            titleBar.addView(closeButton, rp);

            View v = new View(getContext());
            v.setBackgroundColor(0xffe2e2e2);
            llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
            panel.addView(v, llp);
            
            // The item fields belong to the outer page, so its click listener and typeForCategory
            // can compare against them; the picker must be built before either is used.
            imageItem = new CategoryItem(getContext());
            imageItem.setItem(R.drawable.operatealbum_image, "图片", "此分类专辑用于内容为图片的私货");
            imageItem.setDividerVisible(View.VISIBLE);
            imageItem.setOnClickListener(clickListener);
            llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(122));
            panel.addView(imageItem, llp);

            audioItem = new CategoryItem(getContext());
            audioItem.setItem(R.drawable.operatealbum_audio, "音频", "此分类专辑用于内容为音频的私货");
            audioItem.setDividerVisible(View.VISIBLE);
            audioItem.setOnClickListener(clickListener);
            llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(122));
            panel.addView(audioItem, llp);

            videoItem = new CategoryItem(getContext());
            videoItem.setItem(R.drawable.operatealbum_video, "视频", "此分类专辑用于内容为视频的私货");
            videoItem.setDividerVisible(View.VISIBLE);
            videoItem.setOnClickListener(clickListener);
            llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(122));
            panel.addView(videoItem, llp);

            fileItem = new CategoryItem(getContext());
            fileItem.setItem(R.drawable.operatealbum_file, "文件", "此分类专辑用于内容为文件的私货");
            // The last item has no divider under it.
            fileItem.setDividerVisible(View.GONE);
            fileItem.setOnClickListener(clickListener);
            llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(122));
            panel.addView(fileItem, llp);
        }

        public void slideIn() {
            // Moves the panel up from an offset of 546 scaled pixels to its resting place in 300
            // ms; the popup has to be made visible first.
            TranslateAnimation animation = new TranslateAnimation(0, 0, Utils.getRealPixel2(546), 0);
            animation.setDuration(300);
            panel.startAnimation(animation);
        }
    }

    private CategoryItem imageItem;
    private CategoryItem audioItem;
    private CategoryItem videoItem;
    private CategoryItem fileItem;

    /**
     * One picker row: an icon, then a title and a description stacked to its right. titleText is
     * the label that the category row shows and that typeForCategory compares.
     */
    class CategoryItem extends RelativeLayout {
        private ImageView icon;
        private TextView titleText;
        private TextView descText;
        private View divider;

        public CategoryItem(Context context) {
            super(context);

            buildViews();
        }

        private void buildViews() {
            setBackgroundDrawable(Utils.newSelector(getContext(), R.color.white, R.color.chat_item_cilck));

            icon = new ImageView(getContext());
            icon.setId(Utils.generateViewId());
            LayoutParams rp = new LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
            rp.addRule(RelativeLayout.CENTER_VERTICAL);
            rp.leftMargin = pageMargin;
            addView(icon, rp);
            
            LinearLayout layout = new LinearLayout(getContext());
            layout.setId(Utils.generateViewId());
            layout.setOrientation(LinearLayout.VERTICAL);
            rp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.CENTER_VERTICAL);
            rp.addRule(RelativeLayout.RIGHT_OF, icon.getId());
            rp.leftMargin = pageMargin;
            addView(layout, rp);

            titleText = new TextView(getContext());
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            titleText.setTextColor(0xff333333);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layout.addView(titleText, llp);

            descText = new TextView(getContext());
            descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            descText.setTextColor(0xff999999);
            llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            llp.topMargin = Utils.getRealPixel2(5);
            layout.addView(descText, llp);

            // Divider one raw pixel high, lined up with the left edge of the text column rather
            // than the icon; it stays hidden unless setDividerVisible shows it.
            rp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rp.addRule(RelativeLayout.ALIGN_LEFT, layout.getId());
            divider = new View(getContext());
            divider.setVisibility(View.GONE);
            divider.setBackgroundColor(0xffebebeb);
            addView(divider, rp);
        }

        public void setDividerVisible(int visible) {
            divider.setVisibility(visible);
        }

        public void setItem(int resId, String title, String desc) {
            icon.setBackgroundResource(resId);
            titleText.setText(title);
            descText.setText(desc);
        }
    }

    /**
     * Settings row with a label on the left and, on the right, either an inline EditText or a
     * read-only value with an arrow, chosen by setEditMode.
     */
    class InputRow extends RelativeLayout {
        TextView label;
        private LinearLayout valueRow;
        private TextView valueText;
        private ImageView arrow;
        private EditText editor;
        
        /**
         * When true, the value text uses the hint color as for a placeholder; the page reads it as
         * "category not chosen yet".
         */
        private boolean editable = true;
        
        public InputRow(Context context) {
            super(context);
            
            buildViews(context);
        }
        
        private void buildViews(Context context) {
            setBackgroundDrawable(Utils.newSelector(context, R.color.white, R.color.item_cilck2));
            
            LayoutParams rp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.CENTER_VERTICAL);
            rp.leftMargin = pageMargin;
            label = new TextView(context);
            label.setId(Utils.generateViewId());
            label.setTextColor(0xff333333);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            addView(label, rp);
            
            valueRow = new LinearLayout(getContext());
            rp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.CENTER_VERTICAL);
            rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rp.rightMargin = pageMargin;
            addView(valueRow, rp);
            
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            valueText = new TextView(context);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            valueText.setTextColor(hintColor);
            valueRow.addView(valueText, llp);
            
            llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(14), Utils.getRealPixel2(24));
            llp.leftMargin = Utils.getRealPixel2(15);
            llp.gravity = Gravity.CENTER_VERTICAL;
            arrow = new ImageView(context);
            arrow.setBackgroundResource(R.drawable.framework_arrows);
            valueRow.addView(arrow, llp);
            
            editor = new EditText(getContext());
            editor.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            editor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            editor.setTextColor(textColor);
            editor.setHintTextColor(hintColor);
            editor.setBackgroundDrawable(null);
            editor.setPadding(0, 0, 0, 0);
            editor.setSingleLine();
            rp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            rp.addRule(RelativeLayout.CENTER_VERTICAL);
            rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The editor stretches from just right of the label to the right margin, so a long
            // name scrolls within that space instead of overlapping the label.
            rp.addRule(RelativeLayout.RIGHT_OF, label.getId());
            rp.leftMargin = Utils.getRealPixel2(40);
            rp.rightMargin = pageMargin;
            addView(editor, rp);
        }
        
        /**
         * Replaces all existing input filters with a single length limit; the name row is capped
         * at 30 characters.
         */
        public void setMaxLength(int maxLength)
        {
            editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        
        public void setLabel(String label)
        {
            this.label.setText(label);
        }
        
        public void setArrowVisible(boolean visible)
        {
            this.arrow.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        
        public void setHint(String hint)
        {
            editor.setHint(hint);
        }
        
        /**
         * Shows either the editor or the value row, never both at once.
         */
        public void setEditMode(boolean edit)
        {
            if (edit)
            {
                editor.setVisibility(View.VISIBLE);
                valueRow.setVisibility(View.GONE);
            } else {
                editor.setVisibility(View.GONE);
                valueRow.setVisibility(View.VISIBLE);
            }
        }
        
        public void setValue(String value)
        {
            valueText.setText(value);
        }

        /**
         * Only the flag and the value color change; the row's clickability and mode stay as they
         * are.
         */
        public void setEditable(boolean editable) {
            this.editable = editable;
            valueText.setTextColor(editable ? hintColor : textColor);
        }
    }
}
