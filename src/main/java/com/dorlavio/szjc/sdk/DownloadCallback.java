/*
 * Callback reporting whether a book download succeeded, or why it failed.
 */
package com.dorlavio.szjc.sdk;

public interface DownloadCallback {
    void onSuccess();

    void onFailure(String error);
}
