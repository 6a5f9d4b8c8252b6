/*
 * Lets an InterceptHandler replace the request before it goes down the chain, and the response
 * after it comes back; with no handler the request passes through unchanged.
 */
package com.velvalix.frame.netutil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HandlerInterceptor implements Interceptor {
    InterceptHandler handler;

    public HandlerInterceptor(InterceptHandler handler) {
        this.handler = handler;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        if (handler != null) {
            request = handler.handleRequest(request, chain);
        }
        response = chain.proceed(request);
        if (handler != null) {
            // string() reads and closes the body, so the handler gets the text separately and must
            // rebuild a body if later readers need one.
            String orgResponse = response.body().string();
            response = handler.handleResponse(response,orgResponse,chain);
        }
        return response;
    }
}
