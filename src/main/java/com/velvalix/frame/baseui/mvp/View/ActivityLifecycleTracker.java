/*
 * Lifecycle callback that mirrors the created but not yet destroyed activities in a list: creation
 * appends, destruction removes, and every other callback is empty. The list only covers activities
 * created after this tracker is registered with the Application.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the application's live activities, oldest first.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private final BaseApplication application;
    private final List<Activity> activities = new ArrayList<>();

    public ActivityLifecycleTracker(BaseApplication application) {
        this.application = application;
    }

    public List<Activity> getActivities() {
        // Returns the live list itself, not a copy, so callers see later changes.
        return activities;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Appending keeps creation order, so index 0 is the oldest live activity and the last
        // index the newest.
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
