/*
 * Null-or-empty checks for strings, lists and arrays, plus a plain null check; a string of spaces
 * counts as non-empty.
 */
package com.velvalix.frame.util;

import java.util.List;

public class EmptyUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.equals("");
    }

    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(Object[] o) {
        return o==null || o.length==0;
    }

    public static boolean isNull(Object o) {
        return o==null;
    }
}
