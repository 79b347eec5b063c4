package com.gardenix.request.bean;

import java.util.List;

/**
 * Album list of a user. operate is not sent by the server: the caller sets it before
 * RequestUtils.albumsOperate ("edit", "delete").
 */
public class AlbumsListData extends Common {
    public List<Album> list;

    public static class Album extends Common {
        public String album_id;
        public String title;
        public String album_type;// image, video, voice, file
        public String cover;// 封面
        public String total;// 作品数量
        public String total_str;
        public String operate;

        public void setAlbum_id(String album_id) {
            this.album_id = album_id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCover() {
            return cover;
        }

        /**
         * total as a number; null or bad text gives 0.
         */
        public int total() {
            int n = 0;
            try {
                n = Integer.parseInt(total);
            } catch (Exception e) {

            }
            return n;
        }
    }
}
