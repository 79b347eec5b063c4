/*
 * A RelativeLayout that shows one media resource (video, image, audio or file) and lays loading,
 * retry, preview-end and action-bar overlays over it. setResource reads the price, the preview
 * length and the type from a ResourceDetailData. It then either shows a locked cover with a buy
 * prompt, or goes through setMediaFromResource to setMediaUrl, which discards the previous child
 * player and builds a new one. Audio and the locked cover are downloaded, and decrypted when a key
 * is given, by downloadMedia before they are shown. For m3u8 video, the playlist is fetched on a
 * background thread, and the result is applied only if the view is not released and no newer
 * setMediaUrl call has happened. A purchase confirmed by the buy request, by the PAY_FINISH event,
 * or by the owner viewing their own resource ends in onPaySuccess, which lifts the time limit or
 * rebuilds the media. release unregisters the global event and transfer listeners and drops any
 * in-flight playlist request.
 */
package com.gardenix.common.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.ctrls.LoadingBar;
import com.gardenix.encrypt.Decrypter;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.m3u8.IM3u8Player;
import com.gardenix.mine.resource.upload.ResourceConfig;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.mine.resource.upload.UploadSendManager;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.PayResultData;
import com.gardenix.request.bean.ResourceDetailData;
import com.gardenix.utils.MessageStateMonitor;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.utils.dn.DnReq;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MediaPlayerView extends RelativeLayout {
	/**
	 * Values stored in the type field and returned by getType; setResource and
	 * setMediaFromResource use -1 when resource_type matches none of these.
	 */
	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_AUDIO = 3;
	public static final int TYPE_FILE = 4;

	/**
	 * Called from onPaySuccess; the order id is null when success comes from the PAY_FINISH event
	 * or from the owner opening their own resource.
	 */
	public interface OnPayListener {
		void onPaid(String orderId);
	}
	
	private RelativeLayout contentLayout;
	/**
	 * Bound to the looper of the thread that constructs the view; download and playlist results
	 * are posted through it so that views are touched only on that thread.
	 */
	private Handler handler = new Handler();
	
	private VideoPlayerView videoPlayer;
	private AudioPlayerView audioPlayer;
	private ImagePlayerView imagePlayer;
	private FilePlayerView filePlayer;
	private RetryOrBuyView retryView;
	private LoadingBar loadingBar;
	private ActionBar actionBar;
	private String payUrl;
	/**
	 * A single downloader is reused by every downloadMedia call.
	 */
	private DnImg downloader = new DnImg();
	/**
	 * The completion step posted when downloadMedia finishes. Retry buttons call
	 * downloadMedia(reloadTask) again, so a retry repeats the same completion step. setResource
	 * replaces it for the locked cover, and setMediaUrl replaces it for audio.
	 */
	private Runnable reloadTask = null;
	/**
	 * downloadMedia fetches only index 0; images pass the whole array to ImagePlayerView.
	 */
	private String[] mediaUrls;
	/**
	 * When this is null or empty, downloadMedia uses the downloaded file as it is, without
	 * decrypting it.
	 */
	private String decryptKey;
	private FrameLayout loadingContainer;
	/**
	 * Set by downloadMedia to a one-element array, or to null on failure; reloadTask reads it to
	 * choose between showing the media and showing retry.
	 */
	private String[] localPaths;
	private int type;
	/**
	 * Set once by release and checked by the playlist thread and by its posted runnable, so that
	 * results arriving after release are dropped.
	 */
	private boolean released = false;
	private ResourceDetailData resource;
	private OnPayListener payListener;
	
	private VideoPlayerView.OnFullScreenClickListener fullScreenListener;
	
	/**
	 * Registered in initViews and removed in release. PAY_FINISH is ignored until setResource has
	 * run, because onPaySuccess dereferences resource.
	 */
	private Event.OnEventListener eventListener = new Event.OnEventListener() {
		@Override
		public void onEvent(EventId eventId, Object[] params) {
			if (eventId == EventId.PAY_FINISH) {
				if (resource == null)
					return;
				onPaySuccess(null);
			}
		}
	};

	/**
	 * Registered by setMediaUrl for the file type. The transfer client reports every resource, so
	 * each callback first checks that the event belongs to this one.
	 */
	private UploadSendManager.OnResourceStateChangeListener resourceStateListener = new UploadSendManager.OnResourceStateChangeListener() {
		
		@Override
		public void onStateChange(ResourceInfo resourceInfo) {
		}
		
		@Override
		public void onLoading(ResourceInfo resourceInfo, long totalByteLen, long loadedByteLen, int percent) {
			// The event belongs to this resource only if both URL lists are non-empty and their
			// first entries are equal; otherwise it is ignored. The text shows
			// resourceInfo.progress rather than the percent argument.
			if (resourceInfo.resourceUrls == null || resourceInfo.resourceUrls.size() <= 0 
					|| resource == null || resource.resource_urls == null || resource.resource_urls.size() <= 0
					|| !resourceInfo.resourceUrls.get(0).equals(resource.resource_urls.get(0)))
				return;
			
			actionBar.setTexts("下载中 " + resourceInfo.progress + "%", "");
		}
		
		@Override
		public void onComplete(ResourceInfo resourceInfo) {
			if (resourceInfo.resourceUrls == null || resourceInfo.resourceUrls.size() <= 0 
					|| resource == null || resource.resource_urls == null || resource.resource_urls.size() <= 0
					|| !resourceInfo.resourceUrls.get(0).equals(resource.resource_urls.get(0)))
				return;
			
			// FINISH switches the bar to "open"; any other completion state shows the failed/retry
			// state.
			if (resourceInfo.messageState == MessageStateMonitor.ResourceMsgState.FINISH) {
				actionBar.setState(ActionBar.STATE_OPEN);
			} else {
				actionBar.setState(ActionBar.STATE_FAILED);
			}
		}
	};

	/**
	 * Stored so that setupVideo can attach it to players built later, and applied at once to the
	 * current player if there is one.
	 */
	public void setOnFullScreenClickListener(VideoPlayerView.OnFullScreenClickListener listener) {
		fullScreenListener = listener;
		if (videoPlayer != null) {
			videoPlayer.setOnFullScreenClickListener(fullScreenListener);
		}
	}
	
	/**
	 * Expects a video player to exist, that is, after a video type has been set up and before
	 * release.
	 */
	public void setFullScreen(boolean fullScreen) {
		videoPlayer.setFullScreen(fullScreen);
	}
	
	public int getType() {
		return type;
	}
	
	public MediaPlayerView(Context context) {
		super(context);
		initViews(context);
	}
	
	/**
	 * Children are added in order: content first, then loading, action bar, retry and preview-end.
	 * Later children draw on top, so the overlays sit above the player. Each overlay is aligned
	 * top and bottom to contentLayout, so it covers exactly the content area.
	 */
	private void initViews(Context context) {
		setBackgroundColor(0xfff8f8f8);
		RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentLayout = new RelativeLayout(context);
		addView(contentLayout, layoutParams);
		// The generated id is needed because the overlays below refer to it in their ALIGN_TOP and
		// ALIGN_BOTTOM rules.
		contentLayout.setId(Utils.generateViewId());
		
		// The cover is a square: its height is set to the screen width.
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getScreenW());
		coverImage = new ImageView(context);
		coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		contentLayout.addView(coverImage, layoutParams);
		
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, contentLayout.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, contentLayout.getId());
		loadingContainer = new FrameLayout(context);
		addView(loadingContainer, layoutParams);
		loadingContainer.setVisibility(View.GONE);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frameParams.gravity = Gravity.CENTER;
		loadingBar = new LoadingBar(context);
		loadingContainer.addView(loadingBar, frameParams);
		
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, contentLayout.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, contentLayout.getId());
		actionBar = new ActionBar(context);
		addView(actionBar, layoutParams);
		actionBar.setState(ActionBar.STATE_NONE);
		
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, contentLayout.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, contentLayout.getId());
		retryView = new RetryOrBuyView(context);
		addView(retryView, layoutParams);
		retryView.setText("网络连接异常，请检查设置");
		retryView.setVisibility(View.GONE);
		retryView.setStyle(2);
		
		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, contentLayout.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, contentLayout.getId());
		previewEndView = new RetryOrBuyView(context);
		addView(previewEndView, layoutParams);
		previewEndView.setText("免费预览已经结束，后面还更加精彩哦！");
		previewEndView.setVisibility(View.GONE);
		previewEndView.setStyle(1);
		// Hides the preview-end overlay and calls play(true) on whichever video or audio player
		// exists.
		previewEndView.setRetryButton("重新试看", new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				previewEndView.setVisibility(View.GONE);
				if (videoPlayer != null) {
					videoPlayer.play(true);					
				}
				if (audioPlayer != null) {
					audioPlayer.play(true);
				}
			}
		});
		previewEndView.setBuyButton("立即购买", new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				buy();
			}
		});
		// This global registration must be undone by release.
		Event.addListener(eventListener);
	}
	
	/**
	 * Shows the loading overlay and downloads mediaUrls[0]. On completion it optionally decrypts
	 * the file, sets localPaths, and posts onFinish to the handler. Progress is also posted, as a
	 * percentage.
	 */
	private void downloadMedia(final Runnable onFinish) {
		loadingContainer.setVisibility(View.VISIBLE);
		loadingBar.setText("努力加载中");
		downloader.dnFile(mediaUrls[0], new DnReq.OnDnListener() {
			@Override
			public void onFinish(String url, final String file) {
				String decryptedFile = null;
				// Decrypt the downloaded file into a temporary cache file.
				if (decryptKey != null && decryptKey.length() > 0) {
					try {
						String tmpFolder = Utils.getSdcardPath() + "/Dowhat/appdata/cache";
						File dir = new File(tmpFolder);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						String cacheFile = tmpFolder + "/image_play_cache.tmp";
						FileOutputStream out = new FileOutputStream(cacheFile);
						Decrypter.InputElement element = null;
						try {
							FileInputStream fin = new FileInputStream(file);
							try {
								Decrypter dec = new Decrypter(fin, decryptKey.getBytes());
								element = dec.nextElement();
								if (element != null) {
									byte[] buf = null;
									do {
										buf = element.read();
										if (buf != null)
											out.write(buf);
									} while (buf != null);
								}
							} finally {
								fin.close();
							}
						} finally {
							out.close();
						}
						if (element != null) {
							decryptedFile = cacheFile;
						}
					} catch(Exception ex){}
				} else {
					decryptedFile = file;
				}
				// A null value makes the posted onFinish take its retry branch.
				localPaths = decryptedFile != null ? new String[] {decryptedFile} : null;
				handler.post(onFinish);
			}
			
			@Override
			public void onProgress(String url, final int loaded, final int total) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// For example, loaded 512 of total 2048 gives 512*100/2048 = 25.
						loadingBar.setProgress(loaded * 100 / total);
					}
				});
			}
		});
	}
	
	/**
	 * Builds a video player 720 scaled pixels high and sets its URL and key. warn is true for
	 * non-m3u8 URLs and otherwise comes from isPlaylistEnded. An error shows the retry overlay,
	 * whose button calls videoPlayer.retry. When time (ms) is positive, a preview limit is set and
	 * the bar shows the preview length.
	 */
	private void setupVideo(String m3u8Url, final String deKey, float rotation, boolean warn, int time) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(720));
		videoPlayer = new VideoPlayerView(getContext(), warn);
		if (rotation != 0)
			videoPlayer.setVideoRotation(rotation);
		contentLayout.addView(videoPlayer, layoutParams);
		videoPlayer.setVideoUrl(m3u8Url, deKey);
		videoPlayer.setOnErrorListener(new IM3u8Player.OnErrorListener() {
			@Override
			public boolean onError(IM3u8Player.IM3u8MediaPlayer mp, int errType) {
				retryView.setVisibility(View.VISIBLE);
				retryView.setRetryButton("重试", new OnClickListener() {
					@Override
					public void onClick(View v) {
						retryView.setVisibility(View.GONE);
						videoPlayer.retry();
					}
				});
				return true;
			}
		});
		videoPlayer.setOnFullScreenClickListener(fullScreenListener);
		if (time > 0) {
			// Example: 95400 ms gives round(95.4) = 95 s, and since 95/60 = 1 the label becomes
			// "1分35秒". 30000 ms gives the label "30s".
			int seconds = Math.round((float)time / 1000);
			String timeStr = seconds + "s";
			if (seconds / 60 > 0) {
				timeStr = String.format(Locale.getDefault(), "%d分%d秒", seconds / 60, seconds % 60);
			}
			actionBar.setState(ActionBar.STATE_BUY);
			actionBar.setTexts("免费试看" + timeStr, "点播全部");
			actionBar.setClickable(false);
			// When the preview limit is reached, the preview-end overlay offers replay or
			// purchase.
			videoPlayer.setTimeLimit(time, new VideoPlayerView.OnLimitListener() {
				@Override
				public void onLimitReached() {
					previewEndView.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	private ImageView coverImage;
	private RetryOrBuyView previewEndView;
	/**
	 * Volatile because the playlist thread writes this field while release, on the UI thread,
	 * reads it and disconnects it.
	 */
	private volatile HttpURLConnection playlistConnection = null;
	/**
	 * Incremented by every setMediaUrl call. A posted playlist result is applied only if its
	 * captured value still matches, so a newer call cancels the video setup of an older one.
	 */
	private int playlistCheckSeq = 0;
	
	/**
	 * Runs on a background thread. It first disconnects any earlier in-flight request. It then
	 * sends a GET with 10 s connect and read timeouts, reads the whole body into memory, and
	 * reports whether it contains the HLS end tag #EXT-X-ENDLIST. Any exception yields false.
	 */
	private boolean isPlaylistEnded(String url) {
		byte[] buf = new byte[1024];
		HttpURLConnection previous = playlistConnection;
		if (previous != null) {
			previous.disconnect();
			playlistConnection = null;
		}
		HttpURLConnection c = null;
		InputStream in = null;
		boolean ended = false;
		try {
			URL u = new URL(url);
			c = (HttpURLConnection)u.openConnection();
			playlistConnection = c;
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			in = c.getInputStream();
			ByteArrayOutputStream container = new ByteArrayOutputStream();
			int read = 0;
			do {
				read = in.read(buf);
				if (read != -1) {
					if (read > 0)
						container.write(buf, 0, read);
					else
						Thread.sleep(1);
				} else {
					byte[] bytes = container.toByteArray();
					container.close();
					String content = new String(bytes);
					ended = content.contains("#EXT-X-ENDLIST");
					break;
				}
			} while(true);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		if (c != null)
			c.disconnect();
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		// The field is cleared only if it still holds this connection, since a later call or
		// release may already have replaced or cleared it.
		if (playlistConnection == c)
			playlistConnection = null;
		PLog.out("hwq", "isEnd:" + ended);
		return ended;
	}

	/**
	 * If the local download file exists, the result is OPEN. Otherwise the transfer client is
	 * asked about the first URL: FAIL gives FAILED, LOADING gives DOWNLOADING and sets the
	 * progress text, and PAUSE, any other state or no queued download gives DOWNLOAD. This needs
	 * resource_urls to be non-empty when the file is absent.
	 */
	private int getDownloadState(ResourceDetailData resourceDetailData) {
		String filePath = ResourceConfig.getDownloadFile(resourceDetailData.getResourceInfo());
		File file = new File(filePath);
		if (file.exists()) {
			return ActionBar.STATE_OPEN;
		} else {
			ResourceTransferClient resourceTransferClient = ResourceTransferClient.getInstance();
			if (resourceTransferClient.containsInDownload(resourceDetailData.resource_urls.get(0))) {
				ResourceInfo dnResourceInfo = resourceTransferClient.getDownloadResourceInfo(resourceDetailData.resource_urls.get(0));
				if (dnResourceInfo.messageState == MessageStateMonitor.ResourceMsgState.FAIL) {
					return ActionBar.STATE_FAILED;
				} else if (dnResourceInfo.messageState == MessageStateMonitor.ResourceMsgState.PAUSE) {
					return ActionBar.STATE_DOWNLOAD;
				} else if (dnResourceInfo.messageState == MessageStateMonitor.ResourceMsgState.LOADING) {
					actionBar.setTexts(dnResourceInfo.progress + "%", "");
					return ActionBar.STATE_DOWNLOADING;
				} else {
					return ActionBar.STATE_DOWNLOAD;
				}
			} else {
				return ActionBar.STATE_DOWNLOAD;
			}
		}
	}

	/**
	 * Stores the resource and parses preview_end (milliseconds) and price; values that fail to
	 * parse stay 0. Paid items that are not bought and have no preview get a buy prompt. For voice
	 * and file, the player is built as well. For video and image, a locked cover is downloaded
	 * instead. Every other case goes straight to setMediaFromResource, with file items first
	 * getting their download state.
	 */
	public void setResource(ResourceDetailData resourceDetailData) {
		resource = resourceDetailData;
		int duration = 0;
		float price = 0;
		try {
			if (!TextUtils.isEmpty(resourceDetailData.preview_end)) {
				duration = Integer.parseInt(resourceDetailData.preview_end);
			}
			if (!TextUtils.isEmpty(resourceDetailData.price)) {
				price = Float.parseFloat(resourceDetailData.price);
			}
		} catch (Exception e) {
		}
		int type = -1;
		// A free item never has a preview limit, so the duration is forced to 0.
		if (price == 0) {
			duration = 0;
		}
		if (resourceDetailData.resource_type != null) {
			if (resourceDetailData.resource_type.equals("video")) {
				type = MediaPlayerView.TYPE_VIDEO;
			} else if (resourceDetailData.resource_type.equals("image")) {
				type = MediaPlayerView.TYPE_IMAGE;
			} else if (resourceDetailData.resource_type.equals("voice")) {
				type = MediaPlayerView.TYPE_AUDIO;
			} else if (resourceDetailData.resource_type.equals("file")) {
				type = MediaPlayerView.TYPE_FILE;
			}
		}
		this.type = type;
		if (price > 0 && duration == 0 && !resourceDetailData.isBuy()) {
			actionBar.setState(ActionBar.STATE_BUY);
			if (resourceDetailData.resource_type.equals("file")) {
				actionBar.setTexts("购买即可下载", "立即购买");
			} else if (resourceDetailData.resource_type.equals("voice") || resourceDetailData.resource_type.equals("video")) {
				actionBar.setTexts("购买即可播放", "立即购买");
			} else if (resourceDetailData.resource_type.equals("image")) {
				// Image count example: three resource URLs give "共3张图片"; a null list counts as 0.
				int count = resourceDetailData.resource_urls != null? resourceDetailData.resource_urls.size() : 0;
				actionBar.setTexts("共" + count + "张图片", "购买可见");
			} else {
				actionBar.setTexts("该私货需付费查看", "立即购买");
			}
			actionBar.setClickable(true);
			if (resourceDetailData.resource_type.equals("voice") || resourceDetailData.resource_type.equals("file")) {
				if (resourceDetailData.resource_type.equals("voice")) {
					// The player is built here but the buy prompt stays: setMediaUrl changes only
					// the bar's offset for files, and, with the duration of 0 passed here, it does
					// not change the bar state for audio either.
					setMediaFromResource();
					coverImage.setVisibility(View.GONE);
				} else if (resourceDetailData.resource_type.equals("file")){
					setMediaFromResource();
					coverImage.setVisibility(View.GONE);
				} else {
					coverImage.setVisibility(View.GONE);
				}
			} else {
				coverImage.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(resourceDetailData.image)) {
					// On failure the bar is hidden and retry re-runs the cover download. On
					// success the bar returns to the buy state with the lock and dim shown, and
					// the cover is loaded from the local file.
					reloadTask = new Runnable() {
						@Override
						public void run() {
							loadingContainer.setVisibility(View.GONE);
							if (localPaths == null) {
								actionBar.setState(ActionBar.STATE_NONE);
								retryView.setVisibility(View.VISIBLE);
								retryView.setRetryButton("重试", new OnClickListener() {
									@Override
									public void onClick(View v) {
										retryView.setVisibility(View.GONE);
										downloadMedia(reloadTask);
									}
								});
							} else {
								actionBar.setState(ActionBar.STATE_BUY);
								actionBar.showLock();
								coverImage.setVisibility(View.VISIBLE);
								coverImage.setImageURI(Uri.parse(localPaths[0]));
							}
						}
					};
					mediaUrls = new String[] {resourceDetailData.image};
					// The cover image is downloaded without decryption.
					decryptKey = null;
					downloadMedia(reloadTask);
				}
			}
		} else {
			if (resourceDetailData.resource_type.equals("file")) {
				actionBar.setState(getDownloadState(resourceDetailData));
			}
			setMediaFromResource();
			coverImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Needs resource to be set. If a video or audio player exists, its time limit is cleared so
	 * playback continues; otherwise the media is rebuilt from the resource, which covers images,
	 * files and the locked cover. File items then show their download state, and other types hide
	 * the bar.
	 */
	private void onPaySuccess(String orderId) {
		previewEndView.setVisibility(View.GONE);
		if (resource.resource_type.equals("file")) {
			actionBar.setState(getDownloadState(resource));
		} else {
			actionBar.setState(ActionBar.STATE_NONE);
		}
		if (videoPlayer != null) {
			videoPlayer.setTimeLimit(0, null);
		} else if (audioPlayer != null) {
			audioPlayer.setTimeLimit(0, null);
		} else {
			setMediaFromResource();
		}
		if (payListener != null)
			payListener.onPaid(orderId);
	}
	
	public void setPayListener(OnPayListener listener) {
		payListener = listener;
	}
	
	public void setPayUrl(String url) {
		payUrl = url;
	}
	
	/**
	 * Does nothing without a pay URL. A guest is sent to login. The owner of the resource gets a
	 * toast and is treated as paid with a null order id. Anyone else triggers requestBuy.
	 */
	public void buy() {
		if (payUrl == null)
			return;
		if (!Configure.isLogin()) {
			Main.getInstance().openLoginPage();
		} else {
			if (resource != null) {
				if (resource.user.user_id.equals(Configure.getLoginUid())) {
					Toast toast = Toast.makeText(getContext(), "自己的私货可直接查看", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					onPaySuccess(null);
				} else {
					requestBuy();
				}
			}
		}
	}
	
	/**
	 * Repeats the price and preview parsing of setResource, then passes every resource URL (or
	 * null when there are none), the resource key and the type to setMediaUrl. A bought item gets
	 * a limit of 0.
	 */
	private void setMediaFromResource() {
		ResourceDetailData detail = resource;
		int duration = 0;
		float price = 0;
		try {
			if (!TextUtils.isEmpty(detail.preview_end)) {
				duration = Integer.parseInt(detail.preview_end);
			}
			if (!TextUtils.isEmpty(detail.price)) {
				price = Float.parseFloat(detail.price);
			}
		} catch (Exception e) {
		}
		if (price == 0)
			duration = 0;
		int type = -1;
		if (detail.resource_type != null) {
			if (detail.resource_type.equals("video")) {
				type = TYPE_VIDEO;
			} else if (detail.resource_type.equals("image")) {
				type = TYPE_IMAGE;
			} else if (detail.resource_type.equals("voice")) {
				type = TYPE_AUDIO;
			} else if (detail.resource_type.equals("file")) {
				type = TYPE_FILE;
			}
		}
		setMediaUrl(detail.resource_urls != null && detail.resource_urls.size() > 0? detail.resource_urls.toArray(new String[detail.resource_urls.size()]) : null, 
				detail.resource_key, type, detail.isBuy()? 0 : duration);
	}
	
	public void stop() {
		if (videoPlayer != null)
			videoPlayer.stop();
		if (audioPlayer != null)
			audioPlayer.stop();
	}
	
	public void pause() {
		if (videoPlayer != null)
			videoPlayer.pause();
		if (audioPlayer != null)
			audioPlayer.pause();
	}
	
	public void onStart() {
	}
	
	/**
	 * The video position is saved on stop, while audio is only paused.
	 */
	public void onStop() {
		if (videoPlayer != null) {
			videoPlayer.pause();
			videoPlayer.savePosition();
		}
		if (audioPlayer != null) {
			audioPlayer.pause();
		}
	}
	
	/**
	 * Undoes the registrations made in initViews and setMediaUrl, releases the video player, and
	 * marks the view released so pending playlist results are dropped. It then disconnects any
	 * in-flight playlist request.
	 */
	public void release() {
		ResourceTransferClient.getInstance().removeOnResourceStateChangeListener(resourceStateListener);
		if (videoPlayer != null) {
			videoPlayer.release();
			videoPlayer = null;
		}
		released = true;
		Event.removeListener(eventListener);
		
		HttpURLConnection connection = playlistConnection;
		if (connection != null) {
			connection.disconnect();
			playlistConnection = null;
		}
	}
	
	public void seekTo(int pos) {
		if (videoPlayer != null) {
			videoPlayer.seekTo(pos);
		}
	}
	
	/**
	 * 设置播放本地媒体文件
	 */
	public void setMediaFile(final String[] path, final int type) {
		// Plays files that are already local, with no download or decryption. The previous players
		// are stopped and discarded first. Video, audio and file use only path[0], while images
		// receive the whole array.
		this.type = type;
		localPaths = path;
		contentLayout.removeAllViews();
		if (videoPlayer != null) {
			videoPlayer.stop();
		}
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
		coverImage.setVisibility(View.GONE);
		audioPlayer = null;
		videoPlayer = null;
		imagePlayer = null;
		filePlayer = null;
		
		if (type == TYPE_VIDEO) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(720));
			videoPlayer = new VideoPlayerView(getContext(), false);
			contentLayout.addView(videoPlayer, layoutParams);
			videoPlayer.setVideoPath(path[0]);
		} else if (type == TYPE_AUDIO) {
			int height = Utils.getRealPixel2(460);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			audioPlayer = new AudioPlayerView(getContext());
			contentLayout.addView(audioPlayer, layoutParams);
			audioPlayer.setAudioFile(path[0], false);
		} else if (type == TYPE_IMAGE) {
			int height = Utils.getRealPixel2(720);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			imagePlayer = new ImagePlayerView(getContext());
			contentLayout.addView(imagePlayer, layoutParams);
			imagePlayer.setImages(path, null);
		} else if (type == TYPE_FILE) {
			int height = Utils.getRealPixel2(390);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			filePlayer = new FilePlayerView(getContext());
			contentLayout.addView(filePlayer, layoutParams);
			filePlayer.setFile(path[0]);
		}
	}
	
	/**
	 * Does nothing when no video player exists.
	 */
	public void setVideoHeight(int height) {
		if (videoPlayer != null) {
			ViewGroup.LayoutParams layoutParams = videoPlayer.getLayoutParams();
			layoutParams.height = height;
			videoPlayer.setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * 设置播放媒体地址
	 */
	public void setMediaUrl(final String[] urls, final String decKey, final int type) {
		// A limit of 0 means no preview limit.
		setMediaUrl(urls, decKey, type, 0);
	}
	
	/**
	 * 设置播放媒体地址
	 */
	public void setMediaUrl(final String[] urls, final String decKey, final int type, final int lmited) {
		// lmited is the preview limit in milliseconds, where 0 means none. The old players are
		// stopped and detached, the cover is cleared, and the bar's bottom margin is set for the
		// new type before the type-specific player is built.
		mediaUrls = urls;
		decryptKey = decKey;
		this.type = type;
		if (videoPlayer != null) {
			videoPlayer.stop();
		}
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
		actionBar.setBottomOffset(type);
		coverImage.setImageBitmap(null);
		coverImage.setVisibility(View.GONE);
		audioPlayer = null;
		videoPlayer = null;
		imagePlayer = null;
		filePlayer = null;
		contentLayout.removeAllViews();
		// Invalidates any playlist check still pending from an earlier call.
		playlistCheckSeq++;
		
		if (type == TYPE_VIDEO) {
			previewEndView.setButtonText("重新试看", "立即购买");
			String url = urls != null && urls.length > 0? urls[0] : null;
			float rotation = 0;
			boolean isM3u8 = false;
			if (url != null) {
				// Reads the rotation from the URL query. For example, "...rotate=90&x=1" takes
				// "90" up to the next '&' or the end of the URL, giving 90. "rotate=45" fails the
				// multiple-of-90 test, and non-numeric text throws; both cases leave 0.
				String rotateKey = "rotate=";
				int index = url.indexOf(rotateKey);
				if (index != -1) {
					int end = url.indexOf("&", index + rotateKey.length());
					if (end == -1) {
						end = url.length();
					}
					try {
						String str = url.substring(index + rotateKey.length(), end);
						rotation = Integer.parseInt(str); 
						if (rotation % 90 != 0)
							rotation = 0;
					} catch(Exception ex) {}
				}
				String lowerUrl = url.toLowerCase(Locale.getDefault());
				// Any case-insensitive occurrence of ".m3u8" anywhere in the URL counts.
				isM3u8 = lowerUrl.contains(".m3u8");
			}
			if (!isM3u8) {
				setupVideo(url, decKey, rotation, true, lmited);
			} else {
				loadingContainer.setVisibility(View.VISIBLE);
				loadingBar.setText("努力加载中");
				final String m3u8Url = url;
				final float rotationF = rotation;
				// The sequence number is captured here so the posted result can tell whether a
				// later setMediaUrl call has replaced it.
				final int seq = playlistCheckSeq;
				new Thread(new Runnable() {
					@Override
					public void run() {
						final boolean isEnd = isPlaylistEnded(m3u8Url);
						// Checked once on the worker thread and again on the UI thread, where the
						// sequence number is also compared.
						if (released)
							return;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (released || seq != playlistCheckSeq)
									return;
								loadingContainer.setVisibility(View.GONE);
								setupVideo(m3u8Url, decKey, rotationF, isEnd, lmited);								
							}
						});
					}
				}).start();
			}
		} else if (type == TYPE_AUDIO) {
			int height = Utils.getRealPixel2(460);
			previewEndView.setButtonText("重新试听", "立即购买");
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			Context context = getContext();
			audioPlayer = new AudioPlayerView(context);
			contentLayout.addView(audioPlayer, layoutParams);
			// The preview label is formatted the same way as in setupVideo; for example, 65000 ms
			// gives "1分5秒".
			if (lmited > 0) {
				int lm = Math.round((float)lmited / 1000);
				String timeStr = lm + "s";
				if (lm / 60 > 0) {
					timeStr = String.format(Locale.getDefault(), "%d分%d秒", lm / 60, lm % 60);
				}
				actionBar.setState(ActionBar.STATE_BUY);
				actionBar.setTexts("免费试听" + timeStr, "点播全部");
				actionBar.setClickable(false);
				audioPlayer.setTimeLimit(lmited, new AudioPlayerView.OnLimitListener() {
					@Override
					public void onLimitReached() {
						previewEndView.setVisibility(View.VISIBLE);
					}
				});
			}
			// Audio is downloaded in full, and decrypted if a key is set, before the local path is
			// given to the player. A failure shows retry, which re-runs the same download.
			reloadTask = new Runnable() {
				@Override
				public void run() {
					loadingContainer.setVisibility(View.GONE);
					if (localPaths != null && localPaths.length > 0) {
						audioPlayer.setAudioFile(localPaths[0], false);
					} else {
						retryView.setVisibility(View.VISIBLE);
						retryView.setRetryButton("重试", new OnClickListener() {
							@Override
							public void onClick(View v) {
								retryView.setVisibility(View.GONE);
								downloadMedia(reloadTask);
							}
						});
					}
				}
			};
			downloadMedia(reloadTask);
		} else if (type == TYPE_IMAGE) {
			int height = Utils.getRealPixel2(720);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			Context context = getContext();
			imagePlayer = new ImagePlayerView(context);
			contentLayout.addView(imagePlayer, layoutParams);
			// Images are fetched and decrypted by ImagePlayerView itself, not by downloadMedia.
			imagePlayer.setImages(urls, decryptKey);
		} else if (type == TYPE_FILE) {
			int height = Utils.getRealPixel2(390);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			Context context = getContext();
			filePlayer = new FilePlayerView(context);
			contentLayout.addView(filePlayer, layoutParams);
			filePlayer.hideName();
			// Shows the URL and size without the name, and registers the transfer listener, which
			// release removes, so download progress reaches the action bar.
			filePlayer.setUrl(mediaUrls[0], resource != null ? resource.file_size : "");
			ResourceTransferClient.getInstance().addOnResourceStateChangeListener(resourceStateListener);
		} 
	}
	
	/**
	 * An overlay over the content area. It holds a rounded pill at the bottom right with title and
	 * detail texts, and a lock icon at the centre. The current state decides what a tap on the
	 * pill does: BUY starts a purchase, DOWNLOAD and FAILED start a download, OPEN opens the
	 * downloaded file, and other states do nothing.
	 */
	private class ActionBar extends FrameLayout {
		public static final int STATE_NONE = 0;
		public static final int STATE_BUY = 1;
		public static final int STATE_DOWNLOAD = 2;
		public static final int STATE_OPEN = 3;
		public static final int STATE_DOWNLOADING = 4;
		public static final int STATE_FAILED = 5;

		/**
		 * Starts at -1, which matches no state, so taps do nothing until setState is called.
		 */
		private int state = -1;
		private TextView detailText;
		private TextView titleText;
		private LinearLayout container;
		private ImageView lockIcon;
		
		/**
		 * The lock and the translucent dim are cleared only by the default branch of setState.
		 */
		public void showLock() {
			lockIcon.setVisibility(View.VISIBLE);
			setBackgroundColor(0x26000000);
		}
		
		public ActionBar(Context context) {
			super(context);
			FrameLayout.LayoutParams lfp = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(50));
			lfp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			lfp.rightMargin = Utils.getRealPixel2(30);
			lfp.bottomMargin = Utils.getRealPixel2(30);
			container = new LinearLayout(context);
			container.setOrientation(LinearLayout.HORIZONTAL);
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(0x70000000);
			gd.setCornerRadius(Utils.getRealPixel2(50));
			container.setBackgroundDrawable(gd);
			addView(container, lfp);
			container.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (state == STATE_BUY) {
						buy();
					} else if (state == STATE_DOWNLOAD || state == STATE_FAILED) {
						ResourceTransferClient resourceTransferClient = ResourceTransferClient.getInstance();
						// Starts the download through the transfer client; progress then arrives
						// through resourceStateListener.
						resourceTransferClient.downloadResource(resource.getResourceInfo());
						setState(STATE_DOWNLOADING);
					} else if (state == STATE_OPEN) {
						String filePath = ResourceConfig.getDownloadFile(resource.getResourceInfo());
						File file = new File(filePath);
						if (file.exists()) {
							Uri uri = Uri.fromFile(file);
							String fileName = filePath;
							int separatorPos = fileName.lastIndexOf('.');
							String extension = separatorPos == -1 ? null : fileName.substring(separatorPos + 1);
							String mime = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							if (mime == null) {
								intent.setDataAndType(uri, "*/*");
							} else {
								intent.setDataAndType(uri, mime);
							}
							// startActivity throws when no app can handle the intent; that case
							// shows a toast that still gives the storage path.
							try {
								getContext().startActivity(intent);
								Toast.makeText(getContext(), "文件存储在" + filePath + "目录下，可自行查阅", Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								Toast.makeText(getContext(), "未找到匹配应用，文件存储在" + filePath + "目录下，请自行查阅", Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getContext(), "文件已被删除", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = Utils.getRealPixel2(20);
			params.gravity = Gravity.CENTER_VERTICAL;
			titleText = new TextView(context);
			titleText.setTextColor(0xffffffff);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			container.addView(titleText, params);
			
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.rightMargin = Utils.getRealPixel2(20);
			params.leftMargin = Utils.getRealPixel2(10);
			detailText  = new TextView(context);
			detailText.setTextColor(0xfffebf27);
			detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			container.addView(detailText, params);
			
			lfp = new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lfp.gravity = Gravity.CENTER;
			lockIcon = new ImageView(context);
			lockIcon.setImageResource(R.drawable.resourcedetail_lockicon);
			addView(lockIcon, lfp);
			lockIcon.setVisibility(View.GONE);
		}
		
		/**
		 * Sets the pill's bottom margin: 100 scaled pixels for audio, 110 for video and 30 for
		 * everything else.
		 */
		public void setBottomOffset(int type) {
			LayoutParams layoutParams = (FrameLayout.LayoutParams)container.getLayoutParams();
			if (type == MediaPlayerView.TYPE_AUDIO) {
				layoutParams.bottomMargin = Utils.getRealPixel2(100);
			} else if (type == MediaPlayerView.TYPE_VIDEO) {
				layoutParams.bottomMargin = Utils.getRealPixel2(110);
			} else {
				layoutParams.bottomMargin = Utils.getRealPixel2(30);
			}
			container.setLayoutParams(layoutParams);
		}
		
		public void setTexts(String leftText, String rightText) {
			titleText.setText(leftText);
			detailText.setText(rightText);
		}
		
		/**
		 * Makes the bar visible and sets the texts, visibility and margins for the state. BUY
		 * keeps the texts set earlier by setTexts, while DOWNLOADING resets the title to 0%. NONE
		 * and any unknown value hide the bar and lock and clear the dim.
		 */
		public void setState(int state) {
			this.state = state;
			setVisibility(VISIBLE);
			LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams)titleText.getLayoutParams();
			LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)detailText.getLayoutParams();
			switch (state) {
			case STATE_BUY:
				titleText.setVisibility(VISIBLE);
				detailText.setVisibility(VISIBLE);
				layoutParams1.rightMargin = 0;
				layoutParams2.leftMargin = Utils.getRealPixel2(10);
				break;
			case STATE_DOWNLOAD:
				titleText.setVisibility(GONE);
				detailText.setVisibility(VISIBLE);
				detailText.setText("  立即下载  ");
				layoutParams2.leftMargin = Utils.getRealPixel2(20);
				break;
			case STATE_OPEN:
				titleText.setVisibility(VISIBLE);
				detailText.setVisibility(VISIBLE);
				titleText.setText("下载完成");
				detailText.setText("选择应用打开");
				layoutParams1.rightMargin = 0;
				layoutParams2.leftMargin = Utils.getRealPixel2(10);
				break;
			case STATE_FAILED:
				titleText.setVisibility(VISIBLE);
				detailText.setVisibility(VISIBLE);
				titleText.setText("下载失败");
				detailText.setText("点击重试");
				layoutParams1.rightMargin = 0;
				layoutParams2.leftMargin = Utils.getRealPixel2(10);
				break;
			case STATE_DOWNLOADING:
				titleText.setVisibility(VISIBLE);
				detailText.setVisibility(GONE);
				titleText.setText("下载中 0%");
				layoutParams1.rightMargin = Utils.getRealPixel2(20);
				break;
			default:
				setVisibility(View.GONE);
				lockIcon.setVisibility(View.GONE);
				setBackgroundColor(0x0);
				break;
			}
			titleText.setLayoutParams(layoutParams1);
			detailText.setLayoutParams(layoutParams2);
		}
	}
	
	/**
	 * Clears the loading overlay. Result "1" means paid: it calls onPaySuccess with the order id
	 * and shows any message. Result "2" restores the buy state and opens payUrl in the app. Any
	 * other result restores the buy state and shows the server message, and a null response shows
	 * a network-failure toast.
	 */
	private OnResponseListener<PayResultData> buyResponseListener = new OnResponseListener<PayResultData>() {
		@Override
		public void onResponse(PayResultData data, String error, int errorCode) {
			loadingContainer.setVisibility(View.GONE);
			if (data != null) {
				if (data.result.equals("1")) {
					onPaySuccess(data.order_id);
					if (!TextUtils.isEmpty(data.message)) {
						Toast toast = Toast.makeText(getContext(), data.message, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				} else if (data.result.equals("2")) {
					actionBar.setState(ActionBar.STATE_BUY);
					Main.getInstance().openLink(payUrl);
				} else {
					actionBar.setState(ActionBar.STATE_BUY);
					if (!TextUtils.isEmpty(data.message)) {
						Toast toast = Toast.makeText(getContext(), data.message, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			} else {
				actionBar.setState(ActionBar.STATE_BUY);
				Toast toast = Toast.makeText(getContext(), "购买失败，请检查网络设置", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		
		@Override
		public void onRequestStateChange(RequestContoller.RequestState requestState) {}
		
		@Override
		public void onCacheCallback(PayResultData data) {
			handleCache(data);
		}
		
		public void handleCache(PayResultData data) {
			
		}
	};
	
	/**
	 * Hides the bar and shows the loading overlay while the purchase request for the resource and
	 * snapshot ids is sent; buyResponseListener restores the bar when the response arrives.
	 */
	private void requestBuy() {
		if (resource != null) {
			actionBar.setState(ActionBar.STATE_NONE);
			loadingContainer.setVisibility(View.VISIBLE);
			loadingBar.setText("正在购买私货...");
			RequestUtils.buyResource(resource.resource_id, resource.snapshot_id, buyResponseListener);
		}
	}
}
