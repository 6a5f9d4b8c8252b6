/*
 * Groups name, url and key strings. The constructor takes key first, then name, then url.
 */
package com.dorlavio.szjc.sdk.event;

public class StringTriple {
    public String name, url, key;

    public StringTriple(String key, String n, String url) {
        name = n;
        this.url = url;
        this.key = key;
    }
}
