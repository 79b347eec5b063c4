/*
 * Holds a list of ad entries; each entry has an id, link, image, duration, start and end times and
 * a location, all kept as strings.
 */
package com.gardenix.request.bean;

import java.util.List;

public class AdvData {
	public static class AdvItem {
		public String id;
		public String url;
		public String image;
		public String duration;
		public String time_start;
		public String time_end;
		public String location;
	}
	
	public List<AdvItem> ads;
}
