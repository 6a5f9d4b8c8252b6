/*
 * Formats millisecond timestamps as "yyyy-MM-dd HH:mm:ss" in the default locale and time zone, and
 * reads the year through a Calendar in the default time zone. formatDate and formatTime return the
 * same string as format.
 */
package com.dorlavio.szjc.sdk.read.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times of the user's resources and annotation files, in the server's form "yyyy-MM-dd HH:mm:ss"
 * (DateUtil.isAfter compares them in that form).
 */
public class DateUtils {

    public static String format(long millis) {
        // A new SimpleDateFormat is made per call, since one instance is not safe to share between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    public static String formatDate(long millis) {
        return format(millis);
    }

    public static String formatTime(long millis) {
        return format(millis);
    }

    public static int getYear(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR);
    }
}
