package com.gardenix.request.bean;

/**
 * Answer of user_index.php: the profile of the user (own or another's), the follow flag, the role
 * flags, wallet values and the links the mine page opens. Flags are "1" or "0".
 */
public class UserCenterData extends UserCenterInfo {
    public String is_follow;
    public String is_lecturer;
    public String is_manager;
    public String is_auditing;// 1 审核中: the wallet is hidden
    public String balance;
    public String coins;
    public String trade_num;
    public String wallet_url;
    public String recharge;
    public String customer_service;
    public String lecturer_apply;
    public String invite_newbie;
    public String meeting_apply;
    public Appraise appraise;
    public Trends trends;

    public static class Appraise {
        public String title;
        public String value;// 评分
        public String rule;// 评分说明链接
    }

    public static class Trends {
        public String fans;
        public String follow;
    }

    public boolean isFollow() {
        return "1".equals(is_follow);
    }

    public boolean isLecturer() {
        return "1".equals(is_lecturer);
    }

    public boolean isManager() {
        return "1".equals(is_manager);
    }
}
