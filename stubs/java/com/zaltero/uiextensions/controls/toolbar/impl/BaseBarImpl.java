// Stand-in for the PDF UI kit's toolbar (the PDF SDK and its UI kit are not served by any
// registry): a LinearLayout with three groups, start (LT), middle and end (RB).
package com.zaltero.uiextensions.controls.toolbar.impl;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaltero.uiextensions.controls.toolbar.BaseBar;
import com.zaltero.uiextensions.controls.toolbar.IBaseItem;

public class BaseBarImpl implements BaseBar {
    protected final Context mContext;
    /** Space between neighbouring items, in pixels. */
    protected int mDefaultSpace;
    protected boolean mSpreadCenter;
    private final LinearLayout root;
    private final LinearLayout start;
    private final LinearLayout center;
    private final LinearLayout end;
    private boolean interceptTouch = true;
    private String name;

    public BaseBarImpl(Context context) {
        mContext = context;
        mDefaultSpace = dip2px(5);
        root = new LinearLayout(context);
        start = new LinearLayout(context);
        center = new LinearLayout(context);
        end = new LinearLayout(context);
        root.addView(start);
        root.addView(center);
        root.addView(end);
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return interceptTouch;
            }
        });
        setOrientation(HORIZONTAL);
    }

    protected int dip2px(int dip) {
        return Math.round(dip * mContext.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean addView(IBaseItem item, TB_Position position) {
        if (item == null || item.getContentView() == null) {
            return false;
        }
        LinearLayout group = position == TB_Position.Position_LT ? start
                : position == TB_Position.Position_RB ? end : center;
        View view = item.getContentView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        boolean horizontal = root.getOrientation() == LinearLayout.HORIZONTAL;
        boolean spread = mSpreadCenter && group == center;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                spread && horizontal ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                spread && !horizontal ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, spread ? 1 : 0);
        lp.gravity = Gravity.CENTER;
        if (group.getChildCount() > 0 && !spread) {
            if (horizontal) {
                lp.leftMargin = mDefaultSpace;
            } else {
                lp.topMargin = mDefaultSpace;
            }
        }
        group.addView(view, lp);
        return true;
    }

    @Override
    public View getContentView() {
        return root;
    }

    @Override
    public void setBackgroundColor(int color) {
        root.setBackgroundColor(color);
    }

    @Override
    public void setInterceptTouch(boolean intercept) {
        interceptTouch = intercept;
    }

    @Override
    public void setItemSpace(int space) {
        mDefaultSpace = space;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void setOrientation(int orientation) {
        boolean horizontal = orientation == HORIZONTAL;
        int o = horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
        root.setOrientation(o);
        root.setGravity(Gravity.CENTER);
        for (LinearLayout group : new LinearLayout[]{start, center, end}) {
            group.setOrientation(o);
            group.setGravity(Gravity.CENTER);
            boolean middle = group == center;
            group.setLayoutParams(new LinearLayout.LayoutParams(
                    horizontal ? (middle ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT) : ViewGroup.LayoutParams.MATCH_PARENT,
                    horizontal ? ViewGroup.LayoutParams.MATCH_PARENT : (middle ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT),
                    middle ? 1 : 0));
        }
    }
}
