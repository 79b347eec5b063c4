/*
 * Extends the page-host callbacks with loading a URL and opening a share page.
 */
package com.gardenix.common.webview;

public interface WebModelImpl extends ViewImpl {
	void loadUrl(String url);
	void openSharePage(String title, String content, String sinaContent, String imgUrl, String url, String picQrCodeUrl);
}
