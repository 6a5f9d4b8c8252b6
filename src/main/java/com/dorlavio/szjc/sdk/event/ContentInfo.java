/*
 * Pairs a position with a PepContent. Both are private and read through getters, and nothing in
 * this class assigns them.
 */
package com.dorlavio.szjc.sdk.event;

import com.dorlavio.szjc.sdk.bean.PepContent;

public class ContentInfo {
    public int getPosition() {
        return position;
    }


    public PepContent getContent() {
        return content;
    }

    private int position;
    private PepContent content;
}
