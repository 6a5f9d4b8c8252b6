/*
 * Holds one public string, taken from the constructor's group argument.
 */
package com.dorlavio.szjc.sdk.event;

public class NameHolder {
    public NameHolder(String group) {
        text = group;
    }

    public String text;
}
