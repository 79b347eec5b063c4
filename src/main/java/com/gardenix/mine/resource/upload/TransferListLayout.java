/*
 * Shows the upload or the download queue of a transfer client as a swipe-to-delete list, each row
 * with a thumbnail, title, size and a round progress control. setPageType picks the queue. After a
 * delay it copies the client's sorted list into resourceList and registers stateListener, and the
 * adapter binds each entry into a recycled TransferItemView. stateListener passes the client's
 * transfer events to the rows on screen, which rebind when an event names their entry, and then
 * copies them into the matching resourceList entry. onClose releases the shared placeholder
 * bitmap, thumbnail cache and loader and unregisters the listener, so it belongs at the end of the
 * view's life.
 */
package com.gardenix.mine.resource.upload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.SwipeMenuAdapter;
import com.gardenix.ctrls.SwipeMenuListView;
import com.gardenix.ctrls.Toast;
import com.gardenix.msgs.MemoryCache;
import com.gardenix.utils.MessageStateMonitor;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransferListLayout extends RelativeLayout {
	public static final int PAGE_TYPE_UPLOAD = 1; //上传列表的视图
	public static final int PAGE_TYPE_DOWNLOAD = 2;  //下载列表的视图
	/**
	 * Backing data of the adapter; loadList replaces it wholesale, while swipe deletes,
	 * missing-file retries and updateResourceInfo edit it in place.
	 */
	private List<ResourceInfo> resourceList = new ArrayList<ResourceInfo>();
	private SwipeMenuListView listView;
	private TransferListAdapter adapter;
	/**
	 * Placeholder shown while a thumbnail is absent or still downloading; all rows share it, and
	 * onClose recycles it.
	 */
	private Bitmap defaultBitmap;
	private MemoryCache thumbCache = new MemoryCache();  // 缓存缩略图
	private DnImg imageLoader = new DnImg();  // 图片下载管理对象
	/**
	 * Chooses the queue, the wording and the event matching rule; any value other than
	 * PAGE_TYPE_UPLOAD gets the download wording in getStateText.
	 */
	private int pageType;

	/**
	 * Builds the list at once; no rows appear until setPageType is called.
	 */
	public TransferListLayout(Context context) {
		super(context);
		initView(context);
	}

	// 获取需要显示在界面上的文字
	private String getStateText(MessageStateMonitor.ResourceMsgState messageState) {
		// Stays empty when no branch below matches, for example for null or for a state not
		// listed.
		String text = "";
		// Each state has one upload label and one download label; SENDING and LOADING share the
		// in-progress pair.
		if (MessageStateMonitor.ResourceMsgState.FAIL == messageState){
			if (this.pageType == PAGE_TYPE_UPLOAD)
				text = "上传失败";
			else
				text = "下载失败";
		} else if (MessageStateMonitor.ResourceMsgState.SENDING == messageState ||
				MessageStateMonitor.ResourceMsgState.LOADING == messageState) {
			if (this.pageType == PAGE_TYPE_UPLOAD)
				text = "正在上传";
			else
				text = "正在下载";
		} else if (MessageStateMonitor.ResourceMsgState.FINISH == messageState) {
			if (this.pageType == PAGE_TYPE_UPLOAD)
				text = "上传完成";
			else
				text = "下载完成";
		} else if (MessageStateMonitor.ResourceMsgState.WAITTING == messageState) {
			if (this.pageType == PAGE_TYPE_UPLOAD)
				text = "等待上传";
			else
				text = "等待下载";
		} else if (MessageStateMonitor.ResourceMsgState.PAUSE == messageState) {
			if (this.pageType == PAGE_TYPE_UPLOAD)
				text = "暂停上传";
			else
				text = "暂停下载";
		}
		return text;
	}

	//延迟加载数据列表
	private void loadList(int pageType, int delay) {
		// pageType is set at once, so rows bound before the delayed load already use the right
		// wording; the list itself is read only after delay milliseconds.
		this.pageType = pageType;
		// new Handler() binds to the calling thread's looper, so the runnable runs on that thread,
		// which must have a looper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				List<ResourceInfo> resourceInfoList = null;
				if (TransferListLayout.this.pageType == PAGE_TYPE_UPLOAD)
					resourceInfoList = ResourceTransferClient.getInstance().getUploadListBySort();
				else if (TransferListLayout.this.pageType == PAGE_TYPE_DOWNLOAD)
					resourceInfoList = ResourceTransferClient.getInstance().getDownloadListBySort();
				// A null result leaves the current rows in place and skips registering
				// stateListener, so this page then receives no transfer events.
				if(resourceInfoList != null) {
					// Copying the entries means removals from resourceList leave the list object
					// returned by the client untouched.
					TransferListLayout.this.resourceList.clear();
					TransferListLayout.this.resourceList.addAll(resourceInfoList);
					adapter.notifyDataSetChanged();
					// Registered after the copy, so events arrive only once the list holds the
					// entries that updateResourceInfo searches.
					ResourceTransferClient.getInstance().addOnResourceStateChangeListener(stateListener);
				}
			}
		}, delay);
	}
	
	/**
	 * Tears down in one pass: the placeholder bitmap is recycled and nulled, pending thumbnail
	 * downloads stopped, cached thumbnails dropped and stateListener removed and nulled; rows must
	 * not be bound afterwards, because bindData draws defaultBitmap.
	 */
	public void onClose() {
		defaultBitmap.recycle();
		defaultBitmap = null;
		imageLoader.stopAll();
		thumbCache.clear();
		ResourceTransferClient.getInstance().removeOnResourceStateChangeListener(stateListener);
		stateListener = null;
	}
	
	/**
	 * Decodes the shared placeholder first, because rows created by the adapter draw it straight
	 * away, then builds the list with a one-item swipe menu whose item deletes the entry.
	 */
	private void initView(Context context) {
		defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image_bg);

		adapter = new TransferListAdapter();

		RelativeLayout.LayoutParams rlp;
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		listView = new SwipeMenuListView(context);
		listView.setAdapter(adapter);
		listView.setFadingEdgeLength(0);
		addView(listView, rlp);
		ColorDrawable dr = new ColorDrawable();
		dr.setAlpha(0);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		Drawable selectorDr = getResources().getDrawable(R.drawable.chat_list_item_bg_hover);
		listView.setSelector(selectorDr);
		// Every row gets the same single delete item, its width scaled by Utils.getRealPixel2, so
		// the click handler below only sees index 0.
		SwipeMenuListView.SwipeMenuCreator swipeMenuCreator = new SwipeMenuListView.SwipeMenuCreator() {

			@Override
			public void create(SwipeMenuListView.SwipeMenu menu) {
				SwipeMenuListView.SwipeMenuItem deleteItem = new SwipeMenuListView.SwipeMenuItem(getContext());

				deleteItem.setBackground(new ColorDrawable(0xFFFF5959));
				deleteItem.setWidth(Utils.getRealPixel2(132));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(16);
				deleteItem.setTitleColor(0xFFFFFFFF);
				menu.addMenuItem(deleteItem);
			}
		};
		listView.setMenuCreator(swipeMenuCreator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenuListView.SwipeMenu menu, int index) {
				// position indexes resourceList directly, because the adapter maps rows to that
				// list one to one.
				ResourceInfo info = resourceList.get(position);
				switch (index) {
					case 0:
						if (null!=info){
							// Removes the entry locally and refreshes first, then tells the client
							// to drop it from the queue matching pageType.
							resourceList.remove(info);
							adapter.notifyDataSetChanged();
							if(pageType == PAGE_TYPE_UPLOAD)
								ResourceTransferClient.getInstance().deletUploadResource(info);
							else if(pageType == PAGE_TYPE_DOWNLOAD)
								ResourceTransferClient.getInstance().deleteDownloadResource(info);
						}
						break;
				}
				return false;
			}
		});
		
	}
	
	/**
	 * One recycled row: bindData points it at a ResourceInfo and redraws every widget from it, and
	 * its listener methods rebind only when an event names the same entry, by localId on the
	 * upload page and by first resource URL on the download page.
	 */
	private class TransferItemView extends RelativeLayout implements UploadSendManager.OnResourceStateChangeListener {
		private ResourceInfo info;
		private RoundedImageView thumbView;
		private ImageView videoIcon;
		private TextView titleText;
		private TextView sizeText;
		private TransferActionView actionView;
		private View divider;
		private RelativeLayout contentLayout;
		
		public TransferItemView(Context context) {
			super(context);
			initViews(context);
		}
		
		// 根据路径获得对应的文件类型，返回对应的icon的资源id
		private int getFileIconRes(String path) {
			// Falls back to the generic icon for an empty path or for a name no Utils check
			// accepts; the checks run in the order video, audio, doc, zip, picture, and the first
			// match wins.
			int iconRes = R.drawable.framework_file_icon_other150;
			if(!TextUtils.isEmpty(path)) {
				// Only the last path segment is tested, lowercased with the default locale, so
				// "/a/B.MP4" is checked as "b.mp4".
				String name = new File(path).getName().toLowerCase(Locale.getDefault());
				if(Utils.isVideo(name))
					iconRes = R.drawable.framework_file_icon_video150;
				else if(Utils.isAudio(name))
					iconRes = R.drawable.framework_file_icon_audio150;
				else if(Utils.isDoc(name))
					iconRes = R.drawable.framework_file_icon_doc150;
				else if(Utils.isZip(name))
					iconRes = R.drawable.framework_file_icon_zip150;
				else if(Utils.isPicture(name))
					iconRes = R.drawable.framework_file_icon_picture150;
			}
			return iconRes;
		}
		
		//上传类型点击
		private void onUploadActionClick() {
			// FAIL and PAUSE both restart through retryUpload, SENDING pauses, and any other
			// state, such as WAITTING or FINISH, does nothing.
			if(info.messageState == MessageStateMonitor.ResourceMsgState.FAIL || info.messageState == MessageStateMonitor.ResourceMsgState.PAUSE) {
				retryUpload(); //重试上传
			} else if(info.messageState == MessageStateMonitor.ResourceMsgState.SENDING) {
				ResourceTransferClient.getInstance().uploadPause(info);  //暂停上传
			}
		}

		//初始化界面
		private void initViews(Context context) {
			// Builds a fixed tree: contentLayout holds the thumbnail box on the left, the action
			// view on the right, the text box between them and the divider at the bottom; sizes
			// and margins go through Utils.getRealPixel2.
			this.setBackgroundColor(0xFFFFFFFF);
			RelativeLayout.LayoutParams rlp;
			rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(200));
			contentLayout = new RelativeLayout(context);
			Drawable selectorDrawable = Utils.newSelector(context, R.color.white, R.color.item_cilck);
			contentLayout.setBackgroundDrawable(selectorDrawable);

			addView(contentLayout, rlp);
			// 缩略图
			rlp = new LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(150));
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rlp.leftMargin = Utils.getRealPixel2(getResources().getInteger(R.integer.page_margin));//左侧距离
			RelativeLayout thumbParentView = new RelativeLayout(context);
			// Ids are set because the text box and the video badge are positioned relative to
			// these views.
			thumbParentView.setId(Utils.generateViewId());  //viewId
			contentLayout.addView(thumbParentView, rlp);
			
			RelativeLayout.LayoutParams subRLP = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			subRLP.addRule(RelativeLayout.CENTER_IN_PARENT);
			thumbView = new RoundedImageView(context);
			thumbView.setId(Utils.generateViewId());
			thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			thumbView.setImageBitmap(defaultBitmap);
			thumbParentView.addView(thumbView, subRLP);// 缩略图

			rlp = new LayoutParams(Utils.getRealPixel2(24), Utils.getRealPixel2(24));
			rlp.addRule(RelativeLayout.ALIGN_RIGHT,thumbView.getId());//与thumbView右边对齐
			rlp.addRule(RelativeLayout.ALIGN_BOTTOM,thumbView.getId());//与thumbView底边对齐
			rlp.bottomMargin = Utils.getRealPixel2(12);//底边的间距
			rlp.rightMargin = Utils.getRealPixel2(12);//右侧间距
			videoIcon = new RoundedImageView(context);
			// Hidden until bindData sees a video resource.
			videoIcon.setVisibility(View.GONE);
			videoIcon.setImageResource(R.drawable.transfer_list_video_icon);
			thumbParentView.addView(videoIcon, rlp);// 视频播放标志

			//初始化上传进度等控件的参数
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);//位于右边
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);//居中
			rlp.rightMargin = Utils.getRealPixel2(20);
			rlp.leftMargin = Utils.getRealPixel2(30);

			actionView = new TransferActionView(context);
			actionView.setId(Utils.generateViewId());
			// actionClickListener is a field initialised before the constructor body runs, so it
			// is already set when initViews reads it.
			actionView.setOnClickListener(actionClickListener);
			contentLayout.addView(actionView, rlp);

			// 初始化列表显示信息的控件
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(150));
			rlp.leftMargin = Utils.getRealPixel2(15);
			rlp.addRule(RelativeLayout.RIGHT_OF, thumbParentView.getId());//位于thumbView的右边
			// Spans the gap between the thumbnail and the action view, so a long title wraps to
			// two lines and then ends in an ellipsis instead of running under the button.
			rlp.addRule(RelativeLayout.LEFT_OF, actionView.getId());//位于actionView的左边
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);//居中
			RelativeLayout textParentView = new RelativeLayout(context);
			contentLayout.addView(textParentView, rlp);
			// 标题控件
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rlp.topMargin = Utils.getRealPixel2(7);
			titleText = new TextView(context);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			titleText.setMaxLines(2);
			titleText.setTextColor(0xFF333333);
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			textParentView.addView(titleText, rlp);

			// 显示大小的控件
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlp.bottomMargin  = Utils.getRealPixel2(5);
			sizeText = new TextView(context);
			sizeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			sizeText.setTextColor(0xFF999999);
			sizeText.setSingleLine();
			textParentView.addView(sizeText, rlp);
			// 底部下线
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlp.leftMargin = Utils.getRealPixel2(getResources().getInteger(R.integer.page_margin));//左侧距离
			divider = new View(context);
			divider.setBackgroundColor(0xFFebebeb);
			contentLayout.addView(divider, rlp);
		}

		//操作按钮的点击监听，控制上传或下载事件
		private View.OnClickListener actionClickListener = new View.OnClickListener() {
			// Dispatches on pageType, so the same row class serves both pages.
			@Override
			public void onClick(View v) {
				if(v == actionView) {
					if(pageType == PAGE_TYPE_UPLOAD)
						onUploadActionClick();
					else if(pageType == PAGE_TYPE_DOWNLOAD)
						onDownloadActionClick();
				}
			}
		};

		//重新开始上传
		private void retryUpload() {
			// An entry with a resourceId goes straight back to the client; without one, the local
			// file is checked first.
			if(!TextUtils.isEmpty(info.resourceId)) {
				ResourceTransferClient.getInstance().putSendResource(info); //从这个接口发送文件
			} else {
				// The first entry of resourceFiles is the file checked for existence.
				String filePath = "";
				if(info.resourceFiles != null && info.resourceFiles.size() >= 1)
					filePath = info.resourceFiles.get(0);
				File file = new File(filePath); // 获得文件 File
				// Only an entry with no resourceUrls and no file on disk is dropped, both from
				// resourceList and from the client's upload queue.
				if((info.resourceUrls == null || info.resourceUrls.size() == 0) && !file.exists()) {
					Toast.makeText(getContext(), "文件已被删除", 0).show();
					resourceList.remove(info); //直接删除
					adapter.notifyDataSetChanged();
					ResourceTransferClient.getInstance().deletUploadResource(info);
				} else {
					// On Wi-Fi the resend starts at once; on another network a dialog asks first
					// and only its positive button resends; with no network Utils.ping is called
					// instead.
					if(Utils.isWifi(getContext())) // 如果是wifi的状态下
						ResourceTransferClient.getInstance().putSendResource(info);
					else if(Utils.hasNetwork(getContext())) {
						final AlertDialog dialog = new AlertDialog(getContext());
						dialog.setMessage("您处于非wifi环境，是否继续上传？");
						dialog.setPositiveButton("继续", new OnClickListener() {
							@Override
							public void onClick(View v) {
								ResourceTransferClient.getInstance().putSendResource(info);
							}
						});
						dialog.setNegativeButton("放弃", new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
							}
						});
						dialog.show();
					} else {
						Utils.ping(getContext());
					}
				}
			}
		}

		//下载事件
		private void onDownloadActionClick() {
			// Mirrors the upload path without a file check: FAIL or PAUSE restarts the download,
			// asking first when off Wi-Fi and showing a toast when offline, while LOADING pauses
			// it.
			if(info.messageState == MessageStateMonitor.ResourceMsgState.FAIL || info.messageState == MessageStateMonitor.ResourceMsgState.PAUSE) {
				if(Utils.isWifi(getContext()))
					ResourceTransferClient.getInstance().downloadResource(info);
				else if(Utils.hasNetwork(getContext())) {
					final AlertDialog dialog = new AlertDialog(getContext());
					dialog.setMessage("您处于非wifi环境，是否继续下载？");
					dialog.setPositiveButton("继续", new OnClickListener() {

						@Override
						public void onClick(View v) {
							ResourceTransferClient.getInstance().downloadResource(info);
						}

					});
					dialog.setNegativeButton("放弃", new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else
					Toast.makeText(getContext(), "请检查网络", 0).show();
			} else if(info.messageState == MessageStateMonitor.ResourceMsgState.LOADING) {
				ResourceTransferClient.getInstance().downloadPause(info);
			}
		}

		//设置进度
		public void setProgress(int progress) {
			// Updates only the ring and the percent; the size line is left as it is.
			actionView.setProgress(progress);
		}

		//数据绑定
		public void bindData(ResourceInfo info) {
			// The entry is stored even when null, so later events return early; a null entry
			// leaves every widget showing the previous binding.
			this.info = info;
			if(null != info) {
				titleText.setText(info.title);
				
				boolean isPrivateVideoMsg = false;
				if(ResourceInfo.SEND_TYPE_MESSAGES == this.info.sendType && "video".equals(this.info.resourceType)) // 3代表私密消息
					isPrivateVideoMsg = true; //如果是私密视频消息则不显示文件大小
				// Size shows only for a positive length and not for a private video message; the
				// finished part comes from progress, e.g. a length of 2000 at progress 45 gives
				// 2000 * 45 / 100 = 900, shown as the size of 900 over the size of 2000.
				sizeText.setVisibility(info.fileLength> 0 && !isPrivateVideoMsg ? View.VISIBLE : View.GONE);
				if(info.fileLength >0) {
					sizeText.setText(Utils.getFileSizeStr(info.fileLength*info.progress/100) + "/" + Utils.getFileSizeStr(info.fileLength));
				}
				// With an empty title, the three listed send types get a placeholder, and any
				// other send type keeps the empty title set above.
				if(TextUtils.isEmpty(info.title)) {  //没有标题的情况下创建标题
					if(ResourceInfo.SEND_TYPE_MESSAGES == info.sendType)
						titleText.setText("[私密内容]"); //私密消息
					else if(ResourceInfo.SEND_TYPE_TRENDS == info.sendType)
						titleText.setText("[随便说说]"); //随便说说
					else if(ResourceInfo.SEND_TYPE_ANSWER == info.sendType)
						titleText.setText("[悬赏回答]"); //悬赏回答
				}
				actionView.setProgress(info.progress);
				actionView.setState(info.messageState);
				videoIcon.setVisibility("video".equals(info.resourceType) ? View.VISIBLE : View.GONE);
				// Thumbnail precedence: an existing local thumb file first, then the cached or
				// downloaded imageUrl, then an icon picked from the resource type or the default image.
				if(TextUtils.isEmpty(info.localThumb) && TextUtils.isEmpty(info.imageUrl)) {
					// With no thumbnail source, voice gets a fixed icon, a file gets a type icon
					// from its first local path on the upload page or its first URL on the
					// download page, and anything else gets defaultBitmap.
					if("voice".equals(info.resourceType))
						thumbView.setImageResource(R.drawable.album_voice_defalut_icon);
					else if("file".equals(info.resourceType)) {
						String filePath = "";
						if(TransferListLayout.this.pageType == PAGE_TYPE_UPLOAD) {
							if(this.info.resourceFiles!= null && this.info.resourceFiles.size() > 0) {
								filePath = this.info.resourceFiles.get(0);
							}
							int fileIconRes = getFileIconRes(filePath);
							thumbView.setImageResource(fileIconRes);
						} else if(TransferListLayout.this.pageType == PAGE_TYPE_DOWNLOAD) {
							if(this.info.resourceUrls!= null && this.info.resourceUrls.size() > 0) {
								filePath = this.info.resourceUrls.get(0);
							}
							int fileIconRes = getFileIconRes(filePath);
							thumbView.setImageResource(fileIconRes);
						}
					} else
						thumbView.setImageBitmap(defaultBitmap);
				} else {
					File temp = null;
					if(!TextUtils.isEmpty(info.localThumb))
						temp = new File(info.localThumb);
					// A localThumb that names a missing file falls through to imageUrl.
					if(!TextUtils.isEmpty(info.localThumb) && null != temp && temp.exists()) {
						// Bitmaps are cached under the path and decoded to the
						// Utils.getRealPixel2(115) size on a miss, so rebinding a recycled row
						// reuses them.
						Bitmap image = thumbCache.get(info.localThumb);
						if(image == null) {
							image = Utils.decodeFile(info.localThumb, Utils.getRealPixel2(115));
							thumbCache.put(info.localThumb, image);
						}
						thumbView.setImageBitmap(image);
					} else if(!TextUtils.isEmpty(info.imageUrl)) {
						Bitmap image = thumbCache.get(info.imageUrl);
						if(image == null) {
							// The placeholder goes up at once, so a recycled row does not keep the
							// previous entry's picture while this one downloads.
							thumbView.setImageBitmap(defaultBitmap);
							imageLoader.dnImg(info.imageUrl, Utils.getRealPixel2(115), new DnImg.OnDnImgListener() {

								@Override
								public void onProgress(String url, int finished, int total) {
								}

								@Override
								public void onFinish(String src, String dest, Bitmap bm) {
									if(TextUtils.isEmpty(src))
										return;
									// The result is cached under src even when the row has moved
									// on, so a later bind of that URL reads it from the cache.
									thumbCache.put(src, bm);
									// The row may have been rebound to another entry during the
									// download, so the bitmap is applied only if its imageUrl
									// still equals src.
									if(src.equals(TransferItemView.this.info.imageUrl)) {
										if(null != bm)
											thumbView.setImageBitmap(bm);
										else
											thumbView.setImageBitmap(defaultBitmap);
									}
								}
							});
						} else {
							thumbView.setImageBitmap(image);
						}
					} else
						thumbView.setImageBitmap(defaultBitmap);
				}
				
				// A finished entry forces the ring to 100 and disables the action button, so taps
				// no longer reach onUploadActionClick or onDownloadActionClick.
				if(info.messageState == MessageStateMonitor.ResourceMsgState.FINISH){
					setProgress(100);
					actionView.setEnabled(false);
				}
				else
					actionView.setEnabled(true);
			}
		}
		
		public void setDividerVisible(boolean isVisible) {  //设置分界线是否可见
			divider.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onComplete(ResourceInfo resourceInfo) {
			// Ignores the event when this row has no entry or its entry has no resourceUrls;
			// otherwise marks the passed entry FINISH and binds it, without comparing it to this
			// row's entry.
			if(null == info || null == resourceInfo || info.resourceUrls == null)
				return;
			resourceInfo.messageState = MessageStateMonitor.ResourceMsgState.FINISH;
			bindData(resourceInfo);
		}

		@Override
		public void onLoading(ResourceInfo resourceInfo, long downloadedLength,
				long fileLength, int progress) {
			boolean isResourceInfoUrlsEmpty = true;
			boolean isTargetInfoUrlsEmpty = true;
			if(null == info || null == resourceInfo)
				return;
			// Upload rows match by localId; on a match the row is rebound to the event's entry,
			// the ring is set to 100 for FINISH or to the entry's progress otherwise, and the size
			// line is rewritten from the event's byte counts in place of the progress-based value
			// from bindData.
			if(TransferListLayout.this.pageType == PAGE_TYPE_UPLOAD) {
				if(info.localId.equals(resourceInfo.localId)) {
					if(MessageStateMonitor.ResourceMsgState.FINISH == resourceInfo.messageState){
						bindData(resourceInfo);
						setProgress(100);
					}else{
						bindData(resourceInfo);
						setProgress(resourceInfo.progress);
					}
					// Repeats the private-video rule from bindData against the event's fileLength,
					// so a fileLength of 0 hides the line.
					sizeText.setVisibility(fileLength > 0 && !(ResourceInfo.SEND_TYPE_MESSAGES == info.sendType && "video".equals(info.resourceType)) ? View.VISIBLE : View.GONE);
					sizeText.setText(Utils.getFileSizeStr(downloadedLength) + "/"
							+ Utils.getFileSizeStr(fileLength));
				}
			} else if(TransferListLayout.this.pageType == PAGE_TYPE_DOWNLOAD) {
				// Download rows match by first resource URL, and both sides need a non-empty one;
				// no size line is rewritten here, so the progress-based size from bindData stays.
				isResourceInfoUrlsEmpty = info.resourceUrls == null || info.resourceUrls.size() <=0 || TextUtils.isEmpty(info.resourceUrls.get(0));
				isTargetInfoUrlsEmpty = resourceInfo.resourceUrls == null || resourceInfo.resourceUrls.size() <= 0 || TextUtils.isEmpty(resourceInfo.resourceUrls.get(0));
				if(!(isResourceInfoUrlsEmpty || isTargetInfoUrlsEmpty)&& info.resourceUrls.get(0).equals(resourceInfo.resourceUrls.get(0))) {
					if(MessageStateMonitor.ResourceMsgState.FINISH == resourceInfo.messageState){
						bindData(resourceInfo);
						setProgress(100);
					}
					else{
						bindData(resourceInfo);
						setProgress(resourceInfo.progress);
					}
				}
			}
		}

		@Override
		public void onStateChange(ResourceInfo resourceInfo) {
			boolean isResourceInfoUrlsEmpty = true;
			boolean isTargetInfoUrlsEmpty = true;
			if(null == info || null == resourceInfo)
				return;
			// Uses the same matching as onLoading but only rebinds; bindData then sets the label,
			// colours and pause icon from the new state.
			if(TransferListLayout.this.pageType == PAGE_TYPE_UPLOAD) {
				if(info.localId.equals(resourceInfo.localId))
					bindData(resourceInfo);  //绑定数据并显示
			} else if(TransferListLayout.this.pageType == PAGE_TYPE_DOWNLOAD) {
				isResourceInfoUrlsEmpty = info.resourceUrls == null || info.resourceUrls.size() <=0 || TextUtils.isEmpty(info.resourceUrls.get(0));
				isTargetInfoUrlsEmpty = resourceInfo.resourceUrls == null || resourceInfo.resourceUrls.size() <= 0;
				if(!(isResourceInfoUrlsEmpty || isTargetInfoUrlsEmpty) && info.resourceUrls.get(0).equals(resourceInfo.resourceUrls.get(0))) {
					bindData(resourceInfo);
				}
			}
		}
	}
	
	/**
	 * The row's right-hand control: a progress ring with the percent number centred in it, a pause
	 * icon in place of the number while paused, and a state label below.
	 */
	private class TransferActionView extends RelativeLayout {
		private TextView percentText;
		private TextView percentSign;
		private TextView stateText;
		private ImageView pauseIcon;  //暂停的图标
		private CircleProgressView progressView; //圆形进度条

		public TransferActionView(Context context) {
			super(context);
			initViews(context);
		}

		private void initViews(Context context) {
			RelativeLayout.LayoutParams rlp;
			rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout progressParentView = new RelativeLayout(context);
			progressParentView.setId(Utils.generateViewId());  //生成上传进度条的id
			addView(progressParentView, rlp);

			// The 76 box matches the ring's drawn extent, 2 × (34 + 4), from the radius and stroke
			// width in CircleProgressView.
			rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(76), Utils.getRealPixel2(76));  //圆形进度条参数
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressView = new CircleProgressView(context);
			progressParentView.addView(progressView, rlp);  //将圆形进度条添加之进度条根布局

			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			LinearLayout textParentView = new LinearLayout(context);
			progressParentView.addView(textParentView, rlp);
			
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			pauseIcon = new ImageView(context);
			pauseIcon.setImageResource(R.drawable.transfer_list_pause_icon);
			pauseIcon.setVisibility(View.GONE);
			progressParentView.addView(pauseIcon, rlp);

			LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			percentText = new TextView(context);
			percentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			percentText.setTextColor(0xFFFEBF27);
			textParentView.addView(percentText, lllp);
			
			lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The smaller percent sign sits at the bottom of the line, next to the number.
			lllp.gravity = Gravity.BOTTOM;
			percentSign = new TextView(context);
			percentSign.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
			percentSign.setText("%");
			percentSign.setTextColor(0xFFFEBF27);
			textParentView.addView(percentSign, lllp);

			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.topMargin = Utils.getRealPixel2(5);
			rlp.addRule(RelativeLayout.BELOW, progressParentView.getId());  //在进度条的下面
			stateText = new TextView(context);
			stateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			stateText.setTextColor(0xFFAAAAAA);
			addView(stateText, rlp);
		}

		/**
		 * 设置上传进度
		 */
		public void setProgress(int progress) {
			// progress is shown as given; the ring converts it to degrees.
			percentText.setText(progress + "");
			progressView.setProgress(progress);
		}

		/**
		 * Makes two separate choices: FAIL switches ring, number, sign and label to the failure
		 * colour while every other state restores the normal ones, and PAUSE swaps the number and
		 * sign for the pause icon.
		 */
		public void setState(MessageStateMonitor.ResourceMsgState messageState) {
			stateText.setText(getStateText(messageState)); //设置文本信息
			if(MessageStateMonitor.ResourceMsgState.FAIL == messageState) {  //上传失败和正常上传设置不同的颜色
				progressView.setProgressColor(0xFFFF6A6E);
				percentText.setTextColor(0xFFFF6A6E);
				percentSign.setTextColor(0xFFFF6A6E);
				stateText.setTextColor(0xFFFF6A6E);
			} else {
				progressView.setProgressColor(0xFFFEBF27);
				percentText.setTextColor(0xFFFEBF27);
				percentSign.setTextColor(0xFFFEBF27);
				stateText.setTextColor(0xFFAAAAAA);
			}

			if(MessageStateMonitor.ResourceMsgState.PAUSE == messageState) {
				pauseIcon.setVisibility(View.VISIBLE);
				percentText.setVisibility(View.GONE);
				percentSign.setVisibility(View.GONE);
			} else {
				pauseIcon.setVisibility(View.GONE);
				percentText.setVisibility(View.VISIBLE);
				percentSign.setVisibility(View.VISIBLE);
			}
		}

		//自定义圆形上传进度条
		private class CircleProgressView extends View {
			/**
			 * Arc length in degrees, drawn clockwise from the top; it starts at 1, so a new ring
			 * shows a sliver before any progress arrives.
			 */
			private float sweepAngle; //扫描角度
			private int trackColor;  //背景颜色
			private int progressColor; //上传进度颜色
			private float strokeWidth;
			private float radius;
			private Paint paint;

			public CircleProgressView(Context context) {
				super(context);
				sweepAngle = 1;
				trackColor = 0xFFEEEEEE;
				progressColor = 0xFFFEBF27;
				strokeWidth = Utils.getRealPixel2(4);
				radius = Utils.getRealPixel2(34);
				paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(strokeWidth);
				paint.setAntiAlias(true);
			}

			public void setProgressColor(int color) {
				progressColor = color;
				invalidate();
			}

			public void setProgress(int progress) {
				// Integer arithmetic truncates before the float store, e.g. progress 33 gives 33 *
				// 360 / 100 = 11880 / 100 = 118 degrees, and 100 gives a full 360.
				sweepAngle = progress * 360 / 100;
				invalidate();
			}

			@SuppressLint("DrawAllocation")
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// The full track circle is drawn first and the progress arc over it; both are
				// offset by strokeWidth, so the stroke stays inside the view's left and top edges.
				paint.setColor(trackColor);
				canvas.drawCircle(radius + strokeWidth, radius + strokeWidth, radius, paint);
				paint.setColor(progressColor);
				RectF rectf = new RectF(strokeWidth, strokeWidth, radius * 2 + strokeWidth, radius * 2 + strokeWidth);
				// Canvas angle 270 is the top of the circle, so the arc grows clockwise from
				// twelve o'clock.
				canvas.drawArc(rectf, 270, sweepAngle, false, paint);
				invalidate();
			}
		}
	}

	/**
	 * ListView的适配器
	 */
	private class TransferListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return resourceList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId carry no data; rows are bound straight from resourceList by
			// position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A reused view that is not a TransferItemView is returned without being bound.
			View view = convertView;
			if (null == view)
				view = new TransferItemView(getContext());
			if (view instanceof TransferItemView) {
				TransferItemView tiv = (TransferItemView) view;
				ResourceInfo info = resourceList.get(position);
				tiv.bindData(info);
				// The divider is hidden only on the last row, e.g. with 5 entries position 4 has
				// none.
				tiv.setDividerVisible(position != resourceList.size() - 1);
			}
			return view;
		}
	}

	//将传输事件分发给列表中可见的item
	private UploadSendManager.OnResourceStateChangeListener stateListener = new UploadSendManager.OnResourceStateChangeListener() {
		// Only rows on screen receive events, found by unwrapping each SwipeMenuLayout child to
		// its mContentView; entries off screen are updated in resourceList by updateResourceInfo,
		// so they bind with the latest values when scrolled in.
		@Override
		public void onStateChange(ResourceInfo resourceInfo) {
			//当上传状态改变的时候
			int childCount = listView.getChildCount();
			for (int i = 0; i < childCount; i++) {
				if (listView.getChildAt(i) != null) {
					View view = listView.getChildAt(i);
					if(view instanceof SwipeMenuAdapter.SwipeMenuLayout){  //ChildAt(i)得到的是一个滑动菜单布局item的实例，然后取得滑动菜单布局的下一级布局
						SwipeMenuAdapter.SwipeMenuLayout sml = (SwipeMenuAdapter.SwipeMenuLayout) view;
						if(sml.mContentView instanceof TransferItemView) {
							TransferItemView tiv = (TransferItemView) sml.mContentView;
							tiv.onStateChange(resourceInfo);
						}
					}
				}
			}
			updateResourceInfo(resourceInfo);
		}

		@Override
		public void onLoading(ResourceInfo resourceInfo, long downloadedLength, long fileLength, int progress) {
			//传输进度改变的时候
			if(null != resourceInfo) {
				// A null resourceInfo is ignored here.
				int childCount = listView.getChildCount();
				for (int i = 0; i < childCount; i++) {
					if (listView.getChildAt(i) != null) {
						View view = listView.getChildAt(i);
						if(view instanceof SwipeMenuAdapter.SwipeMenuLayout){
							SwipeMenuAdapter.SwipeMenuLayout sml = (SwipeMenuAdapter.SwipeMenuLayout) view;
							if(sml.mContentView instanceof TransferItemView) {
								TransferItemView tiv = (TransferItemView) sml.mContentView;
								tiv.onLoading(resourceInfo,downloadedLength,fileLength,progress);
							}
						}
					}
				}
				updateResourceInfo(resourceInfo);
			}
		}

		// Completion is ignored here, so TransferItemView.onComplete is not reached through this
		// listener.
		@Override
		public void onComplete(ResourceInfo resourceInfo) {
			//当上传完成时，不需要处理
		}
	};

	/**
	 * Copies progress and state into the first resourceList entry with the same localId, and the
	 * log records whether the event carries that very object; an empty list or no match changes
	 * nothing.
	 */
	private void updateResourceInfo(ResourceInfo resourceInfo) {
		if(resourceList == null || resourceList.size() <= 0)
			return;
		for(ResourceInfo info : resourceList) {
			if(info.localId.equals(resourceInfo.localId)) {
				PLog.out(info == resourceInfo);
				info.progress = resourceInfo.progress;
				info.messageState = resourceInfo.messageState;
				break;
			}
		}
	}

	//设置页面的类型：上传、下载
	public void setPageType(int type) {
		// The page animation duration serves as the load delay.
		loadList(type, Utils.getPageAnimationDuration());
	}
}
