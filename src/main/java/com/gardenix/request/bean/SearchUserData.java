package com.gardenix.request.bean;

import android.text.TextUtils;

import java.util.List;

/**
 * Search result bean listing users with id, nickname, icon, introduction and follow flag.
 */
public class SearchUserData extends CommentListData.Comment {

    public List<SearchItem> list;

    public static class SearchItem{
        public String user_id;
        public String nickname; // 昵称
        public String user_icon;// 头像
        public String introduce; // 简介
        public String is_follow; // 是否关注

        /**
         * Null or empty is_follow returns false before equals runs, so a missing flag never
         * throws.
         */
        public boolean isFollow(){
            if(TextUtils.isEmpty(is_follow)){
                return false;
            }
            return is_follow.equals("1");//1为已关注0 未关注
        }
    }
}
