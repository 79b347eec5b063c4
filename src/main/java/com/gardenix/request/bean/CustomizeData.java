/*
 * Describes one custom request with its status, price, images, resource and the users involved,
 * all as strings. It also defines string constants for status codes and operation names, and
 * getStateStr turns a status code into a label.
 */
package com.gardenix.request.bean;

public class CustomizeData extends Common {
	/**
	 * Status codes are stored as text, so "8" matches STATUS_CODE_FINISH, while a number would
	 * have to be converted to a string first.
	 */
	public static final String 	STATUS_CODE_CLOSE = "7";
	public static final String 	STATUS_CODE_FINISH = "8";
	public static final String  STATUS_CODE_REJECT = "11";
	public static final String 	STATUS_CODE_CANCEL = "12";
	public static final String 	STATUS_CODE_EXPIRE = "13";
	public static final String 	STATUS_CODE_WAIT = "0";
	public static final String STATUS_CODE_REPLY = "1";
	public static final String OPERATE_CANCEL = "cancel";
	public static final String OPERATE_REJECT = "reject";
	public String custom_id;
	public String title;
	public String description;
	public String price;
	public String price_str;
	public String status;
	public String status_str;
	public String add_time;
	public String expire;
	public String images;
	public String resource_id;
	public String snapshot_id;
	public String user_id;
	public String user_icon;
	public String nickname;
	public String receive_user_id;
	public String receive_user_nickname;
	public String send_user_id;
	public String send_user_nickname;

	/**
	 * Compares each constant with equals against state, so a null state matches none of them. Each
	 * of the seven known codes gets its own bracketed label; for example "8" returns the finish
	 * label. Any other value, such as "9", returns the empty string.
	 */
	public static String getStateStr(String state) {
		if(STATUS_CODE_WAIT.equals(state)) {
			return "【待回复】";
		} else if(STATUS_CODE_REPLY.equals(state)){
			return "【已回复】";
		} else if(STATUS_CODE_CLOSE.equals(state)){
			return "【已关闭】";
		} else if(STATUS_CODE_FINISH.equals(state)){
			return "【已完成】";
		} else if(STATUS_CODE_REJECT.equals(state)){
			return "【已拒绝】";
		} else if(STATUS_CODE_CANCEL.equals(state)){
			return "【已取消】";
		} else if(STATUS_CODE_EXPIRE.equals(state)){
			return "【已过期】";
		} else {
			return "";
		}
	}
}
