/*
 * Holds a periodical id with its periodical and resource version numbers; both versions are ints
 * that stay 0 until set and have only getters.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * One entry of periodical_vertion.json: the current versions of a periodical.
 */
public class QiKanVersionBean {
    private String id;
    private int periodical_vertion;
    private int resources_vertion;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPeriodical_vertion() {
        return periodical_vertion;
    }

    public int getResources_vertion() {
        return resources_vertion;
    }
}
