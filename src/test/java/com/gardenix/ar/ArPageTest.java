package com.gardenix.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.gardenix.common.qrcodescan.ScanPage;
import com.gardenix.common.qrcodescan.ScanView;
import com.gardenix.ctrls.IconButton;
import com.gardenix.home.UserCenterPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ArPageTest {
	private static final String IMAGE = "https://media.example/files/artest/target.png";
	private static final String VIDEO = "https://media.example/files/artest/clip.mp4";
	private static final String USER = "https://share.example/pages/share/?type=inner_app&pid=1330007&userId=10003";

	@BeforeClass
	public static void startServer() {
		ApiServer.ensureStarted();
	}

	@AfterClass
	public static void stopServer() {
		ApiServer.stop();
	}

	/** the target picture: 4 x 4 black and white squares */
	private static int luma(int x, int y, int side) {
		return (x * 4 / side + y * 4 / side) % 2 == 0 ? 0 : 255;
	}

	/**
	 * A 640 x 480 camera frame (NV21) that shows the target in the middle of the portrait screen:
	 * screen (x, y) is frame (y, 479 - x), the scan window a 336 pixel square at (72, 152).
	 */
	private static byte[] frameWithTarget(boolean target) {
		int w = 640, h = 480, side = 336, left = 72, top = 152;
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int fy = 0; fy < h; fy++) {
			for (int fx = 0; fx < w; fx++) {
				int x = h - 1 - fy - left, y = fx - top;
				boolean inside = target && x >= 0 && y >= 0 && x < side && y < side;
				nv21[fy * w + fx] = (byte) (inside ? luma(x, y, side) : 128);
			}
		}
		return nv21;
	}

	private static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
		if (type.isInstance(root)) out.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, out);
		return out;
	}

	private static IconButton button(View root, String text) {
		for (IconButton b : find(root, IconButton.class, new ArrayList<IconButton>()))
			if (text.equals(b.getTextView().getText().toString())) return b;
		return null;
	}

	private static TextView tip(View root) {
		for (TextView t : find(root, TextView.class, new ArrayList<TextView>()))
			if (t.getText().toString().startsWith("将AR标示图放入框内")) return t;
		return null;
	}

	@Test
	public void arTabsScanModeOpensAScannedUsersCenter() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		AppHost.start();
		final Main main = Main.getInstance();
		// as the note book's scan button does
		main.openQRCodeScanPage(result -> main.parseQRCode(result));
		ScanPage scan = (ScanPage) main.getTopPage();
		button(scan, "AR").performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		ArPage page = find(scan, ArPage.class, new ArrayList<ArPage>()).get(0);
		// the camera permission was granted at install
		assertEquals(0, ShadowToast.shownToastCount());

		// the AR page opens in its 扫码 mode: a 640 x 480 frame showing a user's code inside its scan frame
		ScanView scanView = find(page, ScanView.class, new ArrayList<ScanView>()).get(0);
		Rect r = scanView.getFrameRect();
		Rect area = new Rect(r.left * 480 / scanView.getWidth(), r.top * 640 / scanView.getHeight(),
				r.right * 480 / scanView.getWidth(), r.bottom * 640 / scanView.getHeight());
		int side = Math.min(area.width(), area.height());
		BitMatrix qr = new QRCodeWriter().encode(USER, BarcodeFormat.QR_CODE, side, side);
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		for (int fy = 0; fy < 480; fy++)
			for (int fx = 0; fx < 640; fx++) {
				int x = 479 - fy - area.left, y = fx - area.top;
				nv21[fy * 640 + fx] = (byte) (x >= 0 && y >= 0 && x < side && y < side && qr.get(x, y) ? 16 : 235);
			}
		shadowOf(ArNativeMethod.running().camera).invokePreviewCallback(nv21);

		assertTrue("no user center of 阿杰", AppHost.idleUntil(() -> main.getTopPage() instanceof UserCenterPage
				&& AppHost.texts((View) main.getTopPage()).contains("阿杰"), 10000));
	}

	@Test
	public void arTabTracksTheServersTargetAndPlaysItsVideo() throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++) img.setRGB(x, y, luma(x, y, 64) * 0x010101);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		final byte[] bytes = png.toByteArray();
		ApiServer.route("media.example", "/files/artest/", exchange -> {
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		JsonObject entry = new JsonObject();
		entry.addProperty("image", IMAGE);
		entry.addProperty("video", VIDEO);
		ApiServer.get().store.t("ar").add(entry);

		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		AppHost.start();
		Main.getInstance().openQRCodeScanPage(null);
		ScanPage scan = (ScanPage) Main.getInstance().getTopPage();
		button(scan, "AR").performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		ArPage page = find(scan, ArPage.class, new ArrayList<ArPage>()).get(0);
		assertEquals(1, find(page, GLView.class, new ArrayList<GLView>()).size());
		ArNativeMethod engine = ArNativeMethod.running();
		assertNotNull("camera not opened", engine);

		button(page, "AR").performClick();
		TextView tip = tip(page);
		assertTrue(tip.isShown());
		// point the camera at the target until the page has the server's targets and sees it
		long end = System.currentTimeMillis() + 15000;
		while (tip.isShown() && System.currentTimeMillis() < end) {
			shadowOf(engine.camera).invokePreviewCallback(frameWithTarget(true));
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertFalse("target not seen", tip.isShown());
		ShadowMediaPlayer video = null;
		for (ShadowMediaPlayer p : players)
			if (DataSource.toDataSource(VIDEO).equals(p.getDataSource())) video = p;
		assertNotNull("no video player", video);
		assertEquals(ShadowMediaPlayer.State.STARTED, video.getState());

		// the camera turns away: the target is lost and the tip comes back
		shadowOf(engine.camera).invokePreviewCallback(frameWithTarget(false));
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertTrue(tip.isShown());
		assertEquals(ShadowMediaPlayer.State.END, video.getState());
	}
}
