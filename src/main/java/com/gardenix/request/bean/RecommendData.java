/*
 * Response bean with a title and a list of recommended users.
 */
package com.gardenix.request.bean;

import java.util.List;

public class RecommendData extends Common {
    public String title;
    public List<User> list;
}
