package com.gardenix.mine;

import android.view.View;

import com.gardenix.framework.IPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZzScreens3ScratchTest {
	static void show(String when) {
		IPage top = Main.getInstance().getTopPage();
		System.out.println("== " + when + ": " + top.getClass().getSimpleName() + " :: " + AppHost.texts((View) top));
		android.widget.Toast t = ShadowToast.getLatestToast();
		if (t != null) System.out.println("   toast: " + (t.getView() instanceof android.widget.TextView ? ((android.widget.TextView) t.getView()).getText() : ShadowToast.getTextOfLatestToast()));
	}

	static MinePage mine() {
		Main.getInstance().openHomePage(4);
		AppHost.idle(1500);
		Map<?, ?> pages = (Map<?, ?>) AppHost.field(IndexPage.getInstance(), "pages");
		return (MinePage) pages.get(1330005);
	}

	static void click(Object owner, String field) {
		((View) AppHost.field(owner, field)).performClick();
		AppHost.idle(1500);
	}

	@Test
	public void buyer() {
		AppHost.start();
		AppHost.login("13800000003", "maker123");
		MinePage m = mine();
		show("mine");
		click(m, "treasureOrderItem");
		show("orders");
		IPage orders = Main.getInstance().getTopPage();
		Main.getInstance().closePopupPage(orders);
		AppHost.idle(500);
		click(m, "redPacketItem");
		show("consults");
	}

	@Test
	public void lecturer() {
		AppHost.start();
		AppHost.login("13800000001", "lecturer123");
		MinePage m = mine();
		click(m, "lecturerItem");
		show("lecturer bg");
		Object lb = Main.getInstance().getTopPage();
		click(lb, "soldOrdersItem");
		show("sold");
		Main.getInstance().closePopupPage(Main.getInstance().getTopPage());
		AppHost.idle(500);
		click(lb, "redPacketConsultItem");
		show("received");
		Main.getInstance().closePopupPage(Main.getInstance().getTopPage());
		AppHost.idle(500);
		click(lb, "appraiseItem");
		show("appraise");
	}

	@Test
	public void student() {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		MinePage m = mine();
		click(m, "treasureCollectItem");
		show("collect");
		Main.getInstance().closePopupPage(Main.getInstance().getTopPage());
		AppHost.idle(500);
		click(m.getClass().cast(m), "headerView");
		Object hv = AppHost.field(m, "headerView");
		((View) AppHost.field(hv, "settingView")).performClick();
		AppHost.idle(1500);
		show("settings");
	}

	@Test
	public void purchase() {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		IPage detail = com.gardenix.framework.module.PageLoader.loadPage(1330012, Main.getInstance().getContext());
		detail.callMethod("setResourceId", "2005", null);
		Main.getInstance().popupPage(detail, true);
		AppHost.idle(2500);
		show("detail");
		click(detail, "buyButton");
		AppHost.idle(2500);
		show("after buy");
		Main.getInstance().closePopupPage(Main.getInstance().getTopPage());
		AppHost.idle(500);
		MinePage m = mine();
		click(m, "treasureOrderItem");
		show("orders");
	}

	static java.util.List<View> find(View v, String cls, java.util.List<View> out) {
		if (v.getClass().getName().endsWith(cls)) out.add(v);
		if (v instanceof android.view.ViewGroup) for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) find(((android.view.ViewGroup) v).getChildAt(k), cls, out);
		return out;
	}

	@Test
	public void buyerFlow() {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		IPage detail = com.gardenix.framework.module.PageLoader.loadPage(1330012, Main.getInstance().getContext());
		detail.callMethod("setResourceId", "2005", null);
		Main.getInstance().popupPage(detail, true);
		AppHost.idle(2500);
		click(detail, "buyButton");
		AppHost.idle(1500);
		Main.getInstance().openHomePage(4);
		MinePage m = mine();
		click(m, "treasureOrderItem");
		IPage orders = Main.getInstance().getTopPage();
		show("orders");
		java.util.List<?> trades = (java.util.List<?>) AppHost.field(orders, "tradeList");
		String orderId = (String) AppHost.field(trades.get(0), "order_id");
		System.out.println("order " + orderId + " paid=" + server.ApiServer.markPaid(orderId));
		Main.getInstance().closePopupPage(orders);
		AppHost.idle(500);
		click(m, "treasureOrderItem");
		orders = Main.getInstance().getTopPage();
		show("orders paid");
		View row = find((View) orders, "TradeItemView", new java.util.ArrayList<View>()).get(0);
		click(row, "complainButton");
		IPage report = Main.getInstance().getTopPage();
		show("report");
		java.util.List<?> reasons = (java.util.List<?>) AppHost.field(report, "reasonViews");
		((View) reasons.get(0)).performClick();
		((android.widget.TextView) AppHost.field(report, "descriptionEdit")).setText("打不开");
		click(report, "submitButton");
		AppHost.idle(1500);
		show("after complain");
		row = find((View) Main.getInstance().getTopPage(), "TradeItemView", new java.util.ArrayList<View>()).get(0);
		click(row, "appraiseButton");
		IPage comment = Main.getInstance().getTopPage();
		show("comment");
		((android.widget.TextView) AppHost.field(comment, "commentEdit")).setText("样片很清楚");
		click(comment, "submitButton");
		AppHost.idle(1500);
		show("after comment");
	}

	@Test
	public void consult() {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		IPage uc = com.gardenix.framework.module.PageLoader.loadPage(1330007, Main.getInstance().getContext());
		uc.callMethod("setUserInfo", "10001");
		Main.getInstance().popupPage(uc, true);
		AppHost.idle(2500);
		show("user center");
		click(uc, "redPacketButton");
		IPage ask = Main.getInstance().getTopPage();
		show("ask");
		((android.widget.TextView) AppHost.field(ask, "priceEdit")).setText("6");
		((android.widget.TextView) AppHost.field(ask, "contentEdit")).setText("夜里怎么对焦？");
		click(ask, "submitButton");
		AppHost.idle(2000);
		show("after submit");
		Main.getInstance().openHomePage(4);
		MinePage m = mine();
		click(m, "redPacketItem");
		show("my consults");
		IPage list = Main.getInstance().getTopPage();
		java.util.List<?> items = (java.util.List<?>) AppHost.field(list, "consultItems");
		String cid = (String) AppHost.field(items.get(0), "consult_id");
		for (com.google.gson.JsonObject o : server.ApiServer.get().store.t("orders")) if (cid.equals(server.Store.s(o, "target_id")) && "consult".equals(server.Store.s(o, "order_type"))) System.out.println("paid " + server.ApiServer.markPaid(server.Store.s(o, "order_id")));
		relogin("13800000001", "lecturer123");
		m = mine();
		click(m, "lecturerItem");
		Object lb = Main.getInstance().getTopPage();
		click(lb, "redPacketConsultItem");
		show("received");
		View row = find((View) Main.getInstance().getTopPage(), "ConsultItemView", new java.util.ArrayList<View>()).get(0);
		click(row, "itemLayout");
		AppHost.idle(1000);
		show("hongbao");
		IPage hb = Main.getInstance().getTopPage();
		Object open = AppHost.field(hb, "openView");
		click(open, "openButton");
		IPage reply = Main.getInstance().getTopPage();
		show("reply");
		click(reply, "modeToggleText");
		click(reply, "recordPanel");
		IPage rec = Main.getInstance().getTopPage();
		show("record");
		org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
			long n = 0;
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / 8000));
				return size;
			}
		});
		click(rec, "recordButton");
		AppHost.idle(2500);
		click(rec, "confirmButton");
		AppHost.idle(1500);
		show("reply with voice");
		click(reply, "submitButton");
		AppHost.idle(3000);
		show("after reply");
		relogin("13800000002", "student123");
		m = mine();
		click(m, "redPacketItem");
		show("my consults again");
		row = find((View) Main.getInstance().getTopPage(), "ConsultItemView", new java.util.ArrayList<View>()).get(0);
		click(row, "itemLayout");
		AppHost.idle(1000);
		show("hongbao detail");
		for (com.google.gson.JsonObject o : server.ApiServer.get().store.t("consults")) System.out.println("consult " + o);
		View audio = find((View) Main.getInstance().getTopPage(), "AudioItem", new java.util.ArrayList<View>()).get(0);
		click(audio, "playButton");
		AppHost.idle(3000);
		IPage hb2 = Main.getInstance().getTopPage();
		System.out.println("playing=" + AppHost.field(hb2, "playing") + " current=" + AppHost.field(hb2, "currentAudio") + " local=" + AppHost.field(audio, "localPath"));
		show("after play");
	}

	static void relogin(String phone, String pw) {
		Main.getInstance().logout(com.gardenix.xiake.pro.Configure.getLoginUid(), com.gardenix.xiake.pro.Configure.getLoginToken());
		AppHost.idleUntil(new AppHost.Condition() { public boolean holds() { return !com.gardenix.xiake.pro.Configure.isLogin(); } }, 5000);
		AppHost.login(phone, pw);
	}

	static void confirmDialog() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("   dialog: " + AppHost.texts(d.getWindow().getDecorView()));
		((View) AppHost.field(d, "positiveButton")).performClick();
		AppHost.idle(1500);
	}

	@Test
	public void settings() {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		MinePage m = mine();
		Object hv = AppHost.field(m, "headerView");
		click(hv, "settingView");
		IPage set = Main.getInstance().getTopPage();
		show("settings");
		com.gardenix.xiake.pro.ConfigInfo ci = com.gardenix.xiake.pro.Configure.getConfigInfo();
		System.out.println("sound " + ci.boolMsgSound + " vib " + ci.boolMsgVibrate);
		Object msgCard = AppHost.field(set, "msgCard");
		((View) AppHost.field(msgCard, "switchView")).performClick();
		ci = com.gardenix.xiake.pro.Configure.getConfigInfo();
		System.out.println("sound " + ci.boolMsgSound + " vib " + ci.boolMsgVibrate + " saved " + Main.getInstance().getContext().getSharedPreferences("xiake_config", 0).getAll());
		click(set, "cacheCard");
		IPage st = Main.getInstance().getTopPage();
		show("storage");
		click(st, "pageCacheCard");
		confirmDialog();
		AppHost.idle(1500);
		show("storage cleared");
		Main.getInstance().closePopupPage(st);
		AppHost.idle(500);
		show("settings again");
		click(set, "aboutCard");
		IPage about = Main.getInstance().getTopPage();
		show("about");
		for (int k = 0; k < 4; k++) ((View) AppHost.field(about, "logoView")).performClick();
		AppHost.idle(200);
		System.out.println("debug " + com.gardenix.xiake.pro.Configure.getConfigInfo().boolDebugMode);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("   dialog: " + d + " " + (d != null ? AppHost.texts(d.getWindow().getDecorView()) : ""));
		Main.getInstance().closePopupPage(about);
		AppHost.idle(500);
		click(set, "logoutButton");
		confirmDialog();
		AppHost.idle(1500);
		System.out.println("login " + com.gardenix.xiake.pro.Configure.isLogin());
		show("after logout");
	}

	@Test
	public void frozen() {
		AppHost.start();
		AppHost.login("13800000001", "lecturer123");
		Main.getInstance().openChatPage("10002", "小周");
		AppHost.idle(2000);
		IPage chat = Main.getInstance().getTopPage();
		show("chat");
		((com.gardenix.msgs.ChooseMoreList.OnItemChooseListener) AppHost.field(chat, "moreItemListener")).onItemChoose(3);
		AppHost.idle(500);
		IPage cc = Main.getInstance().getTopPage();
		show("customize");
		((android.widget.TextView) AppHost.field(cc, "contentEdit")).setText("拍一张夜景");
		click(cc, "nextButton");
		IPage gold = Main.getInstance().getTopPage();
		show("gold");
		com.gardenix.ctrls.CircleSeekBar sb = (com.gardenix.ctrls.CircleSeekBar) AppHost.field(gold, "seekBar");
		sb.setProgress(400);
		AppHost.idle(200);
		show("gold 400");
		click(gold, "okButton");
		show("gold ok");
		click(gold, "unfreezeText");
		IPage fz = Main.getInstance().getTopPage();
		show("frozen");
		View row = find((View) fz, "FrozenItemView", new java.util.ArrayList<View>()).get(0);
		click(row, "actionButton");
		show("confirm");
		click(fz, "confirmButton");
		AppHost.idle(1500);
		show("after unfreeze");
	}

	@Test
	public void collectAndBought() {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		MinePage m = mine();
		click(m, "treasureCollectItem");
		IPage cp = Main.getInstance().getTopPage();
		show("collect");
		com.gardenix.ctrls.SwipeMenuListView lv = (com.gardenix.ctrls.SwipeMenuListView) AppHost.field(cp, "listView");
		System.out.println("lv children " + lv.getChildCount());
		Main.getInstance().closePopupPage(cp);
		AppHost.idle(500);
		com.gardenix.home.BuyOrderListPage bp = new com.gardenix.home.BuyOrderListPage(Main.getInstance().getContext());
		Main.getInstance().popupPage(bp, true);
		AppHost.idle(2000);
		show("bought");
		((android.support.v4.view.ViewPager) AppHost.field(bp, "viewPager")).setCurrentItem(1);
		AppHost.idle(2000);
		show("bought images");
		MyCollectPage mc = new MyCollectPage(Main.getInstance().getContext());
		Main.getInstance().popupPage(mc, true);
		AppHost.idle(2000);
		show("my collect");
	}

	@Test
	public void fans() {
		AppHost.start();
		AppHost.login("13800000001", "lecturer123");
		com.gardenix.common.share.SharePage sp = new com.gardenix.common.share.SharePage(Main.getInstance().getContext());
		sp.setShareParams("夜景", "内容", "sina", "https://media.example/files/sample/board.png", "http://share.example/pages/share/?type=resource&id=2001", "resource", "2001");
		Main.getInstance().popupPage(sp);
		AppHost.idle(500);
		click(sp, "appFriendButton");
		IPage fl = Main.getInstance().getTopPage();
		show("fans");
		View row = find((View) fl, "FanItemView", new java.util.ArrayList<View>()).get(0);
		row.performClick();
		AppHost.idle(500);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("   dialog: " + AppHost.texts(d.getWindow().getDecorView()));
		d.dismiss();
		click(fl, "searchEntry");
		IPage sf = Main.getInstance().getTopPage();
		((android.widget.TextView) AppHost.field(sf, "searchInput")).setText("阿");
		click(sf, "searchButton");
		show("search");
		row = find((View) sf, "FanItemView", new java.util.ArrayList<View>()).get(0);
		row.performClick();
		AppHost.idle(500);
		d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("   dialog: " + AppHost.texts(d.getWindow().getDecorView()));
		MinePage m = mine();
		for (String f : new String[] {"walletView", "customerServiceItem", "myFollowItem", "joinMeetingItem", "managerItem"}) {
			click(m, f);
			show(f);
			Main.getInstance().openHomePage(4);
			AppHost.idle(500);
		}
		click(AppHost.field(m, "headerView"), "headerLayout");
		show("header");
	}
}
