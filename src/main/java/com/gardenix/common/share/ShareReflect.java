package com.gardenix.common.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.gardenix.utils.PLog;
import com.gardenix.xiake.pro.wxapi.SendWXAPI;

import java.io.ByteArrayOutputStream;

/**
 * Shares to the third-party platforms. WeChat goes through its SDK (the answer comes back through
 * WXEntryActivity and SendWXAPI); QQ, QZone and Sina have no SDK in this build, so every share or
 * bind to them is answered as "client not installed". One shared instance: each share first sets
 * its own OnSendListener, which replaces the previous one. Results are delivered on the main thread.
 */
public class ShareReflect {
	// the numbers the pages compare in OnSendListener.onSend (WebViewPage, WebViewModel)
	public static final int PLATFORM_QZONE = 1;
	public static final int PLATFORM_SINA = 2;
	public static final int PLATFORM_WEIXIN = 3;
	public static final int PLATFORM_QQ = 4;

	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	// WeChat wants the thumbnail under 32 KB
	private static final int WX_THUMB_MAX_BYTES = 32 * 1024;

	private static ShareReflect instance;

	private Context context;
	private OnSendListener sendListener;
	private OnBindListener bindListener;
	private Handler handler = new Handler(Looper.getMainLooper());
	private SendWXAPI.WXCallListener wxCallListener;

	public interface OnSendListener {
		/**
		 * @param platform PLATFORM_*
		 * @param isSuccess the share went out
		 * @param msg text to show the user, null when there is nothing to say
		 */
		void onSend(int platform, boolean isSuccess, String msg);
	}

	public interface OnBindListener {
		void onBind(int platform, String uid, String accessToken, String refreshToken, String expiresIn, String scope, String nickname);

		void onCancel(int platform);
	}

	public ShareReflect(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized ShareReflect getInstance(Context context) {
		if (instance == null) {
			instance = new ShareReflect(context);
		}
		return instance;
	}

	public void setOnSendListener(OnSendListener listener) {
		sendListener = listener;
	}

	public void setOnBindListener(OnBindListener listener) {
		bindListener = listener;
	}

	private void sendResult(final int platform, final boolean isSuccess, final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				OnSendListener l = sendListener;
				if (l != null) {
					l.onSend(platform, isSuccess, msg);
				}
			}
		});
	}

	private static String clientName(int platform) {
		switch (platform) {
		case PLATFORM_WEIXIN:
			return "微信";
		case PLATFORM_SINA:
			return "新浪微博";
		default:
			return "QQ";
		}
	}

	private void notInstalled(int platform) {
		sendResult(platform, false, "未安装" + clientName(platform) + "客户端，无法分享");
	}

	private void bindNotInstalled(final int platform) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "未安装" + clientName(platform) + "客户端，无法绑定", Toast.LENGTH_LONG).show();
				OnBindListener l = bindListener;
				if (l != null) {
					l.onCancel(platform);
				}
			}
		});
	}

	/* QQ / QZone / Sina: no SDK */

	public void shareToQQ(String content, String title, String imageUrl, String url) {
		notInstalled(PLATFORM_QQ);
	}

	public void shareToQZone(String content, String title, String imageUrl, String url) {
		notInstalled(PLATFORM_QZONE);
	}

	public void shareImageToQQ(String imagePath) {
		notInstalled(PLATFORM_QQ);
	}

	public void shareToSina(String content, String imagePath) {
		notInstalled(PLATFORM_SINA);
	}

	public void bindQZone() {
		bindNotInstalled(PLATFORM_QZONE);
	}

	public void bindSina() {
		bindNotInstalled(PLATFORM_SINA);
	}

	/**
	 * Results of the QQ and Sina SDK activities; none is started in this build, so there is nothing
	 * to hand on.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PLog.out("ShareReflect onActivityResult " + requestCode + " " + resultCode);
	}

	/**
	 * Sina answers a share through the launching activity's new intent; without the Sina SDK no share
	 * is ever sent there, so the intent carries no answer for us.
	 */
	public void sinaResponseHandle(Intent intent) {
		PLog.out("ShareReflect sinaResponseHandle " + intent);
	}

	/* WeChat */

	/**
	 * A web page card: title, description and a thumbnail linking to url.
	 * 
	 * @param isSession true for a chat (friend), false for the timeline
	 */
	public void shareUrlToWx(Bitmap thumb, String url, String content, String title, boolean isSession) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = content;
		if (thumb != null) {
			msg.thumbData = thumbBytes(thumb);
		}
		sendToWx("webpage", msg, isSession);
	}

	/**
	 * An image, with a small thumbnail of it.
	 */
	public void shareImgeToWx(Bitmap thumb, Bitmap image, boolean isSession) {
		if (image == null) {
			sendResult(PLATFORM_WEIXIN, false, "分享失败");
			return;
		}
		WXMediaMessage msg = new WXMediaMessage(new WXImageObject(image));
		if (thumb != null) {
			msg.thumbData = thumbBytes(thumb);
		}
		sendToWx("img", msg, isSession);
	}

	private void sendToWx(String type, WXMediaMessage msg, boolean isSession) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID);
		if (!api.isWXAppInstalled()) {
			notInstalled(PLATFORM_WEIXIN);
			return;
		}
		if (!api.isWXAppSupportAPI()) {
			sendResult(PLATFORM_WEIXIN, false, "所安装的微信客户端版本过低，无法分享");
			return;
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = type + System.currentTimeMillis();
		req.message = msg;
		req.scene = isSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

		// WeChat answers through WXEntryActivity, which hands the error code to SendWXAPI. Only the
		// answer of the latest share is waited for.
		if (wxCallListener != null) {
			SendWXAPI.removeListener(wxCallListener);
		}
		wxCallListener = new SendWXAPI.WXCallListener() {
			@Override
			public void onCallFinish(int errCode) {
				SendWXAPI.removeListener(this);
				if (wxCallListener == this) {
					wxCallListener = null;
				}
				// 0 成功, -2 用户取消
				if (errCode == 0) {
					sendResult(PLATFORM_WEIXIN, true, null);
				} else if (errCode == -2) {
					sendResult(PLATFORM_WEIXIN, false, "已取消分享");
				} else {
					sendResult(PLATFORM_WEIXIN, false, "分享失败");
				}
			}
		};
		SendWXAPI.addListener(wxCallListener);
		if (!api.sendReq(req)) {
			SendWXAPI.removeListener(wxCallListener);
			wxCallListener = null;
			sendResult(PLATFORM_WEIXIN, false, "分享失败");
		}
	}

	/**
	 * JPEG bytes of the thumbnail, quality lowered until they fit WeChat's limit.
	 */
	private static byte[] thumbBytes(Bitmap bitmap) {
		int quality = 90;
		byte[] data;
		do {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			data = out.toByteArray();
			quality -= 20;
		} while (data.length > WX_THUMB_MAX_BYTES && quality > 0);
		return data;
	}
}
