/*
 * Upload credentials from the server: access key and token, expiry, target file name and url, and
 * an identify value, all as strings. Getters and setters only read and write the public fields,
 * with no checks or conversion.
 */
package com.gardenix.request.bean;

public class UpLoadAccess extends Common {
    public String access_key;
    public String access_token;
    /**
     * Kept as raw text; nothing here parses it or compares it with the time.
     */
    public String expire_in;
    public String file_name;
    public String file_url;
    public String identify;

    public String getAccess_key() {
        return access_key;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getExpire_in() {
        return expire_in;
    }

    public String getFile_name() {
        return file_name;
    }

    public String getFile_url() {
        return file_url;
    }

    public String getIdentify() {
        return identify;
    }

    public void setAccess_key(String access_key) {
        this.access_key = access_key;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setExpire_in(String expire_in) {
        this.expire_in = expire_in;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }

    public void setIdentify(String identify) {
        this.identify = identify;
    }
}
