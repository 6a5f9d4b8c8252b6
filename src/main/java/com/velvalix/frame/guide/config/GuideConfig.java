/*
 * Holds one static switch that any code can change at run time.
 */
package com.velvalix.frame.guide.config;

public class GuideConfig {

    /**
     * Whether a launch with nothing stored yet counts as the first one (the one that shows the
     * guide).
     */
    public static boolean showGuide = true;
}
