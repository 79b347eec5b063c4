/*
 * Target that draws into an ImageView held by ViewTarget.
 */
package com.gardenix.common.imageloader.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewTarget extends ViewTarget<ImageView> {

    public ImageViewTarget(ImageView view) {

        super(view);
    }

    @Override
    public void setBitmap(Bitmap bitmap) {

        // Null images are ignored, so a missing placeholder or error image leaves the view's
        // current picture in place.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    @Override
    public void setDrawable(Drawable drawable) {

        if (drawable != null) {
            view.setImageDrawable(drawable);
        }
    }
}
