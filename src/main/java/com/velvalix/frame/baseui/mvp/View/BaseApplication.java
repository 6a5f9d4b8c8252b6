/*
 * Application base that stores itself in a static context and runs its setup only in the main
 * process, the one named after the package. There the order is activity lifecycle tracking, the
 * subclass's onMainProcessCreate, log reporters, the crash handler, and finally the SDK flag from
 * shouldInitSdk. Other processes keep isSubProcess true and skip all of it.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.velvalix.frame.baseui.kit.CrashHandler;
import com.velvalix.frame.diagnostics.collector.ContextReporter;
import com.velvalix.frame.diagnostics.collector.DefaultReporter;
import com.velvalix.frame.diagnostics.collector.Logger;

public abstract class BaseApplication extends Application {

    protected final String className = this.getClass().getSimpleName();

    public static Context appContext;
    public static boolean isSubProcess = true;
    public static float screenScale = 1.0f;
    public static boolean sdkInitialized;

    protected ActivityLifecycleTracker lifecycleCallbacks;

    public static Context getAppContext(){
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        int currentPid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Each running process is checked; only the entry with this pid and the package name,
        // compared ignoring case, triggers setup.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == currentPid && processInfo.processName.equalsIgnoreCase(getPackageName())) {
                lifecycleCallbacks = new ActivityLifecycleTracker(this);
                registerActivityLifecycleCallbacks(lifecycleCallbacks);
                isSubProcess = false;

                onMainProcessCreate();
                initCollector();

                CrashHandler.getInstance().init(this);

                sdkInitialized = shouldInitSdk();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initCollector() {
        // Reporters are added only while Logger.enabled is true.
        if (Logger.enabled) {
            Logger.addReporter(new ContextReporter(appContext));
            Logger.addReporter(new DefaultReporter());
        }
    }

    public abstract void onMainProcessCreate();
    protected abstract boolean shouldInitSdk();

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The static context is cleared too, so getAppContext returns null after termination.
        if (lifecycleCallbacks != null)
            unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        lifecycleCallbacks = null;
        appContext = null;
    }


}
