/*
 * Null-tolerant string checks.
 */
package com.velvalix.frame.util;

/** Text checks: empty = null or ""; blank = empty or only whitespace. */
public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // trim strips leading and trailing characters at or below the space character, so a
        // tab-only string counts as blank.
        return s == null || s.trim().isEmpty();
    }
}
