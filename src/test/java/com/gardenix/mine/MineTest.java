/*
 * Robolectric tests of the mine tab and the pages opened from it, written with the Steps helpers.
 * press clicks a view taken from a named field, shows waits for text on the top page, and row
 * picks a view by its class name and text. Each test starts AppHost and logs in a seeded account.
 * ApiServer.markPaid switches an order to paid on the server side, where the app itself has no
 * payment to finish. The three flows cover a lecturer's account, sold orders and appraisal; a
 * student's favourites; and sharing a work to a fan.
 */
package com.gardenix.mine;

import static com.gardenix.mine.Steps.dialog;
import static com.gardenix.mine.Steps.find;
import static com.gardenix.mine.Steps.mine;
import static com.gardenix.mine.Steps.press;
import static com.gardenix.mine.Steps.row;
import static com.gardenix.mine.Steps.shows;
import static com.gardenix.mine.Steps.top;
import static com.gardenix.mine.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gardenix.common.share.SharePage;
import com.gardenix.framework.IPage;
import com.gardenix.home.AppraisePopupPage;
import com.gardenix.home.Screens;
import com.gardenix.mine.resource.ResourceDetailPage;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

	@Test
	public void lecturerSeesAccountSoldOrdersAndAppraisal() {
		AppHost.start();
		// The order is paid before login, so the sold-orders list loads it already paid; the
		// assertion checks that the server knew order 8001.
		assertTrue(ApiServer.markPaid("8001")); // 阿杰 pays the sample order
		AppHost.login("13800000001", "lecturer123");
		MinePage mine = mine();
		String shown = AppHost.texts(mine);
		// The collected text is passed as the assertion message, so a mismatch prints everything
		// the tab showed.
		assertTrue(shown, shown.contains("林老师|ID:10001|夜景摄影讲师|我的钱包|现金余额|120.00|金币余额|300|讲师后台"));
		// The apply-to-lecture entry is missing for a lecturer but is present for the student in
		// the next test.
		assertFalse(shown.contains("申请成为讲师"));

		press(mine, "lecturerItem");
		IPage backstage = top();
		press(backstage, "soldOrdersItem");
		assertTrue(shows("售出的私货订单"));
		assertTrue(shows("阿杰"));
		View sold = row((View) top(), "TradeItemView", "阿杰");
		assertTrue(AppHost.texts(sold).contains("已支付|私货|城市夜色的故事|￥9.90"));
		// A paid sold order keeps its actionsLayout GONE, so the seller is offered no actions on
		// it.
		assertEquals(View.GONE, ((View) AppHost.field(sold, "actionsLayout")).getVisibility());
		// Closing the orders popup and idling returns the back office to the top before its
		// appraise item is pressed.
		Main.getInstance().closePopupPage(top());
		AppHost.idle(500);

		press(backstage, "appraiseItem");
		assertTrue(top() instanceof AppraisePopupPage);
		assertTrue(shows("综合评分"));
	}

	@Test
	public void favoritesListOpenAndRemove() {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		MinePage mine = mine();
		assertTrue(AppHost.texts(mine).contains("申请成为讲师"));
		press(mine, "treasureCollectItem");
		IPage collect = top();
		assertTrue(shows("第一课板书"));
		assertTrue(AppHost.texts((View) collect).contains("城市夜色的故事"));
		// the story's length shows on its cover
		View story = row((View) collect, "ResourceItemView", "城市夜色的故事");
		// The durationLayout field of that item must be VISIBLE, which is how the length shows on
		// the story's cover.
		assertEquals(View.VISIBLE, ((View) AppHost.field(story, "durationLayout")).getVisibility());

		android.widget.ListView list = (android.widget.ListView) AppHost.field(collect, "listView");
		View first = row(list, "SwipeMenuLayout", "第一课板书");
		// performItemClick with the row's list position fires the ListView's item listener, as a
		// tap on the row would.
		list.performItemClick(first, list.getPositionForView(first), 0);
		AppHost.idle(300);
		assertTrue(top() instanceof ResourceDetailPage);
		Main.getInstance().closePopupPage(top());
		AppHost.idle(500);

		// The row is looked up again after returning from the detail page, and its swipe menu's 删除
		// TextView is found by text and clicked.
		View rowLayout = row((View) collect, "SwipeMenuLayout", "第一课板书");
		for (View v : find(rowLayout, "TextView")) {
			if ("删除".equals(((android.widget.TextView) v).getText().toString())) {
				v.performClick();
			}
		}
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return !AppHost.texts((View) top()).contains("第一课板书");
			}
		}, 10000));
		// The other favourite is still listed, so the delete removed one entry only.
		assertTrue(AppHost.texts((View) collect).contains("城市夜色的故事"));

		// the second favourites page (opened by nothing in the program) lists the same
		MyCollectPage other = new MyCollectPage(Main.getInstance().getContext());
		Main.getInstance().popupPage(other, true);
		assertTrue(shows("城市夜色的故事"));
		// A separately built favourites page, loaded after the delete, also lacks the removed
		// work, so the removal is reflected on the server.
		assertFalse(AppHost.texts(other).contains("第一课板书"));
	}

	@Test
	public void shareToAFanPicksFromFansAndSearch() {
		AppHost.start();
		AppHost.login("13800000001", "lecturer123");
		// a work's page (opened by its in-app link) shares through SharePage
		IPage work = Screens.openInApp("1330012", "resource_id", "2001");
		assertTrue(shows("第一课板书"));
		press(work, "shareButton");
		IPage share = top();
		assertTrue(share instanceof SharePage);
		// the first commit's SharePage keeps its friend button GONE: the test presses it anyway
		press(share, "appFriendButton");
		IPage fans = top();
		assertTrue(fans instanceof FansListPage);
		assertTrue(shows("小周"));
		assertTrue(AppHost.texts((View) fans).contains("阿杰"));
		// Tapping a fan opens a dialog whose texts begin with the send line and the work's title;
		// passing dialog() as the message prints it on failure.
		row((View) fans, "FanItemView", "小周").performClick();
		assertTrue(dialog(), dialog().startsWith("发送到   小周|第一课板书"));

		press(fans, "searchEntry");
		IPage search = top();
		// Searching by one typed character keeps the fan whose name contains it and drops the
		// other.
		type(search, "searchInput", "阿");
		press(search, "searchButton");
		assertTrue(shows("阿杰"));
		assertFalse(AppHost.texts((View) search).contains("小周"));
		row((View) search, "FanItemView", "阿杰").performClick();
		assertTrue(dialog(), dialog().startsWith("发送到   阿杰|第一课板书"));
	}
}
