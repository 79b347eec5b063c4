package com.gardenix.sendmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardenix.camera.CameraPage;
import com.gardenix.ctrls.AlertDialog;
import com.gardenix.ctrls.SliderSwitcher;
import com.gardenix.framework.IPage;
import com.gardenix.framework.PageLayout;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.Screens;
import com.gardenix.mine.resource.upload.ResourceTransferClient;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;

import cn.poco.utils.JniUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.ApiServer;

/**
 * The lecturer's publish button on the star home page: capture, preview (level), price, settings
 * (title), then the transfer service uploads the files to the OSS stand-in and adds the work.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
	@AfterClass
	public static void stopServer() {
		ApiServer.stop(); // the next test starts from data.json again
	}

	/** the top page, inside the page layouts popped on Main */
	public static IPage top() {
		IPage p = Main.getInstance().getTopPage();
		while (p instanceof PageLayout && AppHost.field(p, "currentPage") != null) p = (IPage) AppHost.field(p, "currentPage");
		return p;
	}

	public static void press(Object owner, String button) {
		((View) AppHost.field(owner, button)).performClick();
		AppHost.idle(100);
	}

	/** taps the view under root that shows exactly text */
	public static void tap(View root, String text) {
		View v = find(root, text);
		if (v == null) throw new AssertionError("nothing shows " + text + " in " + AppHost.texts(root));
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent(); // the row that takes the tap
		v.performClick();
		AppHost.idle(100);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** taps row pos of a list, as bound by its adapter */
	public static void tapRow(android.widget.ListView list, int pos) {
		int at = pos + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
		AppHost.idle(100);
	}

	/** taps text in the dialog shown last */
	public static void tapDialog(String text) {
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	/** the lecturer's star home page, where the publish button is */
	public static IPage lecturerStarHome() {
		AppHost.start();
		AppHost.login("13800000001", "lecturer123");
		Main.getInstance().popPopupPage(); // the first run's intro
		Main.getInstance().openHomePage(2);
		AppHost.idle(300);
		return Screens.tab(PageLoader.PAGE_STAR_HOME);
	}

	/** the publish button, the file as the capture page delivers it, preview (level) and price, up to the send settings */
	public static SendMsgSettingPage toSettings(IPage star, String type, String file, boolean secret, String price) {
		return toSettings(star, type, new String[] {file}, secret, price);
	}

	public static SendMsgSettingPage toSettings(IPage star, String type, String[] files, boolean secret, String price) {
		String file = files[0];
		press(star, "publishButton");
		if (!(Main.getInstance().getTopPage() instanceof SendMsgPage)) Main.getInstance().popPopupPage(); // the camera's first-run guide
		// what the capture page delivers
		CameraPage.OnCameraCompleteListener camera = (CameraPage.OnCameraCompleteListener) AppHost.field(SendMsgPage.getInstance(), "cameraListener");
		if (type.equals("image")) camera.onPicture(files);
		else if (type.equals("video")) camera.onVideo(file);
		else if (type.equals("voice")) camera.onAudio(file);
		else camera.onFile(file);
		AppHost.idle(100);
		IPage preview = top();
		if (secret) ((SliderSwitcher) AppHost.field(preview, "typeSwitcher")).setCurSel(0);
		press(preview, "nextButton");
		IPage priceSetting = top();
		((TextView) AppHost.field(priceSetting, "priceEdit")).setText(price);
		press(priceSetting, "confirmButton");
		return (SendMsgSettingPage) top();
	}

	private void publish(IPage star, String type, String file, boolean secret, String price, String title) {
		IPage setting = toSettings(star, type, file, secret, price);
		((TextView) AppHost.field(setting, "titleEdit")).setText(title);
		if (type.equals("video")) { // the cover: a frame of the video
			press(setting, "coverImage");
			IPage thumbs = top();
			final android.view.ViewGroup strip = (android.view.ViewGroup) AppHost.field(thumbs, "thumbStrip");
			assertTrue(AppHost.idleUntil(() -> strip.getChildCount() == 30, 5000));
			strip.getChildAt(15).performClick();
			press(thumbs, "confirmButton");
			Bitmap cover = (Bitmap) AppHost.field(setting, "coverBitmap");
			assertEquals(0xff000000 | 15 * 0x080808, cover.getPixel(0, 0));
		}
		send(setting, type);
	}

	private static void send(IPage setting, String type) {
		press(setting, "sendButton");
		if (type.equals("video")) { // off Wi-Fi a video asks first
			assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10000));
			press(ShadowDialog.getLatestDialog(), "positiveButton");
		}
		assertTrue(AppHost.idleUntil(() -> !(Main.getInstance().getTopPage() instanceof SendMsgPage), 10000));
	}

	private static ResourceData.Resource listed(String type, String title) {
		final List<ResourceData.Resource> l = new ArrayList<ResourceData.Resource>();
		RequestUtils.getLatestFile(type, 0, 20, new OnResponseListener<ResourceData>() {
			public void onCacheCallback(ResourceData r) {}
			public void onRequestStateChange(RequestContoller.RequestState s) {}
			public void onResponse(ResourceData r, String e, int c) {
				for (ResourceData.Resource x : r.list) if (title.equals(x.title)) l.add(x);
			}
		});
		AppHost.idleUntil(() -> !l.isEmpty(), 5000);
		assertTrue(title, !l.isEmpty());
		return l.get(0);
	}

	@Test
	public void photoVideoAndVoicePublishedWithPriceAreListed() throws Exception {
		IPage star = lecturerStarHome();

		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File img = new File(dir, "board.jpg");
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(img)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		File clip = new File(dir, "clip.mp4");
		Files.copy(Paths.get("src/test/data/clip.mp4"), clip.toPath());
		// what the device's decoder reads from the clip: 2 s, a frame every 1/30 of it
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		for (int i = 0; i < 30; i++) {
			Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
			frame.eraseColor(0xff000000 | i * 0x080808);
			ShadowMediaMetadataRetriever.addFrame(clip.getPath(), i * (2000000L / 30), frame);
		}
		File voice = new File(dir, "story.wav"); // one second of 440 Hz
		ByteBuffer b = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
		for (int i = 0; i < 8000; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
		Files.write(voice.toPath(), b.array());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

		publish(star, "image", img.getPath(), false, "9.9", "夜景板书");
		publish(star, "video", clip.getPath(), false, "12", "延时视频");
		publish(star, "voice", voice.getPath(), true, "3.5", "夜色旁白");
		assertTrue(AppHost.idleUntil(() -> ResourceTransferClient.getInstance().getUploadList().isEmpty(), 30000));

		ResourceData.Resource photo = listed("image", "夜景板书"), video = listed("video", "延时视频"), story = listed("voice", "夜色旁白");
		assertEquals("9.90", photo.price);
		assertTrue(photo.resource_thumb.startsWith("https://media.example/files/upload/10001/"));
		assertEquals("12.00", video.price);
		assertTrue(video.resource_urls.get(0).endsWith(".mp4"));
		assertEquals("2000", video.resource_duration);
		assertEquals("3.50", story.price);
		assertEquals("private", story.resource_level);
		assertEquals("1000", story.resource_duration);
	}

	/** A video cut short, which the device's decoder can't read, is still published (with the default cover). */
	@Test
	public void unreadableVideoIsPublished() throws Exception {
		IPage star = lecturerStarHome();
		// the send, which carries the access token, goes over HTTPS: no plain HTTP listener is needed
		AppHost.stopPlainHttp();
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cut.mp4");
		Files.write(clip.toPath(), Arrays.copyOf(Files.readAllBytes(Paths.get("src/test/data/clip.mp4")), 1000));
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(clip.getPath()), new IllegalArgumentException("truncated"));
		IPage setting = toSettings(star, "video", clip.getPath(), false, "2");
		((TextView) AppHost.field(setting, "titleEdit")).setText("截断视频");
		send(setting, "video");
		assertTrue(AppHost.idleUntil(() -> ResourceTransferClient.getInstance().getUploadList().isEmpty(), 30000));
		listed("video", "截断视频");
	}

	/** Photos picked with repeats (a, a, b, b) are all published, in order. */
	@Test
	public void repeatedPhotosAreAllPublished() throws Exception {
		IPage star = lecturerStarHome();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		String[] files = new String[2];
		for (int i = 0; i < 2; i++) {
			File img = new File(dir, "repeat" + i + ".jpg");
			Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(i == 0 ? 0xff3366cc : 0xffcc6633);
			try (FileOutputStream out = new FileOutputStream(img)) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			files[i] = img.getPath();
		}
		IPage setting = toSettings(star, "image", new String[] {files[0], files[0], files[1], files[1]}, false, "1");
		((TextView) AppHost.field(setting, "titleEdit")).setText("重复板书");
		press(setting, "sendButton");
		assertTrue(AppHost.idleUntil(() -> !(Main.getInstance().getTopPage() instanceof SendMsgPage), 10000));
		assertTrue(AppHost.idleUntil(() -> ResourceTransferClient.getInstance().getUploadList().isEmpty(), 30000));

		List<String> urls = listed("image", "重复板书").resource_urls;
		assertEquals(urls.toString(), 4, urls.size());
		assertEquals(urls.get(0), urls.get(1));
		assertEquals(urls.get(2), urls.get(3));
		assertFalse(urls.get(0).equals(urls.get(2)));
	}

	/** Confirming the preview's blur while a newer slider level is still to be blurred reports the shown picture with its own level. */
	@Test
	public void blurConfirmedReportsThePictureWithItsLevel() throws Exception {
		AppHost.start();
		File img = new File(RuntimeEnvironment.getApplication().getCacheDir(), "halves.png");
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		for (int x = 0; x < 32; x++) for (int y = 0; y < 48; y++) bmp.setPixel(x, y, 0xffffffff);
		try (FileOutputStream out = new FileOutputStream(img)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		final BlurSettingPage page = new BlurSettingPage(Main.getInstance().getContext());
		Main.getInstance().popupPage(page, true);
		final Object[] got = new Object[2];
		page.setOnThumbSelectListener((thumb, level) -> {
			got[0] = thumb;
			got[1] = level;
		});
		page.setImage(img.getPath(), 10);
		assertTrue(AppHost.idleUntil(() -> AppHost.field(page, "blurredBitmap") != null, 5000));
		((SeekBar) AppHost.field(page, "blurSeekBar")).setProgress(40);
		press(page, "confirmButton");
		assertTrue(JniUtils.glassBlur((Bitmap) AppHost.field(page, "sourceBitmap"), (Integer) got[1]).sameAs((Bitmap) got[0]));
	}
}
