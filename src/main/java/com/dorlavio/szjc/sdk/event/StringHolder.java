/*
 * Holds one public string, assigned from the constructor's name argument.
 */
package com.dorlavio.szjc.sdk.event;

public class StringHolder {
    public StringHolder(String name) {
        text = name;
    }

    public String text;
}
