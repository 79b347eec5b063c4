/*
 * Wraps a list of MeetingClassifyInfo options on top of Common.
 */
package com.gardenix.request.bean;

import java.util.List;

public class MeetingClassifyType extends Common {
    public List<MeetingClassifyInfo> list;
}
