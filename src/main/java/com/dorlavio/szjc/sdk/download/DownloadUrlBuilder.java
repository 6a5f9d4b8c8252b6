/*
 * Turns a host record and a relative file path into a download URL, choosing the form by the
 * host's service type and, for types 2 and 6, by the bucket ACL. Private buckets and type 5 hosts
 * get a Signature endpoint URL, which ResourceDownloader detects with isSignatureUrl and requests
 * first to obtain the target address. Public and readonly buckets get a direct https bucket URL,
 * and host/port hosts get plain http. The remaining helpers build fixed pub_cloud paths, append
 * the session token, or pick the first book host.
 */
package com.dorlavio.szjc.sdk.download;

import android.text.TextUtils;

import com.dorlavio.szjc.sdk.api.ApiEndpoint;
import com.dorlavio.szjc.sdk.api.ApiRequestBuilder;
import com.dorlavio.szjc.sdk.bean.DeviceEntity;
import com.dorlavio.szjc.sdk.bean.HostType;
import com.dorlavio.szjc.sdk.util.SessionManager;
import com.velvalix.frame.util.EmptyUtil;
import com.velvalix.frame.netutil.source.RequestSpec;

public class DownloadUrlBuilder {


    /**
     * Same as the signed form with isCopy false, which gives signType=1 on signature URLs.
     */
    public static String buildFileUrl(DeviceEntity host, String filePath) {
        return buildSignedFileUrl(host, filePath, false);
    }

    public static String buildSignedFileUrl(DeviceEntity host, String filePath, boolean isCopy) {
        // A null or empty path returns an empty string before the host is looked at.
        if (EmptyUtil.isEmpty(filePath)) return "";
        StringBuilder sb = new StringBuilder();
        // Collapses doubled slashes in a single pass. a/b//c becomes a/b/c, while a run of three
        // slashes leaves two.
        filePath = filePath.replace("//", "/");

        // A null host returns an empty string, and so do service types 1, 3 and 4, which append
        // nothing.
        if (host != null) {
            if (host.getService_type() == 0) {
                sb.append("http://");
                sb.append(host.getHost());
                sb.append(":");
                sb.append(host.getPort());
                sb.append(host.getRoot_url());
                if (!filePath.startsWith("/"))
                    sb.append("/");
                sb.append(filePath);
            } else if (host.getService_type() == 1) {
                // 此类型不拼接地址
            } else if (host.getService_type() == 2 || host.getService_type() == 6) {
                // getBucketAcl must be non-null, since a switch on a null String throws
                // NullPointerException.
                switch (host.getBucketAcl()) {
                    case "private":
                        // The leading slash is dropped for the fileName parameter only when the
                        // path is longer than three characters, so /ab stays as it is.
                        if (filePath.startsWith("/"))
                            if (filePath.length() > 3)
                                filePath = filePath.substring(1);
                        sb.append(ApiRequestBuilder.getInstance().getBaseUrl(ApiEndpoint.Signature));
                        sb.append(ApiRequestBuilder.getInstance().getPath(ApiEndpoint.Signature));
                        sb.append("?devId=");
                        sb.append(host.getId());
                        // isCopy true gives signType=0; false gives signType=1.
                        sb.append(isCopy ? "&signType=0" : "&signType=1");
                        sb.append("&fileName=");
                        sb.append(filePath);
                        sb.append("&access_token=");
                        sb.append(SessionManager.getInstance().getAccessToken());
                        break;
                    case "public":
                    case "readonly":
                        sb.append("https://");
                        sb.append(host.getBUCKET());
                        sb.append(".");
                        sb.append(host.getEndPoint());
                        if (!filePath.startsWith("/"))
                            sb.append("/");
                        sb.append(filePath);
                        break;
                    default:
                        // An ACL value not listed above gives bucket.endpoint plus the path, with
                        // no scheme.
                        sb.append(host.getBUCKET());
                        sb.append(".");
                        sb.append(host.getEndPoint());
                        if (!filePath.startsWith("/"))
                            sb.append("/");
                        sb.append(filePath);
                        break;
                }

            } else if (host.getService_type() == 3 || host.getService_type() == 4) {
                // 此类型不拼接地址
            } else if (host.getService_type() == 5) {
                if (filePath.startsWith("/"))
                    if (filePath.length() > 3)
                        filePath = filePath.substring(1);
                // In offline mode the signature URL carries no access token.
                if (SessionManager.offlineMode) {
                    sb.append(ApiRequestBuilder.getInstance().getBaseUrl(ApiEndpoint.Signature));
                    sb.append(ApiRequestBuilder.getInstance().getPath(ApiEndpoint.Signature));
                    sb.append("?devId=");
                    sb.append(host.getId());
                    sb.append(isCopy ? "&signType=0" : "&signType=1");
                    sb.append("&fileName=");
                    sb.append(filePath);
                } else {
                    // When the session is not logged in, the parameters are added to the shared
                    // Signature endpoint object and buildFullUrl produces the URL. This branch
                    // always uses signType 1, whatever isCopy says.
                    if (!SessionManager.getInstance().isLoggedIn()) {
                        RequestSpec signApiEndpoint = ApiEndpoint.Signature;
                        signApiEndpoint.addParam("fileName", filePath);
                        signApiEndpoint.addParam("signType", "1");
                        signApiEndpoint.addParam("devId", host.getId());
                        sb.append(ApiRequestBuilder.getInstance().buildFullUrl(signApiEndpoint));
                    } else {
                        sb.append(ApiRequestBuilder.getInstance().getBaseUrl(ApiEndpoint.Signature));
                        sb.append(ApiRequestBuilder.getInstance().getPath(ApiEndpoint.Signature));
                        sb.append("?devId=");
                        sb.append(host.getId());
                        sb.append(isCopy ? "&signType=0" : "&signType=1");
                        sb.append("&fileName=");
                        sb.append(filePath);
                        sb.append("&access_token=");
                        sb.append(SessionManager.getInstance().getAccessToken());
                    }
                }
            } else {
                sb.append("http://");
                sb.append(host.getHost());
                sb.append(":");
                sb.append(host.getPort());
                sb.append(host.getRoot_url());
                if (!filePath.startsWith("/"))
                    sb.append("/");
                sb.append(filePath);
            }
        }

        return sb.toString();
    }

    public static String buildHostUrl(DeviceEntity host) {
        String url = "";
        if (host.getService_type() == 2 || host.getService_type() == 6 || host.getService_type() == 5) {
            url = "http://" + host.getBUCKET() + "." + host.getEndPoint();
        } else {
            url = "http://" + host.getHost() + ":" + host.getPort();
        }
        return url;
    }

    public static String appendAccessToken(String path) {
        // The token is read at call time, so each call uses the session's current token.
        return path + "&access_token=" + SessionManager.getInstance().getAccessToken();
    }

    public static DeviceEntity getBookHost() {
        // Takes the first BookHost entry. An empty list throws IndexOutOfBoundsException.
        return SessionManager.getInstance().getDeviceList(HostType.BookHost).get(0);
    }

    public static String getPeriodicalVersionUrl() {
        return appendAccessToken("/pub_cloud/100/periodical_vertion.json");
    }

    public static String getBookJsonUrl(String bookId) {
        return appendAccessToken("/pub_cloud/100/" + bookId + "/book.json");
    }

    public static String getChaptersJsonUrl(String bookId) {
        return appendAccessToken("/pub_cloud/100/" + bookId + "/chapters.json");
    }

    public static String getBookFileUrl(DeviceEntity host, String bookId) {
        // For id B7 the file path is pub_cloud/30/B7/B7.json, signed with isCopy true.
        // BookDownloadTask2 reads this file as the chapter size list.
        return buildSignedFileUrl(host, "pub_cloud/30/" + bookId + "/" + bookId + ".json", true);
    }

    public static boolean isSignatureUrl(String url) {
        // Matches on a substring, so any URL containing that path counts. A null or empty URL
        // never matches.
        return !TextUtils.isEmpty(url) && url.contains("/saas/rss/urlSignature.do");
    }


    public static String getPeriodicalListUrl() {
        // Unlike the other pub_cloud helpers, this path gets no access token.
        return "/pub_cloud/100/periodical_list.json";
    }

}
