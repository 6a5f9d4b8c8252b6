// Stand-in for the network-monitoring agent's OkHttp3 wrapper (not served by any registry).
// Builds the client from the given builder unchanged; nothing is recorded.
package com.networkbench.agent.impl.instrumentation;

import okhttp3.OkHttpClient;

public class NBSOkHttp3Instrumentation {
    public static OkHttpClient builderInit(OkHttpClient.Builder builder) {
        return builder.build();
    }
}
