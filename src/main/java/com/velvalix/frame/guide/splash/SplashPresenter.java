/*
 * Drives the splash screen of a BaseSplashActivity view. startSplash reads the isFirstIn flag from
 * the "first_pref" preferences, then either clears it and asks the view to init data, or builds
 * the guide view and posts message 1001 to adHandler after mainDelay. Unless the view auto-jumps,
 * it also dispatches the ad request through HttpUtils with SplashDataProvider and
 * SplashUrl.ad_url. A success there fills adInfo with fixed values. adHandler later resets adInfo
 * to the default ad and binds it, and timeoutHandler on message 1000 sends a non-skippable view to
 * the main screen.
 */
package com.velvalix.frame.guide.splash;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.velvalix.frame.baseui.mvp.BasePresenter;
import com.velvalix.frame.guide.BaseSplashActivity;
import com.velvalix.frame.guide.config.GuideConfig;
import com.velvalix.frame.guide.data.SplashDataProvider;
import com.velvalix.frame.guide.model.AdInfo;
import com.velvalix.frame.netutil.http.HttpUtils;
import com.velvalix.frame.netutil.http.callback.ResponseCallback;

@NBSInstrumented
public class SplashPresenter extends BasePresenter<BaseSplashActivity> {

    private static long splashDuration = 3000;
    /**
     * Milliseconds between startSplash and message 1001 reaching adHandler on a non-first launch.
     */
    private static long mainDelay = 2000;

    /**
     * Set in startSplash from the stored flag, or from the GuideConfig-chosen default when nothing
     * is stored yet.
     */
    boolean isFirstLaunch = false;
    /**
     * Snapshot of the view's isAutoJump() taken in startSplash.
     */
    boolean adShown;

    /**
     * Written by the ad request's success callback and by createDefaultAd. Since adHandler calls
     * createDefaultAd right before binding, the bound ad always carries the default values.
     */
    private AdInfo adInfo;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;


    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 1000) {
                    // Acts only on message 1000, and only for a view that is not skippable.
                    // Exceptions are printed so super.handleMessage still runs.
                    if (!getView().isSkippable()) {
                        getView().jumpToMain();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };

    @SuppressLint("HandlerLeak")
    public Handler adHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 1001) {
                    // Runs before the auto-jump check, so adInfo is reset to the default ad even
                    // when the view auto-jumps and nothing gets bound.
                    createDefaultAd();
                    if (!getView().isAutoJump()) {
                        if (adInfo != null) {
                            Log.i("SplashLog", "广告数据" + adInfo.toString());
                            getView().bindPresenter(adInfo);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };

    @SuppressLint("CommitPrefEdits")
    public void startSplash() {
        try {
            BaseSplashActivity context = getView();
            BaseSplashActivity splashView = getView();
            // Mode 0 is Context.MODE_PRIVATE, so the preferences file is private to this app.
            prefs = context.getSharedPreferences(
                    "first_pref", 0);
            prefsEditor = prefs.edit();

            // 配置决定未保存时是否视为首次启动
            if (GuideConfig.showGuide) {
                // With no stored value, showGuide true makes this a first launch. Once false has
                // been saved, both branches read false.
                isFirstLaunch = prefs.getBoolean("isFirstIn", true);
            } else {
                isFirstLaunch = prefs.getBoolean("isFirstIn", false);
            }

            adShown = getView().isAutoJump();
            // A first launch saves false so the next start takes the else branch; it never posts
            // message 1001. Later launches show the guide view and post 1001 after 2000 ms.
            if (isFirstLaunch) {
                // 更新第一次登陆
                prefsEditor.putBoolean("isFirstIn", false);
                // apply() updates memory now and writes to disk asynchronously.
                prefsEditor.apply();
                getView().initData();
            } else {
                getView().createGuideView();
                adHandler.sendEmptyMessageDelayed(1001, mainDelay);
            }

            // 判断是否请求广告
            requestAdIfNeeded();


        } catch (Exception e) {
            // Any exception, including one from requestAdIfNeeded, is printed and swallowed, so
            // the splash flow simply stops where it failed.
            e.printStackTrace();
        }
    }


    /**
     * The result string is never parsed. Success always sets the same fixed ad, and Error leaves
     * adInfo as it was, possibly null.
     */
    public void requestAd() {
        SplashUrl ad_url = SplashUrl.ad_url;
        new HttpUtils.RequestBuilder<>()
                .setDataSource(SplashDataProvider.getInstance())
                .setSpec(ad_url)
                .setCallback(new ResponseCallback() {
                    @Override
                    public void Success(String result) {
                        adInfo = new AdInfo();
                        adInfo.setType(3);
                        adInfo.setTouch(true);
                        adInfo.setAdDetailsUrl("http://www.publisher.example/");
                        adInfo.setUrl("https://ss0.bdstatic.com/94oJfD_bAAcT8t7mm9GUKT-xh_/timg?image&quality=100&size=b4000_4000&sec=1493190130&di=d8c092bfb722d07421add020a2b12c7c&src=http://imgsrc.baidu.com/forum/w=580/sign=7fd3ccea68224f4a5799731b39f69044/63c95ee736d12f2e741014ac4ac2d5628435688e.jpg");

                    }

                    @Override
                    public void Error(Object... errors) {

                    }
                })
                .dispatch();
    }

    /**
     * Uses the same isAutoJump() check that adHandler uses before binding, so both the request and
     * the binding are skipped for auto-jumping views.
     */
    public void requestAdIfNeeded() throws Exception {
        if (!getView().isAutoJump()) {
            requestAd();
        }
    }

    /**
     * Same fixed values as the success callback in requestAd.
     */
    private void createDefaultAd() {
        adInfo = new AdInfo();
        adInfo.setType(3);
        adInfo.setTouch(true);
        adInfo.setAdDetailsUrl("http://www.publisher.example/");
        adInfo.setUrl("https://ss0.bdstatic.com/94oJfD_bAAcT8t7mm9GUKT-xh_/timg?image&quality=100&size=b4000_4000&sec=1493190130&di=d8c092bfb722d07421add020a2b12c7c&src=http://imgsrc.baidu.com/forum/w=580/sign=7fd3ccea68224f4a5799731b39f69044/63c95ee736d12f2e741014ac4ac2d5628435688e.jpg");
    }
}
