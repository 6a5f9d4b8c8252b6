/*
 * Holds package-private text read through getText; nothing in this class assigns it.
 */
package com.dorlavio.szjc.sdk.event;

public class TextValue {
    String text;

    public String getText() {
        return text;
    }
}
