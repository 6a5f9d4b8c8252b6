/*
 * Draws a rounded track, green when on and grey when off, with a white knob at the right or left
 * end. The view is its own click listener, so each tap flips the state, redraws the view and then
 * reports the new value.
 */
package com.dorlavio.szjc.simple.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滑动开关：点击切换开/关，切换后通知 SlideListener；setState 只改显示，不通知。
 */
public class SlideSwitch extends View implements View.OnClickListener {

    public interface SlideListener {
        void onSlideStateChecked(boolean checked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean isOpen;
    private SlideListener listener;

    public SlideSwitch(Context context) {
        this(context, null);
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setState(boolean isOpen) {
        this.isOpen = isOpen;
        invalidate();
    }

    public void setSlideListener(SlideListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The state changes before the listener is called, so the listener receives the value
        // already on screen.
        setState(!isOpen);
        if (listener != null) {
            listener.onSlideStateChecked(isOpen);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the height, so the track ends are semicircles. With h = 40, r is 20
        // and the knob, of radius 17, is centred at x = 20 or w - 20.
        float w = getWidth(), h = getHeight(), r = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(isOpen ? Color.parseColor("#2EAD89") : Color.parseColor("#BDBDBD"));
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(isOpen ? w - r : r, r, r - 3, paint);
    }
}
