/*
 * Shows the resources of one album as a pull-to-refresh list, where the viewer can open or choose
 * resources and the owner can also delete them or move them to another album, in batches. Callers
 * set up the page with setPageType and setUserIdentity and then call setAlbum or setAlbumId, which
 * starts loadResources. Each response goes to resourceListener, which appends to the shared
 * resources list that ResourceAdapter draws through ResourceItemView rows. The item click handler,
 * the bottom bars, the row edit menu and operateResponseListener all read and clear the selection
 * held in chosenList. Follow, delete and move requests report back through their own listeners,
 * and onClose unregisters all three listeners and stops image downloads.
 */
package com.gardenix.mine.resource;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.ctrls.AlertBtmChooseDialog;
import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StarBar;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.msgs.MemoryCache;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.AlbumsListData;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The page is laid out as a top bar with the back button, title and manage button, and a
 * pull-to-refresh list in the middle. Below the list is a bottom area that holds a choose bar for
 * multi-choose mode and a manage bar for batch mode. Its behaviour depends on pageType, on
 * userIdentity and on isOwner and mIsFollow, which setAlbumId derives.
 */
public class AlbumPage extends BasePage implements View.OnClickListener {
    private TopBar topBar;
    private TextView titleText;
    private ImageView backBtn;
    private TextView manageBtn;
    private TextView previewText;

    private RelativeLayout chooseBar;
    private RelativeLayout manageBar;
    private BtmAlbumListLayout albumListLayout;
    /**
     * Album whose resources are listed, sent with every list request. currentAlbumId holds the
     * same id and moveToAlbum compares it with the target, so moving into the current album only
     * clears the selection.
     */
    private String albumId;
    private String currentAlbumId;
    private String albumType;
    /**
     * Says whether fans-only resources are shown unmasked and can be opened. setAlbumId starts it
     * at isOwner, the response for offset 0 recomputes it, and a successful follow sets it true.
     * bindResource reads it to show or hide the fans mask.
     */
    public boolean mIsFollow;
    private PullToRefreshLayout refreshLayout;
    private ListView listView;
    private ResourceAdapter adapter;
    private StatusTips statusTips;
    /**
     * Mode set by setPageType and compared with AlbumListPage.TYPE_MULTI_CHOOSE and
     * TYPE_SINGLE_CHOOSE. Any other value, including the default 0, means browsing, where a tap
     * opens the resource detail page.
     */
    private int pageType;
    /**
     * True while the owner is in batch manage mode. Taps then toggle the selection instead of
     * opening resources, the manage bar is visible, and rows show their choose icon.
     */
    private boolean isBatchManage = false;
    private AlbumListPage.OnResourceChooseListener resourceChooseListener;
    private OnFollowStateChangeListener followStateChangeListener;
    private GradientDrawable enabledBg;
    private GradientDrawable disabledBg;
    /**
     * Resource tapped most recently in browse mode. It is kept so that a successful follow request
     * can open its detail page without a second tap.
     */
    private ResourceData.Resource pendingResource;
    private ProgressDialog progressDialog;
    private OperateAlbumPage.OnOperateListener albumEditListener;
    /**
     * Selected resources, shared by the item click handler, the OK, delete and move buttons, the
     * row edit menu and operateResponseListener. Membership tests use List.contains and remove, so
     * they rely on ResourceData.Resource equality.
     */
    private List<ResourceData.Resource> chosenList = new ArrayList<>();
    /**
     * Label prefix for the OK button; setChooseList appends the selection count in brackets, for
     * example a prefix plus "(3)" for three chosen resources.
     */
    private String okBtnText = "确定";
    private AlbumsListData.Album currentAlbum;
    private boolean isOwner;
    /**
     * Rows behind ResourceAdapter, in the order the server sends them. Pages are appended, and the
     * list is emptied only when a non-empty response arrives for offset 0, or when a delete or
     * move forces a reload.
     */
    private List<ResourceData.Resource> resources = new ArrayList<>();
    /**
     * Bitmaps keyed by image URL, filled by dnImg downloads in bindResource and cleared in onClose
     * together with stopping the downloader.
     */
    private MemoryCache memoryCache = new MemoryCache();
    private DnImg dnImg = new DnImg();

    private TextView okBtn;
    private IconButton deleteBtn;
    private IconButton moveBtn;
    private String ownerId;
    /**
     * Starts as GUEST, which hides the manage button and the level text and edit button on each
     * row until setUserIdentity changes it.
     */
    private UserIdentity userIdentity = UserIdentity.GUEST;

    /**
     * ADMIN sets the full-access flag on list requests. GUEST hides owner controls in setAlbumId,
     * setUserIdentity and bindResource.
     */
    public static enum UserIdentity {
        GUEST, ADMIN
    }

    /**
     * Called only from followResponseListener after a follow request succeeds, so this class
     * always passes true.
     */
    public static interface OnFollowStateChangeListener {
        void onFollowStateChange(boolean isFollow);
    }

    /**
     * Builds the whole view tree at once so the setters can change it immediately; no request is
     * made until setAlbumId runs.
     */
    public AlbumPage(Context context) {
        super(context);
        this.initViews(context);
    }

    /**
     * Handles taps on rows. Batch manage and multi-choose toggle the selection, single-choose
     * reports a one-item list straight away, and browsing either opens the detail page or asks the
     * viewer to follow the owner.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The resource is read from the row view and not from the adapter, because
            // ResourceAdapter.getItem always returns null.
            if(view instanceof ResourceItemView) {
                ResourceData.Resource resource = ((ResourceItemView)view).getResource();
                if(AlbumPage.this.chosenList == null) {
                    AlbumPage.this.chosenList = new ArrayList<>();
                }

                if(resource != null) {
                    // In batch manage or multi-choose the tap goes to the toggle branch below.
                    // Otherwise the page is either in single-choose mode or browsing.
                    if(!AlbumPage.this.isBatchManage && AlbumPage.this.pageType != AlbumListPage.TYPE_MULTI_CHOOSE) {
                        if(AlbumPage.this.pageType == AlbumListPage.TYPE_SINGLE_CHOOSE) {
                            if(AlbumPage.this.resourceChooseListener != null) {
                                // A single choice replaces the whole selection, so the listener
                                // always gets exactly one element. Tapping A and then B delivers
                                // [A] and then [B], never [A, B]. With no listener set, the tap
                                // does nothing.
                                AlbumPage.this.chosenList.clear();
                                AlbumPage.this.chosenList.add(resource);
                                AlbumPage.this.resourceChooseListener.onChooseResource(AlbumPage.this.chosenList);
                            }
                        } else {
                            // Stored before the visibility check, so a follow that succeeds after
                            // the prompt below can open this same resource.
                            pendingResource = resource;
                            // A resource can be viewed unless its level is fans_visible and
                            // mIsFollow is false. Owners always pass, because setAlbumId and the
                            // first page response both fold isOwner into mIsFollow.
                            boolean canView = !"fans_visible".equals(resource.resource_level) || mIsFollow;
                            if(canView) {
                                IPage page = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, AlbumPage.this.getContext());
                                page.callMethod("setResourceId", resource.resource_id, resource.snapshot_id);
                                Main.getInstance().popupPage(page, true);
                            } else {
                                // Following needs a logged-in user, so a viewer who is not logged
                                // in is sent to the login page instead of the follow prompt.
                                // pendingResource still holds the tapped resource.
                                if(Configure.isLogin()) {
                                    final AlertDialog dialog = new AlertDialog(AlbumPage.this.getContext());
                                    dialog.setMessage("该私货需要关注才能观看,是否关注TA?");
                                    dialog.setNegativeButton("取消", new View.OnClickListener() {
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setPositiveButton("关注", new View.OnClickListener() {
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            // Follows ownerId. On success followResponseListener
                                            // sets mIsFollow, removes the masks and opens
                                            // pendingResource.
                                            RequestUtils.followOperate(ownerId, true, followResponseListener);
                                        }
                                    });
                                    dialog.show();
                                } else {
                                    Main.getInstance().openLoginPage();
                                }
                            }
                        }
                    } else {
                        // Toggling keeps the selection in tap order. Choosing A, B and then C and
                        // removing B leaves [A, C], and that order sets the order of ids in delete
                        // and move requests.
                        if(AlbumPage.this.chosenList.contains(resource)) {
                            AlbumPage.this.chosenList.remove(resource);
                        } else {
                            AlbumPage.this.chosenList.add(resource);
                        }

                        ((ResourceItemView)view).setChosen(AlbumPage.this.chosenList.contains(resource));
                        // Only the tapped row's icon is updated directly, without redrawing the
                        // whole list. setChooseList then updates the OK count and the look of the
                        // delete and move buttons.
                        AlbumPage.this.setChooseList(AlbumPage.this.chosenList);
                    }

                }
            }
        }
    };
    /**
     * First non-null list response, kept only for its albums list, which fills the move target
     * picker. Later pages and refreshes never replace it.
     */
    private ResourceData albumData;
    /**
     * Load more continues from listOffset. Refresh reloads every row loaded so far from offset 0.
     * The end of a slide redraws the rows.
     */
    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        public void onLoadMore() {
            AlbumPage.this.loadResources();
        }

        public void onRefresh() {
            AlbumPage.this.refreshList();
        }

        public void onSlidingFinish() {
            AlbumPage.this.adapter.notifyDataSetChanged();
        }
    };
    /**
     * Receives album resource pages for loadResources, refreshList and the reload after a delete
     * or move. Every path through it updates resources, listOffset and the status tips.
     */
    private OnResponseListener<ResourceData> resourceListener = new OnResponseListener<ResourceData>() {
        public void handleData(ResourceData data) {
        }

        // Worked trace with pageSize 30. At offset 0 a page of 30 replaces the rows and listOffset
        // becomes 30. A page of 12 then appends, giving 42 rows and offset 42. A later empty page
        // leaves the rows and shows the all-loaded toast.
        public void handleResult(ResourceData data, String message, int code) {
            if(AlbumPage.this.albumData == null) {
                AlbumPage.this.albumData = data;
            }
            if(data != null) {
                int previousOffset;
                // albumType is taken from the first album in the response whenever that album is
                // non-null.
                if(data.albums.size() > 0 && data.albums.get(0) != null) {
                    AlbumPage.this.albumType = data.albums.get(0).album_type;
                }

                // Follow state is recomputed only when the response is for offset 0, so load-more
                // pages cannot change it. For the owner it always comes out true.
                if(AlbumPage.this.listOffset == 0) {
                    AlbumPage.this.mIsFollow = data.isFollow() || AlbumPage.this.isOwner;
                }

                AlbumPage.this.statusTips.hide();
                // An empty page at offset 0 clears the rows and means "no content", and "all loaded"
                // when rows already exist.
                if(data.list.size() == 0) {
                    if(AlbumPage.this.listOffset == 0) {
                        AlbumPage.this.resources.clear();
                        AlbumPage.this.adapter.notifyDataSetChanged();
                    }
                    if(AlbumPage.this.resources.size() == 0) {
                        AlbumPage.this.statusTips.showNoContent("专辑无私货");
                    } else {
                        Toast.makeText(AlbumPage.this.getContext(), "已全部加载", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Calling removeAll with the list itself empties it. This happens only once
                    // new rows have arrived, so during a refresh the old rows stay on screen until
                    // the response comes.
                    if(AlbumPage.this.listOffset == 0) {
                        AlbumPage.this.resources.removeAll(AlbumPage.this.resources);
                    }

                    // Rows are appended in response order with no duplicate check, so a page
                    // fetched twice from the same offset would show its rows twice.
                    Iterator<ResourceData.Resource> iterator = data.list.iterator();

                    while(iterator.hasNext()) {
                        ResourceData.Resource resource = iterator.next();
                        AlbumPage.this.resources.add(resource);
                    }

                    // The offset grows by the number of rows actually returned, not by pageSize. A
                    // short page of 12 after 30 makes the next request start at 42.
                    previousOffset = AlbumPage.this.listOffset;
                    AlbumPage.this.listOffset = previousOffset + data.list.size();
                    AlbumPage.this.adapter.notifyDataSetChanged();
                }

                // Ends the pull or load-more state for a non-null response, whether or not it had
                // rows.
                AlbumPage.this.refreshLayout.onRefreshFinish();
            } else {
                // A null response also ends the refresh state. The failure tip with its retry
                // appears only when there are no rows, so rows already loaded stay visible.
                AlbumPage.this.refreshLayout.onRefreshFinish();
                if(AlbumPage.this.resources.size() == 0) {
                    AlbumPage.this.statusTips.showAccessFail();
                }
            }

        }

        // Cached data goes to handleData, whose body is empty here, so only live responses through
        // onResponse change the list.
        public void onCacheCallback(ResourceData data) {
            this.handleData(data);
        }

        // The loading tip appears only while the list is empty, so load-more and refresh on a
        // filled list keep the rows visible instead of covering them.
        public void onRequestStateChange(RequestContoller.RequestState state) {
            if(state != RequestContoller.RequestState.FINISH) {
                if(AlbumPage.this.resources.size() == 0) {
                    AlbumPage.this.statusTips.showLoading();
                }
            }

        }

        public void onResponse(ResourceData data, String message, int code) {
            this.handleResult(data, message, code);
        }
    };
    /**
     * Number of rows received so far, and the offset of the next request. Only handleResult moves
     * it forward; refreshList and the reload after a delete or move set it back to 0.
     */
    private int listOffset = 0;
    /**
     * Rows asked for by each loadResources call. operateResponseListener also uses it to decide
     * between removing rows locally and reloading.
     */
    private int pageSize = 30;
    /**
     * Handles the follow request started from the fans-only prompt. It shows a progress dialog
     * while the request runs and updates the follow state on success.
     */
    private OnResponseListener<Common> followResponseListener = new OnResponseListener<Common>() {
        public void handleData(Common common) {
        }

        public void handleResult(Common common, String message, int code) {
            // All success handling needs a non-empty server message. A success without one leaves
            // mIsFollow unchanged and only dismisses the dialog.
            if(common != null && !TextUtils.isEmpty(common.message)) {
                Toast.makeText(AlbumPage.this.getContext(), common.message, Toast.LENGTH_SHORT).show();
                if(DataResult.isSuccess(common.result)) {
                    AlbumPage.this.mIsFollow = true;
                    // Redrawing the rows hides the fans masks, because bindResource reads
                    // mIsFollow.
                    AlbumPage.this.adapter.notifyDataSetChanged();
                    if(AlbumPage.this.followStateChangeListener != null) {
                        AlbumPage.this.followStateChangeListener.onFollowStateChange(AlbumPage.this.mIsFollow);
                    }

                    if(AlbumPage.this.pendingResource != null) {
                        IPage page = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, AlbumPage.this.getContext());
                        page.callMethod("setResourceId", AlbumPage.this.pendingResource.resource_id, AlbumPage.this.pendingResource.snapshot_id);
                        Main.getInstance().popupPage(page, true);
                    }
                }
            }

            // There is no null check here, so this relies on onRequestStateChange having created
            // progressDialog before the result arrives.
            AlbumPage.this.progressDialog.dismiss();
        }

        public void onCacheCallback(Common common) {
            this.handleData(common);
        }

        // Creates the progress dialog shared with operateResponseListener the first time it is
        // needed, and shows it on every state change this listener receives.
        public void onRequestStateChange(RequestContoller.RequestState state) {
            if(AlbumPage.this.progressDialog == null) {
                AlbumPage.this.progressDialog = new ProgressDialog(AlbumPage.this.getContext());
            }

            AlbumPage.this.progressDialog.setMessage("请稍候...");
            AlbumPage.this.progressDialog.show();
        }

        public void onResponse(Common common, String message, int code) {
            this.handleResult(common, message, code);
        }
    };
    /**
     * Set on each setAlbumId call. When true, both loadResources and refreshList send the
     * full-access flag whatever the identity or owner.
     */
    private boolean fullAccess;
    /**
     * Shared by the delete request from confirmDelete and the move request from moveToAlbum. Both
     * act on chosenList, so the chosen rows are dropped after either one succeeds.
     */
    private OnResponseListener<Common> operateResponseListener = new OnResponseListener<Common>() {
        public void handleData(Common common) {
        }

        // The progress dialog is created lazily in onRequestStateChange, so this checks for null
        // before dismissing it.
        public void handleResult(Common common, String message, int code) {
            if(AlbumPage.this.progressDialog != null) {
                AlbumPage.this.progressDialog.dismiss();
            }

            if(common != null && DataResult.isSuccess(common.result)) {
                // With fewer rows than one page the chosen rows are removed locally: 12 rows with
                // 2 deleted leaves 10 and sends no request. With 30 or more rows the list is
                // cleared and reloaded from offset 0, so 45 rows become a request for the first
                // 30.
                if(AlbumPage.this.resources.size() < AlbumPage.this.pageSize) {
                    AlbumPage.this.resources.removeAll(AlbumPage.this.chosenList);
                    AlbumPage.this.chosenList.clear();
                    AlbumPage.this.adapter.notifyDataSetChanged();
                    if(AlbumPage.this.resources.size() == 0) {
                        AlbumPage.this.statusTips.showNoContent("专辑无私货");
                    }
                } else {
                    AlbumPage.this.listOffset = 0;
                    AlbumPage.this.chosenList.clear();
                    AlbumPage.this.resources.clear();
                    AlbumPage.this.loadResources();
                }

                // The selection is cleared in both branches and passed to setChooseList, which
                // resets the OK count and the manage buttons. The album edit listener then gets
                // OPERATE_EDIT for currentAlbum, which is null when the page was set up with
                // setAlbumId and the edit menu was never opened.
                AlbumPage.this.chosenList.clear();
                AlbumPage.this.setChooseList(AlbumPage.this.chosenList);
                if(AlbumPage.this.albumEditListener != null) {
                    AlbumPage.this.albumEditListener.onOperate(AlbumPage.this.currentAlbum, OperateAlbumPage.OPERATE_EDIT);
                }
            }

            // The server message is shown for failures as well as successes whenever a body comes
            // back.
            if(common != null) {
                Toast.makeText(AlbumPage.this.getContext(), common.message, Toast.LENGTH_SHORT).show();
            }
        }

        public void onCacheCallback(Common common) {
            this.handleData(common);
        }

        // Unlike the follow listener, this shows the dialog only for states other than FINISH.
        public void onRequestStateChange(RequestContoller.RequestState state) {
            if(state != RequestContoller.RequestState.FINISH) {
                if(AlbumPage.this.progressDialog == null) {
                    AlbumPage.this.progressDialog = new ProgressDialog(AlbumPage.this.getContext());
                }

                AlbumPage.this.progressDialog.show();
            }

        }

        public void onResponse(Common common, String message, int code) {
            this.handleResult(common, message, code);
        }
    };

    /**
     * Requests the next pageSize rows from listOffset. The full-access flag is true only for ADMIN
     * or when fullAccess is set; refreshList also sets it for the owner in certain modes.
     */
    private void loadResources() {
        if(UserIdentity.ADMIN == this.userIdentity || this.fullAccess) {
            RequestUtils.getAlbumResourceList(this.albumId, this.ownerId, true, this.listOffset, this.pageSize, this.resourceListener);
        } else {
            RequestUtils.getAlbumResourceList(this.albumId, this.ownerId, false, this.listOffset, this.pageSize, this.resourceListener);
        }
    }

    /**
     * Builds the page view tree. The top bar and bottom layout get generated ids before the
     * refresh layout is placed BELOW and ABOVE them, so that order must stay. statusTips is added
     * last and so draws over the list.
     */
    private void initViews(Context context) {
        this.setBackgroundColor(-1);
        // Two backgrounds reused by the selectors of the OK, delete and move buttons.
        // setChooseList swaps them as the selection changes.
        this.enabledBg = new GradientDrawable();
        this.enabledBg.setColor(-82137);
        this.disabledBg = new GradientDrawable();
        this.disabledBg.setColor(-77208);
        // The top bar height comes from an integer resource scaled through Utils.getRealPixel2,
        // like the other sizes on this page.
        RelativeLayout.LayoutParams topBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(this.getContext().getResources().getInteger(R.integer.topbar_height)));
        topBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.topBar = new TopBar(context);
        this.topBar.setId(Utils.generateViewId());
        this.addView(this.topBar, topBarParams);
        RelativeLayout.LayoutParams manageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        manageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        manageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        manageParams.rightMargin = Utils.getRealPixel2(28);
        this.manageBtn = new TextView(context);
        this.manageBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
        this.manageBtn.setTextColor(Utils.createColorStateList(-11184811, -5592406));
        this.manageBtn.setText("管理");
        // The manage button starts hidden. Only setAlbumId can show it, and only for an owner who
        // is not a guest and not in a choose mode.
        this.manageBtn.setVisibility(View.GONE);
        this.manageBtn.setOnClickListener(this);
        this.topBar.addView(this.manageBtn, manageParams);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.titleText = new TextView(context);
        this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)this.getResources().getInteger(R.integer.page_title_text_size));
        this.titleText.setMaxWidth(Utils.getScreenW() / 2);
        this.titleText.setSingleLine();
        this.titleText.setEllipsize(TextUtils.TruncateAt.END);
        this.titleText.setTextColor(this.getResources().getColor(R.color.page_title_color));
        this.topBar.addView(this.titleText, titleParams);
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.backBtn = new ImageView(context);
        this.backBtn.setOnClickListener(this);
        this.backBtn.setBackgroundDrawable(Utils.newSelector(context, R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press));
        this.topBar.addView(this.backBtn, backParams);
        // Holds both the choose bar and the manage bar. Both start GONE, so the bottom stays empty
        // while browsing until setPageType or batch mode shows one of them.
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout bottomLayout = new RelativeLayout(context);
        bottomLayout.setBackgroundColor(this.getResources().getColor(R.color.top_bar_color));
        bottomLayout.setId(Utils.generateViewId());
        this.addView(bottomLayout, bottomParams);
        RelativeLayout.LayoutParams chooseBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
        this.chooseBar = new RelativeLayout(context);
        this.chooseBar.setBackgroundColor(this.getResources().getColor(R.color.top_bar_color));
        this.chooseBar.setVisibility(View.GONE);
        bottomLayout.addView(this.chooseBar, chooseBarParams);
        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        previewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        previewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        previewParams.leftMargin = Utils.getRealPixel2(40);
        this.previewText = new TextView(context);
        this.previewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
        this.previewText.setTextColor(-10066330);
        this.previewText.setText("预览");
        this.previewText.setVisibility(View.GONE);
        this.previewText.setOnClickListener(this);
        this.chooseBar.addView(this.previewText, previewParams);
        RelativeLayout.LayoutParams okParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(60));
        okParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        okParams.addRule(RelativeLayout.CENTER_VERTICAL);
        okParams.rightMargin = Utils.getRealPixel2(24);
        // Starts as the prefix plus "(0)" with the disabled background, matching what
        // setChooseList shows for an empty selection.
        TextView okView = this.okBtn = new TextView(context);
        okView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0F);
        okView.setPadding(Utils.getRealPixel2(18), 0, Utils.getRealPixel2(18), 0);
        okView.setGravity(Gravity.CENTER);
        okView.setTextColor(-1);
        okView.setText(this.okBtnText + "(0)");
        okView.setBackgroundDrawable(Utils.newSelector(this.disabledBg, this.disabledBg));
        okView.setOnClickListener(this);
        this.chooseBar.addView(okView, okParams);
        RelativeLayout.LayoutParams manageBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        this.manageBar = new RelativeLayout(context);
        this.manageBar.setVisibility(View.GONE);
        bottomLayout.addView(this.manageBar, manageBarParams);

        // Delete and move each take half the screen width, so together they fill the manage bar.
        RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(Utils.getScreenW() / 2, Utils.getRealPixel2(90));
        deleteParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        deleteParams.addRule(RelativeLayout.CENTER_VERTICAL);
        IconButton deleteView = this.deleteBtn = new IconButton(context);
        deleteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        deleteView.setText("删除");
        deleteView.setGravity(Gravity.CENTER);
        deleteView.setTextMarginLeft(Utils.getRealPixel2(8));
        deleteView.setOnClickListener(this);
        deleteView.setBackgroundDrawable(Utils.newSelector(this.enabledBg, this.enabledBg));
        deleteView.setTextColor(-72797);
        deleteView.setButtonImage(R.drawable.album_delete_icon_disable, R.drawable.album_delete_icon_disable);
        this.manageBar.addView(deleteView, deleteParams);
        RelativeLayout.LayoutParams moveParams = new RelativeLayout.LayoutParams(Utils.getScreenW() / 2, Utils.getRealPixel2(90));
        moveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        moveParams.addRule(RelativeLayout.CENTER_VERTICAL);
        IconButton moveView = this.moveBtn = new IconButton(context);
        moveView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        moveView.setText("移动");
        moveView.setGravity(Gravity.CENTER);
        moveView.setTextMarginLeft(Utils.getRealPixel2(8));
        moveView.setBackgroundDrawable(Utils.newSelector(this.enabledBg, this.enabledBg));
        moveView.setTextColor(-72797);
        moveView.setButtonImage(R.drawable.album_move_icon_disable, R.drawable.album_move_icon_disable);
        moveView.setOnClickListener(this);
        this.manageBar.addView(moveView, moveParams);
        // Fills the space between the top bar and the bottom layout. It grows when both bottom
        // bars are hidden.
        RelativeLayout.LayoutParams refreshParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        refreshParams.addRule(RelativeLayout.BELOW, this.topBar.getId());
        refreshParams.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
        this.refreshLayout = new PullToRefreshLayout(context);
        this.addView(this.refreshLayout, refreshParams);
        this.adapter = new ResourceAdapter();
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.listView = new ListView(context);
        this.listView.setVerticalFadingEdgeEnabled(false);
        this.listView.setCacheColorHint(0);
        GradientDrawable selector = new GradientDrawable();
        selector.setColor(0);
        this.listView.setSelector(selector);
        this.listView.setDividerHeight(0);
        this.listView.setAdapter(this.adapter);
        this.listView.setVerticalScrollBarEnabled(false);
        this.listView.setOnItemClickListener(this.itemClickListener);
        this.refreshLayout.addView(this.listView, listParams);
        this.refreshLayout.setRefreshMode(0);
        this.refreshLayout.setOnRefreshListener(this.refreshListener);
        RelativeLayout.LayoutParams tipsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tipsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.statusTips = new StatusTips(context);
        this.statusTips.setVisibility(View.GONE);
        this.addView(this.statusTips, tipsParams);
        // Retry calls loadResources with the current listOffset, which is 0 unless a page was
        // loaded before the failure.
        this.statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            public void onRetry() {
                AlbumPage.this.loadResources();
            }
        });
        // The list is hidden whenever the status tips are showing and shown again when they hide.
        this.statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            public void onVisibleChanged(boolean visible) {
                AlbumPage.this.listView.setVisibility(visible?View.GONE: View.VISIBLE);
            }
        });
    }

    /**
     * Takes the resource ids already joined with commas. The delete request is sent only after the
     * positive button; cancel leaves chosenList as it is.
     */
    private void confirmDelete(final String resourceIds) {
        final AlertDialog dialog = new AlertDialog(this.getContext());
        dialog.setText("确定删除私货？", null);
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                RequestUtils.deleteResource(resourceIds, operateResponseListener);
            }
        });
        dialog.show();
    }

    /**
     * Reloads every row loaded so far in one request. If listOffset is 60 after two full pages, it
     * asks for 60 rows from 0. If listOffset is 12, it still asks for pageSize, 30.
     */
    private void refreshList() {
        int count;
        if(this.listOffset > this.pageSize) {
            count = this.listOffset;
        } else {
            count = this.pageSize;
        }

        // The offset is reset before the request, so handleResult treats the response as the first
        // page: it replaces the rows, recomputes mIsFollow and sets listOffset to the number of
        // rows returned.
        this.listOffset = 0;
        // The flag is true when fullAccess was granted, or for the owner when the identity is
        // admin or the page type is 2 or 3.
        if((UserIdentity.ADMIN == this.userIdentity || this.pageType == AlbumListPage.TYPE_MULTI_CHOOSE || this.pageType == AlbumListPage.TYPE_SINGLE_CHOOSE) && this.isOwner || this.fullAccess) {
            RequestUtils.getAlbumResourceList(this.albumId, this.ownerId, true, this.listOffset, count, this.resourceListener);
        } else {
            RequestUtils.getAlbumResourceList(this.albumId, this.ownerId, false, this.listOffset, count, this.resourceListener);
        }

    }

    /**
     * Hides the album picker and moves the chosen resources to targetAlbumId through
     * operateResponseListener.
     */
    private void moveToAlbum(String targetAlbumId) {
        this.albumListLayout.setVisibility(View.GONE);
        StringBuffer buffer = new StringBuffer();

        // Joins the ids with commas and no trailing separator, so ids a, b and c become "a,b,c".
        for(int i = 0; i < this.chosenList.size(); ++i) {
            buffer.append(this.chosenList.get(i).resource_id);
            if(i != this.chosenList.size() - 1) {
                buffer.append(",");
            }
        }

        // An empty target id only hides the picker. The current album as target clears the
        // selection locally without a request.
        if(!TextUtils.isEmpty(targetAlbumId)) {
            if(targetAlbumId.equals(this.currentAlbumId)) {
                this.chosenList.clear();
                this.adapter.notifyDataSetChanged();
                this.setChooseList(this.chosenList);
            } else {
                RequestUtils.moveResource(buffer.toString(), targetAlbumId, this.operateResponseListener);
            }
        }

    }

    /**
     * Sets chosenList and redraws the OK, delete and move buttons for its size. Callers in this
     * class pass chosenList itself, so the same list object is kept.
     */
    private void setChooseList(List<ResourceData.Resource> list) {
        this.chosenList = list;
        if(this.chosenList == null) {
            this.chosenList = new ArrayList<>();
        }

        // A non-empty selection gives the OK button the enabled background and the count. It also
        // switches the delete and move buttons to the other text colour, selector order and icon
        // set.
        if(list != null) {
            this.okBtn.setText(this.okBtnText + "(" + list.size() + ")");
            this.okBtn.setBackgroundDrawable(Utils.newSelector(list.size() > 0?this.enabledBg: this.disabledBg, this.disabledBg));
            this.moveBtn.setBackgroundDrawable(Utils.newSelector(this.enabledBg, list.size() > 0?this.disabledBg: this.enabledBg));
            this.deleteBtn.setBackgroundDrawable(Utils.newSelector(this.enabledBg, list.size() > 0?this.disabledBg: this.enabledBg));
            this.moveBtn.setTextColor(list.size() > 0?-1: -72797);
            this.deleteBtn.setTextColor(list.size() > 0?-1: -72797);
            boolean hasChosen = list.size() > 0;
            int deleteIcon = hasChosen?R.drawable.album_delete_icon_able: R.drawable.album_delete_icon_disable;
            int moveIcon = hasChosen?R.drawable.album_move_icon_able: R.drawable.album_move_icon_disable;
            this.deleteBtn.setButtonImage(deleteIcon, deleteIcon);
            this.moveBtn.setButtonImage(moveIcon, moveIcon);
        } else {
            this.okBtn.setText(this.okBtnText + "(0)");
            this.okBtn.setBackgroundDrawable(Utils.newSelector(this.disabledBg, this.disabledBg));
            this.moveBtn.setTextColor(-72797);
            this.deleteBtn.setTextColor(-72797);
            this.deleteBtn.setButtonImage(R.drawable.album_delete_icon_disable, R.drawable.album_delete_icon_disable);
            this.moveBtn.setButtonImage(R.drawable.album_move_icon_disable, R.drawable.album_move_icon_disable);
            this.moveBtn.setBackgroundDrawable(Utils.newSelector(this.enabledBg, this.enabledBg));
            this.deleteBtn.setBackgroundDrawable(Utils.newSelector(this.enabledBg, this.enabledBg));
        }

    }

    @Override
    public void onClick(View view) {
        // Casts the context to Activity, so the page must be created with an Activity context.
        if(view == this.backBtn) {
            ((Activity)this.getContext()).onBackPressed();
        } else if(view == this.okBtn) {
            // Hands the current selection to the choose listener. Nothing happens when nothing is
            // chosen or no listener is set.
            if(this.chosenList != null && this.chosenList.size() > 0 && this.resourceChooseListener != null) {
                this.resourceChooseListener.onChooseResource(this.chosenList);
            }
        } else {
            StringBuffer buffer;
            int i;
            // Builds the same comma-joined id list as moveToAlbum and asks for confirmation.
            // chosenList stays as it is, so operateResponseListener can remove those rows.
            if(view == this.deleteBtn) {
                if(this.chosenList != null && this.chosenList.size() > 0) {
                    buffer = new StringBuffer();

                    for(i = 0; i < this.chosenList.size(); ++i) {
                        buffer.append(this.chosenList.get(i).resource_id);
                        if(i != this.chosenList.size() - 1) {
                            buffer.append(",");
                        }
                    }

                    this.confirmDelete(buffer.toString());
                }
            } else if(view == this.moveBtn) {
                if(this.chosenList != null && this.chosenList.size() > 0) {
                    // The picker is created on first use, added over the whole page and reused
                    // after that.
                    if(this.albumListLayout == null) {
                        this.albumListLayout = new BtmAlbumListLayout(this.getContext());
                        this.addView(this.albumListLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    }

                    this.albumListLayout.setVisibility(View.VISIBLE);
                    // The selection listener is attached again on each tap. A null album only
                    // dismisses the picker.
                    this.albumListLayout.setOnAlbumSelListener(new BtmAlbumListLayout.OnAlbumSelListener() {
                        public void onAlbumSel(AlbumsListData.Album album) {
                            if(album != null) {
                                AlbumPage.this.moveToAlbum(album.album_id);
                            }

                            AlbumPage.this.albumListLayout.dismiss();
                        }
                    });
                    // Move targets come from the albums of the first non-null list response.
                    // Before any response the picker is given null.
                    if(this.albumData != null) {
                        this.albumListLayout.setItems(this.albumData.albums);
                    } else {
                        this.albumListLayout.setItems(null);
                    }
                }
            } else if(view == this.manageBtn) {
                // Leaving batch mode hides the manage bar and clears the selection. The adapter is
                // notified so the choose icons disappear from the rows.
                if(this.isBatchManage) {
                    this.isBatchManage = false;
                    this.manageBtn.setText("管理");
                    this.adapter.notifyDataSetChanged();
                    this.manageBar.setVisibility(View.GONE);
                    this.chosenList.clear();
                } else {
                    // Outside batch mode the manage button opens a two-item chooser. Index 0 edits
                    // the album and index 1 starts batch management.
                    AlertBtmChooseDialog dialog = new AlertBtmChooseDialog(this.getContext());
                    String[] items = new String[]{"编辑专辑", "批量管理私货"};
                    dialog.setChoooseItems(items);
                    dialog.setOnChooseListener(new AlertBtmChooseDialog.OnItemChooseListener() {
                        public void OnItemChoose(int index) {
                            switch(index) {
                                case 0:
                                    // currentAlbum is null when the page was set up with
                                    // setAlbumId. A minimal album with only the id is made and
                                    // kept for later edit notifications.
                                    if(AlbumPage.this.currentAlbum == null) {
                                        AlbumPage.this.currentAlbum = new AlbumsListData.Album();
                                        AlbumPage.this.currentAlbum.album_id = AlbumPage.this.albumId;
                                    }

                                    OperateAlbumPage page = new OperateAlbumPage(AlbumPage.this.getContext());
                                    page.setType(OperateAlbumPage.TYPE_EDIT, AlbumPage.this.currentAlbum);
                                    Main.getInstance().popupPage(page, true);
                                    page.setOnOperateListener(new OperateAlbumPage.OnOperateListener() {
                                        public void onOperate(AlbumsListData.Album album, int operation) {
                                            if(AlbumPage.this.albumEditListener != null) {
                                                AlbumPage.this.albumEditListener.onOperate(album, operation);
                                            }

                                            // Each result is first passed to the album edit
                                            // listener. Code 3 then closes this page, and code 2
                                            // with a non-null album copies its title into the top
                                            // bar.
                                            if(operation == 3) {
                                                Main.getInstance().closePopupPage(AlbumPage.this);
                                            } else if(operation == 2 && album != null) {
                                                AlbumPage.this.titleText.setText(album.title);
                                            }

                                        }
                                    });
                                    break;
                                // Batch mode shows the manage bar, relabels the manage button and
                                // redraws the rows so their choose icons appear.
                                case 1:
                                    AlbumPage.this.isBatchManage = true;
                                    AlbumPage.this.manageBtn.setText("取消");
                                    AlbumPage.this.manageBar.setVisibility(View.VISIBLE);
                                    AlbumPage.this.adapter.notifyDataSetChanged();
                            }

                        }

                        public void OnCancel() {
                        }
                    });
                    dialog.show();
                }

                // Redraws the rows after either branch whenever there are rows.
                if(this.resources != null && this.resources.size() > 0) {
                    this.adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Clears the bitmap cache, stops downloads and unregisters the three response listeners, so
     * responses that arrive later do not change this page.
     */
    @Override
    public void onClose() {
        super.onClose();
        this.memoryCache.clear();
        this.dnImg.stopAll();
        RequestUtils.removeOnResponseListener(this.followResponseListener);
        RequestUtils.removeOnResponseListener(this.resourceListener);
        RequestUtils.removeOnResponseListener(this.operateResponseListener);
    }

    /**
     * Same as the three-argument form without full access.
     */
    public void setAlbum(AlbumsListData.Album album, String ownerId) {
        this.setAlbum(album, ownerId, false);
    }

    public void setAlbum(AlbumsListData.Album album, String ownerId, boolean fullAccess) {
        // A null album is ignored completely, so no title is set and no request is made.
        if(album != null) {
            this.currentAlbumId = album.album_id;
            this.titleText.setText(album.title);
            this.currentAlbum = album;
            this.setAlbumId(album.album_id, ownerId, fullAccess);
        }

    }

    public void setAlbumId(String albumId, String ownerId) {
        this.setAlbumId(albumId, ownerId, false);
    }

    /**
     * Sets up ownership and access, decides whether the manage button is visible, and starts the
     * first load. Call setPageType and setUserIdentity first, because the visibility and the
     * request flag are worked out here from their current values.
     */
    public void setAlbumId(String albumId, String ownerId, boolean fullAccess) {
        this.currentAlbumId = albumId;
        this.fullAccess = fullAccess;
        // The viewer is the owner only when ownerId is non-empty and equals the logged-in uid. If
        // the uid is u1, an ownerId of u1 is the owner and an empty or different id is not.
        boolean owner = !TextUtils.isEmpty(ownerId) && ownerId.equals(Configure.getLoginUid());
        this.albumId = albumId;
        this.isOwner = owner;
        this.mIsFollow = owner;
        this.ownerId = ownerId;
        // A null ownerId leaves the manage button as it was. Otherwise it is shown only to the
        // owner outside the choose modes.
        if(this.ownerId != null) {
            TextView manageView = this.manageBtn;
            byte visibility;
            if(owner && this.pageType != AlbumListPage.TYPE_MULTI_CHOOSE && this.pageType != AlbumListPage.TYPE_SINGLE_CHOOSE) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }

            manageView.setVisibility(visibility);
        }

        // A guest never sees the manage button. Since the default identity is GUEST,
        // setUserIdentity(ADMIN) must come before this call for the owner to see it.
        if(this.userIdentity == UserIdentity.GUEST) {
            this.manageBtn.setVisibility(View.GONE);
        }

        // The load uses the current listOffset without resetting it. It is 0 on a fresh page, but
        // a second setAlbumId call would continue from the old offset.
        this.loadResources();
    }

    /**
     * Sets the prefix and shows it without a count. The count comes back the next time
     * setChooseList runs.
     */
    public void setOkBtnText(String text) {
        this.okBtnText = text;
        this.okBtn.setText(text);
    }

    public void setOnAlbumEditListener(OperateAlbumPage.OnOperateListener listener) {
        this.albumEditListener = listener;
    }

    public void setOnFollowStateChangeListener(OnFollowStateChangeListener listener) {
        this.followStateChangeListener = listener;
    }

    public void setOnResourceChooseListener(AlbumListPage.OnResourceChooseListener listener) {
        this.resourceChooseListener = listener;
    }

    /**
     * Both choose modes hide the manage button. Only multi-choose shows the choose bar with its OK
     * button.
     */
    public void setPageType(int type) {
        this.pageType = type;
        if(type == AlbumListPage.TYPE_MULTI_CHOOSE || type == AlbumListPage.TYPE_SINGLE_CHOOSE) {
            this.manageBtn.setVisibility(View.GONE);
        }

        RelativeLayout bar = this.chooseBar;
        byte visibility;
        if(type == AlbumListPage.TYPE_MULTI_CHOOSE) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        bar.setVisibility(visibility);
    }

    /**
     * Only GUEST hides the manage button here. Switching to ADMIN later does not show it again;
     * only setAlbumId does that.
     */
    public void setUserIdentity(UserIdentity identity) {
        this.userIdentity = identity;
        if(UserIdentity.GUEST == identity) {
            this.manageBtn.setVisibility(View.GONE);
        }

        // Redraws any loaded rows because bindResource reads userIdentity for the level text,
        // stars and edit button.
        if(this.adapter != null && this.resources != null && this.resources.size() > 0) {
            this.adapter.notifyDataSetChanged();
        }

    }

    /**
     * One list row: a cover image with a fans mask, a duration badge and a choose icon, and beside
     * it a column with title, price, sales, time, stars or level, and the owner's edit button.
     * ResourceAdapter reuses rows, so bindResource must set every part that differs per resource.
     */
    private class ResourceItemView extends RelativeLayout
            implements View.OnClickListener {
        private ResourceData.Resource resource;
        private ImageView coverImage;
        private RelativeLayout fansMask;
        private TextView resourceTitle;
        private TextView priceText;
        private TextView unitText;
        private TextView sellNumText;
        private TextView addTimeText;
        private StarBar starBar;
        private ImageView editBtn;
        private TextView levelText;
        private LinearLayout durationLayout;
        private ImageView videoIcon;
        private TextView durationText;
        private ImageView chooseIcon;
        /**
         * Shown in the cover slot while an image downloads or when a download returns no bitmap.
         */
        GradientDrawable placeholder = new GradientDrawable();

        public ResourceItemView(Context context) {
            super(context);
            this.initViews(context);
        }

        /**
         * Turns milliseconds into clock text. 3725000 ms is 3725 s, which gives 1 h, 2 min and 5
         * s, so "01:02:05". 65000 ms has no hours and gives "01:05". Values under one second give
         * "00:00".
         */
        private String formatDuration(int millis) {
            int totalSeconds = millis / 1000;
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60 % 60;
            int hours = totalSeconds / 3600;
            if(hours > 0) {
                return String.format(Locale.US, "%02d:%02d:%02d", new Object[]{Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds)}).toString();
            } else {
                return String.format(Locale.US, "%02d:%02d", new Object[]{Integer.valueOf(minutes), Integer.valueOf(seconds)}).toString();
            }
        }

        /**
         * Builds the fixed row layout once per row. bindResource only changes text, images and
         * visibility after that.
         */
        private void initViews(Context context) {
            this.placeholder.setColor(100663296);
            // Each row has a fixed scaled height of 270 with a square 220 cover. The leftover
            // space is the top padding and the bottom divider line.
            this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(270)));
            this.setPadding(Utils.getRealPixel2(30), Utils.getRealPixel2(25), 0, 0);
            RelativeLayout.LayoutParams coverLayoutParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(220), Utils.getRealPixel2(220));
            RelativeLayout coverLayout = new RelativeLayout(context);
            coverLayout.setId(Utils.generateViewId());
            this.addView(coverLayout, coverLayoutParams);
            RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(220), Utils.getRealPixel2(220));
            this.coverImage = new ImageView(context);
            this.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverLayout.addView(this.coverImage, coverParams);
            // The fans mask is the same size as the cover and sits on top of it. bindResource
            // shows it for fans-only resources the viewer may not open.
            RelativeLayout.LayoutParams maskParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(220), Utils.getRealPixel2(220));
            this.fansMask = new RelativeLayout(context);
            this.fansMask.setVisibility(View.GONE);
            this.fansMask.setBackgroundColor(570425344);
            coverLayout.addView(this.fansMask, maskParams);
            RelativeLayout.LayoutParams lockParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lockParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            IconButton lockButton = new IconButton(context);
            lockButton.setOrientation(LinearLayout.VERTICAL);
            lockButton.setTextColor(-1);
            lockButton.setTextMarginTop(5);
            lockButton.setText("粉丝可见");
            lockButton.setTextSize(12);
            lockButton.setButtonImage(R.drawable.album_fans_lock_icon, R.drawable.album_fans_lock_icon);
            this.fansMask.addView(lockButton, lockParams);
            GradientDrawable durationBg = new GradientDrawable();
            durationBg.setColor(570425344);
            durationBg.setCornerRadii(new float[]{0.0F, 0.0F, 0.0F, 0.0F, 10.0F, 10.0F, 0.0F, 0.0F});
            RelativeLayout.LayoutParams durationParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(140), Utils.getRealPixel2(30));
            durationParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            durationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            this.durationLayout = new LinearLayout(context);
            this.durationLayout.setBackgroundResource(R.drawable.resource_list_time_bg);
            this.durationLayout.setVisibility(View.GONE);
            this.durationLayout.setGravity(Gravity.RIGHT);
            coverLayout.addView(this.durationLayout, durationParams);
            LinearLayout.LayoutParams videoIconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            videoIconParams.gravity = 21;
            this.videoIcon = new ImageView(context);
            this.videoIcon.setVisibility(View.GONE);
            this.videoIcon.setImageResource(R.drawable.album_aideo_item_icon);
            this.durationLayout.addView(this.videoIcon, videoIconParams);
            LinearLayout.LayoutParams durationTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            durationTextParams.gravity = 21;
            durationTextParams.leftMargin = Utils.getRealPixel2(5);
            durationTextParams.rightMargin = Utils.getRealPixel2(8);
            this.durationText = new TextView(context);
            this.durationText.setTextColor(-1);
            this.durationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0F);
            this.durationLayout.addView(this.durationText, durationTextParams);
            // The choose icon sits in the top-right corner of the cover. bindResource and
            // setChosen decide when it is visible and which image it shows.
            RelativeLayout.LayoutParams chooseParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(40), Utils.getRealPixel2(40));
            chooseParams.rightMargin = Utils.getRealPixel2(10);
            chooseParams.topMargin = Utils.getRealPixel2(10);
            chooseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            chooseParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            this.chooseIcon = new ImageView(context);
            this.chooseIcon.setVisibility(View.GONE);
            coverLayout.addView(this.chooseIcon, chooseParams);
            // The info column is aligned to the cover's top and bottom and placed right of it, so
            // bottom-aligned children line up with the bottom of the cover.
            RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            infoParams.addRule(RelativeLayout.ALIGN_TOP, coverLayout.getId());
            infoParams.addRule(RelativeLayout.ALIGN_BOTTOM, coverLayout.getId());
            infoParams.addRule(RelativeLayout.RIGHT_OF, coverLayout.getId());
            infoParams.leftMargin = Utils.getRealPixel2(20);
            RelativeLayout infoLayout = new RelativeLayout(context);
            this.addView(infoLayout, infoParams);
            RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            editParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            editParams.topMargin = Utils.getRealPixel2(7);
            this.editBtn = new ImageView(context);
            this.editBtn.setId(Utils.generateViewId());
            this.editBtn.setVisibility(View.GONE);
            this.editBtn.setBackgroundDrawable(Utils.newSelector(context, R.drawable.album_item_edit_icon_normal, R.drawable.album_item_edit_icon_press));
            this.editBtn.setOnClickListener(this);
            infoLayout.addView(this.editBtn, editParams);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.LEFT_OF, this.editBtn.getId());
            titleParams.topMargin = Utils.getRealPixel2(5);
            this.resourceTitle = new TextView(context);
            this.resourceTitle.setTextColor(-13421773);
            this.resourceTitle.setMaxLines(2);
            this.resourceTitle.setEllipsize(TextUtils.TruncateAt.END);
            this.resourceTitle.setId(Utils.generateViewId());
            this.resourceTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0F);
            infoLayout.addView(this.resourceTitle, titleParams);
            RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            priceParams.addRule(RelativeLayout.BELOW, this.resourceTitle.getId());
            priceParams.topMargin = Utils.getRealPixel2(5);
            this.priceText = new TextView(context);
            this.priceText.setTextColor(-91872);
            this.priceText.setId(Utils.generateViewId());
            this.priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
            infoLayout.addView(this.priceText, priceParams);
            RelativeLayout.LayoutParams unitParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            unitParams.addRule(RelativeLayout.ALIGN_BOTTOM, this.priceText.getId());
            unitParams.addRule(RelativeLayout.RIGHT_OF, this.priceText.getId());
            unitParams.bottomMargin = Utils.getRealPixel2(5);
            this.unitText = new TextView(context);
            this.unitText.setTextColor(-91872);
            this.unitText.setText("元");
            this.unitText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
            infoLayout.addView(this.unitText, unitParams);
            RelativeLayout.LayoutParams sellNumParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            sellNumParams.addRule(RelativeLayout.BELOW, this.priceText.getId());
            sellNumParams.topMargin = Utils.getRealPixel2(3);
            this.sellNumText = new TextView(context);
            this.sellNumText.setTextColor(-6710887);
            this.sellNumText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
            infoLayout.addView(this.sellNumText, sellNumParams);
            RelativeLayout.LayoutParams addTimeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            addTimeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            addTimeParams.bottomMargin = Utils.getRealPixel2(4);
            this.addTimeText = new TextView(context);
            this.addTimeText.setTextColor(-6710887);
            this.addTimeText.setSingleLine();
            this.addTimeText.setEllipsize(TextUtils.TruncateAt.END);
            this.addTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
            infoLayout.addView(this.addTimeText, addTimeParams);
            // The star bar and the level text share the bottom-right corner. bindResource shows
            // the level text to a non-guest owner and the stars otherwise.
            RelativeLayout.LayoutParams starParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            starParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            starParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            starParams.rightMargin = Utils.getRealPixel2(30);
            this.starBar = new StarBar(context, 1);
            infoLayout.addView(this.starBar, starParams);
            RelativeLayout.LayoutParams levelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            levelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            levelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            levelParams.rightMargin = Utils.getRealPixel2(28);
            this.levelText = new TextView(context);
            this.levelText.setVisibility(View.GONE);
            this.levelText.setTextColor(-6710887);
            this.levelText.setSingleLine();
            this.levelText.setEllipsize(TextUtils.TruncateAt.END);
            this.levelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
            infoLayout.addView(this.levelText, levelParams);
            RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
            lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            View line = new View(context);
            line.setBackgroundColor(AlbumPage.this.getResources().getColor(R.color.framework_line_color));
            this.addView(line, lineParams);
        }

        /**
         * Used by the item click handler, which reads the resource from the row because the
         * adapter gives none.
         */
        public ResourceData.Resource getResource() {
            return this.resource;
        }

        /**
         * Fills the row from item and keeps it for clicks and download callbacks. Because rows are
         * reused, every visibility is set for both outcomes, except in the guest branch and for
         * durations that cannot be parsed.
         */
        public void bindResource(ResourceData.Resource item) {
            this.resource = item;
            if(item != null) {
                View target;
                byte visibility;
                // The mask covers fans-only resources while mIsFollow is false, which matches the
                // check in the item click handler.
                if("fans_visible".equals(item.resource_level) && !AlbumPage.this.mIsFollow) {
                    target = this.fansMask;
                    visibility = View.VISIBLE;
                } else {
                    target = this.fansMask;
                    visibility = View.GONE;
                }

                target.setVisibility(visibility);
                this.resourceTitle.setText(item.title);
                this.priceText.setText(item.price);
                this.sellNumText.setText(item.sell_num);
                this.addTimeText.setText(item.add_time);
                float stars = 0.0F;

                try {
                    stars = Float.parseFloat(item.appraise);
                } catch (Exception e) {
                    // keep zero stars for an unparsable rating
                }

                // Maps the three known resource levels to their labels. Any other level gives an
                // empty label.
                String level = "fans_visible".equals(item.resource_level)?"粉丝可见":("public".equals(item.resource_level)?"公开":("private".equals(item.resource_level)?"私密":""));
                this.levelText.setText(level);
                this.starBar.setStarNum(stars);
                target = this.unitText;
                byte unitVisibility;
                // The currency unit shows only for a non-empty price that does not contain the
                // free marker text. "12" shows the unit, while an empty price hides it.
                if(!TextUtils.isEmpty(item.price) && !item.price.contains("免费")) {
                    unitVisibility = View.VISIBLE;
                } else {
                    unitVisibility = View.GONE;
                }

                target.setVisibility(unitVisibility);
                // A price of exactly "0" is shown as the free label with no unit. "0.00" does not
                // match and keeps its number and unit.
                if(!TextUtils.isEmpty(item.price) && item.price.equals("0")) {
                    this.unitText.setVisibility(View.GONE);
                    this.priceText.setText("免费");
                }

                ImageView videoView = this.videoIcon;
                byte videoVisibility;
                if("video".equals(item.resource_type)) {
                    videoVisibility = View.VISIBLE;
                } else {
                    videoVisibility = View.GONE;
                }

                videoView.setVisibility(videoVisibility);
                // The chosen image depends on chosenList membership, so redrawing the list keeps
                // the icons in step after the selection is cleared.
                ImageView chooseView = this.chooseIcon;
                int chooseRes;
                if(AlbumPage.this.chosenList.contains(item)) {
                    chooseRes = R.drawable.album_choose_icon;
                } else {
                    chooseRes = R.drawable.album_unchoose_icon;
                }

                chooseView.setImageResource(chooseRes);
                ImageView chooseVisibleView = this.chooseIcon;
                byte chooseVisibility;
                // The choose icon is visible only in multi-choose or batch mode, so single-choose
                // and browsing rows show none.
                if(AlbumPage.this.pageType != AlbumListPage.TYPE_MULTI_CHOOSE && !AlbumPage.this.isBatchManage) {
                    chooseVisibility = View.GONE;
                } else {
                    chooseVisibility = View.VISIBLE;
                }

                chooseVisibleView.setVisibility(chooseVisibility);
                RelativeLayout.LayoutParams titleParams;
                RelativeLayout.LayoutParams titleMarginParams;
                // Guests get no level text or edit button. Other identities see what depends on
                // isOwner: the owner gets the level text and, outside the choose modes, the edit
                // button, and others get stars.
                if(AlbumPage.this.userIdentity == UserIdentity.GUEST) {
                    this.levelText.setVisibility(View.GONE);
                    this.editBtn.setVisibility(View.GONE);
                } else {
                    this.levelText.setVisibility(AlbumPage.this.isOwner?View.VISIBLE:View.GONE);
                    this.starBar.setVisibility(AlbumPage.this.isOwner?View.GONE:View.VISIBLE);
                    this.editBtn.setVisibility(AlbumPage.this.isOwner && AlbumPage.this.pageType != AlbumListPage.TYPE_MULTI_CHOOSE && AlbumPage.this.pageType != AlbumListPage.TYPE_SINGLE_CHOOSE?View.VISIBLE: View.GONE);
                    this.durationLayout.setVisibility(!"video".equals(item.resource_type) && !"voice".equals(item.resource_type)?View.GONE: View.VISIBLE);
                    this.sellNumText.setVisibility(TextUtils.isEmpty(item.sell_num)?View.GONE: View.VISIBLE);
                }

                // With the edit button showing, the title already stops left of it, so its right
                // margin is 0. Otherwise a scaled margin of 28 keeps it off the row edge.
                if(this.editBtn.getVisibility() == View.VISIBLE) {
                    titleParams = (RelativeLayout.LayoutParams)this.resourceTitle.getLayoutParams();
                    titleParams.rightMargin = 0;
                    this.resourceTitle.setLayoutParams(titleParams);
                } else {
                    titleMarginParams = (RelativeLayout.LayoutParams)this.resourceTitle.getLayoutParams();
                    titleMarginParams.rightMargin = Utils.getRealPixel2(28);
                    this.resourceTitle.setLayoutParams(titleMarginParams);
                }

                // An empty duration hides the badge. A parseable positive value shows it only for
                // video or voice, with formatDuration text.
                if(!TextUtils.isEmpty(item.resource_duration)) {
                    try {
                        int duration = Integer.parseInt(item.resource_duration);
                        // Zero or negative durations clear the text and hide the badge, so "0"
                        // gives no badge.
                        if(duration > 0) {
                            LinearLayout durationView = this.durationLayout;
                            byte durationVisibility;
                            if("video".equals(item.resource_type)||"voice".equals(item.resource_type)) {
                                durationVisibility = View.VISIBLE;
                            } else {
                                durationVisibility = View.GONE;
                            }

                            durationView.setVisibility(durationVisibility);
                            this.durationText.setText(this.formatDuration(duration));
                        } else {
                            this.durationText.setText("");
                            this.durationLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // leave the duration as it is for an unparsable value
                    }
                } else {
                    this.durationText.setText("");
                    this.durationLayout.setVisibility(View.GONE);
                }

                // A cache hit is shown at once. A miss shows the placeholder and starts a download
                // at a scaled size of 200.
                Bitmap cached = AlbumPage.this.memoryCache.get(item.image);
                if(cached == null) {
                    this.coverImage.setImageDrawable(this.placeholder);
                    AlbumPage.this.dnImg.dnImg(item.image, Utils.getRealPixel2(200), new DnImg.OnDnImgListener() {
                        public void onFinish(String url, String path, Bitmap bitmap) {
                            AlbumPage.this.memoryCache.put(url, bitmap);
                            // Rows are reused, so the bitmap is applied only if this row still
                            // shows the resource whose URL finished. Otherwise an older download
                            // would overwrite a newer cover. The bitmap is cached either way.
                            if(url != null && url.equals(ResourceItemView.this.resource.image)) {
                                ResourceItemView.this.coverImage.setImageBitmap(bitmap);
                                if(bitmap == null) {
                                    ResourceItemView.this.coverImage.setImageDrawable(ResourceItemView.this.placeholder);
                                }
                            }

                        }

                        public void onProgress(String url, int progress, int total) {
                        }
                    });
                } else {
                    this.coverImage.setImageBitmap(cached);
                }
            }

        }

        /**
         * Always makes the icon visible, because it is only called from the toggle branch of the
         * item click handler, where the icons are already visible.
         */
        public void setChosen(boolean chosen) {
            this.chooseIcon.setVisibility(View.VISIBLE);
            ImageView chooseView = this.chooseIcon;
            int chooseRes;
            if(chosen) {
                chooseRes = R.drawable.album_choose_icon;
            } else {
                chooseRes = R.drawable.album_unchoose_icon;
            }

            chooseView.setImageResource(chooseRes);
        }

        /**
         * Handles the edit button, which offers editing or deleting this one resource.
         */
        @Override
        public void onClick(View view) {
            // The menu opens only for the owner with a non-empty ownerId. It is the same rule that
            // decides whether the button is visible.
            if(view == this.editBtn && !TextUtils.isEmpty(AlbumPage.this.ownerId) && AlbumPage.this.isOwner) {
                final AlertBtmChooseDialog dialog = new AlertBtmChooseDialog(this.getContext());
                String[] items = new String[]{"编辑私货", "删除私货"};
                dialog.setChoooseItems(items);
                dialog.setOnChooseListener(new AlertBtmChooseDialog.OnItemChooseListener() {
                    public void OnItemChoose(int index) {
                        switch(index) {
                            // Opens the edit page for this row's resource and passes the current
                            // album title from the top bar.
                            case 0:
                                ResourceEditPage page = new ResourceEditPage(ResourceItemView.this.getContext());
                                page.setResource(ResourceItemView.this.resource);
                                page.setAlbumTitle(AlbumPage.this.titleText.getText().toString());
                                Main.getInstance().popupPage(page, true);
                                page.setOnEditFinishListener(new ResourceEditPage.OnEditFinishListener() {
                                    // After an edit the album listener hears OPERATE_EDIT, and
                                    // refreshList reloads every loaded row so the edited values
                                    // appear.
                                    public void onEdieFinish(ResourceData.Resource edited) {
                                        if(AlbumPage.this.albumEditListener != null) {
                                            AlbumPage.this.albumEditListener.onOperate(AlbumPage.this.currentAlbum, OperateAlbumPage.OPERATE_EDIT);
                                        }

                                        AlbumPage.this.refreshList();
                                    }
                                });
                                break;
                            // The selection is replaced with this resource before confirming, so
                            // when the delete succeeds operateResponseListener removes it from
                            // resources or reloads.
                            case 1:
                                AlbumPage.this.chosenList.clear();
                                AlbumPage.this.chosenList.add(ResourceItemView.this.resource);
                                AlbumPage.this.confirmDelete(ResourceItemView.this.resource.resource_id);
                        }

                    }

                    public void OnCancel() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

        }
    }

    /**
     * Adapter over the page's resources list. It has no list of its own, so changes to resources
     * show after notifyDataSetChanged.
     */
    private class ResourceAdapter extends BaseAdapter {
        private ResourceAdapter() {
        }

        public int getCount() {
            return AlbumPage.this.resources.size();
        }

        /**
         * Returns null for every position; the item click handler uses
         * ResourceItemView.getResource instead.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0L;
        }

        /**
         * Reuses convertView when given one and creates a ResourceItemView otherwise, then binds
         * the resource at this position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            if(convertView == null) {
                itemView = new ResourceItemView(AlbumPage.this.getContext());
            } else {
                itemView = convertView;
            }

            // The bounds check skips binding if resources shrank before the list asked for this
            // position.
            if(itemView instanceof ResourceItemView && position < AlbumPage.this.resources.size()) {
                ((ResourceItemView)itemView).bindResource(AlbumPage.this.resources.get(position));
            }

            return itemView;
        }
    }
}
