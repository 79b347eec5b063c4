/*
 * String state codes for responses; isSuccess accepts only exactly "1" and returns false for null.
 */
package com.gardenix.request;

/**
 * 接口请求返回码
 */
public class DataResult {
	public final static String CODE_CLOUD_SPACE_OVERUSE = "-10"; // 云相册溢出
	public final static String CODE_CUSTOMIZE_HAS_CANCEL = "-20"; // 定制档期已取消
	public final static String CODE_PAY = "-100"; // 支付
	public final static String CODE_SUCCESS = "1";
	public final static String CODE_UNFREEZE = "-200";

	public static boolean isSuccess(String state) {
		if(state == null) {
			return false;
		}
		return state.equals("1");
    }
}
