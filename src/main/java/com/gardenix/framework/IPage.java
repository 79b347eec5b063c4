/*
 * Contract between a page and its host, covering lifecycle callbacks, back and key handling,
 * activity results and calls by method name.
 */
package com.gardenix.framework;

import android.content.Intent;
import android.view.KeyEvent;

import com.gardenix.framework.module.IModule;

/**
 * 页面接口。页面由PluginBase/PageLayout托管，宿主按Activity的生命周期调用各个on*方法；
 * 其它代码通过callMethod按方法名调用页面的公开方法。
 */
public interface IPage extends IModule {
	/**
	 * 按名称调用页面的公开方法，返回该方法的返回值
	 */
	Object callMethod(String name, Object... args);

	/**
	 * 返回键，已处理返回true
	 */
	boolean onBack();

	/**
	 * 页面被关闭
	 */
	void onClose();

	/**
	 * PageLayout calls onStart and onResume on a newly opened page only if the host is itself
	 * started or resumed. When it closes a page it calls onPause, onStop and then onClose.
	 */
	void onStart();

	void onResume();

	void onPause();

	void onStop();

	/**
	 * 覆盖在上面的页面关闭后，页面重新成为最上层页面
	 */
	void onRestore();

	boolean onActivityResult_2(int requestCode, int resultCode, Intent data);

	boolean onActivityKeyDown(int keyCode, KeyEvent event);

	boolean onActivityKeyUp(int keyCode, KeyEvent event);
}
