/*
 * Detail payload for one task, with nested medal data, a button list and three finish-count
 * strings.
 */
package com.gardenix.request.bean;

import java.util.List;

public class TaskDetailInfo extends Common {
    public String book_id;
    public String image;
    public String content;
    public String tag;
    public MedalInfo medal;
    public List<ButtonInfo> button;
    public CompeleteData finish_num_arr;
    public String task_id;
    public String title;

    public String is_finish;

    /**
     * Only the exact string "1" counts as finished; null gives false.
     */
    public boolean getIsFinish(){
        return is_finish == null ? false : is_finish.equals("1");
    }


    /**
     * Medal data for the task, including a QR code with its caption and a User.
     */
    public static class MedalInfo{
        public String image;
        public String description;
        public String gain_num;
        public String qrcode;
        public String qrcode_desc;
        public String sina_content;
        public String title;
        public User user;
    }
    public static class CompeleteData{
        public String first;
        public String second;
        public String third;
    }
}
