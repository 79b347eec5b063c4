package com.gardenix.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.gardenix.encrypt.Decrypter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class M3u8UploaderTest {
	/**
	 * Keeps each piece the uploader hands on (after M3u8UploaderImpl encrypted it; the OSS upload
	 * itself reaches no server here) and the playlist it publishes.
	 */
	static class KeepingUploader extends M3u8UploaderImpl {
		List<byte[]> pieces = new ArrayList<byte[]>();
		String playlist;
		
		KeepingUploader() {
			super(RuntimeEnvironment.getApplication());
		}
		
		@Override
		public String uploadTs(TSInfo tsInfo) {
			super.uploadTs(tsInfo);
			try {
				pieces.add(read(new File(tsInfo.file)));
			} catch (Exception e) {
				return null;
			}
			return "https://cdn.example/v/" + new File(tsInfo.file).getName();
		}
		
		@Override
		public boolean updateM3u8Url(String m3u8Data) {
			playlist = m3u8Data;
			return true;
		}
	}
	
	static byte[] read(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
	
	@Test
	public void videoBecomesEncryptedTsPiecesAndAPlaylist() throws Exception {
		// 25 s, 64x48 H.264 (a key frame every 3 s) and AAC, made with
		// ffmpeg -f lavfi -i testsrc=size=64x48:rate=5 -f lavfi -i sine=frequency=440:sample_rate=8000 -t 25
		//   -pix_fmt yuv420p -c:v libx264 -profile:v main -g 15 -c:a aac -b:a 8k -ac 1 clip.mp4
		String video = new File("src/test/data/clip.mp4").getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "25000");
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "m3u8up");
		KeepingUploader uploader = new KeepingUploader();
		uploader.setTempDir(dir.getPath());
		uploader.setKey("k3y4test");
		
		assertTrue(uploader.uploadVideo(video));
		
		// 10 s pieces cut at the next key frame: 0-12, 12-24, 24-25
		assertEquals("#EXTM3U\r\n#EXT-X-VERSION:6\r\n#EXT-X-TARGETDURATION:100\r\n#EXT-X-MEDIA-SEQUENCE:1\r\n"
				+ "#EXTINF:12.0,\r\nhttps://cdn.example/v/1.ts\r\n"
				+ "#EXTINF:12.0,\r\nhttps://cdn.example/v/2.ts\r\n"
				+ "#EXTINF:1.0,\r\nhttps://cdn.example/v/3.ts\r\n#EXT-X-ENDLIST\r\n", uploader.playlist);
		assertEquals(3, uploader.pieces.size());
		for (int i = 0; i < 3; i++) {
			byte[] piece = uploader.pieces.get(i);
			assertEquals("FET0", new String(piece, 0, 4, "US-ASCII"));
			Decrypter decrypter = new Decrypter(new java.io.ByteArrayInputStream(piece), "k3y4test".getBytes());
			Decrypter.InputElement element = decrypter.nextElement();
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
			// uploaded pieces are not kept on disk
			assertFalse(new File(dir, (i + 1) + ".ts").exists());
		}
	}
}
