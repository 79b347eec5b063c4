/*
 * User profile fields reused by many beans here, kept as strings, with helpers for the rating and
 * the follow flag.
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

public class User {
    public String user_icon;//头像
    public String is_follow;//1为已关注0 未关注
    public String nickname;
    public String introduce;
    public String user_id;

    public String appraise;//达人评分
    public String fans;//粉丝数量
    public String follow;//关注人数
    public String user_role;//用户角色


    /**
     * A null appraise makes parseFloat throw, which is caught like bad text, so both give 0; "4.5"
     * gives 4.5f.
     */
    public float getAppraise() {

        float pfv = 0;
        try {
            pfv = Float.parseFloat(appraise);
        } catch (Exception e) {

        }
        return pfv;
    }

    public boolean isFollow() {
        if (TextUtils.isEmpty(is_follow)) {
            return false;
        }
        return is_follow.equals("1");//1为已关注0 未关注
    }
}
