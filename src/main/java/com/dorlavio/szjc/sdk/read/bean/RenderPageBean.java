/*
 * A plain holder for one queued render request, the bitmap slot number and the page number, filled
 * through its setters; both start at 0.
 */
package com.dorlavio.szjc.sdk.read.bean;

/**
 * A queued page render: which bitmap slot it fills and which page.
 */
public class RenderPageBean {
    private int bitmapType;
    private int pageInt;

    public int getBitmapType() {
        return bitmapType;
    }

    public void setBitmapType(int bitmapType) {
        this.bitmapType = bitmapType;
    }

    public int getPageInt() {
        return pageInt;
    }

    public void setPageInt(int pageInt) {
        this.pageInt = pageInt;
    }
}
