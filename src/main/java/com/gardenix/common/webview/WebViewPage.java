/*
 * Hosts a WebView whose page script reaches native features through a bridge exposed to JavaScript
 * as "wst", and answers each request through that bridge. Every request arrives in callHandler
 * under a handler name, and its callback id and params are stored by that name, so results that
 * arrive later (activity results, login, share, upload, location and pay listeners) can answer the
 * same request. Replies go through bridge.callback with a status string and an optional map. State
 * flows back into the page through javascript: URLs such as the login-info assignment and
 * _AppCallJSFunc calls. Picked or captured photos go through processUploadImages, an optional clip
 * step, and a worker-thread upload that reports progress in a shared dialog.
 */
package com.gardenix.common.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.common.clip.ClipPage;
import com.gardenix.common.login.LoginPage;
import com.gardenix.common.login.OnLoginListener;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.common.share.HttpRquestUtils;
import com.gardenix.common.share.Mbundle;
import com.gardenix.common.share.SharePage;
import com.gardenix.common.share.ShareReflect;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.TopBar;
import com.gardenix.edit.ImageBrowserNoTitle;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.utils.ImageUploader;
import com.gardenix.utils.JSONQuery;
import com.gardenix.utils.LocationReader;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.utils.dn.DnReq;
import com.gardenix.xiake.pro.AppInfo;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.DeviceIdentify;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;
import com.gardenix.xiake.pro.wxapi.SendWXAPI;
import com.yypay.sdk.OnPayFinishListener;
import com.yypay.sdk.YYPay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewPage extends BasePage{
	/**
	 * Request codes passed to startActivityForResult. onActivityResult_2 matches the first four of
	 * them to decide which stored callback id is answered and how.
	 */
	public static final int FILECHOOSER_RESULTCODE = 1;
	public static final int QRCODESCAN_RESULTCODE = 2;
	public static final int CAMERA_RESULTCODE = 3;
	public static final int UPLOAD_RESULTCODE = 4;
	public static final int UPPAY_RESULTCODE = 10;

	private WebView webView;
	private TextView titleView;
	private IndexPage.BottomNavigationBar bottomBar;
	private JavascriptWebViewBridge bridge;
	private TopBar topBar;
	private StatusTips statusTips;
	private ImageButton backButton;
	private ImageButton moreButton;
	private View closeButton;
	/**
	 * Downloads the share images for the shareurl handler, both as bitmaps for the "wx" platforms
	 * and as local files for "sina".
	 */
	private DnImg imageDownloader = new DnImg();
	/**
	 * Set through setPopupPage. onClose tears down the bridge and the WebView only when this is
	 * true.
	 */
	private boolean isPopupPage = false;
	/**
	 * Holds a one-shot listener. notifyNavigateComplete calls it once and then drops it, so
	 * whichever of the page-ready call or the navigateTo timer comes first wins.
	 */
	private OnNavigateListener navigateListener;
	/**
	 * The one progress dialog shared by the camera base64 flow and the upload flow. Each flow
	 * dismisses any dialog already here before showing its own, and only clears the field if it
	 * still holds the dialog that flow created.
	 */
	public ProgressDialog mProgressDialog;
	/**
	 * Bound to the looper of the thread that constructs the page. Worker threads post dialog,
	 * toast and share work through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Window brightness read once by saveScreenBrightness. Both setBrightness and
	 * restoreScreenBrightness do nothing while its absolute value is 0. The window default of -1
	 * (no override) still passes that check, so restoring writes -1 back and hands brightness to
	 * the system setting again.
	 */
	private float originalBrightness = 0f;
	/**
	 * The single file that both camera flows write to. It is deleted before each capture, so
	 * finding it after RESULT_OK means the camera app wrote a new photo.
	 */
	private String tempImagePath = Utils.getSdcardPath()+"/Dowhat/appdata/cache/webtemp.img";
	/**
	 * Buttons are matched by identity against the current fields. showTopBar replaces closeButton
	 * and moreButton, so a comparison always targets the buttons that are on screen now.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v==closeButton){
				Main.getInstance().closePopupPage(WebViewPage.this);
			}else if(v==backButton){
				((Activity) getContext()).onBackPressed();
			}else if(v==moreButton){
				shareCurrentPage();
			}
		}
	};
	/**
	 * Runs getShareJsExpression in the page and parses the JSON string it returns, then falls back
	 * to the WebView's own title and URL for any field that is missing. The Sina text falls back
	 * to content followed directly by url, so content "Hi" and url "u" give "Hiu".
	 */
	private void shareCurrentPage() {
		String js = getShareJsExpression();
		bridge.getJsValue(js, new JavascriptWebViewBridge.GetJsValueListener() {
			@Override
			public void onGetJsValue(String resultJson) {
				PLog.out("resultJson == "+resultJson);
				String title = "";
				String content = "";
				String imageUrl = "";
				String url = "";
				String sina_content = "";
				String qrcodeurl = "";
				String invite = "";
				// An empty or null result leaves every field empty, so only the WebView fallbacks
				// below apply.
				if(!TextUtils.isEmpty(resultJson)) {
					try {
						JSONObject obj = new JSONObject(resultJson);
						if (obj.has("title")) {
							title = obj.getString("title");
						}
						if (obj.has("content")) {
							content = obj.getString("content");
						}
						if (obj.has("sina_content")) {
							sina_content = obj.getString("sina_content");
						}
						if (obj.has("url")) {
							url = obj.getString("url");
						}
						if (obj.has("img")) {
							imageUrl = obj.getString("img");
						}
						if (obj.has("qrcodeurl")) {
							qrcodeurl = obj.getString("qrcodeurl");
						}
						if(obj.has("invite")){
							invite = obj.getString("invite");
							if(!TextUtils.isEmpty(invite)) {
								obj = new JSONObject(invite);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(TextUtils.isEmpty(title)){
					title = webView.getTitle();
					if(title == null)
						title = "";
				}
				if (TextUtils.isEmpty(url)) {
					url = webView.getUrl();
				}
				if(TextUtils.isEmpty(sina_content))
					sina_content = content + url;
				showShareDialog(title, content, sina_content, imageUrl, url,null);
			}
		});
	}
	/**
	 * Set by navigateTo or setClearWebHistory and consumed by the next onPageFinish. Clearing
	 * there stops the back key from returning to pages loaded before the navigation.
	 */
	private boolean clearHistoryPending = false;

	/**
	 * Both maps keep only the latest request per handler name. A second request with the same
	 * name, made before the first finishes, overwrites these entries, so late listener results
	 * answer the newer callback id and use the newer params.
	 */
	private HashMap<String, String> callbackIds = new HashMap<String, String>();
	private HashMap<String, JSONObject> handlerParams = new HashMap<String, JSONObject>();
	/**
	 * Dispatches each bridge request by exact handler name. Names that have no branch here get no
	 * reply. Most branches answer at once with "0000", while the login, share, bind, pay, camera,
	 * GPS and upload branches answer later from listeners or activity results.
	 */
	private JavascriptWebViewBridge.CallHandler callHandler = new JavascriptWebViewBridge.CallHandler() {
		@Override
		public void callHandler(String handlerName, JSONObject params, 
				String callbackId) {
			PLog.out(handlerName);
			callbackIds.put(handlerName, callbackId);
			handlerParams.put(handlerName, params);
			if(handlerName.equals(HANDLERNAME_MACHINECODE)){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("machinecode", DeviceIdentify.getDeviceId(getContext()));
				bridge.callback(callbackId, "0000", map);
			}else if(handlerName.equals(HANDLERNAME_APPINFO)){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("appupdate", AppInfo.hasAppUpdate?"1":"0");
				bridge.callback(callbackId, "0000", map);
			}else if(handlerName.equals(HANDLERNAME_DEVICEINFO)){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("os", "android");
				map.put("osver", android.os.Build.VERSION.RELEASE);
				map.put("appver", Utils.getAppVersionNoSuffix(getContext()));
				map.put("machinecode", DeviceIdentify.getDeviceId(getContext()));
				map.put("model", android.os.Build.MODEL);
				bridge.callback(callbackId, "0000", map);
			}else if(handlerName.equals(HANDLERNAME_CHAT)){
				// A missing senderid is replaced by the logged-in user's id and nickname. A
				// sendername sent without a senderid is overwritten in that case.
				String senderId = null;
				String senderName = null;
				String receiverId = null;
				String receiverName = null;
				try {
					if(params.has("senderid")){
						senderId = params.getString("senderid");
					}
					if(params.has("receiverid")){
						receiverId  = params.getString("receiverid");
					}
					if(params.has("sendername")){
						senderName  = params.getString("sendername");
					}
					if(params.has("receivername")){
						receiverName  = params.getString("receivername");
					}
				} catch (JSONException e) {
				}
				if(senderId == null){
					senderId = Configure.getLoginUid();
					senderName = Configure.getNickname();
				}
				// Replies "1000" when either id is missing or empty. Chatting with oneself also
				// replies "1000", after a toast.
				if(senderId == null || receiverId == null || senderId.length() == 0 || receiverId.length() == 0){
					bridge.callback(callbackId, "1000", null);
				}else if(senderId.equals(receiverId)){
					Toast.makeText(getContext(), "不能和自己聊天！", Toast.LENGTH_LONG).show();
					bridge.callback(callbackId, "1000", null);
				}else{
					Main.getInstance().openChatPage(senderId, receiverId, senderName, receiverName);
					bridge.callback(callbackId, "0000", null);
				}
			}else if(handlerName.equals(HANDLERNAME_LOGIN)){
				// The login listener looks up the callback id from the map when the result
				// arrives, not the callbackId parameter, so it answers the most recent login
				// request. Cancel replies "1001".
				final LoginPage loginPage = new LoginPage(getContext());
				loginPage.setOnLoginListener(new OnLoginListener() {
					@Override
					public void onCancel() {
						String js = callbackIds.get(HANDLERNAME_LOGIN);
						if(js != null){
							bridge.callback(js, "1001", null);
						} 
					}
					@Override
					public void onLogin() {
						// The order matters here. The popup is closed and Main is told of the
						// login first. Then updateJsLoginInfo refreshes
						// window.__YUE_APP_USER_INFO__ before the callback, so the page already
						// sees the new token when its callback runs.
						Main.getInstance().closePopupPage(loginPage);						
						Main.getInstance().onLogin();
						String js = callbackIds.get(HANDLERNAME_LOGIN);
						if(js != null){
							updateJsLoginInfo();
							HashMap<String, Object> loginInfo = new HashMap<String, Object>();
							loginInfo.put("token", Configure.getLoginToken());
							loginInfo.put("userid", Configure.getLoginUid());
							loginInfo.put("token_expirein", Configure.getLoginTokenExpireIn());
							bridge.callback(js, "0000", loginInfo);
						} 
					}
				});
				Main.getInstance().popupPage(loginPage);
			}else if(handlerName.equals(HANDLERNAME_LOGOUT)){
				// Only acknowledges the request. No native logout state changes here.
				bridge.callback(callbackId, "0000", null);
			}else if(handlerName.equals(HANDLERNAME_NETSTATUS)){
				// Reports "off" when there is no active network or it is not available. Any active
				// type other than Wi-Fi is reported as "mobile".
				String network = "off";
				ConnectivityManager connectivity = (ConnectivityManager)getContext()
			            .getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo info = connectivity.getActiveNetworkInfo();
	            if (info != null && info.isAvailable()) {
	            	int type = info.getType();
	            	switch (type) {
					case ConnectivityManager.TYPE_WIFI:
						network = "wifi";
						break;
					default:
						network = "mobile";
						break;
					}
	            }
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("type", network);
				bridge.callback(callbackId, "0000", map);
			}else if(handlerName.equals(HANDLERNAME_SHAREURL)){
				// Starts a share only when pic and url are present and platform is non-empty.
				// title and content may stay null. Each started platform replies later from its
				// own listener, keyed by the stored shareurl callback id.
				String title = null;
				String content = null;
				String pic = null;
				String url = null;
				String platform = null;
				try {
					if(params.has("title")){
						title = params.getString("title");
					}
					if(params.has("content")){
						content = params.getString("content");
					}
					if(params.has("pic")){
						pic = params.getString("pic");
					}
					if(params.has("url")){
						url = params.getString("url");
					}
					if(params.has("platform")){
						platform = params.getString("platform");
					}
				} catch (JSONException e) {
				}
				if(pic != null && url != null && platform != null && platform.length() > 0){
		        	// ShareReflect.getInstance returns an instance whose send listener is replaced
		        	// on every share. Each listener therefore checks the platform type it is given
		        	// before answering.
		        	if(platform.equals("qq")){
		        		ShareReflect shareReflect = ShareReflect.getInstance(getContext());
		        		shareReflect.setOnSendListener(new ShareReflect.OnSendListener() {
		        			@Override
		        			public void onSend(int type, boolean isSuccess, String message) {
		        				if (type == ShareReflect.PLATFORM_QQ) {
		        					String js = callbackIds.get(HANDLERNAME_SHAREURL);
		        					if (js != null) {
		        						if (isSuccess) {
		        							bridge.callback(js, "0000", null);
		        						}else {
		        							if (message == null) {
		        								message = "分享失败";
		        							}
		        							HashMap<String, Object> errorMap = new HashMap<String, Object>();
		        							errorMap.put("message", message);
		        							bridge.callback(js, "1000", errorMap);
		        						}
		        					}
		        				}
		        			}
		        		});
		        		shareReflect.shareToQQ(content, title, pic, url);
		        	} else if(platform.equals("qzone")){
		        		ShareReflect shareReflect = ShareReflect.getInstance(getContext());
		        		shareReflect.setOnSendListener(new ShareReflect.OnSendListener() {
		        			@Override
		        			public void onSend(int arg0, boolean isSuccess, String message) {
		        				if (arg0 == ShareReflect.PLATFORM_QZONE) {
		        					String js = callbackIds.get(HANDLERNAME_SHAREURL);
		        					if (js != null) {
		        						if (isSuccess) {
		        							bridge.callback(js, "0000", null);
		        						}else {
		        							if (message == null) {
		        								message = "分享失败";
		        							}
		        							HashMap<String, Object> errorMap = new HashMap<String, Object>();
		        							errorMap.put("message", message);
		        							bridge.callback(js, "1000", errorMap);
		        						}
		        					}
		        				}
		        			}
		        		});
		        		shareReflect.shareToQZone(content, title, pic, url);
					}else if(platform.equals("wxsession")){
						// Copied into finals so the download listener can use them. The image is
						// fetched with a size argument of 150 and scaled down only when either
						// side is over 150 pixels, for example a 600x300 bitmap. A failed download
						// replies "1000" with a message.
						final String shareContent = content;
						final String shareTitle = title;
						final String sharePic = pic;
						final String shareUrl = url;
						imageDownloader.dnImg(pic, 150, new DnImg.OnDnImgListener() {
							@Override
							public void onProgress(String url, int rate,
									int bytes) {
							}
							@Override
							public void onFinish(String url, String path, Bitmap bitmap) {
								if (bitmap != null) {
									Bitmap scaleBitmap = bitmap;
									if(bitmap.getWidth() > 150 || bitmap.getHeight() > 150)
									{
										scaleBitmap = Utils.scaleBitmap(bitmap, 150);
									}
									// The last argument is true for "wxsession" and false for
									// "wxtimeline". That flag is the only difference between the
									// two branches.
									shareBitmapToWx(scaleBitmap, shareContent, shareTitle, sharePic, shareUrl, true);
								}else {
									String js = callbackIds.get(HANDLERNAME_SHAREURL);
									if (js != null) {
										HashMap<String, Object> errorMap = new HashMap<String, Object>();
										errorMap.put("message", "分享失败");
										bridge.callback(js, "1000", errorMap);
									}
								}
							}
						});
					}else if(platform.equals("wxtimeline")){
						final String shareContent = content;
						final String shareTitle = title;
						final String sharePic = pic;
						final String shareUrl = url;
						imageDownloader.dnImg(pic, 150, new DnImg.OnDnImgListener() {
							@Override
							public void onProgress(String url, int rate,
									int bytes) {
							}
							@Override
							public void onFinish(String url, String path, Bitmap bitmap) {
								if (bitmap != null) {
									Bitmap scaleBitmap = bitmap;
									if(bitmap.getWidth() > 150 || bitmap.getHeight() > 150)
									{
										scaleBitmap = Utils.scaleBitmap(bitmap, 150);
									}
									shareBitmapToWx(scaleBitmap, shareContent, shareTitle, sharePic, shareUrl, false);
								}else {
									String js = callbackIds.get(HANDLERNAME_SHAREURL);
									if (js != null) {
										HashMap<String, Object> errorMap = new HashMap<String, Object>();
										errorMap.put("message", "分享失败");
										bridge.callback(js, "1000", errorMap);
									}
								}
							}
						});
					}else if(platform.equals("sina")){
						final String shareContent = content;
						// The "sina" share needs a local file path rather than a bitmap, so the
						// image is downloaded as a file. The share itself is posted through
						// handler to run on the page's looper thread.
						imageDownloader.dnFile(pic, new DnReq.OnDnListener() {
							@Override
							public void onProgress(String url, int rate, int bytes) {
							}
							@Override
							public void onFinish(String url, String path) {
								if (path != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											ShareReflect shareReflect = ShareReflect.getInstance(getContext());
											shareReflect.setOnSendListener(new ShareReflect.OnSendListener() {
												@Override
												public void onSend(int arg0, boolean isSuccess, String message) {
													if (arg0 == ShareReflect.PLATFORM_SINA) {
														String js = callbackIds.get(HANDLERNAME_SHAREURL);
														if (js != null) {
															if (isSuccess) {
																bridge.callback(js, "0000", null);
															}else {
																if (message == null) {
																	message = "分享失败";
																}
																HashMap<String, Object> errorMap = new HashMap<String, Object>();
																errorMap.put("message",message);
																bridge.callback(js, "1000", errorMap);
															}
														}
													}
												}
											});
											shareReflect.shareToSina(shareContent, path);
										}
									});
								}else {
									String js = callbackIds.get(HANDLERNAME_SHAREURL);
									if (js != null) {
										HashMap<String, Object> errorMap = new HashMap<String, Object>();
										errorMap.put("message", "分享失败");
										bridge.callback(js, "1000", errorMap);
									}
								}
							}
						});
					}
				}else {
					HashMap<String, Object> errorMap = new HashMap<String, Object>();
					errorMap.put("message", "分享失败");
					bridge.callback(callbackId, "1000", errorMap);
				}
			}else if(handlerName.equals(HANDLERNAME_SHARECARD)){

				// Only a non-empty pic is required. "0000" is returned as soon as the share dialog
				// opens. The share's own outcome reaches the page later through
				// buildShareCallbackScript, not through this callback id.
				String title = null;
				String content = null;
				String pic = null;
				String url = null;
				String qrcodeurl = null;
				String sina_content = null;
				try {
					if(params.has("title")){
						title = params.getString("title");
					}
					if(params.has("content")){
						content = params.getString("content");
					}
					if(params.has("pic")){
						pic = params.getString("pic");
					}
					if(params.has("url")){
						url = params.getString("url");
					}
					if(params.has("qrcodeurl")){
						qrcodeurl = params.getString("qrcodeurl");
					}
					if(params.has("sinacontent")){
						sina_content = params.getString("sinacontent");
					} if(params.has("userid")){
						params.getString("userid");
					} if(params.has("jscbfunc")){
						params.getString("jscbfunc");
					} if(params.has("sourceid")){
						params.getString("sourceid");
					}
				} catch (JSONException e) {
				}
				if (pic != null && pic.length() > 0) {
					showShareDialog(title, content, sina_content, pic, url,qrcodeurl);
					bridge.callback(callbackId, "0000", null);
				}else {
					bridge.callback(callbackId, "1000", null);
				}

			}else if(handlerName.equals(HANDLERNAME_BINDACCOUNT)){
				// Binding uses a new ShareReflect instance rather than the shared one. Only
				// "qzone" and "sina" start a binding. Its result replies "1000" when no access
				// token came back, and otherwise "0000" with the token, its expiry and the uid.
				String platform = null;
				try {
					platform = params.getString("platform");
				} catch (JSONException e) {
				}
				if(platform != null){
					ShareReflect share = new ShareReflect(getContext());
			        share.setOnBindListener(new ShareReflect.OnBindListener() {
			        	@Override
			        	public void onBind(int arg, String uid, String access_token, String refresh_token, String expires_in,
			        			String scope, String value) {
			        		String js = callbackIds.get(HANDLERNAME_BINDACCOUNT);
			        		if(js != null){
			        			if(access_token == null){
			        				bridge.callback(js, "1000", null);
			        			}else{
			        				HashMap<String, Object> bindInfo = new HashMap<String, Object>();
			        				bindInfo.put("token", access_token);
			        				bindInfo.put("expires_in", expires_in);
			        				bindInfo.put("uid", uid);
			        				bridge.callback(js, "0000", bindInfo);
			        			}
			        		} 
			        	}
			        	@Override
			        	public void onCancel(int arg) {
			        		String js = callbackIds.get(HANDLERNAME_BINDACCOUNT);
			        		if(js != null){
			        			bridge.callback(js, "1000", null);
			        		} 
			        	}
			        });
			        if(platform.equals("qzone")){
			        	share.bindQZone();
			        }else if(platform.equals("sina")){
			        	share.bindSina();
			        }
				}
			}else if(handlerName.equals(HANDLERNAME_PAY)){
				// YYPay.startPay reports every outcome as "0000" carrying the pay code, msg and
				// data. The page must read "code" to learn the pay result. A missing pay_url
				// replies "1000".
				String payUrl = null;
				try {
					payUrl = params.getString("pay_url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(payUrl != null){
					Activity activity = (Activity) getContext();
					YYPay.startPay(activity, payUrl, new OnPayFinishListener() {
						@Override
						public void onPayFinish(final int code, final String msg, final String data) {
							HashMap<String, Object> payInfo = new HashMap<String, Object>();
							payInfo.put("code", code);
							payInfo.put("msg", msg);
							payInfo.put("callback_data", data);
							bridge.callback(callbackId, "0000", payInfo);

							JSONQuery jobj = new JSONQuery(data);
							// Pay code 1 also fires the PAY_FINISH event, with the
							// order_return_url value parsed out of the callback data.
							if(code == 1){
								String payment_no =  jobj.getString("order_return_url");
								Event.sendEvent(EventId.PAY_FINISH, payment_no);
							}

							if(msg != null && msg.length() > 0){
								Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
							}
						}
					});
				}else{
					bridge.callback(callbackId, "1000", null);
				}
			}else if(handlerName.equals(HANDLERNAME_CAMERA)){
				// Makes sure the cache directory exists and removes the old temp photo before
				// launching the camera with EXTRA_OUTPUT. The reply comes from onActivityResult_2
				// under CAMERA_RESULTCODE. It uses the params stored above to choose the output
				// format.
				File test = new File(Utils.getSdcardPath()+"/Dowhat/appdata/cache");
				if(!test.exists()){
					test.mkdirs();
				}
				File testimg = new File(tempImagePath);
				if(testimg.exists()){
					testimg.delete();
				}
				Uri uri = Uri.fromFile(new File(tempImagePath));
				Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
				in.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
				in.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				try {
					((Activity) getContext()).startActivityForResult(in,CAMERA_RESULTCODE);
				} catch (Exception e) {
					bridge.callback(callbackId, "1000", null);
				}
			}else if(handlerName.equals(HANDLERNAME_LOGININFO)){
				// Answers with the login uid and location id from Configure, with no further
				// checks.
				HashMap<String, Object> loginInfo = new HashMap<String, Object>();
				loginInfo.put("pocoid", Configure.getLoginUid());
				loginInfo.put("locationid", Configure.getLocationId());
				bridge.callback(callbackId, "0000", loginInfo);
			}else if(handlerName.equals(HANDLERNAME_CHATINFO)){
				// The unread count is sent as a string, for example 3 becomes "3".
				String loginUid = Configure.getLoginUid();
				int unread_count = MQTTChat.getUnreadMsgCount(loginUid);
				HashMap<String, Object> chatInfo = new HashMap<String, Object>();
				PLog.out("unread_msgcount:"+unread_count);
				chatInfo.put("unread_msgcount", ""+unread_count);
				bridge.callback(callbackId, "0000", chatInfo);
			}else if(handlerName.equals(HANDLERNAME_CLOSE)){
				// The popup is closed before the callback is sent, so the callback runs on a page
				// that is already leaving.
				Main.getInstance().closePopupPage(WebViewPage.this);
				bridge.callback(callbackId, "0000", null);
			}else if(handlerName.equals(HANDLERNAME_GETGPS)){
				LocationReader lr = new LocationReader();
				lr.getLocation(getContext(), new LocationReader.OnLocationListener() {
					@Override
					public void onComplete(double longitude, double latitude, int status) {
						// Success needs no error status and both coordinates strictly above zero.
						// Any negative or zero coordinate, for example a longitude of -0.1,
						// replies "1000". A timeout replies "1001".
						if(status == LocationReader.ERROR_NOERROR && longitude > 0 && latitude > 0){
							HashMap<String, Object> gpsInfo = new HashMap<String, Object>();
							gpsInfo.put("long", ""+longitude);
							gpsInfo.put("lat", ""+latitude);
							bridge.callback(callbackId, "0000", gpsInfo);
						}else if(status == LocationReader.ERROR_TIMEOUT){
							bridge.callback(callbackId, "1001", null);
						}else{
							bridge.callback(callbackId, "1000", null);
						}
					}
				});
			}else if(handlerName.equals(HANDLERNAME_UPLOADPIC)){
				// A max_selection of -1 marks the value as absent and becomes 1. Only an src_opts
				// of "camera_album" offers a choice between album and camera. Every other value
				// opens the photo picker directly.
				int max_selection = -1;
				String src_opts = null;
				try {
					if(params.has("max_selection")){
						max_selection = params.getInt("max_selection");
					}
					if(params.has("src_opts")){
						src_opts = params.getString("src_opts");
					}
				} catch (JSONException e) {

				}
				if(max_selection == -1)
					max_selection = 1;
				if (src_opts!=null && src_opts.equals("camera_album")) {
					final int maxCount = max_selection;
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setItems(new String[]{"从相册选","拍一张"}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:
									openPhotoPicker(maxCount);
									break;
								case 1:
									openCameraForUpload();
									break;
								default:
									break;
							}
						}
					});
					builder.setTitle("选择图片来源");
					AlertDialog dlg = builder.create();
					// Dismissing the source chooser without a pick replies "1001".
					dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							String js = callbackIds.get(HANDLERNAME_UPLOADPIC);
							if(js != null){
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("message", "user cancel upload");
								bridge.callback(js, "1001", null);
							}
						}
					});
					dlg.show();

				}else {
					openPhotoPicker(max_selection);
				}
			}else if(handlerName.equals(HANDLERNAME_IMAGEBROWSER)){
				// Entries without "url" are skipped. An entry that has "url" but no "text" throws,
				// which ends the loop and keeps only the entries collected so far.
				JSONArray imgArray = null;
				ArrayList<ImageStore.ImageInfo> al_imgInfo = new ArrayList<ImageStore.ImageInfo>();
				int curIndex = 0;
				try {
					if(params.has("index")){
						curIndex = params.getInt("index");
					}
					if(params.has("img_arr")){
						imgArray = params.getJSONArray("img_arr");
						for (int i = 0; i<imgArray.length(); i++) {
							JSONObject obj = (JSONObject) imgArray.get(i);
							String image = null;
							String describe = null;
							if(obj.has("url")){
								ImageStore.ImageInfo imgInfo = new ImageStore.ImageInfo();
								image = obj.getString("url");
								imgInfo.image = image;
								describe = obj.getString("text");
								imgInfo.describe = describe;
								al_imgInfo.add(imgInfo);
							}
						}
					}
				}
				catch (JSONException e) {
				}
				if(al_imgInfo.size()>0){

					// Clamps the start index into range. With 5 images, an index of 7 gives a diff
					// of 2 and becomes 4, and an index of -3 becomes 0.
					int diff = curIndex - al_imgInfo.size();
					if(curIndex < 0){
						curIndex = 0;
					}else if(diff >= 0){
						curIndex = al_imgInfo.size() - 1;
					}

					String cacheDir = Utils.getSdcardPath()+"/Dowhat/local/pageimgcache";
					ImageBrowserNoTitle imgBrowser = new ImageBrowserNoTitle(getContext());
					imgBrowser.setDownloadDir(cacheDir);
					ImageStore.ImageInfo[] images =al_imgInfo.toArray(new ImageStore.ImageInfo[al_imgInfo.size()]);
					imgBrowser.setImages(images, curIndex);
					Main.getInstance().popupPage(imgBrowser);
				}
			}else if(handlerName.equals(HANDLERNAME_CALLPHONE)){
				String phone = "";
				try {
					phone = params.getString("number");
				} catch (JSONException e) {
				}
				if(phone != null && phone.length() > 0){
					try {
						// ACTION_DIAL only opens the dialer with the number filled in. The reply
						// is "0000" whether or not a number was given or the dialer could start.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
						getContext().startActivity(intent);
					} catch (Exception e) {
					}
				}
				bridge.callback(callbackId, "0000", null);
			}else if(handlerName.equals(HANDLERNAME_OPENLINK)){
				String url = "";
				try {
					url = params.getString("url");
				} catch (JSONException e) {
				}
				if(url != null && url.length() > 0){
					// Main handles the link. The reply is "0000" even when the url is empty.
					Main.getInstance().openLink(url);
				}
				bridge.callback(callbackId, "0000", null);
			}else if(handlerName.equals(HANDLERNAME_PAGEREADY)){
				String pageUrl = null;
				try {					
					pageUrl = params.getString("page");
				} catch (JSONException e) {
				}
				// Lets the page end a navigateTo wait early, before the 2-second fallback timer
				// fires.
				notifyNavigateComplete(pageUrl);
				bridge.callback(callbackId, "0000", null);
			}else if(handlerName.equals(HANDLERNAME_SHOWBOTTOMBAR)){
				boolean show = true;
				try {
					// "1" shows the bar and any other string hides it. A missing key throws, which
					// leaves show at true. Visibility changes only when it differs from the
					// current state.
					String showValue = params.getString("show");
					if(showValue != null){
						show = showValue.equals("1");
					}else{
						show = true;
					}
				} catch (JSONException e) {
				}
				if(show && bottomBar.getVisibility() != View.VISIBLE){
					bottomBar.setVisibility(View.VISIBLE);
				}else if(!show && bottomBar.getVisibility() != View.GONE){
					bottomBar.setVisibility(View.GONE);
				}
				bridge.callback(callbackId, "0000", null);
			}else if(handlerName.equals(HANDLERNAME_SHOWTOPBAR)){
				int type = -1;
				try {
					String value = params.getString("type");
					if (value != null) {
						// A missing or non-numeric type stays at -1 and leaves the top bar
						// unchanged. The numbers that are accepted are laid out by showTopBar.
						int intVal = Integer.parseInt(value);
						type = intVal;
					}else {
						type = -1;
					}
				} catch (Exception e) {
				}
				if(type != -1){
					showTopBar(type);
				}
				bridge.callback(callbackId, "0000", null);
			}else if(handlerName.equals(HANDLERNAME_PAYFINISH)){
				Event.sendEvent(EventId.PAY_FINISH);
				bridge.callback(callbackId, "0000", null);
			}
			else if(handlerName.equals(HANDLERNAME_ORDERCREATED)){
				Event.sendEvent(EventId.ORDER_CREATED);
				bridge.callback(callbackId, "0000", null);
			}else if(handlerName.equals(HANDLERNAME_SETBRIGHTNESS)) {
				int value = -1;
				try {
					String valueStr = params.getString("value");
					if (valueStr != null) {
						// The value is a 0–255 string that setBrightness maps to a fraction, for
						// example "128" becomes about 0.502. An unparsable value leaves brightness
						// unchanged.
						value = Integer.parseInt(valueStr);
					} else {
						value = -1;
					}
				} catch (Exception e) {
				}
				if(value != -1){
					setBrightness(value);
				}
				bridge.callback(callbackId, "0000", null);
			}
			else if(handlerName.equals(HANDLERNAME_RESETBRIGHTNESS)){
				restoreScreenBrightness();
				bridge.callback(callbackId, "0000", null);
			}
			else if(handlerName.equals(HANDLERNAME_BACK)){
				if (webView != null){
					// Setting exitRequested first makes onBack skip the page's AppCanPageBack
					// check for this back press.
					exitRequested = true;
					((Activity) getContext()).onBackPressed();
					bridge.callback(callbackId, "0000", null);
				}
			}
			else if(handlerName.equals(HANDLERNAME_CLOSELOADING)){

				// Hides the loading tips at the page's request, without waiting for onPageFinish.
				if(statusTips != null)
					statusTips.setVisibility(GONE);
				bridge.callback(callbackId, "0000", null);
			}



		}
	};

	/**
	 * Turns the share SDK's error code into a status string: 0 becomes "1", -2 becomes "-4", and
	 * everything else becomes "-3". On "1" it queries the pay result over the network on a new
	 * thread, using the stored id as the payment number.
	 */
	class WxCallHandler implements SendWXAPI.WXCallListener{
		private String callbackId = null;
		public WxCallHandler(String callbackId) {
			this.callbackId = callbackId;
		}
		@Override
		public void onCallFinish(final int errCode) {
			new Thread(new Runnable() {
				@Override
				public void run() {

					final String data = callbackId;
					String result = "";
					switch (errCode) {
						case 0:
							result = "1";
							break;
						case -2:
							result = "-4";
							break;
						case -4:
						default:
							result = "-3";
							break;
					}

					if (result.equals("1")) {
						queryPayResult(data);
					}


					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
						}
					});

				}
			}).start();
		}
	}

	/**
	 * Handler names that callHandler compares by exact string equality. A name only gets answered
	 * if callHandler has a matching branch for it.
	 */
	public static final String HANDLERNAME_MACHINECODE = "poco.yuepai.info.machinecode";
	public static final String HANDLERNAME_APPINFO = "poco.yuepai.info.app";
	public static final String HANDLERNAME_DEVICEINFO = "poco.yuepai.info.device";
	public static final String HANDLERNAME_CHAT = "poco.yuepai.function.chat";
	public static final String HANDLERNAME_LOGIN = "poco.yuepai.function.openloginpage";
	public static final String HANDLERNAME_LOGOUT = "poco.yuepai.function.logout";
	public static final String HANDLERNAME_NETSTATUS = "poco.yuepai.info.netstatus";
	public static final String HANDLERNAME_SHAREURL = "poco.yuepai.function.shareurl";
	public static final String HANDLERNAME_SHARECARD = "poco.yuepai.function.sharecard";
	public static final String HANDLERNAME_BINDACCOUNT = "poco.yuepai.function.bind_account";
	public static final String HANDLERNAME_PAY = "poco.yuepai.function.pay";
	public static final String HANDLERNAME_CAMERA = "poco.yuepai.function.camera";
	public static final String HANDLERNAME_LOGININFO = "poco.yuepai.info.login";
	public static final String HANDLERNAME_CHATINFO = "poco.yuepai.info.chat";
	public static final String HANDLERNAME_CHOOSECITY = "poco.yuepai.function.selectcity";
	public static final String HANDLERNAME_DEBUG = "poco.yuepai.function.debug";
	public static final String HANDLERNAME_CLOSE = "poco.yuepai.function.close";
	public static final String HANDLERNAME_GETGPS = "poco.yuepai.function.getgps";
	
	public static final String HANDLERNAME_SETSETTING = "poco.yuepai.function.setting";
	public static final String HANDLERNAME_GETSETTING = "poco.yuepai.info.setting";
	public static final String HANDLERNAME_EVENTTJ = "poco.yuepai.function.eventtongji";
	public static final String HANDLERNAME_MODULETJ = "poco.yuepai.function.moduletongji";
	public static final String HANDLERNAME_IMAGEBROWSER = "poco.yuepai.function.show_album_imgs";
	public static final String HANDLERNAME_UPLOADPIC = "poco.yuepai.function.uploadpic";
	public static final String HANDLERNAME_CLEARCACHE = "poco.yuepai.function.clearcache";
	public static final String HANDLERNAME_QRCODESCAN = "poco.yuepai.function.qrcodescan";
	public static final String HANDLERNAME_QRCODESHOW = "poco.yuepai.function.qrcodeshow";
	public static final String HANDLERNAME_CALLPHONE = "poco.yuepai.function.callphone";
	public static final String HANDLERNAME_OPENLINK = "poco.yuepai.function.openlink";
	public static final String HANDLERNAME_PAGEREADY = "poco.yuepai.function.notifypageready";
	public static final String HANDLERNAME_OPENCHATLIST = "poco.yuepai.function.openchatlist";
	public static final String HANDLERNAME_SWITCHTOPAGE = "poco.yuepai.function.switchtopage";
	public static final String HANDLERNAME_SHOWBOTTOMBAR = "poco.yuepai.function.showbottombar";
	public static final String HANDLERNAME_SHOWTOPBAR = "poco.yuepai.function.showtopbar";
	public static final String HANDLERNAME_PAYFINISH = "poco.yuepai.function.payfinish";
	public static final String HANDLERNAME_ORDERCREATED = "poco.yuepai.function.ordercreated";
	public static final String HANDLERNAME_TTPAYFINISH = "poco.yuepai.function.ttpayfinish";
	public static final String HANDLERNAME_PAYBY = "poco.yuepai.function.payby";
	public static final String HANDLERNAME_SETBRIGHTNESS = "poco.yuepai.function.setscreenbrightness";
	public static final String HANDLERNAME_RESETBRIGHTNESS = "poco.yuepai.function.resetscreenbrightness";
	public static final String HANDLERNAME_BACK = "poco.yuepai.function.back";
	public static final String HANDLERNAME_CLOSELOADING = "poco.yuepai.function.closeloading";


	/**
	 * Builds a white vertical wrapper holding the top bar and then the WebView. The bottom bar and
	 * status tips are added straight to the page, so they sit over the wrapper. It then configures
	 * the WebView, connects the bridge, and starts in top bar layout 2.
	 */
	@SuppressLint("JavascriptInterface")
	private void initViews(Context context){
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.setBackgroundColor(0xffffffff);
		addView(wrapper, params);

		//top bar.
		params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topBar = new TopBar(context);
		topBar.setId(Utils.generateViewId());
		wrapper.addView(topBar, params);
		topBar.setVisibility(GONE);

		//back button.
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		backButton.setOnClickListener(clickListener);
		topBar.addView(backButton, params);
		// The back button gets an id because the type-2 layout places the close button RIGHT_OF
		// it.
		backButton.setId(Utils.generateViewId());

		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		closeButton = new ImageButton(getContext());
		((ImageButton)closeButton).setButtonImage(R.drawable.webview_closebtn1_normal, R.drawable.webview_closebtn1_press);
		closeButton.setOnClickListener(clickListener);
		topBar.addView(closeButton, params);


		params = new LayoutParams(Utils.getRealPixel2(500), LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(context);
		titleView.setSingleLine();
		titleView.setTextColor(0xff000000);
		titleView.setTextSize(18);
		titleView.setText("");
		titleView.setGravity(Gravity.CENTER);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		topBar.addView(titleView, params);
		
		params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(102));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar = new IndexPage.BottomNavigationBar(context);
		addView(bottomBar, params);
		bottomBar.setId(Utils.generateViewId());

		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(context);
		statusTips.setId(Utils.generateViewId());
		addView(statusTips, params);
		statusTips.setVisibility(View.GONE);

		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webView = new WebView(context);
		wrapper.addView(webView, params);
		Main.getInstance().proxySetting(webView);
		
        String appCachePath = context.getDir("webcache", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setAppCachePath(appCachePath);
        // Caps the app cache at 1024*1024*20 = 20,971,520 bytes.
        webView.getSettings().setAppCacheMaxSize(1024*1024*20);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        String databasePath = context.getDir("webdatabase", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSaveFormData(true);
		webView.getSettings().setSavePassword(true);
        // Appends " xkpro/" with the app version and " IMEI/" with the device id to the default
        // user agent, so server and page can tell requests from this app.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString()+" xkpro/"+Utils.getAppVersionNoSuffix(getContext())+" IMEI/"+Utils.getImei());
        webView.requestFocus();
        // The bridge delivers every JavaScript call to callHandler. The login info is pushed at
        // page start and again at finish, so the variable is also set in the document that
        // finishes loading.
        bridge = new JavascriptWebViewBridge(context, webView);
        bridge.setCallHandler(callHandler);
        bridge.setPageLoadListener(new JavascriptWebViewBridge.OnPageLoadListener() {
			@Override
			public void onPageStarted(String url) {
                showLoading();
				updateJsLoginInfo();
			}
			@Override
			public void onPageFinish(String url) {
				statusTips.setVisibility(View.GONE);
				// Clears history only after the new page has finished loading, so the history that
				// gets cleared includes the pages before it.
				if(clearHistoryPending){
					clearHistory();
					clearHistoryPending = false;
				}
				if (titleView != null) {
					titleView.setText(webView.getTitle());
				}
				updateJsLoginInfo();
			}
		});
        // Makes the bridge reachable from page script as window.wst.
        webView.addJavascriptInterface(bridge, "wst");  
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebChromeClient(new FileChooserChromeClient());

        webView.setDownloadListener(new DownloadListener() {  
            public void onDownloadStart(String url, String userAgent,  
                    String contentDisposition, String mimetype,  
                    long contentLength) {  
                // Downloads are not handled here. The URL is handed to whatever app resolves
                // ACTION_VIEW.
                Uri uri = Uri.parse(url); 
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
                getContext().startActivity(intent);  
            }  
        }); 

        // Must run before any setscreenbrightness request. Both brightness methods compare against
        // the value saved here.
        saveScreenBrightness();

		showTopBar(2);
	}
	
    /**
     * The openFileChooser methods carry no override annotation. Older WebView builds call them by
     * name. Each one stores its callback in mUploadMessage and starts a chooser under
     * FILECHOOSER_RESULTCODE, and onActivityResult_2 completes the request.
     */
    private class FileChooserChromeClient extends WebChromeClient {
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        	PLog.out("openFileChooser");
        	mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // This overload always asks for images. The other two use the acceptType the page
            // gave, and the third ignores capture.
            i.setType("image/*");
            ((Activity) getContext()).startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        	PLog.out("openFileChooser:" + acceptType);
        	mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(acceptType);
            ((Activity) getContext()).startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        	PLog.out("openFileChooser:" + acceptType);
        	mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(acceptType);
            ((Activity) getContext()).startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

		/**
		 * Returning true tells the WebView that the app shows the dialog itself. The page's alert
		 * call waits until result.confirm or result.cancel is called, which happens on OK or when
		 * the dialog is cancelled.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final android.webkit.JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(WebViewPage.this.getContext());
			final AlertDialog dlg = builder.create();
			dlg.setTitle("提示");
			dlg.setMessage(message);
			dlg.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			dlg.show();
			return true;
		}

		/**
		 * Logs the message and keeps the default WebView behavior.
		 */
		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			PLog.out("onJsBeforeUnload:"+message);
			return super.onJsBeforeUnload(view, url, message, result);
		}


		/**
		 * OK confirms. Cancel and dismissing the dialog both cancel, so page script sees confirm()
		 * return false in both cases.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			PLog.out("onJsConfirm:"+message);
			AlertDialog.Builder builder = new AlertDialog.Builder(WebViewPage.this.getContext());
			final AlertDialog dlg = builder.create();
			dlg.setTitle("提示");
			dlg.setMessage(message);
			dlg.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			dlg.show();
			return true;
		}

		/**
		 * Prompt and timeout only log and keep the default behavior.
		 */
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			PLog.out("onJsPrompt:"+message);
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public boolean onJsTimeout() {
			PLog.out("onJsTimeout");
			return super.onJsTimeout();
		}


		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
		
		/**
		 * Updates the top bar title as soon as the document title is known. onPageFinish sets it
		 * again from getTitle.
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (titleView != null) {
				titleView.setText(title);
			}
			
			super.onReceivedTitle(view, title);
		}
    }

	/**
	 * One-shot: the listener is cleared after it is called, so whichever caller comes second does
	 * nothing.
	 */
	private void notifyNavigateComplete(String url){
		if(navigateListener != null){
			navigateListener.onNavigateComplete(url);
			navigateListener = null;
		}
	}
	
	/**
	 * Every constructor runs initViews, so all views and the bridge exist before any other method
	 * is called.
	 */
	public WebViewPage(Context context) {
		super(context);
		initViews(context);
	}
	
	public WebViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public WebViewPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	/**
	 * Opens the share popup. When its result arrives, the popup is closed and the page's
	 * SHARE_INFO.success callback is run, and the value it returns is ignored. The popup's refresh
	 * request reloads the WebView.
	 */
	private void showShareDialog(String title, String content, String sina_content, String imgUrl, String url, String qrcodeurl){
		final SharePage sharePage = new SharePage(getContext());
		sharePage.setShareParams(title, content, sina_content,imgUrl, url,qrcodeurl ,null);
		Main.getInstance().popupPage(sharePage);
		sharePage.setOnWebViewShareCallBackListener(new SharePage.OnWebViewShareCallBackListener() {
			@Override
			public void onShareCallBack(boolean isSuccess, String msg, String type) {
				Main.getInstance().closePopupPage(sharePage);
				String js = buildShareCallbackScript(isSuccess, msg, type);
				bridge.getJsValue(js, new JavascriptWebViewBridge.GetJsValueListener() {
					@Override
					public void onGetJsValue(String result) {
					}
				});
			}
		});
		sharePage.setOnRefreshListener(new SharePage.OnWebViewRefreshkListener() {
			@Override
			public void onRefresh() {
				webView.reload();
			}
		});
	}

	/**
	 * Sends the bitmap through the shared ShareReflect instance. The listener answers the stored
	 * shareurl callback only for the Weixin platform type.
	 */
	private void shareBitmapToWx(Bitmap bitmap, String content, String title, String pic, String url, boolean isSession){
		ShareReflect shareReflect = ShareReflect.getInstance(getContext());
		shareReflect.setOnSendListener(new ShareReflect.OnSendListener() {
			@Override
			public void onSend(int type, boolean isSuccess, String message) {
				if (type == ShareReflect.PLATFORM_WEIXIN) {
					String js = callbackIds.get(HANDLERNAME_SHAREURL);
					if (isSuccess) {
						bridge.callback(js, "0000", null);
					}else {
						if (message == null) {
							message = "分享到微信失败";
						}
						HashMap<String, Object> errorMap = new HashMap<String, Object>();
						errorMap.put("message", message);
						bridge.callback(js, "1000", errorMap);
					}
				}
			}
		});
		shareReflect.shareUrlToWx(bitmap, url, content, title, isSession);
	}
	
	/**
	 * Builds a self-calling script that passes the share result to
	 * window.__YUEYUE__APP__.SHARE_INFO.success when that is a function. For example, true, "ok"
	 * and "wx" give an object with code "1", message "ok" and share_type "wx".
	 */
	private String buildShareCallbackScript(boolean isSuccess, String msg, String type){
		String js_pre = "(function(){";
		js_pre += "if(window.__YUEYUE__APP__.SHARE_INFO && window.__YUEYUE__APP__.SHARE_INFO ";
		js_pre += "&&  " + "typeof window.__YUEYUE__APP__.SHARE_INFO.success == 'function') {";
		js_pre += " var obj = new Object();obj.code = \"" + (isSuccess?1:0) + "\";";
		js_pre += "obj.message = \"" + msg + "\";";
		js_pre +="obj.share_type = \"" +type +"\";";
		js_pre += " window.__YUEYUE__APP__.SHARE_INFO.success(obj);}})()";
		return js_pre;
	}

	/**
	 * The pending file chooser callback. It is answered once in onActivityResult_2 and then set to
	 * null.
	 */
	public ValueCallback<Uri> mUploadMessage;
	
	/**
	 * Key events are not consumed, so the activity's default handling applies.
	 */
	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
	
	/**
	 * Returns whether this page consumed the result. The return value comes from the early returns
	 * or the handled flag. Each request code answers the callback id stored for its handler.
	 */
	@Override 
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent intent) { 
		boolean handled = false;
	    if(requestCode==FILECHOOSER_RESULTCODE) { 
	        if (null == mUploadMessage)
	            return false;
	        // Delivers null for a cancel or an empty result, so the WebView's pending chooser
	        // request still completes.
	        Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
	                : intent.getData();
	        mUploadMessage.onReceiveValue(result);
	        mUploadMessage = null;
	        handled = true;
	    }else if(requestCode==QRCODESCAN_RESULTCODE){
			String js = callbackIds.get(HANDLERNAME_QRCODESCAN);
			// Without a stored qrcodescan id there is no one to answer, but the result still
			// counts as handled.
			if(js == null){
				return true;
			}
			if(intent != null && resultCode == Activity.RESULT_OK){
				Bundle bundle = intent.getExtras();  
				if(bundle != null){
					String result = bundle.getString("result");
					HashMap<String, Object> scanInfo = new HashMap<String, Object>();
					scanInfo.put("scanresult", result);
					bridge.callback(js, "0000", scanInfo);
					return true;
				}
			}
			bridge.callback(js, "1000", null);
			handled = true;
		}else if(requestCode == CAMERA_RESULTCODE){
			File tmp = new File(tempImagePath);
			if (resultCode == Activity.RESULT_OK && tmp.exists()) {
				// Only a stored format of "base64" gives a success reply. Any other or missing
				// format falls through to the "1000" reply below, even when the photo exists.
				JSONObject object = handlerParams.get(HANDLERNAME_CAMERA);
				String callData = null ;
				if (object != null) {
					try {
						callData = object.getString("format");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(callData != null && callData.equals("base64")){
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					mProgressDialog = ProgressDialog.show(getContext(), "", "正在处理图片...");
					// Captured locally so the posted runnable dismisses this exact dialog and
					// clears the field only if no newer dialog has replaced it.
					final ProgressDialog dialog = mProgressDialog;
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendCameraImageBase64(tempImagePath);
							handler.post(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();
									if (mProgressDialog == dialog) {
										mProgressDialog = null;
									}
								}
							});
						}
					}).start();
					return true;
				}
			}
			String js = callbackIds.get(HANDLERNAME_CAMERA);
			bridge.callback(js, "1000", null);
			handled = true;
		}else if(requestCode == UPLOAD_RESULTCODE){
			File tmp = new File(tempImagePath);
			// A photo taken for upload goes on to processUploadImages. A cancel or a missing file
			// replies "1000" to the uploadpic callback.
			if (resultCode == Activity.RESULT_OK && tmp.exists()) {
				processUploadImages(new String[]{tempImagePath});
				handled =  true;
			}else {
				String js = callbackIds.get(HANDLERNAME_UPLOADPIC);
				bridge.callback(js, "1000", null);
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Reads the current window attribute, which is -1 while no override has been set.
	 */
	private void saveScreenBrightness(){
		originalBrightness = ((Activity) getContext()).getWindow().getAttributes().screenBrightness;
	}

	/**
	 * Runs on a worker thread. It decodes with a bound of 800, scales to 800, encodes as JPEG at
	 * quality 100, and sends the Base64 text. Base64.DEFAULT inserts line breaks. Any decode or
	 * encode failure replies "1000".
	 */
	private void sendCameraImageBase64(String path){
		String js = callbackIds.get(HANDLERNAME_CAMERA);
		if(js != null){
			Bitmap bitmap = Utils.decodeFile(path, 800);
			if(bitmap != null){
				System.gc();
				bitmap = Utils.scaleBitmap(bitmap, 800);
				if(bitmap != null){
					System.gc();
					try {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						String base64 = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
						out.close();
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("imgbase64", base64);
						bridge.callback(js, "0000", map);
						return;
					} catch (Exception e) {
					}
				}
			}
			bridge.callback(js, "1000", null);
		}
	}

	private void restoreScreenBrightness(){
		// Restores only when a non-zero value was saved by saveScreenBrightness.
		if(Math.abs(originalBrightness) > 0){
			Activity activity = (Activity) getContext();
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.screenBrightness = originalBrightness;
			activity.getWindow().setAttributes(lp);
		}
	}

	private void setBrightness(int value){
		if(Math.abs(originalBrightness) > 0){
			Activity activity = (Activity) getContext();
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			// Maps 0–255 onto the window's 0–1 range, so 255 gives 1.0 and 51 gives 0.2.
			lp.screenBrightness = value / 255f;
			activity.getWindow().setAttributes(lp);
		}
	}

	/**
	 * Same camera launch as the camera handler, but under UPLOAD_RESULTCODE, so the photo goes to
	 * the upload path. A launch failure replies "1000" to uploadpic.
	 */
	private void openCameraForUpload(){
		File test = new File(Utils.getSdcardPath()+"/Dowhat/appdata/cache");
		if(!test.exists()){
			test.mkdirs();
		}
		File testimg = new File(tempImagePath);
		if(testimg.exists()){
			testimg.delete();
		}
		Uri uri = Uri.fromFile(new File(tempImagePath));
		Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		in.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
		in.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		try {
			((Activity) getContext()).startActivityForResult(in,UPLOAD_RESULTCODE);
		} catch (Exception e) {
			String js = callbackIds.get(HANDLERNAME_UPLOADPIC);
			bridge.callback(js, "1000", null);
		}
	}

	/**
	 * Single mode is used for a max of 1 or less, and multi mode above that. Cancelling replies
	 * "1001". On a choice, only the first image is checked for existing with a non-zero length
	 * before every path is passed on for upload.
	 */
	private void openPhotoPicker(int max_selection){
		final PhotoPickerPage picker = new PhotoPickerPage(getContext());
		picker.setChooseMaxNumber(max_selection);
		picker.setDataType(PhotoPickerPage.DATA_IMAGE);
		picker.setOkBtnText("开始上传");
		if (max_selection>1) {
			picker.setMode(PhotoPickerPage.MODE_MULTI);
		}else {
			picker.setMode(PhotoPickerPage.MODE_SINGLE);
		}
		picker.setOnCancelListener(new PhotoPickerPage.OnCancelListener() {
			@Override
			public void onCancel(View v) {
				String js = callbackIds.get(HANDLERNAME_UPLOADPIC);
				if(js != null){
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("message", "user cancel upload");
					bridge.callback(js, "1001", null);
				}
			}
		});
		picker.setOnChooseListener(new PhotoPickerPage.OnChooseImageListener() {
			@Override
			public void onChoose(ImageStore.ImageInfo[] images) {
				Main.getInstance().closePopupPage(picker);
				String js = callbackIds.get(HANDLERNAME_UPLOADPIC);
				if(images != null && images.length != 0){
					File f = new File(images[0].image);
					if(f.exists() && f.length() != 0){
						String uploadImages[] = new String[images.length];
						for (int i = 0; i < images.length; i++) {
							uploadImages[i] = images[i].image;
						}
						processUploadImages(uploadImages);
					}else{
						Toast.makeText(getContext(), "无法加载此图！", Toast.LENGTH_LONG).show();
						bridge.callback(js, "1000", null);
					}
				}else{
					Toast.makeText(getContext(), "选图异常！", Toast.LENGTH_LONG).show();
					bridge.callback(js, "1000", null);
				}
			}
		});
		Main.getInstance().popupPage(picker);
	}
	
	/**
	 * Lets the host show or hide the bottom bar directly. The showbottombar handler does the same
	 * from page script.
	 */
	public void setBottomBarVisible(boolean visible){
		if(bottomBar != null)
			bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns the page's SHARE_INFO as a JSON string when it is set. Otherwise it builds one from
	 * the first meta element named description and the first img element. For example, description
	 * "Hi" and image "a.png" give {"content": "Hi","img": "a.png"}.
	 */
	private String getShareJsExpression(){
		return "(function(){"+
				"if(window.__YUEYUE__APP__ && window.__YUEYUE__APP__.SHARE_INFO) {"+
					"return JSON.stringify(window.__YUEYUE__APP__.SHARE_INFO);"+
				"}else{"+
					"var result=\"\";"+
					"var imgSrc =\"\";"+
					"var contentStr =\"\";"+
					"var arr = document.getElementsByTagName('img');"+
					"if(arr.length > 0){"+
						"imgSrc = arr[0].src; "+
						"if(imgSrc == null){ "+
							"imgSrc = "+"\"\""+";"+
						"}"+
					"}"+
					"var contentArr = document.getElementsByName('description');"+
					"if(contentArr.length > 0){"+
						"contentStr = contentStr + contentArr[0].content;"+
						"if(contentStr == null){"+
							"contentStr = "+"\"\""+";"+
						"}"+
					"}"+
					"var result = "+"\"{\\\"content\\\": \\\""+"\""+"+contentStr+"+"\"\\\",\\\"img\\\": \\\""+"\""+"+imgSrc+"+"\"\\\"}\""+";"+
					"return result;"+
				"}"+
				"})()";
	}
	
	/**
	 * Builds an object literal from the map, with String values in single quotes and all other
	 * values turned into strings. For example, url "x" and type "inner_page" give
	 * _AppCallJSFunc('web_nav_page',{url:'x',type:'inner_page'}), in HashMap iteration order. A
	 * null or empty map passes only the function name.
	 */
	public void callJs(String funcName, Map<String, Object> params){
		String js = "";
		if(params != null){
			for(Map.Entry<String, Object> entry : params.entrySet()){
				if(js.length() > 0)
					js += ",";
				Object obj = entry.getValue();
				String value = ""+entry.getValue();
				if(obj instanceof String){
					value = "'"+value+"'";
				}
				js += entry.getKey()+":"+value;
			}
		}
		if(js.length() > 0){
			js = "javascript:_AppCallJSFunc('"+funcName+"',{"+js+"});";
		}else{
			js = "javascript:_AppCallJSFunc('"+funcName+"');";
		}
		PLog.out("callJs:"+js);
		
		webView.loadUrl(js);
	}
	
	/**
	 * Does nothing once onClose has destroyed the WebView.
	 */
	public void clearHistory(){
		if(webView != null){
			webView.clearHistory();
		}
	}
	
	/**
	 * Only sets the flag. The clearing happens at the next onPageFinish.
	 */
	public void setClearWebHistory(boolean clear){
		this.clearHistoryPending = clear;
	}
	
	/**
	 * False once the WebView has been destroyed.
	 */
	public boolean canWebGoBack(){
		return webView != null && webView.canGoBack();
	}
	
	/**
	 * Also runs javascript: URLs. After onClose the WebView is null and the call does nothing.
	 */
	public void loadUrl(final String url){
		PLog.out("loadUrl:"+url);
		if(webView != null){
			webView.loadUrl(url);
		}
	}
	
	private void showLoading(){
		statusTips.showLoading();
	}
	
	/**
	 * Tells the page to log out through its web_logout function. No native state changes here.
	 */
	public void logOut(){
		callJs("web_logout", null);
	}
	
	/**
	 * Asks the page to navigate itself through web_nav_page instead of loading the URL directly.
	 * History is cleared after the next page finishes. The listener fires on the page's pageready
	 * call or after 2000 ms, whichever comes first.
	 */
	public void navigateTo(final String url, OnNavigateListener listener){
		if(url != null){
			this.clearHistoryPending = true;
			this.navigateListener = listener;
			
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("url", url);
			params.put("type", "inner_page");
			callJs("web_nav_page", params);
			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					notifyNavigateComplete(url);
				}
			}, 2000);
		}
	}

	/**
	 * Same as the other navigateTo, but adds app_page_name to the parameters when one is given.
	 */
	public void navigateTo(final String url, final String appPageName, OnNavigateListener listener){
		if(url != null){
			this.clearHistoryPending = true;
			this.navigateListener = listener;

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("url", url);
			params.put("type", "inner_page");
			if(appPageName != null) {
				params.put("app_page_name", appPageName);
			}
			callJs("web_nav_page", params);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					notifyNavigateComplete(url);
				}
			}, 2000);
		}
	}

	@Override
	public void onRestore() {
		
	}
	
	/**
	 * Marks the second phase of a back press. It is set once the page has allowed leaving, or by
	 * the back handler, and reset when this page finally lets the activity handle back.
	 */
	private boolean exitRequested = false;
	
	/**
	 * The first press always returns true and asks the page through window.AppCanPageBack. Only
	 * the string "false" blocks it. Otherwise the WebView goes back, or exitRequested is set and
	 * the activity back is triggered again. On that second pass, with no history left, the method
	 * returns false and resets the flag, so the activity can close the page.
	 */
	@Override
	public boolean onBack() {
		if(!exitRequested){
			final String js = "window.AppCanPageBack";
			bridge.getJsValue(js, new JavascriptWebViewBridge.GetJsValueListener() {
				@Override
				public void onGetJsValue(String back) {
					if(back == null || !back.equals("false")){
						if(webView != null && webView.canGoBack()){
							webView.goBack();
						}else{
							exitRequested = true;
							((Activity) getContext()).onBackPressed();
						}
					}
				}
			});
			return true;
		}else{
			if(webView != null && webView.canGoBack()){
				webView.goBack();
				return true;
			}else{
				exitRequested = false;
				return false;			
			}
		}
	}

	/**
	 * Must be set before the page closes. onClose destroys the WebView only for popup pages.
	 */
	public void setPopupPage(boolean popup){
		isPopupPage = popup;
	}
	
	/**
	 * Restores brightness in every case. The WebView is destroyed and set to null only for popup
	 * pages, which turns later loadUrl and clearHistory calls into no-ops.
	 */
	@Override
	public void onClose() {
		super.onClose();
		if(webView != null && isPopupPage){
			bridge.close();
			webView.stopLoading();
			webView.destroyDrawingCache();
			webView.destroy();
			webView = null;
		}
		restoreScreenBrightness();
	}
	
	public interface OnNavigateListener{
		public void onNavigateComplete(String url);
	}

	/**
	 * 0 hides the bar. 1 puts a close button at the right. 2 narrows the title and puts the close
	 * button beside back, with a more button at the right. 3 removes both the close and more
	 * buttons. Every visible type first removes the old buttons so repeated calls do not stack
	 * them. Other values only show the bar.
	 */
	public void showTopBar(int type){
		if(type == 0){
			topBar.setVisibility(GONE);
		}else{
			topBar.setVisibility(VISIBLE);
			if(type == 2){
				topBar.removeView(closeButton);
				if(moreButton != null){
					topBar.removeView(moreButton);
					moreButton = null;
				}
				// Only layout 2 narrows the title, from the initial 500 to 300. Switching to
				// another type later leaves it at 300.
				titleView.getLayoutParams().width = Utils.getRealPixel2(300);

				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				// The negative margin pulls the close button 30 scaled pixels back over the back
				// button's area.
				lp.leftMargin = -Utils.getRealPixel2(30);
				ImageButton imageButton = new ImageButton(getContext());
				imageButton.setButtonImage(R.drawable.webview_closebtn1_normal, R.drawable.webview_closebtn1_press);
				topBar.addView(imageButton, lp);
				imageButton.setOnClickListener(clickListener);
				closeButton = imageButton;

				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				moreButton = new ImageButton(getContext());
				moreButton.setButtonImage(R.drawable.webview_morebtn_normal, R.drawable.webview_morebtn_press);
				moreButton.setOnClickListener(clickListener);
				topBar.addView(moreButton, lp);
			}else if(type == 1){
				topBar.removeView(closeButton);
				if(moreButton != null){
					topBar.removeView(moreButton);
					moreButton = null;
				}
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				closeButton = new ImageButton(getContext());
				((ImageButton)closeButton).setButtonImage(R.drawable.framework_closebtn_normal, R.drawable.framework_closebtn_hover);
				closeButton.setOnClickListener(clickListener);
				topBar.addView(closeButton, lp);
			}else if(type == 3){
				topBar.removeView(closeButton);
				if(moreButton != null){
					topBar.removeView(moreButton);
					moreButton = null;
				}
			}
		}
	}

	/**
	 * Writes token, user_id and token_expirein into window.__YUE_APP_USER_INFO__. JSONObject.put
	 * with a null value removes the key, so a logged-out user yields an object without those keys.
	 */
	public void updateJsLoginInfo(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("token", Configure.getLoginToken());
			obj.put("user_id", Configure.getLoginUid());
			obj.put("token_expirein", Configure.getLoginTokenExpireIn());
		} catch (JSONException e) {
		}
		String url = "javascript:window.__YUE_APP_USER_INFO__ = "+obj.toString()+";";
		loadUrl(url);
	}
	/**
	 * Requires a non-zero photosize, and otherwise shows a toast and replies "1000". The
	 * "modify_headicon" and "modify_cardcover" operations clip only the first image, the second
	 * with a 0.75 ratio. The clipped bitmap is saved to a temp file before upload. Any other
	 * operation uploads every image as it is. A cancelled clip replies "1001".
	 */
	private void processUploadImages(String[] images)
	{
		String js = callbackIds.get(HANDLERNAME_UPLOADPIC);
		JSONObject paramsObj = handlerParams.get(HANDLERNAME_UPLOADPIC);
		int maxSize = 0;
		String operation = null;
		try {
			if(paramsObj != null && paramsObj.has("operation")){
				operation = paramsObj.getString("operation");
			}
			if(paramsObj != null && paramsObj.has("photosize")){
				maxSize = paramsObj.getInt("photosize");
			}
		}
		catch (JSONException e) {
		}
		if(maxSize == 0){
			Toast.makeText(getContext(), "参数错误！", Toast.LENGTH_LONG).show();
			bridge.callback(js, "1000", null);
		}else if(operation != null && operation.equals("modify_headicon")){
			final ClipPage clipPage = new ClipPage(getContext());
			clipPage.setImage(images[0],maxSize);
			clipPage.addOnClipListener(new ClipPage.OnClipListener() {
				@Override
				public void onClipComplete(Bitmap bmp) {
					Main.getInstance().closePopupPage(clipPage);
					if(bmp != null){
						String path = Utils.saveTempImage(bmp);
						if(path != null){
							uploadImagesAsync(new String[]{path});
						}else{
							Toast.makeText(getContext(), "保存临时图片失败！", Toast.LENGTH_LONG).show();
							bridge.callback(js, "1000", null);
						}
					}else{
						Toast.makeText(getContext(), "图片裁剪失败！", Toast.LENGTH_LONG).show();
						bridge.callback(js, "1000", null);
					}
				}

				@Override
				public void onCancel() {
					bridge.callback(js, "1001", null);
				}
			});
			Main.getInstance().popupPage(clipPage);
		}else if(operation != null && operation.equals("modify_cardcover")){
			final ClipPage clipPage = new ClipPage(getContext());
			clipPage.setRectangleImage(images[0],0.75f,maxSize);
			clipPage.addOnClipListener(new ClipPage.OnClipListener() {
				@Override
				public void onClipComplete(Bitmap bmp) {
					Main.getInstance().closePopupPage(clipPage);
					if(bmp != null){
						String path = Utils.saveTempImage(bmp);
						if(path != null){
							uploadImagesAsync(new String[]{path});
						}else{
							Toast.makeText(getContext(), "保存临时图片失败！", Toast.LENGTH_LONG).show();
							bridge.callback(js, "1000", null);
						}
					}else{
						Toast.makeText(getContext(), "图片裁剪失败！", Toast.LENGTH_LONG).show();
						bridge.callback(js, "1000", null);
					}
				}

				@Override
				public void onCancel() {
					bridge.callback(js, "1001", null);
				}
			});
			Main.getInstance().popupPage(clipPage);
		}else{
			uploadImagesAsync(images);
		}
	}
//----------------------------------------------------------------------执行真正的上传相关------------------------------------
	private void uploadImages2(String[] images, final ImageUploader.OnUploadProgressListener progressListener){
		JSONObject params = handlerParams.get(HANDLERNAME_UPLOADPIC);
		String js = callbackIds.get(HANDLERNAME_UPLOADPIC);
		// Without a stored uploadpic callback id, nothing is uploaded.
		if(js != null && js.length() != 0){
			int maxSize = 0;
			String content = null;
			try {
				if(params.has("content")){
					content = params.getString("content");
				}
				if(params.has("photosize")){
					maxSize = params.getInt("photosize");
				}
			}
			catch (JSONException e) {

			}
			final ImageUploader imageUploader = new ImageUploader(getContext());

			final ImageUploader.UploadResponseInfo info = imageUploader.uploadImages(images,maxSize,progressListener);
			if(info.success){
				JSONArray recvJsonAl = new JSONArray();
				for (int i = 0; i < info.urls.size(); i++) {
					JSONObject obj = new JSONObject();
					try {
						obj.put("url", info.urls.get(i));
						recvJsonAl.put(obj);
					} catch (JSONException e) {
					}
				}
				HashMap<String, Object> upLoadInfo = new HashMap<String, Object>();
				upLoadInfo.put("imgs", recvJsonAl);
				upLoadInfo.put("content",content);
				bridge.callback(js, "0000", upLoadInfo);
			}else{
				HashMap<String, Object> errorInfo = new HashMap<String, Object>();
				errorInfo.put("message",info.message);
				bridge.callback(js, "1000", errorInfo);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getContext(), info.message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/**
	 * An is_async_upload of "1" or "true" uploads without a dialog. Otherwise a modal progress
	 * dialog replaces any existing one. The upload runs on a new thread, and the dialog is
	 * dismissed through handler afterwards.
	 */
	private void uploadImagesAsync(final String[] images){
		JSONObject params = handlerParams.get(HANDLERNAME_UPLOADPIC);
		boolean isAsync = false;
		if (params != null) {
			try {
				if (params.has("is_async_upload")) {
					String async = params.getString("is_async_upload");
					if (async.equals("1") || async.equals("true")) {
						isAsync = true;
					}
				}
			} catch (JSONException e) {
			}
		}
		if (!isAsync) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mProgressDialog = ProgressDialog.show(getContext(), "", "图片上传中...");
			mProgressDialog.show();
		}
		// Kept in a final local so the closing runnable dismisses only the dialog this upload
		// created.
		final ProgressDialog dialog = isAsync ? null : mProgressDialog;
		new Thread(new Runnable() {
			@Override
			public void run() {
				uploadImages2(images,uploadProgressListener);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (dialog != null) {
							dialog.dismiss();
							if (mProgressDialog == dialog) {
								mProgressDialog = null;
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Called from the upload thread, so dialog updates are posted to handler. The percentage is
	 * capped at 99, so 100 is shown as 99 until the dialog is dismissed.
	 */
	private ImageUploader.OnUploadProgressListener uploadProgressListener = new ImageUploader.OnUploadProgressListener() {
		@Override
		public void onProgress(int progress) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					int m_progress = progress;
					if (m_progress>99) {
						m_progress = 99;
					}
					if (mProgressDialog != null) {
						mProgressDialog.setMessage("图片上传中..."+m_progress+"%");
					}
				}
			});
		}

		@Override
		public void onUpload(String file, String result) {
		}
	};

	/**
	 * Verifies a payment with a GET request that carries payment_no. A null response is retried
	 * once. The result is the JSON "status", or "0" by default, on missing status, or on
	 * exceptions, and "-2" when both requests return null. It blocks, so it is only called from a
	 * worker thread.
	 */
	private String queryPayResult(String paymentNo){

		String status = "0";
		try {
			Mbundle params = new Mbundle();
			params.add("payment_no", paymentNo);
			HttpRquestUtils httpRquestUtils = new HttpRquestUtils();
			String ret = httpRquestUtils.openUrl("https://payment.example/bank/payment/verify.php","GET", params);
			if (ret == null) {
				ret = httpRquestUtils.openUrl("https://payment.example/bank/payment/verify.php","GET", params);
			}
			PLog.out("dev", "WXPayResult:"+ret);
			if (ret != null) {
				JSONObject jsonObject = new JSONObject(ret);
				if (jsonObject.has("status")) {
					status = jsonObject.getString("status");
				}
			}else {
				status = "-2";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return status;

	}
}
