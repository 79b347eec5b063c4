/*
 * Holds a list of comments, each with its rating, author and an optional reply block, plus
 * appraise and total strings for the whole list.
 */
package com.gardenix.request.bean;

import java.util.List;

public class CommentListData extends Common {

	public String appraise;

	public String total;

    public List<Comment> list;

    public static class Comment {
        public String comment_id;
        public String order_id;
        public String content;
        public String add_time;
        public String user_id;
        public String nickname;
        public String user_icon;
        public String rating;

        public CommentReply reply;

		/**
		 * A null or non-integer rating such as "4.5" makes parseInt throw, and the rating stays 0;
		 * "4" gives 4.
		 */
		public int getRating() {
			int r = 0;
			try {
				r = Integer.parseInt(rating);
			} catch (Exception e) {

			}
			return r;
		}
    }

    /**
     * A reply block has its own title and "more" text, followed by a list of reply entries.
     */
    public static class CommentReply {
        public String title;
        public String more;
        public List<ReplyItm> list;

        public static class ReplyItm {
            public String reply_id;
            public String title;
            public String content;
            public String add_time;
        }
    }


}
