/*
 * Drives the chat page end to end under Robolectric. Each chat test logs the app in through
 * ChatHost and makes a ChatHost.Peer for the other account, then opens the chat with
 * Main.openChatPage. It then waits with AppHost.idleUntil until the page's texts, the peer's
 * received list or the server's store show the result. Outgoing messages are checked through
 * arrived, which takes the first message of a type out of the peer's received list, so each call
 * uses up one message. The last test checks ProtocolFormatUtils sender signatures without touching
 * the page.
 */
package com.gardenix.msgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardenix.audio.SpeexPlayer;
import com.gardenix.common.mqttchat.MQTTChat;
import com.gardenix.common.mqttchat.MQTTChatMsg;
import com.gardenix.common.mqttchat.ProtocolFormatUtils;
import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.share.ReportPage;
import com.gardenix.mine.Steps;
import com.gardenix.sendmsg.PublishTest;
import com.gardenix.testing.AppHost;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChatPageTest {
	/**
	 * The other account in the chat, assigned by studentAndLecturer or worksGoBothWays and handed
	 * to ChatHost.end after each test; JUnit makes a new instance per test, so it is still null in
	 * the signature test.
	 */
	private ChatHost.Peer lin;

	/**
	 * Runs before every test here, including the signature test that uses neither host;
	 * ChatHost.begin is called before AppHost.start.
	 */
	@Before
	public void start() throws Exception {
		ChatHost.begin();
		AppHost.start();
	}

	@After
	public void end() throws Exception {
		ChatHost.end(lin);
	}

	/** 小周 uses the app; 林老师 is the other side */
	private void studentAndLecturer() throws Exception {
		// The app user becomes uid 10002 and the peer uid 10001; sendText, openChatPage and the
		// sender checks below address messages by these ids.
		ChatHost.login("13800000002", "student123");
		lin = new ChatHost.Peer("13800000001", "lecturer123");
	}

	@Test
	public void textGoesBothWays() throws Exception {
		studentAndLecturer();
		// the token-bearing im-api and im-send calls go over HTTPS: no plain HTTP listener is needed
		AppHost.stopPlainHttp();
		// The peer's text goes to uid 10002, the app user, and its JSON reply must carry code "0"
		// before the page is opened.
		assertEquals("0", lin.sendText("10002", "今晚八点上课").get("code").getAsString());

		Main.getInstance().openChatPage("10001", "林老师");
		AppHost.idle(200);
		final ChatPage page = (ChatPage) Main.getInstance().getTopPage();
		// AppHost.texts joins the page's visible texts, so contains matches the message anywhere
		// on the page; the 10 s bound covers delivery.
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(page).contains("今晚八点上课"), 10000));

		// Fills the private contentEdit and clicks sendBtn, so the send takes the same path as a
		// user's tap.
		ChatInputLayout input = (ChatInputLayout) AppHost.field(page, "inputLayout");
		((TextView) AppHost.field(input, "contentEdit")).setText("收到，老师");
		((View) AppHost.field(input, "sendBtn")).performClick();
		// arrived removes this text message from the peer's received list, so a later
		// arrived("text") would wait for a new one.
		JsonObject got = arrived("text");
		assertEquals("10002", got.get("sender").getAsString());
		assertEquals("收到，老师", got.getAsJsonObject("items").get("txt_content").getAsString());
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(page).contains("收到，老师"), 5000));
	}

	@Test
	public void imageAndVoiceGoBothWays() throws Exception {
		studentAndLecturer();
		Main.getInstance().openChatPage("10001", "林老师");
		AppHost.idle(300);
		final ChatPage page = (ChatPage) Main.getInstance().getTopPage();

		// an image picked from the album goes up to the file host and to the lecturer
		File photo = new File(Utils.getSdcardPath(), "photo.png");
		// An 800×600 solid red PNG: the thumbnail check needs a known longer side, and the
		// full-size centre pixel must come back opaque red after the upload.
		Bitmap red = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageStore.ImageInfo picked = new ImageStore.ImageInfo();
		picked.image = photo.getPath();
		// sendPickedImages is reached by reflection with setAccessible, instead of going through
		// the album picker.
		Method send = ChatPage.class.getDeclaredMethod("sendPickedImages", ImageStore.ImageInfo[].class);
		send.setAccessible(true);
		// The (Object) cast passes the array as the single argument; without it invoke would
		// spread the array as its varargs.
		send.invoke(page, (Object) new ImageStore.ImageInfo[] {picked});
		JsonObject image = arrived("image");
		// Both URLs in the message's items are fetched from the file host, so they must point to
		// finished uploads when the message reaches the peer.
		BufferedImage big = ImageIO.read(new URL(image.getAsJsonObject("items").get("img_url").getAsString()));
		BufferedImage thumb = ImageIO.read(new URL(image.getAsJsonObject("items").get("img_thumb").getAsString()));
		// With 800×600 the width is the longer side, so a 260-pixel bound gives a thumbnail of
		// about 260×195.
		assertEquals(260, Math.max(thumb.getWidth(), thumb.getHeight()));
		assertEquals(0xffff0000, big.getRGB(big.getWidth() / 2, big.getHeight() / 2));

		// a voice recorded while the button is held
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The page's hold-to-record listener: recordSound starts the recording, and upToStop ends
		// it after 1.5 s of idle time.
		ChatInputLayout.OnRecordLayoutListener hold = (ChatInputLayout.OnRecordLayoutListener) AppHost.field(page, "recordLayoutListener");
		hold.recordSound();
		AppHost.idle(1500);
		hold.upToStop();
		// The uploaded voice URL is reused below as the peer's own voice message.
		String voice = arrived("sound").getAsJsonObject("items").get("sound_url").getAsString();

		// the lecturer answers with the same picture and voice: both show and the voice plays
		lin.send("10002", false, "image", image.getAsJsonObject("items"));
		lin.send("10002", false, "sound", ChatHost.obj("sound_url", voice));
		// imageCache is keyed by URL; an entry for img_thumb shows the received image's thumbnail
		// was loaded.
		final MemoryCache cache = (MemoryCache) AppHost.field(page, "imageCache");
		final String thumbUrl = image.getAsJsonObject("items").get("img_thumb").getAsString();
		assertTrue(AppHost.idleUntil(() -> cache.get(thumbUrl) != null, 10000));
		final FileLoader files = (FileLoader) AppHost.field(page, "fileLoader");
		// getLocalPath stays null until FileLoader has a local copy of the voice URL.
		assertTrue(AppHost.idleUntil(() -> files.getLocalPath(voice) != null, 10000));
		ListView list = (ListView) AppHost.field(page, "listView");
		View row = null;
		// Keeps the last visible sound row whose item type is 2.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof ChatAdapter.SoundAction && ((ChatAdapter.BaseAction) list.getChildAt(i)).getItemInfo().type == 2) {
				row = list.getChildAt(i);
			}
		}
		((View) AppHost.field(row, "balloonLayout")).performClick();
		// The click on the balloon must start the page's SpeexPlayer on the local file from
		// FileLoader, not on the remote URL.
		SpeexPlayer player = (SpeexPlayer) AppHost.field(page, "soundPlayer");
		assertTrue(player.isPlaying());
		assertEquals(files.getLocalPath(voice), player.getSpxFile());
	}

	/**
	 * Here the app user is uid 10001 and lin holds the uid 10003 account.
	 */
	@Test
	public void worksGoBothWays() throws Exception {
		// 林老师 uses the app; 阿杰, whom he follows, is the other side
		ChatHost.login("13800000001", "lecturer123");
		lin = new ChatHost.Peer("13800000003", "maker123");
		Main.getInstance().openChatPage("10003", "阿杰");
		AppHost.idle(300);
		final ChatPage page = (ChatPage) Main.getInstance().getTopPage();

		// 阿杰 sends his fans-only work from his library
		JsonObject sent = ChatHost.api("/service/resource_send_multiple.php", ChatHost.obj("user_id", lin.uid, "access_token", lin.token,
				"resource_id", "2003", "receive_id", "10001", "receive_type", "client", "price", "0.00"));
		// The resource send endpoint reports success as result "1", unlike sendText's code "0".
		assertEquals("1", sent.get("result").getAsString());
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(page).contains("手作灯笼"), 10000));

		// the lecturer sends a work of his library: the more panel's resource button, 从私货库选择, the album, the work, 发送
		Object input = AppHost.field(page, "inputLayout");
		((View) AppHost.field(input, "moreBtn")).performClick();
		// chooseMoreList must be shown after moreBtn before its resourceButton is tapped.
		View more = (View) AppHost.field(input, "chooseMoreList");
		assertTrue(more.isShown());
		((View) AppHost.field(more, "resourceButton")).performClick();
		PublishTest.tapDialog("从私货库选择");
		pick("AlbumItemView", "课堂板书");
		pick("ResourceItemView", "第一课板书");
		PublishTest.press(PublishTest.top(), "confirmButton");
		// The picked work goes out as a custom message whose items carry type resource, the work's
		// id 2001 and its title.
		JsonObject work = arrived("custom").getAsJsonObject("items");
		assertEquals("resource", work.get("type").getAsString());
		assertEquals("2001", work.get("resource_id").getAsString());
		assertEquals("第一课板书", work.get("title").getAsString());
	}

	@Test
	public void settingsReportTheUserAndClearTheHistory() throws Exception {
		studentAndLecturer();
		// Gives the chat a received message before the user is reported.
		lin.sendText("10002", "加我微信买课");
		Main.getInstance().openChatPage("10001", "林老师");
		AppHost.idle(300);
		final ChatPage chat = (ChatPage) Main.getInstance().getTopPage();
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(chat).contains("加我微信买课"), 10000));

		((View) AppHost.field(chat, "groupInfoButton")).performClick();
		AppHost.idle(300);
		ChatSettingPage settings = (ChatSettingPage) Main.getInstance().getTopPage();
		assertTrue(AppHost.texts(settings), AppHost.texts(settings).contains("林老师"));

		((View) AppHost.field(settings, "reportItem")).performClick();
		AppHost.idle(300);
		final ReportPage report = (ReportPage) Main.getInstance().getTopPage();
		@SuppressWarnings("unchecked")
		final List<TextView> reasons = (List<TextView>) AppHost.field(report, "reasonViews");
		assertTrue(AppHost.idleUntil(() -> !reasons.isEmpty(), 10000));
		for (TextView reason : reasons) {
			if ("广告骚扰".equals(reason.getTag())) {
				reason.performClick();
			}
		}
		((View) AppHost.field(report, "submitButton")).performClick();
		// Polls the server store for a user report on 10001 with that reason, holding the store's
		// lock while it queries.
		assertTrue(AppHost.idleUntil(() -> {
			synchronized (ApiServer.get().store) {
				return !ApiServer.get().store.where("reports", r -> "10001".equals(r.get("detail_id").getAsString())
						&& "广告骚扰".equals(r.get("reason").getAsString()) && "user".equals(r.get("type").getAsString())).isEmpty();
			}
		}, 10000));
		// Closing the report page brings ChatSettingPage back on top before the history is
		// cleared.
		Main.getInstance().closePopupPage(report);
		AppHost.idle(300);

		((View) AppHost.field(settings, "clearHistoryItem")).performClick();
		// The clear dialog's negative button is the one that confirms here.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle(300);
		// Clearing empties the page's message list, and getMsgRecord then returns null for the
		// 10002–10001 pair.
		assertEquals(0, ((List<?>) AppHost.field(chat, "chatMsgs")).size());
		assertEquals(null, MQTTChat.getMsgRecord("10002", "10001"));
		assertTrue(AppHost.idleUntil(() -> {
			try {
				// The server history for that pair (times 0 to 0, limit 0,50) must also come back
				// with an empty list.
				return ChatHost.api("/user/message_history.php", ChatHost.obj("user_id", "10002", "access_token", Configure.getLoginToken(),
						"receiver_id", "10001", "start_time", "0", "end_time", "0", "limit", "0,50")).getAsJsonArray("list").size() == 0;
			} catch (Exception e) {
				// An exception from the api call is rethrown as AssertionError, which fails the
				// test at once.
				throw new AssertionError(e);
			}
		}, 10000));
	}

	/** taps the row of the top page's list that shows the text, once it does */
	private static void pick(String row, String text) {
		// The list loads asynchronously, so the lookup starts only once the text shows; the text
		// doubles as the failure message.
		assertTrue(text, AppHost.idleUntil(() -> AppHost.texts((View) Main.getInstance().getTopPage()).contains(text), 10000));
		ListView list = (ListView) AppHost.field(Main.getInstance().getTopPage(), "listView");
		// Steps.row finds the child of the named view class that shows the text, and
		// performItemClick then uses its adapter position.
		View v = Steps.row(list, row, text);
		list.performItemClick(v, list.getPositionForView(v), 0);
		AppHost.idle(300);
	}

	/** the next message of that type the other side receives */
	private JsonObject arrived(final String type) {
		// A one-element array lets the lambda hand back the match, since a captured local must be
		// effectively final.
		final JsonObject[] found = new JsonObject[1];
		assertTrue(type, AppHost.idleUntil(() -> {
			for (JsonObject m : lin.received) {
				if (type.equals(m.get("type").getAsString())) {
					found[0] = m;
					// The loop returns right after remove, so the for-each iterator is never
					// advanced over the changed list.
					lin.received.remove(m);
					return true;
				}
			}
			return false;
		}, 15000));
		// On timeout the assertTrue above fails first, naming the type, so a returned value is
		// never null.
		return found[0];
	}

	/** a card message of type from 小周 to 林老师, its card fields unset */
	private static MQTTChatMsg card(String type) {
		// Both ends are "client", uid 10001 becomes the peer in the signed text, and the time
		// appears verbatim after the JSON.
		MQTTChatMsg msg = new MQTTChatMsg();
		msg.msgType = type;
		msg.msgSrc = msg.msgDst = "client";
		msg.uid = "10001";
		msg.time = 1700000000;
		return msg;
	}

	/** A share or reply with a field left unset is signed over the items it sends, which leave that field out. */
	@Test
	public void unsetCardFieldsAreLeftOutOfTheSignature() {
		// The share leaves its other card fields unset, so items hold only share_content,
		// share_title, share_url and type. These sit inside a custom message with from, peer,
		// sender and to, followed by the time and bodyauth, and the whole string is hashed with
		// getSHA1.
		MQTTChatMsg share = card(MQTTChatMsg.MSGTYPE_SHARE);
		share.content = "夜景样片";
		share.cardTitle = "夜景样片集";
		share.url = "https://share.example/r/2005";
		assertEquals(ProtocolFormatUtils.getSHA1("imcore/imcore/sender{\"from\":\"client\",\"items\":{\"share_content\":\"夜景样片\","
				+ "\"share_title\":\"夜景样片集\",\"share_url\":\"https://share.example/r/2005\",\"type\":\"share\"},\"peer\":\"10001\","
				+ "\"sender\":\"10002\",\"to\":\"client\",\"type\":\"custom\"}1700000000bodyauth"), ProtocolFormatUtils.getSenderSHA1Str(share, "10002"));

		// The reply maps cardText1 to ask_user, cardTitle to ask_user_id, cardText3 to
		// reply_title, content to reply_content and cardText2 to ask_time, and its outer type is
		// reply. Key order is part of the hashed text, so reordering keys changes the hash.
		MQTTChatMsg reply = card(MQTTChatMsg.MSGTYPE_REPLY);
		reply.cardText1 = "小周";
		reply.cardTitle = "10002";
		reply.cardText3 = "夜景怎么拍";
		reply.content = "用三脚架";
		reply.cardText2 = "1699999000";
		assertEquals(ProtocolFormatUtils.getSHA1("imcore/imcore/sender{\"from\":\"client\",\"items\":{\"ask_user\":\"小周\",\"ask_user_id\":\"10002\","
				+ "\"reply_title\":\"夜景怎么拍\",\"reply_content\":\"用三脚架\",\"ask_time\":\"1699999000\",\"type\":\"reply\"},\"peer\":\"10001\","
				+ "\"sender\":\"10002\",\"to\":\"client\",\"type\":\"reply\"}1700000000bodyauth"), ProtocolFormatUtils.getSenderSHA1Str(reply, "10002"));
	}
}
