/*
 * Carries the detail of one answer, including its author, share info and like state as strings.
 * The two helpers turn the string flags into booleans.
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

public class AnswerDetailData extends Common {
	public String requirement_id;
	public String title;
	public String is_like;
	public String total_like;
	public String headline;
	public String add_time;
	public String user_id;
	public User user;
	public String answer;
	public String resource_key;
	public String resource_type;
	public String image;
	public String resource_url;
	public ShareInfo share;

	/**
	 * Returns false when there is no user or its follow flag is empty. Otherwise only exactly "1"
	 * gives true, so "true" gives false.
	 */
	public boolean isFollow() {
		if(user != null && !TextUtils.isEmpty(user.is_follow)) {
			return user.is_follow.equals("1");
		}
		return false;
	}
	
	public boolean isLike() {
		return TextUtils.isEmpty(is_like) ? false : is_like.equals("1");
	}
}
