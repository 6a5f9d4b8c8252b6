/*
 * Maps the resource info reply: a result code string and a nested ResInfo with the title, a file
 * path, a preview address and the gallery pictures as ImagesUrlBean entries. Only the code and the
 * title inside ResInfo can be set after parsing; the rest are read-only here.
 */
package com.dorlavio.szjc.sdk.bean;

import java.util.List;

/**
 * Reply of the resource info request (ResInfo).
 */
public class OnlineResBean {
    private String _APP_RESULT_OPT_CODE;
    private ResInfo res_info;

    public String get_APP_RESULT_OPT_CODE() {
        return _APP_RESULT_OPT_CODE;
    }

    public void set_APP_RESULT_OPT_CODE(String _APP_RESULT_OPT_CODE) {
        this._APP_RESULT_OPT_CODE = _APP_RESULT_OPT_CODE;
    }

    public ResInfo getRes_info() {
        return res_info;
    }

    public static class ResInfo {
        private String title;
        private String file_path_d;
        private String prev_url;
        private List<ImagesUrlBean> images_url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getFile_path_d() {
            return file_path_d;
        }

        public String getPrev_url() {
            return prev_url;
        }

        public List<ImagesUrlBean> getImages_url() {
            return images_url;
        }
    }
}
