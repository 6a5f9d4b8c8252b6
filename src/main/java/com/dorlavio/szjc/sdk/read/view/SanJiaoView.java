/*
 * Draws a filled white triangle over the whole view in onDraw. By default its base runs along the
 * bottom edge with the apex at the top centre; when the view's id is R.id.sanjiaoView2, the base
 * runs along the top edge with the apex at the bottom centre.
 */
package com.dorlavio.szjc.sdk.read.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The small triangle (三角) that points from a popup to its annotation: pointing up, or down
 * when its id is sanjiaoView2 (the arrow under the popup).
 */
public class SanJiaoView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SanJiaoView(Context context) {
        this(context, null);
    }

    public SanJiaoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // The direction is chosen by id alone, so a view with any other id always points up.
        boolean down = getId() == com.dorlavio.szjc.sdk.R.id.sanjiaoView2;
        Path path = new Path();
        if (down) {
            path.moveTo(0, 0);
            path.lineTo(w, 0);
            path.lineTo(w / 2f, h);
        } else {
            path.moveTo(0, h);
            path.lineTo(w, h);
            path.lineTo(w / 2f, 0);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
