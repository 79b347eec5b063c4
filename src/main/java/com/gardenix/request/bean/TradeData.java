/*
 * Order list for the trade screen: filter options for order status and type, plus trade entries.
 * Each entry has detail rows, action buttons, the other party, a complaint and the traded
 * creation. Filters, details and actions all reuse OptionItem, which pairs a value with a display
 * title.
 */
package com.gardenix.request.bean;

import java.util.List;

public class TradeData extends Common{
    public String title;
    public Filter filter;//筛选UI
    public List<TradeInfo> list;


    public static class Filter{
        public List<OptionItem> order_status;
        public List<OptionItem> order_type;
    }

    public static class OptionItem{
        public String value;//类型
        public String title;//显示标题
    }

    public static class TradeInfo{
        /**
         * Constants for action value strings; no code here compares them.
         */
        public static final String TRADE_ACTION_COMPLAIN = "complain";//投诉
        public static final String TRADE_ACTION_APPRAISE = "appraise";//评价
        /**
         * detail and action reuse OptionItem, so each row is a value and a title.
         */
        public List<OptionItem> detail;
        public List<OptionItem> action;
        public String order_id;
        public String order_type_str;//购买，销售
        public String status_str;//状态
        public String order_type;//交易类型
        
        public String resource_id;
        public String snapshot_id;

        public String user_id;
        public String nickname;

        public Complain complain;
        public Creation creation;
    }

    /**
     * Creation keeps the price both raw and as price_str, and the size, duration and image count
     * as strings; none are parsed here.
     */
    public static class Creation{
        public String resource_id;
        public String title;// 标题
        public String price_str;// 价格
        public String cover;//封面
        public String file_size;// 大小
        public String snapshot_id;
        public String resource_type;
        public String resource_duration;
        public String price;
        public String resource_num;// 图片数量
        public String resource_key;
        public List<String> resource_urls;
    }

    public static class Complain{
        public String reason;//投诉原因
        public String reply;//客服回复
        public String content;
    }
}
