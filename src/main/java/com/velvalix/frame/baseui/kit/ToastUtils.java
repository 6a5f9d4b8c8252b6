/*
 * Shows a short toast centred on screen, but only when called on the main thread. Calls from any
 * other thread are dropped silently.
 */
package com.velvalix.frame.baseui.kit;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast工具类
 */

public class ToastUtils {

    public static void show(Context context, CharSequence message) {
        if (ThreadUtils.isMainThread()) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
