/*
 * Exposes only the time value of a web command, kept as a string rather than a number.
 */
package com.dorlavio.szjc.simple.bean;

/**
 * 网页通过 prompt 发来的命令，如护眼页的 {"command":"timeValue","time":"45"}
 */
public class WebCommandBean {
    private String time;

    public String getTime() {
        return time;
    }
}
