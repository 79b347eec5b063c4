/*
 * Shows a bottom share sheet over a dimmed backdrop, with buttons for in-app friends, WeChat
 * friend and timeline, QQ, Qzone, Sina Weibo and refresh, plus a cancel row. The caller fills in
 * the payload with setShareParams, and optionally sets listeners, before the user taps; one shared
 * click listener routes every tap. Shares that need an image fetch or shrink it on a worker thread
 * and come back to the UI through the static mainHandler. Each vendor share puts a new send
 * listener on the ShareReflect singleton; the result goes through onShareResult, which tells the
 * callback and closes the page on success. onClose removes that listener.
 */
package com.gardenix.common.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.MQTTChatMsgDb;
import com.gardenix.common.photopicker.DownloadHelper;
import com.gardenix.ctrls.AlertDialog;
import com.gardenix.framework.BasePage;
import com.gardenix.mine.FansListPage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.request.bean.FollowListData;
import com.gardenix.request.bean.ShareInfo;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class SharePage extends BasePage {
	/**
	 * Created lazily by ShareContentView.bind and stopped in onClose, so image loads for the
	 * preview card end when the page closes.
	 */
	private DnImg imageLoader;
	private Context context;
	private TextView cancelButton;
	private MenuButton sinaButton, qqButton, qzoneButton, wxFriendButton, wxTimelineButton, appFriendButton, refreshButton;
	private LinearLayout container;
	/**
	 * imageUrl may be a local file path or a remote URL: the share paths use the file if it
	 * exists, otherwise they download it into the page image cache.
	 */
	private String content, title, imageUrl, shareUrl, sinaContent;
	private String type, detailId;
	/**
	 * Receives every vendor result, success or failure, from onShareResult.
	 */
	private OnWebViewShareCallBackListener shareCallBackListener;
	/**
	 * Only read by onShareResult on a successful share; jsCallbackName being non-null is what
	 * enables that block.
	 */
	private String jsCallbackName, sourceId;
	/**
	 * Whether it is set also decides whether the refresh button is visible.
	 */
	private OnWebViewRefreshkListener refreshListener;
	private ResourceInfo resourceInfo;
	private String userId;
	/**
	 * Used by setShareParams when the caller passes a null or empty image.
	 */
	private final String defaultImageUrl = "http://icon.example/share_default.png";

	public interface OnWebViewShareCallBackListener {
		/**
		 * vendorName is one of "qq", "qzone", "sina", "wxsession", "wxtimeline" or "inner_app", as
		 * passed by the share paths below.
		 */
		void onShareCallBack(boolean isOk, String tips, String vendorName);
	}
	
	public void setOnWebViewShareCallBackListener(OnWebViewShareCallBackListener listener) {
		shareCallBackListener = listener;
	}
	
	public interface OnWebViewRefreshkListener {
		void onRefresh();
	}
	
	public void setOnRefreshListener(OnWebViewRefreshkListener listener) {
		refreshListener = listener;
		// refreshButton is built in the constructor, so this works at any time after construction;
		// passing null hides the button again.
		refreshButton.setVisibility(refreshListener != null? View.VISIBLE : View.GONE);
	}
	
	public void setJsCallbackParams(String jsCallBack, String sourceId) {
		this.jsCallbackName = jsCallBack;
		this.sourceId = sourceId;
	} 
	
	/**
	 * The whole view tree is built here, so setters that touch buttons (setOnRefreshListener) can
	 * be called right after construction.
	 */
	public SharePage(Context context) {
		super(context);
		this.context = context;
		initViews(context);
	}
	
	/**
	 * Static and bound to the main looper, so one handler serves every instance; worker threads
	 * post through it before touching views or showing toasts.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private String getResizedImagePath(String srcPath, int dstSize) {
		// A null path or a size below 1 gives null. Otherwise the result is either a new cache
		// file path or the unchanged input path.
		if (srcPath == null || dstSize < 1) {
			return null;
		}
		return resizeImageToCache(srcPath, dstSize);
	}
	
	private void showLoading(boolean display) {
	}
	
	/**
	 * Shared by every button, by the page itself (the backdrop) and by the panel container; each
	 * branch compares the clicked view by identity.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == cancelButton) {
				((Activity)getContext()).onBackPressed();
			} else if (v == sinaButton) {
				// Sina needs an image: an existing local file is used as is, anything else is
				// treated as a URL and downloaded on a worker thread.
				if (imageUrl != null && imageUrl.length() > 0) {
					showLoading(true);
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (!new File(imageUrl).exists() && imageUrl != null && imageUrl.length() > 0) {
								// Same cache directory that resizeImageToCache writes to.
								DownloadHelper downloadHelper = new DownloadHelper(Utils.getSdcardPath() + "/Dowhat/local/pageimgcache");
								String thumbPath = downloadHelper.downloadImageToCache(imageUrl);
								// A null download result and a missing file both end in the
								// failure toast, posted to the main thread.
								if (thumbPath != null) {
									final File imgFile = new File(thumbPath);
									if (imgFile.exists()) {
										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												shareToSinaWeibo(imgFile.getAbsolutePath());
											}
										});
									} else {
										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												showLoading(false);
												Toast.makeText(getContext(), "分享失败", Toast.LENGTH_LONG).show();;
											}
										});
									}
								} else {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											showLoading(false);
											Toast.makeText(getContext(), "分享失败", Toast.LENGTH_LONG).show();;
										}
									});
								}
							} else {
								// imageUrl already names a local file, so it goes straight to the
								// Sina share, but still through the main thread.
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										shareToSinaWeibo(imageUrl);
									}
								});
							}
						}
					}).start();
				} else {
					// No image at all: the Sina share is not attempted and only the failure toast
					// appears.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "分享失败", Toast.LENGTH_LONG).show();
							showLoading(false);
						}
					});
				}
				// Runs as soon as the share has been started, not after its result arrives; the
				// same holds for the other vendor branches.
				getSharePoints();
			} else if (v == qqButton) {
				ShareReflect instance = ShareReflect.getInstance(getContext());
				// ShareReflect is a singleton with one send listener, so setting it here replaces
				// any earlier listener and only this share's result is reported.
				instance.setOnSendListener(new ShareReflect.OnSendListener() {
					@Override
					public void onSend(int type, boolean isOk, String tips) {
						String msg = tips;
						if (tips != null) {
							Toast.makeText(getContext(), tips, Toast.LENGTH_LONG).show();
						}
						// On success the vendor tip (if any) and a fixed success text are both
						// toasted, and onShareResult gets the fixed text.
						if (isOk) {
							msg = "分享到QQ成功！";
							Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
						}
						onShareResult(isOk, msg, "qq", shareUrl, null);
					}
				});
				instance.shareToQQ(content, title, imageUrl, shareUrl);
				getSharePoints();
			} else if (v == qzoneButton) {
				ShareReflect instance = ShareReflect.getInstance(getContext());
				instance.setOnSendListener(new ShareReflect.OnSendListener() {
					@Override
					public void onSend(int type, boolean isOk, String tips) {
						String msg = tips;
						if (tips != null) {
							Toast.makeText(getContext(), tips, Toast.LENGTH_LONG).show();
						}
						if (isOk) {
							msg = "分享到QQ空间成功！";
							Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
						}
						onShareResult(isOk, msg, "qzone", shareUrl, null);
					}
				});
				instance.shareToQZone(content, title, imageUrl, shareUrl);
				getSharePoints();
			} else if (v == wxFriendButton) {
				// true selects the WeChat session (friend) and false the timeline; shareImageToWx
				// first prepares a small thumbnail off the main thread.
				shareImageToWx(true);
				getSharePoints();
			} else if (v == wxTimelineButton) {
				shareImageToWx(false);
				getSharePoints();
			} else if (v == SharePage.this) {
				Main.getInstance().closePopupPage(SharePage.this);
			} else if (v == appFriendButton) {
				// Without a login the login page opens and the share sheet stays in place.
				if (Configure.isLogin()) {
					shareToFriend();
				} else {
					Main.getInstance().openLoginPage();
				}
			} else if(v == refreshButton){
				// The listener runs before the sheet closes, so it can act while the page is still
				// present.
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
				Main.getInstance().closePopupPage(SharePage.this);				
			}
		}
		
	};

	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		// Passes activity results on to ShareReflect so it sees the outcome of activities started
		// during a share; returning false leaves the event unconsumed.
		ShareReflect.getInstance(getContext()).onActivityResult(requestCode, resultCode, data);
		return false;
	}

	@Override
	public void onRestore() {}

	@Override
	public boolean onBack() {
		return false;
	}
	
	@Override
	public void onClose() {
		super.onClose();
		// Stops pending preview image loads.
		if (imageLoader != null) {
			imageLoader.stopAll();
		}
		// Detaching from the singleton keeps later vendor callbacks from reaching this closed
		// page.
		ShareReflect.getInstance(context).setOnSendListener(null);
	}
	
	/**
	 * Builds the backdrop, a bottom-aligned vertical panel, a horizontally scrolling row of menu
	 * buttons, and the fixed-height cancel row below it.
	 */
	private void initViews(final Context context) {
		// Alpha 0x66 is 102 of 255, about 40% black over the page beneath.
		setBackgroundColor(0x66000000);
		setOnClickListener(clickListener);
		RelativeLayout.LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		container = new LinearLayout(context);
		// Registering the container makes taps on empty panel space hit a branch that does
		// nothing, so they don't reach the backdrop and close the sheet.
		container.setOnClickListener(clickListener);
		addView(container, lp);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(getResources().getColor(R.color.app_bg_color));
		
		LinearLayout.LayoutParams l_menu;
		l_menu = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		l_menu.topMargin = Utils.getRealPixel2(60);
		l_menu.bottomMargin = Utils.getRealPixel2(60);
		HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
		horizontalScrollView.setFadingEdgeLength(0);
		horizontalScrollView.setHorizontalScrollBarEnabled(false);
		container.addView(horizontalScrollView, l_menu);
		
		LinearLayout.LayoutParams l_menubutton = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout menuContent = new LinearLayout(context);
		horizontalScrollView.addView(menuContent, l_menubutton);
		
		LinearLayout.LayoutParams l_friend;
		l_friend = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		l_friend.leftMargin = Utils.getRealPixel2(35);
		appFriendButton = new MenuButton(context);
		appFriendButton.setOrientation(LinearLayout.VERTICAL);
		appFriendButton.setTextMarginTop(Utils.getRealPixel2(15));
		appFriendButton.setText(getResources().getString(R.string.app_name) + "好友");
		appFriendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		appFriendButton.setTextColor(0xFF333333);
		appFriendButton.setOnClickListener(clickListener);
		// Starts GONE; its click branch requires a login before sharing.
		appFriendButton.setVisibility(View.GONE);
		appFriendButton.setButtonImage(R.drawable.share_page_app_msg_normal, R.drawable.share_page_app_msg_press);
		menuContent.addView(appFriendButton, l_friend);
		
		LinearLayout.LayoutParams l_wxfriend;
		l_wxfriend = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		l_wxfriend.leftMargin = Utils.getRealPixel2(35);
		wxFriendButton = new MenuButton(context);
		wxFriendButton.setOrientation(LinearLayout.VERTICAL);
		wxFriendButton.setTextMarginTop(Utils.getRealPixel2(15));
		wxFriendButton.setText("微信好友");
		wxFriendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		wxFriendButton.setTextColor(0xFF333333);
		wxFriendButton.setOnClickListener(clickListener);
		wxFriendButton.setButtonImage(R.drawable.share_page_mm_normal, R.drawable.share_page_mm_hover);
		menuContent.addView(wxFriendButton, l_wxfriend);
		
		LinearLayout.LayoutParams l_timeline;
		l_timeline = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		l_timeline.leftMargin = Utils.getRealPixel2(35);
		wxTimelineButton = new MenuButton(context);
		wxTimelineButton.setOrientation(LinearLayout.VERTICAL);
		wxTimelineButton.setTextMarginTop(Utils.getRealPixel2(15));
		wxTimelineButton.setText("微信朋友圈");
		wxTimelineButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		wxTimelineButton.setTextColor(0xFF333333);
		wxTimelineButton.setOnClickListener(clickListener);
		wxTimelineButton.setButtonImage(R.drawable.share_page_mmfriend_normal, R.drawable.share_page_mmfriend_hover);
		menuContent.addView(wxTimelineButton, l_timeline);
		
		LinearLayout.LayoutParams l_qq;
		l_qq = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		l_qq.leftMargin = Utils.getRealPixel2(35);
		qqButton = new MenuButton(context);
		qqButton.setOrientation(LinearLayout.VERTICAL);
		qqButton.setTextMarginTop(Utils.getRealPixel2(15));
		qqButton.setText("QQ");
		qqButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		qqButton.setTextColor(0xFF333333);
		qqButton.setOnClickListener(clickListener);
		qqButton.setButtonImage(R.drawable.share_page_qq_normal, R.drawable.share_page_qq_hover);
		menuContent.addView(qqButton, l_qq);
		
		LinearLayout.LayoutParams l_sina;
		l_sina = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		l_sina.leftMargin = Utils.getRealPixel2(35);
		// Sina is the last always-visible button, so it also pads the right end of the scroll row.
		l_sina.rightMargin = Utils.getRealPixel2(35);
		sinaButton = new MenuButton(context);
		sinaButton.setOrientation(LinearLayout.VERTICAL);
		sinaButton.setTextMarginTop(Utils.getRealPixel2(15));
		sinaButton.setText("新浪微博");
		sinaButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		sinaButton.setTextColor(0xFF333333);
		sinaButton.setOnClickListener(clickListener);
		sinaButton.setButtonImage(R.drawable.share_page_sina_normal, R.drawable.share_page_sina_hover);
		menuContent.addView(sinaButton, l_sina);
		
		LinearLayout.LayoutParams l_ref;
		l_ref = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Refresh has no left margin because Sina's right margin already separates the two.
		l_ref.rightMargin = Utils.getRealPixel2(35);
		refreshButton = new MenuButton(context);
		refreshButton.setOrientation(LinearLayout.VERTICAL);
		refreshButton.setTextMarginTop(Utils.getRealPixel2(15));
		refreshButton.setText("刷新");
		refreshButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		refreshButton.setTextColor(0xFF333333);
		// Stays hidden until setOnRefreshListener gets a non-null listener.
		refreshButton.setVisibility(View.GONE);
		refreshButton.setOnClickListener(clickListener);
		refreshButton.setButtonImage(R.drawable.share_page_refresh_normal, R.drawable.share_page_refresh_hover);
		menuContent.addView(refreshButton, l_ref);
		
		LinearLayout.LayoutParams lp_c = new  LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));

		cancelButton = new TextView(context);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setText("取消");
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		cancelButton.setTextColor(Color.rgb(0x33, 0x33, 0x33));
		// Selector gives white normally and the item click color while pressed.
		cancelButton.setBackgroundDrawable(Utils.newSelector(context, R.color.white, R.color.item_cilck));
		cancelButton.setOnClickListener(clickListener);
		container.addView(cancelButton, lp_c);
		GradientDrawable bg = new GradientDrawable(); // 创建drawable  
		bg.setCornerRadius(Utils.getRealPixel2(15)); // 设置矩形的转角半径  
		bg.setColor(0xFF888888); // 设置颜色  
	}
	
	/**
	 * The send listener may be called off the main thread, so its body is posted to mainHandler. A
	 * null tip becomes the failure text. Sina posts sinaContent with the image path only, and
	 * onShareResult gets no link.
	 */
	private void shareToSinaWeibo(String imgPath) {
		ShareReflect shareReflect = ShareReflect.getInstance(context);
		shareReflect.setOnSendListener(new ShareReflect.OnSendListener() {
			@Override
			public void onSend(final int type, final boolean isOk, final String tips) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						showLoading(false);
						String msg = tips;
						if (tips == null) {
							msg = "分享失败";
						}
						if (!isOk) {
							Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
						}
						if (isOk) {
							msg = "分享到新浪成功！";
							Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
						}
						onShareResult(isOk, msg, "sina", null, null);
					}
					
				});
			}
		});
		shareReflect.shareToSina(sinaContent, imgPath);
	}
	
	/**
	 * On a worker thread, turns imageUrl into a bitmap with sides of at most 150 and hands it to
	 * shareBitmapToWx on the main thread. For example, a remote 1200x800 image is downloaded to
	 * the cache, rewritten at most 150 per side by resizeImageToCache, and then decoded.
	 */
	private void shareImageToWx(final boolean isFriend) {
		showLoading(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (imageUrl != null && imageUrl.length() > 0) {
					// A path that doesn't exist as a file is treated as a URL to download.
					if (!new File(imageUrl).exists() && imageUrl.length() > 0) {
						DownloadHelper downloadHelper = new DownloadHelper(Utils.getSdcardPath() + "/Dowhat/local/pageimgcache");
						String thumbPath = downloadHelper.downloadImageToCache(imageUrl);
						if (thumbPath != null) {
							// thumbPath is non-null and 150 is at least 1, so this gives either
							// the resized cache path or the downloaded path unchanged.
							thumbPath = getResizedImagePath(thumbPath, 150);
							File imgFile = new File(thumbPath);
							if (imgFile.exists()) {
								final Bitmap bitmap = BitmapFactory.decodeFile(thumbPath);
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showLoading(false);
										shareBitmapToWx(isFriend, bitmap);
									}
								});
							} else {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showLoading(false);
										Toast.makeText(context, "分享失败", Toast.LENGTH_LONG).show();
									}
								});
							}
						} else {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									showLoading(false);
									Toast.makeText(context, "分享失败", Toast.LENGTH_LONG).show();
								}
							});
						}
					} else {
						// For a local file the resize step runs too; if it can't write a smaller
						// copy, the original file is decoded at full size.
						final Bitmap bitmap = BitmapFactory.decodeFile(getResizedImagePath(imageUrl, 150));
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								showLoading(false);
								shareBitmapToWx(isFriend, bitmap);
							}
						});
					}
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "分享失败", Toast.LENGTH_LONG).show();
							showLoading(false);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Shares a web page card (link, content, title, thumbnail) to WeChat; isFriend also chooses
	 * the vendor name reported: wxsession or wxtimeline.
	 */
	private void shareBitmapToWx(final boolean isFriend, Bitmap bitmap) {
		ShareReflect instance = ShareReflect.getInstance(context);
		instance.setOnSendListener(new ShareReflect.OnSendListener() {
			@Override
			public void onSend(int type, boolean isOk, String tips) {
				String msg = tips;
				if (tips != null) {
					Toast.makeText(getContext(), tips, Toast.LENGTH_LONG).show();
				}
				if (isOk) {
					msg = "分享到微信成功！";
					Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
				}
				String shareType = isFriend ? "wxsession" : "wxtimeline";
				onShareResult(isOk, msg, shareType, shareUrl, null);
			}
		});
		instance.shareUrlToWx(bitmap, shareUrl, content, title, isFriend);
	}
	
	/**
	 * The callback is told of every outcome. Only on success does this build the parameter map
	 * when a JS callback name is set and then close the sheet; a failure leaves it open so the
	 * user can try another target.
	 */
	private void onShareResult(boolean isOk, String tips, String vendorName, String shareLink, String subVendorName) {
		if (shareCallBackListener != null) {
			shareCallBackListener.onShareCallBack(isOk, tips, vendorName);
		}
		if (isOk) {
			if (jsCallbackName != null) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", Configure.getLoginUid());
				// Key name "soure_id" is used exactly as written.
				params.put("soure_id", sourceId);
				params.put("share_type", vendorName);
				if (shareLink != null) {
					params.put("share_link", shareLink);
				}
			}
			Main.getInstance().closePopupPage(this);
		}
	}
	
	/**
	 * Makes a copy of the image at most maxLen per side when the image is larger or has EXIF
	 * rotation, and returns the original path otherwise or if anything fails. For example, a
	 * 120x100 unrotated JPEG is returned unchanged, and a 1200x800 one is decoded and scaled with
	 * maxLen 150 and saved as JPEG at quality 90.
	 */
	private String resizeImageToCache(String originalPath, int maxLen) {
		// Taken modulo 360 so a full turn of 360 counts as no rotation.
		int rotation = Utils.getJpgRotation(originalPath)%360;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true; // 设置解析参数, 只解析图片的大小
		// Only fills outWidth and outHeight; an undecodable file reports negative sizes and is
		// rewritten only when it has rotation.
		BitmapFactory.decodeFile(originalPath, opts);
		if(opts.outWidth > maxLen || opts.outHeight > maxLen || rotation != 0){
			Bitmap bitmap = Utils.decodeFile(originalPath, maxLen);
			if (bitmap != null) {
				String cacheDir = Utils.getSdcardPath() + "/Dowhat/local/pageimgcache";
				File dir = new File(cacheDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				Bitmap dstBitmap = Utils.scaleBitmap(bitmap, maxLen);
				System.gc();
				String dstPath = Utils.getSdcardPath() + "/Dowhat/local/pageimgcache";
				// The substring keeps the leading '/', so "/a/b/pic.jpg" becomes cacheDir +
				// "/pic.jpg"; sources with the same file name share one cache file.
				String originalName = originalPath.substring(originalPath.lastIndexOf('/'));
				dstPath += originalName;
				FileOutputStream fout = null;
				try {
					fout = new FileOutputStream(dstPath);
					dstBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
					fout.close();
					// The path changes only after a successful compress and close; after an
					// exception the original path is returned.
					originalPath = dstPath;
				} catch (Exception e) {
					e.printStackTrace();
					if (fout != null) {
						try {
							fout.close();
						} catch (Exception ex) {
						}
					}
				}
			}
		}
		return originalPath;
	}
	
	/**
	 * Overwrites every payload field, nulls included, so an earlier call's values never survive;
	 * only the image gets a fallback.
	 */
	public void setShareParams(String title, String content, String sinaContent, String imageUrl, String shareUrl, String type, String detailId){
		this.title = title;
		this.content = content;
		if (TextUtils.isEmpty(imageUrl)) {
			imageUrl = defaultImageUrl;
		}
		this.imageUrl = imageUrl;
		this.shareUrl = shareUrl;
		this.sinaContent = sinaContent;
		this.type = type;
		this.detailId = detailId;
		this.shareUrl = shareUrl;
	}
	
	public void setUserId(String userId){
		this.userId = userId;
	}
	
	public void setShareResourceInfo(ResourceInfo resourceInfo){
		this.resourceInfo = resourceInfo;
	}
	
	public void setShareParams(ShareInfo shareParams){
		// A null ShareInfo leaves the previous payload in place; otherwise its fields map in order
		// to title, content, Sina text, image, link, type and detail id.
		if(shareParams != null){
			setShareParams(shareParams.title, shareParams.content, shareParams.sina_content, shareParams.img, shareParams.url, shareParams.type, shareParams.detail_id);
		}
	}
	
	public void getSharePoints(){}
	
	/**
	 * Preview card shown in the in-app send dialog: a single-line title, a thin divider, a
	 * 150-pixel cropped image on the left, and two-line content and description texts aligned to
	 * the image's top and bottom.
	 */
	private class ShareContentView extends RelativeLayout{
		private ImageView imageView;
		private TextView titleView;
		private TextView contentView;
		private TextView descView;
		
		public ShareContentView(Context context) {
			super(context);
			initLayout();
		}
		
		private void initLayout(){
			LayoutParams p;
			
			LinearLayout l = new LinearLayout(getContext());
			l.setOrientation(LinearLayout.VERTICAL);
			addView(l, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			LinearLayout.LayoutParams params;
			
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = Utils.getRealPixel2(30);
			params.topMargin = Utils.getRealPixel2(30);
			params.rightMargin = Utils.getRealPixel2(30);
			titleView = new TextView(getContext());
			titleView.setId(Utils.generateViewId());
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			titleView.setTextColor(0xFF333333);
			titleView.setSingleLine();
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			l.addView(titleView, params);
			
			params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			params.leftMargin = Utils.getRealPixel2(30);
			params.rightMargin = Utils.getRealPixel2(30);
			params.topMargin = Utils.getRealPixel2(25);
			View split = new View(getContext());
			split.setBackgroundColor(0xFFEEEEEE);
			l.addView(split, params);
			
			params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = Utils.getRealPixel2(30);
			params.leftMargin = Utils.getRealPixel2(30);
			params.bottomMargin = Utils.getRealPixel2(30);
			RelativeLayout r = new RelativeLayout(getContext());
			l.addView(r, params);
			
			p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(150));
			RelativeLayout imgContainer = new RelativeLayout(getContext());
			// Generated ids are needed because the text views below are placed with RIGHT_OF and
			// ALIGN rules against this container.
			imgContainer.setId(Utils.generateViewId());
			r.addView(imgContainer, p);
			
			p = new RelativeLayout.LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(150));
			p.leftMargin = Utils.getRealPixel2(10);
			p.addRule(CENTER_VERTICAL);
			imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imgContainer.addView(imageView, p);
			
			p = new RelativeLayout.LayoutParams(Utils.getRealPixel2(30), Utils.getRealPixel2(60));
			p.addRule(CENTER_IN_PARENT);
			ImageView condom = new ImageView(getContext());
			condom.setVisibility(View.GONE);
			imgContainer.addView(condom, p);
			
			p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.addRule(RIGHT_OF, imgContainer.getId());
			p.addRule(ALIGN_TOP, imgContainer.getId());
			p.leftMargin = Utils.getRealPixel2(17);
			p.rightMargin = Utils.getRealPixel2(25);
			contentView = new TextView(getContext());
			contentView.setId(Utils.generateViewId());
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			contentView.setTextColor(0xFF333333);
			contentView.setMaxLines(2);
			contentView.setEllipsize(TextUtils.TruncateAt.END);
			r.addView(contentView, p);
			
			p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.addRule(RIGHT_OF, imgContainer.getId());
			p.addRule(ALIGN_BOTTOM, imgContainer.getId());
			p.bottomMargin = Utils.getRealPixel2(8);
			p.leftMargin = Utils.getRealPixel2(17);
			p.rightMargin = Utils.getRealPixel2(25);
			descView = new TextView(getContext());
			descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
			descView.setTextColor(0xFF999999);
			descView.setMaxLines(2);
			descView.setEllipsize(TextUtils.TruncateAt.END);
			r.addView(descView, p);
		}
		
		/**
		 * Loads the image through the outer page's imageLoader so onClose can stop it; the
		 * requested size matches the 150-pixel image view.
		 */
		public void bind(String title, String content, String desc, String imgForShare){
			titleView.setText(title);
			contentView.setText(content);
			descView.setText(desc);
			if(imageLoader == null){
				imageLoader = new DnImg();
			}
			imageLoader.dnImg(imgForShare, Utils.getRealPixel2(150), new DnImg.OnDnImgListener() {
				
				@Override
				public void onProgress(String url, int progress, int max) {
					
				}
				
				@Override
				public void onFinish(String url, String path, Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);
				}
			});
		}
	}
	
	/**
	 * Opens the fans list in single-select mode and, once a user is picked, asks for confirmation
	 * before sending the share as a chat message. Only the single-user onResult is acted on.
	 */
	private void shareToFriend(){
		final FansListPage fansListPage = new FansListPage(getContext());
		fansListPage.setSelectMode(FansListPage.SINGLE_SELECT);
		Main.getInstance().popupPage(fansListPage);
		fansListPage.setOnResultCallback(new FansListPage.OnResultCallback() {
			@Override
			public void onResult(final FollowListData.FollowUserInfo data) {
				 final ShareContentView shareItem = new ShareContentView(getContext());
				 // Arguments shift here: the card title is the recipient line, the content text is
				 // the share title, and the description is the share content.
				 shareItem.bind("发送到   " + data.nickname, title, content, imageUrl);
				 final AlertDialog dialog = new AlertDialog(getContext());
				 dialog.setContentView(shareItem);
				 dialog.setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.setPositiveButton("发送", new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The fans list closes before sending, so after a success only the chat
						// page opens over the app.
						Main.getInstance().closePopupPage(fansListPage);
						showLoading(true);
						dialog.dismiss();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// If shareUrl's query has a "url" parameter, that value becomes
								// the message link; for example, a link whose query is url=abc&x=1
								// sends abc. A parse error or a missing parameter leaves it empty,
								// and the full shareUrl is used instead.
								String rankUrl = "";
								try {
									List<NameValuePair> params = URLEncodedUtils.parse(new URI(shareUrl), "UTF-8");
									Map<String, String> paramser = new HashMap<String, String>();
									if (params != null) {
										for (NameValuePair nameValuePair : params) {
											paramser.put(nameValuePair.getName(), nameValuePair.getValue());
										}
									}
									rankUrl = paramser != null? paramser.get("url") : "";
								} catch (Exception e) {
									e.printStackTrace();
								}
								MQTTChatMsg msg = new MQTTChatMsg();
								msg.thumb = imageUrl;
								msg.thumbUrl = imageUrl;
								msg.type = MQTTChatMsg.TYPE_SEND;
								msg.msgType = "share";
								msg.uid = data.user_id;
								msg.cardTitle = title;
								msg.content = content;
								msg.url = TextUtils.isEmpty(rankUrl) ? shareUrl : rankUrl;
								// Marked read with time in whole seconds, since the sender wrote
								// the message.
								msg.status = MQTTChatMsg.STATUS_READED;
								msg.id = MQTTChat.getInstance().buildMsgId();
								msg.time = System.currentTimeMillis()/1000;
								// Sends synchronously on this worker thread; only a message that
								// was sent is stored in the logged-in user's chat database.
								final boolean isOk = MQTTChat.getInstance().executeSendMsg(msg);
								if (isOk) {
									MQTTChatMsgDb.getInstance().add(msg, Utils.buildDbDir(Configure.getLoginUid()));
								}
								mainHandler.post(new Runnable() {
									
									@Override
									public void run() {
										showLoading(false);
										// On success the share sheet closes and the chat with the
										// recipient opens; the result then goes through
										// onShareResult as "inner_app" and a short toast shows
										// either way.
										if (isOk) {
											Main.getInstance().closePopupPage(SharePage.this);
											Main.getInstance().openChatPage(data.user_id, data.nickname);
										}
										onShareResult(isOk, isOk ? "分享成功" : "分享失败", "inner_app", shareUrl, null);
										Toast.makeText(getContext(), isOk ? "分享成功" : "分享失败", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}).start();
					}
				});
				
				dialog.show();
			}
			
			@Override
			public void onResult(List<FollowListData.FollowUserInfo> data) {
				
			}
		});
	}
}
