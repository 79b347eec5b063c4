/*
 * Feed list bean whose items extend a resource with a feed id, share info, like state, author,
 * text, comments and an image count. Helpers turn those strings into booleans and an int.
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

import java.util.List;

public class HomeListData extends CommentListData.Comment {

    public List<TradeItem> list;

    public static class TradeItem extends ResourceData.Resource {

        public String feed_id;
        public ShareInfo share;

        public String is_like;
        public String like;

        /**
         * Starts as an empty User rather than null, unless something later assigns another value.
         */
        public User user = new User();
        public String content;

        public List<CommentListData.Comment> comment;

        public String resource_num;

        /**
         * Parses resource_num; null, empty or non-numeric text such as "3a" returns 0.
         */
        public int getImageCount() {
            int count = 0;
            if (!TextUtils.isEmpty(resource_num)) {
                try {
                    count = Integer.parseInt(resource_num);

                } catch (Exception e) {

                }
            }
            return count;
        }

        /**
         * True only for the exact string "1"; null or empty returns false before equals is
         * reached.
         */
        public boolean isLike() {
            if (TextUtils.isEmpty(is_like)) {
                return false;
            }
            return is_like.equals("1");
        }

        /**
         * Returns the author's follow flag through User.isFollow, or false when user is null.
         */
        public boolean isFollow() {
            if (user != null) {
                return user.isFollow();
            } else if (user != null && !TextUtils.isEmpty(user.is_follow)) {
                return user.isFollow();
            }
            return false;
        }
    }

}
