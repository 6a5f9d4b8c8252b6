/*
 * Static wrappers over android.util.Log that gate debug and info output on one public flag.
 */
package com.velvalix.frame.utils.log;

import android.util.Log;

/**
 * The framework's one static logger (tag, message), written to logcat. Debug-level calls
 * (debug/d/log/info) are written only while debugEnabled is set; errors always are.
 */
public class Logger {
    /**
     * A plain static field read on every call, so a change takes effect from the next log call.
     */
    public static boolean debugEnabled = false;

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into the text null.
        if (debugEnabled) Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (debugEnabled) Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        // Not gated by debugEnabled, so errors reach logcat in every build.
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
