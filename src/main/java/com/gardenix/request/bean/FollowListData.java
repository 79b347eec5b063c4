/*
 * Wraps a list of followed users, with a getter and setter over the public list field.
 */
package com.gardenix.request.bean;

import java.util.List;

public class FollowListData extends Common {
	public List<FollowUserInfo> list;
	
	
	public List<FollowUserInfo> getList() {
		return list;
	}

	public void setList(List<FollowUserInfo> list) {
		this.list = list;
	}




	/**
	 * Declares no members of its own, so it carries exactly what User declares.
	 */
	public static class FollowUserInfo extends User {
	}

}
