/*
 * Static logging helpers that forward to android.util.Log only while the public, mutable DEBUG
 * flag is true. They use the fixed tag SIMICO, except the two-argument log, which takes its own
 * tag.
 */
package com.zalvobex.evaluatesdk.Utils;

import android.util.Log;

public class TLog {

	/**
	 * 是否显示日志
	 */
	public static boolean DEBUG = true;
	/**
	 * 日志全局的Tag标签
	 */
	public static final String LOG_TAG = "SIMICO";

	/**
	 * 记录分析信息
	 */
	public static void analytics(String message) {
		if (DEBUG) {
			Log.d(LOG_TAG, message);
		}
	}

	/**
	 * 记录错误日志数据
	 */
	public static void error(String message) {
		if (DEBUG) {
			// Concatenating with an empty string turns a null message into the text null, which
			// the other helpers do not do.
			Log.e(LOG_TAG, "" + message);
		}
	}

	/**
	 * 记录日志信息
	 */
	public static void log(String message) {
		if (DEBUG) {
			Log.i(LOG_TAG, message);
		}
	}

	/**
	 * 记录日志信息
	 */
	public static void log(String tag, String message) {
		if (DEBUG) {
			Log.i(tag, message);
		}
	}

	/**
	 * 记录日志信息
	 */
	public static void logv(String message) {
		if (DEBUG) {
			Log.v(LOG_TAG, message);
		}
	}

	/**
	 * 记录警告信息
	 */
	public static void warn(String message) {
		if (DEBUG) {
			Log.w(LOG_TAG, message);
		}
	}

}
