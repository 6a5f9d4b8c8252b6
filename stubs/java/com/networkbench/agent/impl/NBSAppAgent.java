// Stand-in for the network-monitoring agent's NBSAppAgent (the agent is not served by any registry).
// Monitoring is not rebuilt: calls record nothing.
package com.networkbench.agent.impl;

public class NBSAppAgent {
    public static void setUserIdentifier(String userIdentifier) {
    }
}
