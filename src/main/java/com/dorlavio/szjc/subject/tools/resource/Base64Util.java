/*
 * Encodes raw bytes with no line breaks, so the result fits in one field value.
 */
package com.dorlavio.szjc.subject.tools.resource;

import android.util.Base64;

/** Base64 of a file's bytes for the ggbBase64 field of ggb_index.html, on one line. */
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
