/*
 * Static int accessors over one private preferences file, opened by name on each call.
 */
package com.velvalix.frame.data.prefs;

import android.content.Context;

/** Remembered positions and choices of the players, in the shared preferences "play_progress". */
public class PlayProgressStore {
    public static int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences("play_progress", Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        // apply writes to disk in the background, while a read right afterwards already sees the
        // new value in memory.
        context.getSharedPreferences("play_progress", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
