/*
 * Reads the running app's version from the package manager entry for the app's own package name.
 */
package com.velvalix.frame.baseui.kit;

import android.content.Context;

public class AppKit {

    public static class VersionUtils {

        /**
         * The app's versionName, or "" when the package can't be read.
         */
        public static String getVersionName(Context context) {
            try {
                // Any failure, such as the package not being found, and a null versionName both
                // yield the empty string instead of an exception.
                String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                return name == null ? "" : name;
            } catch (Exception e) {
                return "";
            }
        }
    }

    /** The same as VersionUtils. */
    public static class VersionInfo extends VersionUtils {
    }
}
