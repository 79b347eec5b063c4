/*
 * Response bean carrying only a join count, as a string, beyond Common.
 */
package com.gardenix.request.bean;

public class GroupMemberData extends Common {
    public String join_num;
}
