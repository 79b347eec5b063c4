package com.gardenix.request.bean;

import java.util.List;

/**
 * Bean with hot keyword lists for meetings, users and creations, each keyword holding just a name.
 */
public class SearchHotData extends Common {

    public List<KeyWord> meeting;
    public List<KeyWord> user;
    public List<KeyWord> creation;
    public static class KeyWord{
        public String name;
    }
}
