package com.gardenix.request.bean;

import java.util.List;

/**
 * Bean for a list of experts, each with profile text, a rank position, a detail URL and the works
 * they offer.
 */
public class ProfessionalsListData extends Common {
    public List<Professionals> list;
    public static class Professionals{
        /**
         * Each work keeps its price as raw text next to the display string price_str; nothing here
         * parses it.
         */
        public static class Treasures{
            public String title;
            public String resource_id;
            public String resource_type;
            public String price;
            public String price_str;
            public String image;
            public String url;
        }
        public String user_icon;
        public String nickname;
        public String user_id;
        /**
         * Profile text under this exact field name; renaming it changes the field that gets
         * filled.
         */
        public String introduc;
        public int position;//0, // 位置 0默认,1第一,2第二,3第三
        public String url;//点击进入达人详情URL
        public List<Treasures> treasure;
    }
}
