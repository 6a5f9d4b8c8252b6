/*
 * Adapter that renames two base callbacks: success becomes onFinish(file) and pause becomes
 * onStop, both empty by default.
 */
package com.velvalix.frame.download.callback;

import java.io.File;

/** A download listener that names the end of a download onFinish and a stop onStop. */
public abstract class DownloadListener extends com.velvalix.frame.download.listener.DownloadListener {
    @Override
    public void onSuccess(File file) {
        onFinish(file);
    }

    @Override
    public void onPause() {
        onStop();
    }

    public void onFinish(File file) {
    }

    public void onStop() {
    }
}
