// Stand-in for the network-monitoring agent's org.json wrapper (not served by any registry).
// Parses/prints with org.json and returns the result; nothing is recorded.
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class NBSJSONObjectInstrumentation {
    public static JSONObject init(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static String toString(JSONObject object) {
        return object.toString();
    }
}
