/*
 * Shows a file browser that lets the user walk storage directories and pick one file, whose path
 * is reported through OnFileSelectedListener. At construction it finds the internal and removable
 * storage paths by reflecting on StorageManager. With both present it starts at a two-row storage
 * chooser; otherwise it opens one directory directly. Each navigation pushes a DirectoryEntry onto
 * history and adds a breadcrumb button, and clicking a breadcrumb or calling back() trims history
 * to that entry and reloads it. Picture and video rows request thumbnails from a single-thread
 * executor whose results return to the UI thread through handler, and each reload cancels pending
 * tasks.
 */
package com.gardenix.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilePickerView extends RelativeLayout {
    private ImageButton closeButton;
    /**
     * Set once in initView from detectStorageVolumes and null when that volume was not found; rows
     * and breadcrumbs compare paths against it with equals to pick the internal-storage label and
     * icon.
     */
    private String internalPath = null;
    /**
     * Removable-volume path, null unless detection found a directory distinct from internalPath;
     * its presence together with internalPath decides whether the storage chooser is shown.
     */
    private String sdCardPath = null;
    /**
     * Directory whose listing is shown; navigateTo saves its first visible row into scrollPosition
     * before replacing it, so returning through a breadcrumb can restore the scroll.
     */
    private DirectoryEntry currentDir = null;
    /**
     * Rows read by FileAdapter; loadDirectory swaps in a new list object while showRootList clears
     * and refills this one in place, and both then call notifyDataSetChanged.
     */
    private ArrayList<FileEntry> entries = new ArrayList<FilePickerView.FileEntry>();
    /**
     * Breadcrumb stack in navigation order; the first element is the start directory or the "root"
     * chooser entry, and isAtRoot and back() work from its length.
     */
    private ArrayList<DirectoryEntry> history = new ArrayList<FilePickerView.DirectoryEntry>();
    private RelativeLayout pathBar;
    private HorizontalScrollView pathScrollView;
    private LinearLayout pathContainer;
    private ListView listView;
    private FileAdapter adapter = null;
    /**
     * Created on the constructing thread, normally the UI thread, and used to post thumbnail
     * results and the delayed breadcrumb scroll back onto it.
     */
    private Handler handler = new Handler();
    /**
     * Shared by every breadcrumb button; the tag set in addPathButton carries the DirectoryEntry
     * that the button stands for.
     */
    private View.OnClickListener itemClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            DirectoryEntry item = (DirectoryEntry) v.getTag();
            onPathClicked(item);
        }
    };

    /**
     * One breadcrumb step: the path "root" marks the storage chooser, view is the button so
     * trimming history can remove it, and scrollPosition is the first visible row to restore.
     */
    private class DirectoryEntry {
        String path;
        View view;
        int scrollPosition;
    }
    
    /**
     * One list row; isDirectory is captured when the directory is listed and drives the
     * folders-first ordering, while isStorageRoot selects the compact layout and the fixed storage
     * labels.
     */
    private class FileEntry {
        String path;
        boolean isDirectory;
        boolean isStorageRoot;
    }
    
    /**
     * Reads the outer entries field on every call, so each change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are bound in getView straight from entries by position, so getItem and
            // getItemId give no per-row data.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; bind decides whether their child views must be
            // rebuilt for the new row kind.
            if (convertView == null) {
                convertView = new FileItemView(getContext());
            }
            
            if (convertView instanceof FileItemView) {
                FileItemView itemView = (FileItemView) convertView;
                itemView.bind(entries.get(position));
            }
            
            return convertView;
        }
        
    }
    
    /**
     * List row whose child views are created lazily by buildLayout in one of two shapes: a compact
     * storage-root row, or a taller file row with a name and size column.
     */
    private class FileItemView extends RelativeLayout {
        private FileEntry entry;
        private ImageView icon;
        private ImageView arrowView;
        private TextView nameView;
        private TextView sizeView;
        private RelativeLayout contentLayout;
        /**
         * Records which of the two layouts is currently built, so a recycled view moving between
         * root and file rows gets rebuilt.
         */
        private boolean isRootItem;
        
        /**
         * Checks the disk again with File.isDirectory instead of the cached flag: directories are
         * entered through navigateTo, anything else is handed to listener, and nothing happens
         * when no listener is set.
         */
        private View.OnClickListener clickListener = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (entry != null) {
                    File f = new File(entry.path);
                    if (f.isDirectory()) {
                        navigateTo(entry.path);
                    } else {
                        if (listener != null) {
                            listener.onSelected(entry.path);
                        }
                    }
                }
            }
        };
        
        public FileItemView(Context context) {
            super(context);
            initView(context);
        }

        public FileItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        public FileItemView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initView(context);
        }
        
        /**
         * Under 1024 bytes shows "1K"; below 1 MiB shows whole kilobytes, e.g. 5000 gives
         * 5000/1024 = 4, so "4K"; otherwise two-decimal megabytes, e.g. 3145728 gives "3.00M".
         */
        private String formatSize(long size) {
            return size < 1024 ? "1K" : (size < 1024 * 1024 ? size / 1024 + "K" : String.format(Locale.getDefault(), "%.02fM", ((float)size / 1024 / 1024)));
        }
        
        private void initView(Context context) {
            setOnClickListener(clickListener);
            setBackgroundColor(Color.WHITE);
        }
        
        private void bind(FileEntry entry) {
            if (entry == null) {
                return;
            }
            
            // Rebuilds only when the bound entry object changes and either no layout exists yet or
            // the root/file kind differs; a same-kind rebind keeps the existing child views.
            if (this.entry != entry) {
                if (entry.isStorageRoot != isRootItem || contentLayout == null) {
                    isRootItem = entry.isStorageRoot;
                    buildLayout(entry);
                }
                this.entry = entry;
            }
            
            // Arrow and size visibility are set on every bind because a recycled view may have
            // shown the other kind of row; sizeView exists only in the file layout, hence the null
            // check on the directory branch.
            File f = new File(entry.path);
            if (f.isDirectory()) {
                arrowView.setVisibility(View.VISIBLE);
                if (sizeView != null) {
                    sizeView.setVisibility(View.GONE);
                }
            } else {
                arrowView.setVisibility(View.GONE);
                sizeView.setVisibility(View.VISIBLE);
                sizeView.setText(formatSize(f.length()));
            }
            
            // Storage roots get fixed labels, "internal storage" or "SD card", chosen by matching
            // the detected paths; all other rows show the last path segment.
            if (entry.isStorageRoot) {
                if (entry.path.equals(internalPath)) {
                    nameView.setText("内部存储");
                }
                if (entry.path.equals(sdCardPath)) {
                    nameView.setText("SD卡");
                }
            } else {
                nameView.setText(f.getName());
            }
            
            // Reset to FIT_CENTER because an earlier thumbnail callback may have switched this
            // recycled view to CENTER_CROP.
            icon.setScaleType(ScaleType.FIT_CENTER);
            // iconFor returns a placeholder at once and may queue a thumbnail that replaces the
            // placeholder later.
            icon.setImageResource(iconFor(entry));
        }
        
        /**
         * Clears the old children and builds the layout for this row kind; sizes go through
         * Utils.getRealPixel2, with root rows 100 tall holding a 40 icon and file rows 134 tall
         * holding an 84 icon.
         */
        private void buildLayout(FileEntry entry) {
            removeAllViews();
            
            if (entry.isStorageRoot) {
                RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
                contentLayout = new RelativeLayout(getContext());
                addView(contentLayout, rllp);
                
                rllp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(40), Utils.getRealPixel2(40));
                rllp.addRule(CENTER_VERTICAL);
                rllp.leftMargin = Utils.getRealPixel2(30);
                
                icon = new ImageView(getContext());
                contentLayout.addView(icon, rllp);
                // The generated id must be set before the next params read it for the RIGHT_OF
                // rule that places the name beside the icon.
                icon.setId(Utils.generateViewId());
                
                rllp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rllp.addRule(CENTER_VERTICAL);
                rllp.addRule(RIGHT_OF, icon.getId());
                rllp.leftMargin = Utils.getRealPixel2(20);
                
                nameView = new TextView(getContext());
                nameView.setTextColor(0xff333333);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                contentLayout.addView(nameView, rllp);
                
                rllp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rllp.addRule(ALIGN_PARENT_RIGHT);
                rllp.addRule(CENTER_VERTICAL);
                rllp.rightMargin = Utils.getRealPixel2(30);
                
                arrowView = new ImageView(getContext());
                arrowView.setImageResource(R.drawable.framework_item_arrow_icon);
                contentLayout.addView(arrowView, rllp);
                
                rllp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
                rllp.addRule(ALIGN_PARENT_BOTTOM);
                rllp.leftMargin = Utils.getRealPixel2(30);
                
                View line = new View(getContext());
                line.setBackgroundColor(0xffebebeb);
                contentLayout.addView(line, rllp);
            } else {
                RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(134));
                contentLayout = new RelativeLayout(getContext());
                addView(contentLayout, rllp);
                
                rllp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(84), Utils.getRealPixel2(84));
                rllp.addRule(CENTER_VERTICAL);
                rllp.leftMargin = Utils.getRealPixel2(30);
                
                icon = new ImageView(getContext());
                contentLayout.addView(icon, rllp);
                icon.setId(Utils.generateViewId());
                
                rllp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rllp.addRule(CENTER_VERTICAL);
                rllp.addRule(RIGHT_OF, icon.getId());
                rllp.leftMargin = Utils.getRealPixel2(20);
                
                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                contentLayout.addView(layout, rllp);
                
                LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                nameView = new TextView(getContext());
                nameView.setTextColor(0xff333333);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                layout.addView(nameView, lllp);
                
                lllp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lllp.topMargin = Utils.getRealPixel2(2);
                sizeView = new TextView(getContext());
                sizeView.setTextColor(0xff999999);
                sizeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                layout.addView(sizeView, lllp);
                
                rllp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rllp.addRule(ALIGN_PARENT_RIGHT);
                rllp.addRule(CENTER_VERTICAL);
                rllp.rightMargin = Utils.getRealPixel2(30);
                
                arrowView = new ImageView(getContext());
                arrowView.setImageResource(R.drawable.framework_item_arrow_icon);
                contentLayout.addView(arrowView, rllp);
                // Hidden at build time; bind shows it only for directories.
                arrowView.setVisibility(View.GONE);
                
                rllp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
                rllp.addRule(ALIGN_PARENT_BOTTOM);
                // 134 = 30 icon margin + 84 icon + 20 gap, so the divider starts under the text
                // column rather than under the icon.
                rllp.leftMargin = Utils.getRealPixel2(134);
                
                View line = new View(getContext());
                line.setBackgroundColor(0xffebebeb);
                contentLayout.addView(line, rllp);
            }
        }
        
        /**
         * Storage roots pick an icon by matching the detected paths, and a root matching neither
         * falls through to the generic icon at the end. Files are classified by their lower-cased
         * name through the Utils checks in the order video, audio, doc, zip, picture, and the
         * first match wins.
         */
        private int iconFor(FileEntry entry) {
            if (entry.isStorageRoot) {
                if (entry.path.equals(internalPath)) {
                    return R.drawable.filepicker_innersd;
                } else if (entry.path.equals(sdCardPath)) {
                    return R.drawable.filepicker_outersd;
                }
            } else {
                File f = new File(entry.path);
                if (f.isDirectory()) {
                    return R.drawable.filepicker_folder;
                } else {
                    String name = f.getName().toLowerCase(Locale.getDefault());
                    if (Utils.isVideo(name)) {
                        // The thumbnail is applied only if it is non-null and this view still
                        // shows the same path, because the view may have been rebound to another
                        // row while the task ran.
                        submitThumbnail(entry.path, new ThumbnailCallback() {
                            
                            @Override
                            public void onThumbnailReady(String path, Bitmap thumbnail) {
                                if (thumbnail != null && FileItemView.this.entry != null && path.equals(FileItemView.this.entry.path)) {
                                    FileItemView.this.icon.setScaleType(ScaleType.CENTER_CROP);
                                    FileItemView.this.icon.setImageBitmap(thumbnail);
                                }
                            }
                        });
                        return R.drawable.framework_file_icon_video;
                    } else if (Utils.isAudio(name)) {
                        return R.drawable.framework_file_icon_audio;
                    } else if (Utils.isDoc(name)) {
                        return R.drawable.framework_file_icon_doc;
                    } else if (Utils.isZip(name)) {
                        return R.drawable.framework_file_icon_zip;
                    } else if (Utils.isPicture(name)) {
                        // Same guard as for video: a late or failed decode must not overwrite a
                        // view that now shows a different row.
                        submitThumbnail(entry.path, new ThumbnailCallback() {
                            
                            @Override
                            public void onThumbnailReady(String path, Bitmap thumbnail) {
                                if (thumbnail != null && FileItemView.this.entry != null && path.equals(FileItemView.this.entry.path)) {
                                    FileItemView.this.icon.setScaleType(ScaleType.CENTER_CROP);
                                    FileItemView.this.icon.setImageBitmap(thumbnail);
                                }
                            }
                        });
                        return R.drawable.framework_file_icon_picture;
                    } else {
                        return R.drawable.framework_file_icon_other;
                    }
                }
            }
            return R.drawable.framework_file_icon_other;
        }
    }
    
    /**
     * Receives the absolute path of a tapped row that is not a directory.
     */
    public interface OnFileSelectedListener {
        public void onSelected(String path);
    }
    
    private OnFileSelectedListener listener;
    
    public FilePickerView(Context context) {
        super(context);
        initView(context);
    }

    public FilePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FilePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
    
    /**
     * Builds the title bar with its close button, a divider, the breadcrumb bar and the list,
     * stacked with BELOW rules on generated ids, then picks the starting location.
     */
    private void initView(Context context) {
        setBackgroundColor(Color.WHITE);
        adapter = new FileAdapter();
        
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(124));
        
        RelativeLayout titleBar = new RelativeLayout(context);
        addView(titleBar, rllp);
        titleBar.setBackgroundColor(0xfffafafa);
        
        rllp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(44), Utils.getRealPixel2(44));
        rllp.addRule(CENTER_VERTICAL);
        rllp.leftMargin = Utils.getRealPixel2(30);
        closeButton = new ImageButton(context);
        closeButton.setButtonImage(R.drawable.camera_close2_normal, R.drawable.camera_close2_press);
        // Calls onBackPressed on the hosting activity, so this view's context has to be an
        // Activity for the cast to succeed.
        closeButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).onBackPressed();
            }
        });
        titleBar.addView(closeButton, rllp);
        titleBar.setId(Utils.generateViewId());
        
        rllp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
        rllp.addRule(BELOW, titleBar.getId());
        
        View line1 = new View(context);
        addView(line1, rllp);
        line1.setBackgroundColor(0x21000000);
        line1.setId(Utils.generateViewId());
        
        rllp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
        rllp.addRule(BELOW, line1.getId());
        pathBar = new RelativeLayout(context);
        addView(pathBar, rllp);
        pathBar.setBackgroundColor(0xfff6f6f9);
        pathBar.setId(Utils.generateViewId());
        // Hidden until history has entries; loadDirectory and onPathClicked update it, and
        // showRootList hides it again.
        pathBar.setVisibility(View.GONE);
        
        RelativeLayout.LayoutParams lllp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
        lllp.rightMargin = Utils.getRealPixel2(30);
        pathScrollView = new HorizontalScrollView(context);
        pathBar.addView(pathScrollView, lllp);
        pathScrollView.setHorizontalScrollBarEnabled(false);
        pathScrollView.setHorizontalFadingEdgeEnabled(false);
        
        pathContainer = new LinearLayout(context);
        pathScrollView.addView(pathContainer);
        
        rllp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rllp.addRule(BELOW, pathBar.getId());
        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setFadingEdgeLength(0);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        // A transparent drawable as selector, so pressed rows draw no highlight.
        GradientDrawable d = new GradientDrawable();
        listView.setSelector(d);
        d.setColor(0);
        addView(listView, rllp);
        
        // Two-element result: index 0 is internal storage and index 1 the removable volume, either
        // possibly null.
        String[] paths = detectStorageVolumes(context);
        if (paths[0] != null) {
            internalPath = paths[0];
        }
        if (paths[1] != null) {
            sdCardPath = paths[1];
        }
        
        // Both volumes lead to the chooser; otherwise the one that exists is opened, with
        // Utils.getSdcardPath as the last fallback when detection found neither.
        if (hasBothStorages()) {
            showRootList(false);
        } else {
            String path = null;
            if (internalPath != null) {
                path = internalPath;
            } else if (sdCardPath != null) {
                path = sdCardPath;
            }
            if (path == null) {
                path = Utils.getSdcardPath();
            }
            navigateTo(path);
        }
    }
    
    /**
     * Lists the directory's children, sorts them by name and puts folders first, then publishes
     * the result; a path that is not a directory, or whose listFiles returns null, yields an empty
     * list.
     */
    private void loadDirectory(DirectoryEntry dir) {
        currentDir = dir;
        
        // Callers push onto history before calling, so in practice the bar is shown here.
        if (history.size() > 0) {
            pathBar.setVisibility(View.VISIBLE);
        } else {
            pathBar.setVisibility(View.GONE);
        }

        // Drops thumbnail work queued for the previous listing, whose rows are about to disappear.
        cancelThumbnailTasks();

        File dirFile = new File(currentDir.path);
        // Built in a local list and swapped into the field at the end, so the adapter never reads
        // a half-built list.
        ArrayList<FileEntry> entries = new ArrayList<FilePickerView.FileEntry>();
        if (dirFile.isDirectory()) {
            File[] children = dirFile.listFiles();
            if (children != null) {
                for (File child : children) {
                    FileEntry entry = new FileEntry();
                    entry.path = child.getAbsolutePath();
                    entry.isDirectory = child.isDirectory();
                    entries.add(entry);
                }
            }
        }
        
        // Names are compared with the Locale.CHINA collation rules instead of raw character codes.
        final Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(entries, new Comparator<FileEntry>() {
            
            @Override
            public int compare(FileEntry lhs, FileEntry rhs) {
                String lName = getFileName(lhs.path);
                String rName = getFileName(rhs.path);
                return collator != null ? collator.compare(lName, rName) : 0;
            }
        });
        
        // Directories first, then files
        ArrayList<FileEntry> folder = new ArrayList<FilePickerView.FileEntry>();
        ArrayList<FileEntry> files = new ArrayList<FilePickerView.FileEntry>();
        // Both groups are filled in the already-sorted order, so each stays name-ordered; e.g.
        // [b.txt, A/, c/] becomes [A/, c/, b.txt].
        for (FileEntry entry : entries) {
            if (entry.isDirectory) {
                folder.add(entry);
            } else {
                files.add(entry);
            }
        }
        entries.clear();
        entries.addAll(folder);
        entries.addAll(files);
        
        this.entries = entries;
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves the scroll of the directory being left, pushes a new history entry with its
     * breadcrumb, and loads it; listView must already exist because its first visible position is
     * read here.
     */
    private void navigateTo(String path) {
        if (currentDir != null) {
            currentDir.scrollPosition = listView.getFirstVisiblePosition();
        }
        currentDir = new DirectoryEntry();
        currentDir.path = path;
        history.add(currentDir);
        addPathButton(currentDir);
        loadDirectory(currentDir);
    }
    
    /**
     * Invoked on the handler's thread with the requested path and a bitmap that may be null when
     * decoding failed or the file type has no thumbnail.
     */
    interface ThumbnailCallback {
        public void onThumbnailReady(String path, Bitmap thumbnail);
    }
    
    /**
     * Decodes on the executor thread and posts the result through handler, so callbacks touch
     * views only on the UI thread.
     */
    private class ThumbnailTask implements Runnable {
        private ThumbnailCallback callback;
        private String path;
        
        public ThumbnailTask(String path, ThumbnailCallback cb) {
            callback = cb;
            this.path = path;
        }
        
        @Override
        public void run() {
            final Bitmap bitmap = createThumbnail(path);
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onThumbnailReady(path, bitmap);
                    }
                }
            });
        }
        
    }
    
    /**
     * Created lazily with one thread, so thumbnails decode one at a time in submission order;
     * cancelThumbnailTasks sets it to null and the next submit starts a fresh pool.
     */
    private ExecutorService executor = null;
    private void submitThumbnail(String path, ThumbnailCallback cb) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }
        executor.submit(new ThumbnailTask(path, cb));
    }
    
    /**
     * With notify false this is the first display and pushes a "root" history entry with its
     * breadcrumb; with true it is a return from onPathClicked, where that entry already exists. It
     * fills two rows, internal first and then SD card.
     */
    private void showRootList(boolean notify) {
        if (!notify) {
            currentDir = new DirectoryEntry();
            currentDir.path = "root";
            history.add(currentDir);
            addPathButton(currentDir);
        }
        
        // The path bar stays hidden at the chooser even though its breadcrumb exists.
        pathBar.setVisibility(View.GONE);

        cancelThumbnailTasks();
        
        entries.clear();
        FileEntry entry = new FileEntry();
        entry.path = internalPath;
        entry.isStorageRoot = true;
        entry.isDirectory = true;
        entries.add(entry);
        
        entry = new FileEntry();
        entry.path = sdCardPath;
        entry.isStorageRoot = true;
        entry.isDirectory = true;
        entries.add(entry);
        
        adapter.notifyDataSetChanged();
    }
    
    /**
     * True while history holds at most the starting entry, whether that is the chooser or a
     * directory.
     */
    private boolean isAtRoot() {
        return history.size() <= 1;
    }
    
    /**
     * Returns the text after the last separator, e.g. "/a/b/c.jpg" gives "c.jpg"; a path without a
     * separator is returned whole.
     */
    private String getFileName(String path) {
        int pos = path.lastIndexOf(File.separatorChar);
        if (pos != -1) {
            return path.substring(pos + 1);
        }
        return path;
    }
    
    /**
     * Appends a breadcrumb button whose tag links back to entry and whose label is "choose
     * storage", a storage name, or the directory's last segment.
     */
    private void addPathButton(DirectoryEntry entry) {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        LinearLayout item = new LinearLayout(getContext());
        pathContainer.addView(item, llp);
        entry.view = item;
        item.setTag(entry);
        item.setOnClickListener(itemClickListener);
        
        llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        // The child count already includes the button just added, so more than one means this is
        // not the first breadcrumb: 30 for the first, 20 after that.
        if (pathContainer.getChildCount() > 1) {
            llp.leftMargin = Utils.getRealPixel2(20);
        } else {
            llp.leftMargin = Utils.getRealPixel2(30);
        }
        
        TextView nameTV = new TextView(getContext());
        if (entry.path.equals("root")) {
            nameTV.setText("选择存储");
        } else if (entry.path.equals(internalPath)) {
            nameTV.setText("内部存储");
        } else if (entry.path.equals(sdCardPath)) {
            nameTV.setText("SD卡");
        } else {
            nameTV.setText(new File(entry.path).getName());
        }
        nameTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        nameTV.setTextColor(0xff999999);
        item.addView(nameTV, llp);
        
        llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(12), Utils.getRealPixel2(20));
        llp.gravity = Gravity.CENTER_VERTICAL;
        llp.leftMargin = Utils.getRealPixel2(20);
        
        ImageView arrow = new ImageView(getContext());
        arrow.setImageResource(R.drawable.filepicker_arrow);
        item.addView(arrow, llp);
        
        // Delayed 100 ms so the new button is laid out before scrolling to the right end, keeping
        // the newest breadcrumb visible.
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                pathScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 100);
    }
    
    private boolean hasBothStorages() {
        return internalPath != null && sdCardPath != null;
    }

    /**
     * Uses reflection to call StorageManager.getVolumeList and StorageVolume.getPath and
     * isRemovable. A non-removable volume overwrites slot 0, so the last one wins, while slot 1
     * keeps the first removable volume. Any reflection failure prints the trace and leaves the
     * slots to the environment fallbacks.
     */
    private String[] detectStorageVolumes(Context context) {
        String[] paths = new String[2];
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        try {
            Class<?> cStorageVolume = Class.forName("android.os.storage.StorageVolume");

            Method mGetVolumeList = sm.getClass().getMethod("getVolumeList");
            Method mGetPath = cStorageVolume.getMethod("getPath");
            Method mIsRemovable = cStorageVolume.getMethod("isRemovable");

            Object list = mGetVolumeList.invoke(sm);
            int size = Array.getLength(list);
            for (int i = 0; i < size; i++) {
                Object volume = Array.get(list, i);
                String path = (String) mGetPath.invoke(volume);
                boolean removable = (Boolean) mIsRemovable.invoke(volume);

                if (removable) {
                    if (paths[1] == null) {
                        paths[1] = path;
                    }
                } else {
                    paths[0] = path;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (paths[0] == null) {
            // Fall back to environment variables
            paths[0] = System.getenv("EXTERNAL_STORAGE");
        }
        // Same environment-variable fallback for the removable slot.
        if (paths[1] == null) {
            paths[1] = System.getenv("SECONDARY_STORAGE");
        }

        // A removable path equal to the internal one would show the same storage twice, so that
        // slot is cleared.
        if (paths[1] != null && paths[0] != null && paths[1].equals(paths[0])) {
            paths[1] = null;
        }

        // The removable path is kept only if it currently exists as a directory.
        if (paths[1] != null) {
            File f = new File(paths[1]);
            if (!f.isDirectory()) {
                paths[1] = null;
            }
        }

        return paths;
    }
    
    /**
     * Runs on the executor thread: videos get a micro-kind frame, while pictures try the embedded
     * EXIF thumbnail first and then a decode through Utils.decodeFile sized by getRealPixel2(100);
     * other names give null.
     */
    private Bitmap createThumbnail(String path) {
        String name = getFileName(path);
        Bitmap bitmap = null;
        if (Utils.isVideo(name)) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
        } else if (Utils.isPicture(name)) {
            bitmap = decodeExifThumbnail(path);
            if (bitmap == null) {
                int size = Utils.getRealPixel2(100);
                bitmap = Utils.decodeFile(path, size);
            }
        }
        return bitmap;
    }
    
    /**
     * shutdownNow interrupts the running task and drops queued ones, and clearing the field makes
     * the next submit create a new pool. A task that already finished may still post its result,
     * which the callbacks' path check screens out.
     */
    private void cancelThumbnailTasks() {
        if (executor != null) {
            executor.shutdownNow();
            executor.shutdown();
            executor = null;
        }
    }
    
    /**
     * Ignores a click on the directory already shown. The clicked entry is found in history by
     * identity, and every later entry is removed together with its breadcrumb button.
     */
    private void onPathClicked(DirectoryEntry item) {
        if (item == null) {
            return;
        }
        
        if (currentDir != null && item.path.contentEquals(currentDir.path)) {
            return;
        }
        int k = -1;
        for (int i = 0; i < history.size(); i++) {
            DirectoryEntry tmp = history.get(i);
            if (tmp == item) {
                k = i;
                break;
            }
        }
        
        // Drop every history entry after the clicked one
        if (k != -1) {
            k = k + 1;
            while (k < history.size()) {
                DirectoryEntry tmp = history.remove(k);
                if (tmp.view != null) {
                    pathContainer.removeView(tmp.view);
                }
            }
        }
        
        if (history.size() > 0) {
            pathBar.setVisibility(View.VISIBLE);
        } else {
            pathBar.setVisibility(View.GONE);
        }
        
        // The "root" entry returns to the chooser with notify true, so it is not pushed onto
        // history a second time.
        if (item.path.equals("root")) {
            currentDir = item;
            showRootList(true);
        } else {
            loadDirectory(item);
        }
        
        // Restores the first visible row that navigateTo saved when this location was left.
        listView.setSelection(item.scrollPosition);
    }
    
    /**
     * Reads the thumbnail embedded in the file's EXIF data and rotates it by the orientation tag;
     * it returns null when there is no embedded thumbnail or when anything throws.
     */
    private static Bitmap decodeExifThumbnail(String filename) {
        if (filename == null)
            return null;

        try {
            ExifInterface exifInterface = new ExifInterface(filename);
            byte[] thumbData = exifInterface.getThumbnail();
            if (thumbData != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, options);

                options.inJustDecodeBounds = false;
                Bitmap bmp = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
                
                if (bmp != null) {
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int degrees = 0;
                    // Orientation values other than these four, such as the mirrored ones, leave
                    // degrees at 0 and the bitmap unrotated.
                    switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        degrees = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                    }
                    if (degrees != 0) {
                        Matrix m = new Matrix();
                        m.setRotate(degrees);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
                    }
                }
                
                return bmp;
            }
        } catch (Exception ex) {
        }
        return null;
    }
    
    /**
     * Returns false at the starting location so the caller can handle back itself; otherwise it
     * opens the second-to-last entry, e.g. history [root, /storage/x, /storage/x/DCIM] opens
     * /storage/x and drops DCIM.
     */
    public boolean back() {
        if (isAtRoot()) {
            return false;
        } else {
            onPathClicked(history.get(history.size() - 2));
            return true;
        }
    }
    
    /**
     * Without a listener, taps on files do nothing.
     */
    public void setOnFileSelectedListener(OnFileSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Stops thumbnail decoding once the view leaves the window, so no further results are posted
     * to it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelThumbnailTasks();
    }
}
