// Stand-in for the PDF UI kit's resource helper (the PDF SDK and its UI kit are not served by any
// registry).
package com.zaltero.uiextensions.utils;

import android.content.Context;

public class AppResource {
    public static String getString(Context context, int id) {
        return context.getString(id);
    }
}
