/*
 * Describes one resource placed on a book page: its id, title, file path, type number, turn-page
 * value, page number, a target page index and the page area as an android RectF. rectF has only a
 * getter and gotopageindex only a setter. flag is a public int that code reads and writes
 * directly, with no accessor.
 */
package com.dorlavio.szjc.sdk.bean;

import android.graphics.RectF;

/**
 * A resource placed on a book page, as the reader opens it.
 */
public class PepContent {
    private String id;
    private String title;
    private String filepath;
    private int restype;
    private String ex_turnpage;
    private int pageNum;
    private int gotopageindex;
    private RectF rectF;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public int getRestype() {
        return restype;
    }

    public void setRestype(int restype) {
        this.restype = restype;
    }

    public String getEx_turnpage() {
        return ex_turnpage;
    }

    public void setEx_turnpage(String ex_turnpage) {
        this.ex_turnpage = ex_turnpage;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setGotopageindex(int gotopageindex) {
        this.gotopageindex = gotopageindex;
    }

    public RectF getRectF() {
        return rectF;
    }

    /**
     * Defaults to 0; because it is public and mutable, every holder of this object sees the same
     * value.
     */
    public int flag;
}
