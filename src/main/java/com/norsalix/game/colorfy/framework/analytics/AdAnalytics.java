/*
 * Passes diagnostic and ad events to AnalyticsTracker with string parameters. Errors are sent as
 * one fixed event name.
 */
package com.norsalix.game.colorfy.framework.analytics;

import net.vallara.common.analytics.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Diagnostic and ad events, handed to the ads library's event logging.
 */
public final class AdAnalytics {

    public static void logEvent(String eventName) {
        // An empty map is passed rather than none.
        AnalyticsTracker.logEvent(eventName, new HashMap<String, String>());
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        AnalyticsTracker.logEvent(eventName, params);
    }

    public static void logEvent(String eventName, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        AnalyticsTracker.logEvent(eventName, params);
    }

    public static void logError(String message) {
        // The message becomes the "reason" parameter of APP_Exception.
        logEvent("APP_Exception", "reason", message);
    }
}
