/*
 * Maps the book detail reply onto plain fields: the book, its chapter list, a preview string and
 * the nested FileMobie for the PDF. Only textbook can be replaced after parsing; the other fields
 * are read-only here. FileMobie keeps the path, a size held as a long so large values fit, and the
 * server modify time as an unparsed string.
 */
package com.dorlavio.szjc.sdk.bean;

import java.util.List;

/**
 * Reply of the book detail (tById.json): the book, its chapters, cover and PDF file.
 */
public class JsonTotalBean {
    private BookBean textbook;
    private List<ChapterBean> chapterList;
    private String preview;
    private FileMobie fileMobie;

    public BookBean getTextbook() {
        return textbook;
    }

    public void setTextbook(BookBean textbook) {
        this.textbook = textbook;
    }

    public List<ChapterBean> getChapterList() {
        return chapterList;
    }

    public String getPreview() {
        return preview;
    }

    public FileMobie getFileMobie() {
        return fileMobie;
    }

    /** The book's PDF file on the storage hosts. */
    public static class FileMobie {
        private String path;
        private long size;
        private String s_modify_time;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getS_modify_time() {
            return s_modify_time;
        }

        public void setS_modify_time(String s_modify_time) {
            this.s_modify_time = s_modify_time;
        }
    }
}
