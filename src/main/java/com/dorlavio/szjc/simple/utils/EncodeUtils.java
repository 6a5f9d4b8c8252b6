/*
 * URL-encodes text in form style, so spaces become '+': "a b&c" gives "a+b%26c". Null input
 * returns null, and an unsupported encoding name returns the value unchanged.
 */
package com.dorlavio.szjc.simple.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncodeUtils {
    static final private String DEFAULT_URL_ENCODING = "UTF-8";

    static public String encodeUrl(String value) {
        return encodeUrl(value, DEFAULT_URL_ENCODING);
    }

    static public String encodeUrl(String value, String encoding) {
        if (value == null) {
            return null;
        }

        try {
            return URLEncoder.encode(value, encoding);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
