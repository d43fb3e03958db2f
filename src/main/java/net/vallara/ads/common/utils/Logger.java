/*
 * Routes every message to android.util.Log under a given tag or the default one, with several
 * aliases for each level. isDebugEnabled reads the debuggable flag of the application stored in
 * AppContext, and each of the other switches returns that same answer.
 */
package net.vallara.ads.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Log facade of the ads library. Messages without a tag go under "AcbAds". The debug switches are
 * on only in a debuggable build of the app; callers use them to skip building debug messages and
 * to check their config with assertions.
 */
public final class Logger {

    private static final String TAG = "AcbAds";

    private Logger() {
    }

    public static boolean isDebugEnabled() {
        Context context = AppContext.getContext();
        // Before AppContext.init the context is null and the switches stay off. After it, flags
        // with FLAG_DEBUGGABLE set make the masked value non-zero and give true.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Verbose follows the same flag; there is no separate switch per level.
     */
    public static boolean isVerboseEnabled() {
        return isDebugEnabled();
    }

    public static boolean isDebugging() {
        return isDebugEnabled();
    }

    public static boolean isDebug() {
        return isDebugEnabled();
    }

    public static boolean isDebugMode() {
        return isDebugEnabled();
    }

    public static boolean isLogEnabled() {
        return isDebugEnabled();
    }

    public static boolean isEnabled() {
        return isDebugEnabled();
    }

    /**
     * The logging methods write whatever the switches say; callers check the switches first if
     * they want to skip a message.
     */
    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void verbose(String msg) {
        verbose(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        debug(TAG, msg);
    }

    /**
     * log and print are aliases that write at the Log.d level.
     */
    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String msg) {
        debug(TAG, msg);
    }

    public static void print(String msg) {
        debug(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String msg) {
        warn(TAG, msg);
    }

    /**
     * Alias of warn that writes at the Log.w level.
     */
    public static void logWarning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void e(String msg) {
        error(TAG, msg);
    }
}
