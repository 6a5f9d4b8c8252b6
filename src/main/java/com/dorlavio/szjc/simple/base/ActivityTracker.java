/*
 * Lifecycle callbacks that track whether the app is in the foreground and when each activity last
 * resumed. startedCount rises on each start and falls on each stop; at zero or below inBackground
 * is set, and the next start clears it.
 */
package com.dorlavio.szjc.simple.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Keyed by activity; the entry is removed on destroy, so the map holds no destroyed
     * activities.
     */
    Map<Activity, Long> activityTimes = new HashMap<>();

    private int startedCount = 0;

    private boolean inBackground = false;

    public ActivityTracker() {
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override public void onActivityStarted(Activity activity) {
        startedCount += 1;
        if (inBackground) {
            inBackground = false;
        }
    }

    @Override public void onActivityResumed(Activity activity) {
        activityTimes.put(activity, System.currentTimeMillis());
    }

    @Override public void onActivityPaused(Activity activity) {

    }

    @Override public void onActivityStopped(Activity activity) {
        startedCount -= 1;
        if (startedCount <= 0) {
            inBackground = true;
        }
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override public void onActivityDestroyed(Activity activity) {
        activityTimes.remove(activity);
    }
}
