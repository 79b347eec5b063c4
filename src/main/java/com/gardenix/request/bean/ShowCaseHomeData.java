package com.gardenix.request.bean;

import java.util.List;

/**
 * 展示柜首页
 *
 */
public class ShowCaseHomeData extends Common {
    public String an_otherwise;
    public List<Banner> banner;
    /**
     * Story and treasure sections each carry a title, a "more" value and their own list.
     */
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
    }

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
