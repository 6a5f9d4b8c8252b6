/*
 * Fetches text over HTTP with OkHttp in two ways: calls that read a JSON reply and take its
 * RESULT_URL field, and plain GETs that return the body as a string. request and execute do the
 * first asynchronously and answer through ResponseCallback, and fetchResult does it synchronously.
 * getText chains fetchResult with a second GET of the URL it got. The JSON calls reuse the client
 * RetrofitManager keeps for the Signature endpoint, while the plain GETs build a new client with
 * 30-second timeouts.
 */
package com.dorlavio.szjc.sdk.download;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.velvalix.frame.netutil.RetrofitManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class HttpHelper {
    private String url;
    private HttpHelper.ResponseCallback callback;

    public static void request(String url, HttpHelper.ResponseCallback callback) {
        new HttpHelper(url, callback).execute();
    }

    public HttpHelper(String url, HttpHelper.ResponseCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public void execute() {
        // The shared client is found by the key ApiRequestBuilder gives the Signature endpoint, so
        // this request uses that client's configuration.
        OkHttpClient client = (OkHttpClient)RetrofitManager.getInstance().getClients().get(ApiRequestBuilder.getInstance().getClientKey(ApiEndpoint.Signature));
         client.newCall(new Request.Builder().url(url)
                .build())
                 .enqueue(new Callback() {
                     @Override
                     public void onFailure(Call call, IOException e) {
                         callback.onError(e.getMessage());
                     }

                     @Override
                     public void onResponse(Call call, Response response) throws IOException {
                         try {
                             byte[] bytes = response.body().bytes();
                             // The body is decoded with the platform default charset and must be a
                             // JSON object with a RESULT_URL field; otherwise getString throws
                             // JSONException and onError runs.
                             String str = new String(bytes);
                             JSONObject jo = NBSJSONObjectInstrumentation.init(str);
                             String url = jo.getString("RESULT_URL");
                             response.close();
                             callback.onSuccess(url);
                         } catch (JSONException | IOException e) {
                             e.printStackTrace();
                             callback.onError(e.getMessage());
                         }
                     }
                 });
    }

    /**
     * This is the blocking form of execute, so it cannot run on the Android main thread. Any
     * failure, including a missing RESULT_URL, is printed and yields an empty string instead of an
     * exception.
     */
    public static String fetchResult(String path) {
        OkHttpClient client = (OkHttpClient) RetrofitManager.getInstance().getClients().get(ApiRequestBuilder.getInstance().getClientKey(ApiEndpoint.Signature));
        Call call = client
                .newCall(new Request.Builder().url(path)
                        .build());
        String url = "";
        try {
            Response response = call.execute();
            byte[] bytes = response.body().bytes();
            String str = new String(bytes);
            JSONObject jo = NBSJSONObjectInstrumentation.init(str);
            url = jo.getString("RESULT_URL");

            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String getText(String path) {
        String url = fetchResult(path);
        // An empty result means the first step failed, so the second request is skipped.
        if (url.isEmpty()) {
            return "";
        }
        Request request = new Request.Builder()
                .url(url)
                .build();

        OkHttpClient client = NBSOkHttp3Instrumentation.builderInit(new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS));
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            if (response != null) {
                int code = response.code();
                // Only status 200 counts as success; any other code, such as 404 or 500, gives an
                // empty string.
                if (code != 200) {
                    return "";
                }
                byte[] bytes = response.body().bytes();
                String str = new String(bytes);

                return str;
            } else {
                return "";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Unlike getText, this does not check the status code, so an error page's body comes back as
     * content; only an IOException gives an empty string.
     */
    public static String getBody(String path) {
        Request request = new Request.Builder()
                .url(path)
                .build();

        OkHttpClient client = NBSOkHttp3Instrumentation.builderInit(new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS));
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            if (response != null) {
                byte[] bytes = response.body().bytes();
                String str = new String(bytes);

                return str;
            } else {
                return "";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    public interface ResponseCallback {
        void onSuccess(String body);
        /**
         * Callers may pass any values; HttpHelper itself always passes one exception message,
         * which can be null.
         */
        void onError(Object... objs);
    }
}
