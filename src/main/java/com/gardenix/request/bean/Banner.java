/*
 * Holds one banner's link, title and image as strings.
 */
package com.gardenix.request.bean;

public class Banner {
	public String url;
	public String title;
	public String image;
}
