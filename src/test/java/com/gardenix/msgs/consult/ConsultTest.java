/*
 * Runs the paid question flow across two accounts in one app. askAndPay posts a priced question
 * from the lecturer's user page, waits for two YYPay log entries, and marks the logged payment_no
 * paid on the server. openToAnswer opens a pending question from the lecturer's mine screen. The
 * test asks two questions, switches users to answer one by text and one by voice recorded from a
 * ShadowAudioRecord source, then switches back to read and play the answers.
 */
package com.gardenix.msgs.consult;

import static com.gardenix.mine.Steps.mine;
import static com.gardenix.mine.Steps.press;
import static com.gardenix.mine.Steps.row;
import static com.gardenix.mine.Steps.shows;
import static com.gardenix.mine.Steps.switchUser;
import static com.gardenix.mine.Steps.toast;
import static com.gardenix.mine.Steps.top;
import static com.gardenix.mine.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.mine.Steps;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ApiServer;

/**
 * 红包讨教: 小周 asks 林老师 from his page and pays through the pay stand-in (unpaid until the
 * test's payment notice); 林老师 answers one question in text and one by voice; 小周 reads and
 * plays the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultTest {

	@After
	public void quietMicrophone() {
		// The audio source is static Robolectric state, so it is cleared to keep later tests from
		// reading the tone.
		ShadowAudioRecord.clearSource();
	}

	/** Asks from 林老师's page; the pay stand-in leaves it unpaid, then the payment notice comes. */
	private static void askAndPay(String question) {
		IPage user = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER, Main.getInstance().getContext());
		// The user page is set to uid 10001 before it pops up, so its red-packet button belongs to
		// the lecturer.
		user.callMethod("setUserInfo", "10001");
		Main.getInstance().popupPage(user, true);
		assertTrue(shows("红包讨教"));
		press(user, "redPacketButton");
		IPage ask = top();
		type(ask, "contentEdit", question);
		// Submit stays disabled while there is a question but no price; typing 6 into priceEdit
		// comes before the press.
		assertFalse(((View) AppHost.field(ask, "submitButton")).isEnabled());
		type(ask, "priceEdit", "6");
		// YYPay entries before the press: the wait is for exactly two new ones, and the first of
		// them (index pays) holds the payment_no.
		final int pays = ShadowLog.getLogsForTag("YYPay").size();
		press(ask, "submitButton");
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return ShadowLog.getLogsForTag("YYPay").size() == pays + 2;
			}
		}, 10000));
		assertEquals("支付未完成", toast());
		// After the toast the ask page is still on top, because the payment has not completed.
		assertTrue(top() == ask);

		// the payment provider's notice for the order the pay stand-in was given
		Matcher order = Pattern.compile("payment_no=(\\w+)").matcher(ShadowLog.getLogsForTag("YYPay").get(pays).msg);
		assertTrue(order.find());
		// markPaid must find the order by its payment number and return true.
		assertTrue(ApiServer.markPaid(order.group(1)));
		// Returns to home tab 4, where the callers' mine() steps start.
		Main.getInstance().openHomePage(4);
		AppHost.idle(300);
	}

	/** 林老师 opens the question from 收到红包讨教 and presses 拆红包; returns the answer page. */
	private static IPage openToAnswer(String question) {
		press(mine(), "lecturerItem");
		press(top(), "redPacketConsultItem");
		assertTrue(shows(question));
		View item = row((View) top(), "ConsultItemView", question);
		// The row must show the asker and the pending state before itemLayout opens the red
		// packet; openButton inside openView leads to the answer page returned.
		assertTrue(AppHost.texts(item).contains("来自：小周|待回复"));
		press(item, "itemLayout");
		assertTrue(shows("拆红包"));
		press(AppHost.field(top(), "openView"), "openButton");
		return top();
	}

	@Test
	public void paidQuestionsAnsweredByTextAndVoice() {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		// Both suffixes are nanoTime mod 1000 and may end in the same digits, but the prefixes
		// keep the two questions apart.
		String textQ = "夜里怎么对焦？" + System.nanoTime() % 1000, voiceQ = "光圈开多大？" + System.nanoTime() % 1000;
		askAndPay(textQ);
		askAndPay(voiceQ);
		press(mine(), "redPacketItem");
		assertTrue(shows(voiceQ));
		// The asker's list shows the text question as sent to the lecturer and still pending.
		assertTrue(AppHost.texts(row((View) top(), "ConsultItemView", textQ)).contains("发给：林老师|待回复"));

		switchUser("13800000001", "lecturer123");
		IPage reply = openToAnswer(textQ);
		type(reply, "contentEdit", "用手动对焦，找远处的灯");
		press(reply, "submitButton");
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return toast().startsWith("感谢赐教");
			}
		}, 10000));

		// the voice answer is recorded on RecordPage from the microphone (a steady tone)
		Main.getInstance().openHomePage(4);
		final IPage voiceReply = openToAnswer(voiceQ);
		// modeToggleText switches the answer to voice, and recordPanel then opens the recorder
		// page taken from top().
		press(voiceReply, "modeToggleText");
		press(voiceReply, "recordPanel");
		IPage recorder = top();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long n = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// A 440 Hz sine of amplitude 8000 at 8000 samples per second, with n counting
				// samples across reads.
				for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / 8000));
				try {
					// Sleeping size/8 ms paces reads at about real time: 800 samples sleep 100 ms,
					// which is 0.1 s of audio.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					// An interrupted read returns 0 samples.
					return 0;
				}
				return size;
			}
		});
		press(recorder, "recordButton");
		// About 1.5 s is recorded, which the answer page then shows as 00:00 / 00:01.
		AppHost.idle(1500);
		press(recorder, "confirmButton");
		assertTrue(top() == voiceReply);
		assertTrue(shows("00:00 / 00:01"));
		press(voiceReply, "submitButton");
		// Done only when the answer page has closed and the thanks toast shows.
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return top() != voiceReply && toast().startsWith("感谢赐教");
			}
		}, 15000));

		switchUser("13800000002", "student123");
		press(mine(), "redPacketItem");
		assertTrue(shows(voiceQ));
		press(row((View) top(), "ConsultItemView", textQ), "itemLayout");
		assertTrue(shows("用手动对焦，找远处的灯"));
		// Closing the text answer returns to the list before the voice question's row is read.
		Main.getInstance().closePopupPage(top());
		AppHost.idle(500);
		View voice = row((View) top(), "ConsultItemView", voiceQ);
		assertTrue(AppHost.texts(voice).contains("已回复"));
		press(voice, "itemLayout");
		assertTrue(shows("00:00 / 00:01"));
		// The first AudioItem on the answer page: after playButton its localPath is set, and the
		// page's currentAudio must be that item.
		final AudioItem answer = (AudioItem) Steps.find((View) top(), "AudioItem").get(0);
		press(answer, "playButton");
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return AppHost.field(answer, "localPath") != null;
			}
		}, 10000));
		assertEquals(answer, AppHost.field(top(), "currentAudio"));
	}
}
