/*
 * Declares the two callbacks through which a login page reports its outcome.
 */
package com.gardenix.common.login;

/**
 * 登录页的结果：登录(或注册、重置密码后登录)成功，或用户取消
 */
public interface OnLoginListener {
	void onLogin();

	void onCancel();
}
