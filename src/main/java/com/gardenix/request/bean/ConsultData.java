/*
 * Describes one consultation with its price, payment link, target and media as strings;
 * ConsultDetailData uses it for its reply.
 */
package com.gardenix.request.bean;

public class ConsultData extends Common {
	public String consult_id;
	public String title;
	public String content;
	public String price;
	public String pay_url;
	public String target_id;
	public String media_url;
	public String media_duration;
}
