/*
 * A single flow that buys a work and a workshop and then complains about and appraises the order.
 * buyUnpaid opens the resource detail through PageLoader, buys, and returns the new order's id by
 * reading the order row's info field. The test pays that order with ApiServer.markPaid, then buys
 * the workshop and pays it with the number taken from the payment page's url. The complaint is
 * sent from BuyOrderListPage, and the appraisal from the order list reached through the mine tab.
 * Order matters here: buyUnpaid finds that unpaid order offering no 投诉 action, and the complaint
 * is made only after markPaid.
 */
package com.gardenix.mine;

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

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.gardenix.common.webview.WebViewPage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.BuyOrderListPage;
import com.gardenix.home.Screens;
import com.gardenix.request.bean.TradeData;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.ApiServer;

/**
 * Buying a work (夜景样片集, 6.60, sample resource 2005) as 小周: the pay stand-in leaves the
 * order unpaid until the test's own payment notice; then the order lists complain and appraise.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/** Buys the work from its detail page and returns the order id the buy list shows. */
	private static String buyUnpaid() {
		IPage detail = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, Main.getInstance().getContext());
		// The resource id is set through callMethod before the page is pushed, so the page opens
		// on work 2005.
		detail.callMethod("setResourceId", "2005", null);
		Main.getInstance().popupPage(detail, true);
		assertTrue(shows("购买￥6.60"));
		press(detail, "buyButton");
		// The idle gives the buy request time to finish, so the new order is already in the list
		// opened next.
		AppHost.idle(1500);

		press(mine(), "treasureOrderItem");
		assertTrue(shows("夜景样片集"));
		View order = row((View) top(), "TradeItemView", "夜景样片集");
		assertTrue(AppHost.texts(order).contains("待支付"));
		// While unpaid, the order row offers no complaint action.
		assertFalse(AppHost.texts(order).contains("投诉"));
		// The id is read by reflection from the row's info object, so markPaid acts on exactly the
		// order just created.
		return (String) AppHost.field(AppHost.field(order, "info"), "order_id");
	}

	@Test
	public void paidWorkTakesComplaintAndAppraisal() {
		AppHost.start();
		AppHost.login("13800000002", "student123");
		String orderId = buyUnpaid();
		assertTrue(ApiServer.markPaid(orderId));
		// and pays for the workshop
		IPage workshop = Screens.openInApp("1330040", "share_id", "3002");
		assertTrue(shows("立即购买"));
		press(workshop, "signUpButton");
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return top() instanceof WebViewPage;
			}
		}, 10000));
		String payUrl = ((WebView) AppHost.field(top(), "webView")).getUrl();
		// The payment number is everything after "payment_no=" in the url. For example,
		// "…?payment_no=77" gives "77", which is then marked paid like the work's order.
		assertTrue(ApiServer.markPaid(payUrl.substring(payUrl.indexOf("payment_no=") + "payment_no=".length())));
		// These pops take off the payment page and the workshop page under it, leaving room for
		// the bought-works page.
		Main.getInstance().popPopupPage();
		Main.getInstance().popPopupPage();

		// the bought-works page lists it under 图片 and sends a complaint from there
		BuyOrderListPage bought = new BuyOrderListPage(Main.getInstance().getContext());
		Main.getInstance().popupPage(bought, true);
		((ViewPager) AppHost.field(bought, "viewPager")).setCurrentItem(1);
		assertTrue(shows("夜景样片集"));
		// the workshop, still loading as 图片 was chosen, is under 分享会
		Object[] lists = (Object[]) AppHost.field(bought, "listPages");
		final List<?> meetings = (List<?>) AppHost.field(lists[0], "items"), pictures = (List<?>) AppHost.field(lists[1], "items");
		// The items lists of both tab pages are watched until they hold 2 orders between them. The
		// meetings tab may still be loading after the switch, so reading its size early could find
		// it empty.
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return meetings.size() + pictures.size() == 2;
			}
		}, 10000));
		assertEquals(1, meetings.size());
		// Entry 0 of the pictures list must be a TradeInfo, the order type the work's row is built
		// from.
		assertTrue(pictures.get(0) instanceof TradeData.TradeInfo);
		View work = row(bought, "OrderItemView", "夜景样片集");
		row(work, "ActionButton", "投诉").performClick();
		final IPage report = top();
		assertTrue(shows("卖家未发货"));
		((View) ((List<?>) AppHost.field(report, "reasonViews")).get(1)).performClick();
		type(report, "descriptionEdit", "付款后打不开");
		press(report, "submitButton");
		// The report page leaving the top shows that the submit request came back.
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return top() != report;
			}
		}, 10000));
		assertTrue(shows("夜景样片集"));
		// Once complained, the bought row no longer offers 投诉.
		assertFalse(AppHost.texts(row(bought, "OrderItemView", "夜景样片集")).contains("投诉"));

		// the order list shows the complaint, and appraising with four stars takes its appraise action away
		press(mine(), "treasureOrderItem");
		// The order list marks the order as complained and shows the reason chosen above.
		assertTrue(shows("已投诉"));
		View order = row((View) top(), "TradeItemView", "夜景样片集");
		assertTrue(AppHost.texts(order).contains("卖家未发货"));
		press(order, "appraiseButton");
		final IPage comment = top();
		// The starBar's ImageViews are taken in tree order, so index 3 is the fourth star, which
		// the page shows as 4分.
		find((View) AppHost.field(comment, "starBar"), "ImageView").get(3).performClick();
		assertTrue(AppHost.texts((View) comment).contains("4分"));
		type(comment, "commentEdit", "样片很清楚");
		press(comment, "submitButton");
		// The wait ends when the comment page is gone and the top page no longer shows 评价, meaning
		// the appraise action was removed from the order.
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return top() != comment && !AppHost.texts((View) top()).contains("评价");
			}
		}, 10000));
		assertTrue(AppHost.texts((View) top()).contains("夜景样片集"));
	}
}
