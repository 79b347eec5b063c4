package com.gardenix.request.bean;

/**
 * Base of the data beans: the data object of each answer carries its own result ("1" is success,
 * see DataResult) and a message to show.
 */
public class Common {
    public String result;
    public String message;

    public String getResult() {
        return result;
    }
}
