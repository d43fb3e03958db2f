package net.vallara.internal.service.binding;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

public final class ServiceUtils {
    private static Handler handler;

    /** Service logs are written for debuggable builds of the app. */
    public static boolean isLogEnabled(Context context) {
        // A null context counts as not debuggable.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The main-thread handler that service connections report on. */
    public static synchronized Handler getHandler() {
        // Created lazily under the class lock, so every caller gets the same handler.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
