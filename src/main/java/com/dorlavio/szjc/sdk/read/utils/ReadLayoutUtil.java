/*
 * Pads views by the display cutout's safe insets, only on API 28 and above, where DisplayCutout
 * exists. bindLayout keeps the root padded on every insets dispatch, while adjustLayout and
 * applyLayout pad a panel once from the window's current insets.
 */
package com.dorlavio.szjc.sdk.read.utils;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

/**
 * Keeps the reader's full-screen views (the reading view and its side panels) clear of a display
 * cutout: each gets the cutout's safe insets as padding.
 */
public class ReadLayoutUtil {

    public static void bindLayout(Activity activity, ViewGroup root) {
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                pad(v, insets.getDisplayCutout());
                // Insets are returned unconsumed, so the root's children still receive them.
                return insets;
            }
        });
    }

    /** Pads a panel by the cutout of the activity's window. */
    public static void adjustLayout(Activity activity, ViewGroup panel) {
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // Root insets are null until the decor view is attached, so an early call leaves the panel
        // as it is.
        if (insets != null) {
            pad(panel, insets.getDisplayCutout());
        }
    }

    public static void applyLayout(Activity activity, ViewGroup panel) {
        adjustLayout(activity, panel);
    }

    private static void pad(View v, DisplayCutout cutout) {
        if (cutout != null) {
            // The safe insets replace any padding the view had; without a cutout the existing
            // padding is left unchanged.
            v.setPadding(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        }
    }
}
