/*
 * Holds one user's profile as returned by a request, on top of the fields inherited from Common.
 * Id, nickname, icon, point, introduction and add time are all kept as strings, including the
 * numeric and time values. The fields are public, so the paired getters and setters are one way to
 * reach them, not the only one.
 */
package com.gardenix.request.bean;

public class UserCenterInfo extends Common {
    public String user_id;
    public String nickname;
    public String user_icon;
    public String point;
    public String introduce;
    public String add_time;

    public String getAdd_time() {
        return add_time;
    }

    public void setAdd_time(String add_time) {
        this.add_time = add_time;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getUser_icon() {
        return user_icon;
    }

    public void setUser_icon(String user_icon) {
        this.user_icon = user_icon;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
