/*
 * Holds a url with a width and height; two keys are equal only when all three match, so the same
 * url at different sizes gives different keys.
 */
package com.gardenix.common.imageloader.request;

public class Key {

    private String url;
    private int width;
    private int height;

    public Key(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact class, so a subclass instance never equals a Key.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Key other = (Key) obj;
        if (height != other.height) {
            return false;
        }
        if (url == null) {
            if (other.url != null) {
                return false;
            }
        } else if (!url.equals(other.url)) {
            return false;
        }
        if (width != other.width) {
            return false;
        }
        return true;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + height;
        // A null url hashes as 0, matching equals; for url null, width 100, height 50 the result
        // is 31*(31*(31+50)+0)+100 = 77941.
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        result = prime * result + width;
        return result;
    }
}
