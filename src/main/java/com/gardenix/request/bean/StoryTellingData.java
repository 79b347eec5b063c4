/*
 * Response with a title and a list of ShowCaseHomeData.StoryListItem entries.
 */
package com.gardenix.request.bean;

import java.util.List;

public class StoryTellingData extends Common {
    public List<ShowCaseHomeData.StoryListItem> list;
    public String title;
}
