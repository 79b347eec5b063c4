/*
 * Describes one bounty with its requester, images, reward and share info as strings, plus string
 * constants for status codes and operation names. The helpers turn the string flags into booleans.
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

import com.gardenix.mine.resource.upload.ResourceTransferClient;

import java.util.List;

public class BountyInfo extends Common {
	/**
	 * Status codes are strings, so they have to be compared with equals against status, for
	 * example "6" rather than an int.
	 */
	public static final String 	STATUS_CODE_BOWUNTY = "0";
	public static final String 	STATUS_CODE_EXPIRE = "6";
	public static final String 	STATUS_CODE_CLOSE = "7";
	public static final String 	OPERATE_DELETE = "delete";
	public static final String 	OPERATE_SET_BEST = "setbest";
	public static final String 	OPERATE_LIKE = "like";
	public String requirement_id;
	public String title;
	public String headline;
	public String description;
	public List<String> image;
	public String reward;
	public String add_time;
	public String status;
	public String expire;
	public String is_answer;
	public String answer_num;
	public String reward_str;
	public String is_closeable;
	public String bounty_type_str;
	public String bounty_type;
	public User user;
	public ShareInfo share;

	/**
	 * Returns true when is_answer is "1". For any other value, including null or empty, the
	 * transfer client's isAnswer for requirement_id decides, so a flag of "0" can still give true.
	 */
	public boolean isAnswer() {
		return TextUtils.isEmpty(is_answer) ? ResourceTransferClient.getInstance().isAnswer(requirement_id) : (is_answer.equals("1") ? true : ResourceTransferClient.getInstance().isAnswer(requirement_id));
	}

	public boolean isCloseAble() {
		return TextUtils.isEmpty(is_closeable) ? false : is_closeable.equals("1");
	}

	/**
	 * Returns true only for exactly "private"; null, empty or "Private" give false.
	 */
	public boolean isPrivate() {
		return !TextUtils.isEmpty(bounty_type) && bounty_type.equals("private");
	}

}
