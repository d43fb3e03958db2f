/*
 * Thin wrappers over SharedPreferences, opened in MODE_PRIVATE from the application context, with
 * one get or put per call. Helpers without a file argument use a fixed file name, while the In
 * variants take the file name as their first parameter, called packageName. Every put opens an
 * editor, writes one key and calls apply(), which updates memory at once and writes to disk
 * asynchronously, so a following get sees the new value.
 */
package com.norsalix.game.colorfy.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ihs.app.framework.AppContextHolder;

/**
 * Note that the files differ: putLong and getLong use "sp", while the other unqualified helpers
 * use "mysp". A value written with putLong cannot be read with getInt and the like.
 */
public final class PrefsUtils {
    /**
     * File name used by putLong. getLong spells the same name as a literal, so the two must change
     * together.
     */
    private static final String PREFS = "sp";

    public static void putInt(String key, int value) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences("mysp",
                Context.MODE_PRIVATE);

        Editor editor = preferences.edit();

        editor.putInt(key, value);

        editor.apply();

    }

    public static void putLong(String key, long value) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);

        Editor editor = preferences.edit();

        editor.putLong(key, value);

        editor.apply();
    }

    public static void putString(String key, String value) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences("mysp",
                Context.MODE_PRIVATE);

        Editor editor = preferences.edit();

        editor.putString(key, value);

        editor.apply();

    }

    /**
     * The first argument names the preference file, not the key; isFirstOpenToday passes
     * "Last_Opened_Day_Of_Year" here and its sign as the key.
     */
    public static void putIntIn(String packageName, String key, int value) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences(packageName,
                Context.MODE_PRIVATE);

        Editor editor = preferences.edit();

        editor.putInt(key, value);

        editor.apply();

    }

    public static void putLongIn(String packageName, String key, long value) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences(packageName,
                Context.MODE_PRIVATE);

        Editor editor = preferences.edit();

        editor.putLong(key, value);

        editor.apply();
    }

    public static void putBooleanIn(String packageName, String key, boolean value) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences(packageName,
                Context.MODE_PRIVATE);

        Editor editor = preferences.edit();

        editor.putBoolean(key, value);

        editor.apply();
    }

    public static void putBoolean(String key, boolean value) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences("mysp",
                Context.MODE_PRIVATE);

        Editor editor = preferences.edit();

        editor.putBoolean(key, value);

        editor.apply();
    }

    /**
     * Returns defValue when the key is absent. A key stored with another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static int getInt(String key, int defValue) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences("mysp",
                Context.MODE_PRIVATE);

        return preferences.getInt(key, defValue);

    }

    public static int getIntIn(String packageName, String key, int defValue) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences(packageName,
                Context.MODE_PRIVATE);

        return preferences.getInt(key, defValue);

    }

    public static String getString(String key, String defValue) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences("mysp",
                Context.MODE_PRIVATE);

        return preferences.getString(key, defValue);

    }

    /**
     * Defaults to 0, so callers see a missing key and a stored 0 as the same.
     */
    public static long getLong(String key) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences("sp",
                Context.MODE_PRIVATE);
        return preferences.getLong(key, 0);

    }

    /**
     * Checks only the "mysp" file, so it does not see keys written by putLong or by the In
     * variants.
     */
    public static boolean contains(String key) {
        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences("mysp",
                Context.MODE_PRIVATE);
        return preferences.contains(key);
    }

    public static boolean getBooleanIn(String packageName, String key, boolean defValue) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences(packageName,
                Context.MODE_PRIVATE);

        return preferences.getBoolean(key, defValue);

    }

    public static boolean getBoolean(String key, boolean defValue) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences("mysp",
                Context.MODE_PRIVATE);

        return preferences.getBoolean(key, defValue);

    }

    /**
     * Like getLong, returns 0 for a missing key.
     */
    public static long getLongIn(String packageName, String key) {

        SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences(packageName,
                Context.MODE_PRIVATE);
        return preferences.getLong(key, 0);

    }
}
