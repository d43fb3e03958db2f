/*
 * Maps string keys to values of any type with a plain HashMap that has no locking and no removal,
 * so a stored value stays until the process ends.
 */
package com.norsalix.game.colorfy.framework.config;

import java.util.HashMap;

public final class ValueCache {
    /**
     * Package-private so AutopilotHelper can read raw values directly, for example its Double
     * values.
     */
    HashMap<String, Object> values = new HashMap<>();

    public final String getString(String key, String defaultString) {
        String result = (String) values.get(key);
        if (result != null) {
            return result;
        }

        return defaultString;
    }

    public final void put(String key, Object value){
        values.put(key, value);
    }

    public final boolean contains(String key) {
        return values.containsKey(key);
    }
}
