/*
 * The two hooks HandlerInterceptor calls: one may replace the outgoing request, the other the
 * received response.
 */
package com.velvalix.frame.netutil;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public interface InterceptHandler {
    Request handleRequest(Request request, Interceptor.Chain chain);

    Response handleResponse(Response response, String resStr, Interceptor.Chain chain);
}
