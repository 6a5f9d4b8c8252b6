/*
 * Builds a resource address from the base URL and URL type set in SubjectToolsManager.init.
 */
package com.dorlavio.szjc.subject.tools.net;

import com.dorlavio.szjc.subject.tools.SubjectToolsManager;
import com.velvalix.frame.util.EmptyUtil;

public class ResourceUrl {
    public static String resolveUrl(String app, String url) {
        if (EmptyUtil.isEmpty(url)) {
            return "";
        }
        // Example: with type oss_url, base "base/ST_URL" and url "a//b.png", the result is
        // "base/a/b.png".
        String replace = url.replace("//", "/");
        String resultUrl = "";
        String urlType=SubjectToolsManager.getUrlType();
        // A switch on a null string throws NullPointerException, so init must run before this.
        switch (urlType) {
            case "ftp_url":
            case "oss_url":
                resultUrl=SubjectToolsManager.getBaseUrl().replace(SubjectToolsManager.urlKey,replace);
                break;
            default:
                // Other types ignore url and return the base URL as it stands.
                resultUrl=SubjectToolsManager.getBaseUrl();
        }
        return resultUrl;
    }
}
