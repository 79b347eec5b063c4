/*
 * Base page as a RelativeLayout implementing IPage, with defaults that do nothing or report "not
 * handled", so subclasses override only what they use. callMethod hands the name and arguments to
 * Reflect.callMethod on this page.
 */
package com.gardenix.framework;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.gardenix.utils.Reflect;

import java.util.HashMap;

/**
 * 页面基类。页面是一个RelativeLayout，由Main(PluginBase)或PageLayout按生命周期调用。
 * 子类按需覆盖on*方法；callMethod按方法名反射调用页面自己的公开方法。
 */
public class BasePage extends RelativeLayout implements IPage {
	public BasePage(Context context) {
		super(context);
	}

	public BasePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BasePage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Object callMethod(String name, Object... args) {
		return Reflect.callMethod(this, name, args);
	}

	/**
	 * 页面id：PageLoader创建页面时把它设为View的id，直接new的页面为View.NO_ID(-1)
	 */
	public int getPid() {
		// Uses the view id, so the result changes if setId is called on the page.
		return getId();
	}

	/**
	 * 链接(Main.openLink的inner_app)打开页面时传入的参数(如pid)；基类不用，需要参数的页面覆盖后读取
	 */
	public void setParams(HashMap<String, String> params) {
	}

	@Override
	public boolean onBack() {
		// False lets the host carry on, as PageLayout.onBack does by closing popups or going back
		// in its stack.
		return false;
	}

	@Override
	public void onClose() {
		// Stops any slide animation still running on the page's view; overrides should call super
		// to keep this.
		clearAnimation();
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onRestore() {
	}

	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		// False passes the result on, so PageLayout offers it to the next page down.
		return false;
	}

	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
}
