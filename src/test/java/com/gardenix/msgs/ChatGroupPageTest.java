package com.gardenix.msgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.gardenix.framework.IPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Link;
import com.gardenix.xiake.pro.Main;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The meeting room of class 3001 (group 5001, barrage group 5101): 小周 uses the app, 林老师 owns the group. */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupPageTest {
	private ChatHost.Peer lin;

	@Before
	public void start() throws Exception {
		ChatHost.begin();
		AppHost.start();
		ChatHost.login("13800000002", "student123");
		lin = new ChatHost.Peer("13800000001", "lecturer123");
		lin.subscribe("group/5001");
		lin.subscribe("group/5101");
	}

	@After
	public void end() throws Exception {
		ChatHost.end(lin);
	}

	/** opens the room as the app's links do (inner_app, pid 1330041) */
	private static ChatGroupPage openRoom(boolean barrage) {
		Link link = new Link("");
		link.type = "inner_app";
		link.values = new HashMap<String, String>();
		link.values.put("pid", "1330041");
		link.values.put("group_id", "5001");
		if (barrage) {
			link.values.put("barrage_group_id", "5101");
		}
		Main.getInstance().openLink(link);
		AppHost.idle(500);
		IPage top = Main.getInstance().getTopPage();
		assertTrue(String.valueOf(top), top instanceof ChatGroupPage);
		return (ChatGroupPage) top;
	}

	private JsonObject groupText(String text) throws Exception {
		return lin.send("5001", true, "text", ChatHost.obj("txt_content", text));
	}

	@Test
	public void roomShowsHistoryAndLiveMessagesAndSends() throws Exception {
		assertEquals("0", groupText("欢迎来到夜景课").get("code").getAsString());
		final ChatGroupPage room = openRoom(false);
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(room).contains("欢迎来到夜景课"), 10000));

		groupText("先检查三脚架");
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(room).contains("先检查三脚架"), 10000));

		GroupChatInputLayout input = (GroupChatInputLayout) AppHost.field(room, "inputLayout");
		((TextView) AppHost.field(input, "contentEdit")).setText("老师好");
		System.out.println("DBG canInput=" + AppHost.field(input, "canInput") + " desc=" + AppHost.field(room, "groupDesc") + " gid=" + AppHost.field(room, "groupId") + " role=" + AppHost.field(room, "ownerId"));
		((View) AppHost.field(input, "sendBtn")).performClick();
		AppHost.idle(500);
		System.out.println("DBG room " + AppHost.texts(room));
		assertTrue(AppHost.idleUntil(() -> {
			for (JsonObject m : lin.received) {
				if ("5001".equals(m.get("peer").getAsString()) && "10002".equals(m.get("sender").getAsString())) {
					return "老师好".equals(m.getAsJsonObject("items").get("txt_content").getAsString());
				}
			}
			return false;
		}, 10000));
		System.out.println("ROOM " + AppHost.texts(room));
	}
}
