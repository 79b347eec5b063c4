/*
 * Describes one event or course entry: price, live status, buttons, related and series entries,
 * host user and share info, mostly as raw strings. Each boolean helper compares one flag with a
 * fixed literal. getPrice parses the price text to a float, so screens can read these helpers
 * instead of the strings.
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

import java.util.List;

public class MettingInfoData extends Common {

	public String image;
	public String title;
	public String content;
	public String address;
	public String start_time;
	public String join_num;
	public String price;//0为免费
	public String group_id;
	public String combo_id;
	public String is_combo_buy;
	public String is_separable_buy;
	public String is_join;//0未加入，1已加入
	public List<User> join_case;
	public float cheap_rate;
	public String cheap_str;
	public String is_series;//是否系列课程 0否 1是
	public String is_full;//是否已满员
	public String url;
	public String redirect;
    public String description;//介绍
	public String price_str;//费用文字
	/**
	 直播状态及文案
	 */
	public String live_status;
	public String live_status_str;
	public String show_time;
    /**
    * 直播显示文案
     */
	public String live_show_str;
    public String show_type;//offline为线下活动
    public ButtonInfo button;
    public List<ButtonInfo> action;//底部操作按钮
    public List<MettingInfoData> correlation;
    public User user;
    public ShareInfo share;
    public List<String> tags;
	/**
	 * Holds entries of this same type, so a series entry can itself carry further entries.
	 */
	public List<MettingInfoData> series;
	public String live_num;//已直播次数
	public String share_id;//分享文案标志
	/**
	 * These flags are true only for exactly "1"; null, empty or "true" all give false.
	 */
	public boolean isSeries(){
		return "1".equals(is_series);
	}
	public boolean isFull(){
		return "1".equals(is_full);
	}

	/**
	 * Case-sensitive match, so "Offline" or null does not count as offline.
	 */
	public boolean isOffline(){
		return "offline".equals(show_type);
	}

	public boolean isJoin() {
		return "1".equals(is_join);
	}

	public boolean isComboBuy() {
		return "1".equals(is_combo_buy);
	}
	public boolean isSeparableBuy() {
		return "1".equals(is_separable_buy);
	}
	/**
	 * Returns 0 for null, empty or unparsable price, so "abc" reads the same as "0"; "19.9" gives
	 * 19.9f.
	 */
	public float getPrice(){

		float pfv = 0;
		if(!TextUtils.isEmpty(price)){
			try{
				pfv = Float.parseFloat(price);
			}catch(Exception e){

			}
		}
		return pfv;
	}
}
