/*
 * Plain holder for the four splash ad values, filled through its setters and printed together by
 * toString.
 */
package com.velvalix.frame.guide.model;

/**
 * The splash ad: its picture (url), the page it opens (adDetailsUrl), its type and whether it can
 * be tapped.
 */
public class AdInfo {

    private int type;
    private boolean touch;
    private String url;
    private String adDetailsUrl;

    public void setType(int type) {
        this.type = type;
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAdDetailsUrl(String adDetailsUrl) {
        this.adDetailsUrl = adDetailsUrl;
    }

    /**
     * Unset strings print as null, and unset numbers and flags print as 0 and false, from the
     * field defaults.
     */
    @Override
    public String toString() {
        return "AdInfo{type=" + type + ", touch=" + touch + ", url=" + url + ", adDetailsUrl=" + adDetailsUrl + "}";
    }
}
