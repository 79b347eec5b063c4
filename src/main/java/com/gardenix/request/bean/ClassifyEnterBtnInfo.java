/*
 * Plain data for a button: default and pressed images, title, url.
 */
package com.gardenix.request.bean;

public class ClassifyEnterBtnInfo {
    public String image_default;
    public String image_press;
    public String title;
    public String url;
}
