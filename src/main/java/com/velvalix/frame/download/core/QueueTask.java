/*
 * Contract for a unit of work a dispatcher can run or cancel; process just forwards to execute.
 */
package com.velvalix.frame.download.core;

/** A unit of work a dispatcher runs (process = execute) and can cancel. */
public interface QueueTask {
    void execute();

    void cancel();

    default void process() {
        execute();
    }
}
