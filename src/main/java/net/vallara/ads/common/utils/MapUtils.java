/*
 * Reads typed values out of nested Map config trees. The private get walks the path and returns
 * what the last key holds. Each public getter then checks that value's type and converts it or
 * falls back.
 */
package net.vallara.ads.common.utils;

import java.util.List;
import java.util.Map;

/**
 * Typed lookups in nested config maps. A path walks one map level per key; a missing key, or a
 * value of another type, gives the default (null for maps and lists). Numbers and booleans may
 * also be written as strings.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * An empty path returns the map itself. Path ("a","b") on {a:{b:3}} yields 3, while on {a:5}
     * the second step sees 5, not a map, and gives null. A null root also gives null.
     */
    private static Object get(Map<String, ?> map, String... path) {
        Object value = map;
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, ?> map, String... path) {
        Object value = get(map, path);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /**
     * Takes a single key, so only the top level is searched.
     */
    public static List getList(Map<String, ?> map, String key) {
        Object value = get(map, key);
        return value instanceof List ? (List) value : null;
    }

    public static String getString(Map<String, ?> map, String defaultValue, String... path) {
        Object value = get(map, path);
        // Numbers and booleans are turned into text, so 3 gives "3" and true gives "true"; maps,
        // lists and null take the default.
        return value instanceof String || value instanceof Number || value instanceof Boolean ? String.valueOf(value) : defaultValue;
    }

    public static boolean getBoolean(Map<String, ?> map, boolean defaultValue, String... path) {
        Object value = get(map, path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // parseBoolean ignores case and gives false for any other text, so "yes" yields false,
            // not the default.
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public static int getInteger(Map<String, ?> map, int defaultValue, String... path) {
        Object value = get(map, path);
        if (value instanceof Number) {
            // intValue truncates, so 2.9 gives 2, and a long outside the int range wraps.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Surrounding spaces are trimmed, so " 42 " gives 42; text such as "4.5" takes the
                // default.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
