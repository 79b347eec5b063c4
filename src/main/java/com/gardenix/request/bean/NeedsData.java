/*
 * Bean with a title and a list of needs, each a user's dated description with its demand id. The
 * list is public and is also reachable through a getter and a setter.
 */
package com.gardenix.request.bean;

import java.util.List;

public class NeedsData extends Common{

    public String title;
    public List<Need> list;

    public static class Need{

        public String user_id;
        public String nickname;
        public String image;
        public String date;
        public String description;
        public String demand_id;

    }

    public List<Need> getList() {
        return list;
    }

    public void setList(List<Need> list) {
        this.list = list;
    }
}
