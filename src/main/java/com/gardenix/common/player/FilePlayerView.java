/*
 * Shows a file as an icon with an extension badge, its name and its size, centered in a light
 * panel. setFile reads a local path and measures the file on disk; setUrl takes an address with a
 * size string supplied by the caller. Both pick the icon by filename category and derive the badge
 * from the text after the last dot.
 */
package com.gardenix.common.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.util.Locale;

public class FilePlayerView extends RelativeLayout {
    private RelativeLayout container;
    private ImageView iconView;
    private TextView extView;
    private TextView nameView;
    private TextView sizeView;
    private String url;

    public FilePlayerView(Context context) {
        super(context);
        initViews(context);
    }

    public FilePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FilePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }
    
    /**
     * Categories are tested in a fixed order on the lowercased name and the first match wins;
     * anything unmatched gets the generic icon.
     */
    private int getIconResource(String filename) {
        filename = filename.toLowerCase(Locale.getDefault());
        int iconResId;
        if (Utils.isVideo(filename))
            iconResId = R.drawable.framework_file_icon_video150;
        else if (Utils.isAudio(filename))
            iconResId = R.drawable.framework_file_icon_audio150;
        else if (Utils.isDoc(filename))
            iconResId = R.drawable.framework_file_icon_doc150;
        else if (Utils.isZip(filename))
            iconResId = R.drawable.framework_file_icon_zip150;
        else if (Utils.isPicture(filename))
            iconResId = R.drawable.framework_file_icon_picture150;
        else
            iconResId = R.drawable.framework_file_icon_other150;
        return iconResId;
    }
    
    /**
     * Sizes under 1024 bytes all show as 1K, including 0; e.g. 1536 gives 1.50K and 3145728 gives
     * 3.00M.
     */
    private String formatSize(long size) {
        String sizeStr;
        if (size < 1024)
            sizeStr = "1K";
        else if (size < 1024 * 1024)
            sizeStr = String.format(Locale.getDefault(),"%.02fK", size / 1024f);
        else
            sizeStr = String.format(Locale.getDefault(),"%.02fM", size / 1024f / 1024f);
        return sizeStr;
    }
    
    /**
     * Icon, name and size are stacked in a horizontally centered container; each view gets its id
     * before later views reference it in BELOW and ALIGN rules.
     */
    private void initViews(Context context) {
        this.setBackgroundColor(0xfff8f8f9);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        params.topMargin = Utils.getRealPixel2(74);
        container = new RelativeLayout(context);
        addView(container, params);
        
        LayoutParams paramsIcon = new LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(150));
        paramsIcon.addRule(CENTER_HORIZONTAL);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        container.addView(iconView, paramsIcon);
        iconView.setId(Utils.generateViewId());
        
        LayoutParams paramsName = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsName.addRule(CENTER_HORIZONTAL);
        paramsName.addRule(BELOW, iconView.getId());
        paramsName.topMargin = Utils.getRealPixel2(2 * 11);
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameView.setTextColor(0xff666666);
        container.addView(nameView, paramsName);
        nameView.setId(Utils.generateViewId());
        
        LayoutParams paramsSize = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsSize.addRule(CENTER_HORIZONTAL);
        paramsSize.addRule(BELOW, nameView.getId());
        paramsSize.topMargin = Utils.getRealPixel2(5);
        sizeView = new TextView(context);
        sizeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        sizeView.setTextColor(0xffaaaaaa);
        container.addView(sizeView, paramsSize);
        
        // Fixed-width badge laid over the icon's top-left corner, kept to one line.
        LayoutParams paramsExt = new LayoutParams(Utils.getRealPixel2(88), LayoutParams.WRAP_CONTENT);
        paramsExt.addRule(ALIGN_LEFT, iconView.getId());
        paramsExt.addRule(ALIGN_TOP, iconView.getId());
        paramsExt.topMargin = Utils.getRealPixel2(5);
        paramsExt.leftMargin = Utils.getRealPixel2(10);
        extView = new TextView(context);
        extView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        extView.setTextColor(0xccffffff);
        extView.setGravity(Gravity.CENTER);
        extView.setSingleLine();
        container.addView(extView, paramsExt);
    }
    
    /**
     * Hides the name and widens the gap above the size text from 5 to 13 scaled units.
     */
    public void hideName() {
        nameView.setVisibility(View.GONE);
        LayoutParams params = (LayoutParams) sizeView.getLayoutParams();
        params.topMargin = Utils.getRealPixel2(13);
        sizeView.setLayoutParams(params);
    }
    
    public void setFile(String path) {
        iconView.setImageResource(getIconResource(path));
        int index = path.lastIndexOf('.');
        // The dot must come after the last separator, so a dot in a folder name, as in /a.b/file,
        // gives no badge.
        if (index != -1 && index > path.lastIndexOf(File.separatorChar)) {
            String ext = path.substring(index + 1);
            // The badge keeps at most four characters, e.g. jpeg2 shows JPEG.
            if (ext.length() > 4)
                ext = ext.substring(0, 4);
            extView.setText(ext.toUpperCase(Locale.getDefault()));
        } else {
            extView.setText("");
        }
        File file = new File(path);
        String name = file.getName();
        // Only the last extension is dropped from the shown name: archive.tar.gz shows
        // archive.tar.
        index = name.lastIndexOf('.');
        if (index != -1)
            name = name.substring(0, index);
        nameView.setText(name);
        // File.length returns 0 for a missing file, which shows as 1K.
        sizeView.setText(formatSize(file.length()));
    }

    public void setUrl(String url, String size) {
        this.url = url;
        iconView.setImageResource(getIconResource(url));
        int index = url.lastIndexOf('.');
        // Same badge rule as setFile, with '/' as the separator.
        if (index != -1 && index > url.lastIndexOf('/')) {
            String ext = url.substring(index + 1);
            if (ext.length() > 4)
                ext = ext.substring(0, 4);
            extView.setText(ext.toUpperCase(Locale.getDefault()));
        }
        // A plain byte count is formatted; already formatted sizes are shown as given
        if (size != null && !size.contains(".") && !size.contains("M") && !size.contains("K")) {
            try {
                // E.g. "2048" becomes 2.00K; text that does not parse, or is beyond int range, is
                // shown unchanged.
                int sizeInt = Integer.parseInt(size);
                size = formatSize(sizeInt);
            } catch (Exception e) {}
        }
        sizeView.setText(size);
    }
    
}
