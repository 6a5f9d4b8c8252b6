/*
 * Tells tablets from phones by the size class of the screen layout alone, not by pixels or
 * density.
 */
package com.dorlavio.szjc.simple.utils;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {

    /**
     * 屏幕尺寸为 large 及以上时视为平板
     */
    public static boolean isTabletDevice(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
