/*
 * Two-callback start and end contract; neither callback carries a result or an error.
 */
package com.velvalix.frame.core.listener;

/** Told when a task begins and when it has ended. */
public interface TaskListener {
    void onStart();

    void onFinish();
}
