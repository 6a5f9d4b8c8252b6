/*
 * Static entry point of the SDK that holds the application context, app key, server scheme and
 * reader colours shared by the rest of the SDK. init must run first: it stores the context and
 * key, points SessionManager at the server, sets up networking, starts BookEngine background work
 * and analytics. Later calls build on that state. openBook checks the local BookDatabase before
 * launching the reader, download and isDownloaded pass the stored appKey to BookEngine, and
 * getLoginList reads cookies for the login endpoint.
 */
package com.dorlavio.szjc.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.api.BookEngine;
import com.dorlavio.szjc.sdk.base.database.BookDatabase;
import com.dorlavio.szjc.sdk.bean.BookBean;
import com.dorlavio.szjc.sdk.bean.IUserState;
import com.dorlavio.szjc.sdk.event.TextValue;
import com.dorlavio.szjc.sdk.read.ReaderLauncher;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.analytics.AnalyticsLogger;
import com.velvalix.frame.utils.cache.CacheManager;
import com.velvalix.frame.utils.device.DeviceUtils;
import com.velvalix.frame.download.DownloadManager;
import com.velvalix.frame.netutil.CacheInterceptor;
import com.velvalix.frame.netutil.ClientConfig;
import com.velvalix.frame.netutil.InterceptHandler;
import com.velvalix.frame.netutil.RetrofitManager;
import com.velvalix.frame.netutil.helper.NetworkHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sdk封装，实现对Sdk部分功能的封装，封装了数据读取，下载，以及阅读页的显示
 */
public class SzjcSdk {
    private static Context appContext;
    static IUserState userState;

    public static String baseUrl = "http://";

    public static String themeColor = "#2ead89";
    public static String textColor = "#ffffff";
    /**
     * Built once at class load from the default textColor, so "#ffffff" gives "#90ffffff" (alpha
     * 0x90 prefixed). setTextColors replaces it directly rather than deriving it again.
     */
    public static String translucentTextColor =  "#90" + textColor.substring(1);
    public static String accentColor = "#75f1c9";
    public static String whiteColor = "#FFFFFF";
    public static String blackColor = "#000000";

    public static String translucentColor = "#90ffffff";
    public static String secondaryColor = "#75f1c9";
    /**
     * Also fixed at class load from the default textColor; setTextColors does not rebuild it, so
     * callers change it through setTintColorList.
     */
    public static ColorStateList tintColorList = ColorStateList.valueOf(Color.parseColor(textColor));


    public static boolean enabled = false ;
    private static String appKey;

    private static String userId;


    /**
     * 获取上下文
     */
    public static Context getContext() {
        // Every method that reads appContext depends on init having run, so this fails fast with a
        // RuntimeException instead of returning null.
        if (appContext == null)
            throw new RuntimeException("please init sdk first");
        return appContext;
    }

    /**
     * 初始化必须在Application中调用，必须调用
     *
     * @param context   app总览application
     * @param sdkServer sdk服务器地址
     */

    public static void init(Context context, String sdkServer, String appKey) {
        // A null sdkServer is rejected inside initCore before the contains call below can
        // dereference it.
        initCore(context, sdkServer, appKey, false);
        if (sdkServer.contains("https"))
            baseUrl = "https://";
    }

    public static void initCore(Context context, String sdkServer, String appKey, boolean mock) {
        // The context and appKey are stored before the null-server check, so they are already set
        // even when initCore throws.
        appContext = context;


        SzjcSdk.appKey = appKey;

        DownloadManager.getInstance(context);

        if (sdkServer == null) {
            throw new RuntimeException("warning must setting one sdkServer url!");
        } else {
            SessionManager.getInstance().setCloudBaseUrl(sdkServer);
        }
        // With mock set, the network stack is left unconfigured but BookEngine, analytics and the
        // user id are still initialised.
        if (!mock)
            initNetwork();

        BookEngine.startBackgroundTask();
        // The cast requires the context passed to init to be the Application itself, not an
        // Activity.
        AnalyticsLogger.init((Application) appContext, appKey, false);
        // Sets a fixed default user id; a later call to setUserId replaces it.
        setUserId("161");

    }

    public static void setUserId(String userId){
        SzjcSdk.userId = userId;
        // Kept in sync with the analytics logger so events are attributed to the same id.
        AnalyticsLogger.setUserId(userId);
    }

    /**
     * 网络框架的初始化
     */
    private static void initNetwork() {
        NetworkHelper.getInstance().init(appContext);
        try {
            // A 5 MiB cache in the app's internal cache dir; an IOException is only printed and
            // the network setup carries on.
            CacheManager.getInstance().init(appContext, appContext.getCacheDir(), 5 * 1024 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
        }
        RetrofitManager.setConfig(new ClientConfig() {
            @Override
            public Context getContext() {
                return appContext;
            }

            @Override
            public Interceptor[] getInterceptors() {
                // Applied in this order: CacheInterceptor with 0 and 60*60*24*7 = 604800 (one week
                // in seconds), then an interceptor that rewrites headers on every request.
                return new Interceptor[]{new CacheInterceptor(appContext, 0, 60 * 60 * 24 * 7), new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request r = chain.request();
                        // The existing User-Agent is removed before one is added, so the request
                        // carries a single escaped agent plus the device id.
                        Request request = r.newBuilder().removeHeader("User-Agent").addHeader("User-Agent", buildUserAgent()).addHeader("DeviceId", DeviceUtils.getDeviceId(appContext)).build();
                        return chain.proceed(request);
                    }
                }};
            }

            @Override
            public long getConnectTimeout() {
                return 30000l;
            }

            @Override
            public long getReadTimeout() {
                return 30000l;
            }

            @Override
            public InterceptHandler getHandler() {
                return null;
            }

            @Override
            public CookieJar getCache() {
                return null;
            }

            @Override
            public void configureBuilder(OkHttpClient.Builder builder) {
                // OkHttp's own response cache, 100 MiB in a "responses" folder under the external
                // cache dir, separate from the 5 MiB CacheManager above.
                File cacheDirectory = new File(appContext.getExternalCacheDir(), "responses");
                long cacheSize = 100 * 1024 * 1024; // 100 MiB
                okhttp3.Cache responseCache = new okhttp3.Cache(cacheDirectory, cacheSize);
                builder.cache(responseCache);
            }

            @Override
            public boolean isLogEnabled() {
                return false;
            }
        });
    }

    /**
     * 开始阅读电子教材
     * 通过书籍的id,页码开始阅读电子教材
     *
     * @param context 上下文
     * @param bookId  电子教材id
     * @param page    书籍的页码
     */

    public static void openBook(Context context, String bookId, int page) {
        // Only books already recorded in BookDatabase can be opened; otherwise a toast is shown on
        // the application context and the reader is not started.
        if (BookDatabase.getInstance().getBook(bookId) == null) {
            Toast.makeText(appContext, "该教材没有下载，请下载！", Toast.LENGTH_SHORT).show();
            return;
        }
        ReaderLauncher.open(context, bookId, page);
    }


    /**
     * 电子教材的下载
     *
     * @param bookId 电子教材的id
     * @param key    电子教材授权key
     * @param mode   模式
     */
    public static void download(String mode,String key, String bookId, DownloadCallback callback) {
        startDownload(mode, key, bookId, callback);
    }


    /**
     * 开始下载
     */
    private static void startDownload(String mode, String key, String bookId, DownloadCallback callback) {
        // Clears offline mode before delegating, so the ticket login and download go through the
        // network; the result is reported through the callback handed to BookEngine.
        SessionManager.offlineMode = false;
        BookEngine.loginWithTicket(mode, key, bookId, appKey, callback);
    }

    /**
     * 电子教材是否已经下载
     */
    public static boolean isDownloaded(String mode, String key, String bookId) {
        // Returns BookEngine's answer for this mode, key and book, using the appKey stored by
        // init.
        return BookEngine.loginBlocking(mode, key, bookId, appKey);
    }

    /**
     * 获取电子教材列表
     */
    public static List<BookBean> getBooks(final int version) throws SdkException {
        return BookEngine.getBooksByType(version);
    }


    /**
     * 转义UA
     */
    private static String buildUserAgent() {
        // The agent comes from WebView defaults on API 17+, falling back to the "http.agent"
        // system property if that call throws or on older APIs.
        String ua = "";
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                ua = WebSettings.getDefaultUserAgent(appContext);
            } catch (Exception e) {
                ua = System.getProperty("http.agent");
            }
        } else {
            ua = System.getProperty("http.agent");
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0, length = ua.length(); i < length; i++) {
            char c = ua.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }



    /**
     * 获取AppKey
     */
    public static String getAppKey() {
        return appKey;
    }

    /**
     * 配色
     */
    public static void setTextColors(String alphaTextColor, String textColor) {
        // Both values are replaced as given; translucentTextColor is not derived from the new
        // textColor here.
        SzjcSdk.translucentTextColor = alphaTextColor;
        SzjcSdk.textColor = textColor;
    }

    public static void setThemeColor(String themeColor) {
        SzjcSdk.themeColor = themeColor;
    }

    public static void setTintColorList(ColorStateList tintColorList) {
        SzjcSdk.tintColorList = tintColorList;
    }

    /**
     * 获取登录接口地址对应的列表
     */
    public static List<Cookie> getLoginList() {
        List<Cookie> loginList = null;
        try {
            // The URL is base URL plus path of the LoginZHPT endpoint. Any exception, including a
            // parse failure, is printed and leaves the result null, so callers must handle null.
            loginList = NetworkHelper.getInstance().loadForUrl(HttpUrl.parse(ApiRequestBuilder.getInstance()
                    .getBaseUrl(ApiEndpoint.LoginZHPT) + ApiRequestBuilder.getInstance().getPath(ApiEndpoint.LoginZHPT)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginList;
    }


    /**
     * EventBus handler on the main thread. As an instance method it is only called if an SzjcSdk
     * object is registered, and it forwards the event text to userState.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUserState(TextValue value) {
        userState.stateInfo(value.getText());
    }
    public static boolean isLoggedIn() {
        // Login state is read from SessionManager, not from the cookies returned by getLoginList.
        return SessionManager.getInstance().isJournalUser();
    }

}
