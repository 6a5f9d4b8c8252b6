package com.dorlavio.szjc.sdk.event;

import android.graphics.RectF;

/**
 * No member here assigns the fields, so the getters return their Java defaults.
 */
public class HotArea {
    private RectF bounds;
    private String label;
    private int index;

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public RectF getBounds() {
        return bounds;
    }
}
