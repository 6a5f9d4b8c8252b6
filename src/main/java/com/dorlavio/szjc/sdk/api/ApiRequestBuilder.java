/*
 * Turns ApiEndpoint constants into the pieces the HTTP layer asks a DataSource for: a host, a path
 * and a parameter map. Host and base path are taken from SessionManager's server URL the first
 * time getHost runs and are then cached in this single shared instance; getPath prefixes that base
 * path, so getHost has to run before it. SessionManager.usePlatformApi picks both the path variant
 * for several endpoints and which of the two parameter builders runs. Headers are an empty array,
 * and the cache key, cursor parsing and database are all null.
 */
package com.dorlavio.szjc.sdk.api;

import android.database.Cursor;
import android.text.TextUtils;

import com.dorlavio.szjc.sdk.SzjcSdk;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.common.db.LocalDatabase;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.netutil.source.DataSource;
import com.velvalix.frame.netutil.source.RequestSpec;
import com.velvalix.frame.security.sign.SignUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

public class ApiRequestBuilder extends DataSource {
    /**
     * Path part of the server URL with "//" collapsed, filled by getHost; getPath and getBasePath
     * read it.
     */
    String basePath;
    /**
     * Scheme, host and optional port; empty until getHost fills it, and getHost does not recompute
     * it while it is non-empty.
     */
    String baseUrl;
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance, so the cached base values are shared by all requests.
     */
    private static ApiRequestBuilder instance = new ApiRequestBuilder();

    private ApiRequestBuilder() {
    }

    public static ApiRequestBuilder getInstance() {
        return instance;
    }

    // 拼接完整请求地址：主机 + 路径 + 参数
    public String buildFullUrl(RequestSpec spec) {
        // getHost runs before getPath because it fills basePath, which getPath prefixes.
        String host = getHost(spec);
        String url = getPath(spec);
        String full = host + url;
        // The map from buildParams is turned into a query string by the inherited buildQuery and
        // appended after the path.
        String ctrl = buildQuery(buildParams(spec));
        return full + ctrl;
    }

    @Override
    public String[] getHeaders(RequestSpec spec) {
        return new String[0];
    }

    @Override
    public String getCacheKey(RequestSpec spec) {
        return null;
    }

    @Override
    public String getPath(RequestSpec spec) {
        String path = null;
        // Only ApiEndpoint specs are supported; any other RequestSpec fails this cast with
        // ClassCastException.
        ApiEndpoint mSpec = (ApiEndpoint) spec;
        switch (mSpec) {
            case Login:
                path = "/saas/auth/accessToken.json";
                break;
            case LoginZHPT:
                path = "/p/user/Autologin";
                break;
            case CheckLanding:
                path = "/p/user/delaySession.do";
                break;
            case LoginOld:
                path = "/saas/auth/authorizeCode.json";
                break;
            case BookDetail:
                // With usePlatformApi set, this and several later endpoints use a path without the
                // "/saas" prefix.
                path = SessionManager.usePlatformApi ? "/textbook/tById.json" : "/saas/textbook/tById.json";
                break;
            case BookVersion:
                path = "/saas/textbook/tbVersion.json";
                break;
            case BookList:
                path = "/saas/tbuser/list.json";
                break;
            case VersionResTool:
                path = "/pub_cloud/110/version.json";
                break;
            case ResList:
                path = SessionManager.usePlatformApi ? "/resuser/list.json" : "/saas/resuser/list.json";
                break;
            case DelRes:
                path = SessionManager.usePlatformApi ? "/resuser/remove.json" : "/saas/resuser/remove.json";
                break;
            case Signature:
                path = SessionManager.usePlatformApi ? "/p/rss/urlSignature.do" : "/saas/rss/urlSignature.do";
                break;
            case saveRes:
                path = SessionManager.usePlatformApi ? "/resuser/save.json" : "/saas/resuser/save.json";
                break;
            case CommonJs:
                path = "/saas/constant/h5js.json";
                break;
            case bookCenter:
                path = SessionManager.usePlatformApi ? "/p/textBook/list.do" : "/saas/textBook/list.do";
                break;
            case GetBookDetailStr:
                path = SessionManager.usePlatformApi ? "/textbook/cInfo.json" : "/saas/textbook/detail.json";
                break;
            case GetBookListStr:
                path = "/saas/textbook/query.json";
                break;
            case UserBookList:
                path = "/saas/textbook/usersBooks.json";
                break;
            case GetMyBookStr:
                path = SessionManager.usePlatformApi ? "/tbuser/list.json" : "/saas/tbuser/query.json";
                break;
            case SrcDataStamp:
                path = "/saas/constant/version.json";
                break;
            case SrcCore:
                path = SessionManager.usePlatformApi ? "/constant/static_cascade.json" : "/saas/constant/static_cascade.json";
                break;
            case My_Book_update:
                path = "/saas/textbook/check_tbrenew.json";
                break;
            case My_Book_update_old:
                path = "/saas/textbook/tbVersion.json";
                break;
            case checkBook:
                path = "/saas/tbuser/save.json";
                break;
            case queryLoadinfo:
                path = "/saas/textbook/queryLoadinfo.json";
                break;
            case GetBookUpdateInfo:
                path = "/saas/textbook/tbrenew.json";
                break;
            case BookDetailInfoShow:
                path = "/saas/textBook/textBookInfo.do";
                break;
            case getDeviceList:
                path = "/saas/auth/getDevice.json";
                break;
            case hlsIndexM3u8:
                path = "/saas/resource/hlsIndexM3u8.do";
                break;
            case ResInfo:
                path = "/saas/resource/resInfo.json";
                break;
            case addActiveDetail:
                path = "/saas/statistic/addActiveDetail.json";
                break;
            case ActiveBook:
                path = "/saas/textbook/activeBook.json";
                break;
            default:break;

        }

        // Test skips the base path and returns a fixed path.
        if (mSpec == ApiEndpoint.Test)//测试
            return "/jxw-sdk-access-demo/login.do".replace("//", "/");
        // Joining can produce a double slash, which the replace collapses: basePath "/api/" plus
        // "/saas/auth/accessToken.json" gives "/api//saas/auth/accessToken.json", returned as
        // "/api/saas/auth/accessToken.json".
        return (basePath + path).replace("//", "/");
    }

    @Override
    public Map<String, String> buildParams(RequestSpec spec) {
        SessionManager.getInstance();
        // The same flag chose the path variant in getPath, so path and parameters follow the same
        // API style.
        if (SessionManager.usePlatformApi) {
            return buildFlaggedParams(spec);
        }
        return buildDefaultParams(spec);
    }


    /**
     * Builds a new map and copies only the keys each endpoint needs from the constant's params, so
     * other values a caller put are not sent; endpoints without a case get only session_name, or
     * nothing when no user bean is set.
     */
    private Map<String, String> buildFlaggedParams(RequestSpec spec) {
        ApiEndpoint mSpec = (ApiEndpoint) spec;
        Map<String, String> resultList = new HashMap<String, String>();
        if (SessionManager.getInstance().getUserBean() != null) {
            resultList.put("session_name", SessionManager.getInstance().getUserBean().getSession_name());
        }
        switch (mSpec) {
            case LoginZHPT: {
                String username = spec.getParams().get("username");
                String userpassword = spec.getParams().get("userpassword");
                resultList.put("username", username);
                resultList.put("userpassword", userpassword);
                // LoginZHPT adds fixed client, remember and sdk_id values next to the caller's
                // credentials.
                resultList.put("client", "android");
                resultList.put("remember", "1");
                resultList.put("sdk_id", "daofa");
                return resultList;
            }
            case VersionResTool: {
                String toolDevId = spec.getParams().get("devId");
                // fileName must be present: a missing key yields null and replace throws
                // NullPointerException; "a//b.pdf" becomes "a/b.pdf".
                String toolFileName = spec.getParams().get("fileName").replace("//", "/");
                String toolSignType = spec.getParams().get("signType");

                resultList.put("fileName", toolFileName);
                resultList.put("devId", toolDevId);
                resultList.put("signType", toolSignType);
                return resultList;
            }
            case Signature:
                // fileName 中的双斜杠替换为单斜杠
                String S3UserId = spec.getParams().get("devId");
                String fileName = spec.getParams().get("fileName").replace("//", "/");
                String signType = spec.getParams().get("signType");

                resultList.put("fileName", fileName);
                resultList.put("devId", S3UserId);
                resultList.put("signType", signType);
                return resultList;
            case saveRes:
                String id = spec.getParams().get("resList");
                // resList is copied even when null, while pvt_biz_type is added only when
                // non-empty.
                resultList.put("resList", id);
                String pvt_biz_type = spec.getParams().get("pvt_biz_type");
                if (!EmptyUtil.isEmpty(pvt_biz_type)) {
                    resultList.put("pvt_biz_type", pvt_biz_type);
                }
                return resultList;
            case ResList:
                String resId = spec.getParams().get("resId");
                if (!EmptyUtil.isEmpty(resId)) {
                    resultList.put("resId", resId);
                }
                String tbId = spec.getParams().get("tbId");
                if (!EmptyUtil.isEmpty(tbId)) {
                    resultList.put("tbId", tbId);
                }
                // The user bean is read without a null check, so ResList in this mode needs a
                // logged-in user bean.
                resultList.put("userId", SessionManager.getInstance().getUserBean().getUser_id());

                String pvt_biz_type_down = spec.getParams().get("pvt_biz_type");
                if (!EmptyUtil.isEmpty(pvt_biz_type_down)) {
                    // Any non-empty caller value is sent as "1" rather than as given, so a caller
                    // value of "3" goes out as "1".
                    resultList.put("pvt_biz_type", "1");
                }

                return resultList;
            case GetMyBookStr:
                resultList.put("user_id", SessionManager.getInstance().getUserBean().getUser_id());
                return resultList;
            case DelRes: {
                String delId = spec.getParams().get("id");
                if (!EmptyUtil.isEmpty(delId)) {
                    resultList.put("id", delId);
                }
                return resultList;
            }
            case BookDetail:
                String id_current = spec.getParams().get("id");
                resultList.put("id", id_current);
                return resultList;
            case GetBookDetailStr:

                String textBookId = spec.getParams().get("id");
                resultList.put("id", textBookId);

                return resultList;

        }
        return resultList;
    }

    /**
     * Works on the constant's own parameter map rather than a copy, so keys added here, such as
     * access_token or sign, stay on the constant and are seen by the next request for the same
     * endpoint.
     */
    private Map<String, String> buildDefaultParams(RequestSpec spec) {

        ApiEndpoint mSpec = (ApiEndpoint) spec;
        Map<String, String> resultList = spec.getParams();
        // A non-empty access token from SessionManager is added first; the branches below may
        // remove it again.
        if (!EmptyUtil.isEmpty(SessionManager.getInstance().getAccessToken())) {
            resultList.put("access_token", SessionManager.getInstance().getAccessToken());
        }
        // Without a login the token is dropped and clientId, appId and a SignUtils signature over
        // a string built from the app key are added; putParam writes into the same map as
        // resultList because getParams has already created it above.
        if (!SessionManager.getInstance().isLoggedIn()) {
            resultList.remove("access_token");
            mSpec.putParam("clientId", SzjcSdk.getAppKey());
            mSpec.putParam("appId", SzjcSdk.getAppKey());
            String temp = String.format("appId=%s&secretKey=YOUR_SECRET_KEY", SzjcSdk.getAppKey());
            String sign = SignUtils.sign(temp);
            mSpec.putParam("sign", sign);
        } else if (resultList.containsKey("sign")) {
            resultList.remove("sign");
            resultList.remove("appId");
            resultList.remove("clientId");
        }

        switch (mSpec) {
            case Login:
                // Login sends neither token nor signature: whatever the branch above added is
                // stripped, leaving what the caller put, such as ticket and user_id.
                resultList.remove("access_token");
                if (resultList.containsKey("sign")) {
                    resultList.remove("sign");
                    resultList.remove("appId");
                    resultList.remove("clientId");
                }
                return resultList;
            case LoginOld:
                // LoginOld drops only the token, so when logged out it keeps the appId, clientId
                // and sign added above.
                resultList.remove("access_token");
                return resultList;
            case ResList:
                // The user id comes from SessionManager; the key name differs per endpoint
                // (userId, user_id, userid) and is sent exactly as written.
                resultList.put("userId", SessionManager.getInstance().getUserId());
                return resultList;
            case BookList:
                resultList.put("user_id", SessionManager.getInstance().getUserId());
                return resultList;
            case GetMyBookStr:
                resultList.put("userid", SessionManager.getInstance().getUserId());
                return resultList;
            case My_Book_update:
                String txtids = spec.getParams().get("textbookIds");
                resultList.put("textbookIds", txtids);
                return resultList;
            case hlsIndexM3u8:
                resultList.put("resId", spec.getParams().get("resId"));
                resultList.put("resType", ".m3u8");
                return resultList;
            case ResInfo:
                resultList.put("id", spec.getParams().get("id"));
                return resultList;
            case ActiveBook:
                String textbookId = spec.getParams().get("book_id");
                String code = spec.getParams().get("code");
                resultList.put("book_id", textbookId);
                resultList.put("code", code);
                resultList.put("user_id", SessionManager.getInstance().getUserId());
                return resultList;
            default:break;
        }
        // Same map object as resultList, so other endpoints send the caller's params plus the
        // token or signature fields set above.
        return spec.getParams();
    }

    @Override
    public String getHost(RequestSpec spec) {
        // Parsed only while baseUrl is empty, so a later change to the server URL in
        // SessionManager is not picked up once it is cached.
        if (TextUtils.isEmpty(baseUrl)) {
            // HttpUrl.parse returns null for text that is not an http or https URL, and url() then
            // throws NullPointerException, so the server URL must be set and valid before the
            // first request.
            URL mUrl = HttpUrl.parse(SessionManager.getInstance().getServerUrl()).url();
            // The port is appended only when java.net.URL reports one above zero; it reports -1
            // when the URL text names no port.
            baseUrl = mUrl.getProtocol() + "://" + mUrl.getHost() + (mUrl.getPort() > 0 ? ":" + mUrl.getPort() : "");
            basePath = mUrl.getPath().replace("//", "/");
        }
        return baseUrl;
    }

    /** The key RetrofitManager keeps this request's client under: its base url. */
    public String getClientKey(RequestSpec spec) {
        return getBaseUrl(spec);
    }

    /** The path part of the server address, e.g. "/" or "/api/". */
    public String getBasePath(RequestSpec spec) {
        // Called only so basePath is filled from the server URL; its return value is not needed
        // here.
        getHost(spec);
        return basePath;
    }

    @Override
    public <T> T parseCursor(RequestSpec spec, Cursor cursor) {
        return null;
    }

    @Override
    public LocalDatabase getDatabase(RequestSpec spec) {
        return null;
    }
}
