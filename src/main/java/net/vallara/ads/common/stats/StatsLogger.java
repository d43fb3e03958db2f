package net.vallara.ads.common.stats;

import net.vallara.ads.base.analytics.FirebaseEventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's own counters: each event goes to the event log with its properties as text.
 */
public final class StatsLogger {

    private StatsLogger() {
    }

    public static void logEvent(String event, Map<String, Object> props) {
        Map<String, String> params = new HashMap<>();
        if (props != null) {
            for (Map.Entry<String, Object> entry : props.entrySet()) {
                params.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        FirebaseEventLogger.logEvent(event, params);
    }
}
