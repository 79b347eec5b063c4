package com.gardenix.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gardenix.request.bean.AlbumsListData;
import com.gardenix.request.bean.StoryTellingData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * RequestUtils against a local HTTPS server. The hosts file of the test JVM (-Djdk.net.hosts.file)
 * maps share-api.service.example to 127.0.0.1, so the server listens there on port 443 with the
 * certificate in stubs/server/tls.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestUtilsTest {
    private HttpsServer server;
    private final AtomicReference<String> requestPath = new AtomicReference<String>();
    private final AtomicReference<JSONObject> requestParam = new AtomicReference<JSONObject>();

    @Before
    public void startServer() throws Exception {
        String trustStore = System.getProperty("javax.net.ssl.trustStore", "stubs/server/tls/trust.p12");
        File p12 = new File(new File(trustStore).getParentFile(), "server.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(p12);
        ks.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    String path = exchange.getRequestURI().getPath();
                    requestPath.set(path);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    InputStream is = exchange.getRequestBody();
                    byte[] buf = new byte[4096];
                    for (int n; (n = is.read(buf)) > 0;) body.write(buf, 0, n);
                    // the client posts the envelope as the form field "req"
                    String text = URLDecoder.decode(body.toString("UTF-8"), "UTF-8");
                    JSONObject req = new JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1));
                    requestParam.set(req.getJSONObject("param"));

                    String data = path.endsWith("/albums/albums_list.php")
                            ? "{\"result\":\"1\",\"list\":[{\"album_id\":\"11\",\"title\":\"风景\",\"album_type\":\"image\",\"total\":\"3\"}]}"
                            : "{\"result\":\"1\",\"title\":\"故事\",\"list\":[{\"story_id\":\"5\",\"title\":\"夜航\",\"price\":\"0\"}]}";
                    byte[] out = ("{\"code\":200,\"message\":\"ok\",\"data\":" + data + "}").getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    exchange.sendResponseHeaders(200, out.length);
                    OutputStream os = exchange.getResponseBody();
                    os.write(out);
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    exchange.close();
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return ref.get();
    }

    private static class Listener<T> extends OnResponseListener<T> {
        final AtomicReference<Object[]> response = new AtomicReference<Object[]>();

        @Override
        public void onCacheCallback(T result) {
        }

        @Override
        public void onResponse(T result, String errorString, int code) {
            response.set(new Object[] { result, code });
        }

        @Override
        public void onRequestStateChange(RequestContoller.RequestState requestState) {
        }
    }

    @Test
    public void albumListComesBackAsTypedBean() throws Exception {
        Listener<AlbumsListData> listener = new Listener<AlbumsListData>() {};
        RequestUtils.getAlbumsList("7", true, listener);

        Object[] response = await(listener.response);
        assertNotNull("no answer from RequestUtils", response);
        assertEquals(ResultCode.CODE_SUCCESS, response[1]);
        AlbumsListData data = (AlbumsListData) response[0];
        assertEquals("1", data.result);
        assertEquals(1, data.list.size());
        assertEquals("风景", data.list.get(0).getTitle());
        assertEquals(3, data.list.get(0).total());

        assertEquals("/albums/albums_list.php", requestPath.get());
        assertEquals("7", requestParam.get().getString("target_id"));
        assertEquals("1", requestParam.get().getString("show_private"));
        assertEquals("0,100", requestParam.get().getString("limit"));
    }

    @Test
    public void storyListIsReadIntoTheListenersBean() throws Exception {
        Listener<StoryTellingData> listener = new Listener<StoryTellingData>() {};
        RequestUtils.getStoryList(0, 20, listener);

        Object[] response = await(listener.response);
        assertNotNull("no answer from RequestUtils", response);
        assertTrue(response[0] instanceof StoryTellingData);
        StoryTellingData data = (StoryTellingData) response[0];
        assertEquals("夜航", data.list.get(0).title);
        assertTrue(data.list.get(0).isFree());
        assertEquals("0,20", requestParam.get().getString("limit"));
    }
}
