/*
 * Static helpers over the app's default SharedPreferences, fetched anew on each call. Getters
 * return the given default when the key is missing, and they throw ClassCastException if the key
 * holds a value of another type.
 */
package com.dorlavio.szjc.simple.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {

  public static boolean getBoolean2(Context context, String key, boolean defaultValue) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    return sp.getBoolean(key, defaultValue);
  }

  public static String getString2(Context context, String key, String defaultValue) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    return sp.getString(key, defaultValue);
  }

  public static int getInt2(Context context, String key, int defaultValue) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    return sp.getInt(key, defaultValue);
  }

  public static void putBoolean2(Context context, String key, boolean value) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    // apply() updates the in-memory copy at once and writes to disk in the background, so a read
    // right after a put already sees the new value.
    sp.edit().putBoolean(key, value).apply();
  }

  public static void putInt2(Context context, String key, int value) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    sp.edit().putInt(key, value).apply();
  }

  public static void putString2(Context context, String key, String value) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    // Passing null as the value removes the key, so a later getString2 returns its default.
    sp.edit().putString(key, value).apply();
  }

}
