/*
 * Turns a progress and max pair into a two-decimal percentage; for example, 1234 of 5000 gives
 * 24.68.
 */
package com.velvalix.frame.download;

public class ProgressUtil {

    public static float computePercent(long progress, long max) {
        if (progress > max) {
            return 0;
        }
        int value = (int) (progress * 10000.0 / max);
        return value * 1.0f / 100;
    }
}
