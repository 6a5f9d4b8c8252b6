/*
 * Decides for each request whether OkHttp may use its cache, then rewrites the Cache-Control
 * header on the response. Connectivity is checked once before proceeding, where offline forces the
 * cache and online forces the network. It is checked again afterwards to choose the header. A
 * "Cache-Time" request header, when present, replaces the configured age or staleness in seconds.
 */
package com.velvalix.frame.netutil;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.netutil.http.network.NetworkUtils2;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CacheInterceptor implements Interceptor {
    private Context context;
    /**
     * The constructor always assigns this field, so the 604800-second (7-day) initializer is
     * replaced before any use.
     */
    private int offlineMaxStale = 60 * 60 * 24 * 7;    // 离线缓存7天
    private int onlineMaxAge  = 0;

    public CacheInterceptor(Context context, int onlineMaxAge, int offlineMaxStale) {
        this.context = context;
        this.offlineMaxStale = offlineMaxStale;
        this.onlineMaxAge = onlineMaxAge;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String cacheTime = request.header("Cache-Time");
        boolean isCache = !EmptyUtil.isEmpty(cacheTime);
        if (!NetworkUtils2.isNetworkAvailable(context)) {
            request = request.newBuilder()
                    .cacheControl(CacheControl.FORCE_CACHE)  //无网络时使用缓存
                    .build();
        } else {
            request = request.newBuilder()
                    .cacheControl(CacheControl.FORCE_NETWORK).build();  // #有网络
            Log.d("OkHttp","网络可用请求拦截");
        }
        Response originalResponse = chain.proceed(request);
        // Example: online with Cache-Time "60" gives "public, max-age=60"; online without it and
        // with onlineMaxAge 0 gives "public, max-age=0".
        if (NetworkUtils2.isNetworkAvailable(context)) {
            originalResponse = originalResponse.newBuilder()
                    .header("Cache-Control", "public, max-age=" + (!isCache ? onlineMaxAge : cacheTime))
                    .removeHeader("Retrofit").build();
        } else {
            originalResponse = originalResponse.newBuilder()
                    .header("Cache-Control", "public, only-if-cached, max-stale=" + (!isCache ? offlineMaxStale : cacheTime))
                    .removeHeader("nyn").build();
        }
        return originalResponse;
    }


}
