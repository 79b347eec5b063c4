/*
 * One entry pairing an image string with a video string.
 */
package com.gardenix.request.bean;

public class ArDataItem {
    public String image;
    public String video;
}
