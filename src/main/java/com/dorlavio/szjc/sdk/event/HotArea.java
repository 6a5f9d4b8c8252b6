package com.dorlavio.szjc.sdk.event;

import android.graphics.RectF;

/**
 * A resource area on the page: its bounds, its content (label) and what happened to it (index).
 */
public class HotArea {
    private RectF bounds;
    private String label;
    private int index;

    public HotArea(RectF bounds, String label, int index) {
        this.bounds = bounds;
        this.label = label;
        this.index = index;
    }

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
