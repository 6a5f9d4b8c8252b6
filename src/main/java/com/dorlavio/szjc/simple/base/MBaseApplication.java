/*
 * Application class that configures shared libraries before any screen runs. The static block
 * registers global header and footer factories for every SmartRefreshLayout, and attachBaseContext
 * installs MultiDex. onMainProcessCreate then turns on logging, starts SdkManager, sets up a 5 MB
 * disk cache, hands RetrofitManager a client configuration and registers ActivityTracker. Every
 * request passes a cache interceptor, then one that replaces User-Agent with the escaped text from
 * initCollector and adds a DeviceId.
 */
package com.dorlavio.szjc.simple.base;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.webkit.WebSettings;

import com.velvalix.frame.baseui.mvp.View.BaseApplication;
import com.velvalix.frame.netutil.CacheInterceptor;
import com.velvalix.frame.netutil.ClientConfig;
import com.velvalix.frame.netutil.InterceptHandler;
import com.velvalix.frame.netutil.RetrofitManager;
import com.velvalix.frame.netutil.sdk.SdkManager;
import com.velvalix.frame.utils.cache.CacheManager;
import com.velvalix.frame.utils.device.DeviceUtils;
import com.velvalix.frame.utils.log.Logger;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MBaseApplication extends BaseApplication  {

    public static int launchCount = 0;

    static {
        //设置下拉刷新监听器，设置头部
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                layout.setPrimaryColorsId(android.R.color.white, android.R.color.darker_gray);//全局设置主题颜色
                return new ClassicsHeader(context);//指定为经典Header
            }
        });
        //设置底部
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) { //指定为经典Footer
                // Footer icon size is 20 and the footer moves with the content
                // (SpinnerStyle.Translate).
                return new ClassicsFooter(context).setDrawableSize(20).setSpinnerStyle(SpinnerStyle.Translate);
            }
        });

    }

    @Override
    public void onMainProcessCreate() {
        //可以随意配置debug开关
        Logger.debugEnabled = true;

        SdkManager.getInstance().init(appContext);
        // 使用缓存,缓存大小5M
        try {
            // 1024 * 1024 * 5 is 5,242,880 bytes; an IOException is only printed, so startup
            // continues without that cache.
            CacheManager.getInstance().init(this, getCacheDir(), 1024 * 1024 * 5);
        } catch (IOException e) {
            e.printStackTrace();
        }

        RetrofitManager.setConfig(new ClientConfig() {
            //日志拦截器
            @Override
            public boolean isLogEnabled() {
                return false;
            }
            //设置拦截器
            @Override
            public Interceptor[] getInterceptors() {
                return new Interceptor[]{
                        //缓存拦截器
                        new CacheInterceptor(appContext,
                                0,
                                60 * 60 * 24 * 7)
                        ,
                        //补充user-Agent
                new Interceptor() {
                    @Override public Response intercept(Chain chain) throws IOException {
                        Request originalRequest = chain.request();

                        // removeHeader has to come first: addHeader appends, so keeping the old
                        // value would send two User-Agent headers.
                        Request requestWithUserAgent = originalRequest.newBuilder()
                            .removeHeader("User-Agent")//移除旧的
                            .addHeader("User-Agent", initCollector())//添加真正的头部
                            .addHeader("DeviceId", DeviceUtils.getDeviceId(appContext))//添加设备ID
                            .build();

                        return chain.proceed(requestWithUserAgent);
                    }
                }
                };
            }
            //设置网络缓存
            @Override
            public void configureBuilder(OkHttpClient.Builder builder) {
                File cahceDir = new File(appContext.getExternalCacheDir(), "responses");
                // 100 * 1024 * 1024 is 104,857,600 bytes for OkHttp's response cache in a
                // "responses" folder under the external cache directory.
                builder.cache(new Cache(cahceDir, 100 * 1024 * 1024));
            }

            @Override
            public Context getContext() {
                return appContext;
            }

            @Override
            public CookieJar getCache() {
                return null;
            }

            //超时时间
            @Override
            public long getConnectTimeout() {
                // Connect and read timeouts both return 30,000.
                return 30 * 1000;
            }

            @Override
            public long getReadTimeout() {
                return 30 * 1000;
            }
            @Override
            public InterceptHandler getHandler() {
                return null;
            }
        });

        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        //方法数超出  分包处理
        MultiDex.install(this);
    }

    @Override
    public boolean shouldInitSdk() {
        return false;
    }

    /**
     * Builds the User-Agent sent on every request. It takes the WebView default from WebSettings
     * on API 17 and up, and falls back to the http.agent system property if that call throws or on
     * older versions.
     */
    private static String initCollector() {
        // Grab the default user-agent.
        String userAgent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(appContext);
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }
        // Escape characters that are not allowed in an HTTP header value.
        StringBuffer sb = new StringBuffer();
        int length = userAgent.length();
        for (int i = 0; i < length; i++) {
            char c = userAgent.charAt(i);
            if (c > 31 && c < 127) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

}
