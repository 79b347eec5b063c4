/*
 * Holds a titled list of frozen entries and a list of TradeData.OptionItem balance options;
 * frozenAble reads each entry's frozenable flag.
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

import java.util.List;

public class ForzenListData extends Common {

	public List<Forzen> list;
	public List<TradeData.OptionItem> balance;
	public String title;

	public static class Forzen {
		public String frozen_id;
		public String title;
		public String price;
		public String add_time;
		public String reason;
		public String frozenable;
		public String trade_type;
		public String user_id;

		/**
		 * Unlike the other flags in these classes, a null or empty frozenable counts as true;
		 * otherwise only exactly "1" does.
		 */
		public boolean frozenAble() {
			return TextUtils.isEmpty(frozenable) ? true : frozenable.equals("1");
		}
	}
}
