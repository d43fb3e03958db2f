package net.vallara.ads.common.utils;

import android.content.Context;

/**
 * Small helpers shared by the ads library.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Runs the task at once on the calling thread; anything it throws is logged under the tag
     * instead of reaching the caller.
     */
    public static void runSafely(Runnable task, String tag) {
        try {
            task.run();
        } catch (Throwable e) {
            Logger.error(tag, "task failed: " + e);
        }
    }

    /**
     * Suffix of the library's preferences file: the app's package name, so each app keeps its own.
     */
    public static String getPrefsSuffix(Context context) {
        // E.g. "com.example.app" for that package.
        return context.getPackageName();
    }
}
