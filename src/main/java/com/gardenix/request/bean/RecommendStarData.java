/*
 * Bean with a title and groups of users, each group titled and keyed by type_id.
 */
package com.gardenix.request.bean;

import java.util.List;

public class RecommendStarData extends Common {
    public String title;
    public List<StarItem> list;
    public static class StarItem{
        public String title;
        public String type_id;
        public List<User> list;

    }
}
