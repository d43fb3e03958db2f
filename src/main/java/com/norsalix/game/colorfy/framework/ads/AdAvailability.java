package com.norsalix.game.colorfy.framework.ads;

import com.ihs.commons.config.ConfigReader;

import net.vallara.common.analytics.AnalyticsTracker;

import java.util.Map;

/**
 * The switch of the game's usage and ad statistics (position and page events, ad counters,
 * authorization and upgrade events): on unless the app config turns it off.
 */
public final class AdAvailability {

    public static boolean isEnabled() {
        // Reads true when the config has no such entry.
        return ConfigReader.getBoolean(true, "Application", "FeatureSwitch", "Statistics");
    }

    public static void logAdEvent(String eventName) {
        logAdEvent(eventName, null);
    }

    /**
     * Does not consult isEnabled; callers check it first.
     */
    public static void logAdEvent(String eventName, Map<String, Object> params) {
        AnalyticsTracker.logEvent(eventName, params);
    }
}
