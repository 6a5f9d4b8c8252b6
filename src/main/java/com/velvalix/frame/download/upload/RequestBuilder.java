/*
 * Base for fluent upload builders: the self type T lets each setter return the concrete subclass,
 * so calls such as url, header and method chain without casts at the call site. Headers go into a
 * HashMap, so adding the same name twice keeps only the last value.
 */
package com.velvalix.frame.download.upload;

import java.util.HashMap;
import java.util.Map;

/**
 * description: 基础请求
 */
public abstract class RequestBuilder<T extends RequestBuilder> {
    protected String url;
    protected String tag;
    protected Map<String, String> params = new HashMap<>();
    protected Map<String, String> headers = new HashMap<>();
    protected Map<String, Object> extras = new HashMap<>();


    public T setUrl(String url) {
        this.url = url;
        return (T) this;
    }

    public T addHeader(String k, String v) {
        headers.put(k, v);
        return (T) this;
    }

    public T setTag(String tag) {
        this.tag = tag;
        return (T) this;
    }

    // The names the upload callers use: the tag is the HTTP method.
    public T url(String url) { return setUrl(url); }
    public T header(String k, String v) { return addHeader(k, v); }
    public T method(String method) { return setTag(method); }
}
