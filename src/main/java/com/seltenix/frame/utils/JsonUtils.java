package com.seltenix.frame.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object read from a string; a string that is no JSON object reads as an empty one.
 */
public class JsonUtils {
    private JSONObject json;

    public JsonUtils(String text) {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            Log.w("JsonUtils: no JSON object in " + text);
            json = new JSONObject();
        }
    }

    /** The value of key as a string, or null when it is absent or null. */
    public String getString(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
