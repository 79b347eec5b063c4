/*
 * Drives the AR flow end to end under Robolectric against a local API server started once for the
 * class: from the home advert to the notebook list, a login, the scan page and its AR tab, then
 * fake camera frames showing the target until the tip hides and the target's video player starts,
 * and finally a blank frame that brings the tip back and ends the player.
 */
package com.gardenix.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardenix.common.qrcodescan.ScanPage;
import com.gardenix.ctrls.IconButton;
import com.gardenix.framework.IPage;
import com.gardenix.home.Screens;
import com.gardenix.notebook.BookList;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ArPageTest {
	/**
	 * The player whose data source equals this URL is the one checked.
	 */
	private static final String VIDEO = "https://media.example/files/sample/ar_clip.mp4";

	@BeforeClass
	public static void startServer() {
		ApiServer.ensureStarted();
	}

	@AfterClass
	public static void stopServer() {
		ApiServer.stop();
	}

	/** the server's sample target picture: white, a black square in the middle, half its side */
	private static int luma(int x, int y, int side) {
		// With side 336, |2x - 335| < 168 holds for x 84..251, a 168-pixel black band centred in
		// the square, half its side.
		return Math.abs(2 * x - side + 1) < side / 2 && Math.abs(2 * y - side + 1) < side / 2 ? 0 : 255;
	}

	/**
	 * A 640 x 480 camera frame (NV21) that shows the target in the middle of the portrait screen:
	 * screen (x, y) is frame (y, 479 - x), the scan window a 336 pixel square at (72, 152).
	 */
	private static byte[] frameWithTarget(boolean target) {
		int w = 640, h = 480, side = 336, left = 72, top = 152;
		// NV21 is a full-size luma plane followed by half as many chroma bytes; only the luma
		// plane is written, so chroma stays zero.
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int fy = 0; fy < h; fy++) {
			for (int fx = 0; fx < w; fx++) {
				// Converts frame coordinates into scan-window coordinates: screen x is 479 - fy
				// and screen y is fx, each shifted by the window's corner.
				int x = h - 1 - fy - left, y = fx - top;
				boolean inside = target && x >= 0 && y >= 0 && x < side && y < side;
				// Outside the window, or with no target, luma is mid-grey 128.
				nv21[fy * w + fx] = (byte) (inside ? luma(x, y, side) : 128);
			}
		}
		return nv21;
	}

	/**
	 * Collects root and every descendant of the given type into out, depth first.
	 */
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
	public void arTabTracksTheServersTargetAndPlaysItsVideo() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every media source reports 5000 ms and prepares with no delay, and each created player's
		// shadow is recorded for the checks below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		AppHost.start();
		final Main main = Main.getInstance();
		// the home ad is the server's link to the notebook list
		((View) AppHost.field(Screens.homeAd(), "imageView")).performClick();
		AppHost.idle(500);
		IPage books = main.getTopPage();
		assertTrue(books instanceof BookList);
		AppHost.login("13800000002", "student123"); // scanning needs a login
		((View) AppHost.field(books, "scanButton")).performClick();
		ScanPage scan = (ScanPage) main.getTopPage();
		button(scan, "AR").performClick();
		// Runs the main-looper work the tab switch posted, so the AR page and its GL view exist.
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
		// Frames keep arriving for up to 15 s of wall time, and the short sleep lets real time
		// pass between them.
		while (tip.isShown() && System.currentTimeMillis() < end) {
			shadowOf(engine.camera).invokePreviewCallback(frameWithTarget(true));
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertFalse("target not seen", tip.isShown());
		// If several players used the video URL, the last one created is checked.
		ShadowMediaPlayer video = null;
		for (ShadowMediaPlayer p : players)
			if (DataSource.toDataSource(VIDEO).equals(p.getDataSource())) video = p;
		assertNotNull("no video player", video);
		assertEquals(ShadowMediaPlayer.State.STARTED, video.getState());

		// the camera turns away: the target is lost and the tip comes back
		shadowOf(engine.camera).invokePreviewCallback(frameWithTarget(false));
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertTrue(tip.isShown());
		// END means the player was released once the target was lost.
		assertEquals(ShadowMediaPlayer.State.END, video.getState());
	}
}
