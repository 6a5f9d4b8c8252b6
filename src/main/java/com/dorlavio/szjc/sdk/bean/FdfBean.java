/*
 * Holds one annotation file's name and its last-modified time as two plain strings; nothing here
 * parses or compares the time, so callers decide what it means.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * One annotation file of a book (TextBookAnnot.json entry).
 */
public class FdfBean {
    private String fdf_name;
    private String last_modify_time;

    public String getFdf_name() {
        return fdf_name;
    }

    public void setFdf_name(String fdf_name) {
        this.fdf_name = fdf_name;
    }

    public String getLast_modify_time() {
        return last_modify_time;
    }

    public void setLast_modify_time(String last_modify_time) {
        this.last_modify_time = last_modify_time;
    }
}
