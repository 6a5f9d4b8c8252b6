/*
 * Pairs a book id and version string, read through accessors, with public tb_id and renew fields
 * that callers set directly; renew is false until set.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * One book of an update check reply.
 */
public class UpdateBean {
    private String id;
    private String version;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String tb_id;
    public boolean renew;
}
