/*
 * Opens the evaluation SDK for a named item and subject, and initialises the SDK from the
 * activity's application on first use. The credentials arrive in userType as "appCode|token". The
 * SDK also gets the cloud 110 folder, the folder-signature endpoint on the base URL, and the
 * server path.
 */
package com.dorlavio.szjc.subject.tools.resource;

import android.app.Activity;
import android.text.TextUtils;

import com.zalvobex.evaluatesdk.Utils.EvaluateSdkManager;
import com.dorlavio.szjc.subject.tools.SubjectToolsManager;

/**
 * 调用评测功能
 */
public class EvaluateLauncher {
    public static void launchEvaluate(Activity activity, String name, String subject, String userType, String userId) {
        String appCode = null;
        String token = null;

        if (!TextUtils.isEmpty(userType)) {
            // e.g. "app1|tok9" gives appCode app1 and token tok9; an empty userType, or one
            // without a |, leaves both null.
            String[] ss = userType.split("\\|");
            if (ss.length > 1) {
                appCode = ss[0];
                token = ss[1];
            }
        }


        if (EvaluateSdkManager.getAppContext() == null) {
            EvaluateSdkManager.getInstance().init(activity.getApplication());
        }
        // The two calls differ only in which of the two slots after the signature URL gets the
        // server path; the other slot gets an empty string.
        if (SubjectToolsManager.enabled) {
            EvaluateSdkManager.getInstance().startEvaluate(activity
                    , name
                    , subject
                    , userId
                    , appCode
                    , token
                    , SubjectToolsManager.getCloud110Dir()
                    , SubjectToolsManager.getBaseUrl() + "/rss/folderSignature.do"
                    , ""
                    , SubjectToolsManager.getServerPath()
                    , "12");
        } else {
            EvaluateSdkManager.getInstance().startEvaluate(activity
                    , name
                    , subject
                    , userId
                    , appCode
                    , token
                    , SubjectToolsManager.getCloud110Dir()
                    , SubjectToolsManager.getBaseUrl() + "/rss/folderSignature.do"
                    , SubjectToolsManager.getServerPath()
                    , ""
                    , "12");
        }
    }
}
