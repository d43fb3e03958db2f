/*
 * Stand-in for the outside ihs framework's preferences helper (obfuscated com.ihs.commons.f.j, not
 * served by any registry): typed reads and writes of one named SharedPreferences file.
 */
package com.ihs.commons.f;

import android.content.Context;
import android.content.SharedPreferences;

public final class j {
    private final SharedPreferences prefs;

    private j(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static j a(Context context, String fileName) {
        return new j(context.getSharedPreferences(fileName, Context.MODE_PRIVATE));
    }

    public int a(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public boolean a(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public long a(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String a(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void b(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void b(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void b(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void b(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
