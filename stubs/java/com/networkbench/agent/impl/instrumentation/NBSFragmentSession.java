// Stand-in for the network-monitoring agent's fragment session tracing (not served by any registry).
// Tracing calls record nothing.
package com.networkbench.agent.impl.instrumentation;

import android.view.ViewGroup;

public class NBSFragmentSession {
    private static final NBSFragmentSession INSTANCE = new NBSFragmentSession();

    public static NBSFragmentSession getInstance() {
        return INSTANCE;
    }

    public static void fragmentOnCreateEnd(String fragmentName) {
    }

    public static void fragmentOnCreateViewBegin(String fragmentName, String method, ViewGroup container) {
    }

    public static void fragmentOnCreateViewEnd(String fragmentName, String method) {
    }

    public static void fragmentSessionResumeBegin(String fragmentName, String method) {
    }

    public static void fragmentSessionResumeEnd(String fragmentName, String method) {
    }

    public static void fragmentStartEnd(String fragmentName, String method) {
    }

    public void fragmentSessionPause(String fragmentName, boolean visible) {
    }

    public void fragmentSessionStarted(String fragmentName, String method) {
    }
}
