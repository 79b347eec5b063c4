/*
 * Describes a button's title, redirect target, link and colours for the default and pressed
 * states, with type kept as a string.
 */
package com.gardenix.request.bean;

public class ButtonInfo {
	public String title;
	public String redirect;
	public String default_color;
	public String press_color;
	public String type;// 1、2 实心按钮，其它为描边按钮
	public String url;
}
