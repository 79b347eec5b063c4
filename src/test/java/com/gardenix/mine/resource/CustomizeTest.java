package com.gardenix.mine.resource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardenix.ctrls.CircleSeekBar;
import com.gardenix.framework.IPage;
import com.gardenix.sendmsg.PublishTest;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Link;
import com.gardenix.xiake.pro.Main;

import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

/**
 * A private customization: 阿杰 asks 林老师 for one from their chat (CustomizeCreatePage), both see
 * it in their lists (CustomizeListPage, mine and received), and 林老师 replies from the detail page
 * with a work of the library (CustomizeDetailsPage).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizeTest {
	@AfterClass
	public static void stopServer() {
		ApiServer.stop(); // the next test starts from data.json again
	}

	private static IPage openList(String pid) {
		Link link = new Link("");
		link.type = "inner_app";
		link.values = new HashMap<String, String>();
		link.values.put("pid", pid);
		Main.getInstance().openLink(link);
		AppHost.idle(1000);
		return PublishTest.top();
	}

	private static String texts(Object page) {
		return AppHost.texts((View) page);
	}

	@Test
	public void customizationIsAskedListedAndAnsweredWithAWork() throws Exception {
		AppHost.start();
		AppHost.login("13800000003", "maker123");
		Main.getInstance().popPopupPage(); // the first run's intro

		// the chat's "定制" item
		CustomizeCreatePage create = new CustomizeCreatePage(Main.getInstance().getContext());
		create.setToUserId("10001");
		Main.getInstance().popupPage(create);
		((TextView) AppHost.field(create, "contentEdit")).setText("拍一组城市夜景的教程");
		PublishTest.press(create, "nextButton");
		IPage gold = PublishTest.top();
		AppHost.idle(500);
		CircleSeekBar bar = (CircleSeekBar) AppHost.field(gold, "seekBar");
		bar.setProgress(bar.getMax() / 20);
		PublishTest.press(gold, "okButton");
		AppHost.idle(1000);
		assertTrue(PublishTest.top() == Main.getInstance().getTopPage() && !(PublishTest.top() instanceof CustomizeCreatePage));

		IPage mine = openList("1330017");
		assertTrue(texts(mine), texts(mine).contains("我的定制|发给：林老师|等待回复|拍一组城市夜景的教程|10.00"));

		Main.getInstance().logout(Configure.getLoginUid(), Configure.getLoginToken());
		AppHost.idleUntil(() -> !Configure.isLogin(), 5000);
		AppHost.login("13800000001", "lecturer123");
		IPage received = openList("1330018");
		assertTrue(texts(received), texts(received).contains("收到定制|来自：阿杰|等待回复|拍一组城市夜景的教程"));
		ListView list = (ListView) AppHost.field(AppHost.field(received, "contentView"), "listView");
		View row = list.getAdapter().getView(0, null, list);
		PublishTest.press(row, "contentRow");
		AppHost.idle(1000);
		IPage detail = PublishTest.top();
		PublishTest.press(detail, "replyButton");
		PublishTest.tapDialog("从私货库选");
		AppHost.idle(1000);
		IPage albums = PublishTest.top();
		PublishTest.tapRow((ListView) AppHost.field(albums, "listView"), 0);
		AppHost.idle(1000);
		IPage album = PublishTest.top();
		PublishTest.tapRow((ListView) AppHost.field(album, "listView"), 0); // 第一课板书
		AppHost.idle(500);
		IPage price = PublishTest.top();
		assertTrue(texts(price), texts(price).contains("价格为对方设置的赏金数，不可修改。"));
		// the price is the customization's: its field takes no typing either
		assertFalse(((View) AppHost.field(price, "priceEdit")).isEnabled());
		PublishTest.press(price, "confirmButton");
		AppHost.idle(1000);
		// the work went to 阿杰 at the customization's price, and the list shows the reply
		assertTrue(PublishTest.top() == received);
		assertTrue(texts(received), texts(received).contains("来自：阿杰|已回复"));
	}
}
