/*
 * Tests a resource transfer pausing, resuming and finishing, for both an upload and a download,
 * and check that the transfer list page shows each state. A Stall thread holds the lock on
 * ApiServer.get().store, so the service stays at its first request until the test has paused the
 * row; the lock is then released. Listeners on UploadSendManager and ResourceTransferClient record
 * the states and progress values the service reports. Both tests share the static server, which
 * stopServer shuts down once the class has run.
 */
package com.gardenix.mine.resource.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardenix.ctrls.SwipeMenuAdapter;
import com.gardenix.ctrls.SwipeMenuListView;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.mine.MyDownLoadPage;
import com.gardenix.mine.resource.ResourceDetailPage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.sendmsg.PublishTest;
import com.gardenix.sendmsg.SendMsgSettingPage;
import com.gardenix.testing.AppHost;
import com.gardenix.utils.MessageStateMonitor;
import com.gardenix.xiake.pro.Main;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * Transfers run in ResourceTransferService: an upload (a file published from the star home page) and a
 * download (as the player's download button starts it) are paused on the transfer list page
 * (page 14, opened as the state bar does), stay paused when the page is opened again, resume and
 * finish; a finished download is in 我的下载 (MyDownLoadPage) until deleted there.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	/**
	 * Runs once, after every test of this class.
	 */
	@AfterClass
	public static void stopServer() {
		ApiServer.stop(); // the next test starts from data.json again
	}

	/** holds the API stand-in's lock: requests wait, as on a stalled network, until released */
	private static class Stall extends Thread {
		/**
		 * held opens once the thread has the lock; release is opened by the test to let the thread
		 * leave the lock.
		 */
		final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);

		/**
		 * The thread starts here, and the constructor returns only once the lock is held, so any
		 * request made after new Stall() is sure to block.
		 */
		Stall() {
			start();
			try {
				held.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public void run() {
			// Server work that synchronizes on this same store object waits here until release is
			// counted down.
			synchronized (ApiServer.get().store) {
				held.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Loads page 14 and pops it up as the top page; the 800 ms idle lets its lists fill before
	 * rows() reads them.
	 */
	private static IPage openTransfers() {
		IPage page = PageLoader.loadPage(14, Main.getInstance().getContext());
		Main.getInstance().popupPage(page, true);
		AppHost.idle(800);
		return page;
	}

	/** the transfer rows of the page's shown list */
	private static List<View> rows(IPage page) {
		// Collects rows from the upload tab and the download tab, skipping any tab that is null or
		// not VISIBLE, so only the shown list contributes.
		List<View> rows = new ArrayList<View>();
		for (String tab : new String[] {"uploadList", "downloadList"}) {
			View list = (View) AppHost.field(page, tab);
			if (list == null || list.getVisibility() != View.VISIBLE) continue;
			ListView lv = (ListView) AppHost.field(list, "listView");
			// Each child of the ListView is a SwipeMenuLayout, and its mContentView is the row
			// without the swipe menu. Only children that are laid out are counted.
			for (int i = 0; i < lv.getChildCount(); i++) rows.add(((SwipeMenuAdapter.SwipeMenuLayout) lv.getChildAt(i)).mContentView);
		}
		return rows;
	}

	private static String text(View row) {
		return AppHost.texts(row);
	}

	/**
	 * Asks the server for the latest works of a type, with arguments 0 and 20, and returns the
	 * first one whose title matches. If no listed work has that title within 5 s, the assertion
	 * fails.
	 */
	private static ResourceData.Resource listed(String type, String title) {
		final List<ResourceData.Resource> l = new ArrayList<ResourceData.Resource>();
		RequestUtils.getLatestFile(type, 0, 20, new OnResponseListener<ResourceData>() {
			public void onCacheCallback(ResourceData r) {}
			public void onRequestStateChange(RequestContoller.RequestState s) {}
			public void onResponse(ResourceData r, String e, int c) {
				// Only onResponse counts, so a cached result cannot satisfy the wait.
				for (ResourceData.Resource x : r.list) if (title.equals(x.title)) l.add(x);
			}
		});
		assertTrue(AppHost.idleUntil(() -> !l.isEmpty(), 5000));
		return l.get(0);
	}

	@Test
	public void uploadsAndDownloadsPauseOutliveThePageResumeAndFinish() throws Exception {
		IPage star = PublishTest.lecturerStarHome();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lesson.zip");
		// 8 << 20 is 8,388,608 bytes. Random with seed 1 gives the same content on each run, and
		// the download is later compared against it.
		byte[] bytes = new byte[8 << 20];
		new Random(1).nextBytes(bytes);
		Files.write(file.toPath(), bytes);

		// the upload: the file published from the star home page
		SendMsgSettingPage setting = PublishTest.toSettings(star, "file", file.getPath(), false, "2");
		// The ResourceInfo the settings page will publish; stallOnStart and the row checks
		// recognise the upload by this instance.
		final ResourceInfo upload = (ResourceInfo) AppHost.field(setting, "resourceInfo");
		((TextView) AppHost.field(setting, "titleEdit")).setText("课件合集");
		// the network stalls as the service starts the upload, so it can be paused on the page
		final Stall[] stall = new Stall[1];
		// Starts one Stall when the upload first reports SENDING. The null check on the array slot
		// keeps later SENDING reports from starting a second thread.
		UploadSendManager.OnResourceStateChangeListener stallOnStart = new UploadSendManager.OnResourceStateChangeListener() {
			public void onStateChange(ResourceInfo info) {
				if (info == upload && info.messageState == MessageStateMonitor.ResourceMsgState.SENDING && stall[0] == null) stall[0] = new Stall();
			}
			public void onLoading(ResourceInfo info, long totalSize, long currentSize, int rate) {}
			public void onComplete(ResourceInfo info) {}
		};
		UploadSendManager.getInstance().addOnResourceStateChangeListener(stallOnStart);
		// Every progress value reported during the upload, in order.
		final List<Integer> shown = new ArrayList<Integer>();
		UploadSendManager.OnResourceStateChangeListener progress = new UploadSendManager.OnResourceStateChangeListener() {
			public void onStateChange(ResourceInfo info) {}
			public void onLoading(ResourceInfo info, long totalSize, long currentSize, int rate) {
				shown.add(info.progress);
			}
			public void onComplete(ResourceInfo info) {}
		};
		ResourceTransferClient.getInstance().addOnResourceStateChangeListener(progress);
		PublishTest.press(setting, "sendButton");
		// Waits until the upload has started and is blocked on the lock.
		assertTrue(AppHost.idleUntil(() -> stall[0] != null, 10000));
		IPage transfers = openTransfers();
		View row = rows(transfers).get(0);
		// The title followed by "|" marks this transfer's row; "正在上传" is the running state before
		// the pause.
		assertTrue(text(row), text(row).contains("课件合集|") && text(row).contains("正在上传"));
		PublishTest.press(row, "actionView"); // pause
		assertTrue(text(row), text(row).contains("暂停上传"));
		// The lock is released only after the row shows it paused, so the paused transfer cannot
		// complete first.
		stall[0].release.countDown();
		UploadSendManager.getInstance().removeOnResourceStateChangeListener(stallOnStart);
		AppHost.idle(500);

		// opened again, the transfer is still there, paused; resumed, it finishes
		Main.getInstance().closePopupPage(transfers);
		transfers = openTransfers();
		row = rows(transfers).get(0);
		assertTrue(text(row), text(row).contains("暂停上传"));
		PublishTest.press(row, "actionView");
		// Resuming shows a dialog, which "继续" confirms.
		PublishTest.tapDialog("继续"); // off Wi-Fi
		final View uploadRow = row;
		assertTrue(AppHost.idleUntil(() -> text(uploadRow).contains("上传完成"), 20000));
		// The first reported value lies strictly between 0 and 100, so progress was shown while
		// the upload was still running, not just at the end.
		assertTrue(shown.toString(), shown.get(0) > 0 && shown.get(0) < 100); // the row showed the progress
		ResourceTransferClient.getInstance().removeOnResourceStateChangeListener(progress);
		ResourceData.Resource work = listed("file", "课件合集");
		// The server's file_size string must equal the uploaded length in decimal.
		assertEquals(String.valueOf(upload.fileLength), work.file_size);
		Main.getInstance().closePopupPage(transfers);

		// the download of it, as the player's download button starts it
		final ResourceInfo download = work.getResourceInfo();
		// Holding the lock before downloadResource keeps the download from getting past its first
		// request, so the row can be paused.
		Stall stalled = new Stall();
		ResourceTransferClient.getInstance().downloadResource(download);
		transfers = openTransfers();
		row = rows(transfers).get(0);
		PublishTest.press(row, "actionView"); // pause
		assertTrue(text(row), text(row).contains("暂停下载"));
		stalled.release.countDown();
		AppHost.idle(500);
		Main.getInstance().closePopupPage(transfers);
		transfers = openTransfers();
		row = rows(transfers).get(0);
		// After reopening, the row still shows the download as paused, so the pause lasts beyond
		// the page.
		assertTrue(text(row), text(row).contains("课件合集|") && text(row).contains("暂停下载"));
		PublishTest.press(row, "actionView");
		PublishTest.tapDialog("继续");
		final View downloadRow = row;
		assertTrue(AppHost.idleUntil(() -> text(downloadRow).contains("下载完成"), 20000));
		File saved = new File(ResourceConfig.getDownloadFile(download));
		// The saved file has the same bytes as the generated upload: 8 MiB that went up and came
		// back unchanged.
		assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
		Main.getInstance().closePopupPage(transfers);

		// 我的下载: files tab; a row opens the work's page, and is deleted with its file
		MyDownLoadPage downloads = new MyDownLoadPage(Main.getInstance().getContext());
		Main.getInstance().popupPage(downloads, true);
		AppHost.idle(200);
		// Switches the page to its files tab before the list is read.
		downloads.onChange(2);
		AppHost.idle(200);
		ListView list = (ListView) AppHost.field(downloads, "listView");
		assertTrue(AppHost.texts(list), AppHost.texts(list).contains("课件合集"));
		PublishTest.tapRow(list, 0);
		AppHost.idle(1500);
		IPage detail = PublishTest.top();
		assertTrue(detail instanceof ResourceDetailPage);
		assertTrue(AppHost.texts((View) detail), AppHost.texts((View) detail).contains("课件合集"));
		Main.getInstance().closePopupPage(detail);
		AppHost.idle(400);
		// Calls the list's swipe-menu listener directly for row 0, as a delete tap would.
		SwipeMenuListView.OnMenuItemClickListener delete = (SwipeMenuListView.OnMenuItemClickListener) AppHost.field(list, "menuItemClickListener");
		delete.onMenuItemClick(0, null, 0);
		AppHost.idle(100);
		assertFalse(AppHost.texts(list), AppHost.texts(list).contains("课件合集"));
		// Deleting the row also removes the downloaded file, and the client's local cache list is
		// left empty.
		assertFalse(saved.exists());
		assertTrue(ResourceTransferClient.getInstance().getLocalCacheList().isEmpty());
	}

	/** Of two downloads the second waits: deleting it on the list, then the running one, stops that one too (no 我的下载 file). */
	@Test
	public void deletingAWaitingDownloadLeavesTheRunningOneDeletable() throws Exception {
		PublishTest.lecturerStarHome();
		final ResourceInfo running = listed("voice", "城市夜色的故事").getResourceInfo();
		ResourceInfo waiting = listed("voice", "夜拍前的准备").getResourceInfo();
		// Holding the lock first means the first download cannot finish and the second stays
		// waiting behind it.
		Stall stalled = new Stall();
		ResourceTransferClient.getInstance().downloadResource(running);
		ResourceTransferClient.getInstance().downloadResource(waiting);
		IPage transfers = openTransfers();
		// The rows' order is not assumed; the waiting row is found by its title.
		int waitingRow = text(rows(transfers).get(0)).contains("夜拍前的准备|") ? 0 : 1;
		assertTrue(text(rows(transfers).get(waitingRow)), text(rows(transfers).get(waitingRow)).contains("等待下载"));
		SwipeMenuListView.OnMenuItemClickListener delete = (SwipeMenuListView.OnMenuItemClickListener) AppHost.field(AppHost.field(AppHost.field(transfers, "downloadList"), "listView"), "menuItemClickListener");
		delete.onMenuItemClick(waitingRow, null, 0);
		// With the waiting row gone, the running download is the only row left, at position 0.
		delete.onMenuItemClick(0, null, 0); // the running one, the row left
		final List<MessageStateMonitor.ResourceMsgState> ended = new ArrayList<MessageStateMonitor.ResourceMsgState>();
		UploadSendManager.OnResourceStateChangeListener end = new UploadSendManager.OnResourceStateChangeListener() {
			public void onStateChange(ResourceInfo info) {
				if (info.localId.equals(running.localId)) ended.add(info.messageState);
			}
			public void onLoading(ResourceInfo info, long totalSize, long currentSize, int rate) {}
			public void onComplete(ResourceInfo info) {}
		};
		// The listener is added before the lock is released, so it catches the running download's
		// next state change, the one the deletion causes.
		ResourceTransferClient.getInstance().addOnResourceStateChangeListener(end);
		stalled.release.countDown();
		assertTrue(AppHost.idleUntil(() -> !ended.isEmpty(), 10000));
		ResourceTransferClient.getInstance().removeOnResourceStateChangeListener(end);
		// The first state reported after release is PAUSE; a download allowed to finish would
		// report FINISH.
		assertEquals(MessageStateMonitor.ResourceMsgState.PAUSE, ended.get(0)); // stopped, not FINISH
		assertFalse(new File(ResourceConfig.getDownloadFile(running)).exists());
		assertTrue(ResourceTransferClient.getInstance().getLocalCacheList().isEmpty());
	}
}
