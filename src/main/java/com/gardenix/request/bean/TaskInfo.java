/*
 * One task entry with display fields, a finish flag string and a local focused state.
 */
package com.gardenix.request.bean;

public class TaskInfo extends Common {
    public String task_id;
    public String title;
    public String image;
    public String book_id;
    public String content;
    public String url;
    public String is_finish;
    public String finish_num;
    public boolean focused;

    /**
     * The constant is the receiver, so a null is_finish gives false.
     */
    public boolean isFinish(){
        return "1".equals(is_finish);
    }
}
