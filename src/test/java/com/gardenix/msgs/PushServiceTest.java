package com.gardenix.msgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.PushService;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.Screens;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.Supe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private ChatHost.Peer lin;

	@Before
	public void twoUsers() throws Exception {
		ChatHost.begin();
		AppHost.start();
		ChatHost.login("13800000002", "student123");
		lin = new ChatHost.Peer("13800000001", "lecturer123");
	}

	@After
	public void end() throws Exception {
		ChatHost.end(lin);
	}

	@Test
	public void pushWhileAppIsClosedNotifiesAndOpensMessages() throws Exception {
		// the user leaves the app (its chat closes); PushService goes on in its own process
		Context app = RuntimeEnvironment.getApplication();
		Main.getInstance().exit();
		ChatHost.closeChat();
		AppHost.startPushProcess();
		PushService.checkAlive(app);
		assertTrue(AppHost.idleUntil(() -> MQTTChat.getInstance().isConnected(), 20000));

		long sent = System.currentTimeMillis();
		lin.sendText("10002", "课程改到周六");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AppHost.idleUntil(() -> shadowOf(nm).getNotification(1001) != null, 10000));
		Notification n = shadowOf(nm).getNotification(1001);
		assertEquals("10001:课程改到周六", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// it carries the time it came (not 0, which shows as 1970)
		assertTrue("when=" + n.when, n.when >= sent - 60000 && n.when <= System.currentTimeMillis() + 60000);

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Main.ACTION_START_PUSH, open.getAction());
		assertEquals("10001", open.getBundleExtra("paramlist").getString("senderid"));

		// seconds later (the push process's MQTTChat has reported its read points, which it does every 3 s) the person
		// opens it: the app starts in a new process beside the push process and shows the message on the messages tab
		// and in the chat
		AppHost.idle(3500);
		ChatHost.setStat(MQTTChat.class, "mMQTTChat", null);
		ChatHost.newProcess();
		AppHost.endPushProcess();
		Robolectric.buildActivity(Supe.class, open).setup();
		AppHost.idle(300);
		assertEquals(1330002, AppHost.field(IndexPage.getInstance(), "currentPid"));
		MessageListPage list = (MessageListPage) Screens.tab(PageLoader.PAGE_MESSAGE);
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(list).contains("林老师|课程改到周六|"), 10000));
		ListView rows = (ListView) AppHost.field(list, "listView");
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		AppHost.idle(300);
		ChatPage chat = (ChatPage) Main.getInstance().getTopPage();
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(chat).contains("课程改到周六"), 10000));
	}
}
