/*
 * Parses one JSON message into its action name and its raw content, which callers then take as an
 * object or an array.
 */
package com.dorlavio.szjc.sdk.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message from the web book centre's JavaScript (prompt()): {"action": ..., "content": {...} or [...]}.
 */
public class Cmd {


    private final String action;
    private final Object content;

    /**
     * Throws JSONException when the message is not a JSON object, so a caller must handle
     * unparseable input.
     */
    public Cmd(String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        // optString gives an empty string, not null, when action is missing.
        action = json.optString("action");
        content = json.opt("content");
    }

    public String getAction() {
        return action;
    }

    /** The content as an object, or null when it is not one. */
    public JSONObject getJsonObject() {
        return content instanceof JSONObject ? (JSONObject) content : null;
    }

    /** The content as an array, or null when it is not one. */
    public JSONArray getJsonArray() {
        return content instanceof JSONArray ? (JSONArray) content : null;
    }
}
