/*
 * Tracks a touch from ACTION_DOWN. Until the finger moves farther than the system touch slop,
 * events go to ImageView, so a still tap becomes a click. Past the slop, the view follows the
 * finger, clamped inside its parent, and the rest of the gesture is swallowed, including
 * ACTION_UP, so no click fires.
 */
package com.dorlavio.szjc.sdk.read.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * A floating button that can be dragged anywhere inside its parent; a touch that does not move
 * is a click.
 */
public class DragFloatActionButton extends ImageView {
    private final int touchSlop;
    private float downRawX, downRawY, startX, startY;
    private boolean dragging;

    public DragFloatActionButton(Context context) {
        this(context, null);
    }

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setClickable makes ImageView claim ACTION_DOWN, so this view keeps receiving the MOVE
        // and UP events of the gesture.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves during the drag,
                // which would shift any coordinates taken relative to it.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = getX();
                startY = getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    // Clearing the pressed state stops the button looking pressed once the touch
                    // has become a drag.
                    setPressed(false);
                }
                if (dragging) {
                    View parent = (View) getParent();
                    // Example: with a parent 1080 wide, a button 120 wide, start x 1000 and dx 50,
                    // x becomes min(960, 1050) = 960. A parent narrower than the button pins it at
                    // 0.
                    setX(Math.max(0, Math.min(parent.getWidth() - getWidth(), startX + dx)));
                    setY(Math.max(0, Math.min(parent.getHeight() - getHeight(), startY + dy)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    setPressed(false);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
