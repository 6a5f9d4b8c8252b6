package com.velvalix.frame.netutil.http.callback;

/** The same answer as ResponseCallback, under the name the sync tasks use. */
public interface RequestCallback extends ResponseCallback {
}
