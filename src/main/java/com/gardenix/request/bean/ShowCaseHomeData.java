/*
 * Home data for the showcase page: banners, a story section and a treasure section of expert
 * entries, each section with a title and a more field. StoryListItem mixes response fields with
 * local download and selection flags. It answers free and bought checks from its strings and
 * builds a ResourceInfo from itself plus a caller-given author.
 */
package com.gardenix.request.bean;

import com.gardenix.mine.resource.upload.ResourceInfo;

import java.util.List;

/**
 * 展示柜首页
 *
 */
public class ShowCaseHomeData extends Common {
    public String an_otherwise;
    public List<Banner> banner;
    public Story story;
    public String title;
    public Treasure treasure;

    /**
     * 故事条目信息
     */
    public static class StoryListItem {
        public String user_id;
        public String resource_id;
        public String title;
        public String price;//0为免费
        public String price_str;//价格
        public String nickname;
        public String image;
        public String url;
        public String story_id;
        public String is_buy;//1已购买 0未购买
        public String resource_type;
        public List<String> resource_urls;

        // 本地状态，列表页填写
        public User user;
        /**
         * These local flags default to false on each new item.
         */
        public boolean completeload;//已下载到本地
        public boolean downloading;//下载中
        public boolean isSelected;//批量下载时选中

        /**
         * price "0" (or no price) is free.
         */
        public boolean isFree() {
            // Example: "9.9" gives false; "0", "0.00" and null give true, as does any text that
            // fails to parse, since the catch leaves pfv at 0.
            float pfv = 0;
            try {
                pfv = Float.parseFloat(price);
            } catch (Exception e) {

            }
            return pfv == 0;
        }

        /**
         * True only for "1"; isFree and isBuy are separate checks, so a free item can still report
         * not bought.
         */
        public boolean isBuy() {
            return "1".equals(is_buy);
        }

        /**
         * Download/play info of the story; the user is the story's author.
         */
        public ResourceInfo getResourceInfo(String userId, String nickname) {
            // Builds a new ResourceInfo on each call. resource_urls is assigned only when
            // non-null, otherwise leaving whatever ResourceInfo starts with, and the list itself
            // is shared rather than copied.
            ResourceInfo resourceInfo = new ResourceInfo();
            resourceInfo.resourceId = resource_id;
            resourceInfo.resourceType = resource_type;
            resourceInfo.title = title;
            resourceInfo.price = price;
            resourceInfo.imageUrl = image;
            if (resource_urls != null) {
                resourceInfo.resourceUrls = resource_urls;
            }
            // the audio bar shows "title - nickname"
            resourceInfo.user = new User();
            // userId and nickname come from the caller, not from this item's own user_id and
            // nickname fields.
            resourceInfo.user.user_id = userId;
            resourceInfo.user.nickname = nickname;
            return resourceInfo;
        }
    }

    /**
     * Story and Treasure have the same shape: a list, a title and a more field.
     */
    public static class Story {
        public List<StoryListItem> list;
        public String title;
        public String more;
    }

    //展示柜高手信息
    public static class Treasure {
        public List<ProfessionalsListData.Professionals> list;
        public String title;
        public String more;
    }

}
