/*
 * One shared OkHttpClient sends every GET, so all requests share its connection pool and
 * dispatcher. request returns at once, and the outcome arrives later through the ResponseCallback
 * wrapper.
 */
package com.dorlavio.szjc.subject.tools.net;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * GETs a URL and hands its body to a RequestCallback (through ResponseCallback). Asynchronous: the
 * callback runs on OkHttp's thread.
 */
public class HttpHelper {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static void request(String url, RequestCallback callback) {
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new ResponseCallback(callback));
    }

    public interface RequestCallback {
        void onSuccess(String body);

        void onFailure(Object... errMsg);
    }
}
