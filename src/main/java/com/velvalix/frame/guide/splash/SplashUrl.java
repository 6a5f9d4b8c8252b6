/*
 * Enum of request specs for the splash module, each holding its path and a lazily created
 * parameter map. Enum constants are single shared instances, so parameters put on one remain for
 * every later use of it.
 */
package com.velvalix.frame.guide.splash;

import java.util.HashMap;
import java.util.Map;

import com.velvalix.frame.netutil.source.RequestSpec;

public enum SplashUrl implements RequestSpec {
    ad_url("ad"),
    update_version("update_version");

    SplashUrl(String path) {
        this.path = path;
    }

    private String path;

    private Map<String, String> params;

    @Override
    public Map<String, String> getParams() {
        // Created on the first read or write with initial capacity 3.
        if (params == null) {
            params = new HashMap<>(3);
        }
        return params;
    }

    @Override
    public void putParam(String key, String value) {
        if (params == null) {
            params = new HashMap<>(3);
        }
        params.put(key, value);
    }

}
