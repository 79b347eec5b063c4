package com.gardenix.request.bean;

import android.text.TextUtils;

import java.util.List;

/**
 * Square page data with two titled sections, recommended users and bounties, each with its items
 * and a more field. BountyItem keeps the reward, dates, status and answer count as raw strings.
 * Only is_close is turned into a boolean.
 */
public class SquareData extends Common{
    public Recommend recommend;
    public Bounty bounty;
    public static class Recommend{
        public String title;
        public List<User> items;
        public String more;
    }

    public static class Bounty{
        public String title;
        public List<BountyItem> items;
        public String more;
        public static class BountyItem{
            public String requirement_id;// 悬赏id
            public String user_id;
            public String title;//悬赏标题
            public String reward_head;
            public String expire;
            public String add_time;
            public String user_icon;
            public String status;
            public String bounty_type;
            public String funding;
            public String subhead;//悬赏副标题
            public String reward;
            /**
             * A list of image strings, unlike the single user_icon.
             */
            public List<String> image;
            /**
             * 是否显示已截止浮层，1 显示，0 不显示
             */
            public String is_close;
            public String description;//描述
            public String answer;
            public String answer_num;
            /**
             * True only for exactly "1"; null, empty or "0" mean no overlay.
             */
            public boolean isClose(){
                if(TextUtils.isEmpty(is_close)){
                    return false;
                }
                return is_close.equals("1");
            }
        }
    }
}
