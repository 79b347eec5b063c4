/*
 * Holds a response list of ArDataItem entries on top of Common.
 */
package com.gardenix.request.bean;

public class ArData extends Common {
    public ArDataItem[] list;
}
