/*
 * Login response holding the access and refresh tokens, their timestamps, and the user's id,
 * nickname and icon, all as strings. The fields are public and are also exposed through plain
 * getters and setters; is_lecturer has neither and is read directly.
 */
package com.gardenix.request.bean;

public class LoginData extends Common {
    /**
     * Token kept exactly as delivered; nothing here checks or parses it.
     */
    public String access_token;
    public String add_time;
    /**
     * Kept as raw text; nothing here converts it or compares it with the current time.
     */
    public String expire_time;
    public String nickname;
    public String refresh_token;
    public String update_time;
    public String user_icon;
    public String user_id;
    public String is_lecturer;

    /**
     * Accessors read and write the public fields directly with no validation, so a null from the
     * response passes through unchanged.
     */
    public String getAccess_token() {
        return access_token;
    }

    public String getAdd_time() {
        return add_time;
    }

    public String getExpire_time() {
        return expire_time;
    }

    public String getNickname() {
        return nickname;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public String getUser_icon() {
        return user_icon;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setAdd_time(String add_time) {
        this.add_time = add_time;
    }

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public void setUser_icon(String user_icon) {
        this.user_icon = user_icon;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
