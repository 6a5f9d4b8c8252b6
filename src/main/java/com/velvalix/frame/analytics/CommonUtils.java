/*
 * Small helpers for analytics records: the manifest channel, a hardware id built from build
 * fields, a permission check and an MD5 hash.
 */
package com.velvalix.frame.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.MessageDigest;

public class CommonUtils {

	/**
	 * The meta-data "CHANNEL" of the application in the manifest, or "".
	 */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object channel = info.metaData == null ? null : info.metaData.get("CHANNEL");
			// Any meta-data type is turned into text, e.g. an integer 5 becomes "5". A missing key
			// or any exception gives "".
			return channel == null ? "" : channel.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getHardwareId(Context context) {
		// A plain concatenation with no separator, so every device of the same maker, model,
		// hardware and board gets the same id.
		return Build.MANUFACTURER + Build.MODEL + Build.HARDWARE + Build.BOARD;
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * MD5 of the text as 32 lower-case hex digits.
	 */
	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			// & 0xff makes each byte non-negative so it prints as two digits, e.g. byte -1 becomes
			// ff.
			for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
