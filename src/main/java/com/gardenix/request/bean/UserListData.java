/*
 * Wraps a list of user records on top of Common. Each UserData repeats the profile fields and adds
 * is_lecturer, all as strings.
 */
package com.gardenix.request.bean;

import java.util.List;

public class UserListData extends Common {
    public List<UserData> list;
    public static class UserData{
        public String user_id;
        public String nickname;
        public String user_icon;
        public String point;
        public String introduce;
        public String add_time;
        public String is_lecturer;
    }
}
