/*
 * Two-method result callback with capitalized names, carrying either text or a loose list of error
 * values.
 */
package com.velvalix.frame.netutil.http.callback;

/**
 * The answer of one request: Success with the response text, or Error with (code, message, cause).
 */
public interface ResponseCallback {
    void Success(String result);

    void Error(Object... errors);
}
