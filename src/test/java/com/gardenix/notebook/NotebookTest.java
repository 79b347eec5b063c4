package com.gardenix.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.framework.IPage;
import com.gardenix.home.Screens;
import com.gardenix.sendmsg.PublishTest;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;

/**
 * The notebook pages, each opened from the one before through the link the server gives it: the
 * book list (BookList, opened by id as Main.openLink opens in-app links), a book's task map
 * (TaskMapPage), a task (NoteTaskDetailPage) and handing in a work with a picture (SendNoteWorks,
 * BuyerShow, uploaded by edit/ImageUploadHelper).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the task map finds its tiles in the transparent parts of the page picture
public class NotebookTest {
	@AfterClass
	public static void stopServer() {
		ApiServer.stop(); // the next test starts from data.json again
	}

	/** taps the text and returns the page it opens */
	private static IPage follow(IPage page, String text) {
		PublishTest.tap((View) page, text);
		AppHost.idle(1500);
		IPage top = PublishTest.top();
		assertTrue(texts(page), top != page);
		return top;
	}

	private static String texts(Object view) {
		return AppHost.texts((View) view);
	}

	@Test
	public void tasksOfABookAreShownAndAWorkIsHandedIn() throws Exception {
		ViewGroup decor = (ViewGroup) AppHost.start().getWindow().getDecorView();
		AppHost.login("13800000002", "student123");
		Main.getInstance().popPopupPage(); // the first run's intro

		IPage books = Screens.openInApp("1330047");
		AppHost.idle(1500);
		assertTrue(texts(books), texts(books).contains("0%"));
		IPage map = follow(books, "0%"); // the book's cover
		assertTrue(map instanceof TaskMapPage);
		assertTrue(texts(map), texts(map).contains("拍一张城市灯光|用三脚架拍摄")); // the tip of the first task to do
		// the map's first-run guide: its tips show one at a time over the page, a tap moves to the next
		View tip = decor.getChildAt(decor.getChildCount() - 1);
		assertEquals("作业圈可以看其他人的作业哦|", texts(tip));
		tip.performClick();
		AppHost.idle(100);
		tip = decor.getChildAt(decor.getChildCount() - 1);
		assertEquals("点击看看是什么任务吧|", texts(tip));
		tip.performClick();
		assertEquals(1, decor.getChildCount());
		IPage task = follow(map, "拍一张城市灯光");
		assertTrue(task instanceof NoteTaskDetailPage);
		assertTrue(texts(task), texts(task).contains("拍一张城市灯光|用三脚架拍摄|已有0人完成|交作业"));
		IPage send = follow(task, "交作业");
		assertTrue(send instanceof SendNoteWorks);

		// the work: the task's tag is there, then a text and a picture from the gallery
		TextView note = (TextView) AppHost.field(send, "noteEdit");
		assertEquals("夜景", note.getText().toString());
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

		// the task is done: the task, the book and the map show it
		assertTrue(AppHost.idleUntil(() -> texts(task).contains("已有1人完成|再交一份作业"), 10000));
		assertTrue(texts(books), texts(books).contains("33%")); // reloaded when the work was sent
		Main.getInstance().closePopupPage(task);
		Main.getInstance().closePopupPage(map);
		map = follow(books, "33%");
		assertTrue(texts(map), texts(map).contains("拍一段车流光轨")); // the next task to do
	}
}
