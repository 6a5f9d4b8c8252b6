/*
 * Forwards the upload's address from onGetUrl to onFinish and leaves onFinish empty for subclasses
 * to override.
 */
package com.velvalix.frame.download.listener;

/** An upload callback that takes the finished upload's address as onFinish. */
public abstract class UploadCallback extends com.velvalix.frame.download.callback.UploadCallback {
    @Override
    public void onGetUrl(String url) {
        onFinish(url);
    }

    @Override
    public void onFinish(String result) {
    }
}
