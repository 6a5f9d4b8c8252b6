/*
 * Keeps one OkHttp builder with 60-second connect, write and read timeouts and sends asynchronous
 * requests through it. The holder class creates the single HttpClient on the first getInstance
 * call; enqueue builds the request, copies the map into headers, gets a client from the
 * instrumentation and leaves the callback to OkHttp, which runs it on its own threads.
 */
package com.velvalix.frame.download.http;

import android.text.TextUtils;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * description: Http 请求
 */
@NBSInstrumented
public class HttpClient {

    private OkHttpClient.Builder builder;

    private HttpClient() {
        builder = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);
    }

    public static HttpClient getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * A null or empty method falls back to POST and the body is passed to OkHttp unchanged; the
     * returned Call lets the caller cancel the request.
     */
    public Call enqueue(String url, String method, RequestBody body, Map<String, String> params, Callback callback) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .method(TextUtils.isEmpty(method) ? "POST" : method, body);
        // Each params entry becomes a request header, not a query or form field; a null or empty
        // map leaves the request without custom headers.
        if (params != null && params.size() > 0) {
            Headers.Builder header = new Headers.Builder();
            for (String key : params.keySet()) {
                header.add(key, params.get(key));
            }
            builder.headers(header.build());
        }
        // 经由听云 SDK 构建客户端
        OkHttpClient.Builder clientBuilder = this.builder;
        // The field always holds the builder made in the constructor, so the test is false and
        // each enqueue takes its client from NBSOkHttp3Instrumentation.builderInit over that
        // builder.
        Call call = (!(clientBuilder instanceof OkHttpClient.Builder) ? clientBuilder.build() : NBSOkHttp3Instrumentation.builderInit((OkHttpClient.Builder) clientBuilder)).newCall(builder.build());
        call.enqueue(callback);
        return call;
    }

    private static class InstanceHolder {
        private static final HttpClient instance = new HttpClient();
    }
}
