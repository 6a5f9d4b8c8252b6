/*
 * Reporter that passes each record unchanged to Log.d under the record's tag.
 */
package com.velvalix.frame.diagnostics.collector;

import android.util.Log;

/**
 * Writes diagnostics records to the system log.
 */
public class DefaultReporter implements Logger.Reporter {

    @Override
    public void report(String tag, String message) {
        Log.d(tag, message);
    }
}
