/*
 * Exercises the group meeting room from the app user's side. A ChatHost.Peer plays the other
 * member: it posts messages to the groups and collects what the app sends to them. Each test
 * starts a new chat process with ChatHost.begin and AppHost.start, logs in, and opens the room
 * through a link. The tests then wait for texts to appear in the room, barrage, dialogs or
 * follow-up pages. end closes the peer and resets the process.
 */
package com.gardenix.msgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;

import com.gardenix.framework.IPage;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.User;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Link;
import com.gardenix.xiake.pro.Main;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The meeting room of class 3001 (group 5001, barrage group 5101): 小周 uses the app, 林老师 owns the group. */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupPageTest {
	/**
	 * The outside member. It is set by lecturer(), or set directly by bannedMemberIsLetSpeakAgain,
	 * which logs it in with the student's account. It stays null in any test that does neither.
	 */
	private ChatHost.Peer lin;

	@Before
	public void start() throws Exception {
		// Starts from a new chat process and a running server before the app itself starts.
		ChatHost.begin();
		AppHost.start();
	}

	private void studentInApp() throws Exception {
		// The peer is created and subscribed first, then the app logs in as 小周 and waits for its
		// chat connection.
		lecturer();
		ChatHost.login("13800000002", "student123");
	}

	private void lecturer() throws Exception {
		lin = new ChatHost.Peer("13800000001", "lecturer123");
		// Subscribing to both groups puts the app's messages to group 5001 and barrage group 5101
		// into lin.received.
		lin.subscribe("group/5001");
		lin.subscribe("group/5101");
	}

	@After
	public void end() throws Exception {
		// ChatHost.end skips a null peer, so tests that never set lin still finish cleanly.
		ChatHost.end(lin);
	}

	/** opens the room as the app's links do (inner_app, pid 1330041) */
	private static ChatGroupPage openRoom(boolean barrage) {
		// The room opens from the link's values: group_id, plus barrage_group_id only when a
		// barrage is wanted.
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
		// On failure, the message names the page that is actually on top.
		assertTrue(String.valueOf(top), top instanceof ChatGroupPage);
		return (ChatGroupPage) top;
	}

	/** presses the send button beside the visible text box */
	private static void send(GroupChatInputLayout input) {
		// Chooses sendBtn when the visible edit box is contentEdit itself, by reference, and
		// landscapeSendBtn otherwise.
		String button = input.getCurrentVisEdittext() == AppHost.field(input, "contentEdit") ? "sendBtn" : "landscapeSendBtn";
		((View) AppHost.field(input, button)).performClick();
	}

	private JsonObject groupText(String text) throws Exception {
		// Sent as a group text to 5001; the returned answer carries the server's "code".
		return lin.send("5001", true, "text", ChatHost.obj("txt_content", text));
	}

	@Test
	public void roomShowsHistoryAndLiveMessagesAndSends() throws Exception {
		// said before 小周 comes online: the room's history
		lecturer();
		// Sent before the app logs in, so the text reaches the room only as history.
		assertEquals("0", groupText("欢迎来到夜景课").get("code").getAsString());
		ChatHost.login("13800000002", "student123");
		final ChatGroupPage room = openRoom(false);
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(room).contains("欢迎来到夜景课"), 10000));

		groupText("先检查三脚架");
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(room).contains("先检查三脚架"), 10000));

		GroupChatInputLayout input = (GroupChatInputLayout) AppHost.field(room, "inputLayout");
		input.getCurrentVisEdittext().setText("老师好");
		send(input);
		assertTrue(AppHost.idleUntil(() -> {
			for (JsonObject m : lin.received) {
				// The first message in group 5001 from sender 10002 decides the result, so it must
				// be the text just sent.
				if ("5001".equals(m.get("peer").getAsString()) && "10002".equals(m.get("sender").getAsString())) {
					return "老师好".equals(m.getAsJsonObject("items").get("txt_content").getAsString());
				}
			}
			return false;
		}, 10000));
	}

	@Test
	public void barrageShowsItsNewestHistoryOldestFirst() throws Exception {
		// said in the barrage before 小周 comes online: four texts, of which the newest three show
		lecturer();
		for (String t : new String[] {"第一条弹幕", "第二条弹幕", "第三条弹幕", "第四条弹幕"}) {
			assertEquals("0", lin.send("5101", true, "text", ChatHost.obj("txt_content", t)).get("code").getAsString());
		}
		ChatHost.login("13800000002", "student123");
		final ChatGroupPage room = openRoom(true);
		final BarrageChatLayout barrage = (BarrageChatLayout) AppHost.field(room, "barrageLayout");
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(barrage).contains("第四条弹幕"), 10000));
		String shown = AppHost.texts(barrage);
		// Four were sent and three show: the first must be absent, and the other three appear
		// oldest first, by their positions in the collected text.
		assertTrue(shown, !shown.contains("第一条弹幕") && shown.contains("第二条弹幕")
				&& shown.indexOf("第二条弹幕") < shown.indexOf("第三条弹幕") && shown.indexOf("第三条弹幕") < shown.indexOf("第四条弹幕"));
	}

	@Test
	public void noticeShowsOnFirstVisitAndInGroupInfo() throws Exception {
		studentInApp();
		ChatGroupPage room = openRoom(false);
		// The notice dialog appears by itself on the first visit, with no tap needed.
		assertTrue(AppHost.idleUntil(() -> noticeShown().contains("课程须知"), 10000));
		String shown = noticeShown();
		assertTrue(shown, shown.contains("准备好三脚架") && shown.contains("线上直播"));
		// The notice dialog is dismissed before the group info button is pressed.
		closeDialogs();

		((View) AppHost.field(room, "groupInfoButton")).performClick();
		AppHost.idle(300);
		final GroupInfoPage info = (GroupInfoPage) Main.getInstance().getTopPage();
		// The group info page loads its data asynchronously, so the test waits for the owner's
		// name and the notice state.
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(info).contains("林老师") && AppHost.texts(info).contains("已设置"), 10000));
		((View) AppHost.field(info, "noticeLayout")).performClick();
		AppHost.idle(300);
		NoticePage page = (NoticePage) Main.getInstance().getTopPage();
		assertTrue(AppHost.texts(page), AppHost.texts(page).contains("准备好三脚架"));
	}

	@Test
	public void silencedListenersTalkInTheBarrage() throws Exception {
		studentInApp();
		final ChatGroupPage room = openRoom(true);
		assertTrue(AppHost.idleUntil(() -> noticeShown().contains("课程须知"), 10000));
		closeDialogs();
		// the owner silences the room
		ChatHost.api("/service/meeting_group_operate.php", ChatHost.obj("user_id", lin.uid, "access_token", lin.token, "group_id", "5001", "operate", "silence_on"));
		// The room learns of the silence by its groupDesc field becoming "silence_on".
		assertTrue(AppHost.idleUntil(() -> "silence_on".equals(AppHost.field(room, "groupDesc")), 10000));

		GroupChatInputLayout input = (GroupChatInputLayout) AppHost.field(room, "inputLayout");
		input.getCurrentVisEdittext().setText("老师我有问题");
		send(input);
		assertTrue(AppHost.idleUntil(() -> {
			for (JsonObject m : lin.received) {
				// With the room silenced, the student's text arrives on barrage group 5101, not
				// group 5001.
				if ("5101".equals(m.get("peer").getAsString()) && "老师我有问题".equals(m.getAsJsonObject("items").get("txt_content").getAsString())) {
					return true;
				}
			}
			return false;
		}, 10000));

		lin.send("5101", true, "text", ChatHost.obj("txt_content", "请讲"));
		final BarrageChatLayout barrage = (BarrageChatLayout) AppHost.field(room, "barrageLayout");
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(barrage).contains("请讲"), 10000));
		((View) AppHost.field(AppHost.field(barrage, "joinBar"), "detailButton")).performClick();
		AppHost.idle(500);
		final BarrageViewPage all = (BarrageViewPage) Main.getInstance().getTopPage();
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(all).contains("老师我有问题") && AppHost.texts(all).contains("请讲"), 10000));
	}

	@Test
	public void bannedMemberIsLetSpeakAgain() throws Exception {
		// 林老师 uses the app; 小周 is in his room
		ChatHost.login("13800000001", "lecturer123");
		// Here lin signs in with the student's account, while the app user is the owner.
		lin = new ChatHost.Peer("13800000002", "student123");
		assertEquals("0", lin.send("5001", true, "text", ChatHost.obj("txt_content", "第一个问题")).get("code").getAsString());
		RequestUtils.groupBlockOperate("5001", "10002", true, null);
		// Once the block call is made, sending returns code "33" instead of "0"; the test waits
		// until the server answers that way.
		assertTrue(AppHost.idleUntil(() -> "33".equals(code(lin, "第二个问题")), 10000));

		User zhou = new User();
		zhou.user_id = "10002";
		zhou.nickname = "小周";
		zhou.user_icon = "https://media.example/files/sample/avatar_zhou.png";
		List<User> banned = new ArrayList<User>(Arrays.asList(zhou));
		BannedPage page = new BannedPage(Main.getInstance().getContext());
		// The page is given the test's own list, and the wait below relies on the page removing 小周
		// from that same object.
		page.setBannedList(banned, "5001");
		Main.getInstance().popupPage(page);
		AppHost.idle(300);
		assertTrue(AppHost.texts(page).contains("小周"));
		GridView grid = (GridView) AppHost.field(page, "gridView");
		((View) AppHost.field(grid.getChildAt(0), "deleteButton")).performClick();
		((View) AppHost.field(page, "doneButton")).performClick();
		// The list empties once the unban has gone through.
		assertTrue(AppHost.idleUntil(() -> banned.isEmpty(), 10000));
		// After the unban, the same sender gets "0" again.
		assertEquals("0", code(lin, "可以说话了"));
	}

	private static void closeDialogs() {
		// Dismisses every dialog Robolectric reports as shown, so later taps reach the pages
		// below.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			d.dismiss();
		}
	}

	/** the texts of the room's notice dialog, "" while there is none */
	private static String noticeShown() {
		// Returns the text of the first shown dialog that contains "课程须知".
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			String t = AppHost.texts(d.getWindow().getDecorView());
			if (t.contains("课程须知")) {
				return t;
			}
		}
		return "";
	}

	/**
	 * Sends a group text to 5001 as the given peer and returns its answer code; checked exceptions
	 * become AssertionError so it can run inside idleUntil lambdas.
	 */
	private static String code(ChatHost.Peer p, String text) {
		try {
			return p.send("5001", true, "text", ChatHost.obj("txt_content", text)).get("code").getAsString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
