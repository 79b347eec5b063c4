/*
 * Callbacks a page host implements for navigation, title, bars, closing and loading.
 */
package com.gardenix.common.webview;

public interface ViewImpl {
	void onNavigateComplete(String url);
	void setTitle(String title);
	void showTopBar(int visible);
	void showBtmBar(boolean show);
	void closePage();
	void closeLoading();
}
