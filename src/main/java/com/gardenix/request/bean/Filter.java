/*
 * Holds two option lists, one for classification and one for status; each option has a value and a
 * name.
 */
package com.gardenix.request.bean;

import java.util.List;

public class Filter {
	
	/**
	 * FilterOption is an inner class rather than a static one, so creating one needs an enclosing
	 * Filter instance.
	 */
	public class FilterOption {
		public String value;
		public String name;
	}
	
	public List<FilterOption> classify_type;
	public List<FilterOption> status_type;

}
