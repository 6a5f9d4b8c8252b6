/*
 * Loads the bundled reader configuration from the app's assets as one UTF-8 string. Both public
 * readers go through readConfig, so they always return the same content.
 */
package com.dorlavio.szjc.sdk.util;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The reader configuration (ConfigBean as JSON): which buttons and panels the readers offer. It
 * ships with the app as assets/config.json. Search and the share entry of the "more" menu are off:
 * the readers hold no code for them (openSearch only listens for a cancel).
 */
public class ConfigFileUtil {

    /** Configuration of the book readers. */
    public static String readConfig(Activity activity) {
        try (InputStream in = activity.getAssets().open("config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Collects every byte before decoding, so a multi-byte character split across two 1 KB
            // chunks stays whole.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing or unreadable asset cannot be recovered from here, so the error is
            // rethrown unchecked.
            throw new IllegalStateException("assets/config.json", e);
        }
    }

    /** Configuration of the resource PDF reader: the same file, of which that reader reads only "back". */
    public static String readConfigJson(Activity activity) {
        return readConfig(activity);
    }
}
