package com.gardenix.request.bean;

/**
 * Share payload: image, text, link and title, plus a detail id, type, coin, lecturer nickname,
 * start time and a separate sina_content text.
 */
public class ShareInfo {
    public String img;//分享图片
    public String content;
    public String url;
    public String title;

    public String detail_id;//id
    public String type;
    public String coin;
    public String lecturer_nickname;
    public String start_time;
    public String sina_content;
}
