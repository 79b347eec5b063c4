/*
 * Handles native requests that a web page sends through the JavaScript bridge, and answers each
 * one with a status code and an optional data map through mBridge.callback. handleFunction records
 * the callback name and the arguments under the api name before it dispatches on that name. Work
 * that finishes later (login, sharing, payment, location, camera, photo upload) looks up the
 * callback again by api name when it completes. Activity results come back through
 * onActivityResult, which finishes the file-chooser, scan, camera and upload flows. Uploads run as
 * a chain: source choice, then optional clipping, then a background upload whose progress appears
 * in one shared progress dialog. The status "0000" marks success, "1000" failure, and "1001" a
 * user cancel or a location timeout.
 */
package com.gardenix.common.webview;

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
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.gardenix.common.clip.ClipPage;
import com.gardenix.common.login.LoginPage;
import com.gardenix.common.login.OnLoginListener;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.common.share.ShareReflect;
import com.gardenix.edit.ImageBrowserNoTitle;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.notebook.SendNoteWorks;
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
import com.gardenix.xiake.pro.Main;
import com.yypay.sdk.OnPayFinishListener;
import com.yypay.sdk.YYPay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most branches cast mContext to Activity to start activities, change window brightness or go
 * back, so the context passed in must be an Activity for those apis.
 */
public class WebViewModel {
    private Context mContext;
    private WebModelImpl mWebModelImpl;
    private JavascriptWebViewBridge mBridge;
    /**
     * Image downloader shared by the Weixin and Sina share branches. destory stops every download
     * it still has running.
     */
    private DnImg mDnImg = new DnImg();
    /**
     * Bound to the looper of the thread that constructs this object. Worker threads post dialog
     * updates, toasts and share starts through it, so they run on that thread.
     */
    private Handler mHandler = new Handler(Looper.myLooper());
    /**
     * At most one dialog is tracked at a time. A new flow dismisses the previous dialog before it
     * shows its own, and a completion clears this field only if the field still points at that
     * completion's own dialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Single temp file shared by the camera api and the camera choice of uploadpic. Both delete it
     * before capture, so its existence after the activity result shows that the camera wrote a
     * fresh picture.
     */
    private String CAMERA_TEMPIMG = Utils.getSdcardPath() + "/Dowhat/appdata/cache/webtemp.img";

    /**
     * Handed to ImageUploader from the upload worker thread. Progress values are posted to
     * mHandler because the dialog is updated from the handler's thread, not the worker's.
     */
    private ImageUploader.OnUploadProgressListener mUploadProgressListener = new ImageUploader.OnUploadProgressListener() {

        @Override
        public void onUpload(String img_path, String remote_url) {

        }

        @Override
        public void onProgress(final int progress) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Caps the shown figure at 99 so the dialog never reads 100% before the upload
                    // result is handled: a reported 100 shows as 99, while 42 shows as 42.
                    int p = 99;
                    // The dialog is null in asynchronous uploads or after the upload finished, and
                    // then the update is skipped.
                    if (mProgressDialog != null)
                        mProgressDialog.setMessage("图片上传中..." + (progress <= 99 ? progress : p) + "%");
                }
            });
        }
    };


    /**
     * Keeps the three collaborators as given. mBridge must not be null, because every reply goes
     * through it.
     */
    public WebViewModel(Context context, WebModelImpl impl, JavascriptWebViewBridge bridge) {
        mContext = context;
        mWebModelImpl = impl;
        mBridge = bridge;
    }

    /**
     * Latest callback name per api name. Each call overwrites its entry, so an asynchronous result
     * answers the most recent caller of that api, which may not be the caller that started the
     * work.
     */
    private HashMap<String, String> mMapCbId = new HashMap<String, String>();
    /**
     * Latest argument object per api name. The camera and upload steps read it after
     * handleFunction has already returned.
     */
    private HashMap<String, JSONObject> mMapData = new HashMap<String, JSONObject>();

    /**
     * Call when the page goes away. It puts back the brightness saved by recordBrightness, if one
     * was saved, and stops pending image downloads.
     */
    public void destory() {
        restoreBrightness();
        if (mDnImg != null) {
            mDnImg.stopAll();
        }
    }

    /**
     * Entry point for every bridge call. The callback name and data are stored before any api
     * check, so api names without a branch here still have their callback recorded;
     * onActivityResult reads the qrcodescan entry this way. Synchronous branches reply before
     * returning, the others reply from listeners or activity results, and an api that matches no
     * branch gets no reply.
     */
    public void handleFunction(String api, JSONObject dicData, String callbackFunctionName) {
        mMapCbId.put(api, callbackFunctionName);
        mMapData.put(api, dicData);
        if (api.equals("poco.yuepai.info.machinecode")) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // The same device id is also returned by the device branch below.
            map.put("machinecode", DeviceIdentify.getDeviceId(mContext));
            mBridge.callback(callbackFunctionName, "0000", map);
        } else if (api.equals("poco.yuepai.info.app")) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Sent as the string "1" or "0", not as a boolean.
            map.put("appupdate", AppInfo.hasAppUpdate ? "1" : "0");
            mBridge.callback(callbackFunctionName, "0000", map);
        } else if (api.equals("poco.yuepai.info.device")) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("os", "android");
            map.put("osver", android.os.Build.VERSION.RELEASE);
            // appver comes from Utils.getAppVersionNoSuffix, and osver and model come from
            // android.os.Build.
            map.put("appver", Utils.getAppVersionNoSuffix(mContext));
            map.put("machinecode", DeviceIdentify.getDeviceId(mContext));
            map.put("model", android.os.Build.MODEL);
            mBridge.callback(callbackFunctionName, "0000", map);
        } else if (api.equals("poco.yuepai.function.chat")) {
            String senderId = null;
            String receiverId = null;
            String senderName = null;
            String receiverName = null;

            // A missing key leaves its variable null. A JSON error stops reading the remaining
            // keys but keeps the ones already read.
            try {
                if (dicData.has("senderid")) {
                    senderId = dicData.getString("senderid");
                }
                if (dicData.has("receiverid")) {
                    receiverId = dicData.getString("receiverid");
                }
                if (dicData.has("sendername")) {
                    senderName = dicData.getString("sendername");
                }
                if (dicData.has("receivername")) {
                    receiverName = dicData.getString("receivername");
                }
            } catch (JSONException e) {

            }

            // Without a sender in the data, the logged-in user becomes the sender and the saved
            // nickname becomes the sender name. A given sender id keeps whatever sender name was
            // passed, which may be null.
            if (senderId == null) {
                senderId = Configure.getLoginUid();
                senderName = Configure.getNickname();
            }

            // Both ids must be non-empty. The same id on both sides is refused with a toast and
            // "1000".
            if (senderId != null && receiverId != null && senderId.length() > 0
                    && receiverId.length() > 0) {
                if (!senderId.equals(receiverId)) {
                    // The chat page opens before the reply, and the reply "0000" carries no data.
                    Main.getInstance().openChatPage(senderId, receiverId, senderName, receiverName);
                    mBridge.callback(callbackFunctionName, "0000", null);
                } else {
                    Toast.makeText(mContext, "不能和自己聊天！", Toast.LENGTH_LONG).show();
                    mBridge.callback(callbackFunctionName, "1000", null);
                }
            } else {
                mBridge.callback(callbackFunctionName, "1000", null);
            }
        } else if (api.equals("poco.yuepai.function.openloginpage")) {
            // page is final so the listener can close this exact popup.
            final LoginPage page = new LoginPage(mContext);
            page.setOnLoginListener(new OnLoginListener() {

                @Override
                public void onLogin() {
                    // On login the popup is closed, the app-wide login handling runs, the new user
                    // info is pushed into the page, and only then does the reply carry token,
                    // userid and token_expirein.
                    Main.getInstance().closePopupPage(page);
                    Main.getInstance().onLogin();
                    // Looked up when login completes, so it answers the latest openloginpage
                    // caller.
                    String cbid = mMapCbId.get("poco.yuepai.function.openloginpage");
                    if (cbid != null) {
                        updateJsLoginInfo();
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("token", Configure.getLoginToken());
                        map.put("userid", Configure.getLoginUid());
                        map.put("token_expirein", Configure.getLoginTokenExpireIn());
                        mBridge.callback(cbid, "0000", map);
                    }
                }

                @Override
                public void onCancel() {
                    // Closing the login page without logging in replies "1001". This listener does
                    // not close the popup page.
                    String cbid = mMapCbId.get("poco.yuepai.function.openloginpage");
                    if (cbid != null)
                        mBridge.callback(cbid, "1001", null);
                }
            });

            Main.getInstance().popupPage(page);
        } else if (api.equals("poco.yuepai.function.logout")) {
            // Only acknowledges the request; no logout work is done here.
            mBridge.callback(callbackFunctionName, "0000", null);
        } else if (api.equals("poco.yuepai.function.workpublish")) {
            String book_id = null;
            String note_id = null;
            String city = null;
            String from = null;

            // The data keys are renamed on the way in: task_id fills note_id, tag fills city and
            // share_id fills from, in the order setPageInfo takes them.
            try {
                if (dicData.has("book_id")) {
                    book_id = dicData.getString("book_id");
                }
                if (dicData.has("task_id")) {
                    note_id = dicData.getString("task_id");
                }
                if (dicData.has("tag")) {
                    city = dicData.getString("tag");
                }
                if (dicData.has("share_id")) {
                    from = dicData.getString("share_id");
                }
            } catch (JSONException e) {

            }
            final SendNoteWorks sw = new SendNoteWorks(mContext);

            sw.setPageInfo(book_id, note_id, city, from);
            sw.setOnSendCallbackListener(new SendNoteWorks.OnSendCallbackListener() {

                @Override
                public void OnCallback(boolean isOK) {
                    // isOK maps to "0000" or "1000". Nothing replies until the send page reports
                    // back.
                    String cbid = mMapCbId.get("poco.yuepai.function.workpublish");
                    if (cbid != null)
                        mBridge.callback(cbid, isOK ? "0000" : "1000", null);
                }
            });
            Main.getInstance().popupPage(sw);

        } else if (api.equals("poco.yuepai.info.netstatus")) {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, and then the type stays
            // "off".
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            String netType = "off";

            if (networkInfo != null && networkInfo.isAvailable()) {
                // Only Wi-Fi is told apart. Every other available network type is reported as
                // "mobile".
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        netType = "wifi";
                        break;
                    default:
                        netType = "mobile";
                        break;
                }
            }

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("type", netType);
            mBridge.callback(callbackFunctionName, "0000", map);
        } else if (api.equals("poco.yuepai.function.shareurl")) {
            String title = null;
            String content = null;
            String pic = null;
            String url = null;
            String platform = null;

            // Reading stops at the first JSON error, and the fields already read are kept.
            try {
                if (dicData.has("title")) {
                    title = dicData.getString("title");
                }
                if (dicData.has("content")) {
                    content = dicData.getString("content");
                }
                if (dicData.has("pic")) {
                    pic = dicData.getString("pic");
                }
                if (dicData.has("url")) {
                    url = dicData.getString("url");
                }
                if (dicData.has("platform")) {
                    platform = dicData.getString("platform");
                }
            } catch (JSONException e) {

            }

            // pic, url and a non-empty platform are required, while title and content may stay
            // null. A platform other than qq, qzone, wxsession, wxtimeline or sina takes no branch
            // and gets no reply.
            if (pic != null && url != null && platform != null && platform.length() > 0) {
                if (platform.equals("qq")) {
                    // A shared helper instance is used, so setting the listener replaces any
                    // earlier one. The platform check inside the listener ignores results for
                    // other platforms.
                    ShareReflect sr = ShareReflect.getInstance(mContext);
                    sr.setOnSendListener(new ShareReflect.OnSendListener() {

                        @Override
                        public void onSend(int platform, boolean isOK, String error) {
                            if (platform == ShareReflect.PLATFORM_QQ) {
                                // Read when the share result arrives, so it answers the latest
                                // shareurl caller.
                                String cbid = mMapCbId.get("poco.yuepai.function.shareurl");
                                if (cbid != null) {
                                    if (isOK)
                                        mBridge.callback(cbid, "0000", null);
                                    else {
                                        if (error == null)
                                            error = "分享失败";
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("message", error);
                                        mBridge.callback(cbid, "1000", null);
                                    }
                                }
                            }
                        }
                    });
                    sr.shareToQQ(content, title, pic, url);
                } else if (platform.equals("qzone")) {
                    // Same flow as the qq branch, but with the QZone platform constant and
                    // shareToQZone.
                    ShareReflect sr = ShareReflect.getInstance(mContext);
                    sr.setOnSendListener(new ShareReflect.OnSendListener() {

                        @Override
                        public void onSend(int platform, boolean isOK, String error) {
                            if (platform == ShareReflect.PLATFORM_QZONE) {
                                String cbid = mMapCbId.get("poco.yuepai.function.shareurl");
                                if (cbid != null) {
                                    if (isOK)
                                        mBridge.callback(cbid, "0000", null);
                                    else {
                                        // Falls back to a fixed message when the share helper
                                        // gives no error text.
                                        if (error == null)
                                            error = "分享失败";
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("message", error);
                                        mBridge.callback(cbid, "1000", map);
                                    }
                                }
                            }
                        }
                    });
                    sr.shareToQZone(content, title, pic, url);
                } else if (platform.equals("wxsession")) {
                    // Copied into final locals so the download listener can read them after this
                    // method returns.
                    final String shareContent = content;
                    final String shareTitle = title;
                    final String shareImgUrl = pic;
                    final String linkUrl = url;
                    // The picture is fetched with a 150 argument and then scaled below, so the
                    // thumbnail passed to shareUrlToWx stays within 150 pixels per side.
                    mDnImg.dnImg(pic, 150, new DnImg.OnDnImgListener() {
                        @Override
                        public void onFinish(String imgUrl, String file, Bitmap bmp) {
                            if (bmp != null) {
                                int maxWidth = 150;
                                // Scaling happens only when a side exceeds 150: a 300x200 image
                                // goes to scaleBitmap with 150, while a 120x90 image passes
                                // unchanged.
                                if (bmp.getWidth() > maxWidth || bmp.getHeight() > maxWidth) {
                                    bmp = Utils.scaleBitmap(bmp, maxWidth);
                                }
                                // true asks shareUrlToWx for a session share.
                                shareUrlToWx(bmp, shareContent, shareTitle, shareImgUrl, linkUrl, true);
                            } else {
                                // A failed download replies "1000" with a message and never opens
                                // the share.
                                String cbid = mMapCbId.get("poco.yuepai.function.shareurl");
                                if (cbid != null) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("message", "分享失败");
                                    mBridge.callback(cbid, "1000", map);
                                }
                            }
                        }

                        @Override
                        public void onProgress(String file, int progress, int total) {
                        }
                    });

                } else if (platform.equals("wxtimeline")) {
                    final String shareContent = content;
                    final String shareTitle = title;
                    final String shareImgUrl = pic;
                    final String linkUrl = url;
                    // Same flow as wxsession, but false below asks shareUrlToWx for a timeline
                    // share.
                    mDnImg.dnImg(pic, 150, new DnImg.OnDnImgListener() {
                        @Override
                        public void onFinish(String imgUrl, String file, Bitmap bmp) {
                            if (bmp != null) {
                                int maxWidth = 150;
                                if (bmp.getWidth() > maxWidth || bmp.getHeight() > maxWidth) {
                                    bmp = Utils.scaleBitmap(bmp, maxWidth);
                                }
                                shareUrlToWx(bmp, shareContent, shareTitle, shareImgUrl, linkUrl, false);
                            } else {
                                String cbid = mMapCbId.get("poco.yuepai.function.shareurl");
                                if (cbid != null) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("message", "分享失败");
                                    mBridge.callback(cbid, "1000", map);
                                }
                            }
                        }

                        @Override
                        public void onProgress(String file, int progress, int total) {

                        }
                    });

                } else if (platform.equals("sina")) {
                    final String shareContent = content;

                    // For Sina the picture is saved as a file instead of a bitmap, because
                    // shareToSina takes a file path.
                    mDnImg.dnFile(pic, new DnReq.OnDnListener() {
                        @Override
                        public void onProgress(String url, int progress, int total) {
                        }

                        @Override
                        public void onFinish(String url, String saveFile) {
                            if (saveFile != null) {
                                // The share is posted to mHandler so it starts on the handler's
                                // thread, whichever thread reports the finished download.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShareReflect sr = ShareReflect.getInstance(mContext);
                                        sr.setOnSendListener(new ShareReflect.OnSendListener() {
                                            @Override
                                            public void onSend(int platform, boolean isOK, String error) {
                                                // Only Sina results are handled, and a missing error
                                                // text falls back to a fixed message.
                                                if (platform == ShareReflect.PLATFORM_SINA) {
                                                    String cbid = mMapCbId.get("poco.yuepai.function.shareurl");
                                                    if (cbid != null) {
                                                        if (isOK) {
                                                            mBridge.callback(cbid, "0000", null);
                                                        } else {
                                                            if (error == null) {
                                                                error = "分享失败";
                                                            }
                                                            HashMap<String, Object> map = new HashMap<String, Object>();
                                                            map.put("message", error);
                                                            mBridge.callback(cbid, "1000", map);
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                        sr.shareToSina(shareContent, saveFile);
                                    }
                                });

                            } else {
                                // A null saveFile means the download failed, and the page gets
                                // "1000" without a share attempt.
                                String cbid = mMapCbId.get("poco.yuepai.function.shareurl");
                                if (cbid != null) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("message", "分享失败");
                                    mBridge.callback(cbid, "1000", map);
                                }
                            }
                        }
                    });
                }
            } else {
                // Missing required fields get "1000" at once, with a message.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("message", "分享失败");
                mBridge.callback(callbackFunctionName, "1000", map);
            }
        } else if (api.equals("poco.yuepai.function.sharecard")) {
            String title = null;
            String content = null;
            String sinacontent = null;
            String pic = null;
            String url = null;
            String sourceid = null;
            String jscbfunc = null;
            String userid = null;
            String qrcodeurl = null;
            try {
                if (dicData.has("title")) {
                    title = dicData.getString("title");
                }
                if (dicData.has("content")) {
                    content = dicData.getString("content");
                }
                if (dicData.has("pic")) {
                    pic = dicData.getString("pic");
                }
                if (dicData.has("url")) {
                    url = dicData.getString("url");
                }
                if (dicData.has("qrcodeurl")) {
                    qrcodeurl = dicData.getString("qrcodeurl");
                }
                if (dicData.has("sinacontent")) {
                    sinacontent = dicData.getString("sinacontent");
                }
                if (dicData.has("userid")) {
                    userid = dicData.getString("userid");
                }
                if (dicData.has("jscbfunc")) {
                    jscbfunc = dicData.getString("jscbfunc");
                }
                if (dicData.has("sourceid")) {
                    sourceid = dicData.getString("sourceid");
                }
            } catch (JSONException e) {

            }

            // Only a non-empty pic is required, and title, content, sinacontent, url and qrcodeurl
            // may be null. The reply comes as soon as the share page opens, not when sharing ends.
            if (pic != null && pic.length() > 0) {
                mWebModelImpl.openSharePage(title, content, sinacontent, pic, url, qrcodeurl);
                mBridge.callback(callbackFunctionName, "0000", null);
            } else {
                mBridge.callback(callbackFunctionName, "1000", null);
            }

        } else if (api.equals("poco.yuepai.function.bind_account")) {
            String netPlatform = null;
            try {
                // getString throws when platform is missing, which leaves null, and then nothing
                // replies at all.
                netPlatform = dicData.getString("platform");
            } catch (JSONException e) {

            }

            if (netPlatform != null) {
                // A fresh helper is built here, unlike the shared instance in the share branches,
                // so this bind listener does not replace their send listener.
                ShareReflect sr = new ShareReflect(mContext);
                sr.setOnBindListener(new ShareReflect.OnBindListener() {
                    @Override
                    public void onBind(int platform, String userId, String tocken, String secret,
                                       String expires_in, String unionid, String nickname) {

                        String cbid = mMapCbId.get("poco.yuepai.function.bind_account");
                        if (cbid != null) {
                            // A bind that returns no token counts as a failure.
                            if (tocken == null) {
                                mBridge.callback(cbid, "1000", null);
                            } else {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("token", tocken);
                                map.put("expires_in", expires_in);
                                // The reply carries token, expires_in and uid. The secret, unionid
                                // and nickname given to the listener are not sent.
                                map.put("uid", userId);

                                mBridge.callback(cbid, "0000", map);
                            }
                        }
                    }

                    @Override
                    public void onCancel(int platform) {
                        String cbid = mMapCbId.get("poco.yuepai.function.bind_account");
                        if (cbid != null) {
                            mBridge.callback(cbid, "1000", null);
                        }
                    }
                });

                // Only qzone and sina start a bind. Any other value sets the listener but starts
                // nothing, so no reply comes.
                if (netPlatform.equals("qzone")) {
                    sr.bindQZone();
                } else if (netPlatform.equals("sina")) {
                    sr.bindSina();
                }
            }
        } else if (api.equals("poco.yuepai.function.pay")) {
            String url = null;
            try {
                // pay_url is required, and without it the call answers "1000" below.
                url = dicData.getString("pay_url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (url != null) {
                // The payment SDK starts from the Activity cast of mContext, and the finish
                // listener runs once per started payment.
                YYPay.startPay((Activity) mContext, url, new OnPayFinishListener() {
                    @Override
                    public void onPayFinish(int status, String msg, String callbackData) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("code", status);
                        map.put("msg", msg);
                        map.put("callback_data", callbackData);
                        // The page always gets "0000" here. The actual outcome is in the code
                        // field, sent together with msg and callback_data.
                        mBridge.callback(callbackFunctionName, "0000", map);
                        JSONQuery jq = new JSONQuery(callbackData);

                        // 给现有的支付功能发送消息
                        if (status == 1) {
                            // Only status 1 broadcasts PAY_FINISH, and it carries the
                            // order_return_url field read from the callback data.
                            Event.sendEvent(EventId.PAY_FINISH, jq.getString("order_return_url"));
                        }

                        // Any non-empty message from the payment SDK is also shown as a long
                        // toast.
                        if (msg != null && msg.length() > 0) {
                            Toast.makeText(mContext, msg,
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                });
            } else {
                mBridge.callback(callbackFunctionName, "1000", null);
            }
        } else if (api.equals("poco.yuepai.function.camera")) {
            // Makes sure the cache folder exists, then removes any earlier temp image, so a stale
            // file cannot pass for a new capture.
            File f = new File(Utils.getSdcardPath() + "/Dowhat/appdata/cache");
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(CAMERA_TEMPIMG);
            if (f.exists()) {
                f.delete();
            }

            Uri imageUri = Uri.fromFile(f);

            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra("orientation", 0);
            // The camera writes the full picture to CAMERA_TEMPIMG instead of returning a
            // thumbnail. The result arrives in onActivityResult under CAMERA_RESULTCODE, where the
            // recorded format decides the reply.
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            try {
                ((Activity) mContext).startActivityForResult(i, WebResultCode.CAMERA_RESULTCODE);
            } catch (Exception e) {
                // If no activity can be started for the capture intent, the call replies "1000" at
                // once.
                mBridge.callback(callbackFunctionName, "1000", null);
            }
        } else if (api.equals("poco.yuepai.info.login")) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Returns the logged-in uid as pocoid together with the saved location id. Both come
            // straight from Configure.
            map.put("pocoid", Configure.getLoginUid());
            map.put("locationid", Configure.getLocationId());
            mBridge.callback(callbackFunctionName, "0000", map);
        } else if (api.equals("poco.yuepai.info.chat")) {
            // Counts unread chat messages for the logged-in user, and the count is sent as a
            // string.
            int msgcount = MQTTChat.getUnreadMsgCount(Configure.getLoginUid());
            HashMap<String, Object> map = new HashMap<String, Object>();
            PLog.out("unread_msgcount:" + msgcount);
            map.put("unread_msgcount", msgcount + "");
            mBridge.callback(callbackFunctionName, "0000", map);
        } else if (api.equals("poco.yuepai.function.close")) {
            if (mWebModelImpl != null) {
                // The reply is sent even when no page implementation is set.
                mWebModelImpl.closePage();
            }
            mBridge.callback(callbackFunctionName, "0000", null);
        } else if (api.equals("poco.yuepai.function.getgps")) {
            LocationReader lr = new LocationReader();
            lr.getLocation(mContext, new LocationReader.OnLocationListener() {
                @Override
                public void onComplete(double longitude, double latitude, int errorCode) {
                    // A fix counts only when there is no error and both coordinates are above
                    // zero. Any location with a zero or negative value therefore replies "1000"
                    // unless the error is a timeout.
                    if (errorCode == LocationReader.ERROR_NOERROR && longitude > 0 && latitude > 0) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // The coordinates go back as strings under long and lat.
                        map.put("long", longitude + "");
                        map.put("lat", latitude + "");
                        mBridge.callback(callbackFunctionName, "0000", map);
                    } else if (errorCode == LocationReader.ERROR_TIMEOUT) {
                        // A timeout is reported as "1001", separately from other errors.
                        mBridge.callback(callbackFunctionName, "1001", null);
                    } else {
                        mBridge.callback(callbackFunctionName, "1000", null);
                    }
                }
            });

        } else if (api.equals("poco.yuepai.function.uploadpic")) {
            // -1 marks "not given" and falls back to one photo. A max_selection sent as -1 is
            // treated the same way.
            int max_photo_count = -1;
            String img_src_options = null;
            try {
                if (dicData.has("max_selection")) {
                    max_photo_count = dicData.getInt("max_selection");
                }
                if (dicData.has("src_opts")) {
                    img_src_options = dicData.getString("src_opts");
                }
            } catch (JSONException e) {

            }
            if (max_photo_count == -1) {
                max_photo_count = 1;
            }

            // Only src_opts equal to camera_album offers a choice. Any other or missing value goes
            // straight to the album picker.
            if (img_src_options == null || !img_src_options.equals("camera_album")) {
                uploadImagesSetup1(max_photo_count);
            } else {
                final int mpc = max_photo_count;
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                // The order matters: which 0 picks the album and which 1 the camera.
                String[] items = new String[]{"从相册选", "拍一张"};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                uploadImagesSetup1(mpc);
                                break;
                            }
                            case 1: {
                                uploadImagesSetup0();
                                break;
                            }
                        }
                    }
                });

                builder.setTitle("选择图片来源");

                AlertDialog dialog = builder.create();
                // Backing out of the list without choosing replies "1001". Picking an item
                // dismisses the dialog without cancelling it, so this listener does not fire then.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        String cbid = mMapCbId.get("poco.yuepai.function.uploadpic");
                        if (cbid != null) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("message", "user cancel upload");
                            mBridge.callback(cbid, "1001", null);
                        }
                    }
                });
                dialog.show();
            }
        } else if (api.equals("poco.yuepai.function.show_album_imgs")) {
            // Entries without url are skipped, and text becomes the optional caption.
            ArrayList<ImageStore.ImageInfo> arr = new ArrayList<>();
            int show_index = 0;
            try {
                if (dicData.has("index")) {
                    show_index = dicData.getInt("index");
                }
                if (dicData.has("img_arr")) {
                    JSONArray jsonArr = dicData.getJSONArray("img_arr");
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj = (JSONObject) jsonArr.get(i);
                        if (jsonObj.has("url")) {
                            ImageStore.ImageInfo ii = new ImageStore.ImageInfo();
                            ii.image = jsonObj.getString("url");
                            if (jsonObj.has("text")) {
                                ii.describe = jsonObj.getString("text");
                            }
                            arr.add(ii);
                        }
                    }
                }
            } catch (JSONException e) {

            }

            // Nothing opens and nothing replies when no usable image was given. The index is
            // clamped: index 5 with 3 images becomes 2, and -1 becomes 0.
            if (arr.size() > 0) {
                if (show_index < 0) {
                    show_index = 0;
                }
                if (show_index >= arr.size()) {
                    show_index = arr.size() - 1;
                }
                ImageStore.ImageInfo[] images = arr.toArray(new ImageStore.ImageInfo[arr.size()]);
                ImageBrowserNoTitle ib = new ImageBrowserNoTitle(mContext);
                // Images saved from the browser go to a fixed folder under the sdcard path.
                ib.setDownloadDir(Utils.getSdcardPath() + "/Dowhat/local/pageimgcache");
                ib.setImages(images, show_index);
                Main.getInstance().popupPage(ib);
            }
        } else if (api.equals("poco.yuepai.function.callphone")) {
            // Starts empty so that a missing number skips dialing.
            String phone = "";
            try {
                phone = dicData.getString("number");
            } catch (JSONException e) {
            }

            if (phone != null && phone.length() > 0) {
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in, and the user
                    // still places the call. The reply is "0000" whether or not the dialer opened.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                    mContext.startActivity(intent);
                } catch (Exception e) {

                }
            }

            mBridge.callback(callbackFunctionName, "0000", null);
        } else if (api.equals("poco.yuepai.function.openlink")) {
            String link = "";
            try {
                link = dicData.getString("url");
            } catch (JSONException e) {
            }

            if (link != null && link.length() > 0) {
                // A missing or empty url skips opening, yet the reply is still "0000".
                Main.getInstance().openLink(link);
            }

            mBridge.callback(callbackFunctionName, "0000", null);
        } else if (api.equals("poco.yuepai.function.notifypageready")) {
            String url = null;
            try {
                // A missing page key passes null to onNavigateComplete.
                url = dicData.getString("page");
            } catch (JSONException e) {
            }
            if (mWebModelImpl != null) {
                mWebModelImpl.onNavigateComplete(url);
            }
            mBridge.callback(callbackFunctionName, "0000", null);
        } else if (api.equals("poco.yuepai.function.showbottombar")) {
            boolean show = true;
            try {
                // Only "1" shows the bar, and any other value hides it. A missing key throws
                // before show changes, so the bar stays shown.
                String s = dicData.getString("show");
                if (s != null) {
                    show = s.equals("1");
                }
            } catch (JSONException e) {
            }

            if (mWebModelImpl != null) {
                mWebModelImpl.showBtmBar(show);
            }

            mBridge.callback(callbackFunctionName, "0000", null);
        } else if (api.equals("poco.yuepai.function.showtopbar")) {
            int type = -1;
            try {
                String s = dicData.getString("type");
                if (s != null) {
                    // A missing key or non-numeric text keeps -1, which skips showTopBar, and the
                    // page still gets "0000".
                    type = Integer.parseInt(s);
                }
            } catch (Exception e) {
            }

            if (type != -1 && mWebModelImpl != null) {
                mWebModelImpl.showTopBar(type);
            }

            mBridge.callback(callbackFunctionName, "0000", null);
        } else if (api.equals("poco.yuepai.function.payfinish")) {
            // Payment and order events carry no data from the page here, unlike the PAY_FINISH
            // sent from the pay branch.
            Event.sendEvent(EventId.PAY_FINISH);
            mBridge.callback(callbackFunctionName, "0000", null);
        } else if (api.equals("poco.yuepai.function.ordercreated")) {
            Event.sendEvent(EventId.ORDER_CREATED);
            mBridge.callback(callbackFunctionName, "0000", null);
        } else if (api.equals("poco.yuepai.function.setscreenbrightness")) {
            int brightness = -1;
            try {
                String s = dicData.getString("value");
                if (s != null) {
                    // Expected on a 0-255 scale. It is converted in setBrightness and takes effect
                    // only after recordBrightness has stored a non-zero value.
                    brightness = Integer.parseInt(s);
                }
            } catch (Exception e) {
            }

            if (brightness != -1) {
                setBrightness(brightness);
            }

            mBridge.callback(callbackFunctionName, "0000", null);
        } else if (api.equals("poco.yuepai.function.resetscreenbrightness")) {
            restoreBrightness();
            mBridge.callback(callbackFunctionName, "0000", null);
        } else if (api.equals("poco.yuepai.function.back")) {
            ((Activity) mContext).onBackPressed();
            // The reply is sent after the back press is handled, even if that press closes this
            // page.
            mBridge.callback(callbackFunctionName, "0000", null);
        } else if (api.equals("poco.yuepai.function.closeloading")) {
            if (mWebModelImpl != null) {
                mWebModelImpl.closeLoading();
            }
            mBridge.callback(callbackFunctionName, "0000", null);
        }
    }

    /**
     * Pending file-chooser callback from the WebView. openFileChooser sets it, and it is cleared
     * after one result so each callback is answered exactly once.
     */
    public ValueCallback<Uri> mUploadMessage;

    /**
     * Routes results for the request codes this class starts. It returns true when the code
     * belongs here, and false for other codes or for a file-chooser result with no pending
     * callback, so the caller can pass the result on.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WebResultCode.FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) {
                return false;
            }
            // A cancelled pick or a missing intent delivers null, which tells the WebView that no
            // file was chosen.
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent
                    .getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
            return true;
        } else if (requestCode == WebResultCode.QRCODESCAN_RESULTCODE) {
            // Recorded by handleFunction under the qrcodescan api name. With no recorded caller,
            // the result is consumed silently.
            String cbid = mMapCbId.get("poco.yuepai.function.qrcodescan");
            if (cbid == null) {
                return true;
            }

            if (intent != null && resultCode == Activity.RESULT_OK) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The scanned text is read from the "result" extra of the returned bundle.
                    String result = bundle.getString("result");
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("scanresult", result);
                    mBridge.callback(cbid, "0000", map);
                    return true;
                }
            }

            mBridge.callback(cbid, "1000", null);
            return true;
        } else if (requestCode == WebResultCode.CAMERA_RESULTCODE) {
            File f = new File(CAMERA_TEMPIMG);
            // Success needs both RESULT_OK and the temp file, since the file was deleted before
            // capture.
            if (resultCode == Activity.RESULT_OK && f.exists()) {
                JSONObject obj = mMapData.get("poco.yuepai.function.camera");
                String format = null;
                if (obj != null) {
                    try {
                        format = obj.getString("format");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Only format "base64" returns the picture. Every other outcome, including a
                // capture with another format or none, ends in "1000" below.
                if (format != null && format.equals("base64")) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    // Any older dialog was dismissed first, so only this one is tracked while the
                    // image is processed.
                    mProgressDialog = ProgressDialog.show(mContext, "", "正在处理图片...");
                    final ProgressDialog dialog = mProgressDialog;

                    // Decoding and encoding run off the UI thread. outputImgBase64 sends the reply
                    // itself, and only closing the dialog is posted back.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            outputImgBase64(CAMERA_TEMPIMG);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    // Clears the field only if no newer flow has replaced the
                                    // dialog in the meantime.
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

            // Uses the camera callback name recorded by handleFunction.
            String cbid = mMapCbId.get("poco.yuepai.function.camera");
            mBridge.callback(cbid, "1000", null);
            return true;
        } else if (requestCode == WebResultCode.UPLOAD_RESULTCODE) {
            File f = new File(CAMERA_TEMPIMG);
            if (resultCode == Activity.RESULT_OK && f.exists()) {
                // Camera choice of uploadpic: a capture continues into the clip and upload steps
                // with the single temp file.
                uploadImagesSetup2(new String[]{CAMERA_TEMPIMG});
                return true;
            } else {
                // A cancelled or failed capture replies "1000" to the uploadpic caller.
                String cbid = mMapCbId.get("poco.yuepai.function.uploadpic");
                mBridge.callback(cbid, "1000", null);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on a worker thread. The file is decoded with an 800 limit, scaled to at most 800,
     * compressed as JPEG at quality 100 and Base64-encoded with DEFAULT flags, which insert line
     * breaks. It replies "1000" when decoding, scaling or encoding fails, and sends nothing when
     * no camera callback is recorded.
     */
    private void outputImgBase64(String file) {
        String cbid = mMapCbId.get("poco.yuepai.function.camera");
        if (cbid != null) {
            int max_image_size = 800;
            Bitmap bmp = Utils.decodeFile(file, max_image_size);
            if (bmp != null) {
                // Requests a collection after each large bitmap is created, before the next large
                // allocation.
                System.gc();
                Bitmap scaleBmp = Utils.scaleBitmap(bmp, max_image_size);
                if (scaleBmp != null) {
                    System.gc();
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        scaleBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        // The data goes back under imgbase64 as plain Base64 text, with no
                        // data-URL prefix added.
                        String base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                        baos.close();

                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("imgbase64", base64);

                        mBridge.callback(cbid, "0000", map);

                        return;
                    } catch (Exception e) {

                    }
                }
            }

            mBridge.callback(cbid, "1000", null);
        }
    }

    /**
     * Must run before setBrightness has any effect. A window that has never overridden brightness
     * reports -1, the platform's "no override" value, and this still counts as recorded because
     * only zero is treated as unset.
     */
    public void recordBrightness() {
        if (mContext != null) {
            mOldBrightness = ((Activity) mContext).getWindow().getAttributes().screenBrightness;
        }
    }

    private void restoreBrightness() {
        // Skips when nothing was recorded, that is while mOldBrightness is still 0, so destory
        // leaves the window alone in that case.
        if (mContext != null && Math.abs(mOldBrightness) > 0) {
            WindowManager.LayoutParams layoutParams = ((Activity) mContext).getWindow().getAttributes();
            layoutParams.screenBrightness = mOldBrightness;
            ((Activity) mContext).getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * 0 means "not recorded". recordBrightness replaces it with the window's current value.
     */
    private float mOldBrightness = 0;

    /**
     * Maps a 0-255 value onto the window's 0.0-1.0 scale: 128 becomes about 0.502 and 255 becomes
     * 1.0. It does nothing until recordBrightness has stored a non-zero value.
     */
    private void setBrightness(int value) {
        float brightness = value / 255.0f;
        if (Math.abs(mOldBrightness) > 0) {
            WindowManager.LayoutParams layoutParams = ((Activity) mContext).getWindow().getAttributes();
            layoutParams.screenBrightness = brightness;
            ((Activity) mContext).getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Sends a link with the already-scaled thumbnail. isSession picks a session share when true
     * and a timeline share when false. Results are answered under the shareurl callback name and
     * filtered to the Weixin platform constant.
     */
    private void shareUrlToWx(Bitmap bmp, String shareContent, String shareTitle,
                              String shareImgUrl, String linkUrl, boolean isSession) {
        ShareReflect sr = ShareReflect.getInstance(mContext);
        sr.setOnSendListener(new ShareReflect.OnSendListener() {

            @Override
            public void onSend(int platform, boolean isOK, String error) {
                if (platform == ShareReflect.PLATFORM_WEIXIN) {
                    String cbid = mMapCbId.get("poco.yuepai.function.shareurl");
                    if (isOK) {
                        mBridge.callback(cbid, "0000", null);
                    } else {
                        // Falls back to a fixed Weixin failure message when no error text comes
                        // back.
                        if (error == null)
                            error = "分享到微信失败";
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("message", error);
                        mBridge.callback(cbid, "1000", map);
                    }
                }
            }
        });

        sr.shareUrlToWx(bmp, linkUrl, shareContent, shareTitle, isSession);
    }

    /**
     * Runs on the upload worker thread and blocks until the uploader returns. It returns without a
     * reply when no uploadpic callback is recorded. photosize is passed as the size limit and
     * content is echoed back with the result. A failure sends message and also shows it as a
     * toast.
     */
    private void uploadImages(String[] files, ImageUploader.OnUploadProgressListener upload_progress_listener) {
        JSONObject obj = mMapData.get("poco.yuepai.function.uploadpic");
        String cbid = mMapCbId.get("poco.yuepai.function.uploadpic");
        if (cbid == null || cbid.length() == 0)
            return;

        String content = null;
        int max_image_size = 0;
        try {
            if (obj.has("content")) {
                content = obj.getString("content");
            }
            if (obj.has("photosize")) {
                max_image_size = obj.getInt("photosize");
            }
        } catch (JSONException e) {

        }

        ImageUploader uploader = new ImageUploader(mContext);
        ImageUploader.UploadResponseInfo response = uploader.uploadImages(files, max_image_size,
                upload_progress_listener);

        if (response.success) {
            JSONArray json_array = new JSONArray();
            // The urls keep the uploader's order, so two urls give [{"url": first}, {"url":
            // second}].
            for (int i = 0; i < response.urls.size(); i++) {
                JSONObject obj1 = new JSONObject();
                try {
                    obj1.put("url", response.urls.get(i));
                    json_array.put(obj1);
                } catch (JSONException e) {

                }
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("imgs", json_array);
            // content is null when the page sent none.
            map.put("content", content);
            mBridge.callback(cbid, "0000", map);
        } else {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("message", response.message);
            mBridge.callback(cbid, "1000", map);

            // The toast is posted to the handler because this method runs on the worker thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, response.message, Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * Camera path of uploadpic. It prepares the same temp file as the camera api but starts with
     * UPLOAD_RESULTCODE, so onActivityResult continues into the upload chain instead of Base64
     * output.
     */
    private void uploadImagesSetup0() {
        File filePath = new File(Utils.getSdcardPath() + "/Dowhat/appdata/cache");
        if (!filePath.exists()) {
            filePath.mkdirs();
        }

        final File f = new File(CAMERA_TEMPIMG);
        if (f.exists()) {
            f.delete();
        }

        Uri imageUri = Uri.fromFile(f);

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra("orientation", 0);
        i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        try {
            ((Activity) mContext).startActivityForResult(i, WebResultCode.UPLOAD_RESULTCODE);
        } catch (Exception e) {
            // If the capture intent cannot start, the page gets "1000" at once.
            String cbid = mMapCbId.get("poco.yuepai.function.uploadpic");
            mBridge.callback(cbid, "1000", null);
        }
    }

    /**
     * Album path of uploadpic. It opens the picker limited to max_photo_count images, in multi
     * mode when that is above one. A cancel replies "1001", and a choice closes the picker and
     * passes the image paths on.
     */
    private void uploadImagesSetup1(int max_photo_count) {
        final PhotoPickerPage page = new PhotoPickerPage(mContext);
        page.setChooseMaxNumber(max_photo_count);
        page.setDataType(PhotoPickerPage.DATA_IMAGE);
        page.setOkBtnText("开始上传");
        if (max_photo_count > 1) {
            page.setMode(PhotoPickerPage.MODE_MULTI);
        } else {
            page.setMode(PhotoPickerPage.MODE_SINGLE);
        }

        page.setOnCancelListener(new PhotoPickerPage.OnCancelListener() {
            @Override
            public void onCancel(View v) {
                String cbid = mMapCbId.get("poco.yuepai.function.uploadpic");
                if (cbid != null) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("message", "user cancel upload");
                    mBridge.callback(cbid, "1001", null);
                }
            }
        });

        page.setOnChooseListener(new PhotoPickerPage.OnChooseImageListener() {
            @Override
            public void onChoose(final ImageStore.ImageInfo[] images) {
                Main.getInstance().closePopupPage(page);
                String cbid = mMapCbId.get("poco.yuepai.function.uploadpic");
                if (images != null && images.length != 0) {
                    // Only the first chosen file is checked for existence and a non-zero size
                    // before all the paths continue.
                    File f = new File(images[0].image);
                    if (f.exists() && f.length() != 0) {
                        String[] image_files = new String[images.length];
                        for (int i = 0; i < images.length; i++) {
                            image_files[i] = images[i].image;
                        }

                        uploadImagesSetup2(image_files);
                    } else {
                        // A first file that is missing or empty shows a toast and replies "1000"
                        // without uploading anything.
                        Toast.makeText(mContext, "无法加载此图！", Toast.LENGTH_LONG).show();
                        mBridge.callback(cbid, "1000", null);
                    }
                } else {
                    Toast.makeText(mContext, "选图异常！", Toast.LENGTH_LONG).show();
                    mBridge.callback(cbid, "1000", null);
                }
            }
        });

        Main.getInstance().popupPage(page);
    }

    /**
     * Second step. A non-zero photosize in the uploadpic data is required, and without it the page
     * gets an error toast and "1000". modify_headicon and modify_cardcover first send the image
     * through a clip page, and the clipped bitmap is saved and uploaded alone. Any other operation
     * uploads all files unchanged.
     */
    private void uploadImagesSetup2(final String[] files) {
        String cbid = mMapCbId.get("poco.yuepai.function.uploadpic");
        JSONObject obj = mMapData.get("poco.yuepai.function.uploadpic");
        String operation = null;
        int max_image_size = 0;
        try {
            if (obj != null) {
                if (obj.has("operation")) {
                    operation = obj.getString("operation");
                }
            }
            if (obj != null && obj.has("photosize")) {
                max_image_size = obj.getInt("photosize");
            }
        } catch (JSONException e) {

        }

        if (max_image_size == 0) {
            Toast.makeText(mContext, "参数错误！", Toast.LENGTH_LONG).show();
            mBridge.callback(cbid, "1000", null);
        } else if (operation != null && operation.equals("modify_headicon")) {
            final String cbidr = cbid;
            final ClipPage clipPage = new ClipPage(mContext);
            // Only the first file is clipped, and further files are dropped in both clip paths.
            clipPage.setImage(files[0], max_image_size);
            clipPage.addOnClipListener(new ClipPage.OnClipListener() {
                @Override
                public void onClipComplete(final Bitmap bmp) {
                    Main.getInstance().closePopupPage(clipPage);
                    if (bmp != null) {
                        // saveTempImage returns null when saving fails, and that is reported as
                        // "1000".
                        String fit = Utils.saveTempImage(bmp);
                        if (fit != null) {
                            uploadImagesSetup3(new String[]{fit});
                        } else {
                            Toast.makeText(mContext, "保存临时图片失败！", Toast.LENGTH_LONG).show();
                            mBridge.callback(cbidr, "1000", null);
                        }
                    } else {
                        Toast.makeText(mContext, "图片裁剪失败！", Toast.LENGTH_LONG).show();
                        mBridge.callback(cbidr, "1000", null);
                    }

                }

                @Override
                public void onCancel() {
                    // Leaving the clip page without a result replies "1001".
                    mBridge.callback(cbidr, "1001", null);
                }
            });
            Main.getInstance().popupPage(clipPage);
        } else if (operation != null && operation.equals("modify_cardcover")) {
            final String cbidr = cbid;
            final ClipPage clipPage = new ClipPage(mContext);
            // Same flow as modify_headicon, but setRectangleImage receives 0.75 together with the
            // size limit.
            clipPage.setRectangleImage(files[0], 0.75f, max_image_size);
            clipPage.addOnClipListener(new ClipPage.OnClipListener() {
                @Override
                public void onClipComplete(final Bitmap bmp) {
                    Main.getInstance().closePopupPage(clipPage);
                    if (bmp != null) {
                        String fit = Utils.saveTempImage(bmp);
                        if (fit != null) {
                            uploadImagesSetup3(new String[]{fit});
                        } else {
                            Toast.makeText(mContext, "保存临时图片失败！", Toast.LENGTH_LONG).show();
                            mBridge.callback(cbidr, "1000", null);
                        }
                    } else {
                        Toast.makeText(mContext, "图片裁剪失败！", Toast.LENGTH_LONG).show();
                        mBridge.callback(cbidr, "1000", null);
                    }
                }

                @Override
                public void onCancel() {
                    mBridge.callback(cbidr, "1001", null);

                }
            });

            Main.getInstance().popupPage(clipPage);

        } else {
            uploadImagesSetup3(files);
        }
    }

    /**
     * Final step. is_async_upload "1" or "true" uploads without a dialog; otherwise an older
     * dialog is dismissed and a new one shows the progress. The upload runs on a new thread, and
     * afterwards only this call's own dialog is closed.
     */
    private void uploadImagesSetup3(final String[] files) {
        JSONObject obj = mMapData.get("poco.yuepai.function.uploadpic");
        boolean is_async = false;
        if (obj != null) {
            try {
                if (obj.has("is_async_upload")) {
                    String s = obj.getString("is_async_upload");
                    // Any other value, including "0" or "false", keeps the blocking dialog.
                    is_async = s.equals("1") || s.equals("true");
                }
            } catch (JSONException e) {

            }
        }
        if (!is_async) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mProgressDialog = ProgressDialog.show(mContext, "", "图片上传中...");
            mProgressDialog.show();
        }
        // null in async mode, so the completion runnable has nothing to close.
        final ProgressDialog dialog = is_async ? null : mProgressDialog;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // uploadImages blocks this worker until the uploader returns, so the dialog closes
                // only after the reply has been sent.
                uploadImages(files, mUploadProgressListener);
                mHandler.post(new Runnable() {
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
     * Passes the URL to the page implementation. updateJsLoginInfo also uses it to run script
     * through a javascript: URL.
     */
    public void loadUrl(String url) {
        PLog.out("loadUrl:" + url);
        mWebModelImpl.loadUrl(url);
    }

    /**
     * WebView file-input hook. Each overload stores the callback and opens a system chooser for
     * openable content, and the result is answered in onActivityResult under
     * FILECHOOSER_RESULTCODE. This form limits the choice to images.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        PLog.out("openFileChooser");
        // Replaces any earlier pending callback, so only the latest chooser gets the result.
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        ((Activity) mContext).startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                WebResultCode.FILECHOOSER_RESULTCODE);
    }

    /**
     * Uses the accept type given by the page as the MIME filter for the chooser.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        PLog.out("openFileChooser:" + acceptType);
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(acceptType);
        ((Activity) mContext).startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                WebResultCode.FILECHOOSER_RESULTCODE);
    }

    /**
     * Behaves like the two-argument form.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        PLog.out("openFileChooser:" + acceptType);
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(acceptType);
        ((Activity) mContext).startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                WebResultCode.FILECHOOSER_RESULTCODE);
    }

    /**
     * Writes the current token, user id and expiry into window.__YUE_APP_USER_INFO__ by running a
     * javascript: URL. The key here is user_id, while the openloginpage reply uses userid.
     */
    public void updateJsLoginInfo() {
        JSONObject o = new JSONObject();
        try {
            o.put("token", Configure.getLoginToken());
            o.put("user_id", Configure.getLoginUid());
            o.put("token_expirein", Configure.getLoginTokenExpireIn());
        } catch (JSONException e) {

        }
        // The JSON text is placed directly into the script as an object literal.
        loadUrl("javascript:window.__YUE_APP_USER_INFO__ = " + o.toString() + ";");
    }

}
