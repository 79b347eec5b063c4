package com.gardenix.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.gardenix.encrypt.Decrypter;
import com.gardenix.testing.AppHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class M3u8UploaderTest {
	private static final String FILES = "https://media.example/files/";

	@Test
	public void videoBecomesEncryptedTsPiecesAndAPlaylistInTheCloud() throws Exception {
		// 25 s, 64x48 H.264 (a key frame every 3 s) and AAC, made with
		// ffmpeg -f lavfi -i testsrc=size=64x48:rate=5 -f lavfi -i sine=frequency=440:sample_rate=8000 -t 25
		//   -pix_fmt yuv420p -c:v libx264 -profile:v main -g 15 -c:a aac -b:a 8k -ac 1 clip.mp4
		String video = new File("src/test/data/clip.mp4").getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "25000");
		File oss = Files.createTempDirectory("oss").toFile();
		System.setProperty("oss.stub.dir", oss.getPath());
		AppHost.start();
		AppHost.login("13800000001", "lecturer123");

		// as UploadEntry runs it for a video resource
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "m3u8up");
		final List<String> created = new ArrayList<String>();
		final List<Boolean> completed = new ArrayList<Boolean>();
		M3u8UploaderImpl uploader = new M3u8UploaderImpl(RuntimeEnvironment.getApplication());
		uploader.setOnUpdateM3u8UrlListener(new M3u8UploaderImpl.OnUpdateM3u8UrlListener() {
			public void onM3u8UrlCreated(String m3u8Url) { created.add(m3u8Url); }
			public void onProgress(String videoFile, int progres) {}
			public void onComplete(String videoFile, boolean success) { completed.add(success); }
		});
		uploader.setTempDir(dir.getPath());
		uploader.setKey("k3y4test");
		assertTrue(uploader.uploadVideo(video));
		assertEquals("[true]", completed.toString());
		assertEquals(1, created.size());

		// the playlist lies in the bucket under the url handed on; 10 s pieces cut at the next key
		// frame: 0-12, 12-24, 24-25
		String playlist = new String(stored(oss, created.get(0)), "UTF-8");
		String[] lines = playlist.split("\r\n");
		assertEquals("#EXTINF:12.0,", lines[4]);
		assertEquals("#EXTINF:12.0,", lines[6]);
		assertEquals("#EXTINF:1.0,", lines[8]);
		assertEquals("#EXT-X-ENDLIST", lines[10]);
		for (int i = 5; i <= 9; i += 2) {
			byte[] piece = stored(oss, lines[i]);
			assertEquals("FET0", new String(piece, 0, 4, "US-ASCII"));
			Decrypter.InputElement element = new Decrypter(new ByteArrayInputStream(piece), "k3y4test".getBytes()).nextElement();
			ByteArrayOutputStream ts = new ByteArrayOutputStream();
			byte[] buf;
			while ((buf = element.read()) != null)
				ts.write(buf, 0, buf.length);
			byte[] plain = ts.toByteArray();
			// MPEG-TS: 188-byte packets, each starting with 0x47, the first one the PAT (PID 0)
			assertEquals(0, plain.length % 188);
			for (int p = 0; p < plain.length; p += 188)
				assertEquals(0x47, plain[p]);
			assertEquals(0, ((plain[1] & 0x1f) << 8) | (plain[2] & 0xff));
		}
		// uploaded pieces are not kept on the phone
		assertFalse(new File(dir, "1.ts").exists());
	}

	/** the object the OSS stand-in keeps for a file url */
	private static byte[] stored(File oss, String url) throws Exception {
		assertTrue(url, url.startsWith(FILES));
		File f = new File(new File(oss, "xiake"), url.substring(FILES.length()));
		assertTrue(f.getPath(), f.isFile());
		return Files.readAllBytes(f.toPath());
	}
}
