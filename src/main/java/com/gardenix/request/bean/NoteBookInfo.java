/*
 * Plain fields describing one book entry, with is_bind read as a flag.
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

public class NoteBookInfo {
    public String image;
    public String book_id;
    public String title;
    public String rate;
    public String description;
    public String url;
    public String rate_str;
    public String is_bind;

    /**
     * Only the exact string "1" counts as bound; null or empty gives false.
     */
    public boolean getIsBind(){
        return TextUtils.isEmpty(is_bind) ? false : is_bind.equals("1");
    }
}
