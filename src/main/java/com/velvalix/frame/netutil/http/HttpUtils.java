/*
 * Runs HTTP requests through RetrofitManager's string service and combines them with a key/value
 * cache and a local database query, in an order chosen by an integer cache mode. RequestBuilder
 * collects URL, params, headers and callbacks, or takes them from a DataSource and RequestSpec
 * pair, which wins over the plain fields when both are set. fetch works synchronously and returns
 * the body text. dispatch works asynchronously and reports through ResponseCallback for network
 * and cache results, and ListCallback for database rows. Calls started with a tag are kept in a
 * shared static map, and non-empty responses are written to the cache under getCacheKey unless the
 * mode is 0.
 */
package com.velvalix.frame.netutil.http;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import okio.ByteString;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.velvalix.frame.utils.cache.CacheManager;
import com.velvalix.frame.common.db.LocalDatabase;
import com.velvalix.frame.utils.log.Logger;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.netutil.RetrofitManager;
import com.velvalix.frame.netutil.http.callback.ListCallback;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;
import com.velvalix.frame.netutil.source.DataSource;
import com.velvalix.frame.netutil.source.RequestSpec;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HttpUtils {
    /**
     * Filled by putCall and emptied by removeCall, keyed by the tag's text followed by a URL or
     * cache key; every access locks on the map itself.
     */
    static final Map<String, Call> calls = new HashMap<>();

    /**
     * Rewrites null values to "" in the passed map itself and returns that same map; a null
     * argument yields a new empty map. Example: {a=null, b=1} becomes {a=, b=1}.
     */
    public static Map<String, String> nullToEmpty(Map<String, String> params) {
        Map<String, String> nons;
        if (params == null) {
            nons = new HashMap<>();
        } else {
            nons = params;
        }
        for (Map.Entry<String, String> entry : nons.entrySet()) {
            if (entry.getValue() == null) {
                nons.put(entry.getKey(), "");
            }
        }
        return nons;
    }

    /**
     * Same result as nullToEmpty; applied to the headers before each call.
     */
    public static Map<String, String> nullToEmptyMap(Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                params.put(entry.getKey(), "");
            }
        }
        return params;
    }

    /**
     * Besides null and "", the literal text "null" also counts as empty.
     */
    public static boolean isEmpty(String string) {
        return string == null || "null".equals(string) || "".equals(string);
    }

    /**
     * Maps raw error text to the message shown to the user. Empty or "null" becomes the
     * disconnected-from-internet message, and exactly "timeout" or "SSL handshake timed out"
     * becomes the request-timed-out message. Any other text is returned unchanged.
     */
    public static String toUserMessage(String error) {
        if (isEmpty(error)) {
            error = "似乎已断开与互联网连接";
        }
        if (error.equals("timeout") || error.equals("SSL handshake timed out")) {
            error = "网络请求超时";
        }
        return error;
    }

    /**
     * A null tag means the call is not tracked. Example: tag "home" and url "/news" give the key
     * "home/news".
     */
    private static synchronized void putCall(Object tag, String url, Call call) {
        if (tag == null) {
            return;
        }
        synchronized (calls) {
            calls.put(tag.toString() + url, call);
        }
    }

    /**
     * Removes the first key, in map iteration order, that contains url as a substring, so a bare
     * URL finds the entry stored under tag plus URL. If no key matches, url itself is removed,
     * which changes nothing unless it is a key.
     */
    private static synchronized void removeCall(String url) {
        synchronized (calls) {
            for (String key : calls.keySet()) {
                if (key.contains(url)) {
                    url = key;
                    break;
                }
            }
            calls.remove(url);
        }
    }

    @NBSInstrumented
    public static class RequestBuilder<T> {
        String baseUrl;
        String url;
        /**
         * When both dataSource and requestSpec are set, they supply the URL, base URL, params and
         * cache key instead of the plain fields, and also the database, SQL, bind values and row
         * mapping for local queries.
         */
        DataSource dataSource;
        RequestSpec requestSpec;
        Map<String, String> queryParams = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        /**
         * A non-empty body turns a POST into a JSON post instead of a form post; a GET ignores it.
         */
        String jsonBody;
        /**
         * Tracking tag for calls; null skips tracking.
         */
        Object tag;
        boolean cacheEnabled = false;
        ResponseCallback callback;
        ListCallback listCallback;
        /**
         * Default 3: network first, cache on failure. fetch handles modes 0-6 and dispatch handles
         * 0-7; any other value makes fetch return "" and dispatch do nothing.
         */
        int cacheMode = 3;
        /**
         * 0 sends a GET; any other value sends a POST.
         */
        int requestType = 0;
        private String logTag = "Builder";

        public RequestBuilder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public RequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder setDataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public RequestBuilder setRequestSpec(RequestSpec spec) {
            this.requestSpec = spec;
            return this;
        }

        public RequestBuilder addParam(String key, String value) {
            this.queryParams.put(key, value);
            return this;
        }

        public RequestBuilder setCacheMode(int cacheMode) {
            this.cacheMode = cacheMode;
            return this;
        }

        public RequestBuilder setRequestType(int type) {
            this.requestType = type;
            return this;
        }

        public RequestBuilder setCallback(ResponseCallback callback) {
            this.callback = callback;
            return this;
        }

        // The other names the callers use for the setters and runners above.
        public RequestBuilder setBaseUrl(DataSource dataSource) { return setDataSource(dataSource); }
        public RequestBuilder setRequestBuilder(DataSource dataSource) { return setDataSource(dataSource); }
        public RequestBuilder setApiBuilder(DataSource dataSource) { return setDataSource(dataSource); }
        public RequestBuilder setConfig(DataSource dataSource) { return setDataSource(dataSource); }
        public RequestBuilder config(DataSource dataSource) { return setDataSource(dataSource); }
        public RequestBuilder setSpec(RequestSpec spec) { return setRequestSpec(spec); }
        public RequestBuilder setEndpoint(RequestSpec spec) { return setRequestSpec(spec); }
        public RequestBuilder setApi(RequestSpec spec) { return setRequestSpec(spec); }
        public RequestBuilder setRequest(RequestSpec spec) { return setRequestSpec(spec); }
        public RequestBuilder endpoint(RequestSpec spec) { return setRequestSpec(spec); }
        public RequestBuilder setMethod(int type) { return setRequestType(type); }
        /**
         * Despite its name, this stores the cache mode that fetch and dispatch switch on.
         */
        public RequestBuilder setRequestCode(int cacheMode) { return setCacheMode(cacheMode); }
        /**
         * Returns fetch's text, so it blocks on any network step.
         */
        public String executeSync() { return fetch(); }
        public void execute() { dispatch(); }
        public void send() { dispatch(); }
        public void enqueue() { dispatch(); }

        /**
         * Only logs an empty URL; the value is returned unchanged, so the request still goes ahead
         * with it.
         */
        private String checkUrl(String url) {
            if (HttpUtils.isEmpty(url)) {
                Logger.log(logTag, "absolute url can not be empty");
            }
            return url;
        }

        /**
         * Mode 0 is network only, 1 cache only, 2 cache then network, 3 network then cache, 4
         * network then database, 5 database then network, and 6 database only. Database rows go to
         * listCallback and are never returned, so the result is "" whenever the database answers.
         */
        public String fetch() {
            String response = "";
            switch (cacheMode) {
                case 0:
                    response = requestSync();
                    break;
                case 1:
                    response = readCache();
                    break;
                case 2:
                    response = readCache();
                    if (EmptyUtil.isEmpty(response)) {
                        response = requestSync();
                    }
                    break;
                case 3:
                    response = requestSync();
                    if (EmptyUtil.isEmpty(response)) {
                        response = readCache();
                    }
                    break;
                case 4:
                    response = requestSync();
                    if (EmptyUtil.isEmpty(response)) {
                        queryDatabase();
                    }
                    break;
                case 5:
                    // success is false only after an exception, or after zero rows with
                    // listCallback set; with listCallback null and zero rows, the network is still
                    // skipped.
                    boolean success = queryDatabase();// 发生错误或无数据网络访问兜底
                    if (!success) {
                        response = requestSync();
                    }
                    break;
                case 6:
                    queryDatabase();
            }
            return response;
        }

        /**
         * Reads every row with the DataSource's SQL and bind values, maps each through mapRow and
         * hands the list to listCallback. Any exception, including a null dataSource, is caught
         * and reported to listCallback, and the method returns false.
         */
        private boolean queryDatabase() {
            boolean success = false;
            try {
                List dbDatas = new ArrayList();
                LocalDatabase db = dataSource.getDatabase(this.requestSpec);
                String sql = dataSource.getSql(this.requestSpec);
                String[] bindValues = dataSource.getSelectionArgs(this.requestSpec);
                Cursor cursor;
                // A plain SQLiteDatabase goes through the instrumentation helper's rawQuery; any
                // other LocalDatabase uses its own query method.
                if((Object) db instanceof SQLiteDatabase == false){
                    cursor = db.query(sql, bindValues);
                }else {
                    SQLiteDatabase sqdb = (SQLiteDatabase) (Object) db;
                    cursor = NBSSQLiteInstrumentation.rawQuery(sqdb,sql,bindValues);
                }
                while (cursor.moveToNext()) {
                    Object data = dataSource.mapRow(this.requestSpec, cursor);
                    dbDatas.add(data);
                }
                cursor.close();
                // Without a listCallback, the rows are read and dropped, and the method still
                // reports success.
                if (listCallback != null) {
                    if (dbDatas != null && dbDatas.size() > 0) {
                        listCallback.onSuccess(dbDatas);
                    } else {
                        listCallback.onError("无数据");
                        return success;
                    }
                }
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                if (listCallback != null) {
                    listCallback.onError(e.toString());
                }
            }
            return success;
        }

        /**
         * Asynchronous counterpart of fetch. Modes 1 and 2 read the cache here and call callback
         * directly. Modes 0, 3 and 4 go straight to requestNetwork, whose callbacks apply the mode
         * 3 and 4 fallbacks. Modes 5, 6 and 7 start with the database, and callback must be set
         * for every mode that reaches the cache or network.
         */
        public void dispatch() {
            switch (cacheMode) {
                case 0:
                    requestNetwork(cacheMode);
                    break;
                case 1:
                    String cache = readCache();
                    if (EmptyUtil.isEmpty(cache)) {
                        callback.Error(-1, "无缓存", null);
                    } else {
                        callback.Success(cache);
                    }
                    break;
                case 2:

                    cache = readCache();
                    if (EmptyUtil.isEmpty(cache)) {
                        requestNetwork(cacheMode);
                    } else {
                        callback.Success(cache);
                    }
                    break;
                case 3:
                    requestNetwork(cacheMode);
                    break;
                case 4:
                    requestNetwork(cacheMode);
                    break;
                case 5:
                    queryLocal(cacheMode);
                    break;
                case 6:
                    queryLocal(cacheMode);
                    break;
                case 7:
                    queryLocal(cacheMode);
                    break;
            }
        }

        /**
         * Runs the same query as queryDatabase, but what follows depends on the mode passed in.
         * Mode 5 falls back to requestNetwork(0) on zero rows or an exception. Mode 7 always calls
         * it from finally, after listCallback has the database result, even a successful one. Mode
         * 6 stops after the database; requestNetwork passes 6, so a database fallback there never
         * starts another request.
         */
        private void queryLocal(int cacheMode) {
            try {
                List dbDatas = new ArrayList();
                LocalDatabase db = dataSource.getDatabase(this.requestSpec);
                String sql = dataSource.getSql(this.requestSpec);
                String[] bindValues = dataSource.getSelectionArgs(this.requestSpec);
                Cursor cursor;
                if((Object) db instanceof SQLiteDatabase == false){
                    cursor = db.query(sql, bindValues);
                }else {
                    SQLiteDatabase sqdb = (SQLiteDatabase) (Object) db;
                    cursor = NBSSQLiteInstrumentation.rawQuery(sqdb,sql,bindValues);
                }
                while (cursor.moveToNext()) {
                    Object data = dataSource.mapRow(this.requestSpec, cursor);
                    dbDatas.add(data);
                }
                cursor.close();
                if (dbDatas != null && dbDatas.size() > 0) {
                    if (listCallback != null) {
                        listCallback.onSuccess(dbDatas);
                    }
                } else {
                    if (listCallback != null) {
                        listCallback.onError("无数据");
                    }
                    if (cacheMode == 5) {
                        requestNetwork(0); // 访问网络
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listCallback != null) {
                    listCallback.onError(e.toString());
                }
                if (cacheMode == 5) {
                    requestNetwork(0);// 访问网络
                }
            } finally {
                if (cacheMode == 7) {
                    requestNetwork(0);// 访问网络
                }
            }
        }

        /**
         * A DataSource with a RequestSpec takes priority over the url field; with neither, the
         * result is "" and checkUrl only logs it.
         */
        private String getUrl() {
            String url = "";
            if (dataSource != null && requestSpec != null) {
                url = dataSource.getUrl(this.requestSpec);
            } else if (!EmptyUtil.isEmpty(this.url)) {
                url = this.url;
            }
            checkUrl(url);
            return url;
        }

        /**
         * Same priority as getUrl; nullToEmpty rewrites null values inside whichever map was
         * chosen, so its return value is not needed.
         */
        private Map<String, String> getParams() {
            Map<String, String> params = null;
            if (dataSource != null && requestSpec != null) {
                params = dataSource.getParams(this.requestSpec);
            } else if (queryParams != null) {
                params = queryParams;
            }
            nullToEmpty(params);
            return params;
        }

        /**
         * Same priority as getUrl. An empty result reaches RetrofitManager.createRetrofit, which
         * throws IllegalStateException, so one of the two sources must provide a base URL.
         */
        private String getBaseUrl() {
            String base = "";
            if (dataSource != null && requestSpec != null) {
                base = dataSource.getBaseUrl(this.requestSpec);
            } else if (!EmptyUtil.isEmpty(baseUrl)) {
                base = baseUrl;
            }
            return base;
        }

        /**
         * The key comes from the DataSource, else it is the MD5 of baseUrl, url and params, so the
         * same url with different params or baseUrl has its own entry. An empty key makes
         * readCache skip the lookup.
         */
        private String getCacheKey() {
            String base = "";
            if (dataSource != null && requestSpec != null) {
                base = dataSource.getCacheKey(this.requestSpec);
            } else if (!EmptyUtil.isEmpty(url)) {
                // Example: base "B", url "list" and params {p=1} hash the text "Blist{p=1}".
                base = md5(getBaseUrl() + url + getParams());
            }
            return base;
        }

        /**
         * Returns the 32-character lowercase hex of the MD5 digest of the UTF-8 bytes; Java
         * platforms must support both MD5 and UTF-8, so the AssertionError branches mark cases
         * that are not expected to occur.
         */
        private String md5(String url) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                byte[] bytes = url.getBytes("UTF-8");
                byte[] hash = messageDigest.digest(bytes);
                return ByteString.of(hash).hex();
            } catch (NoSuchAlgorithmException e) {
                throw new AssertionError(e);
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Builds the same call as requestNetwork but runs it on the calling thread, blocking it.
         * Any failure, including an HTTP error whose body is null, leaves the result at "", and
         * that empty result is what triggers fetch's fallbacks.
         */
        private String requestSync() {
            Call<String> call = null;
            String response = "";
            // GET for requestType 0; otherwise a form POST of the params, unless jsonBody is set,
            // in which case the body is posted as is.
            if (requestType == 0) {
                call = RetrofitManager.getInstance().createService(getBaseUrl(), false)
                        .getWithQuery(nullToEmptyMap(this.headers),getUrl(), getParams());
            } else {
                if (EmptyUtil.isEmpty(jsonBody)) {
                    call = RetrofitManager.getInstance().createService(getBaseUrl(), false)
                            .postForm(nullToEmptyMap(this.headers),getUrl(), getParams());
                } else {
                    call = RetrofitManager.getInstance().createService(getBaseUrl(), false)
                            .postJson(nullToEmptyMap(this.headers),getUrl(), jsonBody);
                }
            }
            // Tracked under tag plus cache key, while requestNetwork uses tag plus URL.
            HttpUtils.putCall(tag, getCacheKey(), call);
            try {
                Response<String> r = call.execute();
                if (r != null && r.body() != null) {
                    response = r.body().toString();
                }
                // 写缓存
                if (cacheMode != 0 && !EmptyUtil.isEmpty(response)) {
                    // Mode 0 never writes, so a network-only request leaves the cache as it was.
                    CacheManager.getInstance().getCache().put(getCacheKey(), response);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        private String readCache() {
            String response = "";
            try {
                String key = getCacheKey();
                if (!EmptyUtil.isEmpty(key)) {
                    response = CacheManager.getInstance().getCache().get(key);
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "";
            }
            return response;
        }

        // 回调按构建器自身的缓存模式处理
        public void requestNetwork(final int cacheMode) {
            // Chooses the method the same way as requestSync.
            Call<String> call = null;
            if (requestType == 0) {
                call = RetrofitManager.getInstance().createService(getBaseUrl(), false)
                        .getWithQuery(nullToEmptyMap(this.headers),getUrl(), getParams());
            } else {
                if (EmptyUtil.isEmpty(jsonBody)) {
                    call = RetrofitManager.getInstance().createService(getBaseUrl(), false)
                            .postForm(nullToEmptyMap(this.headers),getUrl(), getParams());
                } else {
                    call = RetrofitManager.getInstance().createService(getBaseUrl(), false)
                            .postJson(nullToEmptyMap(this.headers),getUrl(), jsonBody);
                }
            }
            // The tracking URL is computed once, so the removal in both callbacks looks for the
            // same text that was registered.
            final String url = dataSource == null ? this.url : this.dataSource.getUrl(this.requestSpec);
            HttpUtils.putCall(this.tag, url, call);
            // Runs asynchronously; on Android, Retrofit delivers both callbacks on the main
            // thread, so callback, listCallback and any database fallback run there.
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only exactly 200 counts as success; 201, 204 and every other code take the
                    // fallback branch. callback.Success runs before the cache write.
                    if (response.code() == 200) {
                        String result = response.body().toString();
                        callback.Success(result);
                        // 写缓存
                        if (RequestBuilder.this.cacheMode != 0 && !EmptyUtil.isEmpty(result)) {
                            CacheManager.getInstance().getCache().put(getCacheKey(), result);
                        }
                    } else {
                        // Mode 3 replaces an HTTP error with the cached text if there is any, and
                        // mode 4 with database rows sent to listCallback. Any other mode reports
                        // the status code with toUserMessage's text, e.g. an empty message becomes
                        // the disconnected text.
                        if (RequestBuilder.this.cacheMode == 3) {
                            String cache = readCache();
                            if (EmptyUtil.isEmpty(cache)) {
                                callback.Error(-1, "无缓存", null);
                            } else {
                                callback.Success(cache);
                            }
                        } else if (RequestBuilder.this.cacheMode == 4) {
                            queryLocal(6);
                        } else {
                            callback.Error(response.code(), HttpUtils.toUserMessage(response.message()), null);
                        }
                    }
                    // Removal matches by substring, so the entry stored as tag plus this URL is
                    // found.
                    if (tag != null) {
                        HttpUtils.removeCall(url);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Only mode 3 falls back to the cache on a transport failure, and mode 4 to the
                    // database.
                    if (RequestBuilder.this.cacheMode == 3) {
                        String cache = readCache();
                        if (EmptyUtil.isEmpty(cache)) {
                            callback.Error(-1, "无缓存", null);
                        } else {
                            if (RequestBuilder.this.cacheMode == 4) {
                                queryLocal(6);
                            } else {
                                callback.Success(cache);
                            }
                        }
                    } else if (RequestBuilder.this.cacheMode == 4) {
                        queryLocal(6);
                    } else {
                        // Other modes report the transport error text mapped by toUserMessage,
                        // e.g. "timeout" becomes the timed-out message, together with the
                        // Throwable.
                        callback.Error(200, HttpUtils.toUserMessage(t.getMessage()), t);
                    }
                    if (tag != null) {
                        HttpUtils.removeCall(url);
                    }
                }
            });
        }
    }
}
