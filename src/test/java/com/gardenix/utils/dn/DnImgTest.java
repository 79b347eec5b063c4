/*
 * Tests DnImg's image download and cache against a local HttpServer that counts its requests. The
 * first test downloads a PNG once, then checks that later calls are served from the cache without
 * another request. The second test serves a body that is not an image and checks that the image
 * loader reports it as a null bitmap. Both tests point DnFile's default cache at a folder under
 * the app's cache dir before loading.
 */
package com.gardenix.utils.dn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DnImgTest {

	/**
	 * Records what onFinish received; done is set only there, so await waits for the finish and
	 * not for progress.
	 */
	static class Result implements DnImg.OnDnImgListener {
		String filePath;
		Bitmap bitmap;
		boolean done;

		@Override
		public void onFinish(String url, String filePath, Bitmap bitmap) {
			this.filePath = filePath;
			this.bitmap = bitmap;
			done = true;
		}

		@Override
		public void onProgress(String url, int curSize, int totalSize) {
		}
	}

	/**
	 * Polls up to 500 times, running the main looper's due tasks and sleeping 10 ms each round
	 * (about 5 s of sleep in all); the assertion fails if onFinish never ran by then.
	 */
	private static void await(Result r) throws Exception {
		for (int i = 0; i < 500 && !r.done; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(r.done);
	}

	/** a local server answering every request with body, counting them */
	private static HttpServer serve(final byte[] body, final AtomicInteger requests) throws java.io.IOException {
		// Port 0 lets the system pick a free port, which the tests read back through
		// getAddress().getPort() to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				requests.incrementAndGet();
				// A fixed length of body.length is sent before the body, which is then written
				// whole.
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		return server;
	}

	@Test
	public void downloadsOnceThenServesFromCache() throws Exception {
		// A 400x200 image asked for at size 100 scales by 4 on its longer side, giving the 100x50
		// checked below.
		BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		final byte[] body = png.toByteArray();
		final AtomicInteger requests = new AtomicInteger();
		HttpServer server = serve(body, requests);
		try {
			DnFile.setDefaultCachePath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dnimg").getPath());
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a/pic.png";

			Result first = new Result();
			new DnImg().dnImg(url, 100, first);
			await(first);
			assertNotNull(first.bitmap);
			// the longer side is brought down to the requested size
			assertEquals(100, first.bitmap.getWidth());
			assertEquals(50, first.bitmap.getHeight());
			assertTrue(new File(first.filePath).exists());

			Result second = new Result();
			new DnImg().dnImg(url, 100, second);
			await(second);
			assertNotNull(second.bitmap);
			// the second call and a synchronous one with another size do not reach the server
			assertNotNull(new DnImg().dnImg(url, 60));
			// Only the first download reached the server; the second async call and the
			// synchronous call at size 60 were both answered from the cached file.
			assertEquals(1, requests.get());
		} finally {
			server.stop(0);
		}
	}

	/** A downloaded file that is no picture is reported to the page's image loader as a null bitmap. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as on a device, a file that is no picture decodes to nothing
	public void fileThatDoesNotDecodeIsReportedAsFailed() throws Exception {
		// The body is plain text, so the downloaded file cannot decode to a picture.
		HttpServer server = serve("not a picture".getBytes("UTF-8"), new AtomicInteger());
		try {
			DnFile.setDefaultCachePath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dnimg").getPath());
			final Result failed = new Result();
			new com.gardenix.common.imageloader.DnImg().loadImage("http://127.0.0.1:" + server.getAddress().getPort() + "/b/pic.png", 100, 100, null,
					new com.gardenix.common.imageloader.DnImg.OnDnImgFinish() {
						@Override
						public void onFinish(String url, int width, int height, Bitmap bitmap, com.gardenix.common.imageloader.request.Request.ResourceCallback callback) {
							// Feeds this loader's callback into a Result so await can be reused;
							// the file path is passed as null because this callback does not
							// supply one.
							failed.onFinish(url, null, bitmap);
						}
					});
			await(failed);
			assertNull(failed.bitmap);
		} finally {
			server.stop(0);
		}
	}
}
