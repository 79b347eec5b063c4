/*
 * Task map response whose items each pair a background with an array of TaskInfo.
 */
package com.gardenix.request.bean;

public class TaskMapInfo extends Common {
    public String book_id;
    public String papers_notice;
    public String url;
    public String count;
    public Item[] items;

    public static class Item {
        public String background;
        public TaskInfo[] tasks;
    }
}
