/*
 * Holds process-wide static configuration for the subject tools: the app context, base URL, URL
 * type and server path. It derives storage directories under the app's files directories and
 * checks the stored version of an app id against a JSON list fetched over HTTP. Stored versions
 * live in the "subject_tool_sf" preferences. init or setContext must run before the directory
 * getters, getPrefs or checkVersion, since each reads the static context.
 */
package com.dorlavio.szjc.subject.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.dorlavio.szjc.subject.tools.net.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectToolsManager {
    /**
     * Keeping the context in a static field outlives any one screen, so callers should pass an
     * application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static String urlType;
    private static String rootDir;
    private static String externalRootDir;
    private static String serverPath;
    private static String baseUrl;
    public static boolean enabled=true;
    /**
     * Placeholder in the base URL that ResourceUrl replaces with a resource path.
     */
    public static String urlKey="ST_URL";

    public static String version1001Key="version_1001";
    public static String version1003Key="version_1003";
    public static String version1004Key="version_1004";


    public static void setContext(Context appContext) {
        SubjectToolsManager.appContext = appContext;
    }

    /**
     * Sets the context together with the base URL and URL type that ResourceUrl.resolveUrl reads.
     */
    public static void init(Context context, String baseUrl, String urlType) {
        appContext = context;
        SubjectToolsManager.baseUrl = baseUrl;
        SubjectToolsManager.urlType = urlType;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getUrlType() {
        return urlType;
    }

    public static Context getContext() {
        return appContext;
    }


    /**
     * Despite the parameter name, the flag is stored as enabled.
     */
    public static void setConfig(boolean isDebug, String url) {
        enabled = isDebug;
        serverPath=url;
    }

    public static String getServerPath() {
        return serverPath;
    }


    public static String getRootDir() {
        // Computed once and cached; later calls reuse the first path even if the context changes.
        if (TextUtils.isEmpty(rootDir)) {
            rootDir = SubjectToolsManager.getContext().getFilesDir().getAbsolutePath() + "/pepedu/";
        }
        return rootDir;
    }



    /**
     * Differs from getCloud110Dir only by the trailing slash, so callers can append a file name
     * directly.
     */
    public static String getCloudDir() {
        return getRootDir() + "resource/pub_cloud/110/";
    }

    public static String getCloudDataDir() {
        return getRootDir() + "resource/pub_cloud/110/data";
    }

    public static String getCloud110Dir() {
        return getRootDir() + "resource/pub_cloud/110";
    }

    public static String getExternalCloudDir() {
        // Cached on first call, like rootDir, and fixed to the pub_cloud/20 folder on external app
        // storage.
        if (externalRootDir == null) {
            externalRootDir = SubjectToolsManager.getContext().getExternalFilesDir(null).getAbsolutePath() + "/pepedu/resource/pub_cloud/20/";
        }
        return externalRootDir;
    }

    /**
     * "1001" is answered as up to date at once, with no request. For other ids, each array element
     * whose appId matches is compared with the stored version. The listener may be called once per
     * element, or never if nothing matches, the JSON fails to parse or the request fails.
     */
    public static void checkVersion(Activity context, String url, final String version, final VersionListener listener) {
        if (version.equals("1001")){
            listener.onUpToDate();
            return;
        }
        HttpHelper.request(url, new HttpHelper.RequestCallback() {
            @Override
            public void onSuccess(String response) {
                //解析网络请求数据
                try {
                    // The response must be a top-level JSON array; anything else throws
                    // JSONException and no listener method is called.
                    JSONArray jsonArray = NBSJSONArrayInstrumentation.init(response);
                    String versionOnline = "";
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        switch (version){
                            case "1004":
                                if (jsonObject.optString("appId").equals("1004") && jsonObject.optString("version") != null) {
                                    versionOnline = jsonObject.optString("version");
                                    // An empty stored value means this is the first check: the
                                    // online version is saved and treated as current. A mismatch
                                    // reports an update but leaves the stored value unchanged, so
                                    // it keeps reporting until UpdateDialog clears the key
                                    // when the update completes.
                                    String versionLocal=getPrefs().getString(version1004Key,"");
                                    if (versionLocal.isEmpty()){
                                        getPrefs().edit().putString(version1004Key,versionOnline).apply();
                                        listener.onUpToDate();
                                    }else {
                                        // Example: stored "2.1" and online "2.2" give
                                        // onUpdateNeeded("1004"); stored "2.2" gives onUpToDate.
                                        if (!versionOnline.equals(versionLocal)) {
                                            //需要更新版本
                                            listener.onUpdateNeeded("1004");
                                        }else {
                                            listener.onUpToDate();
                                        }
                                    }
                                }
                                break;
                            case "1003":
                                if (jsonObject.optString("appId").equals("1003") && jsonObject.optString("version") != null) {
                                    versionOnline = jsonObject.optString("version");
                                    // Same first-check and mismatch rules as the 1004 branch,
                                    // using version1003Key.
                                    String versionLocal=getPrefs().getString(version1003Key,"");
                                    if (versionLocal.isEmpty()){
                                        getPrefs().edit().putString(version1003Key,versionOnline).apply();
                                        listener.onUpToDate();
                                    }else {
                                        if (!versionOnline.equals(versionLocal)) {
                                            //需要更新版本
                                            listener.onUpdateNeeded("1003");
                                        }else {
                                            listener.onUpToDate();
                                        }
                                    }
                                }
                                break;
                            case "1001":
                                if (jsonObject.optString("appId").equals("1001") && jsonObject.optString("version") != null) {
                                    versionOnline = jsonObject.optString("version");
                                    String versionLocal =getPrefs().getString(version1001Key,"");
                                    if (versionLocal.isEmpty()){
                                        getPrefs().edit().putString(version1001Key,versionOnline).apply();
                                        listener.onUpToDate();
                                    }else {
                                        if (!versionOnline.equals(versionLocal)) {
                                            //需要更新版本
                                            listener.onUpdateNeeded("1001");
                                        }
                                    }
                                }else {
                                    listener.onUpToDate();
                                }
                                break;
                            // Any id other than the three known ones gets one onUpToDate per array
                            // element, whatever the element holds.
                            default:
                                listener.onUpToDate();
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object... errMsg) {
                // Failures are only logged; the listener is not told, so callers waiting on it get
                // no answer.
                Log.e("SubjectToolsManager", "获取版本失败");
            }
        });
    }

    public interface VersionListener {
        void onUpdateNeeded(String appId);

        void onUpToDate();
    }

    /**
     * Returns null before any context is set, so every caller above would throw at that point.
     */
    public static SharedPreferences getPrefs() {
        if (appContext != null) {
            return appContext.getSharedPreferences("subject_tool_sf", Context.MODE_PRIVATE);
        }
        return null;
    }

}
