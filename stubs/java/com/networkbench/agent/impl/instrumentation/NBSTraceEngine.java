// Stand-in for the network-monitoring agent's trace engine (not served by any registry).
// Tracing calls record nothing.
package com.networkbench.agent.impl.instrumentation;

public class NBSTraceEngine {
    public static void startTracing(String name) {
    }

    public static void startTracingInFragment(String name) {
    }
}
