/*
 * End-to-end scanning tests: the app is started and logged in, and the scan page is opened from an
 * in-app screen. A synthetic NV21 preview frame holding a QR code is then pushed through the
 * shadow camera's preview callback. One test expects a web page loading the scanned link and the
 * scan page detached afterwards. The other switches to the AR tab and expects the scanned user's
 * center page. Views are found by a depth-first type search and private fields through AppHost
 * reflection.
 */
package com.gardenix.common.qrcodescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gardenix.ar.ArNativeMethod;
import com.gardenix.ar.ArPage;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.gardenix.common.webview.WebViewPage;
import com.gardenix.home.Screens;
import com.gardenix.home.UserCenterPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanPageTest {
	private static final String CODE = "https://share.example/pages/share/?type=resource&id=2002";
	private static final String USER = "https://share.example/pages/share/?type=inner_app&pid=1330007&userId=10003";

	/**
	 * Depth-first search that returns the root itself if it matches, otherwise the first matching
	 * descendant, or null.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	/** A 640 x 480 preview frame (NV21) showing the code inside the scan frame of the portrait screen. */
	private static byte[] frameShowing(ScanView scanView, String code) throws Exception {
		Rect r = scanView.getFrameRect();
		// Scales the scan frame from view pixels to a portrait 480 × 640 image with integer math;
		// e.g. a view 1080 wide with r.left 270 gives 270 × 480 / 1080 = 120.
		Rect area = new Rect(r.left * 480 / scanView.getWidth(), r.top * 640 / scanView.getHeight(),
				r.right * 480 / scanView.getWidth(), r.bottom * 640 / scanView.getHeight());
		int side = Math.min(area.width(), area.height());
		// The code is square, with its side set by the shorter side of the mapped area, so it fits
		// inside the scan frame.
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		for (int fy = 0; fy < 480; fy++)
			for (int fx = 0; fx < 640; fx++) {
				// Writes the portrait image rotated into the landscape 640 × 480 luma plane. Frame
				// pixel (fx, fy) takes QR module (479 − fy − left, fx − top); e.g. with left and
				// top 0, fx = 0 and fy = 479 read QR (0, 0).
				int x = 479 - fy - area.left, y = fx - area.top;
				boolean black = x >= 0 && y >= 0 && x < side && y < side && qr.get(x, y);
				// Luma 16 for dark modules and 235 for the rest; the chroma half of the array
				// stays zero.
				nv21[fy * 640 + fx] = (byte) (black ? 16 : 235);
			}
		return nv21;
	}

	/** Supe, logged in: the scan button of the note book list (opened by its in-app link) */
	private static ScanPage openScanPage() {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		((View) AppHost.field(Screens.openInApp("1330047"), "scanButton")).performClick();
		return (ScanPage) Main.getInstance().getTopPage();
	}

	@Test
	public void scannedLinkOpensInTheWebPage() throws Exception {
		ScanPage scan = openScanPage();
		final Main main = Main.getInstance();
		// Idles 100 ms so the capture page is set up before its views are searched.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		CapturePage capture = find(scan, CapturePage.class);
		SurfaceView surface = find(capture, SurfaceView.class);
		// Runs each callback of the fake surface holder by hand before the camera field is read.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(surface.getHolder());
		Camera camera = (Camera) AppHost.field(capture, "camera");

		shadowOf(camera).invokePreviewCallback(frameShowing(find(capture, ScanView.class), CODE));

		assertTrue("no web page opened", AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return main.getTopPage() instanceof WebViewPage;
			}
		}, 10000));
		WebView web = find((View) main.getTopPage(), WebView.class);
		assertEquals(CODE, shadowOf(web).getLastLoadedUrl());
		// one scan ends scanning
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertFalse(scan.isAttachedToWindow());
	}

	@Test
	public void arTabsScanModeOpensAScannedUsersCenter() throws Exception {
		// The lambda ignores the source and reports 200 ms media for any of them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0)); // its beep
		ScanPage scan = openScanPage();
		final Main main = Main.getInstance();
		Screens.tap(scan, "AR");
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		ArPage ar = find(scan, ArPage.class);
		// the camera permission was granted at install
		assertFalse(ShadowToast.showedToast("摄像头权限已被禁止,请开启后再使用扫描"));
		assertFalse(ShadowToast.showedToast("拍摄权限已被禁止,请开启后再使用扫描"));

		// the AR page opens in its 扫码 mode: a frame showing a user's code goes to what the 扫码 tab opens
		Method running = ArNativeMethod.class.getDeclaredMethod("running");
		running.setAccessible(true);
		Camera camera = (Camera) AppHost.field(running.invoke(null), "camera");
		shadowOf(camera).invokePreviewCallback(frameShowing(find(ar, ScanView.class), USER));
		// Waits up to 10 s for a UserCenterPage on top whose texts include the scanned user's
		// name.
		assertTrue("no user center of 阿杰", AppHost.idleUntil(() -> main.getTopPage() instanceof UserCenterPage
				&& AppHost.texts((View) main.getTopPage()).contains("阿杰"), 10000));
	}
}
