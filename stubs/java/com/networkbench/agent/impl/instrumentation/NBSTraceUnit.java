// Stand-in for the network-monitoring agent's trace record type (not served by any registry).
// The app only declares a field of it; it holds nothing.
package com.networkbench.agent.impl.instrumentation;

public class NBSTraceUnit {
}
