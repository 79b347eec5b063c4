package com.gardenix.common.mqttchat;

import android.text.TextUtils;

import java.util.HashMap;

public class UserInfo {
    public String id;
    public String icon;
    public String name;
    public String addr;
	public String role;
    public String userInfoUrl;
    public String userInfoWifiUrl;
    public HashMap<String, String> extras = new HashMap<>();

    public boolean isLecturer() {
        return TextUtils.isEmpty(role) ? false : role.equals("1");
    }
}
