/*
 * Checks the messages tab with the app logged in as uid 10002 while a peer account sends texts. It
 * covers the unread counts on the tab badge, the list row and the notification, opening the chat
 * from a row, and keeping messages when the app's process is replaced. Each check waits with
 * AppHost.idleUntil, because messages arrive asynchronously.
 */
package com.gardenix.msgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardenix.framework.IPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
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

	private static TextView tabBadge() {
		// Reads msgBadge fresh on each call, so the wait loops see the badge's current state.
		return (TextView) AppHost.field(AppHost.field(IndexPage.getInstance(), "navigationBar"), "msgBadge");
	}

	@SuppressWarnings("unchecked")
	private static MessageListPage messagesTab() {
		Main.getInstance().openHomePage(3);
		AppHost.idle(100);
		// Opens home tab index 3, then takes the page stored under key 1330002 in IndexPage's
		// pages map.
		return (MessageListPage) ((Map<Integer, IPage>) AppHost.field(IndexPage.getInstance(), "pages")).get(1330002);
	}

	@Test
	public void unreadMessagesShowOnTabListAndNotification() throws Exception {
		lin.sendText("10002", "明天带三脚架");
		lin.sendText("10002", "记得充电");
		// Two texts from one sender: the badge must read 2, and notification 1001 sums them up as
		// one contact with two messages.
		assertTrue(AppHost.idleUntil(() -> tabBadge().getVisibility() == View.VISIBLE && "2".contentEquals(tabBadge().getText()), 10000));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1001);
		assertEquals("1个联系人发了2条消息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		final MessageListPage list = messagesTab();
		// The count cell "2|" is waited for first, and the row then pairs the sender's name with
		// the latest text.
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(list).contains("2|"), 10000));
		String row = AppHost.texts(list);
		assertTrue(row, row.contains("林老师|记得充电|"));

		ListView listView = (ListView) AppHost.field(list, "listView");
		// The chat opened from the row must show both messages, not only the latest.
		listView.performItemClick(listView.getChildAt(0), 0, 0);
		AppHost.idle(300);
		final ChatPage chat = (ChatPage) Main.getInstance().getTopPage();
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(chat).contains("明天带三脚架") && AppHost.texts(chat).contains("记得充电"), 10000));
	}

	@Test
	public void messagesStayAfterRestartAndMissedOnesArrive() throws Exception {
		lin.sendText("10002", "第一条");
		assertTrue(AppHost.idleUntil(() -> "1".contentEquals(tabBadge().getText()), 10000));

		// the app's process ends; the lecturer writes while it is gone
		ChatHost.newProcess();
		// Sent after newProcess and before ChatHost.start, so this text can only reach the app
		// after it starts again.
		lin.sendText("10002", "第二条");
		ChatHost.start();

		final MessageListPage list = messagesTab();
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(list).contains("林老师|第二条|"), 10000));
		// The count of 2 covers the message kept from before the restart plus the one sent while
		// the app was gone.
		assertTrue(AppHost.texts(list), AppHost.texts(list).contains("消息|2|"));
	}
}
