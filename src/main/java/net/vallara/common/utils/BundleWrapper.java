/*
 * Wraps an Android Bundle, passing int and string writes and int reads straight through to the
 * public bundle field.
 */
package net.vallara.common.utils;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import java.util.Map;

public class BundleWrapper {

    public final Bundle bundle = new Bundle();
    private final Map<String, Object> cache = new ArrayMap<>();

    /**
     * Bundle.getInt returns 0 when the key is absent.
     */
    public final int getInt(String key) {
        return bundle.getInt(key);
    }

    public final void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    public final void putString(String key, String value) {
        bundle.putString(key, value);
    }
}
