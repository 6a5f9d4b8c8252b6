// Stand-in for the network-monitoring agent's org.json wrapper (not served by any registry).
// Parses with org.json and returns the result; nothing is recorded.
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONArray;
import org.json.JSONException;

public class NBSJSONArrayInstrumentation {
    public static JSONArray init(String json) throws JSONException {
        return new JSONArray(json);
    }
}
