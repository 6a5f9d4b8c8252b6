/*
 * Each method returns true when it consumed the event; the page view hands that result back to its
 * gesture detector.
 */
package com.velvalix.frame.pdf.listener;

import android.view.MotionEvent;

/**
 * Taps on the page that no tool, annotation or handler has taken.
 */
public interface TapGestureListener {
    boolean onSingleTapConfirmed(MotionEvent e);

    boolean onDoubleTap(MotionEvent e);

    boolean onDoubleTapEvent(MotionEvent e);
}
