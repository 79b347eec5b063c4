package com.gardenix.notebook;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the task map finds its tiles in the transparent parts of the page picture
public class NotebookTest {
	private static IPage open(String... kv) {
		Link link = new Link("");
		link.type = "inner_app";
		link.values = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) link.values.put(kv[i], kv[i + 1]);
		Main.getInstance().openLink(link);
		AppHost.idle(1500);
		return PublishTest.top();
	}

	private static String texts(Object page) {
		return AppHost.texts((View) page);
	}

	@Test
	public void notebook() throws Exception {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		Main.getInstance().popPopupPage();
		IPage books = open("pid", "1330047");
		System.out.println("books: " + books + " " + texts(books));
		com.gardenix.utils.dn.DnImg d = new com.gardenix.utils.dn.DnImg();
		Bitmap bg = d.dnImg("https://media.example/files/sample/task_map.png", com.gardenix.utils.Utils.getRealPixel2(1024), Bitmap.Config.ARGB_8888);
		System.out.println("bg " + bg.getWidth() + "x" + bg.getHeight() + " alpha " + bg.hasAlpha() + " px " + Integer.toHexString(bg.getPixel(bg.getWidth()/2, bg.getHeight()/6)) + " corner " + Integer.toHexString(bg.getPixel(1, 1)) + " rects " + java.util.Arrays.toString(cn.poco.utils.JniUtils.getTransRects(bg)));
		IPage map = open("pid", "1330051", "book_id", "7001");
		System.out.println("map: " + map + " " + texts(map));
		IPage task = open("pid", "1330050", "book_id", "7001", "task_id", "7101");
		System.out.println("task: " + task + " " + texts(task));
		IPage send = open("pid", "1330048", "book_id", "7001", "task_id", "7101");
		System.out.println("send: " + send + " " + texts(send));
		PublishTest.tap((View) send, "夜景");
		System.out.println("send2: " + texts(send));
		Object show = AppHost.field(send, "buyerShow");
		System.out.println("show: " + AppHost.texts((View) show));
	}
}
