/*
 * Stand-in for the outside ihs framework's remote config reader (not served by any registry): it
 * reads the app's bundled config, assets/config.json, by key path and answers the caller's default
 * for a key the file does not hold.
 */
package com.ihs.commons.config;

import android.util.Log;

import com.ihs.app.framework.AppContextHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class ConfigReader {
    private static final String CONFIG_FILE = "config.json";
    private static JSONObject config;

    private ConfigReader() {
    }

    public static int getInt(int defaultValue, String... path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static float getFloat(float defaultValue, String... path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    public static boolean getBoolean(boolean defaultValue, String... path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static String getString(String defaultValue, String... path) {
        Object value = get(path);
        return value instanceof String ? (String) value : defaultValue;
    }

    /** The list at the path, empty when the config holds none. */
    public static List<?> getList(String... path) {
        List<Object> list = new ArrayList<>();
        Object value = get(path);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(array.opt(i));
            }
        }
        return list;
    }

    private static synchronized Object get(String... path) {
        if (config == null) {
            config = load();
        }
        if (path.length == 0) {
            return null;
        }
        Object node = config;
        for (String key : path) {
            if (!(node instanceof JSONObject)) {
                return null;
            }
            node = ((JSONObject) node).opt(key);
        }
        return node;
    }

    private static JSONObject load() {
        try (InputStream in = AppContextHolder.getContext().getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e("ConfigReader", "no bundled config " + CONFIG_FILE, e);
            return new JSONObject();
        }
    }
}
