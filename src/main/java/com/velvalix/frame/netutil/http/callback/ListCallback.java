/*
 * Callback for a local database read: the rows on success, or an error text.
 */
package com.velvalix.frame.netutil.http.callback;

import java.util.List;

/** Rows read from the local database for a request, or why there are none. */
public interface ListCallback {
    void onSuccess(List list);

    void onError(String error);
}
