/*
 * Holds a list of bounty answers, each with its author, media resource fields, counts and share
 * info as strings. Helpers read the accept and like flags.
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

import java.util.List;

public class BountyAnswerData extends Common {
	/**
	 * Each item mirrors one answer entry, and all values stay as strings, including the counts and
	 * the file size.
	 */
	public static class BontyAnswerItem {
		public String answer_id;
		public String requirement_id;
		public String title;
		public String content;
		public String user_id;
		public String user_icon;
		public String nickname;
		public String add_time;
		public String snapshot_id;
		public String resource_type;
		public String resource_id;
		public String resource_duration;
		public String image;
		public String file_size;
		public String is_accept;
		public String status;
		public String like;
		public String comments;
		public String is_like;
		public ShareInfo share;

		/**
		 * Both flags count as true only when they are exactly "1"; null, empty or any other text
		 * gives false.
		 */
		public boolean isAccept() {
			return TextUtils.isEmpty(is_accept) ? false : is_accept.equals("1");
		}

		public boolean isLike() {
			return TextUtils.isEmpty(is_like) ? false : is_like.equals("1");
		}
	}
	
	public List<BontyAnswerItem> list;
}
