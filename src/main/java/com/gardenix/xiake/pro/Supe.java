/*
 * Creates Main once per activity and lets it mirror the activity lifecycle: Main hears start and
 * resume after the framework, pause and stop before it, so its pages run only while the activity
 * is active.
 */
package com.gardenix.xiake.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

/**
 * 启动Activity(桌面图标、消息通知poco.yuepai.msglist和推送poco.yuepai.push都打开它)。
 * 它创建Main并设为内容，把生命周期、按键、返回键、新的Intent和Activity结果交给Main；截屏反馈也随它开关。
 */
public class Supe extends Activity {
	private Main main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Main takes the activity as its context and must exist before any forwarded callback,
		// since each one dereferences it.
		main = new Main(this);
		setContentView(main);
		ClipFeedBack.getInstance().start(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		main.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		main.onResume();
	}

	@Override
	protected void onPause() {
		main.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		main.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Feedback stops first, then Main releases and closes its pages, all before the activity
		// itself is destroyed.
		ClipFeedBack.getInstance().onDestroy();
		main.onRelease();
		main.onClose();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		main.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		main.onActivityResult_2(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A key Main consumes ends here; otherwise the activity's default handling runs.
		if (main.onActivityKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (main.onActivityKeyUp(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 返回键交给Main：先由最上层页面处理，再关闭弹出页或回到上一页，首页上则确认退出
	 */
	@Override
	public void onBackPressed() {
		// When Main does not handle back, the default action finishes the activity.
		if (!main.onBack()) {
			super.onBackPressed();
		}
	}
}
