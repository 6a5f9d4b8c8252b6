/*
 * Converts between RectF and the comma-separated position stored in AnnotData; parse and encode
 * both do what toRectF does.
 */
package com.velvalix.frame.pdf.tree;

import android.graphics.RectF;

/**
 * An annotation's position as text, "left,top,right,bottom" in PDF page space (points, y up).
 */
public final class TreePosition {
    private TreePosition() {
    }

    /** The position of rect, or null for no rect. */
    public static String fromRect(RectF rect) {
        // Uses Float.toString, so 10f gives "10.0" and 10.5f gives "10.5"; toRectF reads either
        // back.
        return rect == null ? null : rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom;
    }

    /** The rect of a position, or null when it is missing or not four numbers. */
    public static RectF toRectF(String position) {
        if (position == null) {
            return null;
        }
        String[] v = position.split(",");
        // Any other count of parts, e.g. "1,2,3", gives null.
        if (v.length != 4) {
            return null;
        }
        try {
            return new RectF(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static RectF parse(String position) {
        return toRectF(position);
    }

    public static RectF encode(String path) {
        return toRectF(path);
    }
}
