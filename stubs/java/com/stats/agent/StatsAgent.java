// Stand-in for the statistics agent's StatsAgent (not served by any registry). Calls record nothing.
package com.stats.agent;

import android.app.Activity;

public class StatsAgent {
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
