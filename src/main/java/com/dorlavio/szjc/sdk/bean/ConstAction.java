/*
 * Carries the id of a constant and, for a dependent list, the id of the constant it cascades from;
 * cascadeId has no setter.
 */
package com.dorlavio.szjc.sdk.bean;

/**
 * A constant picker request of the web book centre: the constant id, and the cascade id when the
 * list depends on another choice.
 */
public class ConstAction {
    private String id;
    private String cascadeId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCascadeId() {
        return cascadeId;
    }
}
