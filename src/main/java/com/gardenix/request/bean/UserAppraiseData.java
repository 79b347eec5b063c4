/*
 * Titled list of reviews, each with a rating, order, author, time, text and the reviewed resource.
 */
package com.gardenix.request.bean;

import java.util.List;

public class UserAppraiseData extends Common {
    public String title;// 评价
    public List<Appraise> list;
    public static class Appraise{
        public String review_id;// 评论id
        public String rating;// 评分
        public String order_id;
        public String add_time;// 添加时间
        public String content;
        public String nickname;// 昵称
        public String user_id;
        public String user_icon;
        public ResourceData.Resource resource;
        /**
         * Parses rating as an int; null, "abc" or a decimal such as "4.5" throw inside the try and
         * return 0.
         */
        public int getRating(){
            int count = 0;
            try{
                count = Integer.parseInt(rating);
            }catch(Exception e){

            }
            return count;
        }
    }
}
