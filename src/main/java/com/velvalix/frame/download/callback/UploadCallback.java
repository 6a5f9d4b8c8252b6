/*
 * Every method has an empty or forwarding default, so a subclass overrides only what it needs.
 */
package com.velvalix.frame.download.callback;

/**
 * What happens to one upload: start, progress (bytes sent, bytes in all, fraction), and its end.
 * The server's answer to a finished upload (the stored file's address) arrives as onFinish and is
 * passed on to onGetUrl; a failure arrives as onFailed and is passed on to onError.
 */
public abstract class UploadCallback {
    public void onStart() {
    }

    public void onProgress(long current, long total, float progress) {
    }

    public void onFinish(String result) {
        // Overriding onFinish without calling super stops onGetUrl from being called.
        onGetUrl(result);
    }

    public void onGetUrl(String url) {
    }

    public void onFailed(String msg) {
        // Likewise, overriding onFailed without super skips onError.
        onError(msg);
    }

    public void onError(String msg) {
    }
}
