/*
 * Holds a titled list of answer items, each with reward, status and timing fields as strings;
 * isClose reads the is_close flag.
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

import java.util.List;

public class AnswerListData extends Common {

	public String title;
	public List<AnswerItem> list;
	
	public static class AnswerItem {
		public String requirement_id;
		public String title;
		public String content;
		public String reward;
		public String funding;
		public String expire;
		public String status;
		public String add_time;
		public String answer;
		public String is_close;
		public String bounty_type;

		/**
		 * Returns false for a null or empty is_close; only exactly "1" gives true.
		 */
		public boolean isClose() {
			return TextUtils.isEmpty(is_close) ? false : is_close.equals("1");
		}
	}

}
