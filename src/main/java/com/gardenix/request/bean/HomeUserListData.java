/*
 * Bean for home user lists grouped into categories, each with a title, a type id and its users.
 */
package com.gardenix.request.bean;

import java.util.List;

public class HomeUserListData extends Common {

    public List<HomeClassify> list;
    public static class HomeClassify{
        public List<User> list;
        public String title;
        public String type_id;
    }

}
