/*
 * Gson shape of the cached conversation list, one record per contact.
 */
package com.gardenix.msgs;

import java.util.List;

public class MsgRecordList {
	List<MsgRecord> records;

	public static class MsgRecord {
		public String uid;
		public long time;
		public String icon;
		public String name;
	}
}
