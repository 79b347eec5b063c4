/*
 * Detail view of one resource that adds the author, share info, a pay url, and like and favourite
 * state. Each flag helper returns true only for the exact string "1".
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

public class ResourceDetailData extends ResourceData.Resource{

    public User user;
    public ShareInfo share;
    public String pay_url;
    public String like;
    public String is_favor;

    public boolean isBuy(){
        if(TextUtils.isEmpty(is_buy)){
            return false;
        }
        return is_buy.equals("1");
    }

    /**
     * Reads user.is_follow directly; a null user or an empty flag gives false.
     */
    public boolean isFollow(){
        if(user!=null&&!TextUtils.isEmpty(user.is_follow)){
            return user.is_follow.equals("1");
        }
        return false;
    }


    public boolean isFavor(){
        if(TextUtils.isEmpty(is_favor)){
            return false;
        }
        return is_favor.equals("1");
    }
}
