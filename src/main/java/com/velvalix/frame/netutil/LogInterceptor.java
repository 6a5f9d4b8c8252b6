/*
 * Wraps each OkHttp call with a debug line before it is sent and another after the response
 * arrives.
 */
package com.velvalix.frame.netutil;

import com.velvalix.frame.utils.log.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Logs each request's method and url, and its answer's code and time. */
public class LogInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Logger.debug("OkHttp", "--> " + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        // Elapsed nanoseconds are cut down to whole milliseconds, so 2,700,000 ns logs 2 ms; a
        // call that throws in proceed never reaches this line.
        Logger.debug("OkHttp", "<-- " + response.code() + " " + request.url() + " ("
                + (System.nanoTime() - start) / 1000000 + " ms)");
        return response;
    }
}
