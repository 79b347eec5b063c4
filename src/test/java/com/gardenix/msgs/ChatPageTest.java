package com.gardenix.msgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatPageTest {
	private ChatHost.Peer lin;

	@Before
	public void twoUsers() throws Exception {
		ChatHost.newProcess();
		AppHost.start();
		ChatHost.login("13800000002", "student123");
		lin = new ChatHost.Peer("13800000001", "lecturer123");
	}

	@After
	public void end() throws Exception {
		ChatHost.end(lin);
	}

	@Test
	public void textGoesBothWays() throws Exception {
		assertEquals("0", lin.sendText("10002", "今晚八点上课").get("code").getAsString());

		Main.getInstance().openChatPage("10001", "林老师");
		AppHost.idle(200);
		final ChatPage page = (ChatPage) Main.getInstance().getTopPage();
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(page).contains("今晚八点上课"), 10000));

		ChatInputLayout input = (ChatInputLayout) AppHost.field(page, "inputLayout");
		((TextView) AppHost.field(input, "contentEdit")).setText("收到，老师");
		((View) AppHost.field(input, "sendBtn")).performClick();
		assertTrue(AppHost.idleUntil(() -> lin.received.size() > 0, 10000));
		JsonObject got = lin.received.get(0);
		assertEquals("10002", got.get("sender").getAsString());
		assertEquals("收到，老师", got.getAsJsonObject("items").get("txt_content").getAsString());
		System.out.println("PAGE " + AppHost.texts(page));
	}
}
