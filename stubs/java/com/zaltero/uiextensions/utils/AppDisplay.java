// Stand-in for the PDF UI kit's display metrics helper (the PDF SDK and its UI kit are not served
// by any registry).
package com.zaltero.uiextensions.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AppDisplay {
    private final Context context;

    private AppDisplay(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AppDisplay getInstance(Context context) {
        return new AppDisplay(context);
    }

    private Point rawSize() {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealSize(size);
        } else {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            size.set(dm.widthPixels, dm.heightPixels);
        }
        return size;
    }

    public int getRawScreenWidth() {
        return rawSize().x;
    }

    public int getRawScreenHeight() {
        return rawSize().y;
    }

    /** Width for a text-edit dialog: 4/5 of the shorter screen side. */
    public int getUITextEditDialogWidth() {
        Point size = rawSize();
        return Math.min(size.x, size.y) * 4 / 5;
    }
}
