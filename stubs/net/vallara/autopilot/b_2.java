/*
 * Stand-in for the maker's remote A/B config SDK's event logging ("autopilot", obfuscated
 * net.vallara.autopilot.b_2, not served by any registry): events are handed to the ads library's
 * event logging, which records them on this device and sends nothing.
 */
package net.vallara.autopilot;

import net.vallara.common.analytics.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

public final class b_2 {

    public static void a(String event, Double value) {
        a(null, event, value);
    }

    public static void a(String topic, String event, Double value) {
        Map<String, String> params = new HashMap<>();
        params.put("topic", topic);
        params.put("value", String.valueOf(value));
        AnalyticsTracker.logEvent(event, params);
    }
}
