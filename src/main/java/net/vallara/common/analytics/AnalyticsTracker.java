package net.vallara.common.analytics;

import android.util.Log;

import java.util.Map;

/**
 * The library's event logging: events are recorded in the log on this device and sent nowhere.
 */
public final class AnalyticsTracker {

    public static void logEvent(String eventName, Map<String, ?> params) {
        // The params are written through their toString(), and nothing is sent off the device.
        Log.i("AnalyticsTracker", eventName + " " + params);
    }
}
