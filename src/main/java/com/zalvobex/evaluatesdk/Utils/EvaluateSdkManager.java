/*
 * Starts the evaluation activity and later signals it by broadcast. init stores the Application in
 * a static field. startEvaluate launches EvaluateActivity with every argument as a string extra.
 * turnTo sends its broadcast through the stored Application, so init must run first; otherwise
 * appContext is null and turnTo throws a NullPointerException.
 */
package com.zalvobex.evaluatesdk.Utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.zalvobex.evaluatesdk.EvaluateActivity;

public class EvaluateSdkManager {
    public static final String ILLEGAL_ARGUMENT_APP_CONTEXT = "initialize failed,Application context should not be null...";
    private static EvaluateSdkManager instance;
    private static Application appContext;

    public static EvaluateSdkManager getInstance() {
        // Created on first use; the instance carries no state of its own, since the only shared
        // state is the static appContext.
        if (instance == null) {
            instance = new EvaluateSdkManager();
        }
        return instance;
    }

    public static void init(Application application) {
        if (application == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_APP_CONTEXT);
        }
        EvaluateSdkManager.appContext = application;
    }

    public void startEvaluate(Context mContext,
                              String userName, String userId,
                              String bookId, String unitId, String practiceId,
                              String rootPath,
                              String severUrl, String accessKey, String accessToken, String configStick) {
        Intent intent = new Intent();
        // Uses the caller's context rather than appContext, so this path does not depend on init
        // having been called.
        intent.setClass(mContext, EvaluateActivity.class);
        // These extra keys are the names the receiving activity has to use to read the values
        // back.
        intent.putExtra("user_name", userName);
        intent.putExtra("user_id", userId);
        intent.putExtra("book_id", bookId);
        intent.putExtra("unit_id", unitId);
        intent.putExtra("practice_id", practiceId);
        intent.putExtra("root_path", rootPath);
        intent.putExtra("sever_url", severUrl);
        intent.putExtra("access_key", accessKey);
        intent.putExtra("access_token", accessToken);
        intent.putExtra("config_stick", configStick);
        mContext.startActivity(intent);
    }

    public void turnTo(String bookId, String unitId, String practiceId, String configStick) {
        // A receiver registered for this exact action string gets the four values under the same
        // keys startEvaluate uses.
        Intent intent = new Intent("com.dorlavio.ckl.evaluatesdk.turnto");
        intent.putExtra("book_id", bookId);
        intent.putExtra("unit_id", unitId);
        intent.putExtra("practice_id", practiceId);
        intent.putExtra("config_stick", configStick);
        appContext.sendBroadcast(intent);
    }

    public static Application getAppContext() {
        return appContext;
    }
}
