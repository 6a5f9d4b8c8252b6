/*
 * Holds one on/off flag per reader function plus the entries of the more menu, all read-only after
 * parsing.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * Which reader functions are offered (ConfigFileUtil reads it as JSON).
 */
public class ConfigBean {
    /**
     * Every flag is a primitive boolean, so a function whose key is missing is treated the same as
     * one set to false.
     */
    private boolean addBookMark;
    private boolean back;
    private boolean chapterOrMarkList;
    private boolean highLight;
    private boolean ink;
    private boolean more;
    private boolean note;
    private boolean resourceCatalog;
    private boolean search;
    private boolean showOrHideAnnot;
    private boolean sync;
    /**
     * Null when the configuration has no moreMenu object, so a caller must check it before reading
     * Share or transList.
     */
    private MoreMenu moreMenu;

    public boolean isAddBookMark() {
        return addBookMark;
    }

    public boolean isBack() {
        return back;
    }

    public boolean isChapterOrMarkList() {
        return chapterOrMarkList;
    }

    public boolean isHighLight() {
        return highLight;
    }

    public boolean isInk() {
        return ink;
    }

    public boolean isMore() {
        return more;
    }

    public boolean isNote() {
        return note;
    }

    public boolean isResourceCatalog() {
        return resourceCatalog;
    }

    public boolean isSearch() {
        return search;
    }

    public boolean isShowOrHideAnnot() {
        return showOrHideAnnot;
    }

    public boolean isSync() {
        return sync;
    }

    public MoreMenu getMoreMenu() {
        return moreMenu;
    }

    /** Entries of the reader's "more" menu. */
    public static class MoreMenu {
        /**
         * Public fields with no getters, read and written directly; Share is the only capitalised
         * name in the class.
         */
        public boolean Share;
        public boolean transList;
    }
}
