/*
 * Static switches over the collector Logger, which they turn on and give reporters.
 */
package com.velvalix.frame.diagnostics.report;

import com.velvalix.frame.diagnostics.collector.ContextReporter;

/**
 * Diagnostics switched on at run time (a shake in BaseShakeActivity): init turns the collector on,
 * setReporter adds where its records go. isActive tells that it has been switched on.
 */
public class Logger {

    /**
     * Nothing in this class changes this flag from false.
     */
    public static boolean isActive = false;

    public static void init() {
        com.velvalix.frame.diagnostics.collector.Logger.enabled = true;
    }

    public static void setReporter(ContextReporter reporter) {
        // Each call adds another reporter; none is replaced.
        com.velvalix.frame.diagnostics.collector.Logger.addReporter(reporter);
    }
}
