/*
 * addParam and put both call putParam, which writes straight into the map from getParams, so that
 * map has to be non-null and mutable for any put to succeed.
 */
package com.velvalix.frame.netutil.source;

import java.util.Map;

/**
 * One request endpoint with its own parameter map. Implementors give getParams() and one of the
 * put methods; the others write through to it.
 */
public interface RequestSpec {
    Map<String, String> getParams();

    default void putParam(String key, String value) {
        getParams().put(key, value);
    }

    default void addParam(String key, String value) {
        putParam(key, value);
    }

    default void put(String key, String value) {
        putParam(key, value);
    }
}
