/*
 * Maps one page of the book centre reply: data wraps a list of ListBean entries, and each entry
 * pairs the listing fields id, name and cover image URL with a DetailBean holding sizes, stage
 * codes, names and the show state. The show and download values have setters, so an entry's state
 * can be changed after parsing without building a new one.
 */
package com.dorlavio.szjc.sdk.bean;

import java.util.List;

/**
 * Reply of the book centre query (GetBookListStr): one page of books.
 */
public class CenterBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * Null when the reply has no list, so an empty page and a missing list are different cases
         * for callers.
         */
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }
    }

    public static class ListBean {
        private String id;
        private String name;
        private String cover_img_url;
        /**
         * This DetailBean is CenterBean's own nested class, not BookDetailBean.DetailBean, though
         * the two share many field names.
         */
        private DetailBean detail;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCover_img_url() {
            return cover_img_url;
        }

        public DetailBean getDetail() {
            return detail;
        }
    }

    /** show: 0 detail, 1 download, 2 activate, 3 owned. */
    public static class DetailBean {
        private int able_times;
        private int auth_rkxd;
        private int auth_type;
        private long book_size;
        private String edition;
        private String pub_time;
        private long res_size;
        private int rkxd;
        private boolean download;
        /**
         * The detail has its own id next to ListBean's id; nothing in this class keeps the two
         * equal.
         */
        private String id;
        private String fascicule_name;
        private String nj_name;
        /**
         * Holds one of the four codes given on the class comment; the setter lets the entry move
         * to another state after parsing.
         */
        private int show;
        private String zxxkc_name;

        public int getAble_times() {
            return able_times;
        }

        public int getAuth_rkxd() {
            return auth_rkxd;
        }

        public int getAuth_type() {
            return auth_type;
        }

        public long getBook_size() {
            return book_size;
        }

        public String getEdition() {
            return edition;
        }

        public String getPub_time() {
            return pub_time;
        }

        public long getRes_size() {
            return res_size;
        }

        /** The stage (学段) code; the screens compare it with auth_rkxd, the user's stage. */
        public int getRkxd() {
            return rkxd;
        }

        public boolean isDownload() {
            return download;
        }

        public void setDownload(boolean download) {
            this.download = download;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFascicule_name() {
            return fascicule_name;
        }

        public void setFascicule_name(String fascicule_name) {
            this.fascicule_name = fascicule_name;
        }

        public String getNj_name() {
            return nj_name;
        }

        public int getShow() {
            return show;
        }

        public void setShow(int show) {
            this.show = show;
        }

        public String getZxxkc_name() {
            return zxxkc_name;
        }
    }
}
