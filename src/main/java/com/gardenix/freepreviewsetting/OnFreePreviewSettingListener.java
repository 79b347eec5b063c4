/*
 * Callback interface through which the page reports the chosen free-preview setting.
 */
package com.gardenix.freepreviewsetting;

public interface OnFreePreviewSettingListener {
	void onSetting(int type, int timeLimit);
}
