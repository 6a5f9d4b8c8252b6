/*
 * Pairs a PointF with an int index; both are public and set by the constructor.
 */
package com.dorlavio.szjc.sdk.event;

import android.graphics.PointF;

public class PointIndex {
    public PointIndex(PointF point, int i) {
        this.point = point;
        index = i;
    }

    public PointF point;
    public int index;
}
