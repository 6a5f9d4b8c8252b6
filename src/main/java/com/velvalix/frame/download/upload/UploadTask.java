/*
 * Runs one upload: upload checks the callback, posts a start message, asks the subclass for its
 * request body, wraps it so writes report progress, and enqueues it through the shared HttpClient
 * with tag as the HTTP method and params as headers. Every outcome reaches the callback as a
 * message to the main-thread handler, so OkHttp's threads never call the callback directly. start
 * is another name for upload.
 */
package com.velvalix.frame.download.upload;

import android.os.Handler;
import android.os.Message;

import com.velvalix.frame.download.callback.UploadCallback;
import com.velvalix.frame.download.http.HttpClient;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * description: 上传
 */
public abstract class UploadTask implements RequestBodyProvider {
    protected String url;
    protected String tag;
    protected Map<String, String> params;
    protected Handler handler;
    protected Call call;


    public RequestBodyProvider start(UploadCallback callback) {
        return upload(callback);
    }

    public RequestBodyProvider upload(UploadCallback callback) {
        if (callback == null) throw new IllegalArgumentException("UploadCallback can not be null");
        // A new handler is made for every upload call and kept in the field that the progress body
        // and the response callback both send to.
        handler = new UploadMessageHandler(callback).getHandler();
        handler.sendEmptyMessage(4097);
        // The body is built on the calling thread before the request is queued, so a slow or
        // throwing createRequestBody delays or fails upload itself.
        RequestBody body = createRequestBody();
        ProgressRequestBody requestBody = new ProgressRequestBody(body, handler);
        call = HttpClient.getInstance().enqueue(url, tag
                , requestBody, params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 4104;
                        msg.obj = e.toString();
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // Only a 2xx response counts as finished; any other status is reported
                            // as a failure carrying the response body text.
                            if (response!=null && response.isSuccessful()) {
                                Message msg = Message.obtain();
                                msg.what = 4103;
                                msg.obj = response.body().string();
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 4104;
                                msg.obj = response.body().string();
                                handler.sendMessage(msg);
                            }
                        } catch (IOException e) {
                            // An error while reading the body is reported the same way as a
                            // network failure.
                            onFailure(call, e);
                        }
                    }
                });
        return this;
    }

}
