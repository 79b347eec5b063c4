/*
 * Holds a titled list of consultation entries and a rule text. Each entry names its sender and
 * receiver with ConsultDetailData's nested User type.
 */
package com.gardenix.request.bean;

import java.util.List;

public class ConsultListData extends Common {
	public String title;
	public String rule;
	public List<ConsultItem> list;

	public static class ConsultItem {
		public String consult_id;
		public String title;
		public String user_id;
		public String add_time;
		public String user_name;
		public String price;
		public String status;
		public String status_str;
		public ConsultDetailData.User send_user;
		public ConsultDetailData.User receive_user;
	}
}
