/*
 * Screen helpers: tablet detection by smallest width, the current screen size in pixels, and
 * tinting a drawable through DrawableCompat.
 */
package com.dorlavio.szjc.sdk.read.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Tablet or phone (the screens pick their layouts by it), screen size and icon tinting.
 */
public class TabletChecker {

    /** A screen at least 600dp wide on its short side. */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device gets the same answer in
        // portrait and landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        // Width and height follow the current orientation, so they swap when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The drawable tinted with the colours (it is wrapped, so the original stays as it was). */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }

    public static Drawable tint(Drawable drawable, ColorStateList colors) {
        return tintDrawable(drawable, colors);
    }
}
