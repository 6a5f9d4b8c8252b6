/*
 * Reads and writes boolean flags in one private preferences file, looked up afresh from the
 * application context on every call.
 */
package com.velvalix.frame.storage.prefs;

import android.content.Context;

import com.velvalix.frame.baseui.mvp.View.BaseApplication;

/** Boolean flags of the app, kept in the shared preferences "preference_store". */
public class PreferenceStore {
    private static android.content.SharedPreferences prefs() {
        return BaseApplication.getAppContext().getSharedPreferences("preference_store", Context.MODE_PRIVATE);
    }

    public static boolean get(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void put(String key, boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after a put sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }
}
