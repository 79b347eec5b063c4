/*
 * Response bean holding a plain list of User entries and nothing more.
 */
package com.gardenix.request.bean;

import java.util.List;

public class MemberListData extends Common {
    public List<User> list;
}
