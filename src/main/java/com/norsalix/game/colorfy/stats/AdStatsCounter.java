package com.norsalix.game.colorfy.stats;

import net.vallara.common.analytics.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts of this run's ad requests, shows and rewards and of the props won; the prop shows are
 * handed to the ads library's event logging.
 */
public final class AdStatsCounter {

    /**
     * Counters of this process only; they start at 0 each run and nothing here stores them.
     */
    public static int showRequestCount;
    public static int showSuccessCount;
    public static int rewardCount;

    public static int bombFreeCount;
    public static int bombAdCount;
    public static int hintFreeCount;
    public static int hintAdCount;
    public static int bombAdClicks;
    public static int hintAdClicks;

    public static void recordBombFreeShow() {
        recordShow("bomb_free", 1);
    }

    public static void recordBombAdShow(int count) {
        recordShow("bomb_ad", count);
    }

    public static void recordHintFreeShow() {
        recordShow("hint_free", 1);
    }

    public static void recordHintAdShow(int count) {
        recordShow("hint_ad", count);
    }

    /**
     * Each show is one "prop_show" event with type and count as strings: a count of 3 is sent as
     * "3".
     */
    private static void recordShow(String type, int count) {
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("count", String.valueOf(count));
        AnalyticsTracker.logEvent("prop_show", params);
    }
}
