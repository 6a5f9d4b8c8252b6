/*
 * Activity base that splits back handling into overridable steps and adds a cleanup hook after
 * destruction.
 */
package com.velvalix.frame.baseui.mvp.View;

import android.support.v7.app.AppCompatActivity;

/**
 * Root of the framework's activities. The back key runs through three steps, each of which a screen
 * may override and pass on with super: handleBackPress, handleBackPressed, exitApp; the last one
 * closes the screen. releaseResources runs when the activity is destroyed.
 */
public abstract class SupportActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    public void handleBackPress() {
        handleBackPressed();
    }

    public void handleBackPressed() {
        exitApp();
    }

    public void exitApp() {
        // Only this step runs the default back behaviour, so any step that returns without calling
        // super consumes the key.
        super.onBackPressed();
    }

    public void releaseResources() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so the activity is already destroyed when releaseResources
        // is called.
        releaseResources();
    }
}
