package com.gardenix.mine.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.SliderSwitcher;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.sendmsg.PublishTest;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

/**
 * The lecturer's works: Mine → lecturer back office → 我的私货 (AlbumListPage), an album
 * (AlbumPage), a work's detail, its edit page with price, rich description and album, batch move,
 * delete, and the album's own edit and delete (OperateAlbumPage).
 */
@RunWith(RobolectricTestRunner.class)
public class MyWorksTest {
	@AfterClass
	public static void stopServer() {
		ApiServer.stop(); // the next test starts from data.json again
	}

	private static EditText firstEdit(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	private static String texts(Object page) {
		return AppHost.texts((View) page);
	}

	/** A fresh start, the lecturer logged in, on the albums of 我的 > 讲师 > 我的作品. */
	private static IPage lecturersAlbums() {
		AppHost.start();
		AppHost.login("13800000001", "lecturer123");
		Main.getInstance().popPopupPage(); // the first run's intro
		Main.getInstance().openHomePage(4);
		AppHost.idle(1000);
		IPage mine = (IPage) ((Map<?, ?>) AppHost.field(IndexPage.getInstance(), "pages")).get(PageLoader.PAGE_MINE);
		PublishTest.press(mine, "lecturerItem");
		PublishTest.press(PublishTest.top(), "myGoodsItem");
		AppHost.idle(1000);
		return PublishTest.top();
	}

	@Test
	public void albumsAndWorksAreManagedOnTheServer() throws Exception {
		IPage albums = lecturersAlbums();
		assertTrue(texts(albums), texts(albums).contains("课堂板书|照片(2)"));

		// a new album of photos
		PublishTest.press(albums, "createButton");
		IPage create = PublishTest.top();
		((TextView) AppHost.field(AppHost.field(create, "nameRow"), "editor")).setText("夜景精选");
		PublishTest.press(create, "categoryRow");
		PublishTest.press(create, "imageItem");
		PublishTest.press(create, "saveButton");
		AppHost.idle(800);
		assertTrue(PublishTest.top() == albums);

		// 课堂板书 holds 第一课板书 and 夜景样片集; the first opens on its detail page
		PublishTest.tapRow((ListView) AppHost.field(albums, "listView"), 0);
		AppHost.idle(1000);
		IPage album = PublishTest.top();
		ListView works = (ListView) AppHost.field(album, "listView");
		PublishTest.tapRow(works, 0);
		AppHost.idle(1500);
		IPage detail = PublishTest.top();
		assertTrue(texts(detail), texts(detail).contains("第一课板书|林老师"));
		Main.getInstance().closePopupPage(detail);
		AppHost.idle(400);

		// batch: 夜景样片集 moves to the new album
		PublishTest.press(album, "manageBtn");
		PublishTest.tapDialog("批量管理私货");
		PublishTest.tapRow(works, 1);
		PublishTest.press(album, "moveBtn");
		PublishTest.tap((View) AppHost.field(album, "albumListLayout"), "夜景精选");
		AppHost.idle(1000);
		assertFalse(texts(album), texts(album).contains("夜景样片集"));
		PublishTest.press(album, "manageBtn");

		// 第一课板书 gets a new title, price, description and level
		PublishTest.press(works.getAdapter().getView(0, null, works), "editBtn");
		PublishTest.tapDialog("编辑私货");
		IPage edit = PublishTest.top();
		((TextView) AppHost.field(edit, "titleEdit")).setText("第一课板书(修订)");
		PublishTest.press(edit, "priceItem");
		IPage price = PublishTest.top();
		((TextView) AppHost.field(price, "priceEdit")).setText("5");
		PublishTest.press(price, "confirmButton");
		PublishTest.press(edit, "descItem");
		IPage rich = PublishTest.top();
		firstEdit((View) rich).setText("三脚架、快门线、长曝光");
		PublishTest.press(rich, "saveText");
		((SliderSwitcher) AppHost.field(edit, "levelSwitcher")).setCurSel(1);
		PublishTest.press(edit, "saveButton");
		AppHost.idle(1000);
		assertTrue(texts(album), texts(album).contains("第一课板书(修订)|5.00|元|0|2017-05-01 19:00|私密"));
		PublishTest.tapRow(works, 0);
		AppHost.idle(1500);
		assertTrue(texts(PublishTest.top()), texts(PublishTest.top()).contains("三脚架、快门线、长曝光"));
		Main.getInstance().closePopupPage(PublishTest.top());
		AppHost.idle(400);

		// then it is deleted, and the emptied album renamed and deleted
		PublishTest.press(works.getAdapter().getView(0, null, works), "editBtn");
		PublishTest.tapDialog("删除私货");
		PublishTest.tapDialog("确定");
		AppHost.idle(1000);
		assertTrue(texts(album), texts(album).contains("专辑无私货"));
		PublishTest.press(album, "manageBtn");
		PublishTest.tapDialog("编辑专辑");
		IPage rename = PublishTest.top();
		((TextView) AppHost.field(AppHost.field(rename, "nameRow"), "editor")).setText("板书合集");
		PublishTest.press(rename, "saveButton");
		AppHost.idle(800);
		assertTrue(texts(album), texts(album).contains("板书合集"));
		PublishTest.press(album, "manageBtn");
		PublishTest.tapDialog("编辑专辑");
		PublishTest.press(PublishTest.top(), "deleteButton");
		PublishTest.tapDialog("确定");
		AppHost.idle(1000);

		// back on the list, reloaded from the server
		assertTrue(PublishTest.top() == albums);
		ListView list = (ListView) AppHost.field(albums, "listView");
		list.setSelection(list.getCount() - 1);
		AppHost.idle(200);
		assertFalse(texts(albums), texts(albums).contains("板书合集"));
		assertTrue(texts(albums), texts(albums).contains("夜景精选|照片(1)"));
	}

	/** Works deleted elsewhere (another device): the album's pull-to-refresh shows it empty. */
	@Test
	public void albumEmptiedElsewhereIsEmptyAfterRefresh() throws Exception {
		ApiServer.stop(); // from data.json again, whatever the other case changed
		PublishTest.tapRow((ListView) AppHost.field(lecturersAlbums(), "listView"), 0);
		AppHost.idle(1000);
		IPage album = PublishTest.top();
		assertTrue(texts(album), texts(album).contains("第一课板书"));

		final List<Common> deleted = new ArrayList<Common>();
		for (ResourceData.Resource work : new ArrayList<ResourceData.Resource>((List<ResourceData.Resource>) AppHost.field(album, "resources")))
			RequestUtils.deleteResource(work.resource_id, new OnResponseListener<Common>() {
				public void onCacheCallback(Common c) {}
				public void onRequestStateChange(RequestContoller.RequestState s) {}
				public void onResponse(Common c, String e, int code) {
					deleted.add(c);
				}
			});
		assertTrue(AppHost.idleUntil(() -> deleted.size() == 2, 5000));
		((PullToRefreshLayout.OnRefreshListener) AppHost.field(album, "refreshListener")).onRefresh();
		AppHost.idle(1000);
		assertTrue(texts(album), texts(album).contains("专辑无私货"));
		assertFalse(texts(album), texts(album).contains("第一课板书"));
		ApiServer.stop(); // the other case starts from data.json
	}
}
