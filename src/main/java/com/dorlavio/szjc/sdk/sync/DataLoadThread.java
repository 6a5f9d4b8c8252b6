/*
 * Loads the app's core data on a background thread, from either the server or the local cache.
 * When online it refreshes the device list, fetches a data stamp with up to three tries, caches
 * it, and compares its version timestamp with the previously cached stamp. A newer stamp, no
 * earlier stamp, or a stamp that fails to parse or has a code other than 110 leads to a server
 * download of core data; otherwise cached core data is used. Offline, or on any exception, cached
 * core data is used.
 */
package com.dorlavio.szjc.sdk.sync;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.bean.CoreData;
import com.dorlavio.szjc.sdk.bean.DataBean;
import com.dorlavio.szjc.sdk.event.Separator;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.utils.cache.CacheManager;
import com.velvalix.frame.json.GsonHelper;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.network.NetworkUtils2;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据获取，首次先请求一个用于对比的数据，判定是否有更新版本，
 * 更新则下载最新的数据，否则读取缓存数据
 */
public class DataLoadThread extends Thread {

    private DataBean freshData;
    private DataBean cachedData;
    /**
     * Stays 0 when the cached stamp fails to parse, so any positive fresh version then counts as
     * newer.
     */
    private long cachedVersion = 0;
    @Override
    public void run() {
        try {
            super.run();

            // The old stamp must be read before the new one is stored under this same key further
            // down.
            String cacheText = CacheManager.getInstance().getCache().get("DataCache_DataBean_new");

            if (NetworkUtils2.isConnected(SzjcSdk.getContext())) {
                uploadDeviceList();
                String dataStamp = null;
                // Stops at the first non-empty response; after three empty tries dataStamp may
                // still be empty or null.
                for (int i=0;i<3;i++){
                    dataStamp = fetchDataStamp();
                    if(!TextUtils.isEmpty(dataStamp)){
                        break;
                    }
                }
                try {
                    freshData = GsonHelper.getInstance().fromJson(dataStamp, DataBean.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                // A stamp that cannot be compared still leads to a server fetch of core data, and
                // it is not written to the cache.
                if (freshData == null || freshData.get_APP_RESULT_OPT_CODE() != 110) {
                    applyCoreData(true);
                    return;
                }
                CacheManager.getInstance().getCache().put("DataCache_DataBean_new",dataStamp);
                long freshVersion = freshData.get_APP_RESULT_MAP().getVersionTimestamp();
                if (EmptyUtil.isEmpty(cacheText)) {
                    applyCoreData(true);
                } else {
                    try {
                        cachedData = GsonHelper.getInstance().fromJson(cacheText, DataBean.class);
                        cachedVersion = cachedData.get_APP_RESULT_MAP().getVersionTimestamp();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    // Example: fresh 200 against cached 150 downloads; equal values use the cache.
                    if (freshVersion > cachedVersion) {
                        applyCoreData(true);
                    } else {
                        applyCoreData(false);
                    }
                }
            } else {
                applyCoreData(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception falls back to cached core data.
            applyCoreData(false);
        }

    }
    /**
     * 获取设备列表并保存
     */
    public static void uploadDeviceList() {
        try {
            ApiEndpoint getDeviceList = ApiEndpoint.getDeviceList;
            String results = new HttpUtils.RequestBuilder<String>().setBaseUrl(ApiRequestBuilder.getInstance())
                    .setEndpoint(getDeviceList).setRequestType(0).setCacheMode(0).fetch();
            SessionManager.getInstance().setDeviceJson(results);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String fetchDataStamp() {

        String dataStamp = new HttpUtils.RequestBuilder<String>().setBaseUrl(ApiRequestBuilder.getInstance()).setEndpoint(ApiEndpoint.SrcDataStamp)
                .setRequestType(0).setCacheMode(0).fetch();
        return dataStamp;
    }

    /**
     * With fromServer true, it fetches core data with up to three tries. A code of 110 caches the
     * response, initialises CoreData from it and posts a Separator event; any other code
     * initialises CoreData from the cached copy. With fromServer false, only a non-empty cached
     * copy is used. A JSONException on the server path retries once with false, which cannot
     * recurse again.
     */
    private void applyCoreData(boolean fromServer) {
        try {
            if (fromServer) {
                String httpString = null;
                for (int i=0;i<3;i++){
                    httpString = fetchCoreData();
                    if(!TextUtils.isEmpty(httpString)){
                        break;
                    }
                }
                // An empty response after the retries makes this parse throw JSONException, which
                // leads to the cache fallback below.
                JSONObject jsonObject = new JSONObject(httpString);
                int _APP_RESULT_OPT_CODE = jsonObject.getInt("_APP_RESULT_OPT_CODE");
                if (_APP_RESULT_OPT_CODE == 110 ) {
                    CacheManager.getInstance().getCache().put("DataCache_CoreData", httpString);
                    CoreData.getInstance().init(httpString);
                    EventBus.getDefault().post(new Separator());
                } else {
                    String cacheText = CacheManager.getInstance().getCache().get("DataCache_CoreData");
                    CoreData.getInstance().init(cacheText);
                }
            } else {
                String cacheText = CacheManager.getInstance().getCache().get("DataCache_CoreData");
                if (!EmptyUtil.isEmpty(cacheText)) {
                    CoreData.getInstance().init(cacheText);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (fromServer) {
                applyCoreData(false);
            }
        }
    }

    private String fetchCoreData() {
        String coreData = new HttpUtils.RequestBuilder<String>().setBaseUrl(ApiRequestBuilder.getInstance()).setEndpoint(ApiEndpoint.SrcCore).setCacheMode(0).setCacheMode(3).fetch();
        return coreData;
    }

}
