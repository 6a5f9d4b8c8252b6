/*
 * Converts between dp and pixels using the sdk context's display metrics, read on every call so a
 * changed configuration is picked up. Both accessors return one shared instance that holds no
 * state.
 */
package com.dorlavio.szjc.sdk.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.dorlavio.szjc.sdk.SzjcSdk;

/**
 * dp/px conversion with the display metrics of the sdk context; getDisplay and getInstance give
 * the same object.
 */
public class ScreenUtil {
    private static final ScreenUtil instance = new ScreenUtil();

    public static ScreenUtil getInstance() {
        return instance;
    }

    public static ScreenUtil getDisplay() {
        return instance;
    }

    private static DisplayMetrics metrics() {
        return SzjcSdk.getContext().getResources().getDisplayMetrics();
    }

    public int dp2px(float dp) {
        // Rounds to the nearest pixel: 10dp at density 2.75 is 27.5, and adding 0.5 gives 28.
        return (int) (dp * metrics().density + 0.5f);
    }

    public float px2dp(int px) {
        return px / metrics().density;
    }

    /** A screen at least 600dp wide on its short side. */
    public boolean isPad() {
        Configuration c = SzjcSdk.getContext().getResources().getConfiguration();
        return c.smallestScreenWidthDp >= 600;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the platform's status bar dimension by name and gives 0 when it is not defined.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
