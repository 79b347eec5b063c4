/*
 * Holds a titled list of bounty items of type SquareData.Bounty.BountyItem, plus filter options
 * for bounty type and ordering. Each option has a title and a value.
 */
package com.gardenix.request.bean;

import java.util.List;

public class BountyData extends Common {

	public String title;

	public List<SquareData.Bounty.BountyItem> list;
	
	public Filter filter;

	public static class OptionItem {
		public String title;
		public String value;
	}

	public static class Filter {
		public List<OptionItem> bounty_type;
		public List<OptionItem> order_by;
	}

}
