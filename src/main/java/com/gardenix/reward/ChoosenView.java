/*
 * Shows a horizontal row of photo slots, starting with one empty slot, that stateListener grows
 * toward three as images are picked. Tapping an empty slot opens a bottom chooser. Its first item
 * starts the camera, which writes to a timestamped file; its second pops up a shared photo picker
 * page. The host must pass activity results to onResult so a captured photo fills the first empty
 * slot. setImagePaths prefills slots, and DnImg thumbnails arrive through onFinish, matched to
 * their slot by path.
 */
package com.gardenix.reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.ctrls.AlertBtmChooseDialog;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChoosenView extends LinearLayout implements DnImg.OnDnImgListener {

    /**
     * Request code passed to startActivityForResult for the camera; onResult ignores results with
     * any other code.
     */
    private final static int REQUEST_CAMERA = 100;

    /**
     * Target file of the last camera launch, read by onResult when the camera returns; it stays
     * null until the camera is first launched.
     */
    private String cameraImagePath;
    private AlertBtmChooseDialog chooseDialog;
    private PhotoPickerPage photoPicker;
    /**
     * Number of slots holding an image, raised by setImagePaths and by selections and lowered by
     * removals; stateListener uses it to decide whether a removal leaves room for a new empty
     * slot.
     */
    private int selectedCount;
    private DnImg imageLoader;

    public ChoosenView(Context context) {
        super(context);

        imageLoader = new DnImg();

        setOrientation(LinearLayout.HORIZONTAL);

        // The cast requires the context to be an Activity; the camera launch below casts it the
        // same way.
        Utils.hideInput((Activity) getContext());

        // The initial empty slot; setImagePaths writes path 0 into it as child 0.
        PhotoSlot slot = new PhotoSlot(context);
        slot.setStateListener(stateListener);

        LayoutParams params = new LayoutParams(Utils.getRealPixel2(190), Utils.getRealPixel2(180));
        addView(slot, params);

        photoPicker = new PhotoPickerPage(getContext());
        photoPicker.setDataType(1);

        chooseDialog = new AlertBtmChooseDialog(context);
        chooseDialog.setCanceledOnTouchOutside(true);
        chooseDialog.setChoooseItems(new String[]{"相机拍照", "从本地相册选择"});
        chooseDialog.setOnChooseListener(new AlertBtmChooseDialog.OnItemChooseListener() {
            @Override
            public void OnCancel() {

            }

            @Override
            public void OnItemChoose(int which) {

                // Index 0 is the first chooser item and launches the camera; index 1 opens the
                // picker page, whose listener was set by the slot that opened this dialog.
                if (which == 0) {
                    File saveDir = new File(Utils.getSdcardPath() + "/Dowhat/camera");
                    if (!saveDir.exists()) {
                        saveDir.mkdirs();
                    }

                    // A timestamp name keeps each capture in its own file.
                    String filename = System.currentTimeMillis() + ".img";
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    Uri uri = Uri.fromFile(new File(Utils.getSdcardPath() + "/Dowhat/camera", filename));
                    // EXTRA_OUTPUT makes the camera write the full image to this file, so onResult
                    // reads it from disk rather than from the returned Intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    ((Activity) getContext()).startActivityForResult(intent, REQUEST_CAMERA);

                    // Stored after the launch call, which is enough because the result arrives
                    // later through onResult.
                    cameraImagePath = Utils.getSdcardPath() + "/Dowhat/camera" + File.separator + filename;
                } else if (which == 1) {
                    Main.getInstance().popupPage(photoPicker);
                }
            }
        });
    }

    /**
     * Collects paths in on-screen order and skips null and empty ones, so cleared slots (path "")
     * and the trailing empty slot are left out.
     */
    public List<String> getAllImagePath() {
        List<String> imgPaths = new ArrayList<String>();

        for (int i = 0; i < getChildCount(); i++) {
            if (!TextUtils.isEmpty(((PhotoSlot) getChildAt(i)).getImagePath())) {
                imgPaths.add(((PhotoSlot) getChildAt(i)).getImagePath());
            }
        }

        return imgPaths;
    }

    /**
     * Must receive the host Activity's onActivityResult values. It returns true for any OK camera
     * result with a pending path, even if the file is missing. The capture goes into the first
     * slot with an empty path, and loadImage then notifies stateListener, which may append a new
     * empty slot.
     */
    public boolean onResult(int requestCode, int resultCode, Intent data) {
        boolean bConsumed = false;

        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK && cameraImagePath != null) {
            if (new File(cameraImagePath).exists()) {
                for (int i = 0; i < getChildCount(); i++) {
                    PhotoSlot slot = (PhotoSlot) getChildAt(i);
                    if (slot != null) {
                        if (TextUtils.isEmpty(slot.getImagePath())) {
                            slot.loadImage(cameraImagePath);
                            break;
                        }
                    }
                }
            }
            bConsumed = true;
        }

        return bConsumed;
    }

    /**
     * Writes path i into child i, so child 0 must already exist. For example, with two paths child
     * 0 takes path 0, a new child 1 is added for path 1, and selectedCount becomes 2. Since 2 < 3,
     * an empty slot is then appended, giving three children. Null or empty input leaves the row
     * unchanged.
     */
    public void setImagePaths(List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }

        for (int i = 0; i < paths.size(); i++) {
            selectedCount ++;

            if (paths.size() > 1) {
                if (i > 0) {
                    PhotoSlot slot = new PhotoSlot(getContext());
                    slot.setImagePath(paths.get(i));
                    slot.setImageResId(R.drawable.default_image_bg);
                    slot.setStateListener(stateListener);

                    LayoutParams params = new LayoutParams(Utils.getRealPixel2(190), Utils.getRealPixel2(180));
                    addView(slot, params);
                }
            }

            ((PhotoSlot) getChildAt(i)).setImagePath(paths.get(i));
            ((PhotoSlot) getChildAt(i)).setImageResId(R.drawable.default_image_bg);

            // Thumbnails load asynchronously at size 180 while the default image shows; onFinish
            // swaps in each bitmap by matching its path.
            imageLoader.dnImg(paths.get(i), Utils.getRealPixel2(180), this);
        }

        if (paths.size() < 3) {
            PhotoSlot slot = new PhotoSlot(getContext());
            slot.setImagePath((String) null);
            slot.setStateListener(stateListener);

            LayoutParams params = new LayoutParams(Utils.getRealPixel2(190), Utils.getRealPixel2(180));
            addView(slot, params);
        }
    }

    @Override
    public void onFinish(final String url, String localPath,final Bitmap bm) {

        // Failed or empty downloads leave the default image in place.
        if (url == null || bm == null) {
            return;
        }

        for (int i = 0; i < getChildCount(); i++) {
            PhotoSlot slot = (PhotoSlot) getChildAt(i);
            String imgUrl = slot.getImagePath();
            // Only the first slot with the matching path gets the bitmap, and setThumbnail also
            // reveals its close button.
            if (imgUrl != null && imgUrl.equals(url)) {
                slot.setThumbnail(bm);
                break;
            }
        }
    }

    @Override
    public void onProgress(String url, int loadSize, int totalSize) {

    }

    /**
     * Shared by every slot to keep the row in shape. When a slot is selected, total is counted
     * before adding, so a new empty slot is appended only while fewer than three slots exist (1
     * becomes 2, 2 becomes 3). Deselecting removes the slot itself and appends an empty one if at
     * least two images remain. For example, with 3 filled slots one is removed, leaving 2 filled
     * plus 1 empty.
     */
    private OnStateChangeListener stateListener = new OnStateChangeListener() {
        @Override
        public void onSelected(PhotoSlot slot, boolean selected) {
            int total = ChoosenView.this.getChildCount();

            if (selected) {
                selectedCount ++;

                if (total < 3) {
                    PhotoSlot slot1 = new PhotoSlot(ChoosenView.this.getContext());
                    slot1.setStateListener(stateListener);

                    LayoutParams params = new LayoutParams(Utils.getRealPixel2(190), Utils.getRealPixel2(180));
                    ChoosenView.this.addView(slot1, params);
                }
            } else {
                selectedCount--;
                ChoosenView.this.removeView(slot);

                if (selectedCount >= 2) {
                    PhotoSlot slot1 = new PhotoSlot(ChoosenView.this.getContext());
                    slot1.setStateListener(stateListener);

                    LayoutParams params = new LayoutParams(Utils.getRealPixel2(190), Utils.getRealPixel2(180));
                    ChoosenView.this.addView(slot1, params);
                }
            }
        }
    };

    /**
     * One square picture cell with a close button in its top-right corner; the image's top and
     * right margins let the button overlap the image's corner. A null or empty imagePath marks the
     * slot as free.
     */
    private class PhotoSlot extends RelativeLayout implements OnClickListener {

        private ImageView closeButton;
        private RoundedImageView imageView;
        private String imagePath;
        private OnStateChangeListener stateListener;

        public PhotoSlot(Context context) {
            super(context);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(180), Utils.getRealPixel2(180));

            imageView = new RoundedImageView(context);
            imageView.setCornerRadius(5f);
            imageView.setId(R.id.customize_image);
            imageView.setImageResource(R.drawable.customize_choose_img_icon);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(this);
            params.topMargin = Utils.getRealPixel2(10);
            params.rightMargin = Utils.getRealPixel2(10);
            this.addView(imageView, params);

            RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(40), Utils.getRealPixel2(40));
            closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            closeButton = new ImageView(context);
            // Hidden until the slot holds an image; setThumbnail, loadImage and picker results
            // show it.
            closeButton.setVisibility(View.GONE);
            closeButton.setImageDrawable(Utils.newSelector(getContext(), R.drawable.customize_choose_img_close_normal, R.drawable.customize_choose_img_close_press));
            closeButton.setOnClickListener(this);
            this.addView(closeButton, closeBtnParams);

        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImageResId(int resId) {
            imageView.setImageResource(resId);
        }

        public void setThumbnail(Bitmap bm) {
            imageView.setImageBitmap(bm);
            closeButton.setVisibility(View.VISIBLE);
        }

        public void setStateListener(OnStateChangeListener listener) {
            this.stateListener = listener;
        }

        public void setImagePath(String path) {
            this.imagePath = path;
        }

        /**
         * Sets the path and decodes the file at size 180, keeping the placeholder if decoding
         * yields null. It then reports selection so the row can grow.
         */
        public void loadImage(String path) {
            imagePath = path;
            closeButton.setVisibility(View.VISIBLE);

            Bitmap bm = Utils.decodeFile(path, Utils.getRealPixel2(180));
            if (bm != null) {
                imageView.setImageBitmap(bm);
            }

            if (stateListener != null) {
                stateListener.onSelected(this, true);
            }
        }

        @Override
        public void onClick(View v) {

            // Taps on a filled image do nothing; only an empty slot opens the chooser.
            if (v == imageView) {
                if (TextUtils.isEmpty(imagePath)) {
                    chooseDialog.show();

                    // The picker page is shared, so registering here routes its next result to the
                    // slot tapped last.
                    photoPicker.setOnChooseListener(new PhotoPickerPage.OnChooseImageListener() {
                        @Override
                        public void onChoose(ImageStore.ImageInfo[] imageInfos) {
                            Main.getInstance().closePopupPage(photoPicker);
                            // Only the first chosen image is used. Its thumbnail is decoded at
                            // size 200 when present, otherwise the full image.
                            if (imageInfos != null && imageInfos.length > 0) {
                                closeButton.setVisibility(View.VISIBLE);
                                imagePath = imageInfos[0].image;

                                if (!TextUtils.isEmpty(imageInfos[0].thumb)) {
                                    imageView.setImageBitmap(Utils.decodeFile(imageInfos[0].thumb, Utils.getRealPixel2(200)));
                                } else {
                                    imageView.setImageBitmap(Utils.decodeFile(imageInfos[0].image, Utils.getRealPixel2(200)));
                                }
                                if (stateListener != null) {
                                    stateListener.onSelected(PhotoSlot.this, true);
                                }
                            }
                            // A null result clears this slot if it already holds a path and
                            // reports deselection, which removes the slot.
                            if(imageInfos == null && !TextUtils.isEmpty(imagePath)){
                                closeButton.setVisibility(View.GONE);
                                imagePath = "";
                                imageView.setImageResource(R.drawable.customize_choose_img_icon);
                                if (stateListener != null) {
                                    stateListener.onSelected(PhotoSlot.this, false);
                                }
                            }
                        }
                    });
                }
            } else if (v == closeButton) {
                // The path becomes "" rather than null; every check uses TextUtils.isEmpty, so
                // both count as empty. The deselect callback then removes this slot from the row.
                closeButton.setVisibility(View.GONE);
                imagePath = "";
                imageView.setImageResource(R.drawable.customize_choose_img_icon);
                if (stateListener != null) {
                    stateListener.onSelected(PhotoSlot.this, false);
                }
            }
        }
    }

    /**
     * Implemented once as stateListener. It is called with selected true after a slot gets an
     * image and false after the slot is cleared.
     */
    public interface OnStateChangeListener {
        void onSelected(PhotoSlot slot, boolean selected);
    }
}
