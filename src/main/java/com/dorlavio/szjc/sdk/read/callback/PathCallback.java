/*
 * Callback that receives a single path string.
 */
package com.dorlavio.szjc.sdk.read.callback;

public interface PathCallback {
    public void onPath(String path);
}
