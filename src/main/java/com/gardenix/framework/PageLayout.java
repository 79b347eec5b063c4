/*
 * Hosts child pages inside one page: a single active page kept at the bottom of the view stack,
 * popup pages layered above it, and a stack of activation records for back navigation. Lifecycle
 * calls from the host fan out to every child page. The started and resumed flags let a page opened
 * later catch up through startPage and be wound down through closePage. currentPage is recomputed
 * after each change and receives back, key and restore calls first.
 */
package com.gardenix.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * 自身是一个页面，内部再托管多个子页面：一个活动页(按id由createPage创建，切换时旧页关闭)和在其上弹出的页面。
 * 活动页的切换记录在页面栈里，返回键先交给最上层页面，再关闭最上层弹出页，最后回到栈里的上一个页面(backToPage)。
 */
public abstract class PageLayout extends FrameLayout implements IPage {
	static final int ANIM_DURATION = 300;

	/**
	 * One activation: the page id and params, replayed by onBack through backToPage.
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
	 * 当前活动页
	 */
	protected IPage activePage;
	/**
	 * 最上层的页面：有弹出页时是最上面的弹出页，否则是活动页
	 */
	protected IPage currentPage;

	/**
	 * -1 when no page is active; setActivePage compares it to skip reopening the same id.
	 */
	private int activePageId = -1;
	private ArrayList<PageRecord> pageStack = new ArrayList<PageRecord>();
	/**
	 * Ordered bottom to top; the last entry is the topmost popup.
	 */
	private ArrayList<IPage> popupPages = new ArrayList<IPage>();
	/**
	 * Popups opened with animation, so closePopupPage knows to slide them out.
	 */
	private ArrayList<IPage> animatedPopups = new ArrayList<IPage>();
	/**
	 * Mirror the host lifecycle so that pages added or removed mid-life get the matching calls.
	 */
	private boolean started = false;
	private boolean resumed = false;
	private Handler handler = new Handler(Looper.getMainLooper());

	public PageLayout(Context context) {
		super(context);
	}

	public PageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 按id创建子页面，不认识的id返回null
	 */
	protected abstract IPage createPage(int pageId);

	/**
	 * 打开id对应的页面作为活动页
	 */
	protected IPage activatePage(int pageId, Object[] params) {
		return setActivePage(pageId, params);
	}

	/**
	 * 返回键回到页面栈里的上一个页面时调用
	 */
	protected IPage backToPage(int pageId, Object[] params) {
		return activatePage(pageId, params);
	}

	/**
	 * 切换活动页。id与当前活动页相同时直接返回当前页；否则创建新页面，关闭旧的活动页，并记入页面栈。
	 */
	public IPage setActivePage(int pageId, Object[] params) {
		// Reopening the active id returns the existing page and pushes no new record.
		if (activePage != null && activePageId == pageId) {
			return activePage;
		}
		IPage page = createPage(pageId);
		if (page == null) {
			return null;
		}
		IPage old = activePage;
		activePage = page;
		activePageId = pageId;
		// Every switch is recorded, including the ones made through backToPage.
		pageStack.add(new PageRecord(pageId, params));
		// Index 0 keeps the new active page under any open popups. It is added before the old page
		// is closed, so the layout is never empty.
		addView((View) page, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (old != null) {
			closePage(old);
			removeView((View) old);
		}
		startPage(page);
		updateCurrentPage();
		return page;
	}

	/**
	 * 当前活动页的id，没有时为-1
	 */
	public int getCurrentPage() {
		return activePageId;
	}

	/**
	 * 清空页面栈，之后返回键不再回到之前的页面
	 */
	public void clearPageStack() {
		pageStack.clear();
	}

	public void popupPage(IPage page) {
		popupPage(page, false);
	}

	/**
	 * 在最上层弹出页面，anim为true时从右侧滑入，关闭时滑出
	 */
	public void popupPage(IPage page, boolean anim) {
		// A page already shown as a popup is ignored.
		if (page == null || popupPages.contains(page)) {
			return;
		}
		View view = (View) page;
		// A page closed with animation stays a child until its slide-out ends. It is detached here
		// so it can be added again on top.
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
			view.startAnimation(createPopupAnimation(true));
		}
		startPage(page);
		updateCurrentPage();
	}

	public void closePopupPage(IPage page) {
		closePopup(page, animatedPopups.contains(page));
	}

	private void closePopup(IPage page, boolean anim) {
		if (page == null || !popupPages.contains(page)) {
			return;
		}
		// Only closing the topmost popup gives the page now on top an onRestore; closing a lower
		// popup leaves the top page as it is.
		boolean wasTop = page == currentPage;
		popupPages.remove(page);
		animatedPopups.remove(page);
		closePage(page);
		removePageView(page, anim);
		updateCurrentPage();
		if (wasTop && currentPage != null) {
			currentPage.onRestore();
		}
	}

	@Override
	public Object callMethod(String name, Object... args) {
		if (activePage != null) {
			return activePage.callMethod(name, args);
		}
		return null;
	}

	@Override
	public boolean onBack() {
		if (currentPage != null && currentPage.onBack()) {
			return true;
		}
		if (!popupPages.isEmpty()) {
			closePopupPage(popupPages.get(popupPages.size() - 1));
			return true;
		}
		// With stack [A, B, C] and C active, both C and B are removed and backToPage(B) reopens B,
		// whose setActivePage pushes it again, leaving [A, B]. A single record means there is
		// nowhere to go back to.
		if (pageStack.size() >= 2) {
			pageStack.remove(pageStack.size() - 1);
			PageRecord last = pageStack.remove(pageStack.size() - 1);
			backToPage(last.id, last.params);
			return true;
		}
		return false;
	}

	@Override
	public void onClose() {
		// Popups close top first, then the active page. Views are removed at once without
		// animation, and the stack is emptied.
		for (int i = popupPages.size() - 1; i >= 0; i--) {
			IPage page = popupPages.get(i);
			closePage(page);
			removeView((View) page);
		}
		popupPages.clear();
		animatedPopups.clear();
		if (activePage != null) {
			closePage(activePage);
			removeView((View) activePage);
			activePage = null;
			activePageId = -1;
		}
		pageStack.clear();
		updateCurrentPage();
	}

	@Override
	public void onStart() {
		started = true;
		for (IPage page : allPages()) {
			page.onStart();
		}
	}

	@Override
	public void onResume() {
		resumed = true;
		for (IPage page : allPages()) {
			page.onResume();
		}
	}

	@Override
	public void onPause() {
		resumed = false;
		for (IPage page : allPages()) {
			page.onPause();
		}
	}

	@Override
	public void onStop() {
		started = false;
		for (IPage page : allPages()) {
			page.onStop();
		}
	}

	@Override
	public void onRestore() {
		if (currentPage != null) {
			currentPage.onRestore();
		}
	}

	/**
	 * 从最上层页面往下传，直到有页面处理
	 */
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		ArrayList<IPage> pages = allPages();
		// allPages lists the active page first, so walking backwards asks the topmost popup first.
		for (int i = pages.size() - 1; i >= 0; i--) {
			if (pages.get(i).onActivityResult_2(requestCode, resultCode, data)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return currentPage != null && currentPage.onActivityKeyDown(keyCode, event);
	}

	@Override
	public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
		return currentPage != null && currentPage.onActivityKeyUp(keyCode, event);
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
	 * A page opened while the host is started and resumed gets onStart then onResume. One opened
	 * before onStart gets these calls later from the forwarding methods.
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
	 * Winds down in reverse order before onClose, skipping steps the page never reached.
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

	private void updateCurrentPage() {
		currentPage = popupPages.isEmpty() ? activePage : popupPages.get(popupPages.size() - 1);
	}

	/**
	 * 弹出页的滑入(in)/滑出动画
	 */
	static Animation createPopupAnimation(boolean in) {
		// Slides horizontally by the parent's width: in from x = 1 to 0, out from 0 to 1.
		TranslateAnimation anim = in
				? new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f)
				: new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		anim.setDuration(ANIM_DURATION);
		// The slide-out keeps its final offset, so the page stays off-screen until its view is
		// removed.
		anim.setFillAfter(!in);
		return anim;
	}

	/**
	 * 移除页面的View；有动画时先滑出，动画时长过后再移除(其间又被弹出的页面不移除)
	 */
	private void removePageView(final IPage page, boolean anim) {
		final View view = (View) page;
		if (!anim) {
			view.clearAnimation();
			removeView(view);
			return;
		}
		view.startAnimation(createPopupAnimation(false));
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A page popped up again within the delay is left in place.
				if (!popupPages.contains(page)) {
					view.clearAnimation();
					removeView(view);
				}
			}
		}, ANIM_DURATION);
	}
}
