/*
 * Adapts OkHttp's Callback to HttpHelper.RequestCallback. The body is passed on as a string, and
 * transport and read errors are passed on as a message.
 */
package com.dorlavio.szjc.subject.tools.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ResponseCallback implements Callback {
    ResponseCallback(HttpHelper.RequestCallback _listener) {
        listener = _listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The error message is wrapped in a one-element array to match the varargs onFailure.
        listener.onFailure(new Object[]{e.getMessage()});
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String string;
        try {
            // OkHttp calls onResponse for any HTTP status, so error pages also arrive as success.
            // The bytes are decoded with the platform default charset.
            string = new String(response.body().bytes());
        } catch (IOException e) {
            // Read errors take the same path as network failures, so the listener gets exactly one
            // callback.
            onFailure(call, e);
            return;
        }
        listener.onSuccess(string);
    }

    final private HttpHelper.RequestCallback listener;
}
