/*
 * Typed lookups on a JSONObject that return the caller's default when the key is missing or holds
 * JSON null. The overload is chosen by the type of the default argument.
 */
package net.dalneza.cbe.android.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static String parse(JSONObject data, String key, String defaultValue) throws JSONException {
        // has() is true for a key holding JSON null, so the isNull check is what sends a null
        // value to the default.
        if (data.has(key) && !data.isNull(key))
            return data.getString(key);
        else
            return defaultValue;
    }

    public static int parse(JSONObject data, String key, int defaultValue) throws JSONException {
        // A value that is present but cannot be converted, such as "abc" for an int, still throws
        // JSONException instead of returning the default.
        if (data.has(key) && !data.isNull(key))
            return data.getInt(key);
        else
            return defaultValue;
    }

    public static long parse(JSONObject data, String key, long defaultValue) throws JSONException {
        if (data.has(key) && !data.isNull(key))
            return data.getLong(key);
        else
            return defaultValue;
    }

    public static double parse(JSONObject data, String key, double defaultValue) throws JSONException {
        if (data.has(key) && !data.isNull(key))
            return data.getDouble(key);
        else
            return defaultValue;
    }

    /**
     * Can return null when null is passed as the default.
     */
    public static Boolean parse(JSONObject data, String key, Boolean defaultValue) throws JSONException {
        if (data.has(key) && !data.isNull(key))
            return data.getBoolean(key);
        else
            return defaultValue;
    }
}
