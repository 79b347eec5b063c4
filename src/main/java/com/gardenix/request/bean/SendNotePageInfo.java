/*
 * Page state for sending a note: ids, description, a string list and upload info.
 */
package com.gardenix.request.bean;

import com.gardenix.notebook.BuyerShow;

import java.util.List;

public class SendNotePageInfo extends Common {
    public String share_id;
    public String book_id;
    public String taskId;
    public String description;
    public List<String> list;
    public BuyerShow.UpLoadImageInfo mUploadInfo;
}
