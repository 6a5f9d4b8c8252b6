package com.dorlavio.szjc.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The dimmed overlay a resource is dragged over: once a position is set it draws cross hairs
 * through it, showing where the resource will land on the page.
 */
public class GraticuleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 marks that no position is set; any negative coordinate hides the cross hairs.
     */
    private float x = -1;
    private float y = -1;

    public GraticuleView(Context context) {
        this(context, null);
    }

    public GraticuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * The new position appears on the next draw; this method does not request one, so the view
     * must be invalidated for it to show.
     */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (x < 0 || y < 0) return;
        canvas.drawLine(0, y, getWidth(), y, paint);
        canvas.drawLine(x, 0, x, getHeight(), paint);
    }
}
