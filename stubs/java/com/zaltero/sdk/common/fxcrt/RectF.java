// Stand-in for the PDF SDK's rectangle in PDF page space (the PDF renderer SDK is not served by any
// registry). PDF space: points, y grows upwards, so top >= bottom.
package com.zaltero.sdk.common.fxcrt;

public class RectF {
    private final float left;
    private final float bottom;
    private final float right;
    private final float top;

    public RectF(float left, float bottom, float right, float top) {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }

    public float getLeft() {
        return left;
    }

    public float getBottom() {
        return bottom;
    }

    public float getRight() {
        return right;
    }

    public float getTop() {
        return top;
    }
}
