/*
 * Holds the chat groups parsed from a response, each with its meeting, notice, current user and
 * guest and member lists. GroupData defines string constants for user roles and silence states.
 * Its talk_status and user_role start at the off and member values, so a new entry reads as
 * unmuted ordinary membership until other values are set. Notice and Meeting turn their raw
 * strings into a boolean and a long, falling back to false or 0 on missing or bad input.
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

import java.util.List;

public class GroupListData extends Common {
    public List<GroupData> list;

    public static class GroupData extends Common {
        public static String USER_IDENTIFY_ADMIN = "admin";// 管理员
        public static String USER_IDENTIFY_MEMBER = "member";//群员
        public static String USER_IDENTIFY_MANAGER = "manager";//嘉宾
        public static String USER_IDENTIFY_GUEST = "guest";//游客

        public static String SILENCE_STATUS_ON = "silence_on";//全员禁言中
        public static String SILENCE_STATUS_OFF = "silence_off";// 解除禁言
        public static String SILENCE_STATUS_ALL_ON = "silence_all_on";// 所有人禁言中(全局禁言)

        public String group_id;
        public String barrage_group_id;
        public String title;

        public String identity;
        public String talk_status = SILENCE_STATUS_OFF;
        public String user_role = USER_IDENTIFY_MEMBER;

        public Meeting meeting;
        public User user;
        public Notice notice;
        public List<User> manager;//嘉宾
        public List<User> member;//群员

        /**
         * Checks only that status is one of the three known silence values, not that silence is
         * on: silence_off also returns true, while null, empty or any other text returns false.
         */
        public static boolean isSlienceStatus(String status) {
            if (TextUtils.isEmpty(status)) {
                return false;
            }
            return SILENCE_STATUS_ON.equals(status) || SILENCE_STATUS_OFF.equals(status) || SILENCE_STATUS_ALL_ON.equals(status);
        }
    }

    public static class Notice {
        public String result;
        public String title;
        public String image;
        public String remark;
        public String description;
        public List<Detail> detail;

        public static class Detail {
            public String title;
            public String value;
        }

        /**
         * True only for the exact string "1"; null, "0" or "true" all give false.
         */
        public boolean isResult() {
            return "1".equals(result);
        }
    }

    public static class Meeting {
        public static String STATUS_LIVE_BEFORE_START = "0";//直播未开始
        public static String STATUS_LIVE_START = "1";//直播中
        public static String STATUS_LIVE_END = "2";//直播已结束

        public String share_id;
        public String live_status;//直播状态
        public String live_status_str;//直播文案
        public String live_num;//已直播次数
        public String join_num;//报名人数

        public String time_remain;//未开始时的剩余开始时间
        public String start_time;//开始时显示的时间

        /**
         * Parses time_remain as a long. Null or empty skips parsing and returns 0, and text such
         * as "12s" throws inside the try and also yields 0, so 0 stands for both a zero and an
         * unusable value.
         */
        public long getBeforeStartTime() {
            try {
                if (!TextUtils.isEmpty(time_remain)) {
                    return Long.parseLong(time_remain);
                }
            } catch (Exception e) {

            }

            return 0;
        }
    }
}
