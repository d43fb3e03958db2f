/*
 * Stand-in for the outside ihs framework's logger (not served by any registry): writes to
 * Android's log.
 */
package com.ihs.commons.logging;

import android.util.Log;

public final class Logger {
    private static final String TAG = "ihs";

    private Logger() {
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
