package com.gardenix.mine.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.sendmsg.PublishTest;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.Main;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyWorksTest {
	static android.widget.EditText firstEdit(View v) {
		if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.widget.EditText e = firstEdit(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	@Test
	public void albumsAndWorks() throws Exception {
		AppHost.start();
		AppHost.login("13800000001", "lecturer123");
		Main.getInstance().popPopupPage();
		Main.getInstance().openHomePage(4);
		AppHost.idle(1000);
		IPage mine = (IPage) ((Map<?, ?>) AppHost.field(IndexPage.getInstance(), "pages")).get(PageLoader.PAGE_MINE);
		PublishTest.press(mine, "lecturerItem");
		System.out.println("top: " + PublishTest.top());
		PublishTest.press(PublishTest.top(), "myGoodsItem");
		AppHost.idle(1000);
		IPage albums = PublishTest.top();
		System.out.println("albums: " + albums + " " + AppHost.texts((View) albums));
		ListView list = (ListView) AppHost.field(albums, "listView");
		System.out.println("rows " + list.getChildCount());
		// a new album
		PublishTest.press(albums, "createButton");
		IPage op = PublishTest.top();
		System.out.println("op: " + op + " " + AppHost.texts((View) op));
		Object nameRow = AppHost.field(op, "nameRow");
		((TextView) AppHost.field(nameRow, "editor")).setText("夜景精选");
		PublishTest.press(op, "categoryRow");
		PublishTest.press(op, "imageItem");
		PublishTest.press(op, "saveButton");
		AppHost.idle(1000);
		System.out.println("after create: " + PublishTest.top() + " " + AppHost.texts((View) albums));
		// open the first album
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.idle(1000);
		IPage album = PublishTest.top();
		System.out.println("album: " + album + " " + AppHost.texts((View) album));
		ListView works = (ListView) AppHost.field(album, "listView");
		works.performItemClick(works.getChildAt(0), 0, 0);
		AppHost.idle(1500);
		IPage detail = PublishTest.top();
		System.out.println("detail: " + detail + " " + AppHost.texts((View) detail));
		Main.getInstance().closePopupPage(detail);
		AppHost.idle(500);
		// edit the first work
		PublishTest.press(works.getChildAt(0), "editBtn");
		PublishTest.tapDialog("编辑私货");
		IPage edit = PublishTest.top();
		System.out.println("edit: " + edit + " " + AppHost.texts((View) edit));
		((TextView) AppHost.field(edit, "titleEdit")).setText("第一课板书(修订)");
		PublishTest.press(edit, "priceItem");
		IPage price = PublishTest.top();
		((TextView) AppHost.field(price, "priceEdit")).setText("5");
		PublishTest.press(price, "confirmButton");
		PublishTest.press(edit, "descItem");
		IPage rich = PublishTest.top();
		System.out.println("rich: " + rich + " " + AppHost.texts((View) rich));
		android.widget.EditText text = firstEdit((View) rich);
		text.setText("三脚架、快门线、长曝光");
		PublishTest.press(rich, "saveText");
		PublishTest.press(edit, "albumItem");
		AppHost.idle(1000);
		System.out.println("after album: " + PublishTest.top() + " " + AppHost.texts((View) edit));
		PublishTest.tap((View) AppHost.field(edit, "albumListLayout"), "夜景精选");
		System.out.println("edit now: " + AppHost.texts((View) edit));
		PublishTest.press(edit, "saveButton");
		AppHost.idle(1000);
		System.out.println("after save: " + PublishTest.top() + " " + AppHost.texts((View) album));
	}
}
