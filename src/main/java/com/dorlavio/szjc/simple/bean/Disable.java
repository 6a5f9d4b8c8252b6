/*
 * Plain holder for a name and an integer isDisplay value, set and read through accessors with no
 * checks.
 */
package com.dorlavio.szjc.simple.bean;

public class Disable {

    private int isDisplay;
    private String name;

    public void setIsDisplay(int isDisplay) {
        this.isDisplay = isDisplay;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsDisplay() {
        return isDisplay;
    }

    public String getName() {
        return name;
    }
}
