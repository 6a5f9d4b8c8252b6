/*
 * Runs an eye-protection countdown that opens ProtectEyePromptActivity after a set number of
 * minutes of foreground use. A lifecycle callback counts started activities: the first start
 * begins the countdown and the last stop cancels it, so time only passes while the app is visible.
 * resetCounter loads the on/off switch and the minute count from preferences, and must run before
 * startCountDown can do anything. Once the prompt is shown, isShowPrompt blocks new countdowns
 * until closeShowPormptAndReCountDown clears it and starts again. Privacy-consent storage shares
 * the same preference helper.
 */
package com.dorlavio.szjc.simple.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.dorlavio.szjc.simple.App;
import com.dorlavio.szjc.simple.data.PrefUtils;
import com.dorlavio.szjc.simple.mvp.activity.ProtectEyePromptActivity;
import com.velvalix.frame.utils.log.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class ProtectEyeHelper {

    private final static String TAG = "ProtectEyeHelper";
    private static ProtectEyeHelper instance;
    private SwitchBackgroundCallbacks mCallback;     // 用于在所有Activity中监听生命周期事件的callback
    /**
     * Number of activities currently started; zero means the app is in the background.
     */
    private AtomicInteger mCount = new AtomicInteger();
    /**
     * In-memory protection switch; it stays false until resetCounter or toggleProtectEye sets it.
     */
    private Boolean mNeed = false;
    private CountDownTimer countDownTimer;

    private int mCountDownTime = 30;         // 默认30分钟倒计时
    private Context mContext;
    /**
     * True from the moment the prompt is launched until closeShowPormptAndReCountDown runs; while
     * true, startCountDown does nothing and stopCountDown cancels.
     */
    private volatile boolean isShowPrompt = false;

    private static final String SET_TOGGLE_PROTECT_EYE = "SET_TOGGLE_PROTECT_EYE";
    private static final String SET_TIME_PROTECT_EYE = "SET_TIME_PROTECT_EYE";
    private static final String SET_AGREE_PRIVICY = "SET_AGREE_PRIVICY";

    private ProtectEyeHelper() {
        mCount.set(0);
        mCallback = new SwitchBackgroundCallbacks();
    }

    public static ProtectEyeHelper getInstance() {
        if (instance == null) {
            synchronized (ProtectEyeHelper.class) {
                if (instance == null) {
                    instance = new ProtectEyeHelper();
                }
            }
        }
        return instance;
    }

    public ProtectEyeHelper registLifecycleCallback(Application app) {
        // From this call on, the activity counter below tracks starts and stops; activities
        // started earlier are not counted.
        app.registerActivityLifecycleCallbacks(mCallback);
        mContext = app.getApplicationContext();
        return this;
    }

    public ProtectEyeHelper unregistLifecycleCallback(Application app) {
        app.unregisterActivityLifecycleCallbacks(mCallback);
        return this;
    }

    public ProtectEyeHelper startCountDown() {
        Logger.debug(TAG, "startCountDown() called.");
        if (mNeed && !isShowPrompt) {
            // A fresh timer is built each time, so returning to the foreground restarts the full
            // duration rather than resuming it.
            restartTimer();
            countDownTimer.start();
            Logger.debug(TAG, "startCountDown() start");
        }
        return this;
    }

    public ProtectEyeHelper stopCountDown() {
        Logger.debug(TAG, "stopCountDown() called.");
        // Cancels only when protection is off or the prompt is up; with protection on and no
        // prompt, the running timer is left alone.
        if ((!mNeed || isShowPrompt) && countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        return this;
    }

    public ProtectEyeHelper setCountDown(int countDown) {
        // Takes effect only when restartTimer or resetCounter next builds a timer.
        mCountDownTime = countDown;
        return this;
    }

    public ProtectEyeHelper resetCounter() {
        // Loads both settings from preferences and rebuilds the timer without starting it.
        mNeed = getProtectEyeStatus();
        mCountDownTime = getTimeOfProtectEye();
        restartTimer();
        return this;
    }

    private void restartTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Duration in milliseconds: the default 30 minutes gives 30*60*1000 = 1,800,000, with a
        // tick each second. The int product holds values up to 35,791 minutes.
        countDownTimer = new CountDownTimer(mCountDownTime * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Logger.debug(TAG, "onTick : " + millisUntilFinished);
            }

            @Override
            public void onFinish() {
                countDownTimer.cancel();
                try {
                    jumpToshowPrompt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void jumpToshowPrompt() {
        Intent intent = new Intent(App.getAppContext(), ProtectEyePromptActivity.class);
        // The activity is started from the application context, which the platform allows only
        // with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getAppContext().startActivity(intent);
        Logger.debug(TAG, "count down finish, time is over, jump to TipActivity");
        // Set after launching, so later foreground starts do not begin another countdown while the
        // prompt is open.
        isShowPrompt = true;
    }

    public void closeShowPormptAndReCountDown() {
        isShowPrompt = false;
        startCountDown();
    }

    /**
     * 设置是否同意隐私权政策
     */
    public void toggleAgreePrivicy(boolean isAgree) {
        PrefUtils.putBoolean2(App.getAppContext(),SET_AGREE_PRIVICY,isAgree);
    }

    /**
     * 获取是否同意隐私权政策
     */
    public boolean isAgreePrivicy() {
        return PrefUtils.getBoolean2(App.getAppContext(),SET_AGREE_PRIVICY,false);
    }

    public ProtectEyeHelper toggleProtectEye(boolean isProtect) {
        // Updates memory and preferences but leaves the timer as it is; callers start or stop it
        // separately.
        mNeed = isProtect;
        PrefUtils.putBoolean2(App.getAppContext(),SET_TOGGLE_PROTECT_EYE,isProtect);
        return this;
    }

    public boolean getProtectEyeStatus() {
        return PrefUtils.getBoolean2(App.getAppContext(),SET_TOGGLE_PROTECT_EYE,false);
    }

    public void setTimeOfProtectEye(int time) {
        PrefUtils.putInt2(App.getAppContext(),SET_TIME_PROTECT_EYE,time);
    }

    public int getTimeOfProtectEye() {
        // Defaults to 30 minutes when nothing has been saved.
        return PrefUtils.getInt2(App.getAppContext(),SET_TIME_PROTECT_EYE,30);
    }

    /**
     监听App的前后台状态，利用引用计数来区分App的前后台切换：
     只要count不为0就不算退回后台
     */
    private class SwitchBackgroundCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            Logger.debug(TAG, "onActivityStarted : mCount : " + String.valueOf(mCount));
            // Checked before the increment, so only the first start after a count of zero begins
            // the countdown. E.g. A starts (0→1, timer starts), B starts (1→2), A stops (2→1), B
            // stops (1→0, timer cancelled).
            if (mCount.get() == 0) {
                // 从后台切回前台
                startCountDown();
            }
            mCount.incrementAndGet();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Logger.debug(TAG, "onActivityStopped : mCount : " + String.valueOf(mCount));
            mCount.decrementAndGet();
            // The timer is cancelled but kept; the next foreground start builds a new one through
            // startCountDown.
            if (mCount.get() == 0 && countDownTimer != null) {
                // 切换到后台
                countDownTimer.cancel();
                Logger.debug(TAG, "onActivityStopped counderDownTimer canceled");
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
