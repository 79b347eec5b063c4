/*
 * Tests AliYun's part upload resuming after a pause, after logging in through the app. A 300 KiB
 * random file is uploaded, and the first upload is paused from inside its first progress callback.
 * A new AliYun instance then uploads the same file and continues after the part already sent. The
 * test checks the reported sizes, the shape of the returned URL's key, and the stored bytes.
 */
package com.gardenix.yun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Configure;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AliYunTest {
	@AfterClass
	public static void stopServer() {
		ApiServer.stop();
	}

	static class Progress implements AliYun.OnUploadListener {
		final List<Long> sizes = new ArrayList<Long>();

		@Override
		public void onProgress(String filePath, long uploadedSize, long totalSize) {
			sizes.add(uploadedSize);
		}

		@Override
		public void onComplete(String filePath, String url, boolean success) {
		}
	}

	@Test
	public void pausedPartUploadResumesAndStoresTheWholeFile() throws Exception {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		Context context = RuntimeEnvironment.getApplication();

		File oss = Files.createTempDirectory("oss").toFile();
		// The test reads the stored object back from this directory, under xiake/ plus the key.
		System.setProperty("oss.stub.dir", oss.getPath());
		byte[] bytes = new byte[300 * 1024];
		// A fixed seed gives the same 307200 bytes on every run.
		new Random(7).nextBytes(bytes);
		File file = new File(context.getCacheDir(), "lesson.bin");
		Files.write(file.toPath(), bytes);

		// the first upload is paused once its first 128 KiB part is sent
		final AliYun first = new AliYun(context);
		Progress paused = new Progress() {
			@Override
			public void onProgress(String filePath, long uploadedSize, long totalSize) {
				super.onProgress(filePath, uploadedSize, totalSize);
				// Pausing inside the first progress callback stops the upload after one part, so
				// exactly one size is recorded and partUploadFile returns null.
				first.onPause();
			}
		};
		assertNull(first.partUploadFile(file.getPath(), paused));
		assertEquals(1, paused.sizes.size());

		// a new upload of the same file continues after that part
		Progress resumed = new Progress();
		String url = new AliYun(context).partUploadFile(file.getPath(), resumed);
		assertNotNull(url);
		// The resumed upload first reports 262144 bytes, the 131072 already sent plus the next
		// part. Its last report is the full 307200 bytes, which is 2 × 131072 + 45056, so three
		// parts in all.
		assertEquals(Long.valueOf(2 * 128 * 1024), resumed.sizes.get(0));
		assertEquals(Long.valueOf(bytes.length), resumed.sizes.get(resumed.sizes.size() - 1));

		String key = url.substring("https://media.example/files/".length());
		// The key must sit under upload/ plus the logged-in uid, and keep the file's .bin ending.
		assertTrue(key, key.startsWith("upload/" + Configure.getLoginUid() + "/") && key.endsWith(".bin"));
		// The stored object must match the original bytes exactly.
		assertArrayEquals(bytes, Files.readAllBytes(new File(oss, "xiake/" + key).toPath()));
	}
}
