// Stand-in for the PDF SDK's affine matrix (the PDF renderer SDK is not served by any registry).
// Maps a PDF page point (x, y) to (a*x + c*y + e, b*x + d*y + f).
package com.zaltero.sdk.common.fxcrt;

public class Matrix2D {
    final float a, b, c, d, e, f;

    public Matrix2D(float a, float b, float c, float d, float e, float f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    /** Maps the PDF rectangle [0, 0, width, height] and returns its device bounds (l, t, r, b). */
    public android.graphics.RectF mapPageBox(float width, float height) {
        float[] xs = {e, a * width + e, c * height + e, a * width + c * height + e};
        float[] ys = {f, b * width + f, d * height + f, b * width + d * height + f};
        android.graphics.RectF r = new android.graphics.RectF(xs[0], ys[0], xs[0], ys[0]);
        for (int i = 1; i < 4; i++) {
            r.union(xs[i], ys[i]);
        }
        return r;
    }
}
