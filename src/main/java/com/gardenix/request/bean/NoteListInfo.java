/*
 * Response holding a url and a list of NoteBookInfo entries.
 */
package com.gardenix.request.bean;

import java.util.List;

public class NoteListInfo extends Common {
    public String url;
    public List<NoteBookInfo> list;
}
