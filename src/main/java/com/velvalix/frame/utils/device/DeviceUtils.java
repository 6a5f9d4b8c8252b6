/*
 * Returns one device id per process, worked out on the first call and cached in a static field
 * under the class lock. Later calls return the cached value without reading Settings or
 * preferences again.
 */
package com.velvalix.frame.utils.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * The id this device is known by to the servers: ANDROID_ID, or where the platform gives none a
 * random id made once and kept in the preferences "device_id".
 */
public class DeviceUtils {
    private static String deviceId;

    public static synchronized String getDeviceId(Context context) {
        if (deviceId != null) return deviceId;
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Where the platform returns a null or empty ANDROID_ID, a stored random id takes its
        // place.
        if (id == null || id.isEmpty()) {
            SharedPreferences p = context.getApplicationContext().getSharedPreferences("device_id", Context.MODE_PRIVATE);
            id = p.getString("id", null);
            if (id == null) {
                // A random UUID with its dashes removed: 32 hex characters.
                id = UUID.randomUUID().toString().replace("-", "");
                // Saved so later processes reuse the same id instead of making a new one.
                p.edit().putString("id", id).apply();
            }
        }
        deviceId = id;
        return id;
    }
}
