/*
 * Response bean whose only field of its own is the pay_url string.
 */
package com.gardenix.request.bean;

public class MeetingOpData extends Common {
    public String pay_url;
}
