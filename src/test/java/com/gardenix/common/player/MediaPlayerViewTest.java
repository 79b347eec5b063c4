/*
 * Tests MediaPlayerView with the app started through AppHost and a stub object store whose
 * directory is passed in the "oss.stub.dir" system property. The video test encrypts a clip and
 * stores it. It captures the data source that Robolectric's shadow player receives and fetches
 * that local URL over HTTP, checking that a full read and a ranged read both return the plain
 * bytes. The audio test points at a file the store lacks and waits for the retry view. tearDown
 * clears the shadow player's static provider so that one test's provider does not leak into the
 * next.
 */
package com.gardenix.common.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import com.gardenix.encrypt.EncryptUtils;
import com.gardenix.request.bean.ResourceDetailData;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Supe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerViewTest {
	@After
	public void tearDown() {
		ShadowMediaPlayer.resetStaticState();
	}

	/**
	 * Fetches a URL with an optional Range header and asserts the status before reading.
	 * getResponseCode sends the request, and the body is then read to the end in 4 KiB chunks.
	 */
	static byte[] get(String url, String range, int expectCode) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (range != null)
			conn.setRequestProperty("Range", range);
		assertEquals(expectCode, conn.getResponseCode());
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void encryptedVideoReachesThePlayerDecrypted() throws Exception {
		File oss = Files.createTempDirectory("oss").toFile();
		// The property is set before AppHost.start so it is already in place when the host starts.
		System.setProperty("oss.stub.dir", oss.getPath());
		Supe supe = AppHost.start();
		// a video encrypted with its own key as SendMsgPrepare does, then uploaded
		byte[] plain = Files.readAllBytes(new File("src/test/data/clip.mp4").toPath());
		File lesson = new File(supe.getCacheDir(), "lesson.mp4");
		Files.write(lesson.toPath(), plain);
		byte[] key = EncryptUtils.getKey();
		// encrypt returns the path of the encrypted file; the next line checks that it has the
		// format isFETFile recognises.
		File encrypted = new File(EncryptUtils.encrypt(lesson.getPath(), key, (short) 0, (short) 2));
		assertTrue(EncryptUtils.isFETFile(encrypted.getPath()));
		// The encrypted copy is stored under this key inside the stub store directory.
		File object = new File(oss, "xiake/video/lesson.mp4");
		object.getParentFile().mkdirs();
		Files.copy(encrypted.toPath(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// A one-element array lets the anonymous provider pass the captured source out to the
		// test.
		final String[] source = { null };
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
				source[0] = (String) AppHost.field(ds, "dataSource");
				// Records the player's data source and reports media of 25000 ms duration with no
				// preparation delay.
				return new ShadowMediaPlayer.MediaInfo(25000, 0);
			}
		});
		// the detail ResourceDetailPage hands on for a bought video
		ResourceDetailData detail = new ResourceDetailData();
		detail.resource_type = "video";
		detail.price = "9.90";
		detail.is_buy = "1";
		detail.resource_urls = Arrays.asList("https://media.example/files/video/lesson.mp4");
		// The raw key bytes are turned into a string with the platform default charset.
		detail.resource_key = new String(key);
		MediaPlayerView view = new MediaPlayerView(supe);
		view.setResource(detail);
		// the system giving the video its surface
		TextureView texture = (TextureView) AppHost.field(AppHost.field(AppHost.field(view, "videoPlayer"), "player"), "videoView");
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
		AppHost.idle(100);

		// The source itself is the failure message, so a non-local source shows up in the report.
		assertTrue(source[0], source[0].startsWith("http://127.0.0.1:"));
		assertArrayEquals(plain, get(source[0], null, 200));
		// a seek: a range across the 1024-byte blocks EncryptUtils writes
		assertArrayEquals(Arrays.copyOfRange(plain, 1000, 3001), get(source[0], "bytes=1000-3000", 206));
		view.release();
	}

	@Test
	public void failedAudioDownloadOffersRetry() throws Exception {
		System.setProperty("oss.stub.dir", Files.createTempDirectory("oss").toFile().getPath());
		Supe supe = AppHost.start();
		// a free voice work whose file the media host does not have
		ResourceDetailData detail = new ResourceDetailData();
		detail.resource_type = "voice";
		detail.price = "0";
		detail.resource_urls = Arrays.asList("https://media.example/files/voice/missing.spx");
		MediaPlayerView view = new MediaPlayerView(supe);
		view.setResource(detail);
		final View retry = (View) AppHost.field(view, "retryView");
		// Waits up to 10 s for the retry view to become visible after the download fails.
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return retry.getVisibility() == View.VISIBLE;
			}
		}, 10000));
		view.release();
	}
}
