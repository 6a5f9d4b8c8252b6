/*
 * Packs the id and the three version values of one local book; the fields are set once in the
 * constructor and have no getters or setters.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * One book of an update check (tb_list): id and the versions held on the device.
 */
public class CheckBook {
    private String id;
    private int tb_version;
    private int res_version;
    private String ex_content_version;

    public CheckBook(String id, int tb_version, int res_version, String ex_content_version) {
        this.id = id;
        this.tb_version = tb_version;
        this.res_version = res_version;
        this.ex_content_version = ex_content_version;
    }
}
