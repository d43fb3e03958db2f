/*
 * Helpers for ad analytics: bucketing elapsed milliseconds into two-second labels, building
 * placement parameter maps with id0 to id2 keys, posting an event to the work handler to be logged
 * several times, and saving a per-placement ad count in shared preferences only when it changes.
 */
package net.vallara.ads.base.analytics;

import java.util.HashMap;
import java.util.Map;

import net.vallara.AcbAdsSdk;
import net.vallara.ads.base.AdVendorConfig;
import net.vallara.ads.common.prefs.SharedPrefsHelper;
import net.vallara.ads.common.utils.thread.ThreadHandlers;
import net.vallara.ads.common.utils.Logger;
import net.vallara.ads.config.PlacementConfig;

public final class AnalyticsUtils {
    // Puts the time into a 2-second bucket below the range, or "<range>s-" when beyond it.
    private static String formatTimeRange(double time, double range) {
        // Scans the buckets 0-2, 2-4 and so on up to the range; for example time 5.3 with range 30
        // matches at i = 4 and gives "4.0-6.0s", while 31 or any negative time falls through.
        for (double i = 0.0; i < range; i += 2.0) {
            if (time >= i && time < i + 2.0) {
                return String.valueOf(i) + "-" + String.valueOf(i + 2.0) + "s";
            }
        }
        return String.valueOf(range) + "s-";
    }

    public static String formatShortElapsedTime(long time) {
        // Milliseconds become seconds before bucketing, e.g. 5300 gives "4.0-6.0s" and anything
        // from 30000 up gives "30.0s-".
        return formatTimeRange((float) time / 1000.0f, 30.0);
    }

    public static String formatLongElapsedTime(long time) {
        return formatTimeRange((float) time / 1000.0f, 60.0);
    }

    public static Map<String, String> buildPlacementParams(AdVendorConfig placement) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("placement_name", placement.placementName);
        params.put("vendor", placement.vendor.name);
        putIdParams(params, placement.placementIds);
        return params;
    }

    public static void logEventRepeated(final String eventName, final Map<String, String> params, final int count) {
        ThreadHandlers.getInstance().workHandler.post(new Runnable() {
            @Override
            public void run() {
                // One posted task logs all count copies; a count of zero or less logs nothing, and
                // the Firebase check is repeated on each pass.
                for (int i = 0; i < count; ++i) {
                    if (AcbAdsSdk.firebaseAnalytics != null) {
                        FirebaseEventLogger.logEvent(eventName, params);
                    }
                }
            }
        });
    }

    public static void putIdParams(Map<String, String> params, String[] id) {
        // A null or empty array still yields an id0 entry, "defaultId".
        if (id == null || id.length <= 0) {
            params.put("id0", "defaultId");
            return;
        }
        for (int i = 0; i < id.length; i++) {
            if (i == 0) {
                params.put("id0", id[0]);
            } else if (i == 1) {
                params.put("id1", id[1]);
            } else {
                // Every index from 2 on writes id[2], so only the first three ids end up in the
                // map.
                params.put("id2", id[2]);
            }
        }
    }

    public static void saveAdsCount(PlacementConfig placementConfig, int count) {
        String key = "AdsCount_" + placementConfig.placementId;
        int originalCount = SharedPrefsHelper.getInstance().getInt(key);
        if (originalCount != count) {
            Logger.verbose("AcbAdPlacementController_AdsCount", "Count changed: " + originalCount + " to " + count);
            SharedPrefsHelper.getInstance().putInt(key, count);
        }
    }
}
