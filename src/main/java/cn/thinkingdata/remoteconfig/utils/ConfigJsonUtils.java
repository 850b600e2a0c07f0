/*
 * Moves config values between JSONObjects and converts them between their fetched form and a
 * declared type. applyTypes coerces values in place from a key-to-type map, and toTypedJson builds
 * that map from the values themselves. A config wrapped by toTypedJson keeps its values when its
 * "config" and "type" parts go back through applyTypes.
 */
package cn.thinkingdata.remoteconfig.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies configs, and keeps the type of each value beside it: "string", "number", "boolean",
 * "array" or "object".
 */
public final class ConfigJsonUtils {

    public static void copy(JSONObject from, JSONObject to) throws JSONException {
        // Keys already in the target are overwritten; keys found only in the target stay.
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    /**
     * Turns each value into the type named for its key, in place; one that can't be turned stays.
     */
    public static void applyTypes(JSONObject config, JSONObject types) {
        if (config == null || types == null) {
            return;
        }
        for (Iterator<String> keys = types.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = config.opt(key);
            // Keys listed in types but absent from the config are skipped, so no key is added.
            if (value == null) {
                continue;
            }
            String text = String.valueOf(value);
            try {
                switch (types.optString(key)) {
                    case "string":
                        config.put(key, text);
                        break;
                    case "number":
                        // A number stays as it is; text of digits with an optional minus becomes a
                        // Long, so "42" gives 42L. Anything else goes through Double, so "1.5"
                        // gives 1.5. Text such as "abc", or digits beyond long range, throws and
                        // the value is left as is.
                        config.put(key, value instanceof Number ? value : text.matches("-?\\d+") ? (Object) Long.valueOf(text) : Double.valueOf(text));
                        break;
                    case "boolean":
                        // Only the text "true", in any case, gives true; every other value,
                        // numbers included, becomes false.
                        config.put(key, Boolean.parseBoolean(text));
                        break;
                    case "array":
                        config.put(key, value instanceof JSONArray ? value : new JSONArray(text));
                        break;
                    case "object":
                        config.put(key, value instanceof JSONObject ? value : new JSONObject(text));
                        break;
                    default:
                        break;
                }
            } catch (JSONException | NumberFormatException e) {
                RemoteLogger.info("config value " + key + " is not " + types.optString(key));
            }
        }
    }

    /**
     * The config with the type of each value, as {"config": ..., "type": ...}.
     */
    public static JSONObject toTypedJson(JSONObject config) throws JSONException {
        JSONObject types = new JSONObject();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = config.get(key);
            types.put(key, value instanceof Number ? "number" : value instanceof Boolean ? "boolean"
                    : value instanceof JSONArray ? "array" : value instanceof JSONObject ? "object" : "string");
        }
        return new JSONObject().put("config", config).put("type", types);
    }
}
