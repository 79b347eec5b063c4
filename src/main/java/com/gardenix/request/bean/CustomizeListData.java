/*
 * Holds a list of custom requests and names the list states as words such as "start" and "all".
 * These words differ from the numeric status codes stored in each CustomizeData item.
 */
package com.gardenix.request.bean;

import java.util.List;

public class CustomizeListData extends Common {

	public static final String STATE_WAIT = "start";
	public static final String STATE_REPLY = "reply";
	public static final String STATE_CLOSE= "close";
	public static final String STATE_FINISH = "finish";
	public static final String STATE_ALL = "all";

	public List<CustomizeData> list;
}
