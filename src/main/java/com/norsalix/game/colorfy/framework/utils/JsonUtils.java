/*
 * Turns nested JSON into a flat map from slash-joined paths to string values, and uses it to look
 * up config entries in the resource directory's index.json. flattenObject and flattenArray call
 * each other recursively: objects extend the path with their key, while arrays pass the path on
 * unchanged. mergeJson separately copies the top-level keys of one object into another.
 */
package com.norsalix.game.colorfy.framework.utils;

import android.text.TextUtils;

import com.ihs.commons.logging.Logger;
import com.norsalix.game.colorfy.picture.data.impl.PathUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    /**
     * Returns null when index.json is missing or empty, when parsing or flattening throws, or when
     * there is no "Config/<name>.csv" path.
     */
    public static String readConfig(String configName) {
        String json = FileUtils.readFile(PathUtils.getResourceDir() + "index.json");

        if (!TextUtils.isEmpty(json)) {
            try {
                return flattenJson(new JSONObject(json)).get("Config/" + configName + ".csv");
            } catch (Exception e) {
                Logger.debug(e.toString());
            }
        }

        return null;
    }

    public static Map<String, String> flattenJson(JSONObject obj) throws JSONException {
        Map<String, String> finalMap = new HashMap<>();
        // Compares by identity with the JSONObject.NULL sentinel, in which case the returned map
        // stays empty.
        if (obj == JSONObject.NULL) {
            return finalMap;
        }
        flattenObject(obj, finalMap, "");
        return finalMap;
    }

    /**
     * Shallow and in place: each top-level key of secondJson overwrites the same key in firstJson,
     * which is then returned. For example, {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}.
     * Nested objects are replaced whole, not merged.
     */
    public static JSONObject mergeJson(JSONObject firstJson, JSONObject secondJson) {
        Iterator<String> secondIterator = secondJson.keys();
        String key;

        while (secondIterator.hasNext()) {
            key = secondIterator.next();
            try {
                firstJson.put(key, secondJson.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return firstJson;
    }

    private static void flattenArray(JSONArray array, Map<String, String> write, String construct) throws JSONException {
        // Array elements add nothing to the path, and elements that are neither arrays nor objects
        // are skipped.
        for (int i = 0; i < array.length(); ++i) {
            Object val = array.get(i);
            if (val instanceof JSONArray) {
                JSONArray arr = (JSONArray) val;
                flattenArray(arr, write, construct);
            } else if (val instanceof JSONObject) {
                JSONObject obj = (JSONObject) val;
                flattenObject(obj, write, construct);
            }
        }

    }

    // Leaf values are stored under the path of their enclosing object, without the leading "/"
    private static void flattenObject(JSONObject obj, Map<String, String> write, String construct) throws JSONException {
        Iterator<String> iter = obj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object val = obj.get(key);
            if (val instanceof JSONArray) {
                JSONArray arr = (JSONArray) val;
                String constructNext = construct + "/" + key;
                flattenArray(arr, write, constructNext);
            } else if (val instanceof JSONObject) {
                JSONObject o = (JSONObject) val;
                String constructNext = construct + "/" + key;
                flattenObject(o, write, constructNext);
            } else {
                // For {"Config":{"a.csv":{"md5":"x"}}} the leaf is reached with construct
                // "/Config/a.csv", so the entry becomes "Config/a.csv" -> "x". Several leaves in
                // one object share one key, and the last one iterated wins. Leaves must be
                // strings; a number or boolean leaf throws ClassCastException.
                String finalKey = construct.substring(1, construct.length());
                write.put(finalKey, (String) val);
            }
        }
    }

}
