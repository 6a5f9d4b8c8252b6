/*
 * Wraps the resource list reply; the list holds ResourceBean entries and stays null until it is
 * set.
 */
package com.dorlavio.szjc.sdk.bean;

import java.util.List;

/**
 * Reply of the user resource list (ResList).
 */
public class MyResList {
    private List<ResourceBean> resList;

    public List<ResourceBean> getResList() {
        return resList;
    }

    public void setResList(List<ResourceBean> resList) {
        this.resList = resList;
    }
}
