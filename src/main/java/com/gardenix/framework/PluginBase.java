/*
 * Hosts the program's pages as children of one FrameLayout, with the active page always at child
 * index 0 and popups stacked above it in the order they were opened. setActivePage and goBack move
 * between active pages through a stack of (id, params) records, and popupPage and closePopup
 * maintain the popup list. After each change, updateTopPage recomputes topPage and topPopupPage,
 * which back keys, key events and results are routed to. The started and resumed flags follow the
 * Activity lifecycle, so startPage and closePage can bring a page that joins or leaves midway into
 * step with it.
 */
package com.gardenix.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * 程序的宿主View(Main继承它)，由启动Activity(Supe)创建并设为内容。它保存一个活动页(按页面id切换，
 * 历史记在页面栈里)和在活动页上弹出的页面栈，并把Activity的生命周期、按键、返回键和结果传给这些页面。
 * 子类提供createPage(id)创建页面，backToPage(id, params)在返回时回到历史里的页面。
 */
public abstract class PluginBase extends FrameLayout {
	/**
	 * Each constructor call overwrites this, so the host created last wins; onClose clears it only
	 * if it still points to that host.
	 */
	private static PluginBase instance;

	/**
	 * One history entry for an active page: its id and the params it was opened with, which goBack
	 * hands back to backToPage.
	 */
	private static class PageRecord {
		int id;
		Object[] params;

		PageRecord(int id, Object[] params) {
			this.id = id;
			this.params = params;
		}
	}

	/**
	 * 活动页
	 */
	protected IPage activePage;
	/**
	 * 最上层的页面：有弹出页时是最上面的弹出页，否则是活动页
	 */
	protected IPage topPage;
	/**
	 * 最上面的弹出页，没有弹出页时为null
	 */
	protected IPage topPopupPage;

	/**
	 * -1 means no page is active; setActivePage treats a matching id as already open.
	 */
	private int activePageId = -1;
	/**
	 * History of active pages, oldest first; the last record belongs to the current page.
	 */
	private ArrayList<PageRecord> pageStack = new ArrayList<PageRecord>();
	private ArrayList<IPage> popupPages = new ArrayList<IPage>();
	/**
	 * The popups that slid in, so that closePopupPage knows to slide them out.
	 */
	private ArrayList<IPage> animatedPopups = new ArrayList<IPage>();
	private boolean started = false;
	private boolean resumed = false;
	/**
	 * Main-thread handler for removing popups after they slide out; onClose drops its pending
	 * callbacks.
	 */
	private Handler animHandler = new Handler(Looper.getMainLooper());

	public static PluginBase getInstance() {
		return instance;
	}

	public PluginBase(Context context) {
		super(context);
		instance = this;
	}

	/**
	 * 返回键回到页面栈里的页面pageId时调用，返回打开的页面
	 */
	protected abstract IPage backToPage(int pageId, Object[] params);

	/**
	 * 按页面id创建页面，不认识的id返回null
	 */
	protected abstract IPage createPage(int pageId);

	/**
	 * 后退一步：关闭最上面的弹出页，没有弹出页时回到页面栈里的上一个活动页。没有可后退的返回false。
	 */
	protected boolean goBack() {
		if (topPopupPage != null) {
			closePopupPage(topPopupPage);
			return true;
		}
		// Two records are needed: the current page and one to return to. Both are removed and the
		// earlier one goes to backToPage, so if that reopens it through setActivePage it is pushed
		// once, not twice. With the stack [A, B, C], this leaves [A] before backToPage(B).
		if (pageStack.size() >= 2) {
			pageStack.remove(pageStack.size() - 1);
			PageRecord last = pageStack.remove(pageStack.size() - 1);
			backToPage(last.id, last.params);
			return true;
		}
		return false;
	}

	/**
	 * 切换活动页。id与当前活动页相同时直接返回当前页；否则创建新页面放在弹出页下面，关闭旧的活动页，并记入页面栈。
	 */
	public IPage setActivePage(int pageId, Object[] params) {
		// When the id matches the open page, that page is returned unchanged and no record is
		// pushed.
		if (activePage != null && activePageId == pageId) {
			return activePage;
		}
		IPage page = createPage(pageId);
		// For an unknown id nothing changes, and the old page stays active.
		if (page == null) {
			return null;
		}
		IPage old = activePage;
		activePage = page;
		activePageId = pageId;
		pageStack.add(new PageRecord(pageId, params));
		// Index 0 puts the new page beneath every popup. It is added before the old page is
		// removed, so the host is never empty in between.
		addView((View) page, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (old != null) {
			closePage(old);
			((View) old).clearAnimation();
			removeView((View) old);
		}
		startPage(page);
		updateTopPage();
		return page;
	}

	/**
	 * 当前活动页的id，没有时为-1
	 */
	public int getCurrentPage() {
		return activePageId;
	}

	/**
	 * 最上层的页面
	 */
	public IPage getTopPage() {
		return topPage;
	}

	public void popupPage(IPage page) {
		popupPage(page, false);
	}

	/**
	 * 在最上层弹出页面，anim为true时从右侧滑入，closePopupPage时再滑出
	 */
	public void popupPage(IPage page, boolean anim) {
		// A page that is already a popup is ignored, so it never appears twice in the list.
		if (page == null || popupPages.contains(page)) {
			return;
		}
		View view = (View) page;
		// A view that is still attached, such as one sliding out after closePopup, is detached
		// first, because addView rejects a child that already has a parent.
		if (view.getParent() == this) {
			view.clearAnimation();
			removeView(view);
		}
		popupPages.add(page);
		if (anim) {
			animatedPopups.add(page);
		}
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (anim) {
			view.startAnimation(PageLayout.createPopupAnimation(true));
		}
		startPage(page);
		updateTopPage();
	}

	/**
	 * 关闭弹出页，弹出时有动画的页面滑出后再移除
	 */
	public void closePopupPage(IPage page) {
		closePopup(page, animatedPopups.contains(page));
	}

	public void closePopupPageNoAnim(IPage page) {
		closePopup(page, false);
	}

	/**
	 * 关闭最上面的弹出页
	 */
	public void popPopupPage() {
		if (topPopupPage != null) {
			closePopupPage(topPopupPage);
		}
	}

	public void closeAllPopupPage() {
		if (popupPages.isEmpty()) {
			return;
		}
		// Popups close from the newest down, without animation.
		for (int i = popupPages.size() - 1; i >= 0; i--) {
			IPage page = popupPages.get(i);
			closePage(page);
			((View) page).clearAnimation();
			removeView((View) page);
		}
		popupPages.clear();
		animatedPopups.clear();
		updateTopPage();
		// Only the page now on top, the active page, is told it is visible again.
		if (topPage != null) {
			topPage.onRestore();
		}
	}

	private void closePopup(final IPage page, boolean anim) {
		if (page == null || !popupPages.contains(page)) {
			return;
		}
		// This is read before removal because only closing the top popup gives the page below
		// onRestore; closing a lower popup leaves the top unchanged.
		boolean wasTop = page == topPopupPage;
		popupPages.remove(page);
		animatedPopups.remove(page);
		closePage(page);
		final View view = (View) page;
		if (anim) {
			view.startAnimation(PageLayout.createPopupAnimation(false));
			// The view stays attached until the slide-out ends. If the same page was popped up
			// again in that time, it is back in popupPages and must not be removed.
			animHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!popupPages.contains(page)) {
						view.clearAnimation();
						removeView(view);
					}
				}
			}, PageLayout.ANIM_DURATION);
		} else {
			view.clearAnimation();
			removeView(view);
		}
		updateTopPage();
		if (wasTop && topPage != null) {
			topPage.onRestore();
		}
	}

	/**
	 * 返回键：先交给最上层页面，未处理时后退一步
	 */
	public boolean onBack() {
		if (topPage != null && topPage.onBack()) {
			return true;
		}
		return goBack();
	}

	/**
	 * Activity的结果从最上层页面往下传，直到有页面处理
	 */
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		// allPages lists the active page first and popups in opening order, so walking backwards
		// asks the top popup first and the active page last.
		ArrayList<IPage> pages = allPages();
		for (int i = pages.size() - 1; i >= 0; i--) {
			if (pages.get(i).onActivityResult_2(requestCode, resultCode, data)) {
				return true;
			}
		}
		return false;
	}

	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return topPage != null && topPage.onActivityKeyDown(keyCode, event);
	}

	public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
		return topPage != null && topPage.onActivityKeyUp(keyCode, event);
	}

	/**
	 * Activity收到新的Intent，之后getIntent()取到的是它
	 */
	public void onNewIntent(Intent intent) {
		((Activity) getContext()).setIntent(intent);
	}

	public void onStart() {
		started = true;
		// Every current page gets the callback, and the flag lets pages added later catch up in
		// startPage.
		for (IPage page : allPages()) {
			page.onStart();
		}
	}

	public void onResume() {
		resumed = true;
		for (IPage page : allPages()) {
			page.onResume();
		}
	}

	public void onPause() {
		resumed = false;
		for (IPage page : allPages()) {
			page.onPause();
		}
	}

	public void onStop() {
		started = false;
		for (IPage page : allPages()) {
			page.onStop();
		}
	}

	/**
	 * 关闭全部页面
	 */
	public void onRelease() {
		closeAllPopupPage();
		if (activePage != null) {
			closePage(activePage);
			removeView((View) activePage);
			activePage = null;
			activePageId = -1;
			pageStack.clear();
			updateTopPage();
		}
	}

	/**
	 * 宿主关闭(Activity销毁)，之后getInstance()返回null
	 */
	public void onClose() {
		// Pending slide-out removals are dropped so that none runs against a closed host.
		animHandler.removeCallbacksAndMessages(null);
		if (instance == this) {
			instance = null;
		}
	}

	private ArrayList<IPage> allPages() {
		ArrayList<IPage> pages = new ArrayList<IPage>();
		if (activePage != null) {
			pages.add(activePage);
		}
		pages.addAll(popupPages);
		return pages;
	}

	/**
	 * Brings a newly shown page up to the host's state. A page added while the host is stopped
	 * gets neither call now and receives them later from onStart and onResume.
	 */
	private void startPage(IPage page) {
		if (started) {
			page.onStart();
		}
		if (resumed) {
			page.onResume();
		}
	}

	/**
	 * Undoes startPage in reverse order, then calls onClose whatever the state.
	 */
	private void closePage(IPage page) {
		if (resumed) {
			page.onPause();
		}
		if (started) {
			page.onStop();
		}
		page.onClose();
	}

	private void updateTopPage() {
		topPopupPage = popupPages.isEmpty() ? null : popupPages.get(popupPages.size() - 1);
		topPage = topPopupPage != null ? topPopupPage : activePage;
	}
}
