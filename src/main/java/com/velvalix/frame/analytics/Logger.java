/*
 * Prefixes each line with the caller's simple class name, e.g. "ReportSender: sent". Error and
 * exception lines are written whatever debugEnabled holds.
 */
package com.velvalix.frame.analytics;

import android.util.Log;

/**
 * The analytics' log; debug lines only when AnalyticsLogger was started with debug on.
 */
public class Logger {

	static boolean debugEnabled = false;

	public static void debug(String tag, Class<?> from, String message) {
		if (debugEnabled) Log.d(tag, from.getSimpleName() + ": " + message);
	}

	public static void error(String tag, Class<?> from, String message) {
		Log.e(tag, from.getSimpleName() + ": " + message);
	}

	public static void exception(String tag, Exception e) {
		Log.e(tag, String.valueOf(e), e);
	}
}
