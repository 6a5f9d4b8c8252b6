/*
 * Stores values by string key in a HashMap created only on the first put. Every read before that
 * answers as if the map were empty: get and remove return null, contains returns false and size
 * returns 0.
 */
package com.dorlavio.szjc.sdk.download;

import java.util.HashMap;

public class MapCache<T> {
    protected HashMap<String, T> map;
    public T get(String url) {
        if (map != null) {
            return map.get(url);
        }
        return null;
    }

    public void put(String url, T task) {
        if (map == null) {
            map = new HashMap<>();
        }
        map.put(url, task);
    }

    public T remove(String url) {
        if (map != null) {
            return map.remove(url);
        }
        return null;
    }

    public boolean contains(String url) {
        if (map != null) {
            return map.containsKey(url);
        }
        return false;
    }

    public int size() {
        if (map != null) {
            return map.size();
        }
        return 0;
    }
}
