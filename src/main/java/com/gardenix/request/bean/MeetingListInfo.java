/*
 * Response bean wrapping a list of MettingInfoData entries.
 */
package com.gardenix.request.bean;

import java.util.List;

public class MeetingListInfo extends Common {
    public List<MettingInfoData> list;
}
