/*
 * Stand-in for Crashlytics (com.crashlytics.android.core.CrashlyticsCore), not served by any
 * registry: it records the non-fatal exceptions it is given and writes them to Android's log; it
 * sends nothing.
 */
package com.crashlytics.android.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CrashlyticsCore {
    private static final CrashlyticsCore instance = new CrashlyticsCore();

    private final List<Throwable> loggedExceptions = new ArrayList<>();

    public static CrashlyticsCore getInstance() {
        return instance;
    }

    public synchronized void logException(Throwable throwable) {
        // Only logged and kept here; Crashlytics would upload it.
        loggedExceptions.add(throwable);
        Log.w("CrashlyticsCore", "non-fatal exception", throwable);
    }
}
