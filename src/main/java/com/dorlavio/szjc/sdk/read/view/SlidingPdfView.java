/*
 * A RelativeLayout that hands its touch decisions to two pluggable callbacks. InterceptListener
 * decides whether the layout takes events away from its children. TouchListener is shown every
 * event that reaches the layout itself.
 */
package com.dorlavio.szjc.sdk.read.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SlidingPdfView extends RelativeLayout {

    private TouchListener touchListener;
    private InterceptListener interceptListener;
    public SlidingPdfView(Context context) {
        super(context);
    }

    public SlidingPdfView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingPdfView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no intercept listener set, nothing is intercepted and all events go on to the
        // children.
        if(interceptListener!=null){
            return interceptListener.intercept(ev);
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch listener's return value is ignored; the result comes from RelativeLayout's
        // default handling. A TouchListener must be set before any event reaches this view.
        touchListener.touch(event);
        return super.onTouchEvent(event);
    }

    public void setOnTouchEventListener(TouchListener listener){
        touchListener = listener;
    }


    public void setInterceptTouchEvent(InterceptListener listener){
        interceptListener = listener;
    }

    public interface TouchListener{
        boolean touch(MotionEvent event);
    }

    public interface InterceptListener{
        boolean intercept(MotionEvent event);
    }
}
