/*
 * Wraps the one detail object of a book detail reply: data holds the book's description, sizes,
 * stage codes, download flag and four URL parts, all filled by JSON parsing. Only download,
 * content, name and publisher have setters, so those are the values the device may change after
 * parsing; everything else stays as parsed.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * Reply of the book detail request (GetBookDetailStr).
 */
public class BookDetailBean {
    /**
     * Null when the reply has no data object, so callers must check before reading the detail.
     */
    private DetailBean data;

    public DetailBean getData() {
        return data;
    }

    public void setData(DetailBean data) {
        this.data = data;
    }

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
        private String content;
        /**
         * down_times and res_count come as strings here, not numbers, so counting or comparing
         * them needs parsing first.
         */
        private String down_times;
        private String folio;
        private String isbn;
        private String name;
        private String publish_time;
        private String publisher;
        private String res_count;
        private String series;
        /**
         * Null when the reply has no urls object; its four parts are separate strings, and nothing
         * in this class joins them.
         */
        private UrlsBean urls;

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

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getDown_times() {
            return down_times;
        }

        public String getFolio() {
            return folio;
        }

        public String getIsbn() {
            return isbn;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPublish_time() {
            return publish_time;
        }

        public String getPublisher() {
            return publisher;
        }

        public void setPublisher(String publisher) {
            this.publisher = publisher;
        }

        public String getRes_count() {
            return res_count;
        }

        public String getSeries() {
            return series;
        }

        public UrlsBean getUrls() {
            return urls;
        }

        /**
         * Four URL parts, head and body1 to body3, each read-only and null when the reply omits
         * it.
         */
        public static class UrlsBean {
            private String head;
            private String body1;
            private String body2;
            private String body3;

            public String getHead() {
                return head;
            }

            public String getBody1() {
                return body1;
            }

            public String getBody2() {
                return body2;
            }

            public String getBody3() {
                return body3;
            }
        }
    }
}
