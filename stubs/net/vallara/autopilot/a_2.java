/*
 * Stand-in for the maker's remote A/B config SDK ("autopilot", obfuscated net.vallara.autopilot.a_2,
 * not served by any registry): no remote config is fetched, so every topic holds no values and
 * each read answers the caller's default.
 */
package net.vallara.autopilot;

import java.util.HashMap;
import java.util.Map;

public final class a_2 {

    /** The topic's values by key; empty, as nothing is fetched. */
    public static Map<String, Object> a(String topic, String key) {
        return new HashMap<>();
    }

    public static double a(String topic, String key, double defaultValue) {
        return defaultValue;
    }

    public static String a(String topic, String key, String defaultValue) {
        return defaultValue;
    }
}
