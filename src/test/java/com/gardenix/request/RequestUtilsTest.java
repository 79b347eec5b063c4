package com.gardenix.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gardenix.request.bean.AlbumsListData;
import com.gardenix.request.bean.ShowCaseHomeData;
import com.gardenix.request.bean.StoryTellingData;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import com.gardenix.xiake.pro.Configure;

import server.ApiServer;

/**
 * RequestUtils against the API stand-in (stubs/server) on this machine: the test JVM's hosts file maps
 * share-api.service.example to 127.0.0.1, where ApiServer serves HTTPS with the certificate in stubs/server/tls.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestUtilsTest {

    @Before
    public void startServer() {
        ApiServer.ensureStarted();
        // logged out: the login of an earlier test in this JVM may have been ended on the server
        Configure.clearLoginInfo();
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
        RequestUtils.getAlbumsList("10001", true, listener);

        Object[] response = await(listener.response);
        assertNotNull("no answer from RequestUtils", response);
        assertEquals(ResultCode.CODE_SUCCESS, response[1]);
        AlbumsListData data = (AlbumsListData) response[0];
        assertEquals("1", data.result);
        // the lecturer's two albums of the sample data, in the server's order
        assertEquals(2, data.list.size());
        assertEquals("课堂板书", data.list.get(0).getTitle());
        assertEquals("音频小课", data.list.get(1).getTitle());
    }

    @Test
    public void storyListIsReadIntoTheListenersBean() throws Exception {
        Listener<StoryTellingData> listener = new Listener<StoryTellingData>() {};
        RequestUtils.getStoryList(0, 20, listener);

        Object[] response = await(listener.response);
        assertNotNull("no answer from RequestUtils", response);
        assertTrue(response[0] instanceof StoryTellingData);
        StoryTellingData data = (StoryTellingData) response[0];
        // the sample data's priced voice story is among them (other tests may add stories to the shared server)
        ShowCaseHomeData.StoryListItem story = null;
        for (ShowCaseHomeData.StoryListItem item : data.list) {
            if ("城市夜色的故事".equals(item.title)) story = item;
        }
        assertNotNull(story);
        assertFalse(story.isFree());
    }
}
