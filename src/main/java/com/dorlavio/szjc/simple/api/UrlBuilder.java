/*
 * Turns an ApiEndpoint into a request URL. getBaseUrl supplies the host part, getEndpointPath the
 * per-endpoint path behind the app path prefix, and buildParams the query parameters, which
 * buildUrl joins through the inherited toQueryString. Parameters are rebuilt from the session and
 * the endpoint's own map on every call, so a changed token is picked up without caching. The
 * database-related overrides return null, so this source serves only network requests.
 */
package com.dorlavio.szjc.simple.api;

import android.database.Cursor;

import com.dorlavio.szjc.sdk.util.SessionManager;
import com.dorlavio.szjc.simple.App;
import com.dorlavio.szjc.simple.data.UserSession;
import com.velvalix.frame.baseui.kit.AppKit;
import com.velvalix.frame.baseui.mvp.View.BaseApplication;
import com.velvalix.frame.common.db.LocalDatabase;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.netutil.source.DataSource;
import com.velvalix.frame.netutil.source.RequestSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * 分发URL和参数
 */

public class UrlBuilder extends DataSource {

    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static UrlBuilder instance = null;

    public static UrlBuilder getInstance() {

        // The first check avoids locking once the instance exists; the second, under the class
        // lock, stops two threads that both saw null from creating two instances.
        if ( instance == null ) {
            synchronized ( UrlBuilder.class ) {
                if ( instance == null ) {
                    instance = new UrlBuilder();
                }
            }
        }
        return instance;
    }

    /**
     * 生成URL
     * @param requestSpec api
     * @return String
     */
    public String buildUrl(RequestSpec requestSpec) {
        return getBaseUrl(requestSpec) + getEndpointPath(requestSpec) +
            toQueryString(buildParams(requestSpec));
    }

    /**
     * 生成各端点的路径
     *
     * @param requestSpec api
     * @return String
     */
    @Override
    public String getEndpointPath(RequestSpec requestSpec) {
        // Only ApiEndpoint is handled; any other RequestSpec fails this cast with
        // ClassCastException.
        ApiEndpoint endpoint = (ApiEndpoint) requestSpec;
        String path = "";
        switch ( endpoint ) {
            case Login_url:
                path = "/LoginServlet";
                break;
            case Forget_Pwd_url:
                path = "/saas/user/findpwd.do";
                break;
            case Retister_url:
                path = "/saas/user/register.do";
                break;
            case Index:
                path = "/saas/user/index.do";
                break;
            case Quit:
                path = "/saas/auth/logout.json";
                break;
            case Personal_Information:
            // These three endpoints share one server path and are told apart by the type parameter
            // that buildParams adds.
            case Modify_Pwd_url:
            case Modify_Phone:
                path = "/saas/user/modify.do";
                break;
            case My_Res:
                path = "/resuser/list.json";
                break;
            case JCenter:
                path = "/saas/textBook/list.do";
                break;
            case Check_version:
                path = "/saas/client/client_version.json";
                break;
            case OssDownload:
                path = "/saas/rss/urlSignature.do";
                break;
            default:
                break;
        }
        return App.Companion.getPath() + path;
    }

    /**
     * 生成各端点的接口请求参数
     *
     * @param requestSpec api
     * @return Map
     */
    @Override
    public Map<String ,String> buildParams(RequestSpec requestSpec) {

        int initialCapacity = 3;
        // A fresh map per call, so nothing from an earlier request carries over; only the values
        // copied below are sent, and the endpoint's own map is never forwarded whole.
        Map<String ,String> params = new HashMap<>(initialCapacity);

        ApiEndpoint endpoint = (ApiEndpoint) requestSpec;
        Map<String ,String> baseParams;

        baseParams = endpoint.getParams();

        // Every endpoint gets the token whenever the session has a non-empty one; some cases below
        // put it again.
        if ( !EmptyUtil.isEmpty(SessionManager.getInstance().getAccessToken()) ) {
            params.put("access_token" ,SessionManager.getInstance().getAccessToken());
        }
        //包含签名并登录了 ,移除签名
        if ( SessionManager.getInstance().isLoggedIn()
            && params.containsKey("sign") ) {
            params.remove("sign");
            params.remove("appId");
            params.remove("clientId");
        }


        switch ( endpoint ) {
            case Login_url:

                // Login reads the credentials that LoginPresenter placed on the constant; a
                // missing key puts a null value into the map.
                String user = endpoint.getParams().get("username");
                String pwd = endpoint.getParams().get("password");
                String clientid = "CLIENT_ID_PLACEHOLDER";
                params.put("clientid" ,clientid);
                params.put("username" ,user);
                params.put("password" ,pwd);
                break;

            case Index:
            case Quit:
            // Unlike the check above, these cases put the token even when it is empty or null.
            case JCenter:{
                params.put("access_token" ,SessionManager.getInstance().getAccessToken());
            }
            break;
            case Personal_Information:
                // Type 0, 1 and 2 select personal information, password change and phone change on
                // the shared modify path.
                params.put("type" ,"0");
                params.put("access_token" ,SessionManager.getInstance().getAccessToken());

                break;
            case Modify_Pwd_url:
                params.put("type" ,"1");
                params.put("access_token" ,SessionManager.getInstance().getAccessToken());
                break;
            case Modify_Phone:
                params.put("type" ,"2");
                params.put("access_token" ,SessionManager.getInstance().getAccessToken());
                break;
            case My_Res:
                // Each value is copied only when non-empty; for example resId "12" with no uid or
                // pvt_biz_type sends resId=12 plus the token.
                String resId = baseParams.get("resId");
                if ( !EmptyUtil.isEmpty(resId) ) {
                    params.put("resId" ,resId);
                }
                if ( !EmptyUtil.isEmpty(baseParams.get("uid")) ) {
                    // The presence of uid only triggers this; the value sent is the logged-in
                    // user's id from UserSession, not the uid passed in.
                    params.put("userId" ,UserSession.getInstance().getUserInfo().getUser_id());
                }
                String pvt_biz_type = baseParams.get("pvt_biz_type");
                if ( !EmptyUtil.isEmpty(pvt_biz_type) ) {
                    params.put("pvt_biz_type" ,pvt_biz_type);
                }

                break;
            case Check_version:

                String appType = (String) endpoint.getParams().get("appType");
                // With no appType given, the client defaults to androidPad; the installed version
                // name is always sent alongside.
                if ( EmptyUtil.isEmpty(appType) ) {
                    params.put("client" ,"androidPad");
                } else {
                    params.put("client" ,appType);
                }
                params.put("version" ,AppKit.VersionInfo.getVersionName(BaseApplication.getAppContext()));
                break;

            // Forget_Pwd_url, Retister_url and OssDownload land here and send only the token, if
            // there is one.
            default:
                break;
        }
        return params;
    }

    /**
     * 生成各端点的baseUrl
     *
     * @param requestSpec api
     * @return String
     */
    @Override
    public String getBaseUrl(RequestSpec requestSpec) {
        ApiEndpoint endpoint = (ApiEndpoint) requestSpec;
        String url = "";
        // Every constant currently shares the app base URL; a constant missing from this list
        // would get an empty base, and its URL would start with the path.
        switch ( endpoint ) {
            case Login_url:
            case Forget_Pwd_url:
            case Quit:
            case Retister_url:
            case Index:
            case Personal_Information:
            case Modify_Pwd_url:
            case Modify_Phone:
            case My_Res:
            case Check_version:
            case JCenter:
            case OssDownload:
                url = App.Companion.getBaseUrl();
                break;
            default:
                break;
        }
        return url;
    }

    /**
     * This source reads no local database, so these hooks return null for every endpoint.
     */
    @Override
    public <T> T parseCursor(RequestSpec api ,Cursor cursor) {
        return null;
    }

    @Override
    public LocalDatabase getLocalDatabase(RequestSpec api) {
        return null;
    }

    @Override
    public String getWhereClause(RequestSpec api) {
        return null;
    }

    @Override
    public String[] getColumns(RequestSpec api) {
        return null;
    }
}
