/*
 * Describes a consultation with its status, price, sender, receiver and reply, plus string status
 * codes to compare against status.
 */
package com.gardenix.request.bean;

public class ConsultDetailData extends Common {
	public static final String STATUS_CODE_WAIT = "1";
	public static final String STATUS_CODE_EXPIRE = "7";
	public static final String STATUS_CODE_REPLY = "8";
	public String consult_id;
	public String title;
	public String content;
	public String status;
	public String status_str;
	public String status_description;
	public String price;
	public String price_str;
	public String media_url;
	public String media_duration;
	public User send_user;
	public User receive_user;
	public ConsultData reply;

	/**
	 * send_user and receive_user hold this nested User type, which is separate from the package's
	 * User; ConsultListData items use it as well.
	 */
	public static class User {
		public String user_id;
		public String user_name;
		public String user_icon;
	}
}
