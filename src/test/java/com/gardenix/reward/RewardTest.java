package com.gardenix.reward;

import static com.gardenix.mine.Steps.press;
import static com.gardenix.mine.Steps.shows;
import static com.gardenix.mine.Steps.toast;
import static com.gardenix.mine.Steps.top;
import static com.gardenix.mine.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.gardenix.common.photopicker.ImageStore;
import com.gardenix.common.photopicker.PhotoPickerPage;
import com.gardenix.ctrls.CircleSeekBar;
import com.gardenix.framework.IPage;
import com.gardenix.mine.Steps;
import com.gardenix.msgs.ChooseMoreList;
import com.gardenix.request.bean.ForzenListData;
import com.gardenix.testing.AppHost;
import com.gardenix.xiake.pro.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RewardTest {

	/**
	 * 林老师 sets a customization's reward: the amount is held to the balance; 解冻余额 releases the
	 * sample sale's frozen income (9.90, sold long ago), which then counts in the balance.
	 */
	@Test
	public void rewardAmountHeldToBalanceAndFrozenIncomeReleased() {
		AppHost.start();
		// 阿杰 paid the sample order (8001) long ago
		assertTrue(ApiServer.markPaid("8001"));
		ApiServer.get().store.find("orders", "order_id", "8001").addProperty("paid_ts", 1494200000L);
		AppHost.login("13800000001", "lecturer123");
		Main.getInstance().openChatPage("10002", "小周");
		AppHost.idle(500);
		// no button of the first commit's ChooseMoreList sends CHOOSE_CUSTOMIZE (3): the test calls ChatPage's listener with it
		((ChooseMoreList.OnItemChooseListener) AppHost.field(top(), "moreItemListener")).onItemChoose(3);
		IPage customize = top();
		type(customize, "contentEdit", "拍一张城市夜景");
		press(customize, "nextButton");
		IPage gold = top();
		assertTrue(gold instanceof GoldSettingPage);
		assertTrue(shows("余额￥120.00"));

		CircleSeekBar seekBar = (CircleSeekBar) AppHost.field(gold, "seekBar");
		seekBar.setProgress(300);
		assertTrue(AppHost.texts((View) gold).contains("元|400|"));
		press(gold, "okButton");
		assertEquals("余额不足，请充值", toast());
		assertTrue(top() == gold);

		press(gold, "unfreezeText");
		final IPage frozen = top();
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return saleOf(frozen) != null;
			}
		}, 10000));
		press(saleOf(frozen), "actionButton");
		press(frozen, "confirmButton");
		assertTrue(AppHost.idleUntil(new AppHost.Condition() {
			public boolean holds() {
				return "已解冻".equals(toast()) && saleOf(frozen) == null;
			}
		}, 10000));
		Main.getInstance().closePopupPage(frozen);
		AppHost.idle(500);

		seekBar.setProgress(100);
		assertTrue(AppHost.texts((View) gold).contains("元|40|"));
		press(gold, "okButton");
		assertFalse(AppHost.texts((View) top()).contains("设置赏金"));
		assertTrue(AppHost.texts(Steps.mine()).contains("现金余额|129.90"));
	}

	/** the shown row of the sample sale (order 8001) in the frozen list, null when it is gone */
	private static View saleOf(IPage frozen) {
		// the oldest sale comes last: scroll down to it as a person would
		android.widget.ListView list = (android.widget.ListView) AppHost.field(frozen, "listView");
		list.setSelection(list.getCount() - 1);
		AppHost.idle(50);
		for (View row : Steps.find((View) frozen, "FrozenItemView")) {
			if (row.isShown() && "8001".equals(((ForzenListData.Forzen) AppHost.field(row, "frozen")).frozen_id)) return row;
		}
		return null;
	}

	/** Photos picked from the album fill the row's slots, at most three; removing one frees a slot. */
	@Test
	public void photoRowKeepsUpToThreeSlots() throws Exception {
		Activity activity = AppHost.start();
		ChoosenView row = new ChoosenView(activity);
		activity.addContentView(row, new ViewGroup.LayoutParams(-1, -2));
		for (int i = 1; i <= 3; i++) {
			press(row.getChildAt(row.getChildCount() - 1), "imageView");
			Dialog chooser = ShadowDialog.getLatestDialog();
			Steps.find(chooser.getWindow().getDecorView(), "TextView").get(1).performClick();
			IPage picker = top();
			assertTrue(picker instanceof PhotoPickerPage);
			File photo = new File(activity.getCacheDir(), "photo" + i + ".png");
			FileOutputStream out = new FileOutputStream(photo);
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			ImageStore.ImageInfo picked = new ImageStore.ImageInfo();
			picked.image = photo.getPath();
			((PhotoPickerPage.OnChooseImageListener) AppHost.field(picker, "chooseListener")).onChoose(new ImageStore.ImageInfo[] {picked});
			AppHost.idle(300);
			assertFalse(top() == picker);
			assertEquals(i, row.getAllImagePath().size());
			assertEquals(Math.min(i + 1, 3), row.getChildCount());
		}
		press(row.getChildAt(0), "closeButton");
		assertEquals(2, row.getAllImagePath().size());
		assertEquals(3, row.getChildCount());
	}
}
