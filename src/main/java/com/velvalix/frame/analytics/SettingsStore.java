/*
 * One process-wide instance over a private preferences file, created on the first getInstance.
 * Values written through the setters persist across launches, and until then the getters return
 * fixed defaults. Several getters do not read the file at all and return build, device or fixed
 * values instead.
 */
package com.velvalix.frame.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.velvalix.frame.baseui.kit.AppKit;

/**
 * Analytics settings: the app key, the token, and the upload rules the token reply sets. Kept in
 * the preferences "analytics_settings".
 */
public class SettingsStore {

	private static SettingsStore instance;

	private final Context context;
	private final SharedPreferences prefs;

	private SettingsStore(Context context) {
		// Keeps the application context so the singleton does not hold an activity. A context that
		// has none is kept as given.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		prefs = this.context.getSharedPreferences("analytics_settings", Context.MODE_PRIVATE);
	}

	public static synchronized SettingsStore getInstance(Context context) {
		// Only the first caller's context is used; contexts passed later are ignored.
		if (instance == null) {
			instance = new SettingsStore(context);
		}
		return instance;
	}

	public void setAppKey(String appKey) {
		prefs.edit().putString("app_key", appKey).apply();
	}

	public String getAppKey() {
		return prefs.getString("app_key", "");
	}

	/** The key the token is asked for with: the app key. */
	public String getAccessKey() {
		return getAppKey();
	}

	public String getCachedToken() {
		return prefs.getString("token", "");
	}

	public void saveToken(String token) {
		prefs.edit().putString("token", token).apply();
	}

	public String getUploadUrl() {
		return prefs.getString("upload_url", "");
	}

	public void setUploadUrl(String url) {
		prefs.edit().putString("upload_url", url).apply();
	}

	/** Milliseconds between uploads (30 s until a token reply sets it). */
	public long getUploadInterval() {
		return prefs.getLong("upload_interval", 30000L);
	}

	public void setUploadInterval(long millis) {
		prefs.edit().putLong("upload_interval", millis).apply();
	}

	/** 0: the queue is dropped after any readable reply; else only after a success reply. */
	public int getAcks() {
		// Defaults to 1, so until a reply sets it the queue is dropped only after a success reply.
		return prefs.getInt("acks", 1);
	}

	public void setAcks(int acks) {
		prefs.edit().putInt("acks", acks).apply();
	}

	/** How many records are queued before an upload sends them. */
	public int getBatchCount() {
		// Stored values below 1, e.g. 0 or -3, read as 1, so at least one record must be queued.
		return Math.max(1, prefs.getInt("batch_count", 1));
	}

	public void setBatchCount(int count) {
		prefs.edit().putInt("batch_count", count).apply();
	}

	public void setBatchInterval(int millis) {
		prefs.edit().putInt("batch_interval", millis).apply();
	}

	public String getAppVersion() {
		return AppKit.VersionUtils.getVersionName(context);
	}

	public String getDeviceToken() {
		return DeviceUtils.getUniqueId();
	}

	public String getOsBuild() {
		return Build.VERSION.RELEASE;
	}

	public String getProtocolVersion() {
		return "2";
	}

	/** Connect and read timeout of the analytics posts, in milliseconds. */
	public int getRequestOption() {
		return 15000;
	}
}
