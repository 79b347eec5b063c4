/*
 * Titled list of story items that reuses ShowCaseHomeData.StoryListItem.
 */
package com.gardenix.request.bean;

import java.util.List;

public class StortTellingData extends Common {
    public String title;
    public List<ShowCaseHomeData.StoryListItem> list;
}
