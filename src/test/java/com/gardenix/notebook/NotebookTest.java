package com.gardenix.notebook;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.framework.IPage;
import com.gardenix.sendmsg.PublishTest;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Link;
import com.gardenix.xiake.pro.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;

/**
 * The notebook pages, opened by id as Main.openLink opens in-app links: the book list (BookList),
 * a book's task map (TaskMapPage), a task (NoteTaskDetailPage) and handing in a work with a
 * picture (SendNoteWorks, BuyerShow, uploaded by edit/ImageUploadHelper).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the task map finds its tiles in the transparent parts of the page picture
public class NotebookTest {
	@AfterClass
	public static void stopServer() {
		ApiServer.stop(); // the next test starts from data.json again
	}

	private static IPage open(String... kv) {
		Link link = new Link("");
		link.type = "inner_app";
		link.values = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) link.values.put(kv[i], kv[i + 1]);
		Main.getInstance().openLink(link);
		AppHost.idle(1500);
		return PublishTest.top();
	}

	private static String texts(Object view) {
		return AppHost.texts((View) view);
	}

	@Test
	public void tasksOfABookAreShownAndAWorkIsHandedIn() throws Exception {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		Main.getInstance().popPopupPage(); // the first run's intro

		IPage books = open("pid", "1330047");
		assertTrue(texts(books), texts(books).contains("0%"));
		IPage map = open("pid", "1330051", "book_id", "7001");
		assertTrue(texts(map), texts(map).contains("拍一张城市灯光|用三脚架拍摄")); // the first task to do
		IPage task = open("pid", "1330050", "book_id", "7001", "task_id", "7101");
		assertTrue(texts(task), texts(task).contains("拍一张城市灯光|用三脚架拍摄|已有0人完成|交作业"));

		// the work: its tag, a text and a picture from the gallery
		IPage send = open("pid", "1330048", "book_id", "7001", "task_id", "7101");
		PublishTest.tap((View) send, "夜景");
		TextView note = (TextView) AppHost.field(send, "noteEdit");
		note.append("三脚架稳住，快门 2 秒");
		GridView grid = (GridView) AppHost.field(AppHost.field(send, "buyerShow"), "gridView");
		grid.getAdapter().getView(0, null, grid).performClick(); // the add-picture cell
		PublishTest.tapDialog("从相册选择");
		PhotoPickerPage picker = (PhotoPickerPage) Main.getInstance().getTopPage();
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lights.jpg");
		Bitmap bmp = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff1b1b3a);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ImageStore.ImageInfo chosen = new ImageStore.ImageInfo();
		chosen.image = photo.getPath();
		((PhotoPickerPage.OnChooseImageListener) AppHost.field(picker, "chooseListener")).onChoose(new ImageStore.ImageInfo[] {chosen});
		assertTrue(AppHost.idleUntil(() -> grid.getAdapter().getCount() == 2, 10000)); // the picture, then the add cell
		PublishTest.press(send, "sendButton");
		AppHost.idle(1000);
		assertTrue(PublishTest.top() != send);

		// the task is done: the book, the task and the map show it
		task = open("pid", "1330050", "book_id", "7001", "task_id", "7101");
		assertTrue(texts(task), texts(task).contains("已有1人完成|再交一份作业"));
		assertTrue(texts(books), texts(books).contains("33%")); // reloaded when the work was sent
		map = open("pid", "1330051", "book_id", "7001");
		assertTrue(texts(map), texts(map).contains("拍一段车流光轨")); // the next task to do
	}
}
