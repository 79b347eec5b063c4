/*
 * One classification option as a name and value pair, extending Common.
 */
package com.gardenix.request.bean;

public class MeetingClassifyInfo extends Common {
    public String name;
    public String value;
}
