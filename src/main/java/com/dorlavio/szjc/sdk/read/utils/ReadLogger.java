/*
 * Writes a reading event to logcat with its id and type, and passes only eventId and label on to
 * AnalyticsLogger. logEvent and logRead do exactly what log does.
 */
package com.dorlavio.szjc.sdk.read.utils;

import android.util.Log;

import com.velvalix.frame.analytics.AnalyticsLogger;

/**
 * Reading events (a book opened, a resource downloaded or opened) for the analytics log, with the
 * book or resource id and its type.
 */
public class ReadLogger {

    public static void log(String eventId, String label, String id, String type) {
        Log.d("ReadLogger", eventId + " " + label + " id=" + id + " type=" + type);
        AnalyticsLogger.logEvent(eventId, label);
    }

    public static void logEvent(String eventId, String label, String id, String type) {
        log(eventId, label, id, type);
    }

    public static void logRead(String eventId, String label, String id, String type) {
        log(eventId, label, id, type);
    }
}
