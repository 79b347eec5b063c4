package com.gardenix.metting;

import android.widget.AbsListView;

/**
 * Scroll listener of UpdateLoader: no downloads start while the list flings; when it comes to
 * rest the visible rows are bound again and load their images.
 */
class ListScrollListener implements AbsListView.OnScrollListener {
	private UpdateLoader loader;

	ListScrollListener(UpdateLoader loader) {
		this.loader = loader;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_FLING) {
			loader.cancel();
		} else if (scrollState == SCROLL_STATE_IDLE) {
			loader.update();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
