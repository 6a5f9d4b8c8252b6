/*
 * Appends a fixed token query parameter to each request URL before passing it on;
 * addQueryParameter adds rather than replaces, so an existing parameter with that name stays.
 */
package com.velvalix.frame.netutil;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RequestInterceptor implements Interceptor{
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url().newBuilder().addQueryParameter("token","tokenValue").build();
        request = request.newBuilder().url(url).build();
        return chain.proceed(request);
    }
}
