/*
 * Extends PopupWindow with different drop-down placement on API 24 and later, one-call setup, and
 * helpers that show it at the bottom or just above a view. set configures a focusable, full-size
 * window that closes on an outside touch and returns this so a show call can follow. The showAtUp
 * variants measure the content to place the window above a parent.
 */
package com.dorlavio.szjc.simple.utils.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dorlavio.szjc.simple.R;

public class FixNPopWindow extends PopupWindow {
    @Override
    public void showAsDropDown(View anchor) {
        // API 24 及以上：弹窗高度取锚点下方到屏幕底部的剩余高度
        if (Build.VERSION.SDK_INT >= 24) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            // Height is whatever lies between the anchor's visible bottom and the screen bottom.
            // On a 1920-pixel screen with the anchor bottom at 300, the window gets 1620,
            // replacing the MATCH_PARENT height from set.
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);

        }
        super.showAsDropDown(anchor);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        // 适配 API 24
        if ( Build.VERSION.SDK_INT == 24) {
            int[] location = {0, 0};
            anchor.getLocationInWindow(location);
            // Places the window by hand at the anchor's bottom in window coordinates plus yoff. An
            // anchor top of 200, a height of 50 and yoff 10 give y = 260.
            showAtLocation(anchor, 0, xoff, location[1] + anchor.getHeight() + yoff);
        } else {
            super.showAsDropDown(anchor, xoff, yoff);
        }
    }


    public FixNPopWindow set(View contentView, Context context){
        setTouchable(true);
        setOutsideTouchable(true);
        setContentView(contentView);
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // A background drawable is set along with outside touchability.
        setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.rc_shape_bg_gray_popupwindow));
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                FixNPopWindow.this.dismiss();
            }
        });

        setTouchInterceptor(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An outside touch closes the window and is consumed here.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    FixNPopWindow.this.dismiss();
                    return true;
                }
                return false;
            }
        });
        return this;
    }

    public void showAtBottom(View parent) {
        FixNPopWindow.this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        // Pushes the current settings to the window that is now showing.
        update();
    }

    /**
     * 设置向上滑出弹窗偏移
     * @param parent	参考的View
     * @param context   根据活动Activity 获取上下文信息
     * @param xoding	x 轴偏移
     * @param yoding        y 轴偏移
     */
    public void showAtUp(View parent ,Context context, int xoding ,int yoding) {
        // Measuring without limits gives the content's natural height, which is needed to put the
        // window's bottom at the parent's top.
        getContentView().measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        int windowWidth = getContentView().getMeasuredWidth();
        int height = getContentView().getMeasuredHeight();
        int[] location = new int[2];
        parent.getLocationOnScreen(location);//获取view的位置
        // The 21dp shift lets the window overlap the parent slightly. With parent top 800, content
        // height 300 and density 2, y is 800 - 300 + 42 = 542.
        int y = (int) dip2px(context, 21);
        showAtLocation(parent, Gravity.TOP, location[0] + xoding, location[1] - height
                + y + yoding);
        update();

    }

    /**
     * 设置向上滑出弹窗
     * @param parent	参考的View
     * @param context   根据活动Activity 获取上下文信息
     */
    public void showAtUp(View parent,Context context) {
        getContentView().measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        int windowWidth = getContentView().getMeasuredWidth();
        int height = getContentView().getMeasuredHeight();
        int[] location = new int[2];
        parent.getLocationOnScreen(location);//获取view的位置
        int y = (int) dip2px(context, 21);
        showAtLocation(parent, Gravity.NO_GRAVITY, location[0], location[1] - height
                + y);
        update();

    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     *
     * @param dpValue
     *            dp 值
     * @param context
     *            上下文信息
     * @return 对应的像素值
     */
    public static float dip2px(Context context, int dpValue) {
        // 获取像素密度
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 21dp at density 2.75 gives
        // 57.75 + 0.5, which becomes 58.
        return (int) (dpValue * scale + 0.5f);
    }
}
