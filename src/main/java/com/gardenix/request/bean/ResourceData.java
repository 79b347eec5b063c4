/*
 * Lists resources along with albums and the owner's follow flag. Resource describes one item with
 * its price, type, urls, preview range, and purchase and appraisal flags, all as raw strings.
 * getPrice and isAppraise derive a float and a boolean from those strings. getResourceInfo copies
 * a subset of the fields into a new ResourceInfo. Most fields also have plain getters and setters
 * next to direct field access.
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

import com.gardenix.mine.resource.upload.ResourceInfo;

import java.util.ArrayList;
import java.util.List;

public class ResourceData extends Common {
    public String is_follow;//是否关注,1是 0否
    public List<Resource> list;
    public List<AlbumsListData.Album> albums;

    public List<Resource> getList() {
        return list;
    }

    /**
     * Stores the given list itself, so later changes to that list show through getList.
     */
    public void setList(ArrayList<Resource> list) {
        this.list = list;
    }

    /**
     * True only when is_follow is exactly "1"; null or empty returns false before equals is
     * reached.
     */
    public boolean isFollow() {
        if (!TextUtils.isEmpty(is_follow)) {
            return is_follow.equals("1");
        }
        return false;
    }

    /**
     * Extended by PayResultData, ResourceDetailData and HomeListData.TradeItem, so a field added
     * here appears in all three.
     */
    public static class Resource extends Common {
        public String album_id;//该资源所在的专辑id
        public String resource_id;
        public String title;//标题
        public String description;//说明
        public String image;//封面
        /**
         * Raw price text that getPrice parses; price_str is the separate display form.
         */
        public String price;
        public String price_str;//带货币符号价格
        public String is_buy;//1是0否
        /**
         * Kept as received; nothing here parses or checks it.
         */
        public String resource_expire;
        public String resource_type;
		public String resource_duration;//资源时长
        public String is_appraise;//是否评论，1已评论 0未评论
		public String appraise;
        public String resource_thumb;//缩略图
        public String to_user_id;
        public String resource_lib_id;
        public String resource_url;//url地址
		/**
		 * Copied by getResourceInfo; the single resource_url above is not carried over there.
		 */
		public List<String> resource_urls;
        public String file_size;//资源大小
		public String snapshot_id;//快照ID
		public String order_id;
		public String resource_level;//资源等级
		public String add_time;//资源添加时间
        public String resource_key;
		public String peer_seq;
		public String msg_id;
		public String preview_start;//试听开始
		public String preview_end;//试听结束
		public String sell_num;//售卖数量
		public String resource_md5;

		public String getDescription() {
            return description;
        }

        public String getImage() {
            return image;
        }

        public String getIs_buy() {
            return is_buy;
        }

        /**
         * Returns 0 when price is null or empty, and also when parsing throws, so "free" gives 0
         * just like "0"; "12.50" gives 12.5f.
         */
        public float getPrice() {

            float pfv = 0;
            if (!TextUtils.isEmpty(price)) {
                try {
                    pfv = Float.parseFloat(price);
                } catch (Exception e) {

                }
            }
            return pfv;
        }

        /**
         * Builds a fresh ResourceInfo on each call and assigns fields by reference, including the
         * resource_urls list, so editing that list through the result also changes this Resource.
         * resource_url, is_buy, file_size, snapshot_id, resource_lib_id and the other fields not
         * named below are not carried over.
         */
        public ResourceInfo getResourceInfo() {
            ResourceInfo resourceInfo = new ResourceInfo();
            resourceInfo.resourceId = resource_id;
            resourceInfo.resourceType = resource_type;
            resourceInfo.resourceLevel = resource_level;
            // The recipient id is stored under receiveId.
            resourceInfo.receiveId = to_user_id;
            // Passes the raw price string, not the float from getPrice.
            resourceInfo.price = price;
			resourceInfo.resourceUrls = resource_urls;
            resourceInfo.key = resource_key;
            resourceInfo.description = description;
            resourceInfo.resourceThumbUrl = resource_thumb;
            resourceInfo.imageUrl = image;
            resourceInfo.albumId = album_id;
            resourceInfo.title = title;
			resourceInfo.md5Num = resource_md5;
			resourceInfo.previewStartTime = preview_start;
			resourceInfo.previewEndTime = preview_end;
			resourceInfo.resourceDuration = resource_duration;
            return resourceInfo;
        }

        public String getResource_expire() {
            return resource_expire;
        }

        public String getResource_id() {
            return resource_id;
        }

        public String getResource_key() {
            return resource_key;
        }

        public String getResource_lib_id() {
            return resource_lib_id;
        }

        public String getResource_thumb() {
            return resource_thumb;
        }

        public String getResource_type() {
            return resource_type;
        }

        public String getTo_user_id() {
            return to_user_id;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setIs_buy(String is_buy) {
            this.is_buy = is_buy;
        }


        public void setPrice(String price) {
            this.price = price;
        }

        public void setResource_expire(String resource_expire) {
            this.resource_expire = resource_expire;
        }

        public void setResource_id(String resource_id) {
            this.resource_id = resource_id;
        }

        public void setResource_key(String resource_key) {
            this.resource_key = resource_key;
        }

        public void setResource_lib_id(String resource_lib_id) {
            this.resource_lib_id = resource_lib_id;
        }

        public void setResource_thumb(String resource_thumb) {
            this.resource_thumb = resource_thumb;
        }

        public void setResource_type(String resource_type) {
            this.resource_type = resource_type;
        }

        public void setTo_user_id(String to_user_id) {
            this.to_user_id = to_user_id;
        }

        /**
         * True only for exactly "1"; null, empty or "0" give false.
         */
        public boolean isAppraise() {
            if (TextUtils.isEmpty(is_appraise)) {
                return false;
            }
            return is_appraise.equals("1");
        }
    }
}
