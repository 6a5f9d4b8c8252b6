/*
 * Builds and caches OkHttpClients and Retrofit instances: one client per base URL, and one
 * Retrofit per base URL and rx flag. Each call picks a ClientConfig: the one passed in, else the
 * one remembered for that base URL, else the static default from setConfig. That config drives
 * timeouts, cookie jar, builder changes and interceptors. createService wraps this for ApiService,
 * which HttpUtils uses for every request. setConfig must be called before the first request that
 * brings no config of its own, or createRetrofit throws.
 */
package com.velvalix.frame.netutil;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.CookieJar;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.netutil.cache.CacheFactory;
import com.velvalix.frame.netutil.http.ApiService;

import com.velvalix.frame.netutil.http.converter.StringConverterFactory;

@NBSInstrumented
public class RetrofitManager {

    private static RetrofitManager instance;

    /**
     * Config last used for each base URL; a later call without an explicit config reuses it.
     */
    private Map<String, ClientConfig> configs = new HashMap<>();

    /**
     * Fallback shared by every base URL that has no entry in configs.
     */
    private static ClientConfig config;
    private Map<String, Retrofit> retrofits = new HashMap<>();
    /**
     * Keyed by base URL alone, so the rx and non-rx Retrofit for one URL share a client.
     */
    private Map<String, OkHttpClient> clients = new HashMap<>();

    private RetrofitManager() {

    }

    public static RetrofitManager getInstance() {
        if (instance == null) {
            synchronized (RetrofitManager.class) {
                if (instance == null) {
                    instance = new RetrofitManager();
                }
            }
        }
        return instance;
    }

    public static void setConfig(ClientConfig config) {
        RetrofitManager.config = config;
    }

    public Retrofit createRetrofit(String baseUrl, boolean rx) {
        return createRetrofit(baseUrl, null, rx);
    }

    public Retrofit createRetrofit(String baseUrl, ClientConfig clientConfig, boolean rx) {
        if (EmptyUtil.isEmpty(baseUrl)) {
            throw new IllegalStateException("baseUrl can not be null");
        }
        // The boolean is appended as text, e.g. base "B" with rx true gives key "Btrue".
        String indexUrl = baseUrl + rx;
        // Once a Retrofit exists for the key it is returned as is, so a different clientConfig
        // passed later has no effect.
        if (retrofits.get(indexUrl) != null) {
            return retrofits.get(indexUrl);
        }
        // Priority: explicit argument, then the config remembered for this base URL, then the
        // static default.
        if (clientConfig == null) {
            clientConfig = configs.get(baseUrl);
            if (clientConfig == null) {
                clientConfig = config;
            }
        }
        // If no config was found anywhere, this throws IllegalStateException.
        checkConfig(clientConfig);
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(createClient(baseUrl, clientConfig));
        // rx=true adds the RxJava2 call adapter and parses bodies with Gson; rx=false converts
        // bodies to String, matching ApiService's Call<String> methods.
        if (rx) {
            RxJava2CallAdapterFactory rxJavaAdapter = RxJava2CallAdapterFactory.create();
            builder.addCallAdapterFactory(rxJavaAdapter);
            builder.addConverterFactory(GsonConverterFactory.create());
        } else {
            builder.addConverterFactory(StringConverterFactory.create());
        }
        Retrofit retrofit = builder.build();
        retrofits.put(indexUrl, retrofit);
        // Remembering the config lets a later call for this base URL without a config reuse it.
        configs.put(baseUrl, clientConfig);
        return retrofit;
    }

    private OkHttpClient createClient(String baseUrl, ClientConfig clientConfig) {
        if (EmptyUtil.isEmpty(baseUrl)) {
            throw new IllegalStateException("baseUrl can not be null");
        }
        // The client is reused for the base URL even if a different config is supplied now.
        if (clients.get(baseUrl) != null) {
            return clients.get(baseUrl);
        }
        checkConfig(clientConfig);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        long connectTime = clientConfig.getConnectTimeout();
        // A timeout of 0 selects 10,000 ms; e.g. getConnectTimeout() 5000 gives 5 s and 0 gives 10
        // s. The read timeout follows the same rule.
        builder.connectTimeout(connectTime != 0 ? clientConfig.getConnectTimeout() : 10_000, TimeUnit.MILLISECONDS);
        long readTime = clientConfig.getReadTimeout();
        builder.readTimeout(readTime != 0 ? clientConfig.getReadTimeout() : 10_000, TimeUnit.MILLISECONDS);
        CookieJar cache = clientConfig.getCache();
        if (cache != null) {
            builder.cookieJar(cache);
        } else {
            // Without a cookie jar from the config, a CacheFactory built from the config's context
            // is used as the jar.
            builder.cookieJar(new CacheFactory(clientConfig.getContext()));
        }
        // The config's own builder changes come before the interceptors below, which OkHttp runs
        // in the order added: the handler first, then the config's list, then logging last.
        clientConfig.configureBuilder(builder);
        InterceptHandler handler = clientConfig.getHandler();
        if (handler != null) {
            builder.addInterceptor(new HandlerInterceptor(handler));
        }
        Interceptor[] interceptors = clientConfig.getInterceptors();
        if (!EmptyUtil.isEmpty(interceptors)) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }
        if (clientConfig.isLogEnabled()) {
            builder.addInterceptor(new LogInterceptor());
        }
        OkHttpClient mClient = null;
        if (!(builder instanceof OkHttpClient.Builder)) {
            mClient = builder.build();
        }else{
            // The builder goes to the instrumentation helper, whose result becomes the client
            // stored for this base URL.
            mClient = NBSOkHttp3Instrumentation.builderInit((OkHttpClient.Builder) builder);
        }
        clients.put(baseUrl, mClient);
        configs.put(baseUrl, clientConfig);
        return mClient;
    }

    private void checkConfig(ClientConfig config) {
        if (config == null) {
            throw new IllegalStateException("must register provider first");
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect which client
     * createClient reuses.
     */
    public Map<String, OkHttpClient> getClients() {
        return clients;
    }

    /**
     * HttpUtils always passes false here, so its responses stay plain strings.
     */
    public ApiService createService(String baseUrl, boolean rx) {
        return createRetrofit(baseUrl, rx).create(ApiService.class);
    }
}
