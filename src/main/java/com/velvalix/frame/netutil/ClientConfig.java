/*
 * Supplies the settings RetrofitManager reads when it builds a client: timeouts, cookie jar,
 * builder hook, handler, interceptors, logging flag and context.
 */
package com.velvalix.frame.netutil;

import android.content.Context;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.CookieJar;

public interface ClientConfig {
    long getConnectTimeout();

    long getReadTimeout();

    CookieJar getCache();

    void configureBuilder(OkHttpClient.Builder builder);

    InterceptHandler getHandler();

    Interceptor[] getInterceptors();

    boolean isLogEnabled();

    Context getContext();

}
