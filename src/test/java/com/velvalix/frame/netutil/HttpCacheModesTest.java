/*
 * Checks HttpUtils.RequestBuilder's cache modes 0 to 3 against a local server whose status and
 * body the test changes between calls, with hits counting every request. setUp gives CacheManager
 * a 1 MiB cache in a temporary folder and sets a RetrofitManager config with 5 s timeouts and no
 * cookie jar, handler or interceptors. fetch() returns the result string directly.
 */
package com.velvalix.frame.netutil;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;
import com.velvalix.frame.utils.cache.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;

/** HttpUtils' cache modes over a server that answers, then fails. */
@RunWith(RobolectricTestRunner.class)
public class HttpCacheModesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    /**
     * Read after the cache-served calls to show they made no request.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * volatile because the server thread reads body and code while the test thread changes them.
     */
    private volatile String body = "v1";
    private volatile int code = 200;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        final Context context = RuntimeEnvironment.getApplication();
        // 1 << 20 is 1,048,576 bytes.
        CacheManager.getInstance().init(context, tmp.newFolder(), 1 << 20);
        RetrofitManager.setConfig(new ClientConfig() {
            public long getConnectTimeout() { return 5000; }
            public long getReadTimeout() { return 5000; }
            public CookieJar getCache() { return null; }
            public void configureBuilder(OkHttpClient.Builder builder) { }
            public InterceptHandler getHandler() { return null; }
            public Interceptor[] getInterceptors() { return null; }
            public boolean isLogEnabled() { return false; }
            public Context getContext() { return context; }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String fetch(String path, int mode) {
        return new HttpUtils.RequestBuilder<String>().setBaseUrl(base).setUrl(path).setCacheMode(mode).fetch();
    }

    @Test
    public void cacheModes() {
        assertEquals("v1", fetch("a.json", 0));
        code = 500;
        // a.json was fetched only in mode 0, so mode 1 returning an empty string here shows that
        // mode 0 stored nothing.
        assertEquals("network only writes no cache", "", fetch("a.json", 1));

        code = 200;
        body = "v2";
        assertEquals("v2", fetch("b.json", 3));
        code = 500;
        // Mode 3 first stored "v2" on success. When the server then answers 500, the cached "v2"
        // comes back.
        assertEquals("network first falls back to the cache", "v2", fetch("b.json", 3));
        // Snapshot before the two cache reads, so an unchanged count proves modes 2 and 1 answered
        // from the cache.
        int before = hits.get();
        assertEquals("v2", fetch("b.json", 2));
        assertEquals("v2", fetch("b.json", 1));
        assertEquals("cache first and cache only make no request", before, hits.get());

        final List<Object> answer = new ArrayList<>();
        new HttpUtils.RequestBuilder<String>().setBaseUrl(base).setUrl("c.json").setCacheMode(1)
                .setCallback(new ResponseCallback() {
                    public void Success(String result) { answer.add(result); }
                    public void Error(Object... errors) { answer.add(errors[0]); }
                }).dispatch();
        // c.json was never cached, so mode 1 reports an error whose first value is -1. The
        // assertion right after dispatch() expects the callback to have run already.
        assertEquals("[-1]", answer.toString());
    }
}
