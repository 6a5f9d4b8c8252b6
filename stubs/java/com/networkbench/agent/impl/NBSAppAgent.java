// Stand-in for the network-monitoring agent's NBSAppAgent (the agent is not served by any registry).
// Monitoring is not rebuilt: calls record nothing.
package com.networkbench.agent.impl;

import android.content.Context;

public class NBSAppAgent {
    public static NBSAppAgent setLicenseKey(String licenseKey) {
        return new NBSAppAgent();
    }

    public void start(Context context) {
    }

    public static void setUserIdentifier(String userIdentifier) {
    }
}
