/*
 * Loads a bundled JSON asset into nested maps and lists on the first read, then serves key-path
 * lookups through MapUtils. getConfig holds the cached map under the class lock, and every getter
 * and put share it. put replaces a top-level key in that map and then calls each registered
 * ConfigChangeListener on the caller's thread. Once a context is available, the asset is read only
 * once and never reloaded.
 */
package net.vallara.ads.base.config;

import android.content.Context;

import net.vallara.ads.common.utils.AppContext;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.common.utils.MapUtils;
import net.vallara.goldeneye.config.ConfigChangeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's config, read once from the bundled assets/vallara_config.json: vendor app ids
 * under "adAdapter", placement configs, and "app" settings. Values put at run time replace the
 * top-level key and tell the config listeners.
 */
public final class AppConfig {

    private static final String CONFIG_FILE = "vallara_config.json";

    private static Map<String, Object> config;
    /**
     * Copy-on-write, so listeners can be added while put is iterating over them.
     */
    private static final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<>();

    private AppConfig() {
    }

    /**
     * The map at the path; the whole config for an empty path.
     */
    public static Map<String, Object> getMap(String... path) {
        return MapUtils.getMap(getConfig(), path);
    }

    public static String getString(String defaultValue, String... path) {
        return MapUtils.getString(getConfig(), defaultValue, path);
    }

    /**
     * -1 when the path holds no number.
     */
    public static float getFloat(String... path) {
        try {
            // A missing path yields the "-1" default, and non-numeric text throws
            // NumberFormatException; both end as -1.
            return Float.parseFloat(MapUtils.getString(getConfig(), "-1", path));
        } catch (NumberFormatException e) {
            return -1f;
        }
    }

    /**
     * Vendor name (lower case) to the short name analytics logs for it; "other" for the rest.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getVendorMap() {
        Map<String, String> vendors = new HashMap<>();
        Map<String, Object> map = getMap("app", "vendorMap");
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Values of any type are stored as their String.valueOf text; a null value becomes
                // "null".
                vendors.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return vendors;
    }

    public static String getAdapterVersion(String vendor) {
        return getString("", "adAdapter", vendor, "version");
    }

    public static String getSdkVersion() {
        return getString("", "app", "sdkVersion");
    }

    public static synchronized void put(String key, Object value) {
        // Writes into the cached map, loading it first if needed; the listeners run while the
        // class lock is still held.
        getConfig().put(key, value);
        for (ConfigChangeListener listener : listeners) {
            listener.onConfigChanged();
        }
    }

    public static void addConfigChangeListener(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    private static synchronized Map<String, Object> getConfig() {
        if (config == null) {
            Context context = AppContext.getContext();
            // Without a context nothing is cached, so a later call retries the load; a put made at
            // this point writes into this throwaway map and is lost.
            if (context == null) {
                return new HashMap<>();
            }
            // Set before reading, so a failed read or parse still leaves an empty map cached and
            // the asset is not read again.
            config = new HashMap<>();
            try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the whole asset in 4096-byte chunks before decoding it as UTF-8, so
                // multi-byte characters split across chunks stay intact.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                config = toMap(new JSONObject(out.toString("UTF-8")));
            } catch (IOException | JSONException e) {
                Logger.error("AcbAdsConfig", "read " + CONFIG_FILE + " failed: " + e);
            }
        }
        return config;
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null; strings, numbers and booleans pass through as the parser
        // gave them. For example, {"a":[1,{"b":null}]} becomes a map holding "a" mapped to a list
        // of 1 and a map of "b" to null.
        return value == JSONObject.NULL ? null : value;
    }
}
