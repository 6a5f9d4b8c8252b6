/*
 * Carries one picture address as a string, with no check of its form.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * One picture of an online gallery resource.
 */
public class ImagesUrlBean {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
