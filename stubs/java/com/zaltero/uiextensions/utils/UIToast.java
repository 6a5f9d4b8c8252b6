// Stand-in for the PDF UI kit's toast helper (the PDF SDK and its UI kit are not served by any
// registry): shows a short Android toast, replacing the one still showing.
package com.zaltero.uiextensions.utils;

import android.content.Context;
import android.widget.Toast;

public class UIToast {
    private static UIToast instance;
    private final Context context;
    private Toast toast;

    private UIToast(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UIToast getInstance(Context context) {
        if (instance == null) {
            instance = new UIToast(context);
        }
        return instance;
    }

    public void show(String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
