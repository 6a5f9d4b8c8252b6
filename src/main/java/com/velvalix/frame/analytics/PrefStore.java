/*
 * A thin wrapper over one private preferences file. Writes use apply, so they return at once and
 * reach disk in the background, while reads see them immediately.
 */
package com.velvalix.frame.analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The analytics' own preferences ("analytics_prefs").
 */
public class PrefStore {

	private final SharedPreferences prefs;

	public PrefStore(Context context) {
		prefs = context.getSharedPreferences("analytics_prefs", Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}
}
