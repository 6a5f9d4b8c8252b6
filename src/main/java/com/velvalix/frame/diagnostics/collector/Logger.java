/*
 * Static fan-out: log returns at once while disabled, otherwise calls each reporter in the order
 * added.
 */
package com.velvalix.frame.diagnostics.collector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Diagnostics log: while enabled, every record goes to each added reporter.
 */
public class Logger {

    public static boolean enabled = false;

    /**
     * Copy-on-write lets log iterate while another thread adds a reporter, without locking.
     */
    private static final List<Reporter> reporters = new CopyOnWriteArrayList<>();

    public interface Reporter {
        void report(String tag, String message);
    }

    public static void addReporter(Reporter reporter) {
        // Duplicates are kept; a reporter added twice receives every record twice.
        reporters.add(reporter);
    }

    public static void log(String tag, String message) {
        if (!enabled) return;
        for (Reporter reporter : reporters) {
            reporter.report(tag, message);
        }
    }
}
