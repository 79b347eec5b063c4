package com.gardenix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.gardenix.encrypt.Encrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FETVirtualServerTest {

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
	public void servesTheDecryptedBytesWithRanges() throws Exception {
		byte[] plain = new byte[250000];
		new Random(3).nextBytes(plain);
		// encrypted with the key an uploader uses when none is set
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "movie.mp4");
		FileOutputStream fos = new FileOutputStream(file);
		new Encrypter(fos, "12345678".getBytes()).writeStream(new ByteArrayInputStream(plain), (short) 0, (short) 2);
		fos.close();

		FETVirtualServer server = new FETVirtualServer();
		String url = server.getVUrl("https://cdn.example/movie.mp4", file.getPath());
		try {
			assertArrayEquals(plain, get(url, null, 200));
			// a range crossing the first block boundary (102400)
			assertArrayEquals(Arrays.copyOfRange(plain, 102000, 103001), get(url, "bytes=102000-103000", 206));
			assertArrayEquals(Arrays.copyOfRange(plain, 249990, 250000), get(url, "bytes=-10", 206));
		} finally {
			server.closeServer();
		}
	}
}
